/*
 * Stores cache entries in a Redis cluster as fields of hashes, where each field holds the
 * JsonCacheObject array text for one entry key. The same jsonStyle is given to entries both when
 * they are created and when they are parsed back.
 */
package cn.dradaria.framework.mvc.cache;

import cn.dradaria.framework.json.utils.JsonStyle;
import cn.dradaria.framework.redis.JedisClusterTemplate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

public class RedisCacheHandler extends BaseCacheHandler {

  private JsonStyle jsonStyle = JsonStyle.CAMEL;

  @Resource
  private JedisClusterTemplate jedisClusterTemplate;
 
  @Override
  protected void saveCaches(String key, CacheObject... caches) {
    Map<String, String> fields = new HashMap<>();
    // The field name is the entry's own key, so when two caches share a key only the last one is
    // kept.
    for (CacheObject cache : caches) {
      fields.put(cache.getKey(), cache.toString());
    }
    jedisClusterTemplate.hmset(key, fields);
  }

  @Override
  protected CacheObject createCacheObject(String key, Object value, String[] entityKeys, int time,
      int expire) {
    return new JsonCacheObject(key, value, entityKeys, time, expire, jsonStyle);
  }

  @Override
  protected CacheObject[] getCaches(String key, String... field) {
    List<String> values = jedisClusterTemplate.hmget(key, field);
    // The result is aligned with the requested fields, and a field missing in Redis leaves a null
    // at its position.
    CacheObject[] caches = new JsonCacheObject[values.size()];
    int i = 0;
    for (String value : values) {
      if (value != null) {
        caches[i] = JsonCacheObject.fromString(value, jsonStyle);
      }
      i++;
    }

    return caches;
  }

  @Override
  protected void deleteCaches(String key, String... field) {
    jedisClusterTemplate.hdel(key, field);
  }


  public void clear() {
    // Removes only these two hashes and leaves every other Redis key in place.
    jedisClusterTemplate.delete("@cache:main");
    jedisClusterTemplate.delete("@cache:entity");
  }

  public JsonStyle getJsonStyle() {
    return jsonStyle;
  }

  public void setJsonStyle(JsonStyle jsonStyle) {
    this.jsonStyle = jsonStyle;
  }
}
