/*
 * Where the configuration admin keeps its persistent configurations: the DB (CMDefaultStorage) or
 * a PersistenceManager supplied by a fragment (CMCustomStorage).
 */
package com.zalnoren.mbs.impl.services.cm.util;

import java.io.IOException;

import org.osgi.service.cm.Configuration;

public interface ConfigurationStorage {

	/**
	 * Loads the stored configurations into the admin's caches on first call; later calls return.
	 */
	void ensureStorageInit() throws IOException;

	String generateNextPID() throws IOException;

	void storeConfiguration(Configuration config) throws IOException;

	/**
	 * Stores only the parts named by the mask: 1 state, 2 location, 4 properties.
	 */
	void storeConfiguration(Configuration config, byte mask) throws IOException;

	void deleteConfiguration(Configuration config) throws IOException;

	void close();
}
