package com.evrovio.ninjatest;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import stubs.StandInServer;

/**
 * Starts the stand-in servers (stubs/) on a free port for the tests of one class.
 */
public abstract class StandInTest {
	protected static StandInServer standIn;
	/** Base URL of Torus2, the toroid, Metaproxy and the Service Proxy alike. */
	protected static String base;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startStandIn() throws IOException {
		standIn = new StandInServer(0, new File("../stubs/data"));
		base = "http://localhost:" + standIn.getPort() + "/";
	}

	@AfterClass
	public static void stopStandIn() {
		standIn.stop();
	}

	/** The one dated run folder below the given folder. */
	protected static File runFolder(File parent) {
		File[] runs = parent.listFiles();
		if (runs == null || runs.length != 1) {
			throw new AssertionError("Expected one run folder in " + parent);
		}
		return runs[0];
	}

	protected static String read(File folder, String name) throws IOException {
		return new String(Files.readAllBytes(new File(folder, name).toPath()), StandardCharsets.UTF_8);
	}
}
