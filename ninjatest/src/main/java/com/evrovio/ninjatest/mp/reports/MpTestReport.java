/*
 * Turns one realm's SRU target test results in a TargetCache into a set of linked static HTML
 * pages. Earlier runs in the inherited earlierRuns map supply the history columns. run() creates
 * the html directory and copies the icons and stylesheet into it. It then writes four summary
 * pages (index, all targets, failed targets, status changes) and one detail page per tested
 * target. Each page writer streams markup into an HtmlOutput and shares the helpers for the page
 * head, navigation bar, result icons and result summaries. setTestInProgress must be called before
 * pages are written for the auto-refresh and blinking title to appear.
 */
package com.evrovio.ninjatest.mp.reports;

import com.evrovio.ninjatest.TargetCache;
import com.evrovio.ninjatest.TargetCacheQueries;
import com.evrovio.ninjatest.TargetConfig;
import com.evrovio.ninjatest.TestResult;
import com.evrovio.ninjatest.mp.SearchRequest;
import com.evrovio.ninjatest.mp.SruTestResult;
import com.evrovio.ninjatest.mp.SruTestResultSet;
import com.evrovio.ninjatest.mp.UrlBuilder;
import com.evrovio.ninjatest.mp.UrlBuilderFactory;
import com.evrovio.ninjatest.mp.explain.DefaultIndex;
import com.evrovio.ninjatest.mp.explain.Index;
import com.evrovio.ninjatest.mp.explain.ResponseField;
import com.evrovio.ninjatest.mp.explain.Support;
import com.evrovio.ninjatest.mp.filters.Filters;
import com.evrovio.ninjatest.reports.HtmlFileOutput;
import com.evrovio.ninjatest.reports.HtmlOutput;
import com.evrovio.ninjatest.reports.OutputDirectories;
import com.evrovio.ninjatest.reports.TargetTestReport;
import com.evrovio.ninjatest.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A report for one test run. Apart from resourcePath and realm, its configuration (targetRepo,
 * dirs, historyLength, htmlResourcesPath, earlierRuns) lives in fields declared by
 * TargetTestReport, which the constructors fill in.
 */
public class MpTestReport extends TargetTestReport {

  /**
   * The server address taken from targetRepo.getTestUrl(). It is the link target in the index
   * header and the base passed to every UrlBuilder for explain and query links.
   */
  String baseUrl                = null;
  /**
   * The resource directory after Utils.endPath. Only the five-argument constructor sets it, and
   * only run() reads it, when copying the icons and results.css.
   */
  String resourcePath           = null;
  /**
   * Every lookup of test results, target occurrences, history and queries in this class is scoped
   * to this realm. targetPage can also take a realm of its own.
   */
  String realm                  = null;

  private static Logger logger  = Logger.getLogger(MpTestReport.class);
                       
  /**
   * Query view over the current run's targets, restricted by Filters.BaseFilter. allTargets and
   * statusChanges iterate its HasUdb targets. indexPage and failedTargets build fresh instances of
   * the same kind instead.
   */
  private TargetCacheQueries targetQueries = null;
  /**
   * When true, htmlHeader adds a two-second refresh and targetPage wraps the title in a blink tag.
   * Pages already written keep whatever state they were written with.
   */
  private boolean testInProgress           = false;
  
  /**
   * Constructor for a full report run with export and history handling. All of dirs, resourcePath
   * and historyLength are set here, and run() and navigationBar need them.
   */
  public MpTestReport(TargetCache targetRepo, String realm, int history, String resourcePath, String htmlPath, String exportFileName) throws Exception {
    this.targetRepo     = targetRepo;
    this.baseUrl        = targetRepo.getTestUrl();
    this.resourcePath   = Utils.endPath(resourcePath) ;
    // The export location is the normalised html path, then "export/", then the export file name.
    // OutputDirectories derives the html output paths from it.
    this.dirs           = new OutputDirectories(Utils.endPath(htmlPath) + "export/" + exportFileName);
    // historyLength has to be assigned before the import below, because it limits how many
    // previous export files are requested.
    this.historyLength  = history;
    this.realm          = realm;
    // Load earlier test results, if there are any
    //
    importEarlierExports(dirs.getPreviousExportFiles(historyLength));
    // Built after the earlier exports are imported. It only wraps the current targetRepo, not the
    // imported runs.
    targetQueries = new TargetCacheQueries(targetRepo, this.realm, Filters.BaseFilter);
  }
  /*
   * Only generate html, without doing export dir handling, etc.
   */
  public MpTestReport(TargetCache targetRepo, String realm, String htmlResourcesPath) throws Exception {
    // Constructor for pages only. dirs, resourcePath and historyLength keep their defaults here,
    // so this object suits targetPage with an HtmlOutput that is not an HtmlFileOutput;
    // navigationBar reads dirs only for file outputs.
    this.targetRepo         = targetRepo;
    this.baseUrl            = targetRepo.getTestUrl();
    this.realm              = realm;
    // Prefix for the stylesheet href and for the icon src values made by getResultsImgTag and the
    // warn, failed, passed and question tag helpers. The other constructor leaves this field at
    // whatever TargetTestReport holds.
    this.htmlResourcesPath  = htmlResourcesPath;
    this.targetQueries = new TargetCacheQueries(targetRepo, this.realm, Filters.BaseFilter);   
  }
  
  /*
   * Create an HTML report into the 'html' directory of the run 
   */
  public void run() {
    // Writes every page of the run in a fixed order. An IOException from the copies or from one of
    // the four summary pages ends the whole run and is logged by message only. A failure while
    // writing one target page is caught inside the loop, so the remaining targets still get their
    // pages.
    logger.debug("Generating report to " + dirs.getHtmlPath());
    
    try {
      // mkdirs creates any missing parent directories; its boolean result is not checked.
      new File(dirs.getHtmlPath()).mkdirs();
      
      // Copy necessary file resources
      Utils.copyBinaryFile(resourcePath + "failed.png",   dirs.getHtmlPath() + "failed.png");
      // The legend rows on the summary pages use bare names such as passed.png. They resolve to
      // these copies beside the pages, not to htmlResourcesPath.
      Utils.copyBinaryFile(resourcePath + "passed.png",   dirs.getHtmlPath() + "passed.png");
      Utils.copyBinaryFile(resourcePath + "question.png", dirs.getHtmlPath() + "question.png");
      Utils.copyBinaryFile(resourcePath + "warn.png",     dirs.getHtmlPath() + "warn.png");
      Utils.copyBinaryFile(resourcePath + "results.css",  dirs.getHtmlPath() + "results.css");
    
      // Create main statistics page
      //
      String indexName          = dirs.getHtmlPath() + "index.html";
      // Each page is opened, fully written by its own method and then closed before the next page
      // is started.
      HtmlFileOutput indexFile  = new HtmlFileOutput(indexName);
      indexPage(indexFile);
      indexFile.close();

      // Create a page with all targets configured
      //
      String allTargetsName         = dirs.getHtmlPath() + "alltargets.html";
      HtmlFileOutput allTargetsFile = new HtmlFileOutput(allTargetsName);
      allTargets(allTargetsFile);
      allTargetsFile.close();

      // Create a page with the failed targets
      //
      String failedTargetsName          = dirs.getHtmlPath() + "failedtargets.html";
      HtmlFileOutput failedTargetsFile  = new HtmlFileOutput(failedTargetsName);
      failedTargets(failedTargetsFile);
      failedTargetsFile.close();

      // Create a page with status changes from earlier tests (if any ...)
      //
      String statusChangesName          = dirs.getHtmlPath() + "statusChanges.html";
      HtmlFileOutput statusChangesFile  = new HtmlFileOutput(statusChangesName);
      statusChanges(statusChangesFile);
      statusChangesFile.close();

      // Create separate target pages for each target configured
      //
      for (TargetConfig target : targetRepo.getTargetConfigsByRealm(realm)) {
        // Only targets that have a udb and were tested get a page. getTargetFileName(udb) gives
        // the same name that the summary pages and the history links of later runs point to.
        if (target.getUdb() != null && target.wasTested()) {
          String fileName = dirs.getHtmlPath() + getTargetFileName(target.getUdb()); 
          try {
            HtmlFileOutput out = new HtmlFileOutput(fileName);
            targetPage(target, out, realm);
            out.close();
          }
          catch (IOException ioe) {
            ioe.printStackTrace();
          }
        }
      }
    }
    catch (IOException e) {
      logger.error(e.getMessage());
    }
    
  }


