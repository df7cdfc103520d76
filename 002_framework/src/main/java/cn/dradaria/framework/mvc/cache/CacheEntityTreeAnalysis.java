/*
 * Base for walking a cached entity's tree. It holds one node value, which is either a parsed
 * JSONObject or JSONArray or a plain bean, and optionally a PropertyDescriptor naming one property
 * of that value. getValue and setPropertyValue read and write that property the same way whether
 * the node is JSON or a bean, so the subclass implementations of entity, collection, map and item
 * can step from node to node without handling each representation. A JSONArray node has no named
 * properties, so reading or writing through a descriptor on it fails with ERROR_BAD_PARAM.
 */
package cn.dradaria.framework.mvc.cache;

import cn.dradaria.framework.exception.ErrorCodes;
import cn.dradaria.framework.exception.TerminationException;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cache 实体分析抽象类
 *
 */
abstract class CacheEntityTreeAnalysis {
  /**
   * The node itself: a JSONObject or JSONArray when working on parsed cache data, otherwise a
   * plain bean.
   */
  protected Object value;
  /**
   * When set, getValue returns this property of value instead of value itself; null means the node
   * is value as a whole.
   */
  private PropertyDescriptor propertyDescriptor;

  public CacheEntityTreeAnalysis(Object value) {
    this.value = value;
  }

  protected void setPropertyDescriptor(PropertyDescriptor propertyDescriptor) {
    this.propertyDescriptor = propertyDescriptor;
  }

  protected PropertyDescriptor getPropertyDescriptor() {
    return propertyDescriptor;
  }

  protected Object getValue() throws TerminationException {
    if (propertyDescriptor == null) {
      return value;
    } else {
      return getPropertyValue();
    }
  }

  private Object getPropertyValue() throws TerminationException {
    // A descriptor is required, and JSON arrays have no named properties, so both cases are
    // rejected as bad parameters.
    if (propertyDescriptor == null || value instanceof JSONArray) {
      throw new TerminationException(ErrorCodes.ERROR_BAD_PARAM);
    } else if (value instanceof JSONObject) {
      Object ob = ((JSONObject) value).opt(propertyDescriptor.getName());
      if (ob == null) {
        return null;
      } else if (Collection.class.isAssignableFrom(propertyDescriptor.getPropertyType())) {
        return (JSONArray) ob;
      } else {
        return (JSONObject) ob;
      }
    } else {
      try {
        // Bean case: any reflection failure from the getter is wrapped as ERROR_BAD_CACHE.
        return propertyDescriptor.getReadMethod().invoke(value);
      } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
        throw new TerminationException(ErrorCodes.ERROR_BAD_CACHE, e);
      }
    }
  }

  protected void setPropertyValue(Object propertyValue) throws TerminationException {
    if (propertyDescriptor == null || value instanceof JSONArray) {
      throw new TerminationException(ErrorCodes.ERROR_BAD_PARAM);
    } else if (value instanceof JSONObject) {
      ((JSONObject) value).put(propertyDescriptor.getName(), propertyValue);
    } else {
      try {
        Method method = propertyDescriptor.getWriteMethod();
        // A read-only property has no write method, so in that case the value is left unchanged
        // without any error.
        if (method != null) {
          method.invoke(value, propertyValue);
        }
      } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
        throw new TerminationException(ErrorCodes.ERROR_BAD_CACHE, e);
      }
    }
  }

  /**
   * 分析管理管理缓存实体的类型和字段之间的关系
   *
   * @param top 缓存实体
   * @throws TerminationException
   */
  public abstract void entity(CacheEntity top) throws TerminationException;

  /**
   * 通过 xxList ，生成相应的节点
   *
   * @param top 上一个节点
   */
  public abstract void collection(CacheEntityTree top) throws TerminationException;

  /**
   * 通过 xxMap ，生成相应的节点
   *
   * @param top 上一个节点
   */
  public abstract void map(CacheEntityTree top) throws TerminationException;

  /**
   * 通过 [] ，生成相应的节点
   *
   * @param top 上一个节点
   */
  public abstract void item(CacheEntityTree top) throws TerminationException;
}
