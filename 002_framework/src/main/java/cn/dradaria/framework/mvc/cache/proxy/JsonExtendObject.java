/*
 * Carries a paginated list's pageNo, pageSize and totalCount beside cached JSON. getExtend(Object)
 * captures the three values, appendToJsonArray writes an id and then the values, and
 * getExtend(JSONArray) reads the id at index CACHEINDEX and gathers every entry after it. The
 * rebuilt object answers lookups by property name and copies the values back onto a list.
 */
package cn.dradaria.framework.mvc.cache.proxy;

import cn.dradaria.framework.core.PaginatedList;
import cn.dradaria.framework.core.PaginatedListImpl;
import cn.dradaria.framework.mvc.cache.JsonCacheObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class JsonExtendObject implements JsonExtend {

	private static final byte PAGINATEDLISTID = 0;
	private static final int CACHEINDEX = JsonCacheObject.JSONEXTEND;

	private byte id;
	private List<Object> extend;

	/**
	 * Property-name positions in extend for each id: pageNo is 0, pageSize is 1 and totalCount is
	 * 2, the same order getExtend(Object) adds them in.
	 */
	private static final Map<Byte, Map<String, Integer>> NAMES = new HashMap<Byte, Map<String, Integer>>();

	static {
		Map<String, Integer> names = new HashMap<String, Integer>();
		names.put("pageNo", 0);
		names.put("pageSize", 1);
		names.put("totalCount", 2);
		NAMES.put(PAGINATEDLISTID, names);
	}

	private JsonExtendObject(byte id, List<Object> extend) {
		this.id = id;
		this.extend = extend;
	}

	public void appendToJsonArray(JSONArray array) {
		if (id == PAGINATEDLISTID) {
			// The id lands at index CACHEINDEX, where getExtend(JSONArray) looks for it, only if
			// the array already holds exactly CACHEINDEX entries.
			array.put(id);
			for (Object obj : extend) {
				array.put(obj);
			}
		}
	}

	public Object findJsonExtendValue(String name) {
		if (extend != null && id == PAGINATEDLISTID) {
			Map<String, Integer> names = NAMES.get(id);
			if (names != null) {
				Integer index = names.get(name);
				// For example, "pageSize" maps to 1 and returns extend.get(1); an unknown name or
				// a list shorter than the index gives null.
				if (index != null && index < extend.size()) {
					return extend.get(index);
				}
			}
		}
		return null;
	}

	public void unwrapJsonExtendValues(Object object) {
		if (extend != null && id == PAGINATEDLISTID) {
			if (object instanceof PaginatedList) {
				PaginatedList<?> list = (PaginatedList<?>) object;
				// totalCount is read through Number, so either an Integer or a Long works; pageNo
				// and pageSize are set only on PaginatedListImpl.
				list.setTotalCount(((Number) extend.get(2)).longValue());
			}
			if (object instanceof PaginatedListImpl) {
				PaginatedListImpl<?> list = (PaginatedListImpl<?>) object;
				list.setPageNo((Integer) extend.get(0));
				list.setPageSize((Integer) extend.get(1));
			}
		}
	}

	public static JsonExtendObject getExtend(Object value) {

		if (value instanceof PaginatedList) {
			List<Object> extend = new ArrayList<Object>(3);
			PaginatedList<?> paginatedList = (PaginatedList<?>) value;
			extend.add(paginatedList.getPageNo());
			extend.add(paginatedList.getPageSize());
			extend.add(paginatedList.getTotalCount());
			return new JsonExtendObject(PAGINATEDLISTID, extend);
		}

		return null;
	}

	public static JsonExtend getExtend(JSONArray array) {

		if (array.length() > CACHEINDEX) {
			byte id = (byte) array.getInt(CACHEINDEX);
			if (id == PAGINATEDLISTID) {
				List<Object> extend = new ArrayList<Object>();
				for (int i = CACHEINDEX + 1; i < array.length(); i++) {
					extend.add(array.get(i));
				}

				return new JsonExtendObject(id, extend);
			}
		}
		return null;
	}

}
