package cn.dradaria.framework.mvc.cache.proxy;

import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.cglib.proxy.Enhancer;
import org.springframework.cglib.proxy.MethodInterceptor;
import org.springframework.cglib.proxy.MethodProxy;

/**
 * Parses a cached value back into JSON. With an extend, the JSON object or array is a subclass that
 * also answers the JsonExtend methods from it.
 */
public class JsonMethodInterceptor implements MethodInterceptor {

	private final JsonExtend extend;

	private JsonMethodInterceptor(JsonExtend extend) {
		this.extend = extend;
	}

	@Override
	public Object intercept(Object object, Method method, Object[] args, MethodProxy proxy) throws Throwable {
		if (method.getDeclaringClass() == JsonExtend.class) {
			return method.invoke(extend, args);
		}
		return proxy.invokeSuper(object, args);
	}

	/**
	 * "{..." gives a JSONObject, "[..." a JSONArray; other text is returned as it is.
	 */
	public static Object create(String text, JsonExtend extend) {
		Class<?> type;
		if (text.startsWith("{")) {
			type = JSONObject.class;
		} else if (text.startsWith("[")) {
			type = JSONArray.class;
		} else {
			return text;
		}
		if (extend == null) {
			return type == JSONObject.class ? new JSONObject(text) : new JSONArray(text);
		}
		Enhancer en = new Enhancer();
		en.setSuperclass(type);
		en.setInterfaces(new Class[] { JsonExtend.class });
		en.setCallback(new JsonMethodInterceptor(extend));
		return en.create(new Class[] { String.class }, new Object[] { text });
	}

}
