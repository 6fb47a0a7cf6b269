package com.evrovio.ninjatest.reports;

import com.evrovio.ninjatest.TargetCache;
import com.evrovio.ninjatest.XmlImporter;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

public abstract class RunReport {
  private static Logger _logger = Logger.getLogger(RunReport.class);

  public abstract void run()
      throws IOException, SAXException, Exception;

  /**
   * Import errors propagate to the caller here.
   */
  protected TargetCache runImport( String fromFile )
  throws SAXException, IOException {
    _logger.info("Importing target results from " + fromFile);
    XmlImporter importer = new XmlImporter();
    return importer.run(fromFile);
  }
  
  /**
   * Report dir is parent of parent of export file
   * i.e. .../timestamp/export/date.xml
   * @return canonical path of the report dir
   */
  protected String getParentDirectoryOfExport( String exportFile )
  throws IOException {
    File dumpFile = new File( exportFile );
    // Goes two levels up. For .../stamp/export/run.xml this gives .../stamp. A path with fewer
    // levels makes getParentFile return null.
    File dir = dumpFile.getParentFile().getParentFile();
    return dir.getCanonicalPath();
  }


  /**
   * @return file name of the export file, without its directories
   */
  protected String getExportFileName( String exportFile )
  throws IOException {
    File dumpFile = new File( exportFile );
    return dumpFile.getName();
  }
  
}
