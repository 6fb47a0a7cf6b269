/*
 * Command-line entry point that parses arguments, imports the export file and writes the report
 * into the chosen output directory, then rebuilds the previous run's report. Parse and read errors
 * from the export import propagate out of run.
 */
package com.evrovio.ninjatest.sp;

import com.evrovio.ninjatest.TargetCache;
import com.evrovio.ninjatest.reports.RunReport;
import com.evrovio.ninjatest.sp.reports.SpTargetTestReport;
import com.evrovio.ninjatest.utils.CommandLineArguments;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

public class RunSpReport extends RunReport
{
	private static Logger logger = Logger.getLogger(RunSpReport.class);
	private Arguments params = null;
	
	public static void main(String[] args) 
	throws Exception	{
		RunSpReport runSpReport = new RunSpReport( args );
		runSpReport.run();
	}

	public RunSpReport( String[] args ) {
		params = new Arguments( args );
	}
	
	@Override
	public void run() throws IOException, SAXException, Exception {
		String output = "";
		// Without an explicit output directory, the report goes to the export file's grandparent,
		// so ".../run1/export/res.xml" gives the canonical ".../run1".
		if ( params.isSet(params.htmlOutputDirectory) ) {
			output = params.htmlOutput();
		}
		else {
			output = getParentDirectoryOfExport( params.exportFilePath() );
		}
		// Only the bare file name is passed to the report.
		String exportFile = getExportFileName( params.exportFilePath() ); 
		TargetCache targetCache = this.runImport( params.exportFilePath() );


	  long startrep = System.currentTimeMillis();
		logger.info("Outputting report to " + output);
		
		SpTargetTestReport report 
				= new SpTargetTestReport(
					  targetCache,
					  params.history(),
					  params.resourceDir(),
					  output,
					  exportFile
				);
		report.run();
		long endrep = System.currentTimeMillis();
		logger.info("Wrote report to " + output + " in " + (endrep - startrep)/1000.0 + " seconds.");
		logger.info("Re-generates most recent previous report for 'Next' linking.");
		startrep = System.currentTimeMillis();
		// Runs after the new report is written, so the regenerated previous report can link 'Next'
		// to it, as the log line states.
		report.runPreviousReport();
		endrep = System.currentTimeMillis();
		logger.info("Processed previous report in " + (endrep - startrep)/1000.0 + " seconds.");
	}
	
	/**
	 * Option names and their flags; the accessors below read each value back as text.
	 */
	public class Arguments extends CommandLineArguments {
		public final String exportFile         = "export-file";
		public final String resourceDirectory  = "resource-directory";
		public final String history            = "history";

		public final String htmlOutputDirectory = "html-output-directory";
		@Override
		public void initParameters() {
			init( exportFile, true, null, true,
					new String[] { "--export-file", "-x" } );

			init( resourceDirectory, false, "classes", true,
					new String[] { "--resource-directory", "-r" } );

			init( history, false, "3", true,
					new String[] { "--history", "-h" } );

			init( htmlOutputDirectory, true, null, true,
					new String[] { "--html-output", "-o" } );
		}

		public Arguments( String[] args ) {
			super( args );
		}

		public String htmlOutput() {
			return getValue(htmlOutputDirectory);
		}
		
		public String resourceDir() {
			return getValue(resourceDirectory);
		}
		
		public String  exportFilePath() {
		  return getValue(exportFile);
		}
		
		public int history() {
			// A non-numeric history value throws NumberFormatException here.
			return Integer.parseInt( getValue(history) );
		}
	}
}
