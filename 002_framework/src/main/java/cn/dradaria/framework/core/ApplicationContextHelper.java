package cn.dradaria.framework.core;

import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.io.Resource;

/**
 * Must be registered as a Spring bean so that setApplicationContext is called. The static getters
 * throw NullPointerException before that.
 */
public class ApplicationContextHelper implements ApplicationContextAware {

    private static volatile ApplicationContext appCtx;
    private static volatile ApplicationContextHelper helper;
    /**
     * Concurrent because runnables may be added from any thread while the context is being set.
     */
    private static Queue<Runnable> runnables = new ConcurrentLinkedQueue<Runnable>();

    private static Logger log = Logger.getLogger(ApplicationContextHelper.class);

    @Override
    public void setApplicationContext(ApplicationContext applicationContext)
            throws BeansException {
        appCtx = applicationContext;
        helper = this;
        runOnceApplicationRunnables();
    }

    /**
     * Each runnable is taken off the queue before it runs, so it runs once, also when runnables
     * are added while the queue runs. A runnable that throws is logged and the rest still run.
     */
    private void runOnceApplicationRunnables() {
        Runnable runnable;
        while ((runnable = runnables.poll()) != null) {
            try {
                runnable.run();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Before the context is set, the runnable waits in the queue. Afterwards it runs at once on
     * the calling thread.
     */
    public static void addApplicationRunnable(Runnable runnable) {
        runnables.add(runnable);
        if (appCtx != null && helper != null) {
            helper.runOnceApplicationRunnables();
        }
    }

    public static Object getBean(String beanName) {
        return appCtx.getBean(beanName);
    }

    public static <T> T getBean(Class<T> clz) {
        return appCtx.getBean(clz);
    }

    public static ListableBeanFactory getBeanFactory() {
        return appCtx;
    }

    /**
     * AUTOWIRE_NO with dependency checking off does no by-name or by-type wiring. Only
     * annotation-driven injection from the post-processors applies. initializeBean then runs the
     * init callbacks with the class name as the bean name.
     */
    public static <T> void injectDependencies(T bean) {
        AutowireCapableBeanFactory beanFactory = appCtx.getAutowireCapableBeanFactory();
        beanFactory.autowireBeanProperties(bean, AutowireCapableBeanFactory.AUTOWIRE_NO, false);
        beanFactory.initializeBean(bean, bean.getClass().getName());
    }

    public static Resource[] getResources(String location) throws IOException {
        return appCtx.getResources(location);
    }

}
