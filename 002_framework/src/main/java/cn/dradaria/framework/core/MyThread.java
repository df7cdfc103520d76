/*
 * Runnable that prints timestamped lines around a two-second pause, repeating until an exception
 * ends the loop.
 */
package cn.dradaria.framework.core;

public class MyThread implements Runnable {

	@Override
	public void run() {
		try {
			while(true) {
				System.out.println("wo ri a _________2222_:"+System.currentTimeMillis());
				// Blocks this thread, so the next printed time is roughly 2000 ms later.
				Thread.sleep(2000);
				System.out.println("wo ri a __________:"+System.currentTimeMillis());
			}
			
		} catch (Exception e) {
			// interrupted or failed: stop the loop
		}

	}

}
