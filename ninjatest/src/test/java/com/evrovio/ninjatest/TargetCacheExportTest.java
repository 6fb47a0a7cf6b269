/*
 * Builds a TargetCache by hand with run settings, a realm with credentials and one target carrying
 * an SRU result and a plain test result. It exports the cache to an XML file and reads that file
 * back with XmlImporter. The assertions then check field by field that the import restores what
 * the export wrote, including escaped record text, Explain capabilities and the CQL query string.
 * The Torus2DataAccess base URL is expected back as the start of the target's record URI.
 */
package com.evrovio.ninjatest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrovio.ninjatest.data.Torus2DataAccess;
import com.evrovio.ninjatest.mp.ResultRecord;
import com.evrovio.ninjatest.mp.SearchCriterion;
import com.evrovio.ninjatest.mp.SearchRequest;
import com.evrovio.ninjatest.mp.SruTestResult;
import com.evrovio.ninjatest.mp.explain.Capabilities;
import com.evrovio.ninjatest.mp.explain.Index;
import com.evrovio.ninjatest.mp.explain.IndexFactory;
import com.evrovio.ninjatest.mp.explain.ResponseField;
import com.evrovio.ninjatest.mp.explain.Support;
import com.evrovio.ninjatest.mp.explain.TargetExplain;
import com.evrovio.ninjatest.utils.Credentials;
import com.evrovio.ninjatest.utils.XmlUtils;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The export and its import are the path that both report programs rest on.
 */
public class TargetCacheExportTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void importGivesBackWhatWasExported() throws Exception {
		Torus2DataAccess dao = new Torus2DataAccess("http://torus.example/", "");
		TargetCache cache = new TargetCache(dao);
		// The run date is set as text, and getRunDate must give it back unchanged after import.
		cache.setDate("2026/12/01 10:30:00");
		cache.setTestUrl("http://sru.example/");
		// Selector, user name and password are set on the cache itself, apart from the realm's
		// credentials, and each is checked on its own after import.
		cache.setTargetSelector(TargetCache.SELECTOR_USER_ACCOUNT);
		cache.setRealmUserUserName("cityuser");
		cache.setRealmUserPassword("citypass");
		Realm realm = new Realm("City Library", "test");
		Credentials creds = new Credentials();
		creds.setName("City Library user");
		creds.setUsername("cityuser");
		creds.setPassword("citypass");
		realm.setCredentials(creds);
		cache.addRealm(realm);
		// The target is read from a record element of layer fields. Its realm value and id both
		// appear in the record URI asserted below.
		TargetConfig target = new TargetConfig(XmlUtils.docFromString("<record><layer><id>t1</id><displayName>Good Books</displayName>"
				+ "<realm>searchable.test</realm><udb>good-books</udb><zurl>z.example:210/good</zurl></layer></record>").getDocumentElement(), dao);
		cache.addTarget(target);

		SearchRequest request = new SearchRequest("good-books", 1);
		request.setMaximumRecords(10);
		// A keyword and an indexed term are joined by AND and sorted by dc.date. The expected
		// query shows the term quoted as %22ocean%22 and the sortBy clause last.
		request.setCriteria("AND", new SearchCriterion("water"), new SearchCriterion(IndexFactory.getIndex("title", "dc", "title"), "=", "ocean"));
		request.setSorting("dc.date");
		request.timeStamp();
		SruTestResult result = new SruTestResult(request);
		result.setFailed(true);
		// Hits given as -1 must come back as the number -1, and failed must stay true even though
		// a diagnostic is also set.
		result.setHits("-1");
		result.setDiagnostic(new SruDiagnostics("info:srw/diagnostic/1/16", "Unsupported index", "dc.title"));
		ResultRecord record = new ResultRecord();
		// The ampersand and angle brackets check that record content is escaped on export and
		// unescaped on import, so the value comes back exactly.
		record.addFieldContent("title", "Ocean water & <deserts>");
		result.addRecord(record);
		// One index, one response field and two supports. The or and daterange start supports are
		// what isOrSupported and dateRangeStartSupported must report after import.
		Capabilities capabilities = new Capabilities(Arrays.<Index>asList(IndexFactory.getIndex("date", "dc", "date")),
				Arrays.asList(new ResponseField("title")), Arrays.asList(new Support("boolean", "or"), new Support("daterange", "start")));
		result.setExplain(new TargetExplain("good-books", "Good Books", capabilities));
		// Two results go under the same realm key, the SRU result and then a plain TestResult. The
		// assertions read them back as get(0) and get(1), so both must be kept in this order.
		target.setTestResult("test", result);
		target.setTestResult("test", new TestResult("ocean"));

		cache.exportToFile(tmp.getRoot().getPath(), "export.xml", "xml");
		// XmlImporter reads the same export.xml that exportToFile wrote into the temporary folder.
		TargetCache imported = new XmlImporter().run(new File(tmp.getRoot(), "export.xml").getPath());

		assertEquals("2026/12/01 10:30:00", imported.getRunDate());
		assertEquals(TargetCache.SELECTOR_USER_ACCOUNT, imported.getTargetSelector());
		assertEquals("cityuser", imported.getRealmUserUserName());
		assertEquals("citypass", imported.getRealmUserPassword());
		assertEquals("City Library", imported.getRealm("test").getDisplayName());
		assertEquals("citypass", imported.getRealm("test").getUserAccount().getPassword());
		// The target is looked up by UDB and realm key, so the export must keep both.
		TargetConfig importedTarget = imported.getTargetByUdbAndRealm("good-books", "test");
		assertEquals("http://torus.example/torus2/searchable.test/records/t1/?layers=final",
				importedTarget.getTargetOccurrence("test").getRecordUri());
		SruTestResult back = (SruTestResult) importedTarget.getTestResults("test").get(0);
		assertEquals(request.getQuery(), back.getSearchRequest().getQuery());
		assertEquals("water+AND+dc.title=%22ocean%22+sortBy+dc.date", back.getSearchRequest().getQuery());
		assertEquals(10, back.getSearchRequest().getMaximumRecords());
		assertTrue(back.failed());
		assertEquals(-1L, (long) back.getHitCount());
		assertEquals("info:srw/diagnostic/1/16", back.getDiagnosticCode());
		assertEquals("dc.title", back.getSruDiagnostics().getDetails());
		assertEquals(Arrays.asList("Ocean water & <deserts>"), back.getContent("title"));
		assertEquals("Good Books", back.getExplain().getTitle());
		assertEquals("dc.date", back.getExplain().getIndices().get(0).getCQL());
		assertEquals(Arrays.asList(new ResponseField("title")), back.getSupportedFields());
		assertTrue(back.getExplain().isOrSupported());
		assertTrue(back.getExplain().dateRangeStartSupported());
		assertEquals("ocean", importedTarget.getTestResults("test").get(1).getQuery());
	}
}
