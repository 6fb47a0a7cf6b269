/*
 * Runs the TestTargetsViaMp batch program against the StandInServer and checks the report files
 * written to a dated run folder under the realm's folder. A run by realm checks which targets land
 * in each section of the failed targets page and the counts on the index page. A run with a user
 * account checks that the account reaches the request URLs. A third test copies one run's export
 * twice with later dates and changed hits. It then rebuilds the latest report with RunMpTestReport
 * and checks the links and status changes across all three runs.
 */
package com.evrovio.ninjatest.mp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrovio.ninjatest.StandInTest;
import com.evrovio.ninjatest.utils.Utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The batch test by realm and by realm user, and the report from an export.
 */
public class TestTargetsViaMpTest extends StandInTest {

	private File runByRealm(File out) throws Exception {
		// Every service option, -b, -t and -e, points at the one StandInServer.
		TestTargetsViaMp.main(new String[] {"-b", base, "-t", base, "-e", base, "-r", "test", "-o", out.getPath(), "-d", "target/classes"});
		// The run folder must be the only folder below out/test, the folder named after the realm.
		return runFolder(new File(out, "test"));
	}

	@Test
	public void realmRunSortsTargetsIntoTheReportSections() throws Exception {
		File run = runByRealm(tmp.newFolder());
		assertTrue(new File(run, "export/sru-test-results.xml").isFile());
		for (String page : new String[] {"alltargets.html", "statusChanges.html", "good-books.html", "locked-journals.html",
				"broken-catalog.html", "empty-shelf.html", "partial-index.html", "results.css", "failed.png"}) {
			assertTrue(page, new File(run, page).isFile());
		}
		// Splitting at each section anchor leaves the text before the first anchor in sections[0],
		// so sections[1] to [4] are sections 1 to 4 in page order.
		String[] sections = read(run, "failedtargets.html").split("<a name='section");
		assertTrue(sections[1].contains("[broken-catalog]") && !sections[1].contains("[locked-journals]"));
		assertTrue(sections[2].contains("[locked-journals]") && sections[2].contains("Authentication failed"));
		assertTrue(sections[3].contains("[empty-shelf]"));
		assertTrue(sections[4].contains("[partial-index]") && !sections[4].contains("[good-books]"));
		String index = read(run, "index.html");
		// Each of the four section links must show a count of 1, and the green-styled cell must
		// also read 1.
		assertTrue(index.contains("failedtargets.html#section1'>1</a>"));
		assertTrue(index.contains("failedtargets.html#section2'>1</a>"));
		assertTrue(index.contains("failedtargets.html#section3'>1</a>"));
		assertTrue(index.contains("failedtargets.html#section4'>1</a>"));
		assertTrue(index.contains("color:green; font-weight:bolder;'>1</td>"));
		assertTrue(read(run, "good-books.html").contains("water NOT ocean"));
	}

	@Test
	public void accountRunSendsTheAccountToMetaproxy() throws Exception {
		File out = tmp.newFolder();
		TestTargetsViaMp.main(new String[] {"-b", base, "-t", base, "-e", base, "-u", "cityuser/citypass", "-o", out.getPath(), "-d", "target/classes"});
		File run = runFolder(new File(out, "test"));
		String page = read(run, "good-books.html");
		assertTrue(page.contains("3 hits for water"));
		assertTrue(page.contains("IR-Explain---1?version=1.1&x-username=cityuser&x-password=citypass"));
	}

	/** A copy of the first run's export, dated later, with other hits for good-books. */
	private File copyRun(File first, String firstDate, String date, String goodBooksHits) throws Exception {
		// getDatedFolder gives the folder name for the new date, so the copy sits beside the first
		// run.
		File run = new File(first.getParentFile(), Utils.getDatedFolder(date));
		new File(run, "export").mkdirs();
		// Only the first <hits>3</hits> is replaced, which this test takes to be the good-books
		// count. Every occurrence of the first run's date is replaced.
		Files.write(new File(run, "export/sru-test-results.xml").toPath(), read(first, "export/sru-test-results.xml")
				.replace(firstDate, date).replaceFirst("<hits>3</hits>", "<hits>" + goodBooksHits + "</hits>").getBytes(StandardCharsets.UTF_8));
		return run;
	}

	@Test
	public void reportFromExportShowsTheEarlierRuns() throws Exception {
		File first = runByRealm(tmp.newFolder());
		// The greedy leading .* picks the last date element with ty="info". Without a match, the
		// whole export text would come back unchanged.
		String firstDate = read(first, "export/sru-test-results.xml").replaceAll("(?s).*<date ty=\"info\">([^<]*)</date>.*", "$1");
		// One run in the midnight hour and one later that day: their folders must sort in time order.
		File middle = copyRun(first, firstDate, "2099/01/02 00:30:00", "5");
		// Both copies get later hit counts, 5 for the middle copy and 0 for this one.
		File later = copyRun(first, firstDate, "2099/01/02 09:00:00", "0");

		// Only the latest export is named. The earlier runs must be found as sibling folders, as
		// the Previous and Next links and the link back to the first run show.
		RunMpTestReport.main(new String[] {"-r", "test", "-x", new File(later, "export/sru-test-results.xml").getPath(), "-d", "target/classes"});

		assertTrue(read(later, "alltargets.html").contains("<a href='../" + first.getName() + "/good-books.html'>" + firstDate));
		String statusChanges = read(later, "statusChanges.html");
		// Each run's good-books count appears as a status change row: 0 for the latest, 5 for the
		// middle run and 3 for the first.
		assertTrue(statusChanges.contains("<td>0 hits for query:water</td>"));
		assertTrue(statusChanges.contains("<td>5 hits for query:water</td>"));
		assertTrue(statusChanges.contains("<td>3 hits for query:water</td>"));
		assertTrue(read(later, "index.html").contains("href='../" + middle.getName() + "/index.html'>Previous"));
		assertTrue(read(middle, "failedtargets.html").contains("href='../" + later.getName() + "/failedtargets.html'>Next"));
		// The first run has no earlier folder, so its index page has no Previous link.
		assertFalse(read(first, "index.html").contains(">Previous<"));
	}
}
