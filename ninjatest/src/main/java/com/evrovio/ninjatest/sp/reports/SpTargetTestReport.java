/*
 * Builds a set of linked HTML pages that summarise one test run of the targets held in a
 * TargetCache, with history taken from earlier exported runs. The constructor resolves paths,
 * loads the Bib-1 diagnostics text file and imports earlier exports. run then copies the icons and
 * stylesheet, writes five fixed summary pages, and then writes one page per tested realm and one
 * per tested Z URL. Every page is written through an HtmlFileOutput and starts with the same
 * header and navigation bar. Helpers shared by several pages build the status icons, diagnostic
 * count lists and history links, and the inherited getRealmFileName and getTargetFileName keep
 * cross-links in step with the files run writes.
 */
package com.evrovio.ninjatest.sp.reports;

import com.evrovio.ninjatest.Bib1Diagnostics;
import com.evrovio.ninjatest.Realm;
import com.evrovio.ninjatest.TargetCache;
import com.evrovio.ninjatest.TargetConfig;
import com.evrovio.ninjatest.TargetConfigInstance;
import com.evrovio.ninjatest.TestResult;
import com.evrovio.ninjatest.reports.HtmlFileOutput;
import com.evrovio.ninjatest.reports.OutputDirectories;
import com.evrovio.ninjatest.reports.TargetTestReport;
import com.evrovio.ninjatest.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Uses targetRepo, dirs, historyLength, earlierRuns, fmt and the file-name helpers from
 * TargetTestReport. The constructor fills these in, so it must finish before run is called.
 */
public class SpTargetTestReport extends TargetTestReport {
  
  /**
   * Test URL of the site under test, shown and linked in the index page heading.
   */
  String baseUrl = null;
  /**
   * Looked up by diagnostic code to give the display text in every Diagnostic column and count
   * list.
   */
  Bib1Diagnostics codes = null;
  /**
   * Directory holding the icons, stylesheet and diagnostics file. After Utils.endPath it is joined
   * directly to file names, with no separator added here.
   */
  String resourcePath = null;
  
  private static Logger logger = Logger.getLogger(SpTargetTestReport.class);
  
  
  /**
   * history is the number of earlier runs to pull in. exportFileName names this run's export under
   * htmlPath/export/, and OutputDirectories derives this run's HTML folder and its neighbouring
   * runs from it.
   */
  public SpTargetTestReport(TargetCache targetRepo, int history, String resourcePath, String htmlPath, String exportFileName) throws Exception {
    this.targetRepo = targetRepo;
    this.baseUrl = targetRepo.getTestUrl();
    // Normalised once here, so that getResources and run can append file names such as
    // "passed.png" without adding a separator.
    this.resourcePath = Utils.endPath(resourcePath);
    this.dirs = new OutputDirectories(Utils.endPath(htmlPath) + "export/" + exportFileName);
    // Must be set before getResources runs, because that method passes historyLength to
    // dirs.getPreviousExportFiles.
    this.historyLength = history;
    // Loads the resources last, because it needs resourcePath, dirs and historyLength, which are
    // all assigned above.
    getResources();
  }  

  
  /**
   * Fills codes and the inherited history of earlier runs. The pages later read both: codes in
   * every Diagnostic column, and earlierRuns in the History columns.
   */
  private void getResources() {
    codes = new Bib1Diagnostics();
    codes.loadFromTextFile(resourcePath + "diagnostics-bib1.txt");
    // Hands the earlier export files that dirs picks for historyLength to the inherited importer.
    // The History columns and getHistory later read the result through earlierRuns.
    importEarlierExports(dirs.getPreviousExportFiles(historyLength));
  }
  
    
  @Override
  public void run() {
    try {
      // Creates the output folder and any missing parents before any file is copied or written
      // into it.
      new File(dirs.getHtmlPath()).mkdirs();
      // The pages point to these icons and results.css by bare file name, so the files must sit in
      // the same folder as the pages.
      Utils.copyBinaryFile(resourcePath  + "failed.png", dirs.getHtmlPath()  + "failed.png");
      Utils.copyBinaryFile(resourcePath  + "passed.png", dirs.getHtmlPath()  + "passed.png");
      Utils.copyBinaryFile(resourcePath  + "question.png", dirs.getHtmlPath()  + "question.png");
      Utils.copyBinaryFile(resourcePath  + "warn.png", dirs.getHtmlPath() + "warn.png");
      Utils.copyBinaryFile(resourcePath  + "results.css", dirs.getHtmlPath() + "results.css");

      // Main index
      
      String indexName =  dirs.getHtmlPath()  + "index.html";
      // Each fixed page is opened, filled and closed in turn. An IOException from any of them
      // skips the rest of the fixed pages and the copies, and is only logged, but the per-realm
      // and per-target loops below still run.
      HtmlFileOutput indexFile = new HtmlFileOutput(indexName); 
      indexPage(indexFile);
      indexFile.close();
      
      // All failed targets
      
      String failedTargetsName =  dirs.getHtmlPath()  + "failedtargets.html";
      HtmlFileOutput failedTargetsFile = new HtmlFileOutput(failedTargetsName); 
      failedTargets(failedTargetsFile);
      failedTargetsFile.close();

      // All targets 
      
      String allTargetsName =  dirs.getHtmlPath()  + "alltargets.html";
      HtmlFileOutput allTargetsFile = new HtmlFileOutput(allTargetsName); 
      allTargets(allTargetsFile);
      allTargetsFile.close();

      // Realms tested (filtered)
      
      String testedRealmsName =  dirs.getHtmlPath()  + "testedrealms.html";
      HtmlFileOutput testedRealmsFile = new HtmlFileOutput(testedRealmsName); 
      testedRealms(testedRealmsFile);      
      testedRealmsFile.close();
      
      // All realms
      
      String allRealmsName =  dirs.getHtmlPath()  + "allrealms.html";
      HtmlFileOutput allRealmsFile = new HtmlFileOutput(allRealmsName); 
      allRealms(allRealmsFile);
      allRealmsFile.close();
      
    } catch (IOException e) {
      // Logs only the message. The method carries on and tries the per-realm and per-target pages
      // anyway.
      logger.error(e.getMessage());
    }

    // Page for each tested realm

    for (Realm realm : targetRepo.getRealms()) {
      // Pages are written only for realms that were tested. This is why testedRealms, allRealms
      // and zUrlResults link to a realm page only when realm.wasTested() is true.
      if (realm.wasTested()) {
        String fileName =  dirs.getHtmlPath()  + getRealmFileName(realm.getIdentityId());
        // The try sits inside the loop, so one failed realm page is printed and skipped while the
        // remaining realms are still written.
        try {
          HtmlFileOutput out = new HtmlFileOutput(fileName);
          realmResults(realm, out);
          out.close();
        } catch (IOException ioe) {
          ioe.printStackTrace();
        }  
      }  
    }  
    
    // Page for each Zurl (target)

    for (String zurl : targetRepo.getZurls()) {
      // Target pages exist only for Z URLs that zurlTested reports. Links to getTargetFileName
      // elsewhere are guarded by the config's wasTested for the same reason.
      if (targetRepo.zurlTested(zurl)) {
        String fileName =  dirs.getHtmlPath()  + getTargetFileName(zurl);
        // As with realms, a failure here affects only this one Z URL's page.
        try {
          HtmlFileOutput out = new HtmlFileOutput(fileName);
          zUrlResults(zurl, out);
          out.close();
        } catch (IOException ioe) {
          ioe.printStackTrace();
        }  
      }
    }  
   
  }  
  
