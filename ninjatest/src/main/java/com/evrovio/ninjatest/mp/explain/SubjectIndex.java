package com.evrovio.ninjatest.mp.explain;

public class SubjectIndex extends DefaultIndex {
	
	
	public SubjectIndex(){
		super();
	}
	
	public SubjectIndex(String title, String prefix, String name) {
		super(title, prefix, name);
		
	}
	
	
	/**
	 * Best confidence only when the response supplied terms; with none it falls back to fair.
	 */
	public int getTermConfidence() { 
	  if (termsFromResponse.size() == 0)
	    return CONFIDENCE_FAIR;
	  else 
	    return CONFIDENCE_BEST; 
	}
	
	
	/**
    * Strips leading asterisks and parenthesized numbers like "(120)" from terms,
    * then turns runs of hyphens into spaces.
    */
   public String normalizeTerm(String term) {
      term = term.replaceAll("^\\*+", "");
      // Empty parentheses "()" are removed too, because the digit run may be empty.
      term = term.replaceAll("\\([0-9]*\\)", "");
      String normTerm = super.normalizeTerm(term, ";", 1);
      normTerm = normTerm.replaceAll("[-]+", " ");
   
      return normTerm;
   }

}
