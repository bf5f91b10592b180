/*
 * Single-method callback used both for queued tasks and for dispatcher owners.
 */
package com.zalnoren.mbs.impl.services.cm.util;

public interface CallbackObject {
    void callBack(Object... objects);
}
