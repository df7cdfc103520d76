/*
 * Maps an entity to a value of the same type through fromEntity.
 */
package cn.dradaria.framework.mvc.cache;

public interface EntityCaster<T> {

  T fromEntity(T entity);

}
