/*
 * Cache entry that serializes to and from a compact JSON array holding key, time, expire, the
 * value as a JSON string, the entity keys, then optional extension data. toString writes that
 * layout and fromString reads it back. fromString wraps the parsed value string in a
 * JsonMethodInterceptor proxy together with any extension found in the array. toObject then
 * presents the stored value as the requested class through an ObjectMethodInterceptor proxy that
 * uses the same JsonStyle.
 */
package cn.dradaria.framework.mvc.cache;

import cn.dradaria.framework.exception.ErrorCodes;
import cn.dradaria.framework.exception.TerminationRuntimeException;
import cn.dradaria.framework.json.utils.JsonFilter;
import cn.dradaria.framework.json.utils.JsonStyle;
import cn.dradaria.framework.json.utils.JsonUtils;
import cn.dradaria.framework.mvc.cache.proxy.JsonExtend;
import cn.dradaria.framework.mvc.cache.proxy.JsonExtendObject;
import cn.dradaria.framework.mvc.cache.proxy.JsonMethodInterceptor;
import cn.dradaria.framework.mvc.cache.proxy.ObjectMethodInterceptor;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;

public class JsonCacheObject extends CacheObject {

  /**
   * JSON 字段扩展存储位置
   */
  public static final int JSONEXTEND = 5;
  
  private final JsonStyle jsonStyle; // Json 格式
  private final String[] entityKeys; // 实体信息列表

  public JsonCacheObject(String key, Object value, String[] entityKeys, int time, int expire,
      JsonStyle jsonStyle) {
    super(key, value, time, expire);
    this.entityKeys = entityKeys;  //实体元素。entity主要用来保留json对象之间的关系，所以需要保留类型，key等信息。
    this.jsonStyle = jsonStyle;
    // Rejects an empty key, null entityKeys, a negative time and an expire below the -1 deletion
    // marker.
    if (StringUtils.isEmpty(key) || entityKeys == null
        || time < 0 || expire < -1 || jsonStyle == null)
      throw new TerminationRuntimeException(ErrorCodes.ERROR_BAD_PARAM);
  }
  
  @Override
  public <T> T toObject(Class<T> clazz, Class<?> actualType) {
    // No proxy is needed when the stored value already has exactly the requested class; a request
    // for a subclass or an interface still gets a proxy.
    if (clazz == value.getClass()) {
      return (T)value;
    }
    return (T) ObjectMethodInterceptor.create(value, clazz, actualType, jsonStyle);
  }

  /**
   * key, time, expire, value, entities
   */
  @Override
  public String toString() {
    JSONArray array = new JSONArray();
    /*【序号含义】*/
    array.put(key).put(time).put(expire); // 0 ~ 2
    // Null properties are left out of the stored JSON because ignoreNull returns true, and the
    // entry's JsonStyle is applied while wrapping.
    array.put(JsonUtils.wrap(value, new JsonFilter() { // 3
      @Override
      public JsonStyle getStyle() {
        return jsonStyle;
      }
      @Override
      public boolean ignoreNull(Object object, String name, Object fieldValue) {
        return true;
      }
    }).toString());
    array.put(entityKeys); // 4
    // Extension data is appended only when the value carries one, and it goes after the five fixed
    // slots.
    JsonExtendObject jsonExtend = JsonExtendObject.getExtend(value);
    if (jsonExtend != null)
      jsonExtend.appendToJsonArray(array);
    return array.toString();
  }

  /**
   * key, time, expire, value, entities
   */
  public static JsonCacheObject fromString(String jsonArrayStr, JsonStyle jsonStyle) {
    JSONArray array = new JSONArray(jsonArrayStr);
    String key = array.getString(0);
    int time = array.getInt(1);
    int expire = array.getInt(2);
    String value = array.getString(3);
    JSONArray keys = array.getJSONArray(4);
    String[] entityKeys = new String[keys.length()];
    for (int i = 0; i < keys.length(); i++) {
      entityKeys[i] = keys.getString(i);
    }
    Object interceptorValue = null;
    JsonExtend jsonExtend = JsonExtendObject.getExtend(array);
    // An empty value string leaves the value null instead of creating a proxy.
    if (!StringUtils.isEmpty(value))
      interceptorValue = JsonMethodInterceptor.create(value, jsonExtend);
    return new JsonCacheObject(key, interceptorValue, entityKeys, time, expire, jsonStyle);
  }
  
  @Override
  public String[] getEntityKeys() {
    return entityKeys;
  }

}