  /**
   * Main statistics page
   * @param out
   * @throws IOException
   */
  private void indexPage(HtmlOutput out) throws IOException {
    // Over history
    //
    List<TargetCacheQueries> statsHistory = new ArrayList<TargetCacheQueries>();
    // Builds the column list for the statistics table: one entry per earlier run in the iteration
    // order of earlierRuns, then the current run last. Each row below counts the targets a Filters
    // category matches in every run. Most counts link to the matching section of that run's
    // failedtargets.html.
    for (TargetCache repo : earlierRuns.values()) {
      statsHistory.add(new TargetCacheQueries(repo, realm, Filters.BaseFilter));
    }
    // Current run (this TargetCache object)
    //
    TargetCacheQueries stats = new TargetCacheQueries(targetRepo, realm, Filters.BaseFilter);
    statsHistory.add(stats);
    
    out.wl("<html>");
        
    // Html page with all target test result for this run
    //
    // Header
    //
    htmlHeader(out, targetRepo.getTestUrl() + " " + targetRepo.getRunDate());
    // Body
    out.wl("<body>");
    navigationBar(out);

    // The header cell spans the label column plus two cells per run. For example, two earlier runs
    // plus the current one give a colspan of 7.
    out.wl("<table class='resultsTable'>");
    // Html body - Summary    
    //
    out.wl("<tr><td colspan='" + (statsHistory.size() * 2 + 1) + "'>");
    // The realm and filter parts are appended only when their strings are non-empty. The filter
    // part starts with a comma, so with an empty realm the line begins with ", Filter:".
    out.wl("<span class='resultsHeader'>Test of targets served by <a href='" + baseUrl + "' target='blank'>"+ baseUrl + "</a><br/>" 
    							+ (targetRepo.getMainRealm().length() > 0 ? " Realm: " + targetRepo.getMainRealm() : "")
    							+ (targetRepo.getTargetFilter().length() > 0 ? ", Filter: " + targetRepo.getTargetFilter() : "")
    							+"</span>");
    out.wl("</td></tr>");
    
    // Table with date headers in case of multiple runs
    //
    out.w("<tr>");
    // One date cell per run, each spanning that run's two count columns.
    out.w("<td>&nbsp;</td>");
    for (TargetCacheQueries stat : statsHistory) {
      out.w("<td colspan='2'>" + stat.getRunDate() + "</td>");
    }
    out.wl("</tr>");
    
    
    // Targets failed on the simple query
    //
    out.w("<tr>");
    out.w("<td>Targets that failed the simple query</td>");
    for (TargetCacheQueries stat : statsHistory) {
      
      out.w("<td colspan='2' align='right' style='color:red; font-weight:bolder;'>"
          + stat.targetConfigs(Filters.FailedMajor).size() + "</td>");      
    }
    out.wl("</tr>");
    
    
    // Of which access errors:
    //
    out.w("<tr>");
    out.w("<td><i> - Access failures</i></td>");
    for (TargetCacheQueries stat : statsHistory) {
      // The count sits in the first of the run's two cells and the second is a blank filler,
      // keeping the table aligned with the colspan='2' rows. The link goes to the dated folder of
      // that run, section2 of its failed-targets page.
      out.wl("<td align='right' style='color:red; border-right:none;'><a href='../" 
          + Utils.getDatedFolder(stat.getRunDate()) + "/failedtargets.html#section2'>" 
          + stat.targetConfigs(Filters.FailedAccess).size() + "</a></td><td style='border-left:none;'>&nbsp;</td>");
    }
    out.wl("</tr>");
    // Of which other SRU simple search errors:
    //
    out.w("<tr>");
    out.w("<td><i> - Other simple-search failures</i></td>");
    for (TargetCacheQueries stat : statsHistory) {
      // Counts FailedMajor targets after listsMinus removes the FailedAccess ones. If 10 targets
      // failed the simple query and 3 of them were access failures, the cell shows 7. It links to
      // section1, the section that failedTargets fills from the same difference.
      out.wl("<td align='right' style='color:red; border-right:none;'><a href='../" 
          + Utils.getDatedFolder(stat.getRunDate()) + "/failedtargets.html#section1'>" 
          + stat.listsMinus(stat.targetConfigs(Filters.FailedMajor), stat.targetConfigs(Filters.FailedAccess)).size() 
          + "</a></td><td style='border-left:none;'>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</td>");
    }
    out.wl("</tr>");
    // Zero hits on the main query
    //
    out.w("<tr>");
    // The anchors section1 to section4 used in this table follow the order of the sections list in
    // failedTargets. Reordering either one breaks these links.
    out.w("<td>Zero hits on the simple query</td>");
    for (TargetCacheQueries stat : statsHistory) {
      out.w("<td colspan='2' align='right' style='color:red; font-weight:bolder;'><a href='../" 
              + Utils.getDatedFolder(stat.getRunDate()) + "/failedtargets.html#section3'>"
              + stat.targetConfigs(Filters.ZeroHitsMajor).size() + "</a></td>");
    }
    out.wl("</tr>");
    
    // Targets with secondary issues:
    //
    out.w("<tr>");
    out.w("<td>Targets with secondary issues<br/>"
        + "<i>- failed advanced queries<br/>"
        + "- essential fields missing on simple query results<br/>"
        + "- no hits where hits were expected</i></td>");
    for (TargetCacheQueries stat : statsHistory) { 
      out.w("<td colspan='2' align='right' style='color:red; font-weight:bolder;'><a href='../" 
              + Utils.getDatedFolder(stat.getRunDate()) + "/failedtargets.html#section4'>"
              + stat.targetConfigs(Filters.SecondaryErrors).size() + "</a></td>");
    }
    out.wl("</tr>");
    
    
    // Targets that passed all essentials: 
    //
    out.w("<tr>");
    out.w("<td>Targets that passed on all essential criteria</td>");
    for (TargetCacheQueries stat : statsHistory) {
      out.w("<td colspan='2' align='right' style='color:green; font-weight:bolder;'>"
          + stat.targetConfigs(Filters.PassedAllEssentials).size() + "</td>");
    }
    out.wl("</tr>");

    
    // Targets with no results collected due to (presumably) system errors:
    //
    out.w("<tr>");
    // This count has no link, because failedtargets.html has no section for targets without
    // collected results.
    out.w("<td>Targets for which the test program failed to collect results due to system errors</td>");
    for (TargetCacheQueries stat : statsHistory) {
      out.w("<td colspan='2' align='right'>" + stat.targetConfigs(Filters.NoResultsCollected).size() + "</td>");
    }
    out.wl("</tr>");

    
    // Targets with results collected:
    //
    out.w("<tr>");
    // The total is the HasUdb count, the same filter that selects the rows of alltargets.html.
    out.w("<td style='font-weight:bolder;'>Targets tested</td>");
    for (TargetCacheQueries stat : statsHistory) {
      out.w("<td colspan='2' align='right' style='font-weight:bolder;'>"
          + stat.targetConfigs(Filters.HasUdb).size() + "</td>");
    }
    out.wl("</tr>");
    out.wl("</table>");
    
    out.wb();
    // Only the current run's excluded count is shown; earlier runs are not consulted here.
    out.wl("Targets excluded from report: " + stats.excludedTargets().size());
    out.wb();out.wb();out.wb();
    
    out.wl("</body>");
    out.wl("</html>");
  }
  
