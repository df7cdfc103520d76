package cn.dradaria.framework.core;

import cn.dradaria.framework.util.ClassUtils;

import java.io.Serializable;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.transaction.annotation.Transactional;

@Transactional
public class BaseService<T> implements Service<T> {

	protected Dao dao;
	/**
	 * Field initializers run before the constructor body, so the null check below already sees
	 * this value.
	 */
	protected Class<T> entity = ClassUtils.getActualType(getClass());
	
	@Resource
	protected void setDao(Dao dao){
		this.dao = dao;
	}
	
	/**
	 * Fails at construction when no entity class was found, since get, delete(Integer) and list
	 * all depend on it.
	 */
	public BaseService(){
		if(entity == null){
			throw new RuntimeException("无法找到Service实体");
		}
	}
	
	/* (non-Javadoc)
	 * @see cn.dradaria.framework.core.Service#get(java.io.Serializable)
	 */
	@Override
	public T get(Serializable key){
		return dao.get(entity, key);
	}
	
	/* (non-Javadoc)
	 * @see cn.dradaria.framework.core.Service#save(T)
	 */
	@Override
	public Integer save(T entity){
		// The cast requires the entity's generated identifier to be an Integer; any other id type
		// throws ClassCastException here.
		return (Integer) dao.save(entity);
	}
	
	/* (non-Javadoc)
	 * @see cn.dradaria.framework.core.Service#merge(T)
	 */
	@Override
	public void merge(T entity){
		dao.merge(entity);
	}
	
	/* (non-Javadoc)
	 * @see cn.dradaria.framework.core.Service#update(T)
	 */
	@Override
	public void update(T entity){
		dao.update(entity);
	}
	
	/* (non-Javadoc)
	 * @see cn.dradaria.framework.core.Service#delete(java.lang.Integer)
	 */
	@Override
	public void delete(Integer key){
		dao.delete(entity, key);
	}
	
	/* (non-Javadoc)
	 * @see cn.dradaria.framework.core.Service#delete(T)
	 */
	@Override
	public void delete(T entity){
		dao.delete(entity);
	}

	/* (non-Javadoc)
	 * @see cn.dradaria.framework.core.Service#find(java.lang.String, java.lang.Object)
	 */
	@Override
	public List<T> find(String hql, Object ...params){
		return ( List<T>)dao.find(hql, params);
	}
	
	/* (non-Javadoc)
	 * @see cn.dradaria.framework.core.Service#findPaginated(int, int, java.lang.String, java.lang.Object)
	 */
	@Override
	public PaginatedList<T> findPaginated(int pageNo, int pageSize, String hql, Object ...params){
		// The count runs as its own query before the page fetch, so rows changing in between can
		// make total and page disagree.
		long totalCount = queryCount(hql, params);
		List<T> list = (List<T>) dao.findPaginated(pageNo, pageSize, hql, params);
		return new PaginatedListImpl<T>(list, pageNo, pageSize, totalCount);
	}
	
	/**
	 * 把hql改成count，获得结果集总数
	 * @param hql
	 * @return
	 */
	protected long queryCount(String hql, Object ...params){
		String regexSelectFrom = "^((?i)select)(.+?)((?i)from)";
		String regexFrom = "^((?i)from)";
		String sqlCountName = "COUNT(*)";

		// Example: "select u.name from User u" becomes "select COUNT(*) from User u". The output
		// starts with select, so the start-anchored rule below leaves it alone, which is why this
		// rule runs first.
		hql = hql.replaceFirst(regexSelectFrom, "$1 " + sqlCountName + " $3");
		// Example: "from User u where u.age > ?" becomes "select COUNT(*) from User u where u.age
		// > ?".
		hql = hql.replaceFirst(regexFrom, "select " + sqlCountName + " $1");
		// The order does not change the count, and databases such as H2 refuse it beside COUNT(*):
		// "from User u order by u.name" is counted as "select COUNT(*) from User u".
		hql = hql.replaceFirst("(?is)^(.*)\\s+order\\s+by\\s.*$", "$1");
		// Goes through unique, so only the first row is read; the cast relies on Hibernate typing
		// COUNT(*) as Long.
		return (Long) unique(hql, params);
	}
	
	/* (non-Javadoc)
	 * @see cn.dradaria.framework.core.Service#fetch(int, java.lang.String, java.lang.Object)
	 */
	@Override
	public List<T> fetch(int size, String hql, Object ...params){
		return (List<T>) dao.fetch(size, hql, params);
	}

	/* (non-Javadoc)
	 * @see cn.dradaria.framework.core.Service#unique(java.lang.String, java.lang.Object)
	 */
	@Override
	public T unique(String hql, Object ...params){
		return (T) dao.unique(hql,params);
	}
	
	/* (non-Javadoc)
	 * @see cn.dradaria.framework.core.Service#list()
	 */
	@Override
	public List<T> list(){
		// A null order leads to an unordered query over every row of the entity.
		return list(null);
	}
	
	/* (non-Javadoc)
	 * @see cn.dradaria.framework.core.Service#executeUpdate(java.lang.String, java.lang.Object)
	 */
	@Override
	public void executeUpdate(String hql, Object ...params){
		// The affected-row count returned by executeUpdate is discarded.
		dao.query(hql, params).executeUpdate();
	}
	
	/* (non-Javadoc)
	 * @see cn.dradaria.framework.core.Service#list(java.lang.String)
	 */
	@Override
	public List<T> list(String orderby){
		if(orderby == null){
			// Builds HQL from the simple class name, so the mapped entity name must equal it.
			return find("from "+entity.getSimpleName());
		}
		// A field name can't be a bound parameter, so it goes into the HQL string.
		return find("from "+entity.getSimpleName() + " order by " + orderby);
	}

}
