/*
 * Receives Dao's notices of entity inserts, reads, updates and deletes, with each entity's id.
 */
package cn.dradaria.framework.core;

import java.io.Serializable;

public interface DaoEventListener {

	void insert(Serializable id, Object entity);
	void read(Serializable id, Object entity);
	void update(Serializable id, Object entity);
	void delete(Serializable id, Object entity);
	
}
