/*
 * Runs search tests against the targets of one realm, read from a Torus, and then writes out the
 * results. main builds the instance, which parses the command line and, only when the arguments
 * are ready, opens the Torus data access. loadTargetData then works out the realm, the output
 * folders and the target list in the TargetCache. testTargets hands that realm's targets to
 * MpTargetTestThread workers and waits for them, and exportToFile and writeReport read the cache
 * and folders that loading filled in, so this call order is required.
 */
package com.evrovio.ninjatest.mp;

import com.evrovio.ninjatest.Realm;
import com.evrovio.ninjatest.TargetCache;
import com.evrovio.ninjatest.TargetConfig;
import com.evrovio.ninjatest.data.DataAccessException;
import com.evrovio.ninjatest.data.TargetDataAccess;
import com.evrovio.ninjatest.data.Torus2DataAccess;
import com.evrovio.ninjatest.mp.reports.MpTestReport;
import com.evrovio.ninjatest.utils.CommandLineArguments;
import com.evrovio.ninjatest.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.apache.log4j.Logger;

public class TestTargetsViaMp {
    /**
     * Parsed command line; every later step reads its settings from here.
     */
    private Arguments p;

    private static Logger logger = Logger.getLogger(TestTargetsViaMp.class);
    /**
     * Filled by loadTargetData and read by testing, export and reporting; it is null until then.
     */
    private TargetCache targetRepo;

    /**
     * Set once in the constructor, so the cache and the dated output folder use the same run date.
     */
    private String runDate = null;
    private TargetDataAccess torus = null;

    public static String exportFileName = "sru-test-results.xml";
    private String exportDir = null;

    private String htmlOutputDirectory = null;
    private String resourceDirectory = "";

    private UrlBuilder urlBuilder = null;

    /**
     * Empty until loadTargetData sets it; afterwards it picks both the targets under test and the
     * output folder.
     */
    private String realm = "";

    public TestTargetsViaMp(String[] args) {
        p = new Arguments(args);
        // When the arguments are not ready, the Torus access and the run date stay null, and main
        // skips every later step.
        if (p.argumentsAreReady()) {
            this.runDate = Utils.getDateString();
            torus = new Torus2DataAccess(p.torusUrl(), p.targetFilter());
            torus.setCredentials("TORUS_USER", "TORUS_PASSWORD");
            logger.debug("Running SRU tests against [" + p.baseUrl() + "]");
        } else {
            logger.error("Command line arguments not understood - no testing performed.");
        }
    }

    public static void main(String[] args) throws Exception {
        TestTargetsViaMp testTargetsViaMp = new TestTargetsViaMp(args);

        // Export and report read the folders and targets that loading sets, hence this order; a
        // report failure is only logged, while failures in the earlier steps propagate out of
        // main.
        if (testTargetsViaMp.p.argumentsAreReady()) {
            testTargetsViaMp.loadTargetData();
            testTargetsViaMp.testTargets();
            testTargetsViaMp.exportToFile("xml");
            try {
                testTargetsViaMp.writeReport();
            } catch (Exception e) {
                logger.error("Exception when running report: " + e.getMessage(), e);
            }
        }
    }

