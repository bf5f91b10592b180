/*
 * Replacement for the maker's unpublished PrivilegedDispatcher (stubs/): the call that
 * PrivilegedRunner and SecurityUtil run as a privileged action.
 */
package com.zalnoren.util.security;

public interface PrivilegedDispatcher {

    Object dispatchPrivileged(int type, Object arg1, Object arg2, Object arg3, Object arg4) throws Exception;
}
