package com.evrovio.ninjatest.sp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrovio.ninjatest.StandInTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Service Proxy batch test and its report from the export.
 */
public class TestTargetsViaSpTest extends StandInTest {
	@ClassRule
	public static TemporaryFolder output = new TemporaryFolder();
	private static File run;

	@BeforeClass
	public static void runSpTest() throws Exception {
		TestTargetsViaSp.main(new String[] {"-b", base, "-t", base.replace("localhost", "127.0.0.1"), "-a", "demo", "-i", "test", "-o", output.getRoot().getPath(),
				"-d", "target/classes"});
		// Pages land below demo/test, the -a and -i values, in its single dated run folder.
		run = runFolder(new File(output.getRoot(), "demo/test"));
	}

	@Test
	public void testsOneRealmAndCoversTheOther() throws Exception {
		assertTrue(read(run, "export/test-results.xml").contains("<recordUri>http://127.0.0.1:"));
		assertTrue(new File(run, "R-test.html").isFile());
		assertFalse(new File(run, "R-other.html").exists());
		assertTrue(new File(run, "z3950_example_org_210_goodbooks.html").isFile());
		assertTrue(read(run, "z3950_example_org_210_empty_.html").contains("Empty Shelf"));
		assertTrue(read(run, "index.html").contains("tested 5 target configurations in 1 realms"));
		assertTrue(read(run, "allrealms.html").contains("<td>Covered</td>"));
		assertTrue(read(run, "testedrealms.html").contains("City Library"));
		String failed = read(run, "failedtargets.html");
		assertTrue(failed.contains("1: Authentication failed at the target"));
		assertTrue(failed.contains("1: The database is unavailable"));
		assertFalse(failed.contains("Good Books"));
	}

	@Test
	public void reportIsRewrittenFromTheExport() throws Exception {
		for (String page : new String[] {"index.html", "R-test.html", "z3950_example_org_210_locked.html"}) {
			// Deleting these pages first shows that RunSpReport writes them again rather than
			// leaving the earlier files in place.
			new File(run, page).delete();
		}
		RunSpReport.main(new String[] {"-x", new File(run, "export/test-results.xml").getPath(), "-o", run.getPath(), "-r", "target/classes"});
		assertTrue(read(run, "index.html").contains("tested 5 target configurations in 1 realms"));
		assertTrue(read(run, "R-test.html").contains("Authentication failed at the target"));
		assertTrue(read(run, "z3950_example_org_210_locked.html").contains("Client_Error"));

		File noState = tmp.newFolder();
		new File(noState, "export").mkdirs();
		// With every Client_Idle state removed from the export, the rebuilt goodbooks page must
		// show warn.png.
		Files.write(new File(noState, "export/test-results.xml").toPath(), read(run, "export/test-results.xml")
				.replace("<state>Client_Idle</state>", "").getBytes(StandardCharsets.UTF_8));
		RunSpReport.main(new String[] {"-x", new File(noState, "export/test-results.xml").getPath(), "-o", noState.getPath(), "-r", "target/classes"});
		assertTrue(read(noState, "z3950_example_org_210_goodbooks.html").contains("warn.png"));
	}
}
