/*
 * Builds SearchRequest objects from SearchCriterion terms and compares getQuery with exact
 * URL-encoded CQL strings, along with the checks on query type.
 */
package com.evrovio.ninjatest.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrovio.ninjatest.mp.explain.IndexFactory;

import org.junit.Test;

/**
 * The CQL that SearchRequest and SearchCriterion build, as Metaproxy receives it.
 */
public class SearchRequestTest {

	@Test
	public void buildsUrlEncodedCql() {
		SearchRequest request = new SearchRequest("good-books");
		request.setCriteria("and", new SearchCriterion("solar energy"),
				new SearchCriterion(IndexFactory.getIndex("title", "dc", "title"), "=", "The Art, of War"));
		request.setSorting("dc.date");
		// The operator given as "and" comes out as AND, and spaces become +. The title term keeps
		// only "art": the article, the comma and the words after it are dropped, and the rest is
		// quoted as %22.
		assertEquals("solar+energy+AND+dc.title=%22art%22+sortBy+dc.date", request.getQuery());
		assertTrue(request.isANDQuery());
		assertFalse(request.isKeywordOnlyQuery());

		request.setSorting(null);
		request.setCriteria("AND", new SearchCriterion("water"));
		// addCriterion joins with the operator set last. The relation is passed already encoded as
		// %3E, and the date term is cut down to its year.
		request.addCriterion(new SearchCriterion(IndexFactory.getIndex("date", "dc", "date"), "%3E", "c1998."));
		assertEquals("water+AND+dc.date%3E%221998%22", request.getQuery());

		request.setCriteria("OR", new SearchCriterion(IndexFactory.getIndex("issn", "bath", "issn"), "=", "1234-5678; print"),
				new SearchCriterion(IndexFactory.getIndex("subject", "dc", "subject"), "=", "*Water supply (120)"));
		// The ISSN keeps only the part before the semicolon. The subject loses its asterisk and
		// parenthesis and is lowercased.
		assertEquals("bath.issn=%221234-5678%22+OR+dc.subject=%22water+supply%22", request.getQuery());

		// A single criterion gives a bare term, which is not a boolean query.
		request.setCriterion(new SearchCriterion("agua"));
		assertEquals("agua", request.getQuery());
		assertFalse(request.isBooleanQuery());
	}
}
