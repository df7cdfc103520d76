/*
 * Builds CGLIB subclass proxies that hold a cached JSON value and fill the real object from it
 * only when needed. create picks the superclass, using CacheObject.getInterfaceImpl for
 * interfaces, and adds JsonCast so the proxy can hand its JSON back. intercept answers JsonCast
 * calls and extension getters from the cached value. The first other call unwraps the JSON into
 * the object, clears the json field and then runs the real method, so from then on the proxy
 * simply passes calls through.
 */
package cn.dradaria.framework.mvc.cache.proxy;

import cn.dradaria.framework.bean.BeanDescriptor;
import cn.dradaria.framework.json.utils.JsonCast;
import cn.dradaria.framework.json.utils.JsonFilter;
import cn.dradaria.framework.json.utils.JsonStyle;
import cn.dradaria.framework.json.utils.JsonUtils;
import cn.dradaria.framework.mvc.cache.CacheObject;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.cglib.proxy.Enhancer;
import org.springframework.cglib.proxy.MethodInterceptor;
import org.springframework.cglib.proxy.MethodProxy;

public class ObjectMethodInterceptor implements MethodInterceptor {

	private static Logger log = Logger.getLogger(ObjectMethodInterceptor.class);

	private Object json;
	private Class<?> actualType;
	private final JsonStyle style;

	private ObjectMethodInterceptor(Object json, Class<?> actualType,
			JsonStyle style) {
		this.json = json;
		this.style = style;
		this.actualType = actualType;
	}

	@Override
	public Object intercept(Object object, Method method, Object[] args,
			MethodProxy proxy) throws Throwable {

		// Methods inherited unchanged from Object run directly and never trigger unwrapping.
		if (method.getDeclaringClass() == Object.class) {
			return proxy.invokeSuper(object, args);
		}
		if (method.getDeclaringClass() == JsonCast.class) {
			JsonFilter jsonFilter = (JsonFilter) args[0];
			// Cached JSON is returned untouched when no filter is given or the filter's style
			// matches. A different style is converted, and once the JSON has been unwrapped the
			// live object is serialised with the filter.
			if (json != null
					&& (jsonFilter == null || jsonFilter.getStyle() == style)) {
				return json;
			}
			if (json != null) {
				return JsonUtils.changeStyle(json, jsonFilter.getStyle());
			}
			return JsonUtils.wrapObject(object, jsonFilter);
		}
		if (json != null) {
			if (args.length == 0) {
				if (method.getName().equals("toString")) {
					return json.toString();
				}
				// A no-arg method that resolves to an extension property, such as totalCount, is
				// answered without unwrapping; a null value falls through to a full unwrap.
				if (json instanceof JsonExtend) {
					String name = BeanDescriptor.getSimplePropertyName(method);
					if (name != null) {
						JsonExtend extend = (JsonExtend) json;
						Object value = extend.findJsonExtendValue(name);
						if (value != null) {
							return value;
						}
					}
				}
			}
			// 首次调用非扩展属性方法时，将缓存的json数据还原到代理对象
			Object localJson = json;
			// The field is cleared before unwrapping, so any proxied call made during unwrapping,
			// and every later call, goes straight to the real method.
			json = null;
			if (localJson instanceof JSONObject) {
				if (Map.class.isAssignableFrom(object.getClass())) {
					JsonUtils.unwrapMap((Map) object, (JSONObject) localJson, actualType);
				} else {
					JsonUtils.unwrapObject(object, (JSONObject) localJson);
				}
			} else if (localJson instanceof JSONArray) {
				JsonUtils.unwrapArray((Collection) object, (JSONArray) localJson, actualType);
			}

			if (localJson instanceof JsonExtend) {
				JsonExtend extend = (JsonExtend) localJson;
				extend.unwrapJsonExtendValues(object);
			}
		}
		return proxy.invokeSuper(object, args);
	}

	public static Object create(Object json, Class<?> type, Class<?> actualType,
			JsonStyle style) {
		if (json == null) {
			return null;
		}
		if (type == json.getClass()) {
			return json;
		}
		if (!(json instanceof JSONObject) && !(json instanceof JSONArray)) {
			log.error("Value not a json object");
			return null;
		}
		Enhancer en = new Enhancer();
		if (type.isInterface()) {
			Class<?> impl = CacheObject.getInterfaceImpl(type);
			if (impl == null) {
				log.error("Can not find interface impl");
				return null;
			}
			en.setSuperclass(impl);
		} else {
			en.setSuperclass(type);
		}
		en.setInterfaces(new Class[] { JsonCast.class });
		en.setCallback(new ObjectMethodInterceptor(json, actualType, style));
		return en.create();
	}

}
