package com.evrovio.ninjatest.mp;

import com.evrovio.ninjatest.Realm;
import com.evrovio.ninjatest.TargetCache;
import com.evrovio.ninjatest.TargetConfig;
import com.evrovio.ninjatest.data.CfRepoToroidDataAccess;
import com.evrovio.ninjatest.data.DataAccessException;
import com.evrovio.ninjatest.data.TargetDataAccess;
import com.evrovio.ninjatest.data.Torus2DataAccess;
import com.evrovio.ninjatest.mp.reports.MpTestReport;
import com.evrovio.ninjatest.reports.HtmlStringOutput;
import com.evrovio.ninjatest.utils.CommandLineArguments;
import com.evrovio.ninjatest.utils.Utils;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Logger;

/**
 * SingleTargetTest allows testing of a single target by URI or by UDB.
 * The test can be launched as a JVM from main() or driven by another object
 * that polls its state through starting(), started() and isDone().
 * 
 * @see UrlBuilder 
 */
public class SingleTargetTest {
	private static Logger logger = Logger.getLogger(SingleTargetTest.class);
	
	public Arguments p;	
	public TargetCache targetRepo;

	private String runDate = null;
	private TargetDataAccess torus = null;
	private String realm = "";  
	private boolean done=false;
	private boolean starting=false;
	private DataAccessException dataAccessException=null;
	private MpRequestException requestException=null;
	
	public SingleTargetTest(String[] args) {
		p = new Arguments(args,null);
	}
	
	public SingleTargetTest(String[] args, PrintStream out)
	{
		p=new Arguments(args,out);
	}
	
	public static void main(String[] args) throws Exception {
		SingleTargetTest testTarget = new SingleTargetTest(args, System.out);
		// When the arguments are not ready, nothing is configured, loaded or tested.
		if (testTarget.p.argumentsAreReady()) {
			testTarget.configureTest();
			testTarget.logTestSettings();
			testTarget.loadTargetData();
			testTarget.testTargets();								
			PrintWriter writer = new PrintWriter(System.out);
			testTarget.runReport(testTarget, writer);
			writer.flush();
		}
		else {
			logger.error("Command line arguments not understood - no testing performed.");
		}		
	}
	
	/**
	 * Must run before loadTargetData(), which uses the data access object, realm and run date set
	 * here.
	 */
	public void configureTest() {		
		if (isTestByTargetUri()) {
			setTestByTargetUri();
		}
		else {
			setTestByUdb();
		}
		setRunDate();			
	}
	
	public void setTestByUdb() {
		logger.info("Testing target from Torus2 by provided realm");
		torus = new Torus2DataAccess(p.torusUrl(), "");
		if (p.isSet("torus-server-auth")) {
			logger.debug("Setting credentials for [" +p.torusServerUser() + "]");
			// If the value has no "/", both user and password are null here.
			torus.setCredentials(p.torusServerUser(),p.torusServerPassword());
		}	
		// Realm stays "" when realm-user-auth is given without a realm; loadTargetData() then
		// takes it from the account. With neither option the realm is "test".
		String realmName ="";
		if (p.isSet("realm")) {
			realmName = p.realm();
		}
		else if (!p.isSet("realm-user-auth")) {
			realmName = "test";
		}
		realm = realmName;	
	}
	
	public void setTestByTargetUri() {
		logger.info("Testing target from CF repo toroid");
		// Target URI mode falls back to realm "anonymous" when none is given.
		realm = p.isSet("realm") ? p.realm() : "anonymous";    	    	
		torus = new CfRepoToroidDataAccess(p.torusUrl(), realm, p.targetAuth(),p.targetProxyIp());
		String un = extractUn(p.torusUrl());
		String pw = extractPw(p.torusUrl());
		if (un.length()>0 && pw.length()>0) {
			torus.setCredentials(un, pw);
		}							
	}
	
	/** Check to determine if this targeted test is based on a UDB target ID
	 * within a realm.
	 * This is when the UDB target ID is set, but not the realm username and password.
	 * @return true when the target ID is set and no realm user credentials are given
	 */
	public boolean isTestByUdbAndRealm() {
		return (p.isSet("target-id") && !p.isSet("realm-user-auth"));
	}
	
	/** Check to determine if this targeted test is based on a UDB target ID
	 * and a realm user account.
	 * This is when both the UDB target ID and the realm username and password are set.
	 * @return true when the target ID and realm user credentials are given
	 */
	public boolean isTestByUdbAndAccount() {
		return (p.isSet("target-id") && p.isSet("realm-user-auth"));
	}
	
