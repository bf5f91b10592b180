/*
 * Pairs a bundle name with a Properties set, as a plain holder whose fields other code in the
 * package reads and writes directly.
 */
package com.zalnoren.mbs.impl.services.cm.loader;

import java.util.Properties;

/**
 * Holds the configuration data: bundle symbolic name and properties. 
 */
class ConfigurationData {
	/**
	 * The symbolic name of the bundle that is attached to the configuration.
	 */
	String bundle;

	/**
	 * The configuration properties.
	 */
	Properties properties;

	ConfigurationData(String bundle, Properties properties) {
		this.bundle = bundle;
		this.properties = properties; 
	}
}