  /**
   * The counts are held as floats so that the failure percentage and the per-realm average below
   * use floating-point division. The int counts widen to float without a cast.
   */
  private void indexPage(HtmlFileOutput out) throws IOException {
    float cntRealms = targetRepo.getRealms().size();
    float cntUrlsServed = targetRepo.getZurlCount();
    float cntConfigsServed = targetRepo.getTargetConfigs().size();
    // Counts realm-target occurrences rather than distinct targets. See averageTargetsPerRealm.
    float avgTargetsPerRealm = averageTargetsPerRealm();
    float cntRealmsTested = targetRepo.countRealmsTested();
    float cntTargetConfigsTested = targetRepo.countTargetConfigsTested();
    float cntTargetConfigsFailed = targetRepo.countTargetConfigsFailed();
    float cntRealmsTestedIndirectly = targetRepo.countRealmsTestedIndirectly();

    out.wl("<html>");
    htmlHeader(out);
    out.wl("<body>");
    navigationBar(out);
    out.wl("<table cellspacing='10'><tr><td>");
    out.wl("<span class='resultsHeader'>Test of targets served by <a href='" + html(baseUrl) +"' target='blank'>" + html(baseUrl) + "</a></span>");
    out.wl(" </td></tr><tr><td>");
    out.wb();
    out.wb();
    out.wlb("The site serves a total of " + fmt(cntUrlsServed) +" different targets accross " + fmt(cntRealms) + " realms.");
    out.wlb("Each of the " + fmt(cntRealms) + " realms serves an average of " + fmt(avgTargetsPerRealm) + " targets.");
    // More configurations than distinct Z URLs means at least one Z URL appears with more than one
    // configuration string. The extra sentence is written only in that case.
    if (cntConfigsServed > cntUrlsServed) {
      out.wlb("Some realms use modified configurations for some targets. "
          + "There is a total of " + fmt(cntConfigsServed) +" different configurations.");
    }
    out.wb();
    out.wl("This test-run tested " + fmt(cntTargetConfigsTested) + " target configurations in " + fmt(cntRealmsTested) + " realms. ");
    // Indirectly tested realms are those skipped because the realms that were tested already
    // covered all of their configurations.
    if (cntRealmsTestedIndirectly > 0) {
      out.wl(fmt(cntRealmsTestedIndirectly) + " realm(s) were skipped because all target configurations "
          + "were already covered by the tested realms.");      
    }
    out.wb();
    out.wb();
    // The percent clause appears only when at least one configuration was tested. For example, 3
    // failed out of 12 tested gives 3 / 12 * 100 = 25 percent. With 0 tested, the clause is left
    // out and no division happens.
    out.wlb("<b>Out of " + fmt(cntTargetConfigsTested) + " configurations, "
      + fmt(cntTargetConfigsFailed) + (cntTargetConfigsTested > 0 ?
        " configuration(s) -- or " + (fmt(cntTargetConfigsFailed / cntTargetConfigsTested *100 )) + " percent -- " : "") +
        " failed one or more times.</b>");

    out.wb();
    out.wl("<table cellpadding=2>");
    out.wl(" <tr><td><a href='failedtargets.html'>Failed targets</a></td>"
        + "<td>A list of all targets that failed in one or more tests across all realms</td></tr>");
    out.wl(" <tr><td><a href='testedrealms.html'>Tested libraries</a></td>"
        + "<td>A list of the libraries/realms that were tested in this run</td></tr>");
    out.wl(" <tr><td><a href='allrealms.html'>All libraries</a></td>"
        + "<td>A list of all libraries/realms in the application, including those skipped in this run</td></tr>");
    out.wl(" <tr><td><a href='alltargets.html'>All targets</a></td>"
        + "<td>A list of all targets across all libraries/realms in the application</td></tr>");
    out.wl("</table>");  
    out.wl("</td></tr></table>");
    out.wb();
    out.wl("</body>");
    out.wl("</html>");
  }
  
