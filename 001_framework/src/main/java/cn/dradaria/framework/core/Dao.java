/*
 * Wraps Hibernate sessions for entity reads, writes and HQL queries. Every operation gets its
 * session through getSession, which takes the current session of this thread's override factory,
 * set by DaoReadWriteAccessAdvisor around service calls, or else of the injected one, and attaches
 * the registered session listeners when the session changes. Entity-level saves, updates, merges,
 * deletes and get report the entity and its mapped id to the optional DaoEventListener. find,
 * fetch, findPaginated, unique and bulk deletes all build their Query through query, which binds
 * positional parameters and the cacheable flag.
 */
package cn.dradaria.framework.core;

import cn.dradaria.framework.core.annotation.DaoAccess;
import cn.dradaria.framework.core.annotation.DaoAccessable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionEventListener;
import org.hibernate.SessionFactory;
import org.hibernate.metadata.ClassMetadata;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.ClassUtils;

@Repository
@Transactional
public class Dao {

	@Resource
	protected SessionFactory sessionFactory;
	/**
	 * Optional; when no bean is present, no insert, read, update or delete events are sent.
	 */
	@Autowired(required=false)
	protected DaoEventListener daoEventListener;
	
	/**
	 * Per-thread factory that overrides sessionFactory while set; the advisor sets it before a
	 * service call and removes it afterwards.
	 */
	private ThreadLocal<SessionFactory> currentSessionFactory = new ThreadLocal<SessionFactory>(); 
	
	/**
	 * Shared by every thread using this Dao; getSession adds them to each newly seen session.
	 */
	protected List<SessionEventListener> listeners = new ArrayList<SessionEventListener>();
	/**
	 * Hash of the last session this thread saw, used to attach listeners once per session.
	 */
	private ThreadLocal<Integer> sessionCode = new ThreadLocal<Integer>();
	
	public void addListener(SessionEventListener listener){
		listeners.add(listener);
	}
	
	public void removeListener(SessionEventListener listener){
		listeners.remove(listener);
	}
	
	protected Session getSession() {
		Session session = getSessionFactory().getCurrentSession();
		// Only a session different from this thread's last one gets the listeners. A listener added
		// later reaches sessions only after the next session change.
		if(!Integer.valueOf(session.hashCode()).equals(sessionCode.get())){
			for(SessionEventListener listener : listeners){
				session.addEventListeners(listener);
			}
		}
		// Stored after the check, so later calls on the same session skip the attach loop.
		sessionCode.set(session.hashCode());
		return session;
	}
	
	void setCurrentSessionFactory(SessionFactory sessionFactory){
		this.currentSessionFactory.set(sessionFactory);
	}
	
	void resetCurrentSessionFactory(){
		this.currentSessionFactory.remove();
	}
	
	/**
	 * Returns the thread's override when present, otherwise the injected default; getEntityId
	 * reads its metadata from the same factory.
	 */
	protected SessionFactory getSessionFactory() {
		SessionFactory current = currentSessionFactory.get();
		if(current != null){
			return current;
		}
		return sessionFactory;
	}
	
	
	@DaoAccessable(DaoAccess.WRITE)
	public void flush(){
		getSession().flush();
	}
	
	@DaoAccessable(DaoAccess.WRITE)
	public void clear(){
		getSession().clear();
	}
	
	@DaoAccessable(DaoAccess.WRITE)
	public void refresh(Object entity){
		getSession().refresh(entity);
	}
	
	@DaoAccessable(DaoAccess.WRITE)
	public void evict(Object entity){
		getSession().evict(entity);
	}
	
	@DaoAccessable(DaoAccess.WRITE)
	public Serializable save(Object entity){
		Serializable lastId = null;
		// The id is read before saving only when a listener exists, and only from an entity the
		// session already holds. Such an entity, whose id save leaves unchanged, is reported as an
		// update; a new one, even with an id assigned before save, as an insert.
		if(daoEventListener != null && getSession().contains(entity)){
			lastId = getEntityId(entity);
		}
		Serializable id = getSession().save(entity);
		if(daoEventListener != null){
			if(lastId != null && lastId.equals(id)){
				daoEventListener.update(id, entity);
			}else{
				daoEventListener.insert(id, entity);
			}
		}
		return id;
	}
	
	@DaoAccessable(DaoAccess.WRITE)
	public void update(Object entity){
		getSession().update(entity);
		if(daoEventListener != null){
			daoEventListener.update(getEntityId(entity), entity);
		}
	}
	
	/**
	 * The update event carries the argument and the id mapped on it.
	 */
	@DaoAccessable(DaoAccess.WRITE)
	public void merge(Object entity){
		getSession().merge(entity);
		if(daoEventListener != null){
			daoEventListener.update(getEntityId(entity), entity);
		}
	}
	
