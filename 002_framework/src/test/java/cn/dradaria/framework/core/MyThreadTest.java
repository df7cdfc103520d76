/*
 * Expects a thread running MyThread to stop within one second of being interrupted after running
 * for 100 ms.
 */
package cn.dradaria.framework.core;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class MyThreadTest {

	@Test
	public void theTickerEndsWhenInterrupted() throws InterruptedException {
		Thread thread = new Thread(new MyThread());
		thread.start();
		Thread.sleep(100);
		thread.interrupt();
		thread.join(1000);
		assertFalse(thread.isAlive());
	}
}
