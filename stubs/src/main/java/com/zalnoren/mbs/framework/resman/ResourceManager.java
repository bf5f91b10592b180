/*
 * Replacement for the maker's unpublished ResourceManager interface (stubs/): an optional service
 * told which bundle a callback runs for. Nothing registers one here.
 */
package com.zalnoren.mbs.framework.resman;

import org.osgi.framework.Bundle;

public interface ResourceManager {

    void switchToBundleContext(Bundle bundle);
}
