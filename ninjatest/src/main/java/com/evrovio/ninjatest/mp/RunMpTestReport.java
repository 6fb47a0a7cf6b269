/*
 * Command-line entry point that builds the HTML test report for one realm from a results export
 * file. run checks the arguments and picks the output directory: the given HTML directory, or else
 * the export file's parent directory. It then imports the export into a TargetCache and passes it,
 * with the realm, history count and resource directory, to MpTestReport. After writing the new
 * report it also reruns the most recent earlier report and logs the time each step took.
 */
package com.evrovio.ninjatest.mp;

import com.evrovio.ninjatest.TargetCache;
import com.evrovio.ninjatest.mp.reports.MpTestReport;
import com.evrovio.ninjatest.reports.RunReport;
import com.evrovio.ninjatest.utils.CommandLineArguments;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

public class RunMpTestReport extends RunReport {
	
	private static Logger logger = Logger.getLogger(RunMpTestReport.class);
	private Arguments params = null;

	public static void main(String[] args) throws Exception {
		RunMpTestReport runMpTestReport = new RunMpTestReport(args);
		runMpTestReport.run();
	}
	
	public RunMpTestReport(String[] args) {
		this.params = new Arguments(args);
	}
	
	public void run() throws IOException, SAXException, Exception {
		if (params.argumentsAreReady()) {
			String output = "";
			// The literal must match the htmlOutputDirectory key in Arguments, which is set on the
			// command line with --html-output or -o.
			if (params.isSet("html-output-directory")) {
				output = params.htmlOutput();
			} else {
				output = getParentDirectoryOfExport(params.exportFilePath());
			}
			String exportFile = getExportFileName(params.exportFilePath());
			
			// Results come only from the imported export file; no targets are contacted here.
			TargetCache targetCache = runImport(params.exportFilePath());
			long startrep = System.currentTimeMillis();
			logger.info("Outputting report to " + output);
			MpTestReport report = new MpTestReport(targetCache,
					params.realm(),
					params.history(),
					params.resourceDir(),
					output,
					exportFile);
			
			report.run();
			long endrep = System.currentTimeMillis();
			// Milliseconds divided by 1000, so 2500 ms is logged as 2.5 seconds.
			logger.info("Wrote report to " + output + " in " + ((double)(endrep-startrep)/1000) + " seconds.");		
			logger.info("Re-generates most recent previous report for 'Next' linking.");
			startrep = System.currentTimeMillis();
			report.runPreviousReport();
			endrep = System.currentTimeMillis();
			logger.info("Processed previous report in " + ((double)(endrep-startrep)/1000) + " seconds.");
		} else {	
			// The message does not name which parameters are missing.
			logger.error("Missing mandatory parameters: " );
		}
	}
	
    /**
     * Each option has an internal key, used with getValue and isSet, plus long and short flags.
     * The key and the long flag can differ, as with html-output-directory and --html-output, and
     * -h selects history.
     */
    public class Arguments extends CommandLineArguments {
    	
        private final String realm = "realm";
        private final String exportFile = "export-file";
        private final String resourceDirectory = "resource-directory";
        private final String history = "history";
        private final String htmlOutputDirectory = "html-output-directory";
    	
    	@Override
    	public void initParameters() {
    		init(realm, "The library/realm to report target results for", true, null, true,
    			new String[] {"--realm", "-r"});
    		init(exportFile, "The path and filename of the export file to import results from", true, null, true, 
    			new String[] {"--export-file", "-x"});
    		init(resourceDirectory, "The directory to get resources from (defaults to current directory)", false, "classes", true, 
    			new String[] {"--resource-directory", "-d"});
    		init(history, "Number of previous test runs to include in history", false, "3", true, 
    			new String[] {"--history", "-h"});
    		init(htmlOutputDirectory, "The directory to store HTML reports in (defaults to the parent directory of the export file directory", false, null, true, 
    			new String[] {"--html-output", "-o"});
    	} 
    	
        public Arguments(String[] args) {
            super(args);
        }
        
        public String htmlOutput() {
        	return getValue(htmlOutputDirectory);
        }
        
        public String resourceDir() {
        	return getValue(resourceDirectory);
        }
        
        public String exportFilePath() {
        	return getValue(exportFile);
        }
        
        public int history() {
        	// The value is parsed on every call, so a non-numeric history value throws
        	// NumberFormatException here.
        	return Integer.parseInt(getValue(history));
        }
        
        public String realm() {
        	return getValue(realm);
        }
    }
}