  /**
   * Lists every configuration that was tested and failed at least once, across all realms. Each
   * row carries its status icon, counts, diagnostic tallies and, when earlier runs exist, history
   * links.
   */
  private void failedTargets(HtmlFileOutput out) throws IOException {
    out.wl("<html>");
    out.wl("<body>");
    htmlHeader(out);
    navigationBar(out);
    out.wl("<table class='resultsTable' >");
    // colspan 6 plus the legend cell spans the seven header columns below.
    out.wl("<tr><td colspan='6' valign='top' style='border-right:none; border-left:none; border-top:none;'>");
    out.wl("<span class='resultsHeader'>All failed targets</span>");
    out.wl("</td><td align='left' style='border-left:none; border-right:none; border-top:none;'>");
    out.w("<img src='passed.png' height='15' width='15'>: Passed all tests.<br/>");
    out.w(" <img src='failed.png' height='15' width='15'>: Failed all tests.<br/>");
    out.w("<img src='warn.png' height='15' width='15'>: Failed some, passed some.<br/>");
    out.w(" <img src='question.png' height='15' width='15'>: Not tested. ");
    out.wl(" </td></tr>");
    out.wl("<tr><th>&nbsp;</th><th align='left'>Target</th>"
        + "<th align='right'>Tests</th>"
        + "<th align='right'>Failed</th>"
        + "<th align='right'>Realms</th>"
        + "<th>Diagnostic Counts</th>"
        + "<th>History</th></tr>"); 

    for (TargetConfig config : targetRepo.getTargetConfigs()) {
      // Both conditions are needed: a configuration that was never tested has no results, so it is
      // not listed here even if failed() would report something.
      if (config.wasTested() && config.failed()) {
        out.w("<tr>");
        out.w("<td>" + getResultsImgTag(config) + "</td>");
        // Links to the target page, whose file name run derives from the same Z URL through
        // getTargetFileName.
        out.wl("<td><a href='" + html(getTargetFileName(config.getZurl()))  + "'>"
            + html(config.getDisplayName()) + "</a>"
            + "<br/>&nbsp;&nbsp;" + html(config.getZurl()) + "</td></td>");
        out.wl("<td align='right'>" + (config.getTestCount()) + "</td>");
        out.wl("<td align='right'>" + (config.getFailureCount()) + "</td>");
        out.wl("<td align='right'>" + (config.getOccurrenceCount()) + "</td>");
        out.wl("<td width='240px'>" + getDiagnosticsCountStr(config) + "</td>");
        // The History cell is written only when earlier runs were imported, so with no history the
        // rows have no cell for that column.
        if (earlierRuns != null && earlierRuns.size() > 0) {
          out.wl("<td>");   
          out.wl(getHistory(config.getConfigId()));
          out.wl("</td>");
        }
        out.wl("<tr>");
      }      
    } 
    out.wl("</table>");
    out.wb();
    out.wl("</body>");
    out.wl("</html>");
  }
  
  /**
   * Lists every configuration, tested or not. Untested ones show the question icon, no link and
   * blank test and failure counts.
   */
  private void allTargets(HtmlFileOutput out) throws IOException {
    out.wl("<html>");
    out.wl("<body>");
    htmlHeader(out);
    navigationBar(out);
    out.wl("<table class='resultsTable' >");
    out.wl("<tr><td colspan='5' valign='top' style='border-right:none; border-left:none; border-top:none;'>");
    out.wl("<span class='resultsHeader'>All targets</span>");
    out.wl("</td><td align='left' style='border-left:none; border-right:none; border-top:none;'>");
    out.w("<img src='passed.png' height='15' width='15'>: Passed all tests.<br/>");
    out.w(" <img src='failed.png' height='15' width='15'>: Failed all tests.<br/>");
    out.w("<img src='warn.png' height='15' width='15'>: Failed some, passed some.<br/>");
    out.w(" <img src='question.png' height='15' width='15'>: Not tested. ");
    out.wl(" </td></tr>");

    out.wl("<tr><th>&nbsp;</th><th align='left'>Target</th>"
        + "<th align='right'>Tests</th>"
        + "<th align='right'>Failed</th>"
        + "<th align='right'>Realms</th>"
        + "<th>History</th></tr>"); 

    for (TargetConfig config : targetRepo.getTargetConfigs()) {
      out.w("<tr>");
      out.w("<td>" + getResultsImgTag(config) + "</td>");
      // Only tested configurations get a link, because run writes target pages only for tested Z
      // URLs.
      if (config.wasTested()) { 
        out.wl("<td><a href='" + html(getTargetFileName(config.getZurl()))  + "'>"
            + html(config.getDisplayName()) + "</a>"
            + "<br/>&nbsp;&nbsp;" + html(config.getZurl()) + "</td></td>");
      } else {
        out.wl("<td>" + html(config.getDisplayName()) 
            + "<br/>&nbsp;&nbsp;" + html(config.getZurl()) + "</td></td>");
      }  
      // Shows a non-breaking space instead of 0 so that untested or never-failed rows look blank.
      out.wl("<td align='right'>" + (config.getTestCount() > 0 ? config.getTestCount() : "&nbsp;") + "</td>");
      out.wl("<td align='right'>" + (config.getFailureCount() > 0 ? config.getFailureCount() : "&nbsp;") + "</td>");      
      out.wl("<td align='right'>" + (config.getOccurrenceCount()) + "</td>");
      if (earlierRuns != null && earlierRuns.size() > 0) {
        out.wl("<td>");   
        out.wl(getHistory(config.getConfigId()));
        out.wl("</td>");
      }
      out.wl("<tr>");
    }   
    out.wl("</table>");
    out.wl("</body>");
    out.wl("</html>");
  }
  
