/*
 * The configuration admin with this implementation's extra operations: lookups that create
 * nothing, non-persistent configurations, factory configurations with a chosen PID and
 * configurations created with their first properties.
 */
package com.zalnoren.mbs.services.cm;

import java.io.IOException;
import java.util.Dictionary;
import java.util.List;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

public interface ExtConfigurationAdmin extends ConfigurationAdmin {

	/**
	 * Returns null when no configuration has the pid, which the tests use to check absence.
	 */
	Configuration findConfiguration(String pid);

	/**
	 * The list counts factory configurations with no properties yet: one made by
	 * createFactoryConfigurationWithPid and never updated is among the two the tests expect.
	 */
	List<Configuration> findFactoryConfigurations(String fPid);

	void setNonPersistent(String pid) throws IOException;

	Configuration createNonPersistentConfiguration(String pid) throws IOException;

	Configuration createNonPersistentFactoryConfiguration(String factoryPid) throws IOException;

	Configuration createNonPersistentFactoryConfiguration(String factoryPid, String pid) throws IOException;

	Configuration[] listNonPersistentConfigurations(String filterStr) throws InvalidSyntaxException, IOException;

	/**
	 * The tests expect Boolean.FALSE for a pid made by createNonPersistentConfiguration.
	 */
	Boolean isPersistent(String pid) throws IOException;

	/**
	 * A pid already in use is rejected with IllegalArgumentException, as badRequestsAreRejected
	 * checks.
	 */
	Configuration createFactoryConfigurationWithPid(String factoryPid, String pid) throws IOException;

	Configuration createFactoryConfigurationWithPid(String factoryPid, String pid, String location)
			throws IOException;

	Configuration getAndInitializeConfiguration(String pid, String location, Dictionary<String, Object> properties)
			throws IOException;

	boolean createAndInitializeConfiguration(String pid, String location, Dictionary<String, Object> properties)
			throws IOException;
}