	/** Check to determine if this targeted test is based only on a target
	 * URI and a set of credentials.
	 * @return true when based on target URI and credentials
	 */
	public boolean isTestByTargetUri() {
		return (!p.isSet("target-id"));
	}
	
	public void logTestSettings() {
		logger.debug("Running SRU tests against ["+ p.baseUrl() + "]");
		logger.debug("Looking up target at [" + p.torusUrl() + "]");
		logger.debug("Looking up target explain record at [" + p.explainUrl() + "]");			    	
	}
	
	public void loadTargetData() throws DataAccessException {
		// A new cache is made on each call and is stamped with the run date from setRunDate().
		// configureTest() must therefore have run first, or the date is null.
		targetRepo = new TargetCache(torus);
		targetRepo.setDate(runDate);
		targetRepo.setTargetSource(p.torusUrl());
		targetRepo.setTestUrl(p.baseUrl());
		try {		
			// Cleared so an error from an earlier load does not outlive a successful retry.
			dataAccessException = null;
			// The realm must be final before loadTargets() below. In account mode it is only known
			// from the loadRealm() return value.
			if (isTestByUdbAndRealm() || isTestByTargetUri()) {								
				targetRepo.loadRealm(torus, realm);
				if (isTestByTargetUri()) {
					targetRepo.setTargetSelector(TargetCache.SELECTOR_TARGET_URI);
				}								
			}	
			else if (isTestByUdbAndAccount()) {
				realm = targetRepo.loadRealm(torus, p.realmUserUserName(), p.realmUserPassword());
				targetRepo.setTargetSelector(TargetCache.SELECTOR_USER_ACCOUNT);
			}			
			targetRepo.loadTargets(torus,realm,p.targetId());						
			// An empty result is turned into an error. The message names the realm and UDB in
			// UDB-and-realm mode, and the torus URL otherwise.
			if (targetRepo.countTargetConfigs(realm)==0) {
				if (isTestByUdbAndRealm()) { 
					throw new DataAccessException("Were unable to find target configurations for realm [" + realm 
						+ "] and target ID [" + p.targetId() + "].");
				}
				else {
					throw new DataAccessException("Were unable to find target configuration by URI [" + p.torusUrl() + "].");
				}
			}
			
		} catch (DataAccessException dae) {
			logger.error("Error loading realms and target configurations: " + dae.getMessage());
			dataAccessException=dae;
			throw dae;
		}
	}
	
	public void testTargets() throws DataAccessException, MpRequestException {
			for (Realm realm: targetRepo.getRealms()) {
				logger.info(realm.getDisplayName());
			}
			logger.info("");
			// The loop variable above has gone out of scope, so this and the lines below use the
			// realm name field.
			logger.info("searchables assigned to [" + realm + "]: " + targetRepo.getTargetConfigsByRealm(realm).size() );
			for (TargetConfig config: targetRepo.getTargetConfigsByRealm(realm)) {
				UrlBuilder urlBuilder = null;
				// The builder choice follows the same three modes as isTestByTargetUri(),
				// isTestByUdbAndAccount() and isTestByUdbAndRealm().
				if (!p.isSet("target-id")) { 
					urlBuilder = UrlBuilderFactory.getUrlBuilderTargetUri(p.baseUrl(), p.explainUrl(), realm, p.torusUrl(), p.targetAuth(),p.targetProxyIp());
				}
				else if (p.isSet("realm-user-auth")) {
					urlBuilder = UrlBuilderFactory.getUrlBuilderUdbAndAccount(p.baseUrl(), p.explainUrl(), config.getUdb(), p.realmUserUserName(), p.realmUserPassword(), realm);
				}
				else {
					urlBuilder = UrlBuilderFactory.getUrlBuilderRealmAndUdb(p.baseUrl(), p.explainUrl(), realm,config.getUdb());
				}
				MetaproxyClient client = new MetaproxyClient(new DefaultHttpClient(),urlBuilder);
				try {
					MetaproxyTargetTester tester = new MetaproxyTargetTester(client,config);
					tester.setConcurrentRequestsOn(p.multiThreaded());
					// Set just before each tester run, so starting() turns true only once a
					// configuration has loaded and a test is going online.
					starting=true;
					tester.testTarget(1);				
				} catch (DataAccessException dae) {
					// Every exit path sets done, so a poller waiting on isDone() also stops after
					// a failure.
					done=true;
					dataAccessException=dae;
					throw dae;
				} catch (MpRequestException mre) {
					done=true;
					requestException=mre;
					throw mre;
				} catch (InterruptedException ie) {
					// An interruption is rethrown wrapped, but it is not stored, so
					// usiErrorOccurred() stays false for it.
					done=true;
					throw new MpRequestException("USI requests interrupted",ie);
				}
			}
			// Also reached when the realm has no configurations, so done turns true without
			// starting ever being set.
			done=true;							
	}
	