  /*
   * List of all targets with main test results 
   */
  private void allTargets(HtmlOutput out) throws IOException {
    // Writes one row per HasUdb target of the current run, from targetQueries, with the columns
    // target, main result (icon plus text), links, summary and history. Each row derives its
    // verdict from an SruTestResultSet built over the target's results for the field realm.
    out.wl("<html>");
    
    // Header
    //
    htmlHeader(out, "All Targets (" + targetRepo.getRunDate() + ")");
    // Body
    out.wl("<body>");
    navigationBar(out);

    out.wl("<table class='resultsTable' >");
    // Html body - Targets
    //
    out.wl("<tr><td colspan='5' valign='top' style='border-right:none; border-left:none; border-top:none;'>");
    // The legend fills the last cell of the title row, after a title cell spanning five columns.
    out.wl("<span class='resultsHeader'>All targets</span>");
    out.wl("</td><td align='left' style='border-left:none; border-right:none; border-top:none;'>");
    out.w("<img src='passed.png' height='15' width='15'>: Passed.<br/>");
    out.w(" <img src='failed.png' height='15' width='15'>: Failed.<br/>");
    out.w("<img src='warn.png' height='15' width='15'>: Possible problem.<br/>");
    out.w(" <img src='question.png' height='15' width='15'>: Not tested. ");
    out.wl(   " </td></tr>");
    out.wl("<tr><th align='left'>Target</th><th colspan='3'>Main result</th><th>Detailed Results</th><th width='150'>History</th></tr>"); 
    for (TargetConfig target : targetQueries.targetConfigs(Filters.HasUdb)) {
      out.w("<tr>");
      List<TestResult> testResults = target.getTestResults(realm);
      SruTestResultSet set = new SruTestResultSet(testResults);
      
      out.w("<td>");
      out.w("<a href='" + getTargetFileName(target.getUdb()) + "'>" + target.getDisplayName() + "  [" + target.getUdb() + "]</a>");
      // Applies only when the repository's target source contains the marker checked here. A
      // target without a production occurrence gets a warning icon and a note. The note reads "Not
      // in production" when no production target with that udb exists, otherwise it says the
      // configurations differ.
      if (targetRepo.getTargetSource().contains("usi")) {
        out.w(target.getTargetOccurrence("production") == null ? 
            "<br/> " + getWarnImgTag() + 
            ( targetRepo.getTargetByUdbAndRealm(target.getUdb(), "production") == null ?
                "<br/> Not in production" : "Target has different configurations in test and production ") : "");
      }
      out.wl("</td>");
      // With several major queries that all returned zero hits, the row shows a failed icon and
      // lists every query with its hit count. This branch writes only the icon and text cells; the
      // links, summary and history cells belong to the else branch.
      if (set.majorResultsCount() > 1 && set.allTestsZeroHits()) {
        out.w("<td>&nbsp;" + getFailedImgTag() + "&nbsp;</td>");
        out.wl("<td>");
        out.wlb("Tried multiple queries in attempt to get results from the target");
        for (SruTestResult result : set.getMajorResults()) {
          out.wlb("query=" + escapeHtml(result.getQuery()) + ": " + result.getHitCount() + " hits.");
        }
        out.wl("</td>");
      }
      else {
        // The single-query path. A missing major result, or one that holds an exception, produces
        // one "Failed to collect results" cell spanning four columns in place of the icon, text,
        // links and summary cells.
        SruTestResult result = set.getMajorResult(); 
        if (result != null && !result.hasException()) {
          out.w("<td>&nbsp;" + getResultsImgTag(result) + "&nbsp;</td>");
          // A failed result shows its SRU diagnostic code and message; a passed one shows its hit
          // count and query.
          if (result.failed()) {
            out.wl("<td>" + escapeHtml(result.getSruDiagnostics().getCode()) + ": " + escapeHtml(result.getSruDiagnostics().getMessage()) + "</td>");
          }
          else {
            out.wl("<td>" + result.getHitCount() + " hits for query:"  
                     + escapeHtml(result.getQuery()) +
                      "</td>");
          }
          
          // Detailed results
          out.wl("<td width='15%'>"); // Width needed not to use up all space with single-line options ;)
          // URLs
          out.wl(" <a href='" + target.getTargetOccurrence(realm).getRecordUri() + "' target='_blank'>Torus</a>&nbsp;&nbsp;&nbsp;");
          // The explain link is built the same way as the query links, through the target-selector
          // switch in getTargetExplainUri.
          out.wl(" <a href='" + getTargetExplainUri(baseUrl, realm, target) + "' target='_blank'>Explain</a>");
          out.wb();      
          out.wb();
          // The query text is URL-decoded as UTF-8 before escaping. For example, a stored query of
          // "title%3Dcat+dog" is shown as "title=cat dog".
          out.wl(" <a href='" + getRequestUrl(result.getSearchRequest(), target) + "' target='_blank'>Run query '" + escapeHtml(URLDecoder.decode(result.getSearchRequest().getQuery(), "UTF-8")) + "'</a><br/>");
          
          // Summary        
          out.wl("</td>");
          out.wl("<td valign='top'> ");
            // Failed results show the diagnostic details instead of the summary, but the link to
            // the target page is written in both cases.
            if (result.failed()) {
              out.wl(escapeHtml(result.getSruDiagnostics().getDetails()));
            }
            else {
              out.wl(getSubResultsSummary(set));
              out.wb();
            }
            out.wl("<a href='" + getTargetFileName(target.getUdb()) + "'>View test result details</a>");
          out.wl("</td>");
        }
        else {
          out.wl("<td colspan='4'>Failed to collect results " +
              (result != null ? ": " + escapeHtml(result.getException()) : ".") +
          "</td>");          
        }
        
        // History
        out.wl("<td>");
        // History comes from earlierRuns only, so the current run never shows up in its own
        // history column.
        out.wl(getHistory(target.getUdb(), realm));
        out.wl("</td>");
      }
      out.w("</tr>");
    }
    out.wl("</table>");
    out.wl("</body>");
    out.wl("</html>");    
  }
  
  
  /*
   * List of failed targets, grouped by kind of failure 
   */
  private void failedTargets(HtmlOutput out) throws IOException {
    // Lists the current run's problem targets in four sections, each sorted and preceded by a
    // table of contents of anchor links. Rows give type, origin, main result, links, diagnostics
    // or summary, and history.
    TargetCacheQueries stats = new TargetCacheQueries(targetRepo, realm, Filters.BaseFilter);
    out.wl("<html>");
    
    // Header
    //
    htmlHeader(out, "Failed Targets (" + targetRepo.getRunDate() + ")");
    // Body
    out.wl("<body>");
    navigationBar(out);

    out.wl("<table class='resultsTable' >");
    // Html body - Targets
    //
    out.wl("<tr><td colspan='7' valign='top' style='border-right:none; border-left:none; border-top:none;'>");
    out.wl("<span class='resultsHeader'>Failed targets</span>");
    out.wl("</td><td align='left' style='border-left:none; border-right:none; border-top:none;'>");
    out.w("<img src='passed.png' height='15' width='15'>: Passed.<br/>");
    out.w(" <img src='failed.png' height='15' width='15'>: Failed.<br/>");
    out.w("<img src='warn.png' height='15' width='15'>: Possible problem.<br/>");
    out.w(" <img src='question.png' height='15' width='15'>: Not tested. ");
    out.wl(   " </td></tr>");
    
    // "Other" failures are the FailedMajor targets minus the FailedAccess ones, matching the
    // second failure row on the index page.
    List<TargetConfig> errorsOtherThanAccess  = stats.listsMinus(stats.targetConfigs(Filters.FailedMajor), stats.targetConfigs(Filters.FailedAccess));
    List<TargetConfig> accessFailures         = stats.targetConfigs(Filters.FailedAccess);
    List<TargetConfig> zeroHitsSimpleSearch   = stats.targetConfigs(Filters.ZeroHitsMajor);
    List<TargetConfig> secondaryProblems      = stats.targetConfigs(Filters.SecondaryErrors);
    
    // The heading order here must match the list order in the loop below and the section1 to
    // section4 anchors linked from the index page. sectionIter pairs each heading with its list by
    // position.
    List<String> sections = Arrays.asList(
        "Failures on simple query, except for access errors. " + errorsOtherThanAccess.size()  + " target(s)" ,
        "Access errors (authentication, timeouts, etc). "      + accessFailures.size()         + " target(s).",
        "Zero hits on simple search. "                         + zeroHitsSimpleSearch.size()   + " target(s)",
        "Targets with secondary issues (failed sub-queries, essential fields missing, no hits were hits could be expected). "       
                                                               + secondaryProblems.size()      + " target(s)");
    out.wl("<tr><td colspan='8'>");
    // The counter numbers the contents links from section1. It is reset to 1 below so the anchors
    // get the same numbers in the same order.
    int i = 1;
    for (String section : sections) {
      out.wl("&nbsp;<a class='navigationLinkSmall' href='#section" + (i++) + "'>" + section + "</a><br/>");
    }
    out.wl("</td></tr>");

    i = 1;
    Iterator<String> sectionIter = sections.iterator();
    for (List<TargetConfig> targetList : Arrays.asList(errorsOtherThanAccess, accessFailures, zeroHitsSimpleSearch, secondaryProblems)) {
      
      // Sort the lists using origin as primary sorting criteria and name secondary 
      Collections.sort(targetList, new TargetComparatorByOriginAndSubDb());

      // Every list is sorted in place with TargetComparatorByOriginAndSubDb before its rows are
      // written. The anchor tag carries the section heading text.
      out.wl("<tr><th colspan='8'><a name='section" + (i++) + "'><br/>"+ sectionIter.next() + "</a><br/><br/></td></tr>");   
      out.wl("<tr><th align='left'>Target</th><th>Type</th><th>Origin</th><th colspan='3'>Main result</th><th>Diagnostics Details</th><th width='150'>History</th></tr>");
      for (TargetConfig target : targetList) {
        List<TestResult> testResults = target.getTestResults(realm);
        SruTestResultSet set = new SruTestResultSet(testResults);
        out.w("<tr>");
        
        // Target name and set indicator
        out.w("<td>");
        // The same production-occurrence warning as on the all-targets page.
        out.w("<a href='" + getTargetFileName(target.getUdb()) + "'>" + target.getDisplayName() + "  [" + target.getUdb() + "]</a>");
        if (targetRepo.getTargetSource().contains("usi")) {
          out.w(target.getTargetOccurrence("production") == null ? 
              "<br/> " + getWarnImgTag() + 
              ( targetRepo.getTargetByUdbAndRealm(target.getUdb(), "production") == null ?
                  "<br/> Not in production" : "Target has different configurations in test and production ") : "");
        }
        out.w("</td>");
        // Type
        out.w("<td>" + target.getFieldValue("targetType") + "</td>");
        // Origin
        String targetOrigin = target.getFieldValue("targetOrigin");
        // The origin cell comes from the targetOrigin field value. A base path is added under it
        // only when getMultiDbBasePath is non-null.
        out.wl("<td>" + targetOrigin + (target.getMultiDbBasePath() == null ? "" : "<br/>Base: " 
            + (target.getMultiDbBasePath())) + "</td>");
        // Main result
        out.wl(getMajorResult(set));

        // Detailed results
        out.wl("<td width='15%'>"); // Width needed not to use up all space with single-line options ;)
        // URLs
        out.wl(" <a href='" + target.getTargetOccurrence(realm).getRecordUri() + "' target='_blank'>Torus</a>&nbsp;&nbsp;&nbsp;");
        out.wl(" <a href='" + getTargetExplainUri(baseUrl, realm, target) + "' target='_blank'>Explain</a>");
        out.wb();
        out.wb();
        // Query URL
        if (set.getMajorResult().getSearchRequest() != null) {
          // The query link is written only when the major result carries a search request. The
          // text is decoded the same way as on the all-targets page.
          out.wl(" <a href='" + getRequestUrl(set.getMajorResult().getSearchRequest(), target) 
              + "' target='_blank'>Run query '" + escapeHtml(URLDecoder.decode(set.getMajorResult().getSearchRequest().getQuery(), "UTF-8")) + "'</a><br/>");
        }
        // Summary + detailed report
        out.wl("</td>"); 
        out.wl("<td valign='top'> ");
        // The diagnostics cell takes the first case that applies. A failed result shows its
        // diagnostic details. A result with zero hits gets a note that nothing further was tested.
        // Otherwise, if there was no exception, the sub-results summary is shown.
        if (set.getMajorResult().failed()) {
          out.wl(escapeHtml(set.getMajorResult().getSruDiagnostics().getDetails()));
        }
        else if (set.getMajorResult().getHitCount() == 0) {
          out.wl("No further testing performed");
        }
        else if (!set.getMajorResult().hasException()) {
          out.wl(getSubResultsSummary(set));
          out.wb();
        }
        if (!set.getMajorResult().hasException()) {
          // The details link is omitted for results that hold an exception, because no target page
          // content beyond the error exists for them.
          out.wl("<a href='" + getTargetFileName(target.getUdb()) + "'>View test result details</a>");
        }
        out.wl("</td>");
        
        // History
        out.wl("<td>");
        out.wl(getHistory(target.getUdb(), realm));
        out.wl("</td>");
        out.w("</tr>");
      }
    }
    out.wl("</table>");
    out.wl("</body>");
    out.wl("</html>");    
  }
  
  
  /**
   * Picks a UrlBuilder from the repository's target selector. With the target-URI selector it uses
   * the record URI of the target's first occurrence plus its auth and proxy settings. With the
   * realm selector it uses the realm and udb. With the user-account selector it uses the realm
   * user's name and password. The selector must equal one of these three constants, since the
   * builder is only created in those branches.
   */
  private String getTargetExplainUri(String baseUrl, String realm, TargetConfig target)
  {
    UrlBuilder urlBuilder = null;
    if (targetRepo.getTargetSelector().equals(TargetCache.SELECTOR_TARGET_URI))
    {
      urlBuilder = UrlBuilderFactory.getUrlBuilderTargetUri(baseUrl, baseUrl, realm,
          target.getTargetOccurrences().iterator().next().getRecordUri(),
          target.getTargetAuth(), target.getTargetProxyIp());
    } else if (targetRepo.getTargetSelector().equals(TargetCache.SELECTOR_REALM))
    {
      urlBuilder = UrlBuilderFactory.getUrlBuilderRealmAndUdb(baseUrl, baseUrl, realm,
          target.getUdb());
    } else if (targetRepo.getTargetSelector().equals(TargetCache.SELECTOR_USER_ACCOUNT))
    {
      urlBuilder = UrlBuilderFactory.getUrlBuilderUdbAndAccount(baseUrl, baseUrl,
          target.getUdb(), targetRepo.getRealmUserUserName(), targetRepo.getRealmUserPassword(),
          realm);
    }
    // Returns the explain URI for the chosen target. getRequestUrl repeats the same selection, so
    // both must change together.
    return urlBuilder.getTargetExplainUri();
  }
  /**
   * Uses the same three-way selector switch as getTargetExplainUri, then has the builder render
   * the given search request as a URL.
   */
  private String getRequestUrl(SearchRequest request, TargetConfig target) {
    UrlBuilder urlBuilder = null;
    if (targetRepo.getTargetSelector().equals(TargetCache.SELECTOR_TARGET_URI))
    {
      urlBuilder = UrlBuilderFactory.getUrlBuilderTargetUri(baseUrl, baseUrl, realm,
          target.getTargetOccurrences().iterator().next().getRecordUri(),
          target.getTargetAuth(), target.getTargetProxyIp());
    } else if (targetRepo.getTargetSelector().equals(TargetCache.SELECTOR_REALM))
    {
      urlBuilder = UrlBuilderFactory.getUrlBuilderRealmAndUdb(baseUrl, baseUrl, realm,
          target.getUdb());
    } else if (targetRepo.getTargetSelector().equals(TargetCache.SELECTOR_USER_ACCOUNT))
    {
      urlBuilder = UrlBuilderFactory.getUrlBuilderUdbAndAccount(baseUrl, baseUrl,
          target.getUdb(), targetRepo.getRealmUserUserName(), targetRepo.getRealmUserPassword(),
          realm);
    }
    return urlBuilder.getUrl(request);        
  }

