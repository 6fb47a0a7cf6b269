/*
 * Locates report files laid out as root/app/appInstance/htmlDir/export/exportFileName. Both
 * constructors fill these parts, then list and sort the app instance directory so the current
 * htmlDir gets an index among its siblings. The path getters join the parts with the platform
 * separator. Offset lookups, the previous-export lookup and shiftHtmlDir step through that sorted
 * sibling list.
 */
package com.evrovio.ninjatest.reports;

import com.evrovio.ninjatest.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class OutputDirectories
{
	private static Logger logger = Logger.getLogger(OutputDirectories.class);
	private static String fsep = System.getProperty( "file.separator" );
	public static String exportDirName = "export";
	
	String exportFileName = "";
	String root = null;
	String app = null;
	String appInstance = null;
	String htmlDir = null;
	String[] htmlDirs = null;
	/**
	 * Stays -1 while htmlDir is not among htmlDirs, and offset lookups then return "".
	 */
	int htmlDirIndex = -1;
	
	/**
	 * Builds the directory layout from its separate parts.
	 */
	public OutputDirectories(
			String rootDirectory, 
			String application, 
			String applicationInstance, 
			String testTimeStamp,
			String exportFileName 
	)
	{
		root = OutputDirectories.endPath(rootDirectory);
		app = application;
		appInstance = applicationInstance;
		htmlDir = testTimeStamp;
		this.exportFileName = exportFileName;
		// The app instance directory must already exist here, since its listing is sorted at once.
		findAdjacentDirectories();
	}
	
	/**
	 * Parses root, app, appInstance and html dir from a path pointing at
	 * an export file, an export directory or an html directory.
	 *  
	 * @param fullPath
	 */
	public OutputDirectories(String fullPath)
	throws Exception
	{
		File file = new File( fullPath );
		File exportDir = null;
		File dateDir = null;
		// Example: "r/app/inst/run1/export/res.xml" gives htmlDir "run1", appInstance "inst", app
		// "app", and root as the canonical path of "r" plus a separator.
		if ( fullPath.endsWith(".xml") ) {
			exportFileName = file.getName();
			exportDir = file.getParentFile();
			if ( !exportDir.getName().equals(exportDirName) )
				throw new Exception("Could not parse the path given. Expected export directory '" +
					exportDirName + "', found '" + exportDir.getName() + "' in that section of the path.");
			dateDir = exportDir.getParentFile();
		}
		else if ( fullPath.endsWith(exportDirName) ) {
			dateDir = file.getParentFile();
		}
		else {
			dateDir = file;
		}
		htmlDir = dateDir.getName();
		File instanceDir = dateDir.getParentFile();
		appInstance = instanceDir.getName();
		File appDir = instanceDir.getParentFile();
		app = appDir.getName();
		File rootDir = appDir.getParentFile();
		root = OutputDirectories.endPath(rootDir.getCanonicalPath());
		findAdjacentDirectories();
	}
	
	private void findAdjacentDirectories() {
		htmlDirs = getAppInstanceDirectory().list();
		// Sorting is by name, so previous and next mean lexically earlier and later.
		Arrays.sort(htmlDirs);
		findCurrentDirIndex();
	}
	
	public String[] getAppInstanceDirectoryList() {
		return htmlDirs;
	}
	
	private void findCurrentDirIndex() {
		// There is no break, so the last match wins, and the index is left unchanged when nothing
		// matches.
		for ( int i = 0; i < htmlDirs.length; i++ ) {
			if ( htmlDirs[i].equals(htmlDir) ) {
				htmlDirIndex = i;
			}
		}
	}
	
	public File getApplicationDirectory() {
		return new File(getApplicationPath());
	}
	
	public String getApplicationPath() {
		return root + app + fsep;
	}
	
	public File getAppInstanceDirectory() {
		return new File(getAppInstancePath());
	}
	
	public String getAppInstancePath() {
		return getApplicationPath() + appInstance + fsep;
	}
	
	public File getHtmlDirectory() {
		return new File(getHtmlPath());
	}
	
	public String getHtmlPath() {
		return getAppInstancePath() + htmlDir + fsep;
	}
	
	public String getExportFilePath() {
		return getHtmlPath() + exportDirName + fsep + exportFileName; 
	}
	
	public File getExportFile() {
		return new File(getExportFilePath());
	}
	
	public String getExportFileName() {
		return exportFileName;
	}
	
	public List<File> getPreviousExportFiles( int count ) {
		List<File> files = new ArrayList<File>();
		String[] subNodes = getAppInstanceDirectory().list();
		if ( subNodes != null ) {
			Arrays.sort(subNodes);
			// Lists the directory afresh rather than using htmlDirs. Example: sorted [a, b, c],
			// current c, count 2: the scan stops at i=2, the decrement gives 1, and files for b
			// then a are returned. If the current dir is absent, i ends at -2 and nothing is
			// added.
			int i = subNodes.length;
			// step back to the current html dir
			while ( --i >= 0 && ! subNodes[i].equals(getHtmlDirectory().getName() ) );
			--i; // point at the one before it
			while ( i >= 0 && count > 0 ) {
				String filePath = getAppInstancePath() + subNodes[i] + fsep + exportDirName + fsep + exportFileName;
				logger.debug("Adding " + filePath + " i: " + i + " count: " + count );
				files.add( new File(filePath ) );
				i--;
				count--;
			}
		}
		else {
			logger.error("Could not retrieve list of html directories in directory " + getAppInstanceDirectory() ); 
		}
		return files;
	}
	
	/**
	 * Out-of-range offsets, and any offset while htmlDir is not listed, give "" rather than
	 * throwing.
	 */
	public String getHtmlDirectoryByOffset( int offset ) {
		if (  htmlDirIndex >= 0 && htmlDirIndex + offset >= 0 && htmlDirIndex + offset < htmlDirs.length )
			return htmlDirs[htmlDirIndex + offset];
		else 
			return "";
	}

	public String getNextHtmlDirectoryName() {
		return Utils.endPath( getHtmlDirectoryByOffset(1) );
	}
	
	public String getPreviousHtmlDirectoryName() {
		return Utils.endPath( getHtmlDirectoryByOffset(-1) );
	}

	private static String endPath(String path)
	{
		// An empty path is returned as is, and either kind of slash counts as already ending the
		// path.
		return ( path.length() == 0 ||
				 path.endsWith("/") ||
				 path.endsWith("\\") ) ?
					path :
					path + fsep;
	}

	/**
	 * Point at previous directory under appInstance dir
	 * @return false if there are no earlier runs
	 */
	public boolean shiftHtmlDir() {
		// Example: sorted [a, b, c] with htmlDir c moves htmlDir to b and the index to 1, while at
		// a it returns false. htmlDirs is not re-listed.
		if ( getHtmlDirectoryByOffset(-1) != null &&  
				getHtmlDirectoryByOffset(-1).length() > 0 ) {
			htmlDir = getHtmlDirectoryByOffset(-1);
			findCurrentDirIndex();
			return true;
		}
		else
			return false;
	}
	
	public void writeAppIndex() {}
} // class
