/*
 * Starts a Spring context from an in-memory XML definition that holds a String bean named greeting
 * and an ApplicationContextHelper, then checks the helper's static bean and resource lookups,
 * field injection and queued runnables. The helper's context sits in a static field named appCtx.
 */
package cn.dradaria.framework.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Resource;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.test.util.ReflectionTestUtils;

public class ApplicationContextHelperTest {

	private static final String XML = "<beans xmlns='http://www.springframework.org/schema/beans'"
			+ " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'"
			+ " xmlns:context='http://www.springframework.org/schema/context' xsi:schemaLocation='"
			+ "http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans.xsd"
			+ " http://www.springframework.org/schema/context http://www.springframework.org/schema/context/spring-context.xsd'>"
			+ "<context:annotation-config/>"
			+ "<bean id='greeting' class='java.lang.String'><constructor-arg value='hello'/></bean>"
			+ "<bean class='cn.dradaria.framework.core.ApplicationContextHelper'/></beans>";

	public static class Target {
		@Resource
		String greeting;
		@Autowired
		String byType;
	}

	private static GenericXmlApplicationContext start() {
		return new GenericXmlApplicationContext(new ByteArrayResource(XML.getBytes()));
	}

	@Test
	public void beansAreLookedUpAndInjected() throws Exception {
		try (GenericXmlApplicationContext ctx = start()) {
			assertEquals("hello", ApplicationContextHelper.getBean("greeting"));
			assertEquals("hello", ApplicationContextHelper.getBean(String.class));
			Target target = new Target();
			ApplicationContextHelper.injectDependencies(target);
			assertEquals("hello", target.greeting);
			assertEquals("hello", target.byType);
			assertTrue(ApplicationContextHelper.getResources("classpath*:cn/dradaria/framework/core/MyThread.class")[0].exists());
		}
	}

	@Test
	public void runnablesWaitForTheContextAndRunOnce() {
		// another test in this JVM may have set the context already
		ReflectionTestUtils.setField(new ApplicationContextHelper(), "appCtx", null);
		AtomicInteger runs = new AtomicInteger();
		// Added while no context exists, so it waits and runs stays 0 until start().
		ApplicationContextHelper.addApplicationRunnable(() -> runs.addAndGet(1));
		assertEquals(0, runs.get());
		try (GenericXmlApplicationContext ctx = start()) {
			assertEquals(1, runs.get());
			ApplicationContextHelper.addApplicationRunnable(() -> runs.addAndGet(10));
			// Added while a context exists, so it runs at once: 1 + 10 = 11.
			assertEquals(11, runs.get());
			// a runnable that adds another: each runs once
			ApplicationContextHelper.addApplicationRunnable(() -> {
				runs.addAndGet(100);
				ApplicationContextHelper.addApplicationRunnable(() -> runs.addAndGet(1000));
			});
			// 1 + 10 + 100 + 1000 = 1111: the nested runnable ran once, and the earlier ones did
			// not run again.
			assertEquals(1111, runs.get());
		}
	}
}