  /**
   * Lists targets whose result status differs from the most recent earlier run. A changed target
   * gets a row for the current run and one row per earlier run. A target missing from the most
   * recent run gets a two-row block.
   */
  private void statusChanges(HtmlOutput out) throws IOException {

    // When no earlier run exists, the header says so and the table stays empty after its column
    // row.
    TargetCache recentRun = getLatestEarlierRun();

    out.wl("<html>");

    // Header
    //
    htmlHeader(out, "Status Changes (" + targetRepo.getRunDate() + ")");
    // Body
    out.wl("<body>");
    navigationBar(out);

    out.wl("<table class='resultsTable' >");
    // Html body - Targets
    //
    out.wl("<tr><td colspan='5' valign='top' style='border-right:none; border-left:none; border-top:none;'>");
    out.wl("<span class='resultsHeader'>Target status changes since most recent run (" + (recentRun != null ? recentRun.getRunDate() : "found no previous run") + ")</span>");
    out.wl("</td><td align='left' style='border-left:none; border-right:none; border-top:none;'>");
    out.w("<img src='passed.png' height='15' width='15'>: Passed.<br/>");
    out.w(" <img src='failed.png' height='15' width='15'>: Failed.<br/>");
    out.w("<img src='warn.png' height='15' width='15'>: Possible problem.<br/>");
    out.w(" <img src='question.png' height='15' width='15'>: Not tested. ");
    out.wl(   " </td></tr>");
    out.wl("<tr><th align='left'>Target</th><th colspan='3'>Main result</th><th>Result Details</th><th width='150'></th></tr>"); 

    if (recentRun != null) {
      // Only the current run's HasUdb targets are compared. Targets that exist only in earlier
      // runs are not listed.
      for (TargetConfig target : targetQueries.targetConfigs(Filters.HasUdb)) {
        SruTestResultSet thisSet = new SruTestResultSet(target.getTestResults(realm));
        // The previous target is looked up by udb within the same realm.
        TargetConfig previousTarget = recentRun.getTargetByUdbAndRealm(target.getUdb(), realm);
        if (previousTarget != null) {
          SruTestResultSet previousSet = new SruTestResultSet(previousTarget.getTestResults(realm));

          // Known previous results are compared through sameResultStatus. Targets with unchanged
          // status produce no rows at all.
          if (previousTarget.getTestResults(realm) != null) {
            if (!thisSet.sameResultStatus(previousSet)) {
              out.wl("<tr>");
              // Row-span for the current run
              out.wl("<td rowspan='" + (earlierRuns.size() + 1) + "'>" + target.getDisplayName() + "</td>");
              out.wl("<td>" + targetRepo.getRunDate() + "</td>");
              out.wl(getMajorResult(thisSet));
              out.wl("<td>" + (thisSet != null ? getSubResultsSummary(thisSet) : "")  + "</td>");
              out.wl("<td><a href='" + getTargetFileName(target.getUdb()) + "'>Details</a></td>");      
              out.wl("</tr>");

              // Earlier runs are written in the order getEarlierRunsBackwards returns them. Each
              // row's details link points into that run's dated folder.
              for (TargetCache previousRun : getEarlierRunsBackwards()) {
                TargetConfig runTarget = previousRun.getTargetByUdbAndRealm(target.getUdb(), realm);
                if (runTarget == null) {
                  out.wl("<tr><td>" + previousRun.getRunDate() + "</td><td colspan='4'>Target not found in this test run</td></tr>");
                  continue;
                }
                SruTestResultSet runSet = new SruTestResultSet(runTarget.getTestResults(realm));
                out.wl("<tr>");

                out.wl("<td>" + previousRun.getRunDate() + "</td>");
                out.wl(getMajorResult(runSet));
                out.wl("<td>" + getSubResultsSummary(runSet) + "</td>");
                out.wl("<td><a href='../" + Utils.getDatedFolder(previousRun.getRunDate()) 
                    + "/" + getTargetFileName(target.getUdb()) + "'>Details</a></td>");   

                out.wl("</tr>");            
              }
              // space between targets
              out.wl("<tr><td colspan='6'></td></tr>");
            }
          }
          else {
            // The note row has a single cell and no rowspan.
            out.wl("<tr><td>Did not find previous test results for target " + target.getDisplayName() + "</td></tr>");   
          }
        }
        else {
          // Row-span for the current run
          out.wl("<tr>");
          // A rowspan of 2 covers the current-run row and the single note row below it. Runs older
          // than the most recent one are not consulted for such targets.
          out.wl("<td rowspan='2'>" + target.getDisplayName() + "</td>");
          out.wl("<td>" + targetRepo.getRunDate() + "</td>");
          out.wl(getMajorResult(thisSet));
          out.wl("<td>" + (thisSet != null ? getSubResultsSummary(thisSet) : "")  + "</td>");
          out.wl("<td><a href='" + getTargetFileName(target.getUdb()) + "'>Details</a></td>");      
          out.wl("</tr>");
          // Only one row for the previous one
          out.wl("<tr><td>" + recentRun.getRunDate() + "</td><td colspan='4'>Target not found in most recent test run before this</td></tr>");   
        }    
      }
    }

    out.wl("</table>");
    out.wl("</body>");
    out.wl("</html>");
  }



