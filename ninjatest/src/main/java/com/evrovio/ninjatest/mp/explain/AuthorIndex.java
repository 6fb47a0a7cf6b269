package com.evrovio.ninjatest.mp.explain;

/**
 * Class for handling the specifics of the Author index.
 */
public class AuthorIndex extends DefaultIndex {

	public AuthorIndex() {
	}

	public AuthorIndex(String title, String prefix, String name) {
		super(title, prefix, name);
	}

	/**
	 * If we haven't managed to pull in any author terms from the front page
	 * response, we might have a problem. Author names are tricky. Nonetheless
	 * it is a really valuable index to have an author index, and one that is
	 * also usually fairly straightforward to get searches to function OK
	 * against. For now we'll return fair confidence if there isn't any good
	 * search terms in the terms list, and best otherwise.
	 */
	public int getTermConfidence() {
		if (termsFromResponse.size() == 0) {
			return CONFIDENCE_FAIR;
		} else {
			return CONFIDENCE_BEST;
		}
	}

	/**
	 * Splits on semicolons, commas and spaces and returns the first usable
	 * word.
	 * 
	 * @param term
	 */
	public String normalizeTerm(String term) {
		// For example "Smith, John" gives "smith". Tokens of two letters or fewer, such as
		// initials, are skipped.
		return super.normalizeTerm(term, ";, ", 1);
	}

	public String getFirstDefaultTerm() {
		return "smith";
	}

	public String getSecondDefaultTerm() {
		return "john";
	}

}
