/*
 * Collects HTML written through HtmlOutput in memory and returns it as one string.
 */
package com.evrovio.ninjatest.reports;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;

public class HtmlStringOutput extends HtmlOutput {
	protected StringWriter string = null;
	
	public HtmlStringOutput () { 
		string = new StringWriter();
		out = new BufferedWriter(string);
	}
	
	public String getString() {		
		try {
			// Pushes buffered text into the StringWriter; without this the newest writes would be
			// missing from the result.
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return string.toString();
	}
	
}
