/*
 * Base for HTML writers where every method writes through the shared out writer, which a subclass
 * must set before any call; close ends that writer.
 */
package com.evrovio.ninjatest.reports;

import java.io.BufferedWriter;
import java.io.IOException;

public abstract class HtmlOutput {
	
	protected BufferedWriter out = null;
	
	public void writeLine(  String line ) throws IOException {
		out.write(line);
		out.newLine();
	}
	
	public void wl( String line ) throws IOException {
		this.writeLine(line);
	}
	
	public void w( String line ) throws IOException {
		out.write(line);
	}

	/**
	 * Writes the text, then a "<br/>" tag, then a line break.
	 */
	public void wlb( String line ) throws IOException {
		out.write(line);
		this.wb();
		this.wl();
	}

	public void wl() throws IOException {
		out.newLine();
	}
	
	public void wb() throws IOException {
		out.write("<br/>");
	}
	
	public void close() throws IOException {
		out.close();
	}
}
