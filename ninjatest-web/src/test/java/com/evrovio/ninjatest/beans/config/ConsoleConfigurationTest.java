/*
 * Checks that a ConsoleConfiguration, used through its NinjaModulesConfiguration base type, gives
 * "console" as its module name.
 */
package com.evrovio.ninjatest.beans.config;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The console bean names its module.
 */
public class ConsoleConfigurationTest {

	@Test
	public void namesTheConsoleModule() {
		NinjaModulesConfiguration configuration = new ConsoleConfiguration();
		assertEquals("console", configuration.getModuleName());
	}
}
