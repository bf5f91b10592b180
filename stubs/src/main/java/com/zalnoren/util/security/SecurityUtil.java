/*
 * Replacement for the maker's unpublished SecurityUtil (stubs/): privileged helpers that work with
 * or without a SecurityManager. With privileged set, calls run inside AccessController.doPrivileged;
 * otherwise they run directly.
 */
package com.zalnoren.util.security;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class SecurityUtil {

    private static final int GET_REFERENCES = 0;
    private static final int GET_LOCATION = 1;

    private final boolean privileged;

    public SecurityUtil(boolean privileged) {
        this.privileged = privileged;
    }

    public Object doPrivileged(PrivilegedDispatcher dispatcher, int type, Object arg1, Object arg2, Object arg3, Object arg4)
            throws Exception {
        return privileged ? PrivilegedRunner.doPrivileged(null, dispatcher, type, arg1, arg2, arg3, arg4)
                : dispatcher.dispatchPrivileged(type, arg1, arg2, arg3, arg4);
    }

    /** Hands the argument array on whole as the first argument. */
    public Object doPrivileged(PrivilegedDispatcher dispatcher, int type, Object args) throws Exception {
        return doPrivileged(dispatcher, type, args, null, null, null);
    }

    public ServiceReference<?>[] getServiceReferences(String clazz, String filter, BundleContext bc)
            throws InvalidSyntaxException {
        try {
            return (ServiceReference<?>[]) doPrivileged(HELPER, GET_REFERENCES, bc, clazz, filter, null);
        } catch (InvalidSyntaxException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String getLocation(Bundle bundle) {
        try {
            return (String) doPrivileged(HELPER, GET_LOCATION, bundle, null, null, null);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static final PrivilegedDispatcher HELPER = (type, arg1, arg2, arg3, arg4) -> type == GET_REFERENCES
            ? ((BundleContext) arg1).getServiceReferences((String) arg2, (String) arg3)
            : ((Bundle) arg1).getLocation();
}
