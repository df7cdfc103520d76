/*
 * A BaseService for DataItem with extra methods that the data tests use to see how each kind of
 * call is treated. There are query-only methods, methods that save and then list, possibly through
 * another service, and one that refreshes and evicts a loaded entity.
 */
package cn.dradaria.framework.datatest;

import cn.dradaria.framework.core.BaseService;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class DataItemService extends BaseService<DataItem> {

	@Resource
	private DataOtherService other;
	@Resource
	private DataOtherApi otherApi;

	public List<String> names(int minQty) {
		List<String> names = new ArrayList<String>();
		for (DataItem item : find("from DataItem where qty >= ? order by id", minQty)) {
			names.add(item.getName());
		}
		return names;
	}

	public List<String> namesFrom(int minQty) {
		// A negative minimum is replaced through a call to itself, e.g. namesFrom(-1) becomes
		// namesFrom(0) and then names(0).
		return minQty < 0 ? namesFrom(0) : names(minQty);
	}

	public List<DataItem> saveThenList(DataItem item) {
		save(item);
		return other.list();
	}

	public List<DataItem> saveByApiThenList(DataItem item) {
		otherApi.save(item);
		return list();
	}

	public String refreshThenEvict(Integer id) {
		DataItem item = get(id);
		item.setName("dirty");
		// refresh reloads the stored row over the unsaved "dirty" name, so name gets the stored
		// value. The evict that follows detaches the item, so the flush does not write "evicted".
		dao.refresh(item);
		String name = item.getName();
		item.setName("evicted");
		dao.evict(item);
		dao.flush();
		return name;
	}
}
