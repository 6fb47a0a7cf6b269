/*
 * Runs one service-proxy test pass over target configurations. The constructor parses the command
 * line and, only when the arguments are ready, builds the dated output paths, the data-access
 * object and the HTTP client. main then calls loadTargetData, testTargets, exportToFile and
 * runReport in that order, because each step reads the TargetCache the earlier steps filled. For
 * each realm, testTargets logs in, runs one search, polls until no clients are active, then stores
 * the per-target results on the cached configurations. All requests go through one client
 * instance, so cookie state kept from the login carries over to the later calls.
 */
package com.evrovio.ninjatest.sp;

import com.evrovio.ninjatest.Realm;
import com.evrovio.ninjatest.SearchTerms;
import com.evrovio.ninjatest.TargetCache;
import com.evrovio.ninjatest.TargetConfig;
import com.evrovio.ninjatest.data.DataAccessException;
import com.evrovio.ninjatest.data.TargetDataAccess;
import com.evrovio.ninjatest.data.Torus2DataAccess;
import com.evrovio.ninjatest.sp.reports.SpTargetTestReport;
import com.evrovio.ninjatest.utils.CommandLineArguments;
import com.evrovio.ninjatest.utils.Credentials;
import com.evrovio.ninjatest.utils.Utils;
import com.evrovio.ninjatest.utils.XmlUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TestTargetsViaSp
{
  private static Logger logger = Logger.getLogger(TestTargetsViaSp.class);

  /**
   * Null until loadTargetData runs; testTargets, exportToFile and runReport all dereference it.
   */
  private TargetCache targetRepo;
  private TargetDataAccess torus = null;
  private SearchTerms terms = null;
  private HttpClient client= null;

  /**
   * Formatted with Utils.dateFormat; it names the dated output folder and is stamped on the cache
   * as the run date.
   */
  private String runDate = null;

  /**
   * The same name is given to the export and to the report, so both refer to one file.
   */
  private static String exportFileName = "test-results.xml";

  /**
   * Constructor
   * @param args Command-line arguments
   */
  public TestTargetsViaSp(String[] args)
  {
    // Parsing and help output happen inside the Arguments constructor; when the arguments are not
    // ready, every later field stays null and main does nothing.
    this.p = new Arguments(args);
    if (p.argumentsAreReady()) {
      this.runDate = Utils.getDateString();
      // getPath ends each section with a separator, so root "out", application "app" and instance
      // "test" give "out/app/test/" followed by a yyyyMMdd-HHmm folder and a trailing separator.
      htmlOutputDirectory = Utils.getPath(p.rootOutputDir(), p.application(), p.appInstance(),
          Utils.getDatedFolder(runDate));
      exportDir = Utils.getPath(htmlOutputDirectory, "export");

      // The target filter is optional and has no default, so it may be null here.
      this.torus = new Torus2DataAccess(p.torusUrl(), p.targetFilter());
      this.client = new DefaultHttpClient();
    }
  }

  public static void main(String[] args) throws Exception
  {
    TestTargetsViaSp tester = new TestTargetsViaSp(args);
    if (tester.p.argumentsAreReady()) {
      tester.loadTargetData();
      tester.testTargets();
      tester.exportToFile(Utils.endPath(tester.exportDir), exportFileName, "xml");
      tester.runReport();
    }
  }

  private void loadTargetData() throws DataAccessException
  {
    // Realms are loaded before targets, and the run date, source and test URL are recorded for the
    // export and report.
    targetRepo = new TargetCache(torus);
    targetRepo.loadRealms(torus);
    targetRepo.loadTargets(torus);
    targetRepo.setDate(runDate);
    targetRepo.setTargetSource(p.torusUrl());
    targetRepo.setTestUrl(p.baseUrl());
  }

  public void testTargets() throws ClientProtocolException, IOException
  {
    // The resource directory defaults to "classes", so without -d the queries come from
    // classes/queries.txt.
    this.terms = new SearchTerms(Utils.endPath(p.resourceDirectory()) + "queries.txt");
    logger.info("Testing loaded targets");
    List<Realm> realms = targetRepo.getRealms();
    // The cap counts every realm visited, including skipped ones, and the loop breaks right after
    // the 1000th.
    int maxRealms = 1000;
    int realmCnt = 0;
    for (Realm realm : realms) {
      realmCnt++;
      // A realm whose configurations are all tested already is marked tested indirectly and needs
      // no login.
      if (targetRepo.allConfigsTested(realm.getIdentityId())) {
        logger.info("Realm # " + realmCnt + ": Found no un-tested target configurations to test in realm " + realm);
        realm.setTestedIndirectly(true);
      } else if (login(realm)) {
        logger.info("Realm # " + realmCnt + " of " + Math.min(maxRealms, realms.size()) + ": Logged in to "
            + realm.getDisplayName() + ". " + (realmCnt > 1 ? " Testing starts in 20 seconds" : ""));
        // The pause depends on the realm's position, not on how many were tested, so realm 2 still
        // waits even if realm 1 was skipped.
        if (realmCnt > 1) {
          try {
            Thread.sleep(20000);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
        // Each tested realm gets one query term from the loaded search terms.
        String query = terms.getQueryTerm();
        logger.info(" Executing search for '" + query + "'");
        // The search response is discarded; results are read later from the bytarget command once
        // the clients finish.
        makeRequest(p.baseUrl() + "service-proxy/?command=search&query=" + encode(query));
        waitOnActiveClients();
        String response = makeRequest(p.baseUrl() + "service-proxy/?command=bytarget");
        storeByTargetResults(query, XmlUtils.docFromString(response), realm.getIdentityId());
        realm.setTested(true);
      }
      if (realmCnt == maxRealms)
        break;
    }
  }

  private void exportToFile(String exportDir, String exportFileName, String exportFormat)
  {
    targetRepo.exportToFile(exportDir, exportFileName, exportFormat);
  }
  
  private void runReport() throws Exception
  {
    SpTargetTestReport report = new SpTargetTestReport(targetRepo, p.history(),
            p.resourceDirectory(), htmlOutputDirectory, exportFileName);
    report.run();
    report.runPreviousReport();
  }

  private void storeByTargetResults(String query, Document bytarget, String realm)
  {
    NodeList targets = bytarget.getElementsByTagName("target");
    logger.info (" Getting results for " + targets.getLength()+ " targets in realm " + realm);
    for (int i=0; i<targets.getLength(); i++) {
      Element target = (Element)targets.item(i);
      String strId = XmlUtils.getOneElement(target, "id").getTextContent().trim();
      TargetConfig targetConfig = targetRepo.getTargetByZurlAndRealm(strId, realm);
      String strHits = XmlUtils.getOneElement(target, "hits").getTextContent().trim();
      String strDiagnostic = XmlUtils.getOneElement(target, "diagnostic").getTextContent().trim();
      String strState = XmlUtils.getOneElement(target, "state").getTextContent().trim();
      // The pass flag is true only when the diagnostic is exactly "0" and the state is not
      // Client_Disconnected; diagnostic "0" with state Client_Disconnected counts as failed.
      targetConfig.setTestResult(torus.normalizeRealm(realm), query, strHits, strState, strDiagnostic.equals("0") && !strState.equals("Client_Disconnected"),
          strDiagnostic );
    }
  }

  private boolean login(Realm realm)
  {
    logger.info("Logging into realm " + realm + " as " + realm.getUserAccount());
    try {
      // Any exception from authenticate, including a non-OK status, becomes a false return and an
      // error log line.
      authenticate(p.baseUrl(), realm.getUserAccount());
      return true;
    } catch (Exception e) {
      logger.error("Failed to log in to realm " + realm + " as " + realm.getUserAccount());
      return false;
    }
  }

  private void waitOnActiveClients() throws IOException
  {
    // retries is incremented before the sleep while the check allows 10, so the loop runs at most
    // 11 times, which is up to 66 seconds of waiting.
    int maxRetries = 10;
    int retries = 0;
    int waitMillis = 6000;
    // Starting at 1 forces at least one poll of the show command.
    int intActiveClients = 1;
    String strActiveClients;
    while (intActiveClients > 0 && retries <= maxRetries) { 
      retries++;
      try {
        Thread.sleep(waitMillis);
      } catch (InterruptedException e) {
      }
      String response = makeRequest(p.baseUrl() + "service-proxy/?command=show");
      Document showDoc = XmlUtils.docFromString(response);
      Element elementActiveClients = XmlUtils.getOneElement(showDoc.getDocumentElement(), "activeclients");
      strActiveClients = elementActiveClients.getTextContent().trim();
      logger.info("Iteration " +  retries + " of " + maxRetries + ": Active clients: " + strActiveClients);
      // The loop also ends as soon as the count is zero or less; a non-numeric value makes
      // parseInt throw NumberFormatException.
      intActiveClients = Integer.parseInt(strActiveClients);    
    } 
  }

  private void authenticate(String baseUrl, Credentials creds)
      throws ClientProtocolException, IOException, Exception
  {
    // Both values are URL-encoded, so a username "a b" is sent as "a+b".
    String authUri = baseUrl + "service-proxy/?command=auth&action=login&username="
        + encode(creds.getUsername()) + "&password=" + encode(creds.getPassword());
    String response = makeRequest(authUri);
    try {
      Document doc = XmlUtils.docFromString(response);
      // Success requires that the first status element, after trimming, reads exactly "OK"; a
      // missing status element is also a failure.
      if (!(doc.getElementsByTagName("status").getLength() > 0 && doc.getElementsByTagName("status")
          .item(0).getTextContent().trim().equals("OK"))) {
        throw new Exception("Could not authenticate " + creds.getUsername()
            + " to the Service Proxy for " + baseUrl);
      }
    } catch (IllegalStateException ise) {
      // An IllegalStateException raised while reading the reply is rethrown as a plain Exception,
      // which login turns into false.
      throw new Exception("Did not receive proper auth XML could not authenticate "
          + creds.getUsername() + " for " + baseUrl);
    }
  }

  protected String makeRequest(String url) throws ClientProtocolException, IOException
  {
    HttpGet httpget = new HttpGet(url);
    byte[] response = client.execute(httpget, handler);
    // The bytes are decoded with the platform default charset.
    return new String(response);
  }

  private String encode(String string)
  {
    try {
      // Every Java platform must support UTF-8, so the null fallback is not reached in practice.
      return URLEncoder.encode(string, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * The handler reads the whole body into memory, and EntityUtils consumes the entity in the
   * process.
   */
  ResponseHandler<byte[]> handler = new ResponseHandler<byte[]>()
  {
    @Override
    public byte[] handleResponse(HttpResponse response) throws ClientProtocolException, IOException
    {
      HttpEntity entity = response.getEntity();
      if (entity != null) {
        return EntityUtils.toByteArray(entity);
      } else {
        return null;
      }
    }
  };

  /**
   * Command-line information
   * 
   */
  public class Arguments extends CommandLineArguments
  {
    /**
     * These keys are the parameter names used both for registration and for getValue lookups.
     */
    final String BASEURL = "base-url";
    final String TORUSURL = "torus-url";
    final String TARGETFILTER = "target-filter";
    final String APPLICATION = "application";
    final String APPINSTANCE = "app-instance";
    final String ROOTOUTPUTDIR = "root-output-directory";
    final String RESOURCEDIRECTORY = "resource-directory";
    final String HISTORY = "history";

    @Override
    public void initParameters()
    {
      // Arguments are name, description, mandatory, default, takes-a-value and flags; all eight
      // options take a value, and base-url, torus-url, application, app-instance and
      // root-output-directory are mandatory.
      init(BASEURL, "The URL (including protocol) of the site under test", true, null, true,
          "-b", "--base-url");
      init(TORUSURL, "The URL (including protocol) of the toroid to get target configs from", true,
          null, true, "-t", "--torus-url");
      init(TARGETFILTER, "Torus query expression to select a subset of targets", false, null, 
          true, "-f", "--target-filter");
      init(APPLICATION,
          "A label for the application under test (ie mk2demo), will name the report output directory", 
          true, null, true, "-a", "--application");
      init(APPINSTANCE,
          "A label for the instance (ie test, production, staging), will name the report output directory", 
          true, null, true, "-i", "--app-instance");
      init(ROOTOUTPUTDIR, "The root directory to output report and export to", true, null, true, "-o",
          "--root-output-directory");
      init(RESOURCEDIRECTORY, "The directory to pick up run-time resources from "
          + "(like stylesheets, icons)", false, "classes", true, "-d", "--resource-directory");
      init(HISTORY, "The number of previous test runs to include in history reporting", false, "3", true,
          "-h", "--history");
    }

    public String baseUrl()
    {
      return getValue(BASEURL);
    }

    public String torusUrl()
    {
      return getValue(TORUSURL);
    }
    
    public String targetFilter()
    {
      return getValue(TARGETFILTER);
    }

    public String application()
    {
      return getValue(APPLICATION);
    }

    public String appInstance()
    {
      return getValue(APPINSTANCE);
    }

    public String rootOutputDir()
    {
      return getValue(ROOTOUTPUTDIR);
    }

    public String resourceDirectory()
    {
      return getValue(RESOURCEDIRECTORY);
    }

    public int history()
    {
      // The value defaults to "3" when -h is absent; a non-numeric value makes parseInt throw
      // NumberFormatException.
      return Integer.parseInt(getValue(HISTORY));
    }

    public Arguments(String[] args)
    {
      super(args);
    }
  }

  /**
   * The field is declared after the methods but is assigned first thing in the constructor, before
   * any use.
   */
  private Arguments p;

  private String htmlOutputDirectory = null;
  private String exportDir = null;

}
