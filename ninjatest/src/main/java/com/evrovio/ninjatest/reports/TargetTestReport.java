/*
 * Base for HTML test reports, holding the current run's target cache, earlier runs keyed by export
 * path, and the directory layout. runPreviousReport steps the layout back one run, promotes the
 * latest earlier run to current, tops up the history and calls the subclass run again. The
 * remaining helpers build image tags, file names and number text for the pages.
 */
package com.evrovio.ninjatest.reports;

import com.evrovio.ninjatest.TargetCache;
import com.evrovio.ninjatest.XmlImporter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Holds information about how to find and manage previous test reports
 * and the maps that tie related html files together.
 */
public abstract class TargetTestReport
{
	private static Logger _logger = Logger.getLogger(TargetTestReport.class);
	protected TargetCache targetRepo = null;
	/**
	 * Keys are canonical export paths, so the TreeMap orders runs by path text and the greatest
	 * key counts as the latest run.
	 */
	protected Map<String, TargetCache> earlierRuns = new TreeMap<String, TargetCache>();
	protected OutputDirectories dirs = null;
  /**
   * Number of earlier export files requested when shifting; it stays 0 unless a subclass sets it.
   */
  protected int historyLength = 0;
  
	protected String htmlResourcesPath = "";

  public abstract void run();

  
  /**
   * Returns null after logging when the import fails, and importEarlierExports stores that null as
   * is.
   */
  protected TargetCache runImport( String fromFile ) {
    XmlImporter importer = new XmlImporter(); 
    TargetCache cache = null;
    try {
      cache = importer.run(fromFile);
    }
    catch ( SAXException e ) {
      _logger.error("Failed to import from " + fromFile + ": " + e.getMessage() );
    }
    catch ( IOException e ) {
      _logger.error("Failed to import from " + fromFile + ": " + e.getMessage() );
    }
    return cache;
  }
	
  /**
   * Reset root directory to the previous html test run and create the report for it
   */
  public void runPreviousReport() {
		// The directories shift first, so the later lookup of previous exports counts back from
		// the new current run.
		if ( dirs.shiftHtmlDir() ) { // find next previous html run in same app and instance
			shiftEarlierRuns();
			run();
		}
    else {
      _logger.info("No previous test run to create report for");
    }
  }
  
  private void shiftEarlierRuns() {
		TargetCache lastRun = null;
		String lastKey = null;
		for ( String run : earlierRuns.keySet() ) {
			lastKey = run;
			lastRun = earlierRuns.get(lastKey);
		}
		if ( lastKey != null ) {
			targetRepo = lastRun;
			_logger.info("Removing " + lastKey + " from list of earlier test runs");
			earlierRuns.remove( lastKey );
	    // Paths already held are skipped, so only exports not yet in the map are imported.
	    importEarlierExports( dirs.getPreviousExportFiles(historyLength) );
		}  	
  }


  protected void importEarlierExports( List<File> files ) {
    for ( File file : files ) {
      try {
        String filePath = file.getCanonicalPath();
        if ( ! earlierRuns.containsKey(filePath) ) {
          earlierRuns.put(filePath, this.runImport( filePath ) );
        }
      }
      catch ( IOException e ) {
        _logger.error("Could not load export : " + file.getAbsolutePath() + ": " + e.getMessage() );
      }
    }
  }
  
  protected TargetCache getLatestEarlierRun() {
    TargetCache lastRun = null;
    String lastKey = null;
    for ( String run : earlierRuns.keySet() ) {
      lastKey = run;
      lastRun = earlierRuns.get(lastKey);
    }
    return lastRun;
  }
   
  /**
   * Greatest key comes first, so the newest earlier run leads the list.
   */
  protected List<TargetCache> getEarlierRunsBackwards () { 
    List<String> keys = new ArrayList<String>();
    List<TargetCache> caches = new ArrayList<TargetCache>();
    
    for ( String key : earlierRuns.keySet() ) {
      keys.add(key);
    }
    Collections.reverse(keys);
    for ( String key : keys ) {
      caches.add( earlierRuns.get(key) );
    }
    return caches;
  }
    
  protected String getFailedImgTag() {
    return "<img src='" + htmlResourcesPath + "failed.png' height='15' width='15'>";
  }
	
  protected String getPassedImgTag() {
    return "<img src='" + htmlResourcesPath + "passed.png' height='15' width='15'>";
  }
  
  protected String getWarnImgTag() {
    return "<img src='" + htmlResourcesPath + "warn.png' height='15' width='15'>";
  }
  
  protected String getQuestionImgTag() {
    return "<img src='" + htmlResourcesPath + "question.png' height='15' width='15'>";
  }
        
  protected String getTargetFileName( String udb ) {
    // Each of . : / ? * and # becomes "_", so "db.host:1/x" gives "db_host_1_x.html".
    return udb.replaceAll("[.:/?\\*#]","_") + ".html";
  }
  
  protected String getRealmFileName( String realmId ) {
    return "R-" + realmId + ".html";
  }
  
	protected String fmt( float number ) {
	  // Prints a whole number with no decimals, so 41.6 gives "42".
	  return String.format("%.0f", number );
	}
}
