/*
 * A DefaultIndex variant that always reports CONFIDENCE_GOOD, passes terms through unchanged, and
 * supplies "1" and "0" as its first and second default terms.
 */
package com.evrovio.ninjatest.mp.explain;

public class LimiterIndex extends DefaultIndex {
	
	public LimiterIndex(){
		super();
	}
	public LimiterIndex(String title, String prefix, String name) {
		super(title, prefix, name);
	}
	
	
	public int getTermConfidence() { return CONFIDENCE_GOOD; }

	
	public String normalizeTerm(String term) {
		return term;
	}

	@Override
	public String getFirstDefaultTerm() {
		return "1";
	}

	@Override
	public String getSecondDefaultTerm() {
		return "0";
	}




}