    private void loadTargetData() throws DataAccessException {
        targetRepo = new TargetCache(torus);
        targetRepo.setDate(runDate);
        targetRepo.setTargetSource(p.torusUrl());
        targetRepo.setTestUrl(p.baseUrl());
        targetRepo.setTargetFilter(p.targetFilter());
        try {
            if (isTestByRealm()) {
                // Without a realm option, the realm "test" is used.
                realm = (p.isSet("realm")) ?  p.realm() : "test";
                // Load all realms from this Torus host, otherwise only the selected realm
                if (p.torusUrl().contains("usi.provider.example")) {
                    targetRepo.loadRealms(torus);
                } else {
                    targetRepo.loadRealm(torus, realm);
                }
            } else if (isTestByAccount()) {
                // In account mode the realm comes back from the Torus lookup made with the user's
                // credentials, not from the command line.
                realm = targetRepo.loadRealm(torus, p.realmUserUserName(), p.realmUserPassword());
                targetRepo.setTargetSelector(TargetCache.SELECTOR_USER_ACCOUNT);
            }
            // isTestByRealm and isTestByAccount are exact opposites, so one branch above always
            // runs and realm is set by this point.
            targetRepo.setMainRealm(realm);
            logger.debug("Looking up targets at [" + p.torusUrl() + "], realm [" + realm + "]");
            logger.debug("Looking up target explain records at [" + p.explainUrl() +"]");

            // Paths are built only after the realm is known, because the realm name sits in the
            // path between the root output directory and this run's dated folder.
            htmlOutputDirectory = Utils.getPath(p.rootOutputDir(), realm, Utils.getDatedFolder(runDate));
            exportDir = Utils.endPath(Utils.getPath(htmlOutputDirectory, "export"));
            resourceDirectory = Utils.endPath((p.resourceDirectory()));

            // Targets load last, after the main realm and the selector are set on the cache.
            targetRepo.loadTargets(torus);
        } catch (DataAccessException e) {
            // The exception is logged and rethrown, so main stops before any testing.
            logger.error("Error loading realm and target data: " + e.getMessage());
            throw e;
        }
    }

