package com.evrovio.ninjatest;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * Miscellaneous terms to use for testing search queries.
 */
public class SearchTerms {

	private List<String> queryStrings = new ArrayList<String>();
	private Random generator = new Random();
	/**
	 * Number of lines loaded. It stays 0 if the file cannot be read, and then nextInt(0) throws
	 * IllegalArgumentException.
	 */
	private int count = 0;

	public SearchTerms(String dataFile) {
		loadFromTextFile(dataFile);
	}
	
	public String getQueryTerm() {
		return queryStrings.get(generator.nextInt(count));
	}

	/**
	 * Returns at most maxWords leading words of a random line. For "a b c d" with maxWords 2, this
	 * gives "a b". A maxWords of 0 or less gives "".
	 */
	public String getQueryTerm(int maxWords) {
		String term =  queryStrings.get(generator.nextInt(count));
		StringTokenizer tokenizer = new StringTokenizer(term, " ");
		StringBuilder str = new StringBuilder("");
		for (int i = 0; i < maxWords; i++) {
			if (tokenizer.hasMoreTokens()){
				str.append(tokenizer.nextToken() + " ");
			}
			else {
				break;
			}
		}
		return str.toString().trim();
	}

	private void loadFromTextFile(String dataFile) {
		try {
			BufferedReader input =  new BufferedReader(new FileReader(dataFile));
			try {
				String line = null; //not declared within while loop
				/*
				 * readLine is a bit quirky :
				 * it returns the content of a line MINUS the newline.
				 */
				while (( line = input.readLine()) != null) {
					// Blank lines are kept and can be returned as terms.
					queryStrings.add(line);
				}
				count = queryStrings.size();
			}
			finally {
				input.close();
			}
		}
		catch ( IOException ex){
			ex.printStackTrace();
		}
	}

}
