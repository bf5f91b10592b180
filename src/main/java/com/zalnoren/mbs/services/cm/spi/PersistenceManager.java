/*
 * Storage for configuration dictionaries, one per PID. A bundle fragment attached to the
 * configuration admin names its implementation in
 * META-INF/services/com.zalnoren.mbs.services.cm.spi.PersistenceManager; the admin then stores
 * through it instead of the DB.
 */
package com.zalnoren.mbs.services.cm.spi;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;

public interface PersistenceManager {

	Enumeration<Dictionary<String, Object>> getDictionaries() throws IOException;

	boolean exists(String pid);

	Dictionary<String, Object> load(String pid) throws IOException;

	void store(String pid, Dictionary<String, Object> properties) throws IOException;

	void delete(String pid) throws IOException;
}
