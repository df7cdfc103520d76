/*
 * Describes one cacheable value: the key it is stored under and how long the cache keeps it.
 */
package cn.dradaria.framework.mvc.cache;

public interface Cacheable {

  String cacheKey();

  /**
   * 缓存保存的时间
   */
  int cacheExpire();
}