  /**
   * Read only while pages are being written, by htmlHeader and targetPage. Call it before writing
   * the pages it should affect.
   */
  public void setTestInProgress(boolean isRunning) {
    this.testInProgress = isRunning;
  };
  
  
  
  /*
   * Html page with all test results for a single target (current run)  
   */
  public void targetPage(TargetConfig target, HtmlOutput out, String realm) throws IOException {
    // Writes the full result for one target: a summary box with links and explain capabilities,
    // the advertised-field frequencies, the sub-query table, and optional tables for boolean
    // operators, sorting and production differences. The realm parameter hides the field of the
    // same name within this method.
    out.wl("<html>");
        
    // Header
    //
    htmlHeader(out, target.getDisplayName() + " [" + target.getUdb() + "] (" + targetRepo.getRunDate() + ")");
    // Body
    out.wl(" <body>");
    navigationBar(out);

    SruTestResultSet resultSet = new SruTestResultSet(target.getTestResults(realm));
    // mainTest is used without a null check below, so this page needs a major result to be
    // present.
    SruTestResult mainTest = resultSet.getMajorResult();
    
    // Summary box
    //
    out.wl("<table class='resultsTable' >");
    out.wl("<tr><td colspan='4' valign='top' style='border-right:none; border-left:none; border-top:none;'>");
    // While a test is running, the title blinks; together with the header's refresh, this marks
    // the page as live.
    if (testInProgress) {
      out.wl("<span class='resultsHeader'><blink>" + target.getDisplayName() + " (" + target.getUdb() + ")" + "</blink></span>");
    }
    else {
      out.wl("<span class='resultsHeader'>" + target.getDisplayName() + " (" + target.getUdb() + ")" + "</span>");
    }
    out.wl("</td></tr>"); 
    out.wl("<tr>");
    
    out.wl("<td>" + getResultsImgTag(resultSet.getMajorResult()) + "</td>");
    out.wl("<td>");
    // Three outcomes. A passed test shows hits and query with a run link. A test that threw shows
    // the exception. Anything else shows the diagnostic code and message, then the details and a
    // run link.
    if (mainTest.passed()) {
      out.wl(mainTest.getHitCount() + " hits for " +  escapeHtml(mainTest.getQuery())
          + " <a href='" + getRequestUrl(mainTest.getSearchRequest(), target) + "' target='_new'>Run Query</a>");
    }
    else if (mainTest.hasException()) {
      out.wl("Error when running test: " + escapeHtml(mainTest.getException()));
    }
    else {
      out.wlb(escapeHtml(mainTest.getSruDiagnostics().getCode()) + escapeHtml(mainTest.getSruDiagnostics().getMessage()));
      out.wl(escapeHtml(mainTest.getSruDiagnostics().getDetails()));
      out.wl("<a href='" + getRequestUrl(mainTest.getSearchRequest(), target) + "' target='_new'>Run Query</a>");
    }    
    // The record and explain links are written for every outcome.
    out.wl(" <a href='" + target.getTargetOccurrence(realm).getRecordUri() + "' target='_blank'>Torus record</a>");
    out.wl(" <a href='" + getTargetExplainUri(baseUrl, realm, target)  + "' target='_blank'>Explain record</a>");
    
    out.wl("</td>");
    out.wl("</tr>");
    // The capabilities cell is empty when the result has no explain record.
    out.wl("<tr><td colspan='2' border='none'>" + getCapabilities(mainTest) + "</td></tr>");
    out.wl("</table>");
    out.wb();

    // Advertised fields
    //
    out.wl("<table class='resultsTable' >");
    out.wl("<tr><td colspan='4' valign='top' style='border-right:none; border-left:none; border-top:none;'>");
    out.wl("<span class='resultsHeader'>Advertised Fields</span>");
    out.wl("</td></tr>"); 
    out.wl("<tr><td>&nbsp;</td><th>Name</th><th>Frequency</th><th>Samples</th></tr>");

    if (mainTest.getSupportedFields() != null) {
      for (ResponseField field : mainTest.getSupportedFields()) {
          out.wl("<tr>");
          // A warning icon marks advertised fields that never occurred in the returned records.
          out.wl("<td>" + (mainTest.getFieldCount(field.getName()) == 0 ? getWarnImgTag() : "&nbsp;")  + "</td>");
          out.wl("<td>" + escapeHtml(field.getName()) + "</td>");
          // Frequency cases are checked in order. If both counts are 0 the first test matches and
          // shows "N/A", not "Missing on all". A field found in 7 of 10 records shows "7 of 10".
          if (mainTest.getFieldCount(field.getName()) == mainTest.getRecordCount()) {
            if (mainTest.getRecordCount() == 0) {
              out.wl("<td>N/A</td>");
            }
            else {
              out.wl("<td>Found on all</td>");
            }
          }
          else if (mainTest.getFieldCount(field.getName()) == 0) {
            out.wl("<td>Missing on all</td>");
          }
          else {
            out.wl("<td>" + mainTest.getFieldCount(field.getName()) + " of " + mainTest.getRecordCount() + "</td>");
          }
          // Deal with URL fields separately: We don't want to print them as long lists, instead give examples as links
          out.wl("<td>");
          // For fields other than url and permalink, the whole content value is turned into one
          // escaped string. For url and permalink, every value becomes its own link line.
          if (!(field.getName().equals("url") || field.getName().equals("permalink")))
            out.wl(escapeHtml(mainTest.getContent(field.getName())));
          else
            for (String url : mainTest.getContent(field.getName()))
              out.wlb("<a href='" + escapeHtml(url) + "'>" + escapeHtml(url) + "</a>");
          out.wl("</td>");
          out.wl("</tr>");
      }
    }
    else {
      // The explanatory row spans five columns, wider than the four-column table.
      out.wl("<tr><td colspan='5'>Could not find information about supported fields (possibly no Explain record found)</td></tr>");
    }
    out.wl("</table>");
    out.wb();

    // Sub-results
    //
    out.wl("<table class='resultsTable' >");
    out.wl("<tr><td colspan='3' valign='top' style='border-right:none; border-left:none; border-top:none;'>");
    out.wl("<span class='resultsHeader'>Indexed Queries, Keyword Queries with Booleans</span>");
    out.wl("</td></tr>"); 

    out.wl("<tr><td>&nbsp;</td><th>Query</th><th>Hit count or diagnostics</th><th>Query confidence</tr>");
    // One row per sub-result: the icon, the decoded query with a run link, diagnostics or hit
    // count, and the query's confidence label.
    for (SruTestResult result : resultSet.getSubResults()) {
      out.wl("<tr>");
      out.wl("<td>" + getResultsImgTag(result) + "</td>");
      out.wl("<td>" + escapeHtml(URLDecoder.decode(result.getSearchRequest().getQuery(), "UTF-8"))
             + "&nbsp;&nbsp;&nbsp;<a href='" + getRequestUrl(result.getSearchRequest(), target) 
             + "' target='_blank'>Run request</a></td>");
      // Failed sub-queries show code, message and details together in the hit-count column.
      if (result.failed()) {
        out.wl("<td align='right'>" + escapeHtml(result.getSruDiagnostics().getCode()) + ": " + escapeHtml(result.getSruDiagnostics().getMessage())
               + ". " + escapeHtml(result.getSruDiagnostics().getDetails())
               + "</td>");
      }
      else {
        out.wl("<td align='right'>" + result.getHitCount() + "</td>");
      }
      out.wl("<td align='center'>" + getQueryConfidenceLabel(result.getSearchRequest().getQueryTermConfidence()) + "</td>");
      out.wl("</tr>");
    }
    out.wl("</table>");
    out.wb();
    
    // Boolean set-operator results
    //
    if (resultSet.hasKeywordOnlyBooleanResults()) {
      // Written only when the result set reports keyword-only boolean results; getBooleanResults
      // repeats that check.
      out.wl("<table class='resultsTable'><tr><th>Checking set-operator results</th><tr>");
      out.wl("<tr><td>" + getBooleanResults(resultSet) + "</td></tr>");
      out.wl("</table>");
    }

    // Sorting results
    //
    if (resultSet.hasSortedResults()) {
      // Sorting checks are shown only when the set holds sorted results.
      out.wb();
      out.wl("<table class='resultsTable'><tr><th>Checking sorting</th><tr>");
      out.wl("<tr><td>" + getSortedResults(resultSet) + "</td></tr>");
      out.wl("</table>");
    }
    
    // Differing configurations in production and test - only if we did the test on test (or integration ...)
    // and I am running in a realm other than production 
    //
    if (this.targetRepo.getRealm("production") != null && target.getTargetOccurrence("production") == null) {
      // Written only when the repository has a production realm and this target has no production
      // occurrence. The table reports either that production lacks the target or the
      // field-by-field differences between the two configurations.
      out.wb();
      out.wl("<table class='resultsTable'>");
      TargetConfig productionTarget = targetRepo.getTargetByUdbAndRealm(target.getUdb(), "production");
      if (productionTarget == null) {
        out.wl("<tr><th>Could not find this target in production</th><tr>");
      }
      else {
        out.wl("<tr><th colspan='2'>This target has differing configurations on test and production.</th><tr>");
        out.wl("<tr><td colspan='2'>" + getConfigDiffs(target, productionTarget) + "</td></tr>");
      }
      out.wl("</table>");
    }
    
    out.wb();
    
    out.wl("</body>");
    out.wl("</html>");      
  }

