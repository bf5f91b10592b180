/*
 * Replacement for the maker's unpublished TypedValue (stubs/): parses a version string.
 */
package com.zalnoren.util.meta;

import org.osgi.framework.Version;

public final class TypedValue {

    private TypedValue() {
    }

    /** Throws IllegalArgumentException for a malformed version. */
    public static Version getVersion(String version) {
        return Version.parseVersion(version);
    }
}
