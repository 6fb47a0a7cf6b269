/*
 * Supplies the module name "console" to the shared module configuration base class, as an
 * injectable request-scoped model bean.
 */
package com.evrovio.ninjatest.beans.config;

import java.io.Serializable;

import javax.enterprise.inject.Model;

@Model
public class ConsoleConfiguration extends NinjaModulesConfiguration implements
		Serializable {

	private static final long serialVersionUID = 2746522190763500251L;

	@Override
	public String getModuleName() {
		return "console";
	}

}