    public void testTargets() {
        logger.info("realms: " + targetRepo.getRealms().size());
        for (Realm realm: targetRepo.getRealms()) {
            logger.info(realm.getDisplayName());
        }
        logger.info("");
        logger.info("searchables in [" + this.realm + "]: " + targetRepo.getTargetConfigsByRealm(this.realm).size());

        logger.info("Running " + p.concurrency() + " concurrent test threads.");
        // All threads receive this one stack instance, and java.util.Stack methods are
        // synchronized, so the workers share a single list of this realm's targets.
        Stack<TargetConfig> targetStack = new Stack<TargetConfig>();
        targetStack.addAll(targetRepo.getTargetConfigsByRealm(this.realm));
        List<Thread> threadList = new ArrayList<Thread>();
        // With realm-user-auth the builder carries the account credentials and the resolved realm.
        // Otherwise it carries the realm, and the explain URL falls back to the base URL when
        // explain-url is absent; udb is null in both cases.
        if (p.isSet("realm-user-auth")) {
            urlBuilder = UrlBuilderFactory.getUrlBuilderUdbAndAccount(p.baseUrl(), p.explainUrl(), null, p.realmUserUserName(), p.realmUserPassword(), realm);
        } else {
            urlBuilder = UrlBuilderFactory.getUrlBuilderRealmAndUdb(p.baseUrl(), (p.isSet("explain-url")) ? p.explainUrl() : p.baseUrl(), realm, null);
        }
        // Threads are all created, then all started, then all joined, so this method returns only
        // after each worker ends; a concurrency of 0 creates no threads.
        for (int i =0; i < p.concurrency(); i++) {
            logger.debug("Added " + i);
            threadList.add(new MpTargetTestThread(targetStack, urlBuilder));
        }
        for (int i =0; i < p.concurrency(); i++) {
            logger.debug("Started " + i);
            threadList.get(i).start();
        }
        try {
            for (int i =0; i < p.concurrency(); i++) {
                logger.debug("Joining " + i);
                threadList.get(i).join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Declares each recognised option with its short and long flag; the accessors read values by
     * option name.
     */
    public class Arguments extends CommandLineArguments {
        final String BASEURL = "base-url";
        final String TORUSURL = "torus-url";
        final String TARGETFILTER = "target-filter";
        final String EXPLAINURL = "explain-url";
        final String REALM = "realm";
        final String ROOTOUTPUTDIR = "root-output-directory";
        final String RESOURCEDIRECTORY = "resource-directory";
        final String HISTORY = "history";
        final String CONCURRENCY = "concurrency";
        final String REALMUSERAUTH = "realm-user-auth";

        @Override
        public void initParameters() {
            init(BASEURL,
                    "Base URL to run tests against, ie. http://domain.provider.example/",
                    true, null, true, new String[] {"-b", "--base-url"});
            init(TORUSURL,
                    "Base URL of a Torus to retrieve targets from, ie. http://torus.provider.example",
                    true, null, 
                    true, new String[] {"-t", "--torus-url"});
            init(TARGETFILTER,
                    "Torus query expression to select a subset of targets from the realm",
                    false, null, 
                    true, new String[] {"-f", "--target-filter"});
            init(EXPLAINURL,
                    "Base URL of a ZeeRex system to retrieve targets from",
                    true, null, 
                    true, new String[] {"-e", "--explain-url"});
            init(REALM,
                    "The library (realm) to test. Must be a realm that exist in the Torus",
                    false, null, 
                    true, new String[] {"-r", "--realm"});
            init(REALMUSERAUTH,
                    "Credentials in the form un/pw for a realm user",
                    false, null, 
                    true, new String[] {"-u", "--realm-user-auth"});
            init(ROOTOUTPUTDIR,
                    "The file system directory to save test results (reports and exports) to.",
                    false, null, 
                    true, new String[] {"-o", "--root-output-directory"});
            init(RESOURCEDIRECTORY,
                    "The file system directory to look for resources in, ie. files with diagnostic codes, images or search queries",
                    false, "classes", 
                    true, new String[] {"-d", "--resource-directory"});
            init(HISTORY,
                    "The number of previous test runs to include in this report",
                    false, "3", 
                    true, new String[] {"-h", "--history"});
            init(CONCURRENCY,
                    "The number of tests threads to run at the same time",
                    false, "1", 
                    true, new String[] {"-c", "--concurrency"});
        }
        public String baseUrl() {
            return getValue(BASEURL);
        }
        public String torusUrl() {
            return getValue(TORUSURL);
        }
        public String targetFilter() {
            return getValue(TARGETFILTER);
        }
        public String explainUrl() {
            return getValue(EXPLAINURL);
        }
        public String realm() {
            return getValue(REALM);
        }
        public String realmUserAuth() {
            return getValue(REALMUSERAUTH);
        }
        /**
         * Splits at the first slash, so "un/pw" gives "un"; with no slash, or with the option
         * unset, both this method and realmUserPassword return null.
         */
        public String realmUserUserName() {
            if (isSet(REALMUSERAUTH) && getValue(REALMUSERAUTH).indexOf("/") > -1) {
                return getValue(REALMUSERAUTH).substring(0, getValue(REALMUSERAUTH).indexOf("/"));
            }
            return null;
        }
        /**
         * Returns everything after the first slash, so "un/p/w" gives "p/w" as the password.
         */
        public String realmUserPassword() {
            if (isSet(REALMUSERAUTH) && getValue(REALMUSERAUTH).indexOf("/") > -1) {
                return getValue(REALMUSERAUTH).substring(getValue(REALMUSERAUTH).indexOf("/") + 1);
            }
            return null;
        }
        public String rootOutputDir() {
            return getValue(ROOTOUTPUTDIR);
        }
        public String resourceDirectory() {
            return getValue(RESOURCEDIRECTORY);
        }
        /**
         * Parsed on every call; a non-numeric value throws NumberFormatException, and the same
         * holds for concurrency().
         */
        public int history() {
            return Integer.parseInt(getValue(HISTORY));
        }
        public int concurrency() {
            return Integer.parseInt(getValue(CONCURRENCY));
        }
        public Arguments(String[] args) {
            super(args);
        }
        
    }

    /**
     * Depends on loadTargetData for the cache, the realm and the folders, and uses exportFileName,
     * the same name exportToFile writes into the export folder.
     */
    public void writeReport() throws Exception {
        MpTestReport report = new MpTestReport(targetRepo, realm, p.history(), resourceDirectory, htmlOutputDirectory, exportFileName);
        report.run();
        report.runPreviousReport();
    }


    /**
     * exportDir is null until loadTargetData has run.
     */
    private void exportToFile(String exportFormat) {
        targetRepo.exportToFile(exportDir, exportFileName, exportFormat);
    }

    /**
     * Realm mode is the default; it applies whenever realm-user-auth is absent.
     */
    public boolean isTestByRealm() {
        return !p.isSet("realm-user-auth");
    }

    public boolean isTestByAccount() {
        return p.isSet("realm-user-auth");
    }
}
