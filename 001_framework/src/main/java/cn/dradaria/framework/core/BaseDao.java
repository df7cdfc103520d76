/*
 * Dao whose default session factory can also be supplied through a public setter method.
 */
package cn.dradaria.framework.core;

import org.hibernate.SessionFactory;
import org.springframework.transaction.annotation.Transactional;

@Transactional
public class BaseDao extends Dao {
	
	public void setSessionFactory(SessionFactory sessionFactory){
		this.sessionFactory = sessionFactory;
	}
}
