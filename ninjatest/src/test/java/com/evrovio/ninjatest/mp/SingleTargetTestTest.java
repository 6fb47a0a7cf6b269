/*
 * Runs SingleTargetTest.main with command-line arguments against the StandInServer and captures
 * what it prints as the HTML page. The target is chosen by realm, by user account and by a target
 * URI that carries a user and password. An unknown UDB must end in DataAccessException.
 */
package com.evrovio.ninjatest.mp;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.evrovio.ninjatest.StandInTest;
import com.evrovio.ninjatest.data.DataAccessException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The single target test from the command line, in its three modes.
 */
public class SingleTargetTestTest extends StandInTest {

	private String run(String... args) throws Exception {
		// System.out is swapped for a UTF-8 buffer and restored in finally, so a throwing run does
		// not leave later output going into the buffer.
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			SingleTargetTest.main(args);
		} finally {
			System.setOut(console);
		}
		return printed.toString("UTF-8");
	}

	@Test
	public void printsTheTargetPageInEachMode() throws Exception {
		String byRealm = run("-b", base, "-t", base, "-i", "good-books", "-r", "test");
		String byAccount = run("-b", base, "-t", base, "-i", "good-books", "-u", "cityuser/citypass");
		// The user and password in this URI are expected percent-encoded inside a torus_url
		// parameter of a dummy-udb target.
		String byUri = run("-b", base, "-t", base.replace("http://", "http://un:pw@") + "toroid/good-books");
		// A password containing an ampersand must still give the same report page.
		String byOtherAccount = run("-b", base, "-t", base, "-i", "good-books", "-u", "villageuser/village&pass");
		for (String page : new String[] {byRealm, byAccount, byUri, byOtherAccount}) {
			assertTrue(page, page.startsWith("<html>"));
			assertTrue(page.contains("Good Books (good-books)"));
			assertTrue(page.contains("3 hits for water"));
		}
		assertTrue(byRealm.contains("good-books,realm=test?"));
		assertTrue(byAccount.contains("good-books?version=1.1&x-username=cityuser&x-password=citypass"));
		assertTrue(byUri.contains("dummy-udb,torus_url=http%3A%2F%2Fun%3Apw%40localhost"));
	}

	@Test
	public void unknownUdbEndsInDataError() {
		DataAccessException error = assertThrows(DataAccessException.class,
				() -> run("-b", base, "-t", base, "-i", "nosuch", "-r", "test"));
		assertTrue(error.getMessage().startsWith("Were unable to find target configurations for realm [test]"));
	}
}
