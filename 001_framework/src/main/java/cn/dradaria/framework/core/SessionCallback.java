/*
 * Work run by Dao.execute against the current Hibernate session, returning any result.
 */
package cn.dradaria.framework.core;

import org.hibernate.Session;

public interface SessionCallback {

	Object doInSession(Session session);
	
}
