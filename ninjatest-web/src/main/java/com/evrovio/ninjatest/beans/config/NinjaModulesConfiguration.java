package com.evrovio.ninjatest.beans.config;

/**
 * Base of the configuration beans of the ninjatest modules; each names its module.
 */
public abstract class NinjaModulesConfiguration {

	public abstract String getModuleName();

}
