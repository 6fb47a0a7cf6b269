/*
 * Loads realm test from the StandInServer through Torus2DataAccess into a TargetCache. It tests
 * targets through MetaproxyClient and MetaproxyTargetTester, then checks which UDBs each filter in
 * Filters matches. The first test runs every target of the realm once and expects a fixed set per
 * filter. The second makes the Explain fetch and the parsing of a search answer fail, and checks
 * how the filters then treat the target.
 */
package com.evrovio.ninjatest.mp.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evrovio.ninjatest.StandInTest;
import com.evrovio.ninjatest.TargetCache;
import com.evrovio.ninjatest.TargetConfig;
import com.evrovio.ninjatest.data.DataAccessException;
import com.evrovio.ninjatest.data.Torus2DataAccess;
import com.evrovio.ninjatest.mp.MetaproxyClient;
import com.evrovio.ninjatest.mp.MetaproxyTargetTester;
import com.evrovio.ninjatest.mp.SearchRequest;
import com.evrovio.ninjatest.mp.SruTestResult;
import com.evrovio.ninjatest.mp.UrlBuilderFactory;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Test;

/**
 * The filters that sort targets into the report's sections, on results from real test runs
 * against the stand-in, and the error path of an answer that is not SRU.
 */
public class FiltersTest extends StandInTest {

	private TargetCache loadRealm() throws DataAccessException {
		Torus2DataAccess torus = new Torus2DataAccess(base, "");
		TargetCache cache = new TargetCache(torus);
		// Both loads use the same Torus2DataAccess that the cache was built with.
		cache.loadRealm(torus, "test");
		cache.loadTargets(torus);
		return cache;
	}

	/** Which of the realm's targets (by UDB) each filter matches. */
	private Map<String, Set<String>> matches(TargetCache cache, TargetFilter... filters) {
		// Entries are keyed by the filter's simple class name, so results are looked up by names
		// such as FailedMajor. Two filters of one class would share a key, and the later one would
		// overwrite the earlier.
		Map<String, Set<String>> matches = new TreeMap<String, Set<String>>();
		for (TargetFilter filter : filters) {
			Set<String> udbs = new TreeSet<String>();
			for (TargetConfig target : cache.getTargetConfigsByRealm("test")) {
				if (filter.metBy(target, "test", cache)) {
					udbs.add(target.getUdb());
				}
			}
			matches.put(filter.getClass().getSimpleName(), udbs);
		}
		return matches;
	}

	private static Set<String> udbs(String... udbs) {
		return new TreeSet<String>(Arrays.asList(udbs));
	}

	@Test
	public void eachTestedTargetLandsInItsSection() throws Exception {
		TargetCache cache = loadRealm();
		for (TargetConfig target : cache.getTargetConfigsByRealm("test")) {
			MetaproxyClient client = new MetaproxyClient(new DefaultHttpClient(),
					UrlBuilderFactory.getUrlBuilderRealmAndUdb(base, base, "test", null));
			// The filters below see the results through the same cache, so testing a target must
			// leave its results on that cached TargetConfig.
			new MetaproxyTargetTester(client, target).testTarget(1);
		}
		Map<String, Set<String>> matches = matches(cache, Filters.FailedMajor, Filters.FailedAccess, Filters.ZeroHitsMajor,
				Filters.SecondaryErrors, Filters.PassedAllEssentials, Filters.NoResultsCollected);
		// locked-journals is expected both here and under FailedAccess, so the sets may overlap.
		// NoResultsCollected is empty once every target has been tested.
		assertEquals(udbs("broken-catalog", "locked-journals"), matches.get("FailedMajor"));
		assertEquals(udbs("locked-journals"), matches.get("FailedAccess"));
		assertEquals(udbs("empty-shelf"), matches.get("ZeroHitsMajor"));
		assertEquals(udbs("partial-index"), matches.get("SecondaryErrors"));
		assertEquals(udbs("good-books"), matches.get("PassedAllEssentials"));
		assertEquals(udbs(), matches.get("NoResultsCollected"));
	}

	@Test
	public void answersThatAreNotSruLeaveNoResults() throws Exception {
		TargetCache cache = loadRealm();
		TargetConfig target = cache.getTargetByUdbAndRealm("good-books", "test");
		// Under /toroid/ the stand-in knows no such record and answers 404 in plain text.
		MetaproxyClient client = new MetaproxyClient(new DefaultHttpClient(),
				UrlBuilderFactory.getUrlBuilderRealmAndUdb(base + "toroid/", base + "toroid/", "test", null));
		try {
			// The constructor itself fetches Explain, so the 404 shows up as DataAccessException
			// before any search.
			new MetaproxyTargetTester(client, target);
			fail("Explain should not be found");
		} catch (DataAccessException expected) {
			assertTrue(expected.getMessage().startsWith("Error retrieving target Explain record"));
		}
		SruTestResult notXml = new MetaproxyTargetTester(new MetaproxyClient(new DefaultHttpClient(),
				UrlBuilderFactory.getUrlBuilderRealmAndUdb(base, base, "test", null)), target)
				.getResults(new SearchRequest("good-books"), "Service unavailable");
		assertTrue(notXml.getException().startsWith("Error parsing DOM from SRU response [Service unavailable]"));
		// Such a result is neither passed nor failed. The target then has to match
		// NoResultsCollected and not FailedMajor.
		assertFalse(notXml.passed() || notXml.failed());
		assertTrue(Filters.NoResultsCollected.metBy(target, "test", cache));
		assertFalse(Filters.FailedMajor.metBy(target, "test", cache));
	}
}