  /**
   * Summarises each realm that was tested: its status icon, a link to its page, its target count,
   * its failed count and the failure percentage.
   */
  private void testedRealms(HtmlFileOutput out) throws IOException {
    out.wl("<html>");
    out.wl("<body>");
    htmlHeader(out);
    navigationBar(out);
    out.wl("<table class='resultsTable' >");
    out.wl("<tr><td colspan='3' valign='top' style='border-right:none; border-left:none; border-top:none;'>");
    out.wl("<span class='resultsHeader'>Tested libraries</span>");
    out.wl("</td><td colspan='3' align='left' style='border-left:none; border-right:none; border-top:none;'>");
    out.w("<img src='passed.png' height='15' width='15'>: No targets failed for this library.<br/>");
    out.w(" <img src='failed.png' height='15' width='15'>: One or more targets failed.<br/>");
    out.wl(" </td></tr>");

    out.wl("<tr><th>&nbsp;</th><th align='left'>Library name</th><th align='left'>Realm ID</th>"
        + "<th align='right'>Targets</th>"
        + "<th align='right'>Failed</th>"
        + "<th align='right'>Percent</th></tr>"); 
    
    List<Realm> realms = targetRepo.getRealms();
    for (Realm realm :realms) {
      if (realm.wasTested()) {
        // Held as floats so the percentage below divides in floating point. For example, 2 failed
        // of 8 targets gives 2 / 8 * 100 = 25%.
        float cntRealmTargets = targetRepo.countTargetConfigs(realm.getIdentityId());
        float cntRealmTargetsFailed = targetRepo.countTargetConfigsFailed(realm.getIdentityId());    
        out.wl(" <tr>");
        // The realm icon is failed.png if any configuration in the realm failed, and passed.png
        // otherwise.
        out.wl("<td>" + getResultsImgTag(targetRepo, realm) + "</td>");
        out.wl("  <td><a href='" + html(getRealmFileName(realm.getIdentityId())) + "'>" + html(realm.getDisplayName()) + "</td>"
            + "<td>" + html(realm.getIdentityId()) + "</td>");
        out.wl("  <td align='right'>" + targetRepo.countTargetConfigs(realm.getIdentityId()) + "</td>");
        out.wl("<td align='right'>" + fmt(targetRepo.countTargetConfigsFailed(realm.getIdentityId())) + "</td>");
        out.wl("<td align='right'>" + fmt(cntRealmTargetsFailed / cntRealmTargets * 100) + "%</td>");
        out.wl(" </tr>");
      }
    } 
    out.wl("</table>");
    out.wb();    
    out.wl("</body>");
    out.wl("</html>");
  }
  
  
  /**
   * Like testedRealms but over all realms. Untested realms get no link, a Tested value of
   * "Covered" or "No", and blank Failed and Percent cells.
   */
  private void allRealms(HtmlFileOutput out) throws IOException {
    out.wl("<html>");
    out.wl("<body>");
    htmlHeader(out);
    navigationBar(out);
    out.wl("<table class='resultsTable' >");
    out.wl("<tr><td colspan='3' valign='top' style='border-right:none; border-left:none; border-top:none;'>");
    out.wl("<span class='resultsHeader'>All libraries</span>");
    out.wl("</td><td colspan='4' align='left' style='border-left:none; border-right:none; border-top:none;'>");
    out.w("<img src='passed.png' height='15' width='15'>: No targets failed for this library.<br/>");
    out.w(" <img src='failed.png' height='15' width='15'>: One or more targets failed.<br/>");
    out.w(" <img src='question.png' height='15' width='15'>: This library was not tested.<br/>");
    out.wl(" </td></tr>");

    out.wl("<tr><th>&nbsp;</th>"
        + "<th align='left'>Library name</th>"
        + "<th align='left'>Realm ID</th>"
        + "<th>Tested</th>"
        + "<th align='right'>Targets</th>"
        + "<th align='right'>Failed</th>"
        + "<th align='right'>Percent</th></tr>"); 
    
    List<Realm> realms = targetRepo.getRealms();
    for (Realm realm :realms) {
      float cntRealmTargets = targetRepo.countTargetConfigs(realm.getIdentityId());
      float cntRealmTargetsFailed = targetRepo.countTargetConfigsFailed(realm.getIdentityId());    
      out.wl(" <tr>");
      out.wl("<td>" + getResultsImgTag(targetRepo, realm) + "</td>");
      // The link is added only for tested realms, because run writes no page for the others.
      out.wl("  <td>" + (realm.wasTested() ? ("<a href='" + html(getRealmFileName(realm.getIdentityId())) + "'>") : "")
          + html(realm.getDisplayName()) 
          + (realm.wasTested() ? "</a>" : "") + "</td>"
          + "<td>" + html(realm.getIdentityId()) + "</td>"
          + "<td>" + (realm.wasTested() ? "Yes" : (realm.wasTestedIndirectly() ? "Covered" : "No")) + "</td>");
      out.wl("  <td align='right'>" + targetRepo.countTargetConfigs(realm.getIdentityId()) + "</td>");
      // Failure count and percentage appear only for tested realms. The two blank cells keep the
      // column count the same for untested ones.
      if (realm.wasTested()) {
        out.wl("<td align='right'>" + fmt(targetRepo.countTargetConfigsFailed(realm.getIdentityId())) + "</td>");
        out.wl("<td align='right'>" + fmt(cntRealmTargetsFailed / cntRealmTargets * 100) + "%</td>");
      } else {
        out.wl("<td>&nbsp;</td><td>&nbsp;</td>");
      }  
      out.wl(" </tr>");
    } 
    out.wl("</table>");
    out.wl("</body>");
    out.wl("</html>");
  }
  
  
  /**
   * Page for one realm. It lists only the configurations whose occurrence in this realm failed, or
   * states that nothing failed. Each listed configuration shows its diagnostic for this realm and
   * its counts across all realms.
   */
  private void realmResults(Realm realm, HtmlFileOutput out) throws IOException {
    out.wl("<html>");
    out.wl(" <body>");
    htmlHeader(out);
    navigationBar(out);
    out.wl("<table class='resultsTable' >");
    out.wl("<tr><td colspan='3' valign='top' style='border-right:none; border-left:none; border-top:none;'>");
    out.wl("<span class='resultsHeader'>Library: " + html(realm.getDisplayName()) + "</span>");
    out.wl("</td><td colspan='2' align='left' style='border-left:none; border-right:none; border-top:none;'>");
    out.w(" <img src='passed.png' height='15' width='15'>: Target passed all tests.<br/>");
    out.w(" <img src='failed.png' height='15' width='15'>: Target failed all tests.<br/>");
    out.w(" <img src='warn.png' height='15' width='15'>: Target failed some, passed some.<br/>");
    out.w(" <img src='question.png' height='15' width='15'>: Target not tested. ");
    out.wl("</td></tr>");
    int countFailedTargets = targetRepo.countTargetConfigsFailed(realm.getIdentityId());
    // The detailed table is built only when something failed. Otherwise a single summary row gives
    // the target count.
    if (countFailedTargets > 0) {        
      out.wl("<tr><th colspan='5' align='left'>" + countFailedTargets  + " out of " + targetRepo.countTargetConfigs(realm.getIdentityId()) + " targets failed</th></tr>");
      List<TargetConfig> targets = targetRepo.getTargetConfigsByRealm(realm.getIdentityId());
      // Sorts by TargetConfig's natural ordering, so TargetConfig must be Comparable. The list
      // returned by getTargetConfigsByRealm is sorted in place.
      Collections.sort(targets);
      out.wl("   <tr><th>Target Name</th><th>Bib-1 Diagnostics<br/> This Realm</th>"
          + "<th>Authentication</th>"
          + "<th>Diagnostic Counts<br/> All Realms</th>"
          + "<th>History</th></tr>");
      for (TargetConfig target: targets) {
        // Picks this realm's instance of the configuration, which holds the realm-specific result
        // and authentication.
        TargetConfigInstance occurrence = target.getTargetOccurrence(realm.getIdentityId());      
        // This case writes a row for the missing instance and also logs it at debug level.
        if (occurrence == null) {
          logger.debug("No instance of " + target.getDisplayName() + " found in " + realm.getIdentityId());
          out.wl("<tr><td colspan='4'>No instance of this target found in this realm</td></tr>");
        } else {
          // Occurrences that did not fail produce no row, so the page lists failures only.
          if (occurrence.failed()) {
            out.wl("<tr>");
            if (target.wasTested()) {
              out.wl(" <td><a href='" +html(getTargetFileName(target.getZurl())) + "'>" + html(target.getDisplayName()) 
                  + "</a>"
                  + "<br/>&nbsp;&nbsp;" + html(target.getZurl()) + "</td>");
              // Uses the single result returned by getOneResult for this realm's occurrence. Its
              // code is turned into display text by codes.
              out.wl(" <td>" + codes.getRecommendedDisplay(occurrence.getOneResult().getDiagnosticCode()) + "</td>");
            } else {
              out.wl(" <td>" 
                  +  html(target.getDisplayName())
                  + "<br/>&nbsp;&nbsp;" + html(target.getZurl()) + "</td>");
              out.wl(" <td>Not tested</td>");
            }
            out.wl(" <td>" 
                + (occurrence.hasAuthentication() ? html(Utils.maskPw(occurrence.getAuthentication())) : "&nbsp;")
                + "</td>");
            out.wl(" <td>" + getDiagnosticsCountStr(target) + "</td>");
            if (earlierRuns != null && earlierRuns.size() > 0) {
              out.wl("<td>");   
              out.wl(getHistory(target.getConfigId()));
              out.wl("</td>");
            }
            out.wl("</tr>");
          }
        }
      }  
    } else {
      out.wl("  <tr><th align='left' colspan='5'>" + html(realm.getDisplayName())
          + " has " + targetRepo.countTargetConfigs(realm.getIdentityId()) + " targets. "
          + "No targets failed.</th></tr>");
    } 
    out.wl("  </table>");
    out.wl(" </body>");
    out.wl("</html>");
  }
  

