/*
 * Deploys the web application from src/main/webapp into an embedded Jetty server and calls its
 * single target test servlet over HTTP, with one StandInServer answering for the backends. Both
 * servers start once for the class on free ports and stop after the last test. Each test sends the
 * shared target parameters as a query string and checks the HTML it gets back.
 */
package com.evrovio.ninjatest.singletarget;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.StandInServer;

/**
 * The servlet as web.xml deploys it, in Jetty, against the stand-in servers.
 */
public class MpTargetTestServletTest {
	private static StandInServer standIn;
	private static Server jetty;
	private static String servlet;
	private static String target;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 asks for a free port, and getPort reads back the one in use to build base.
		standIn = new StandInServer(0, new File("../stubs/data"));
		String base = "http://localhost:" + standIn.getPort() + "/";
		// b and t both point at the same StandInServer, and i and r pick the good-books target in
		// realm test.
		target = "i=good-books&r=test&b=" + base + "&t=" + base;
		jetty = new Server(new InetSocketAddress("localhost", 0));
		WebAppContext webApp = new WebAppContext("src/main/webapp", "/ninjatest");
		// With parent loader priority, classes are looked up in the test's own class path before
		// the web app's.
		webApp.setParentLoaderPriority(true);
		jetty.setHandler(webApp);
		jetty.start();
		// The connector's local port is read only after start, once the socket is bound.
		servlet = "http://localhost:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/ninjatest/singletarget/test";
	}

	@AfterClass
	public static void stop() throws Exception {
		jetty.stop();
		standIn.stop();
	}

	private static String get(DefaultHttpClient client, String url) throws Exception {
		return client.execute(new HttpGet(url), new BasicResponseHandler());
	}

	@Test
	public void synchronousRequestGivesTheReportPage() throws Exception {
		String page = get(new DefaultHttpClient(), servlet + "?" + target);
		assertTrue(page, page.contains("Good Books (good-books)"));
		assertTrue(page.contains("3 hits for water"));
		assertTrue(page.contains("href='../results.css'"));
	}

	@Test
	public void asynchronousTestIsFollowedUntilTheReportShows() throws Exception {
		DefaultHttpClient session = new DefaultHttpClient();
		// One client is reused here, so any cookies it receives are sent back on each follow
		// request.
		assertTrue(get(session, servlet + "?" + target + "&async=true").contains("command=follow"));
		String page = "";
		// Polls up to 40 times at 250 ms apart, about 10 seconds. It stops once the page shows the
		// hit count and no longer carries an http-equiv meta tag.
		for (int i = 0; i < 40 && !(page.contains("3 hits for water") && !page.contains("http-equiv")); i++) {
			Thread.sleep(250);
			page = get(session, servlet + "?" + target + "&async=true&command=follow");
		}
		assertTrue(page, page.contains("Good Books (good-books)") && page.contains("3 hits for water"));
	}

	@Test
	public void noParametersGiveTheHelpPage() throws Exception {
		assertTrue(get(new DefaultHttpClient(), servlet).contains("Metaproxy Single Target Test"));
	}
}