  /**
   * Builds a side-by-side table comparing the distinguishing fields of a test and a production
   * configuration by a merge walk over both key sets. Names are paired by compareTo, so the
   * pairing is only correct if both maps return their keys in ascending String order. Example:
   * test keys a, b, d and production keys b, c give a test-only row for a, a paired row for b, a
   * production-only row for c, then a test-only row for d.
   */
  private String getConfigDiffs(TargetConfig config1, TargetConfig config2) {
    StringBuilder str = new StringBuilder("");
    Map<String, String> fields1 = config1.getDistinguishingFields();
    Map<String, String> fields2 = config2.getDistinguishingFields();
    
    Iterator<String> iter1 = fields1.keySet().iterator();
    Iterator<String> iter2 = fields2.keySet().iterator();

    String name1   = "";
    String name2   = "";
    String value1  = "";
    String value2  = "";
    
    str.append("<table width='100%'>");
    str.append("<tr><th colspan='2' width='50%'>Test</th><th colspan='2' width='50%'>Production</th></tr>");
    // A side is done as soon as its iterator has no further key. An empty map is done before the
    // loop starts.
    boolean done1 = false;
    boolean done2 = false;
    if (iter1.hasNext())
      name1 = iter1.next();
    else
      done1 = true;
    if (iter2.hasNext())
      name2 = iter2.next();
    else
      done2 = true;
    
    // The loop runs until both sides are done. Each pass writes one row and advances one or both
    // iterators.
    while (!(done1 && done2)) {
      // Values are looked up only for sides that still hold a name. A done side gets an empty
      // string.
      value1 = done1 ? "" : fields1.get(name1);
      value2 = done2 ? "" : fields2.get(name2);
      // Once one side is exhausted, the remaining names of the other side each get a row with the
      // empty side blank.
      if (done1) {
        str.append("<tr><td>&nbsp;</td><td>&nbsp;</td><td>" + name2 + "</td><td>" + value2 + "</td></tr>");
        if (iter2.hasNext())
          name2 = iter2.next();
        else
          done2 = true;
      }
      else if (done2) {
        str.append("<tr><td>" + name1 + "</td><td>" + value1 + "</td><td>&nbsp;</td><td>&nbsp;</td></tr>");
        if (iter1.hasNext())
          name1 = iter1.next();
        else
          done1 = true;
      }
      else 
        if (name1.compareTo(name2) == 0) {
          // Equal values give a plain row. Differing values, or a null test value, mark both value
          // cells with the diff class and turn spaces into line breaks. String.valueOf prints a
          // null value as "null".
          if (value1 != null && value1.equals(value2)) {
            str.append("<tr><td>" + name1 + "</td><td>" + value1 + "</td><td>" + name2 + "</td><td>" + value2 + "</td></tr>");
          }
          else {
            str.append("<tr><td>" + name1 + "</td><td class='diff'>" + String.valueOf(value1).replace(" ", "<br/>") + "</td><td>" + name2 + "</td><td class='diff'>" + String.valueOf(value2).replace(" ", "<br/>") + "</td></tr>");
          }
          // A matched name advances both iterators.
          if (iter1.hasNext())
            name1 = iter1.next();
          else
            done1 = true;
          if (iter2.hasNext())
            name2 = iter2.next();
          else
            done2 = true;
        }
        else if (name1.compareTo(name2) < 0) {
          // A smaller test name has no production counterpart at this point, so only the test
          // iterator advances.
          str.append("<tr><td class='diff'>" + name1 + "</td><td class='diff'>" + value1 
              + "</td><td>&nbsp;</td><td>&nbsp;</td></tr>");
          if (iter1.hasNext())
            name1 = iter1.next();
          else
            done1 = true;
        }
        else if (name1.compareTo(name2) > 0) {
          // A smaller production name has no test counterpart, so only the production iterator
          // advances.
          str.append("<tr><td>&nbsp;</td><td>&nbsp;</td><td class='diff'>" + name2 + "</td><td class='diff'>" + value2 + "</td></tr>");
        if (iter2.hasNext())
          name2 = iter2.next();
        else
          done2 = true;
        }
    }
    str.append("</table>");
    return str.toString();
  }
  
  
  
  
  /**
   * Returns table cells for a result set's main outcome, used by the failed-targets and
   * status-change pages. Several major results produce two cells. They show a failed icon with
   * every query's hit count when all hit nothing, otherwise a passed icon with the number of
   * queries tried. A single result produces an icon cell and a text cell.
   */
  private String getMajorResult(SruTestResultSet set) {
    StringBuilder str = new StringBuilder("");
    if (set.majorResultsCount() > 1) {
      if (set.allTestsZeroHits()) {
        str.append("<td>&nbsp;" + getFailedImgTag() + "&nbsp;</td>");
        str.append("<td>");
        str.append("Tried multiple queries in attempt to get results from the target<br/>");
        for (SruTestResult result : set.getMajorResults()) {
          str.append("query=" + escapeHtml(result.getQuery()) + ": " + result.getHitCount() + " hits.<br/>");
        }
        str.append("</td>");
      }
      else {
        str.append("<td> " + getPassedImgTag() + " </td><td>Tried multiple queries (" + set.majorResultsCount() + ") in attempt to get results from the target" + "</td>");        
      }
    }
    else {
      SruTestResult result = set.getMajorResult(); 
      // Without a major result only one cell, holding the question icon, is returned, so the row
      // is shorter than usual.
      if (result != null) {
        str.append("<td>&nbsp;" + getResultsImgTag(result) + "&nbsp;</td>");
        // A failed result shows the diagnostic code and message; otherwise its hit count and
        // query.
        if (result.failed()) {
          str.append("<td>" + escapeHtml(result.getSruDiagnostics().getCode()) + ": " + escapeHtml(result.getSruDiagnostics().getMessage()) + "</td>");
        }
        else {
          str.append("<td>" + result.getHitCount() + " hits for query:"  
                 + escapeHtml(result.getQuery()) +
                  "</td>");
        }
      }
      else {
        str.append("<td>&nbsp;" + getQuestionImgTag() + "&nbsp;</td>");
      }
    }
    return str.toString();
  }
  
  
  