  /**
   * Page for one Z URL. It holds a table of its configurations, their config strings when there is
   * more than one, then for each configuration a table of tested realms and a table of all realms.
   */
  private void zUrlResults(String zUrl, HtmlFileOutput out) throws IOException {
    out.wl("<html>");
    out.wl(" <body>");
    htmlHeader(out);
    navigationBar(out);
    out.wl("<table class='resultsTable' >");
    out.wl("<tr><td colspan='4' valign='top' style='border-right:none; border-left:none; border-top:none;'>");
    out.wl("<span class='resultsHeader'>" 
        + html(zUrl) + "</span>");
    out.wl("</td></tr>");
    List<TargetConfig> configs = targetRepo.getTargetConfigsByZurl(zUrl);
    // Sorted once and then walked three times. The counter i is reset before each walk, so "config
    // # 2" in later sections refers to row 2 of the first table.
    Collections.sort(configs);
    out.wl("  <tr><th>&nbsp;</th><th>#</th><th>Name</th><th>Realms</th><th align='right'>Tests</th>"
        + "<th align='right'>Failures</th>"
        + "<th>Diagnostic Counts</th>");
    // 1-based position of the configuration in the sorted list, shown in the # column.
    int i = 0;
    for (TargetConfig config : configs) {
      i++;
      out.wl("  <tr>");
      out.wl("   <td>" + getResultsImgTag(config) + "</td>");
      out.wl("   <td valign='top'>" + i + "</td>"); 
      out.wl("   <td>" + html(config.getDisplayName()) + "</td>");
      out.wl("   <td>" + config.getOccurrenceCount() + "</td>");
      out.wl("   <td>" + config.getTestCount() + "</td>");
      out.wl("   <td>" + config.getFailureCount() + "</td>");
      out.wl("   <td>" + getDiagnosticsCountStr(config) + "</td>");
      out.wl("  </tr>");
    }
    out.wl(" </table>");

    // Config strings
    if (configs.size() > 1) {
      out.wb();
      out.wl("<table class='resultsTable' >");
      out.wl("<tr><td colspan='2' valign='top' style='border-right:none; border-left:none; border-top:none;'>");
      out.wl("<span class='resultsHeader'>Config variations found on the site for this Z URL</span>");
      out.wl("</td></tr>");
      out.wl(" <tr><th>#</th><th>Configuration</th></tr>");      
      i = 0;
      for (TargetConfig config : configs) {
        i++;
        out.wl("  <tr><td valign='top'>" + i + "</td>" + "<td>" + html(config.getConfigString()) + "</td></tr>");
      }
      out.wl(" </table>");
    }
    
    // Realm occurrences (tested realms only)
    i = 0;
    for (TargetConfig config : configs) {
      i++;
      out.wb();
      out.wl("<table class='resultsTable' >");
      out.wl("<tr><td colspan='5' valign='top' style='border-right:none; border-left:none; border-top:none;'>");
      out.wl("<span class='resultsHeader'>Tested realms using " + html(config.getDisplayName()) 
          + (configs.size() > 1 ? "  (config # " + i + ")" : "") + "</span>");
      out.wl("</td><td colspan='2' align='left' style='border-left:none; border-right:none; border-top:none;'>");
      out.w(" <img src='passed.png' height='15' width='15'>: Target passed<br/>");
      out.w(" <img src='failed.png' height='15' width='15'>: Target failed<br/>");
      out.w(" <img src='warn.png' height='15' width='15'>: Diagnostics OK but state not<br/>");
      out.wl("</td></tr>");
      
      out.wl("  <tr><th>&nbsp;</th><th>Realm</th>"
          + "<th>Authentication</th>"
          + "<th>Diagnostic</th>"
          + "<th align='right'>Hit Count</th>"
          + "<th>State</th>"
          + "<th>History</th>");
      Collection<TargetConfigInstance> occurrences = config.getTargetOccurrences();
      for (TargetConfigInstance occurrence : occurrences) {
        TestResult result = occurrence.getOneResult();
        // Turns the occurrence's realm identifier into the Realm object, to check whether it was
        // tested and to show its display name.
        Realm realm = targetRepo.getRealm(occurrence.getRealm());
        // Only tested realms are listed here, and they can be linked because run wrote a page for
        // each of them.
        if (realm.wasTested()) {
          out.wl("  <tr>");
          out.wl("   <td>" + getResultsImgTag(occurrence) + "</td>");
          out.wl("   <td><a href='" + getRealmFileName(realm.getIdentityId()) + "'>" 
              + html(realm.getDisplayName()) + "</a></td>");
          
          out.wl("   <td>" 
              + (occurrence.hasAuthentication() ? html(Utils.maskPw(occurrence.getAuthentication())) : "&nbsp;")
              + "</td>");
   
          // The diagnostic is turned into display text by codes and is written as returned.
          out.wl("   <td>" + codes.getRecommendedDisplay(result.getDiagnosticCode()) + "</td>");
          out.wl("   <td>" + result.getHitCount() + "</td>");
          // The client state is written when present. The same value decides between warn.png and
          // passed.png in getResultsImgTag.
          out.wl("   <td>" + (result.getClientState() != null ? html(result.getClientState()) : "&nbsp;") + "</td>");
          // History for this realm's occurrence only, via the two-argument getHistory.
          out.wl("   <td>" + getHistory(config.getConfigId(), occurrence) + "</td>");
          out.wl("  </tr>");
        }
      }
      out.wl(" </table>");
    }  
    

    // All realm occurrences
    i = 0;
    for (TargetConfig config : configs) {
      i++;
      out.wb();
      out.wl("<table class='resultsTable' >");
      out.wl("<tr><td colspan='6' valign='top' style='border-right:none; border-left:none; border-top:none;'>");
      out.wl("<span class='resultsHeader'>All realms using " + html(config.getDisplayName())
          + (configs.size() > 1 ? "  (config # " + i + ")" : "") + "</span>");
      out.wl("</td><td colspan='2' align='left' style='border-left:none; border-right:none; border-top:none;'>");
      out.w(" <img src='passed.png' height='15' width='15'>: Target passed<br/>");
      out.w(" <img src='failed.png' height='15' width='15'>: Target failed<br/>");
      out.w(" <img src='warn.png' height='15' width='15'>: Diagnostics OK but state not<br/>");
      out.w(" <img src='question.png' height='15' width='15'>: Target not tested. ");
      out.wl("</td></tr>");
      
      out.wl("  <tr><th>&nbsp;</th>"
          + "<th>Realm</th>"
          + "<th>Authentication</th>"
          + "<th>Tested</th>"
          + "<th>Diagnostic</th>"
          + "<th align='right'>Hit count</th>"
          + "<th>State</th>"
          + "<th>History</th>");

      Collection<TargetConfigInstance> occurrences = config.getTargetOccurrences();
      for (TargetConfigInstance occurrence : occurrences) {
        TestResult result = occurrence.getOneResult();
        // Every occurrence is listed here. The realm name is not linked, because untested realms
        // have no page.
        Realm realm = targetRepo.getRealm(occurrence.getRealm());
        out.wl("  <tr>");
        out.wl("   <td>" + getResultsImgTag(occurrence) + "</td>");
        out.wl("   <td>" + html(realm.getDisplayName()) + "</td>");
        out.wl("   <td>" 
          + (occurrence.hasAuthentication() ? html(Utils.maskPw(occurrence.getAuthentication())) : "&nbsp;")
          + "</td>");
        // Blank instead of "No", which keeps untested rows visually quiet next to the question
        // icon.
        out.wl("   <td>" + (occurrence.wasTested() ? "Yes" : "&nbsp;") + "</td>");
        out.wl("   <td>" + codes.getRecommendedDisplay(result.getDiagnosticCode()) + "</td>");
        out.wl("   <td>" + result.getHitCount() + "</td>");
        out.wl("   <td>" + (result.getClientState() != null ? html(result.getClientState()) : "&nbsp;") + "</td>");
        out.wl("   <td>" + getHistory(config.getConfigId(), occurrence) + "</td>");
        out.wl("  </tr>");
      }     
      out.wl(" </table>");
    }  
   
    out.wl(" </body>");
    out.wl("</html>");
  }

  
  /**
   * Builds one link per earlier run that contains this configuration id. Each link shows that
   * run's date and status icon and points to the target page in that run's folder. Runs without
   * the id are skipped, and the order follows earlierRuns' iteration order.
   */
  private String getHistory(String configId) {
    StringBuilder str = new StringBuilder("");
    for (Map.Entry<String,TargetCache> cacheEntry : earlierRuns.entrySet()) {
      TargetCache cache = cacheEntry.getValue();
      TargetConfig target = cache.getTargetConfigById(configId);
      if (target != null) {
        // The link goes up one level and into the sibling folder named by Utils.getDatedFolder for
        // that run's date. This relies on the run folders sitting side by side.
        str.append("<a href='../" + Utils.getDatedFolder(cache.getRunDate()) + "/" 
            +  getTargetFileName(target.getZurl())  + "'>");
        // The icon reflects the configuration's status in that earlier run, not in this one.
        str.append(cache.getRunDate() + " " + getResultsImgTag(target));
        str.append("</a>");
        str.append("<br/>");
      }
    }  
    return str.toString();
  }
  
  
  /**
   * Same as the one-argument version, but narrowed to the occurrence in the same realm. A run is
   * skipped if it lacks the configuration or lacks that realm's instance of it.
   */
  private String getHistory(String configId, TargetConfigInstance occurrence) {
    StringBuilder str = new StringBuilder("");
    for (Map.Entry<String,TargetCache> cacheEntry : earlierRuns.entrySet()) {
      TargetCache cache = cacheEntry.getValue();
      TargetConfig target = cache.getTargetConfigById(configId);
      if (target != null) {
        // Matches by realm identifier, so the icon shows how this target did in this same realm in
        // that earlier run.
        TargetConfigInstance instance = target.getTargetOccurrence(occurrence.getRealm());
        if (instance != null) {
          str.append("<a href='../" + Utils.getDatedFolder(cache.getRunDate()) + "/" 
              +  getTargetFileName(target.getZurl())  + "'>");
          str.append(cache.getRunDate() + " " + getResultsImgTag(instance));
          str.append("</a>");
          str.append("<br/>");
        }  
      } 
    }  
    return str.toString();
  }
  
  
  /**
   * Writes one line per diagnostic code as "count: display text". For example, a map {"2": 5}
   * yields "5: " followed by the display text for "2" and a line break. The lines follow the map's
   * key order.
   */
  private String getDiagnosticsCountStr(TargetConfig target) {
    StringBuilder diagnosticsCountStr = new StringBuilder("");
    for (String diag : target.getDiagnosticsCount().keySet()) {
      diagnosticsCountStr.append(
          target.getDiagnosticsCount().get(diag) + ": " + codes.getRecommendedDisplay(diag) + "<br/>");
    }  
    return diagnosticsCountStr.toString();
  }  
      
   
  /**
   * Status of one realm occurrence. Not tested gives the question icon. Failed gives the failed
   * icon. Not failed but with a client state other than "Client_Idle" gives the warn icon. Idle
   * and passed gives the passed icon.
   */
  private String getResultsImgTag(TargetConfigInstance occurrence) {
    StringBuilder imgTag = new StringBuilder("<img src='");
    if (occurrence.wasTested()) {
      if (occurrence.failed()) {
        imgTag.append("failed.png");
      } else {
        // The comparison ignores case. A null client state does not equal "Client_Idle", so a
        // non-failed result with no state gets warn.png.
        if (!"Client_Idle".equalsIgnoreCase(occurrence.getOneResult().getClientState())) {
          imgTag.append("warn.png");
        } else {  
          if (occurrence.passed()) {
            imgTag.append("passed.png");
          }
        }  
      }
    } else {
      imgTag.append("question.png");
    }
    imgTag.append("' height='15' width='15'>");
    return imgTag.toString();
  }
  
  
  /**
   * Status of a configuration across all its tests. If every test failed, for example 4 of 4, it
   * is failed.png. If some passed, for example 1 failure in 4 tests, it is warn.png. No failures
   * gives passed.png, and untested gives question.png.
   */
  private String getResultsImgTag(TargetConfig config) {
    StringBuilder imgTag = new StringBuilder("<img src='");
    if (config.wasTested()) {
      if (config.failed()) {
        if (config.getTestCount() == config.getFailureCount()) {
          imgTag.append("failed.png");
        } else {
          if (config.getTestCount() > config.getFailureCount()) {
            imgTag.append("warn.png");
          }
        }  
      } else {
        imgTag.append("passed.png");
      }
    } else {
      imgTag.append("question.png");
    }  
    imgTag.append("' height='15' width='15'>");
    return imgTag.toString();
 
  }
  
