/*
 * Runs one request's send-and-save on its own thread. Each thread gets a fresh MetaproxyClient
 * built on a new DefaultHttpClient but reusing the primary client's URL builder, so its HTTP
 * client is not shared with the primary or other threads.
 */
package com.evrovio.ninjatest.mp;

import org.apache.http.impl.client.DefaultHttpClient;

public class SendAndSaveThread extends Thread {
	private MetaproxyTargetTester targetTester = null;
	private SearchRequest request = null;
	private MetaproxyClient mpClient = null;
	
	public SendAndSaveThread(MetaproxyTargetTester targetTester, SearchRequest request, MetaproxyClient primaryClient) {
		this.targetTester = targetTester;
		this.request = request;
		this.mpClient = new MetaproxyClient(new DefaultHttpClient(), primaryClient.getUrlBuilder());
	}
	public void run() {
		targetTester.sendAndSave(request, mpClient);
	}

}
