package com.evrovio.ninjatest.reports;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Writes one report page to a file, UTF-8 encoded.
 */
public class HtmlFileOutput extends HtmlOutput {
	private String fileName = null;

	public HtmlFileOutput(String path) throws IOException {
		out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-8"));
		fileName = new File(path).getName();
	}

	/**
	 * The file's own name, without folders, so navigation links can point at the same page in
	 * another run's folder.
	 */
	public String getFileName() {
		return fileName;
	}
}