  /**
   * Returns five lines joined by line breaks: essential fields, other fields, failed sub-queries,
   * high-confidence zero-hit queries and low-confidence zero-hit queries. All are derived from the
   * major result and the set's sub-results. Without a major result, only a placeholder message is
   * returned.
   */
  private String getSubResultsSummary(SruTestResultSet set) throws IOException {
    StringBuilder str = new StringBuilder("");
    SruTestResult result = set.getMajorResult(); 
    if (result != null) {
     
      // Essential fields
      //
      int importantAdvertisedFields = result.getSupportedFields(ResponseField.IMPORTANCE_HIGH).size();
      // The threshold arguments passed to countAdvertisedFieldsMissing are used as they stand.
      int missingImportantFields = result.countAdvertisedFieldsMissing(ResponseField.IMPORTANCE_HIGH, 1.0);
      // The medium-level missing count with the essential missing ones subtracted. For example, 5
      // missing at medium level with 2 essential gives 3. This value only decides whether the
      // "other missing fields" line gets a warning icon.
      int somewhatImportantMissingFields = result.countAdvertisedFieldsMissing(ResponseField.IMPORTANCE_MEDIUM, 0.2) - missingImportantFields;
      // Any missing essential field makes this line a failure, whatever the record count.
      if (missingImportantFields > 0) {
        str.append(getFailedImgTag());
        str.append(" Missing essential, advertised fields: " + missingImportantFields + " of " + result.getSupportedFields(ResponseField.IMPORTANCE_HIGH).size());
      }
      else {
        // With zero records there is nothing to check fields against, so the line shows "N/A".
        if (result.getRecordCount() == 0) {
          str.append("N/A");
        }
        else {
          str.append(result.getSupportedFields(ResponseField.IMPORTANCE_HIGH).size() > 0 
                     				? getPassedImgTag() + " All of " + importantAdvertisedFields + " essential, advertised fields present." 
                       					: "No essential fields advertised.");
        }
      }
      str.append("<br/>");
            
      // Other fields
      // We use result.getSupportedFields(), which gives us all of the above as well, so make sure
      // to subtract the sets that don't count here.
      int otherAdvertisedFields = result.getSupportedFields().size() - importantAdvertisedFields;
      // All advertised fields minus the essential ones. For example, 12 advertised with 4
      // essential gives 8. The missing count likewise has the essential missing count subtracted
      // from the low-level count.
      int otherMissingFields = result.countAdvertisedFieldsMissing(ResponseField.IMPORTANCE_LOW, 0.1) - missingImportantFields;
      if (otherMissingFields > 0) {
        // A warning icon is added only when fields of medium level beyond the essential ones are
        // missing; otherwise the line has no icon.
        str.append(somewhatImportantMissingFields > 0 ? getWarnImgTag() : "");
        str.append(" Other missing fields: " + otherMissingFields + " of " + otherAdvertisedFields + Utils.newline());
      }
      else {
        if (result.getRecordCount() == 0) {
          str.append("N/A");
        }
        else {
          str.append(otherAdvertisedFields > 0 ? getPassedImgTag() + " All of " + otherAdvertisedFields + " other advertised fields present." : "No other fields advertised.");
        }
      }
      str.append("<br/>");

      // Sub queries
      int subQueries = set.getSubResults(DefaultIndex.SIGNIFICANCE_IMPORTANT).size();
      // The "of" figure counts only sub-results of SIGNIFICANCE_IMPORTANT. The failed count comes
      // from getFailedSubResults with no argument.
      int failedQueries = set.getFailedSubResults().size();
      
      // The high-confidence figures come from the getSubResults and getZeroHitsSubResults
      // overloads called with CONFIDENCE_GOOD and CONFIDENCE_BEST.
      int highConfQueries = set.getSubResults(DefaultIndex.CONFIDENCE_GOOD, DefaultIndex.CONFIDENCE_BEST).size();
      int highConfQueriesZeroHits = set.getZeroHitsSubResults(DefaultIndex.CONFIDENCE_GOOD, DefaultIndex.CONFIDENCE_BEST).size();
      
      // The low-confidence figures use CONFIDENCE_NONE and CONFIDENCE_FAIR.
      int lowConfQueries = set.getSubResults(DefaultIndex.CONFIDENCE_NONE,DefaultIndex.CONFIDENCE_FAIR).size();
      int lowConfQueriesFailed = set.getFailedSubResults(DefaultIndex.CONFIDENCE_NONE, DefaultIndex.CONFIDENCE_FAIR).size();
      int lowConfQueriesZeroHits = set.getZeroHitsSubResults(DefaultIndex.CONFIDENCE_NONE,DefaultIndex.CONFIDENCE_FAIR).size();
      
      if (failedQueries > 0) {
        str.append(getFailedImgTag());
        str.append(" Failed sub-queries: " + failedQueries + " of " + subQueries);
      }
      else {
        str.append(subQueries > 0 ? getPassedImgTag() + " All of " + subQueries + " checked, subsequent queries passed." : "No subsequent queries supported");
      }
      str.append("<br/>");
      // If no high-confidence query exists and none had zero hits, this line stays empty but still
      // ends with a break.
      if (highConfQueriesZeroHits > 0) {
        str.append(getFailedImgTag());
        str.append(" High probability queries with zero hits: " + highConfQueriesZeroHits + " of " + highConfQueries);
      }
      else {
        str.append(highConfQueries > 0 ? getPassedImgTag() + " All of " + highConfQueries + " completed high propability queries returned hits" : "");
      }
      str.append("<br/>");
      if (lowConfQueriesZeroHits > 0) {
        // The completed count excludes failed low-confidence queries. For example, 6 queries with
        // 1 failed and 2 zero-hit ones read "2 of the 5 completed". This line never gets a failure
        // icon.
        str.append(" Low probability queries with zero hits: " + lowConfQueriesZeroHits + " of the " + (lowConfQueries - lowConfQueriesFailed) + " completed.");
      }
      else {
        str.append(lowConfQueries > 0 ? getPassedImgTag() + " All completed low propability queries returned hits" : "");
      }
    }
    else {
      str.append("No primary result found(?)");
    }
    
    return str.toString();
  }
  
  
  /**
   * Chooses one icon for a result. A failed result gets warn when its significance is
   * SIGNIFICANCE_UNCHECKED and failed otherwise. A result with zero hits and confidence above
   * CONFIDENCE_FAIR is also marked failed. A passed result gets passed, and a null result gets
   * question. A result that matches none of these cases gets an img tag with an empty src.
   */
  private String getResultsImgTag(SruTestResult result) {
    StringBuilder imgTag = new StringBuilder ("<img src='");
    if (result != null) {
      if (result.failed()) {
        if (result.getSignificance() == DefaultIndex.SIGNIFICANCE_UNCHECKED)
          imgTag.append(htmlResourcesPath + "warn.png");
        else
          imgTag.append(htmlResourcesPath + "failed.png");
      }
      else if (result.getHitCount() == 0 && result.getQueryTermConfidence() > DefaultIndex.CONFIDENCE_FAIR) {  // No hits w. good confidence is a failure
        // A query expected to match that returns nothing counts as a failure even if the server
        // reported no error.
        imgTag.append(htmlResourcesPath + "failed.png");
      }
      else {
        if (result.passed()) {
          imgTag.append(htmlResourcesPath + "passed.png");
        }
      }
    }
    else {
      // Paths are prefixed with htmlResourcesPath, unlike the legend images, which rely on the
      // copies made by run().
      imgTag.append(htmlResourcesPath + "question.png");
    }
    // All icons are drawn at 15 by 15 pixels.
    imgTag.append("' height='15' width='15'>"); 
    return imgTag.toString();
  }
  
  /**
   * Builds three side-by-side tables from the explain record: response fields with their XPath
   * (plus unchecked fields shown as lacking one), indices with their CQL name, and supported
   * features. Returns an empty string when there is no explain record.
   */
  private String getCapabilities(SruTestResult mainResult) { 
    StringBuilder str = new StringBuilder ("");
    if (mainResult.getExplain() != null) {
      str.append("<table width='100%'><tr><td>");
      str.append("<table class='borderlessTable'>");
      str.append("<tr><th>Fields</th></tr>");
      for (ResponseField field : mainResult.getExplain().getResponseFields()) {
        str.append("<tr><td>" + escapeHtml(field.getName()) + "</td><td>" + escapeHtml(field.getXpath()) + "</td></tr>");
      }
      // Unchecked response fields follow the regular ones in the same table.
      for (ResponseField field : mainResult.getExplain().getCapabilities().getUncheckedResponseFields()) {
        str.append("<tr><td>" + escapeHtml(field.getName()) + "</td><td>" + "XPath missing" + "</td></tr>");
      }    
      
      str.append("</table>");
          
      str.append("</td><td>");
      str.append("<table class='borderlessTable'>");
      str.append("<tr><th>Indices</th></tr>");
      for (Index index : mainResult.getExplain().getIndices()) {
        str.append("<tr><td>" + escapeHtml(index.getTitle()) + "</td><td>" + escapeHtml(index.getCQL()) + "</td></tr>");
      }
      str.append("</table>");
      
      str.append("</td><td>");
      str.append("<table class='borderlessTable'>");
      str.append("<tr><th>Supports</th></tr>");
      for (Support support : mainResult.getExplain().getSupports()) {
        str.append("<tr><td>" + escapeHtml(support.getType()) + "</td><td>" + escapeHtml(support.getSupport()) + "</td></tr>");
      }
      str.append("</table>");
    
      str.append("</td></tr></table>");
    }
    
    return str.toString();
  }

  
  
