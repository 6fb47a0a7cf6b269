/*
 * Runs a single-target test from an HTTP GET and writes the result as HTML. Request parameters are
 * turned into command-line style flags, and those flags build a SingleTargetTest. doGet then takes
 * one of three paths. The synchronous path runs the whole test and then writes the report. The
 * start path stores the test in the session, runs it on a new thread and returns a page that
 * refreshes to a follow request. The follow path looks the test up again and shows its errors, its
 * progress or a partial report. Start and follow find the same test only because they build the
 * same argument array, whose string form is the session key.
 */
package com.evrovio.ninjatest.singletarget;

import com.evrovio.ninjatest.TargetConfig;
import com.evrovio.ninjatest.data.DataAccessException;
import com.evrovio.ninjatest.mp.MpRequestException;
import com.evrovio.ninjatest.mp.SingleTargetTest;
import com.evrovio.ninjatest.mp.reports.MpTestReport;
import com.evrovio.ninjatest.reports.HtmlStringOutput;
import com.evrovio.ninjatest.utils.Parameter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class MpTargetTestServlet extends HttpServlet {
	private static final long serialVersionUID = -6076610711715697190L;
	private static Logger logger = Logger.getLogger(MpTargetTestServlet.class);

	/**
	 * The start branch is checked first and needs async=true with command absent or "start";
	 * follow needs only command=follow. Anything else runs synchronously. For example,
	 * ?async=true&b=X starts a test, and its refresh URL ?async=true&b=X&command=follow then fails
	 * the start check and follows.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		PrintWriter out = response.getWriter();

		// The arguments are built before dispatch, so the start and follow paths derive the
		// session key from the same parameters; "async" and "command" are never passed on, so they
		// do not change the key.
		String[] args = getSingleTargetTestArguments(request);
		if (startAsyncRequested(request)) {
			doStartAsync(args, request, out);
		} else if (followAsyncRequested(request)) {
			doFollowAsync(args, request, out);
		} else {
			doSynchronous(args, out);
		}
	}

	private void doStartAsync(String[] args, HttpServletRequest request,
			PrintWriter out) {
		// The test object holds all the parameters
		SingleTargetTest targetTest = new SingleTargetTest(args);

		// Nothing is stored and no thread starts unless the arguments are complete; otherwise only
		// the help page is written.
		if (targetTest.p.argumentsAreReady()) {
			// Store the test so that the requests following up on its progress
			// can access it.
			request.getSession().setAttribute(Arrays.asList(args).toString(),
					targetTest);

			// Launch the asynchronous tester
			Thread testThread = new Thread(new AsyncTester(targetTest));
			testThread.start();

			// Display "Initializing" message and set up next request
			// "Follow".
			out.print("<html>"
					+ " <head> <meta http-equiv=\"refresh\" content=\"2;url=?" + escapeHtml(request.getQueryString()) + "&command=follow" + "\">" + " </head>" + " <body>"
					+ "  <h1>Initializing test</h1>" + " </body>" + "</html>");
			out.flush();

		} else { // If the arguments are not ready, display help page
			logger.error("Single target test arguments not ready.");
			displayHelpPage(out);
		}
	}

	private void doFollowAsync(String[] args, HttpServletRequest request,
			PrintWriter out) {
		// Returns null when the session holds no test for these exact arguments, e.g. a new
		// session or changed parameter values.
		SingleTargetTest targetTest = getSingleTargetTest(request.getSession(),
				args);

		// As long as the test was made available we have something to work
		// with...
		if (targetTest != null) {
			// Errors take precedence over progress, and a data error is reported before a request
			// error. A started test gets the report, possibly partial, and the two waiting pages
			// refresh the same follow URL every two seconds.
			if (targetTest.dataErrorOccurred()) {
				displayErrorMessage(targetTest.getDataError(), out);
			} else if (targetTest.usiErrorOccurred()) {
				displayErrorMessage(targetTest.getUsiRequestError(), out);
			} else if (targetTest.started()) {
				runReport(targetTest, out);
			} else if (targetTest.starting()) {
				out.print("<html> <head> " + " <meta http-equiv=\"refresh\" content=\"2\"> </head> "
						+ " <body> "
						+ " <h1>First request in progress</h1> </body>"
						+ "</html>");
				out.flush();
			}else {
        out.print("<html><head><meta http-equiv=\"refresh\" content=\"2\"></head> <body><h1>Test initializing</h1></body></html>");
        out.flush();
      }
		} else { // If the asynch test was not found, look for an excuse to give
							// to the user
			String queryString = request.getQueryString()
					.replace("&command=follow","");
			// If decoding fails, the page lists the single word "unknown" instead of the
			// parameters.
			String qryDecoded = "unknown";
			try {
				qryDecoded = URLDecoder.decode(queryString, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				logger.error(e.getMessage());
			}
			// Splitting on both '&' and '?' prints each name=value pair on its own escaped line.
			StringTokenizer qryTokenizer = new StringTokenizer(qryDecoded, "&?");
			// getRequestURI carries no query, so the still-encoded query string is appended to
			// rebuild the start URL.
			String newTestRun = request.getRequestURI() + "?" + queryString;

			// Display the dog-ate-my-homework message
			out.print("<html>\n" + " <body>\n"
					+ " <h1>Could not find pending test for the request</h1>\n" + " <p>You asked me for a fresh update on the test run <br/>");

			while (qryTokenizer.hasMoreTokens()) {
				out.print("&nbsp;&nbsp;" + escapeHtml(qryTokenizer.nextToken()) + "<br/>");
			}
			out.print("</p>\n" + " <p>I could not find a pending test with those parameters in memory though." + "</p> <p><a href=\"" + escapeHtml(newTestRun) + "\">Click here</a> if you would like to initialize the test anew with the same parameters.\n" + " </p>\n" + " </body>\n" + "</html>\n");
			out.flush();

		}
	}

	/**
	 * Everything runs on the request thread, so nothing is written until the test has finished or
	 * failed.
	 */
	private void doSynchronous(String[] args, PrintWriter out) {
		// Set up the test object (still without issuing
		// update requests)
		SingleTargetTest targetTest = new SingleTargetTest(args);

		if (targetTest.p.argumentsAreReady()) {
			try {
				// Run the test, retrieving and storing target data
				// first, and then running the tests
				runTest(targetTest);

				// Write the report once the test has completed
				runReport(targetTest, out);

			} catch (DataAccessException dae) {
				displayErrorMessage(dae, out);
			} catch (MpRequestException mre) {
				displayErrorMessage(mre, out);
			}
		} else { // Else, display the help page
			logger.error("Single target test arguments not ready.");
			displayHelpPage(out);
		}

	}

	/**
	 * The exception message goes in an h2 and the cause's message, when there is a cause, in an
	 * h3. A null message is concatenated as the text "null".
	 */
	private void displayErrorMessage(Exception e, PrintWriter out) {
		out.print("<html>"
				+ " <head> </head>"
				+ " <body> "
				+ " <h1>Error running test:</h1> "
				+ " <h2>"
				+ escapeHtml(e.getMessage())
				+ "</h2>"
				+ (e.getCause() != null ? "  <h3>" + escapeHtml(e.getCause().getMessage()) + "</h3>" : "")
				+ " </body>" + "</html>");
		out.flush();
	}

	/**
	 * Writes a fixed page describing the accepted parameters; it does not depend on the request.
	 */
	private void displayHelpPage(PrintWriter out) {
		out.print("<html>\n" + " <body>\n"
				+ "  <H1>Metaproxy Single Target Test</h1>\n"
				+ "<p>The single target test can be invoked in two distinct ways:"
				+ "<ol><li>By target UDB (<b>i</b>) and realm (either identified explicitly, using <b>r</b>, or indirectly by the credentials of a realm user, using <b>u</b>), </li>"
				+ "  <li>By target record URI. (<b>t</b>)</li></ol>\n"
				+ "<p>To use the first approach -- by UDB and realm/user -- the target "
				+ " configuration must be present in the torus known by the SRU server (Metaproxy). Metaproxy will find "
				+ "the target by its UDB in the given realm from the toroid and apply "
				+ "the configurations from there, including credentials. It's still necessary, however, "
				+ "to provide the URL of the toroid to the single target test (<b>t</b>), "
				+ "since the test itself needs access to the toroid for configurations.</p>\n"
				+ "<p>The second approach -- by target record URI -- can be used when the target does "
				+ "not exist in the toroid that Metaproxy is configured to use at a given time. With that a approach, "
				+ "a full URL to the torus record of the target is given (<b>t</b>) to Metaproxy -- including credentials "
				+ "for the toroid in a 'un:pw@' notation prefixed on the regular URL. "
				+ "With this approach, Metaproxy will have nowhere to look for credentials for the end resource (they will not be in the target record) so "
				+ "they must be supplied too if the resource requires authentication. This can be in form of un/pw (<b>a</b>) or a proxy IP address (<b>p</b>).</p>\n"
				+ "<p>With both approaches it is necessary to provide the base URL (<b>b</b>) of the SRU/Metaproxy server "
				+ "to use for testing the requests. It's possible to specify a different server from which "
				+ "to retrieve the Explain record (<b>e</b>) but if omitted the test will use the given base URL for "
				+ "Explain as well. The Explain record is the main driver of the test.</p>\n"
				+ "  <table border=\"0\" cellspacing='3'>\n"
				+ "   <tr><th colspan=\"2\" align=\"left\">Parameter</th><th colspan=\"3\" align=\"left\">Mandatory/Optional</th><th align=\"left\">Default</th></tr>\n"
				+ "   <tr><th colspan=\"2\"></th><th>By UDB</th><th>By URI</th><th></th><th></th></tr>\n"
				+ "   <tr valign=\"top\">\n"
				+ "    <th width='60px'>i</th>\n"
				+ "    <td>Target ID (UDB)</td>"
				+ "    <td>M</td><td>N/A</td>"
				+ "    <td>Mandatory when testing by UDB and realm</td>"
				+ "    <td>No default value</td>"
				+ "   </tr>"
				+ "   <tr valign=\"top\">"
				+ "    <th width='60px'>r or u</th>"
				+ "    <td>Realm, identifed explicitly by <b>r</b> or indirectly by the credentials of a user in the realm, using <b>u</b></td>"
				+ "    <td>O</td><td>O</td>"
				+ "    <td>Necessary when testing by UDB and realm but has a default</td>"
				+ "    <td>\"test\". Is \"anonymous\" when testing by target record URI</td>"
				+ "   </tr>"
				+ "   <tr valign=\"top\">"
				+ "    <th>b</th>"
				+ "    <td>Base URL of server under test</td>"
				+ "    <td>M</td><td>M</td>"
				+ "    <td>Yes</td>"
				+ "    <td>No default value</td>" + "   </tr>"
				+ "   <tr valign=\"top\">" + "    <th>t</th>"
				+ "    <td>URL of toroid to retrieve target configuration(s) from</td>"
				+ "    <td>M</td><td>M</td>"
				+ "    <td>Yes. Should be the torus where to look for target when testing by UDB and realm, and the URI of the target record when testing by target record URI</td>"
				+ "    <td>No default value</td>" + "   </tr>"
				+ "   <tr valign=\"top\">" + "    <th>s</th>"
				+ "    <td>Torus server credentials on the form s=un/pw</td>"
				+ "    <td>O</td><td>N/A</td>"
				+ "    <td>Used when testing by realm and UDB (when testing by target record ID the credentials are passed with the record URL)</td>"
				+ "    <td>No default value</td>" + "   </tr>"
				+ "   <tr valign=\"top\">"
				+ "    <th>e</th>"
				+ "    <td>URL of the Explain record server</td>"
				+ "    <td>O</td><td>O</td>"
				+ "    <td>No. Is necessary but has a default</td>"
				+ "    <td>Defaults to the base URL of the server under test</td>"
				+ "   </tr>" + "   <tr valign=\"top\">"
				+ "    <th>a</th>"
				+ "    <td>Remote resource credentials on the form a=un/pw</td>"
				+ "    <td>N/A</td><td>O</td>"
				+ "    <td>Used when testing by target record URI, not mandatory</td>"
				+ "    <td>No default value</td>" + "   </tr>"
				+ "   <tr valign=\"top\">" + "    <th>px</th>"
				+ "    <td>Target proxy IP</td>"
				+ "    <td>N/A</td><td>O</td>"
				+ "    <td>Used when testing by target record URI, not mandatory</td>"
				+ "    <td>No default value</td>" + "   </tr>" + "  </table>"
				+ "  <table border=\"0\">"
				+ "   <tr><th colspan=\"2\" align=\"left\">Examples</th></tr>"
				+ "   <tr><th valign=\"top\">By UDB and realm</th>"
				+ "<td>?i=TARGETUDB<br/>&r=test<br/>&b=http://sru-host.example/<br/>&t=http://torus-host.example/<br/>&s=torus-un/torus-pw</td></tr>"
				+ "   <tr><th valign=\"top\" align=\"right\">or  </th>"
				+ "<td>?i=TARGETUDB<br/>&u=realm-user-un/realm-user-pw<br/>&b=http://sru-host.example/<br/>&t=http://torus-host.example/<br/>&s=torus-un/torus-pw</td></tr>"
				+ "   <tr><th valign=\"top\">By target record URI</th>"
				+ "<td>?t=http://torusun:pw@toroid-repo.example/toroid.pl/app/targetname:subdb<br/>&b=http://sru-host.example/<br/>&a=remote-resource-un/remote-resource-pw<br/>&px=203.0.113.125</td></tr>"
				+ "</table>"
				+ "Additional parameters:"
				+ "<table> <tr><th valign=\"top\">m</th><td>(m=true) Run the test multi-threaded. The first request will run alone but subsequent requests will be issued concurrently. Some targets will not respond well to that, though.</td></tr> <tr><th valign=\"top\">async</th><td>(async=true) Run in background. The report will refresh at an interval until the test is complete.</td></tr> </body>"
				+ "</html>");
		out.flush();
	}

	/**
	 * The test is configured before its settings are logged, and target data is loaded before
	 * targets are tested. Exceptions propagate: doSynchronous renders them, and AsyncTester stores
	 * them.
	 */
	private void runTest(SingleTargetTest targetTest)
			throws DataAccessException, MpRequestException {
		targetTest.configureTest();
		targetTest.logTestSettings();

		targetTest.loadTargetData();
		targetTest.testTargets();
	}

	/*
	 * Fetches a target test from the user's session based on the array with the
	 * parameters of that test
	 */
	private SingleTargetTest getSingleTargetTest(HttpSession session,
			String[] arguments) {
		// Must match the key construction in doStartAsync, or a running test is reported as not
		// found.
		String key = Arrays.asList(arguments).toString();
		return (SingleTargetTest) session.getAttribute(key);
	}

	/**
	 * containsKey is checked first, so getParameter is never null here; the comparison is
	 * case-sensitive, so "TRUE" runs synchronously.
	 */
	private boolean runningAsync(HttpServletRequest request) {
		return request.getParameterMap().containsKey("async")
				&& request.getParameter("async").equals("true");
	}

	/**
	 * True for async=true with no command or with command=start; async=true with any other command
	 * value falls through to the later checks.
	 */
	private boolean startAsyncRequested(HttpServletRequest request) {
		return (runningAsync(request)
				&& (!request.getParameterMap().containsKey("command") || (request
						.getParameterMap().containsKey("command") && request
						.getParameter("command").equals("start"))));
	}

	private boolean followAsyncRequested(HttpServletRequest request) {
		return request.getParameterMap().containsKey("command")
				&& request.getParameter("command").equals("follow");
	}

	/**
	 * Prints one target page for each tested target of the test's realm in its repository, in the
	 * order the repository returns them. While the test is not done, the report is flagged as in
	 * progress, so a follow request can show partial results.
	 */
	private void runReport(SingleTargetTest targetTest, PrintWriter out) {
		MpTestReport rep = null;
		try {
			rep = new MpTestReport(targetTest.targetRepo, targetTest.getRealm(),
					"../");
			if (!targetTest.isDone()) {
				rep.setTestInProgress(true);
			}
			for (TargetConfig target : targetTest.targetRepo
					.getTargetConfigsByRealm(targetTest.getRealm())) {
				// A target in the realm's list that has no test result yet is only logged and left
				// out of the page.
				if (target.wasTested()) {
					HtmlStringOutput outString = new HtmlStringOutput();
					rep.targetPage(target, outString, targetTest.getRealm());
					out.println(outString.getString());
					outString.close();
				} else {
					logger.error("Found target in the cache ["
							+ target.getDisplayName()
							+ "], but it was not tested (?) ");
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			displayErrorMessage(ex, out);
		}
	}

	/*
	 * Collects the request parameters relevant to the single target test and
	 * passes them on as command line style arguments.
	 */
	private String[] getSingleTargetTestArguments(HttpServletRequest request) {
		// The flags are added in this fixed order, not in query order, so "?t=T&b=B" and
		// "?b=B&t=T" give the same array and thus the same session key. getParameter returns the
		// first value when a name is repeated.
		Map<String, String[]> parameters = request.getParameterMap();
		List<String> passOn = new ArrayList<String>();

		// Base URL to test. Provides API path.
		if (parameters.containsKey("b")) {
			passOn.add("-b");
			passOn.add(request.getParameter("b"));
		}
		// Realm
		if (parameters.containsKey("r")) {
			passOn.add("-r");
			passOn.add(request.getParameter("r"));
		}
		// Realm user
		if (parameters.containsKey("u")) {
			passOn.add("-u");
			passOn.add(request.getParameter("u"));
		}
		// End resource / explain base. Defaults to the -b URL
		if (parameters.containsKey("e")) {
			passOn.add("-e");
			passOn.add(request.getParameter("e"));
		}
		// By target id. UDB style.
		if (parameters.containsKey("i")) {
			passOn.add("-i");
			passOn.add(request.getParameter("i"));
		}
		// Run multi-threaded
		if (parameters.containsKey("m")) {
			passOn.add("-m");
			passOn.add(request.getParameter("m"));
		}
		// By toroid URL. Alternatively the URI to the target prefixed with auth
		// data
		if (parameters.containsKey("t")) {
			passOn.add("-t");
			passOn.add(request.getParameter("t"));
		}
		// Basic auth for toroid
		if (parameters.containsKey("s")) {
			passOn.add("-s");
			passOn.add(request.getParameter("s"));
		}
		// Basic auth for target
		if (parameters.containsKey("a")) {
			passOn.add("-a");
			passOn.add(request.getParameter("a"));
		}
		// Target proxy IP
		if (parameters.containsKey("px")) {
			// The request parameter px is passed on as the flag -p.
			passOn.add("-p");
			passOn.add(request.getParameter("px"));
		}

		// These two entries are always appended, so the array is never empty even when the request
		// has no parameters.
		passOn.add("-d"); // Dummy domain argument
		passOn.add("../../"); // See above

		// Convert arraylist to String array
		return passOn.toArray(new String[passOn.size()]);
	}

	/*
	 * The input parameters as seen by the test (apart from resource list)
	 */
	private void logParameters(SingleTargetTest targetTest) {
		// Writes each parameter as the test parsed it at debug level.
		for (Parameter param : targetTest.p.getAllParameters()) {
			logger.debug(param.toString());
		}
	}

	/*
	 * Escapes HTML special characters so request data can be echoed safely
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		// Sized to the input length; the builder grows as entities lengthen the text.
		StringBuilder escaped = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				escaped.append("&amp;");
				break;
			case '<':
				escaped.append("&lt;");
				break;
			case '>':
				escaped.append("&gt;");
				break;
			case '"':
				escaped.append("&quot;");
				break;
			case '\'':
				escaped.append("&#39;");
				break;
			default:
				escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/*
	 * AsyncTester is a nested class used for running asynchronous tests in a
	 * separate thread
	 */
	class AsyncTester implements Runnable {
		/**
		 * As an inner class it calls the enclosing servlet's runTest. The test it runs is the same
		 * object stored in the session, so follow requests see its progress while it runs.
		 */
		SingleTargetTest test = null;
		Exception testException = null;

		public AsyncTester(SingleTargetTest test) {
			this.test = test;
		}

		@Override
		public void run() {
			try {
				// Every Exception, including runtime ones, is caught and kept in testException, so
				// a failure ends the thread without being thrown out of run.
				runTest(test);
			} catch (Exception e) {
				testException = e;
			}
		}

		/*
		 * Returns the exception thrown by the test, if any
		 */
		public Exception getErrorCondition() {
			// Returns null if the test has not failed or has not finished.
			return testException;
		}
	}

}
