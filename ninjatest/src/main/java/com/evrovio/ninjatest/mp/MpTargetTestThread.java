/*
 * Worker thread that pops targets from a shared stack and tests each one until the stack is empty.
 * Each worker has its own MetaproxyClient with a new HttpClient. Several workers can share one
 * stack, and the empty check and the pop are separate calls, so another worker can take the last
 * target in between. That case surfaces as EmptyStackException and ends the loop. Errors on one
 * target are logged and the worker moves on to the next.
 */
package com.evrovio.ninjatest.mp;

import com.evrovio.ninjatest.TargetConfig;
import com.evrovio.ninjatest.data.DataAccessException;

import java.util.EmptyStackException;
import java.util.Stack;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Logger;

public class MpTargetTestThread extends Thread {

	private Stack<TargetConfig> targetStack = null;
	private MetaproxyClient mpClient = null;
	private static Logger logger = Logger.getLogger(MpTargetTestThread.class);
	private MetaproxyTargetTester tester = null;

	public MpTargetTestThread(Stack<TargetConfig> targetStack, UrlBuilder urlBuilder) {
		this.targetStack = targetStack;
		this.mpClient = new MetaproxyClient(new DefaultHttpClient(), urlBuilder);
	}
	
	public void run() {
		while(!targetStack.empty()) {
			TargetConfig target = null;
			try {
				target = targetStack.pop();
				// A new tester per target loads that target's Explain record. If the load fails it
				// throws DataAccessException, and that target is skipped.
				tester = new MetaproxyTargetTester(mpClient, target);
				try {
					// Every target is tested with attempt number 1.
					tester.testTarget(1);
				} catch (InterruptedException e) {
					logger.error("USI request thread interrupted: "+e.getMessage());
				} catch (MpRequestException e) {
					logger.error("Error testing target: "+e.getMessage());
				}
				logger.debug(targetStack.size() + " targets left to test.");
			} catch (EmptyStackException e) {
				logger.debug("No more targets to test. Another thread took the last one?");
			} catch (DataAccessException dae) {
				logger.error("Error accessing target configuration data: " + dae.getMessage());
			}
		}
	}
	
}
