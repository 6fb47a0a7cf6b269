package com.evrovio.ninjatest.mp.explain;

import com.evrovio.ninjatest.mp.SruTestResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for handling CQL anywhere searches. Rather than pulling terms from a
 * specific response field, the terms are the queries of main responses that
 * are passed in.
 */
public class AnywhereIndex extends DefaultIndex {
	/**
	 * Queries from main responses, kept apart from termsFromResponse, so the inherited
	 * streamToXmlFile does not write them.
	 */
	protected List<String> termsFromMain = new ArrayList<String>();

	public AnywhereIndex() {
	}

	public AnywhereIndex(String title, String prefix, String name) {
		super(title, prefix, name);
	}

	/**
	 * Appends rather than replaces: each call adds one query, and duplicates are kept.
	 */
	public void setTerms(SruTestResult mainResponse) {
		this.termsFromMain.add(mainResponse.getQuery());
	}

	/**
	 * No default terms here: the list stays empty until setTerms has been called.
	 */
	public List<String> getTerms() {
		return this.termsFromMain;
	}

	/**
	 * The terms are queries taken from other responses, so we'll classify
	 * this as a good one.
	 */
	public int getTermConfidence() {
		return CONFIDENCE_GOOD;
	}

	/**
	 * The inherited setTerms(SruTestResult) calls this, so this class must keep its own setTerms
	 * override.
	 */
	public String getCorrespondingFieldName() {
		throw new UnsupportedOperationException(
				"No particular field associated with the anywhere index.");
	}
}