	public String getRealm() {
		return realm;
	}
	
	public void setRunDate() {
		runDate = Utils.getDateString();		
	}
    
    /*** URL PROCESSING
     * 
     * @param authurl - URL with credentials
     * @return - user name part from URL
     */
    private String extractUn(String authurl) {
        // match = everything from https:// to : excluding the colon
        Pattern p = Pattern.compile("https?://([^:]*):.*");
        Matcher m = p.matcher(authurl);
        if (m.find()) {
            return m.group(1);
        }
        return "";
    }

    /**
     * 
     * @param authurl - URL with credentials
     * @return Password part from URL 
     */
    private String extractPw(String authurl) {
        // match = everything between the colon after the user name and the @
        Pattern p = Pattern.compile("https?://[^:]*:([^@]*)@.*");
        Matcher m = p.matcher(authurl);
        if (m.find()) {
            return m.group(1);
        }
        return "";
    } 
    
    /**
     * Method to check if the configuration of the object data is 
     * done and the test against a target has been launched.
     * @return Return true if the test has started to go online against the target, 
     * don't matter if it's finish or not. 
     */
	public boolean starting(){ return this.starting;}
	
	/**
	 * Method to check if the test has started, that is, if at least one
	 * target configuration has been tested.
	 * @return Return true if at least one target configuration was tested, 
     * don't matter if it's finish or not. 
	 */
	
	public boolean started(){ return ((targetRepo != null) && (targetRepo.countTargetConfigsTested() > 0)); }
	
	/*** 
	 *  Return if this object is done and have finish, or if the data that have and is using this object still running	 
	 * */
	 public boolean isDone() {return done;}
	 
	 /**
	  * @return True if a Data Access error occurred while loading the targets
	  * or while testing them.  
	  * Note that in order to check the state of an specific test the isDone() method
	  * should be first check to avoid threads or other implicated elements to confuse
	  * the result.
	 */
	public boolean dataErrorOccurred(){return dataAccessException != null;}
	 
	 /** 
	 * @return Return the data error ocurred while loading or testing targets.
	 */
	
	public DataAccessException getDataError(){return dataAccessException;}
	
	/**
	 * Return true if there are an error in the usi requests
	 * @return boolean where true mean that there is an error.
	 */
	public boolean usiErrorOccurred() {return requestException!=null;}
	
	/** 
	 * @return On error return a MpRequestException with the error 
	 * information.
	 */
	public MpRequestException getUsiRequestError(){return requestException;}
	
	private void runReport(SingleTargetTest targetTest, PrintWriter out) {
		MpTestReport rep=null;
		try { 
			rep = new MpTestReport(targetTest.targetRepo, targetTest.getRealm() ,"");
			for ( TargetConfig target : targetTest.targetRepo.getTargetConfigsByRealm(targetTest.getRealm()) )
			{				
				// Only tested configurations get a page. Untested ones are just logged.
				if ( target.wasTested() )
				{
					HtmlStringOutput outString = new HtmlStringOutput();
					rep.targetPage(target, outString, targetTest.getRealm());
					out.println(outString.getString());
					outString.close();
				}
				else logger.error("Found target in the cache [" + target.getDisplayName() + "], but it was not tested (?) ");
			}		
		} catch (Exception ex){
			logger.error("Error generating test report: " + ex);
			logger.error(ex.getStackTrace());
		}		
	}
	
	/**
	 * Command line argument parser for SingleTargetTest
	 */
	public class Arguments extends CommandLineArguments {

		final String BASEURL = "base-url";
		final String TORUSURL = "torus-url";
		final String EXPLAINURL = "explain-url";
		final String REALM = "realm";
		final String RESOURCEDIRECTORY = "resource-directory";
		final String TARGETID = "target-id";
		final String MULTITHREADED = "multi-threaded";
		final String TARGETAUTH = "target-auth";
		final String TARGETPROXYIP = "target-proxy-ip";
		final String TORUSSERVERAUTH = "torus-server-auth";
		final String REALMUSERAUTH = "realm-user-auth";

