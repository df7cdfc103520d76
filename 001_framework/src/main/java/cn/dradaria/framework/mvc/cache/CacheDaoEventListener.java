/*
 * Keeps a cache in step with DAO events: updates refresh the cached entity with a one-day expiry,
 * deletes evict it, and reads and inserts do nothing.
 */
package cn.dradaria.framework.mvc.cache;

import cn.dradaria.framework.core.DaoEventListener;
import cn.dradaria.framework.util.ClassUtils;

import java.io.Serializable;

import javax.annotation.Resource;

import org.apache.log4j.Logger;

public class CacheDaoEventListener implements DaoEventListener {
	private final static Logger log = Logger.getLogger(CacheDaoEventListener.class);

	@Resource
	private CacheHandler cacheHandler;
	
	
	/**
	 * 默认超时时间1天
	 */
	private int expire = 24 * 60 * 60; 
	
	@Override
	public void read(Serializable id, Object entity) {


	}

	@Override
	public void insert(Serializable id, Object entity) {


	}

	@Override
	public void update(Serializable id, Object entity) {
		// Without both an id and an entity there is no cache key, so the event is ignored.
		if (id == null || entity == null) {
			return;
		}
		try {
			cacheHandler.updateEntity(ClassUtils.getRealType(entity.getClass()), id.toString(), expire);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	@Override
	public void delete(Serializable id, Object entity) {
		if (id == null || entity == null) {
			return;
		}
		
		Class<?> clz = entity.getClass();
		// A CGLIB proxy's superclass is the entity class, so eviction uses the entity's own type.
		if (ClassUtils.isCGLibProxy(clz)) {
			clz = clz.getSuperclass();
		}
		try {
			cacheHandler.deleteEntity(clz, id.toString());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

}