  /**
   * Writes the navigation table only for HtmlFileOutput, because the Previous and Next links reuse
   * the file's own name. For other outputs nothing is written and dirs is not read. The upward
   * links use paths relative to the run's html directory.
   */
  private void navigationBar(HtmlOutput out) throws IOException {
    if (out instanceof HtmlFileOutput) {
      HtmlFileOutput fout = (HtmlFileOutput) out;
      
      fout.wl("<table class='navigationTable'>");
      fout.wl(" <tr>");
      // Three levels up reach all sites, two levels reach this site's servers, and one level
      // reaches this site's test runs.
      fout.wl(" <td valign='middle'><a class='navigationLinkSmall' href='../../..'>All Sites</a>" +
                                 "<br/><a class='navigationLinkSmall' href='../..'>Servers, this Site</a>" + 
                                 "<br/><a class='navigationLinkSmall' href='../'>Test Runs, this Site</a>" + 
                                 "<br/></td>");
      fout.wl(" <td valign='middle' align='center'><a class='navigationLink' href='index.html'>Main Statistics</a></td>");
      fout.wl(" <td valign='middle' align='center'><a class='navigationLink' href='failedtargets.html'>Failed Targets</a></td>");
      fout.wl(" <td valign='middle' align='center'><a class='navigationLink' href='statusChanges.html'>Status Changes</a></td>");    
      fout.wl(" <td valign='middle' align='center'><a class='navigationLink' href='alltargets.html'>All Targets</a></td>");
      fout.w (" <td align='right' style='border: none; font-size: 85%;' >" 
                            + targetRepo.getTestUrl() + "<br/>"
                            + "Tested on: " + targetRepo.getRunDate() + "<br/>");
      // An empty directory name drops the link. The name is joined directly to the file name, so
      // it must carry its own trailing separator for the link to resolve.
      if (dirs.getPreviousHtmlDirectoryName().length() > 0) {
        fout.w("<a class='navigationLink' href='../" + dirs.getPreviousHtmlDirectoryName() + fout.getFileName() + "'>Previous</a>");
      }
      if (dirs.getNextHtmlDirectoryName().length() > 0) {
        fout.w("&nbsp;&nbsp;&nbsp;<a class='navigationLink' href='../" + dirs.getNextHtmlDirectoryName() + fout.getFileName() + "'>Next</a>");
      }
      fout.wl("</td>");
      fout.wl(" </tr>");
      fout.wl("</table>");    
      
      fout.wb();
      fout.wb();
      fout.wb();
    }
  }
  
  
  /**
   * Writes the head element with the stylesheet from htmlResourcesPath and the given title.
   */
  private void htmlHeader(HtmlOutput out, String title) throws IOException {
    out.wl("<head>");
    out.wl(" <link rel='stylesheet' type='text/css' href='" + htmlResourcesPath + "results.css' />");
    // The refresh interval is 2 seconds, so open pages keep reloading while a test is in progress.
    if (testInProgress) {
      out.wl(" <meta http-equiv=\"refresh\" content=\"2\">");
    }
    out.wl(" <title>" + title + "</title>"); 
    out.wl("</head>");    
  }
  
  
  /**
   * Returns one linked line per earlier run that contains the target: the run date and that run's
   * main-result icon, linking to the target page in the run's dated folder. Lines follow the
   * iteration order of earlierRuns.
   */
  private String getHistory(String udb, String realm) {
    StringBuilder str = new StringBuilder("");
    for (Map.Entry<String, TargetCache> cacheEntry : earlierRuns.entrySet()) {
      TargetCache cache = cacheEntry.getValue();
      // Runs without the target add no line and are only logged at debug level, so the column can
      // be empty.
      TargetConfig target = cache.getTargetByUdbAndRealm(udb, realm);
      if (target != null) {
        SruTestResultSet resultSet = new SruTestResultSet(target.getTestResults(realm));
        SruTestResult mainTest = resultSet.getMajorResult();
        str.append("<a href='../" + Utils.getDatedFolder(cache.getRunDate()) + "/" + getTargetFileName(target.getUdb()) + "'>");
        str.append(cache.getRunDate() + " " + getResultsImgTag(mainTest));
        str.append("</a>");
        str.append("<br/>");
      }
      else
        logger.debug("Could not find target with UDB " + udb + " in realm " + realm);
    }
    return (str.toString());
  }
  
  
  /**
   * Shows the keyword AND, NOT and OR queries around the major query as a hit-count table. AND or
   * NOT results with more hits than the major query, and an OR result with fewer, get a warning
   * icon. For example, with 100 major hits, an AND result of 120 or an OR result of 80 is flagged.
   */
  private String getBooleanResults(SruTestResultSet set) {
    StringBuilder str = new StringBuilder("");
    if (set.hasKeywordOnlyBooleanResults()) {
      // The slots hold AND, NOT, major and OR in that order. The major result in slot 2 is the
      // reference for every comparison and is read without a null check.
      SruTestResult results[] = new SruTestResult[4];
      results[0] = set.getKeywordANDResult();
      results[1] = set.getKeywordNOTResult();
      results[2] = set.getMajorResult();
      results[3] = set.getKeywordORResult();
      str.append("<table class='borderlessTable'>");
      str.append("<tr><th>Hits</th><th>Query</th></tr>");
      if (results[0] != null) {
        str.append("<tr><td align='right'>" + results[0].getHitCount() + "</td>" + "<td>&nbsp;" + escapeHtml(results[0].getQuery()));
        if (results[0].getHitCount() > results[2].getHitCount())
          str.append("&nbsp;" + getWarnImgTag() + "&nbsp;");
        str.append("</td></tr>");
      }
      if (results[1] != null) {
        str.append("<tr><td align='right'>" + results[1].getHitCount() + "</td>" + "<td>&nbsp;" + escapeHtml(results[1].getQuery()));
        if (results[1].getHitCount() > results[2].getHitCount())
          str.append("&nbsp;" + getWarnImgTag() + "&nbsp;");
        str.append("</td></tr>");
      }

      // The major row is always written and never flagged, since it is the baseline.
      str.append("<tr><td align='right'>" + results[2].getHitCount() + "</td>" + "<td>&nbsp;" + escapeHtml(results[2].getQuery()) + "</td></tr>");

      if (results[3] != null) {
        str.append("<tr><td align='right'>" + results[3].getHitCount() + "</td>" + "<td>&nbsp;" + escapeHtml(results[3].getQuery()));
        if (results[3].getHitCount() < results[2].getHitCount())
          str.append("&nbsp;" + getWarnImgTag() + "&nbsp;");
        str.append("</td></tr>");
      }
      str.append("</table>");
    }         
    return str.toString();
  }
  
  
  /**
   * For each sort result, writes the sort field name followed by that field's returned values, one
   * per line, so the order of the values can be checked by eye.
   */
  private String getSortedResults(SruTestResultSet resultSet) {
    StringBuilder str = new StringBuilder("");
    for (SruTestResult result : resultSet.getSortResults()) {
      // Results without a sort field name add nothing to the output and are logged as errors.
      if (result.getSortByFieldName() != null) {
        str.append(escapeHtml(result.getSortByFieldName()) + ":");
        for (String content : result.getContent(result.getSortByFieldName())) {
          str.append("<br/>&nbsp;&nbsp;" + escapeHtml(content));
        }
        str.append("<br/>");
      }
      else {
        logger.error("Thought we had a sortby result, but could not find sortby field name");
      }
    }
    return str.toString();
  }
  
  
  /**
   * Maps confidence values 0 to 4 to labels. Any other value, such as -1 or 5, yields "UNKNOWN".
   */
  private String getQueryConfidenceLabel(int confidence) {
    String label = "UNKNOWN";
    switch (confidence) {
      case 0:
        label = "0 - None";
        break;
      case 1:
        label = "1 - Poor";
        break;
      case 2:
        label = "2 - Fair";
        break;
      case 3:
        label = "3 - Good";
        break;
      case 4:
        label = "4 - Best";
        break;
    }
    return label;
  }

  /**
   * Replaces the five HTML-special characters with entities and copies everything else unchanged.
   * For example, a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;.
   */
  private static String escapeHtml(Object value) {
    // String.valueOf accepts any object and turns null into the text "null" instead of failing.
    String text = String.valueOf(value);
    StringBuilder escaped = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&':  escaped.append("&amp;");  break;
        case '<':  escaped.append("&lt;");   break;
        case '>':  escaped.append("&gt;");   break;
        case '"':  escaped.append("&quot;"); break;
        case '\'': escaped.append("&#39;");  break;
        default:   escaped.append(c);
      }
    }
    return escaped.toString();
  }
} // eof class
