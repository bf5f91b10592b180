/*
 * Holds the message templates used by the configuration loader, as public string constants on an
 * NLS subclass with a private constructor so it is never instantiated. The {} markers in a
 * template are filled in order by the arguments given to NLS.fmt; for example, ConfigurationBinder
 * passes the configuration and then the bundle location to DYNAMIC_BIND_CONFIGURATION.
 */
package com.zalnoren.mbs.impl.services.cm.loader;

import com.zalnoren.util.propertiesfile.NLS;

public final class Messages extends NLS {

	/**
	 * Resource bundle name in this package, given alongside LOCALE.
	 */
	public static final String BUNDLE_NAME = "com.zalnoren.mbs.impl.services.cm.loader.messages";
	public static final String LOCALE = "";

	public static final String ERR_PERFORMING_SUBSTITUTION = "Error performing variable {} substitution for {}.";
	public static final String ERR_PROCESSING_FOLDER = "Error processing configuration folders";
	public static final String PROCESSING_FOLDERS = "Processing configuration folders: {} ";
	public static final String ERROR_LOADING_GLOBAL_PROPERTIES_FILE = "Error loading global configuration properties file.";
	public static final String CONFIGURATION_MISSING = "Configuration {} not created or has been deleted.";
	/**
	 * Two markers would not fit here: this template takes only the pid.
	 */
	public static final String CONFIGURATION_ALREADY_EXISTS = "Configuration with pid {} already exists. Factory configuration with generated pid will be created.";
	public static final String CONFIGURATION_BINDING_NOT_SUPPORTED = "Configuration binding not supported, version must be at least 3.0.";
	/**
	 * Takes two arguments in order: the PID, then the data that failed to apply.
	 */
	public static final String ERR_APPLY_PID = "Error applying configuration for PID {}, data {}";
	public static final String ERR_PROCESSING_FILE = "Error processing file {}";
	public static final String ERR_CACHE_LOAD = "Error loading cache";
	public static final String SUBSTITUTOR_NOT_AVAILABLE = "Substitutor service not available.";
	public static final String BAD_LINE_FORMAT = "Global configuration properties file, bad format at line {}.";
	public static final String ERR_CACHE_SAVE = "Error saving cache";
	/**
	 * Takes three arguments: the two parts of the mapped name, then the resulting PID.
	 */
	public static final String FOUND_MAPPING = "Found mapping for {}/{} to PID {}";
	public static final String PID_FOR_DELETION = "Configuration with PID {}, Factory PID {} set for deletion";
	public static final String DYNAMIC_BIND_CONFIGURATION = "Dynamically binding configuration {} to bundle {}.";
	public static final String ERR_LOADING_FILE = "Error loading file {}";
	public static final String INVALID_PROPERTY_FORMAT = "Invalid property line format: {}";

	private Messages() {
	}
}
