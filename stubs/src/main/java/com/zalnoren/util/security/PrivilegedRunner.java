/*
 * Replacement for the maker's unpublished PrivilegedRunner (stubs/): runs a dispatcher's call
 * inside AccessController.doPrivileged and passes on its result or its exception.
 */
package com.zalnoren.util.security;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

@SuppressWarnings("removal")
public final class PrivilegedRunner {

    private PrivilegedRunner() {
    }

    public static Object doPrivileged(AccessControlContext context, PrivilegedDispatcher dispatcher, int type, Object arg1)
            throws Exception {
        return doPrivileged(context, dispatcher, type, arg1, null, null, null);
    }

    static Object doPrivileged(AccessControlContext context, PrivilegedDispatcher dispatcher, int type, Object arg1,
            Object arg2, Object arg3, Object arg4) throws Exception {
        PrivilegedExceptionAction<Object> action = () -> dispatcher.dispatchPrivileged(type, arg1, arg2, arg3, arg4);
        try {
            return context != null ? AccessController.doPrivileged(action, context) : AccessController.doPrivileged(action);
        } catch (PrivilegedActionException e) {
            throw e.getException();
        }
    }
}
