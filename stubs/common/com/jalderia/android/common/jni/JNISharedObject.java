// Stand-in for the native-peer base class of the maker's shared Android library
// com.jalderia.android.common, written from its callers in this app.
package com.jalderia.android.common.jni;

/**
 * Base of a Java object that stands for a native object. It holds the native handle; the object is
 * valid when it was made with a handle and has not been invalidated since (as when the native
 * object is gone).
 */
public class JNISharedObject {
    private final long mHandle;
    private final boolean mHasHandle;
    private volatile boolean mInvalidated;

    protected JNISharedObject() {
        mHandle = 0;
        mHasHandle = false;
    }

    protected JNISharedObject(long handle) {
        mHandle = handle;
        mHasHandle = true;
    }

    public boolean isValid() {
        return mHasHandle && !mInvalidated;
    }

    public void invalidate() {
        mInvalidated = true;
    }
}
