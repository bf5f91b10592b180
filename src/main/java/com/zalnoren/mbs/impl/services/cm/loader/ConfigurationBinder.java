/*
 * Binds configurations to bundles named by symbolic name or location. setConfiguration first
 * searches the installed bundles and sets the location at once if one matches; otherwise it parks
 * the configuration in the unbound map and registers this object as a synchronous bundle listener.
 * bundleChanged then binds parked configurations as matching bundles are installed. Once the map
 * is empty, the listener is removed. All entry points synchronize on this object, so the map and
 * the listener registration change together.
 */
package com.zalnoren.mbs.impl.services.cm.loader;

import com.zalnoren.util.propertiesfile.NLS;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.SynchronousBundleListener;
import org.osgi.service.cm.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Binds configurations dynamically to the bundles given by symbolic name
 * or location.
 */
class ConfigurationBinder implements SynchronousBundleListener {

	private final static Logger logger = LoggerFactory
			.getLogger(ConfigurationBinder.class);

	/**
	 * The bundle context.
	 */
	private BundleContext context;

	/**
	 * The configurations that are not bound to a location. The key is
	 * the symbolic name or the location of the bundle.
	 */
	private Map<String, Configuration> unbound = new HashMap<String, Configuration>();

	ConfigurationBinder(BundleContext context) {
		this.context = context;
	}

	/**
	 * Finds the location of an installed bundle.
	 * 
	 * @param bundle
	 *            symbolic name or location of the bundle
	 * @return the location of the bundle or null.
	 */
	private String findBundleLocation(String bundle) {
		// Linear scan over every installed bundle; the first bundle whose location or symbolic
		// name equals the argument wins.
		Bundle[] all = context.getBundles();
		for (Bundle b: all) {
			if (bundle.equals(b.getLocation()) || bundle.equals(b.getSymbolicName())) {
					return b.getLocation();
			}
		}
		return null;
	}

	/**
	 * Return the location of the bundle.
	 * 
	 * @param bundle symbolic name or location
	 * @return the location
	 */
	synchronized String getLocation(String bundle) {
		// A null name short-circuits to null instead of reaching equals in findBundleLocation.
		return bundle != null ? findBundleLocation(bundle) : null;
	}

	/**
	 * Sets bundle location to the configuration. If the bundle is not
	 * installed yet, the bundle location is set when the bundle is installed.
	 *
	 * @param bundle
	 *            the symbolic name or location of the bundle
	 * @param c
	 *            the configuration
	 */
	synchronized void setConfiguration(String bundle, Configuration c) {
		if (bundle == null) {
			return;
		}

		String location = findBundleLocation(bundle);

		if (location != null) {
			logger.debug(NLS.fmt(
					Messages.DYNAMIC_BIND_CONFIGURATION,
					c, location));
			c.setBundleLocation(location);
		} else {
			// The listener is added only when the map goes from empty to non-empty, so it is
			// registered once no matter how many configurations wait.
			if (unbound.isEmpty()) {
				context.addBundleListener(this);
			}
			// A second configuration for the same name replaces the first, which is then never
			// bound by this class.
			unbound.put(bundle, c);
		}
	}

	/**
	 * Sets the bundle location to the configuration when the bundle is
	 * installed.
	 */
	public synchronized void bundleChanged(BundleEvent event) {
		if (event.getType() == BundleEvent.INSTALLED) {
			Bundle bundle = event.getBundle();
			// Entries are removed through the iterator so the map can shrink during the loop; one
			// installed bundle can satisfy several keys.
			for (Iterator<String> it = unbound.keySet().iterator(); it.hasNext();) {
				String current = it.next();
				// Symbolic names and locations must match exactly, as in findBundleLocation.
				if (current.equals(bundle.getSymbolicName()) ||
						current.equals(bundle.getLocation())) {
					Configuration c = unbound.get(current);
					logger.debug(NLS.fmt(
							Messages.DYNAMIC_BIND_CONFIGURATION,
							c, bundle.getLocation()));
					c.setBundleLocation(bundle.getLocation());
					it.remove();
				}
			}
			// Deregisters once nothing waits, mirroring the registration in setConfiguration.
			if (unbound.isEmpty()) {
				context.removeBundleListener(this);
			}
		}
	}

	synchronized void dispose() {
		// The listener is registered exactly while the map is non-empty, so this check avoids
		// removing a listener that was never added or already removed.
		if (!unbound.isEmpty()) {
			context.removeBundleListener(this);
		}
	}
}
