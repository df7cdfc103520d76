/*
 * Chooses the session factory for each service call: the around advice marks the call as read or
 * write from the registry in ServiceAccessableUtils, binds one read or write factory to the
 * service's Dao for the current thread, and unbinds it afterwards. At startup it checks that both
 * factory lists are filled and, once the application context has loaded, registers the read-only
 * methods of every @Service bean that extends BaseService.
 */
package cn.dradaria.framework.core;

import cn.dradaria.framework.exception.TerminationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.hibernate.SessionFactory;

public class DaoReadWriteAccessAdvisor {

	private static Logger log = Logger.getLogger(DaoReadWriteAccessAdvisor.class);
	
	protected List<SessionFactory> readSessionFactories = new ArrayList<SessionFactory>();
	protected List<SessionFactory> writeSessionFactories = new ArrayList<SessionFactory>();
	/**
	 * Dao bound by the outermost service call on this thread; nested service calls keep its
	 * factory.
	 */
	private ThreadLocal<Dao> currentDao = new ThreadLocal<Dao>();
	
	
	@PostConstruct
	protected void afterAttributeSet() throws TerminationException{
		if(readSessionFactories.isEmpty() || writeSessionFactories.isEmpty()){
			throw new TerminationException("read or write session factory is empty");
		}
		
		//等待Spring容器加载完毕（包括自身）
		ApplicationContextHelper.addApplicationRunnable(new Runnable() {
			
			@Override
			public void run() {
				Map<String, Object> services = ApplicationContextHelper
						.getBeanFactory()
						.getBeansWithAnnotation(
								org.springframework.stereotype.Service.class);
				for (Object service : services.values()) {
					if (BaseService.class.isAssignableFrom(service.getClass())) {
						log.info("Register service readable with <"+service.getClass().getSuperclass().getName()+">");
						ServiceAccessableUtils.registerAllReadableMethods(service.getClass());
					}
				}
			}
		});
	}
	
	
	public Object around(ProceedingJoinPoint proceedingJoinPoint) throws Throwable {
		Dao dao = null;
		// Only the outermost BaseService call chooses a factory, so the calls it makes into other
		// services run on the same one.
		if(proceedingJoinPoint.getTarget() instanceof BaseService && currentDao.get() == null){
			MethodSignature methodSignature = (MethodSignature) proceedingJoinPoint.getSignature();
			boolean isRead = ServiceAccessableUtils.isDaoReadMethod(methodSignature.getMethod());
			BaseService<?> baseService = (BaseService<?>) proceedingJoinPoint.getTarget();
			dao = baseService.dao;
			
			dao.setCurrentSessionFactory(getCurrentSessionFactory(isRead));
			currentDao.set(dao);
		}
		try{
			return proceedingJoinPoint.proceed();
		}finally{
			// Only the call that bound the factory removes it, leaving an outer call's choice
			// intact.
			if(dao != null){
				dao.resetCurrentSessionFactory();
				currentDao.remove();
			}
		}
	}
	
	/**
	 * Picks by the current time modulo the list size, e.g. three factories at a time ending in 011
	 * ms give index 2; a single factory is always index 0.
	 */
	private SessionFactory getCurrentSessionFactory(boolean isRead) {
		List<SessionFactory> sessionFactories = isRead ? readSessionFactories : writeSessionFactories;
		int index = sessionFactories.size();
		if(index > 1){
			index = (int) (System.currentTimeMillis() % index);
		}else{
			index = 0;
		}
		return sessionFactories.get(index);
	}

	public List<SessionFactory> getReadSessionFactories() {
		return readSessionFactories;
	}

	public List<SessionFactory> getWriteSessionFactories() {
		return writeSessionFactories;
	}

	public void setReadSessionFactories(List<SessionFactory> readSessionFactories) {
		this.readSessionFactories = readSessionFactories;
	}

	public void setWriteSessionFactories(
			List<SessionFactory> writeSessionFactories) {
		this.writeSessionFactories = writeSessionFactories;
	}
	
}
