package com.evrovio.ninjatest.mp.explain;

import java.util.StringTokenizer;

/**
 * Class for handling the specifics of indices for bibliographic identifiers like
 * ISBNs and ISSNs.
 */
public class IdentifierIndex extends DefaultIndex {

	public IdentifierIndex() {
	}

	public IdentifierIndex(String title, String prefix, String name) {
		super(title, prefix, name);
	}

	/**
	 * Extract probable valid values for an issn/isbn
	 * 
	 * @param term
	 */
	public String normalizeTerm(String term) {
		String normalizedTerm = "";
		StringTokenizer tokenizer = new StringTokenizer(term, "; ");
		if (tokenizer.hasMoreTokens()) {
			normalizedTerm = tokenizer.nextToken().toLowerCase();
		}
		return normalizedTerm.trim();
	}

	/**
	 * If the response front page delivered any terms, we have a best. If not
	 * it's a poor.
	 */
	public int getTermConfidence() {
		if (termsFromResponse.size() == 0) {
			return CONFIDENCE_POOR;
		} else {
			return CONFIDENCE_BEST;
		}
	}

	public String getFirstDefaultTerm() {
		// Only the names "issn" and "isbn" have real defaults; any other name gives "undefined".
		if (name.equals("issn")) {
			return "10219749";
		} else if (name.equals("isbn")) {
			return "9211007607";
		} else {
			return "undefined";
		}
	}

	public String getSecondDefaultTerm() {
		if (name.equals("issn")) {
			return "14690268";
		} else if (name.equals("isbn")) {
			return "0517884410";
		} else {
			return "undefined";
		}
	}
}
