package cn.dradaria.framework.mvc.cache;

import cn.dradaria.framework.exception.TerminationException;

import java.lang.reflect.Type;

/**
 * Reads and writes values by the key and lifetime a Cacheable supplies, and drops single keys,
 * single entities or the whole cache.
 */
public interface CacheHandler {

  /**
   * get value by cache interface.
   *
   * @param type return type
   * @param cache cache api @see cn.dradaria.framework.mvc.cache.Cacheable
   * @return value object
   * @throws TerminationException
   */
  public Object get(Type type, Cacheable cache) throws TerminationException;


  /**
   * set value(cache) into cache.
   *
   * @param type return type
   * @param cache cache api @see cn.dradaria.framework.mvc.cache.Cacheable
   * @param value Object value
   * @throws TerminationException
   */
  public void set(Type type, Cacheable cache, Object value) throws TerminationException;

  /**
   * delete cache key value.
   *
   * @param key cache key
   */
  public void delete(String key);

  /**
   * delete one entity object.
   *
   * @param entity entity model class
   * @param key entity.id value (primary key value)
   * @return true：success, false：failed
   */
  public boolean deleteEntity(Class<?> entity, String key);

  /**
   * clear all cache.
   */
  public void clear();

  /**
   * update entity object for cache.
   */
  public boolean updateEntity(Class<?> entity, String key, int expire);
}