	/**
	 * The id is read before and after saving; a non-null id that stays the same is reported as an
	 * update, anything else as an insert, e.g. a new entity with a null id becomes an insert
	 * carrying its generated id.
	 */
	@DaoAccessable(DaoAccess.WRITE)
	public void saveOrUpdate(Object entity){
		Serializable lastId = getEntityId(entity);
		getSession().saveOrUpdate(entity);
		if(daoEventListener != null){
			Serializable id = getEntityId(entity);
			if(lastId != null && lastId.equals(id)){
				daoEventListener.update(id, entity);
			}else{
				daoEventListener.insert(id, entity);
			}
		}
	}
	
	/**
	 * Returns null for a class with no Hibernate mapping; getUserClass unwraps a CGLIB subclass so
	 * the mapped class's metadata is found.
	 */
	private Serializable getEntityId(Object entity){
		Class<?> entityClass = ClassUtils.getUserClass(entity);
		ClassMetadata classMetadata = getSessionFactory().getClassMetadata(entityClass);
		return classMetadata == null ? null : classMetadata.getIdentifier(entity);
	}
	
	@DaoAccessable(DaoAccess.WRITE)
	public void delete(Object entity){
		// delete(hql) with no parameters binds here; a String is never an entity, so it is HQL.
		if(entity instanceof String){
			delete((String) entity, new Object[0]);
			return;
		}
		getSession().delete(entity);
		if(daoEventListener != null){
			daoEventListener.delete(getEntityId(entity), entity);
		}
	}
	
	/**
	 * Without parameters, the matches are loaded and deleted one by one, so the listener sees each
	 * entity; with parameters, the HQL runs as a bulk statement, e.g. "delete from User where id =
	 * ?", which sends no events.
	 */
	@DaoAccessable(DaoAccess.WRITE)
	public void delete(String hql,Object ...params){
		if(params == null || params.length == 0){
			for(Object entity : find(hql)){
				delete(entity);
			}
		}else{
			query(hql, params).executeUpdate();
		}
	}
	
	/**
	 * Loads through get, so a listener sees a read event before the delete event.
	 */
	@DaoAccessable(DaoAccess.WRITE)
	public <T> void delete(Class<T> entityClass, Serializable id){
		T entity = get(entityClass, id);
		getSession().delete(entity);
		if(daoEventListener != null){
			daoEventListener.delete(getEntityId(entity), entity);
		}
	}
	
	/**
	 * Returns null for an unknown id, and sends no read event then.
	 */
	@SuppressWarnings("unchecked")
	@DaoAccessable(DaoAccess.READ)
	public <T> T get(Class<T> entityClass, Serializable id){
		T entity = (T) getSession().get(entityClass, id);
		if(entity != null && daoEventListener != null){
			daoEventListener.read(getEntityId(entity), entity);
		}
		return entity;
	}
	
	@DaoAccessable(DaoAccess.READ)
	@SuppressWarnings("unchecked")
	public List<?> find(String hql, Object ...params){
		return query(hql, params).list();
	}
	
	/**
	 * The first size rows: page 1, so the offset is 0.
	 */
	@DaoAccessable(DaoAccess.READ)
	public List<?> fetch(int size, String hql, Object ...params){
		return findPaginated(1,size,hql,params);
	}
	
	/**
	 * Pages count from 1: pageNo 3 with pageSize 10 skips 20 rows and returns at most 10.
	 */
	@DaoAccessable(DaoAccess.READ)
	@SuppressWarnings("unchecked")
	public List<?> findPaginated(int pageNo, int pageSize, String hql, Object ...params){
		Query query = query(hql, params);
		query.setFirstResult((pageNo - 1) * pageSize);
		query.setMaxResults(pageSize);
		return query.list();
	}
	
	/**
	 * Asks for page 1 of size 1 and returns its row, or null when nothing matches.
	 */
	@DaoAccessable(DaoAccess.READ)
	public Object unique(String hql, Object ...params){
		List<?> objects = findPaginated(1, 1, hql, params);
		if(objects.size() > 1){
			throw new RuntimeException("Expected to obtain only one object, but get is multiple objects, please check the HQL statement is correct!");
		}else if(objects.size() > 0){
			return objects.get(0);
		}
		return null;
	}
	
	/**
	 * Gives the callback the same session, factory choice and listeners as the other methods.
	 */
	@DaoAccessable(DaoAccess.READWRITE)
	public Object execute(SessionCallback callback){
		return callback.doInSession(getSession());
	}
	
	/* (non-Javadoc)
	 * 可使用多个默认格式的参数： query(hql, "a", 100)  相当于 setParameter(0, "a"); setParameter(1, 100);
	 */
	@DaoAccessable(DaoAccess.READWRITE)
	public Query query(String hql, Object ...params){
		Query query = getSession().createQuery(hql);
		if(params != null){
			for(int i=0;i<params.length;i++){
				query.setParameter(i,params[i]);
			}
		}
		// Once set on this Dao, caching applies to every query built afterwards, including those
		// behind find, findPaginated and unique.
		if (cacheable) {
			query.setCacheable(true);
		}
		return query;
	}

	private boolean cacheable = false;

	public boolean isCacheable() {
		return cacheable;
	}

	public void setCacheable(boolean cacheable) {
		this.cacheable = cacheable;
	}
}
