/*
 * A DefaultIndex variant rating its terms CONFIDENCE_FAIR when no terms came from the response,
 * and CONFIDENCE_BEST otherwise.
 */
package com.evrovio.ninjatest.mp.explain;

import java.util.ArrayList;
import java.util.Arrays;

public class TitleIndex extends DefaultIndex {
	
	public TitleIndex(){
		super();
	}
	
	public TitleIndex(String title, String prefix, String name) {
		super(title, prefix, name);
	}
	
	
	public int getTermConfidence() { 
	  if (termsFromResponse.size() == 0)
	    return CONFIDENCE_FAIR;
	  else 
	    return CONFIDENCE_BEST; 
	}
	
	
	/** Strip commas and periods - and words like "chapter" */
	public String normalizeTerm(String term) {
		 // The list is rebuilt on every call and passed, with the separators ",. ", to the
		 // inherited normalizer.
		 ArrayList<String> extraStopWords = new ArrayList<String>(Arrays.asList(new String[] { "chapter" }));
		 return super.normalizeTerm(term, ",. ", 1, extraStopWords);
   }

}
