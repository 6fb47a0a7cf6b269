/*
 * A DefaultIndex variant whose first default term is "journal" and whose matching response field
 * is "journaltitle"; everything else is inherited.
 */
package com.evrovio.ninjatest.mp.explain;

public class SourceIndex extends DefaultIndex {
	
	public SourceIndex(){
		super();
	}
	
	public SourceIndex(String title, String prefix, String name) {
		super(title, prefix, name);
      
	}
	
	@Override
	public String getFirstDefaultTerm() {
		return "journal";
	}
	@Override
	public String getCorrespondingFieldName(){
		return "journaltitle";
	}

   

}
