/*
 * Generic entity operations a service exposes: load by key, save, merge, update, delete by entity
 * or key, list all or ordered, HQL queries with positional parameters, paged and bounded fetches,
 * single results and bulk updates.
 */
package cn.dradaria.framework.core;

import java.io.Serializable;
import java.util.List;

public interface Service<T> {

	public T get(Serializable key);

	public Integer save(T entity);

	public void merge(T entity);

	public void update(T entity);

	public void delete(T entity);

	public void delete(Integer key);

	public List<T> list();

	public List<T> list(String orderby);

	public List<T> find(String hql, Object... params);

	public PaginatedList<T> findPaginated(int pageNo, int pageSize,
			String hql, Object... params);

	public List<T> fetch(int size, String hql, Object... params);

	public T unique(String hql, Object... params);

	public void executeUpdate(String hql, Object... params);

}