		public void initParameters() {
			init(BASEURL, "Base URL to run tests against, ie. http://domain.example/", true, null, true, new String[] {"-b", "--base-url"});
			init(TORUSURL, "URL of a Torus to retrieve target(s) from", true, null, true, new String[] {"-t", "--torus-url"});
			init(EXPLAINURL, "URL of a ZeeRex system to retrieve targets from (defaults to base URL site under test)", false, null, true, new String[] {"-e", "--explain-url"});
			init(REALM, "The library (realm) to test. Must be a realm that exist in the Torus", false, null, true, new String[] {"-r", "--realm"});
			init(REALMUSERAUTH, "Credentials in the form un/pw for a realm user", false, null, true, new String[] {"-u", "--realm-user-auth"});
			init(RESOURCEDIRECTORY, "The file system directory to look for resources in, ie. files with diagnostic codes, images or search queries", false,"resources", true, new String[] {"-d", "--resource-directory"});
			init(TARGETID, "The UDB of the target to test.", false, null, true, new String[] {"-i", "--target-id"});
			init(MULTITHREADED, "Weather this target should be tested with multiple concurrent requests", false, "false", true, new String[] {"-m", "--multi-threaded"});
			init(TARGETAUTH, "Credentials for the resource itself - separated by slash", false, null, true, new String[] {"-a", "--target-auth"});
			init(TORUSSERVERAUTH, "Credentials for the Torus holding target(s)", false, null, true, new String[] {"-s", "--torus-server-auth"});
			init(TARGETPROXYIP, "Proxy IP", false, null, true, new String[] {"-p", "--target-proxy-ip"});
        }
  
        public String baseUrl() {return getValue(BASEURL);}
        public String torusUrl() {return getValue(TORUSURL);}
        public String targetAuth() {return getValue(TARGETAUTH);}
		public String targetProxyIp() {return getValue(TARGETPROXYIP);}
        /**
         * Credential options are split at the first "/": "u1/p1/x" gives user "u1" and password
         * "p1/x". The result is null when the option is unset or has no "/". The same rule holds
         * for the torus server and realm user pairs below.
         */
        public String targetUser() {
        	return this.isSet(TARGETAUTH) && this.getValue(TARGETAUTH).indexOf("/") > -1 ? 
        			this.getValue(TARGETAUTH).substring(0, this.getValue(TARGETAUTH).indexOf("/")) : null;
        }
        public String targetPassword() {
        	return this.isSet(TARGETAUTH) && this.getValue(TARGETAUTH).indexOf("/") > -1 ? 
        			this.getValue(TARGETAUTH).substring(this.getValue(TARGETAUTH).indexOf("/")+1) : null;
        }
        
        public String torusServerAuth() {return getValue(TORUSSERVERAUTH);}
        public String torusServerUser() {
        	return this.isSet(TORUSSERVERAUTH) && this.getValue(TORUSSERVERAUTH).indexOf("/") > -1 ? 
        			this.getValue(TORUSSERVERAUTH).substring(0, this.getValue(TORUSSERVERAUTH).indexOf("/")) : null;
        }
        public String torusServerPassword() {
        	return this.isSet(TORUSSERVERAUTH)&& this.getValue(TORUSSERVERAUTH).indexOf("/") > -1 ?
        			this.getValue(TORUSSERVERAUTH).substring(this.getValue(TORUSSERVERAUTH).indexOf("/")+1) : null;
        }

        public String realmUserAuth() {return getValue(REALMUSERAUTH);}
        public String realmUserUserName() {
        	return this.isSet(REALMUSERAUTH) && this.getValue(REALMUSERAUTH).indexOf("/") > -1 ? 
        			this.getValue(REALMUSERAUTH).substring(0, this.getValue(REALMUSERAUTH).indexOf("/")) : null;
        }
        
        public String realmUserPassword() {
        	return this.isSet(REALMUSERAUTH)&& this.getValue(REALMUSERAUTH).indexOf("/") > -1 ?
        			this.getValue(REALMUSERAUTH).substring(this.getValue(REALMUSERAUTH).indexOf("/")+1) : null;
        }

        /**
         * Without explain-url, the explain record is looked up at the base URL.
         */
        public String explainUrl() {return isSet(EXPLAINURL) ? getValue(EXPLAINURL) : getValue(BASEURL);}
        public String realm() {return getValue(REALM);}
        public String resourceDirectory() {return getValue(RESOURCEDIRECTORY);}
        public String targetId() {return getValue(TARGETID);}
        /**
         * The default is "false". Any value other than "true", in any letter case, turns
         * concurrency off.
         */
        public boolean multiThreaded() {return getValue(MULTITHREADED).equalsIgnoreCase("true");}
        
        public Arguments(String args[]) {
    		super(args,null);
        }
        
        public Arguments(String args[], PrintStream helpOutput) {
        	super(args,helpOutput);
        }
	}	
}
