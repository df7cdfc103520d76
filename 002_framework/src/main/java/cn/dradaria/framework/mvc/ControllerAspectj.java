/*
 * Advice for controller calls: before calls checkSign on each Signable argument, and around
 * validates Validateable arguments and can serve results from CacheHandler. Caching applies only
 * when a handler is present, the return type is not void, Model, View or ModelAndView, and an
 * argument is Cacheable. Cache errors are logged and treated as misses.
 */
package cn.dradaria.framework.mvc;

import cn.dradaria.framework.exception.TerminationException;
import cn.dradaria.framework.mvc.cache.CacheHandler;
import cn.dradaria.framework.mvc.cache.Cacheable;
import cn.dradaria.framework.mvc.sign.Signable;
import cn.dradaria.framework.mvc.validator.Validateable;

import java.lang.reflect.Type;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ui.Model;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;

public class ControllerAspectj {

	protected static final Logger log = LoggerFactory
			.getLogger(ControllerAspectj.class);

	@Autowired(required = false)
	private CacheHandler cacheHandler;

	public void before(final JoinPoint jp) throws TerminationException {
		Object[] args = jp.getArgs();
		// An exception from checkSign ends the advice, so the controller method is not run.
		for (Object param : args) {
			if ((param instanceof Signable)) {
				Signable signable = (Signable) param;
				signable.checkSign();
			}
		}
	}

	@SuppressWarnings({ "rawtypes" })
	private Object getCache(Type type, Cacheable cacheable) {
		String cacheKey = cacheable.cacheKey();
		// A blank key skips the lookup, so the call always reaches the controller.
		if (StringUtils.isEmpty(cacheKey)) {
			return null;
		}
		try {
			return cacheHandler.get(type, cacheable);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void setCache(Type type, Cacheable cacheable, Object value) {
		try {
			cacheHandler.set(type, cacheable, value);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Validation runs only here, so a cache hit returns without validating any arguments.
	 */
	private Object proceed(ProceedingJoinPoint pjp) throws Throwable {
		Object[] args = pjp.getArgs();
		for (Object param : args) {
			if ((param instanceof Validateable)) {
				Validateable validatable = (Validateable) param;
				validatable.validate();
			}
		}
		return pjp.proceed();
	}

	public Object around(ProceedingJoinPoint pjp) throws Throwable {
		Cacheable cacheable = null;
		if (cacheHandler == null) {
			return proceed(pjp);
		}
		MethodSignature methodSignature = (MethodSignature) pjp.getSignature();
		Type type = methodSignature.getMethod().getGenericReturnType();
		Class<?> returnType = methodSignature.getReturnType();
		if ((returnType == Void.TYPE) || (returnType == Void.class) || (Model.class.isAssignableFrom(returnType))
				|| (View.class.isAssignableFrom(returnType))
				|| (ModelAndView.class.isAssignableFrom(returnType))) {
			return proceed(pjp);
		}
		for (Object arg : pjp.getArgs()) {
			if ((arg instanceof Cacheable)) {
				cacheable = (Cacheable) arg;
				break;
			}
		}
		if (cacheable == null) {
			return proceed(pjp);
		}
		Object cache = getCache(type, cacheable);
		// A null from the cache counts as a miss, so a null result is recomputed on each call.
		if (cache != null) {
			return cache;
		}
		// double-checked so only one caller fills the cache per method
		synchronized (methodSignature.getMethod()) {
			// The lock is shared by every key of this method, so misses for different keys also
			// run one at a time.
			cache = getCache(type, cacheable);
			if (cache != null) {
				return cache;
			}
			Object value = proceed(pjp);
			setCache(type, cacheable, value);
			return value;
		}
	}

}