  /**
   * A tested realm is failed.png if at least one of its configurations failed and passed.png
   * otherwise. Untested realms get question.png.
   */
  private String getResultsImgTag(TargetCache repo, Realm realm) {
    StringBuilder imgTag = new StringBuilder("<img src='");
    if (realm.wasTested()) {
      if (repo.countTargetConfigsFailed(realm.getIdentityId()) > 0) {
        imgTag.append("failed.png");
      } else {
        imgTag.append("passed.png");
      }
    } else {
      imgTag.append("question.png");
    }  
    imgTag.append("' height='15' width='15'>");
    return imgTag.toString();
 
  }
    
  /**
   * Links results.css by bare name, which resolves because run copies it into the same folder as
   * every page.
   */
  private void htmlHeader(HtmlFileOutput out) throws IOException {
    out.wl("<head>");
    out.wl(" <link rel='stylesheet' type='text/css' href='results.css' />");
    out.wl("</head>");
  }
  
  /**
   * Writes the navigation bar shown on every page. It links to the parent listings, the five fixed
   * pages, and the same page in the previous and next run folders.
   */
  private void navigationBar(HtmlFileOutput out) throws IOException {
    out.wl("<table class='navigationTable'>");
    out.wl(" <tr>");
    // These relative links climb out of this run's folder to listings in higher folders.
    out.wl(" <td valign='middle'>"
        + "<a class='navigationLinkSmall' href='../../..'>All Sites</a><br/>"
        + "<a class='navigationLinkSmall' href='../..'>Servers, this Site</a><br/>"
        + "<a class='navigationLinkSmall' href='../'>Test Runs, this Site</a><br/>"
        + "</td>");
    out.wl(" <td valign='middle' align='center'><a class='navigationLink' href='index.html'>Main Statistics</a></td>");
    out.wl(" <td valign='middle' align='center'><a class='navigationLink' href='failedtargets.html'>Failed Targets</a></td>");
    out.wl(" <td valign='middle' align='center'><a class='navigationLink' href='testedrealms.html'>Tested Realms</a></td>");
    out.wl(" <td valign='middle' align='center'><a class='navigationLink' href='allrealms.html'>All Realms</a></td>");
    out.wl(" <td valign='middle' align='center'><a class='navigationLink' href='alltargets.html'>All Targets</a></td>");

    out.w(" <td align='right' style='border: none; font-size: 85%;' >" 
      + html(targetRepo.getTestUrl()) + "<br/>"
      + "Tested on: " + targetRepo.getRunDate() + "<br/>");   
    // The Previous and Next links appear only when a neighbouring run exists. The folder name is
    // joined to out.getFileName() with no separator in between, so the link opens the same page in
    // that run.
    if (dirs.getPreviousHtmlDirectoryName().length() > 0) {
      out.w("<a class='navigationLink' href='../" + dirs.getPreviousHtmlDirectoryName()  + out.getFileName()+"'>Previous</a>");
    }
    if (dirs.getNextHtmlDirectoryName().length() > 0) {
      out.w("&nbsp;&nbsp;&nbsp;<a class='navigationLink' href='../" + dirs.getNextHtmlDirectoryName() + out.getFileName() + "'>Next</a>");
    }
    out.wl("</td>");
    
    out.wl(" </tr>");
    out.wl("</table>");
    out.wb();
    out.wb();
    out.wb();
  }
  
  
  /**
   * Escapes the five characters that are special in HTML text and attributes. The single quote
   * matters because every attribute here is single-quoted, e.g. href='...'. A null value becomes
   * the text "null" through String.valueOf. For example, "a<b & 'c'" becomes "a&lt;b &amp;
   * &#39;c&#39;".
   */
  private static String html(Object value) {
    String text = String.valueOf(value);
    // The buffer starts at the input length and grows as characters expand into longer entities.
    StringBuilder escaped = new StringBuilder(text.length());
    for (char c : text.toCharArray()) {
      switch (c) {
        case '&': escaped.append("&amp;"); break;
        case '<': escaped.append("&lt;"); break;
        case '>': escaped.append("&gt;"); break;
        case '"': escaped.append("&quot;"); break;
        case '\'': escaped.append("&#39;"); break;
        default: escaped.append(c);
      }
    }
    return escaped.toString();
  }
  
  /**
   * Counts realm-target occurrences by summing each configuration's occurrences, then divides by
   * the realm count. For example, configurations with 4, 2 and 0 occurrences across 3 realms give
   * 6 / 3 = 2.0.
   */
  private float averageTargetsPerRealm() {
    float realmCount = targetRepo.getRealms().size();
    List<TargetConfig> configs = targetRepo.getTargetConfigs();
    float occurrenceCount = 0;
    for (int i = 0; i < configs.size(); i++) {
      occurrenceCount = occurrenceCount + configs.get(i).getTargetOccurrences().size();
    }
    // With no realms, 0 is returned. This avoids a float division by zero, which would give NaN or
    // Infinity on the index page.
    if (realmCount > 0) { 
      return occurrenceCount / realmCount;
    } else {
      return 0;
    }
  }
  
}
