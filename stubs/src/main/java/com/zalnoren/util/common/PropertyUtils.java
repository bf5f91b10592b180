/*
 * Replacement for the maker's unpublished PropertyUtils (stubs/): reads a framework property
 * through BundleContext.getProperty and converts it.
 */
package com.zalnoren.util.common;

import org.osgi.framework.BundleContext;

public final class PropertyUtils {

    private PropertyUtils() {
    }

    public static String getProperty(BundleContext bc, String key) {
        return bc.getProperty(key);
    }

    public static String getProperty(BundleContext bc, String key, String defaultValue) {
        String value = bc.getProperty(key);
        return value != null ? value : defaultValue;
    }

    public static boolean getBoolean(BundleContext bc, String key) {
        return Boolean.parseBoolean(trim(bc.getProperty(key)));
    }

    /** A missing or non-numeric value gives the default. */
    public static int getInteger(BundleContext bc, String key, int defaultValue) {
        String value = trim(bc.getProperty(key));
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static String trim(String value) {
        return value != null ? value.trim() : null;
    }
}
