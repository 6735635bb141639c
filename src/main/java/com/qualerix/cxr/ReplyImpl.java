/*
 * Owns a native pointer; end() passes the reply Caps and zeroes the pointer so finalize only
 * releases replies never ended.
 */
package com.qualerix.cxr;

class ReplyImpl implements CXRServiceBridge.Reply {
    public ReplyImpl(long data) {
        nativeData = data;
    }
    @Override
    public void finalize() {
        if (nativeData != 0) {
            nativeReleaseData(nativeData);
        }
    }

    @Override
    public void end(Caps caps) {
        nativeEnd(nativeData, caps);
        nativeData = 0;
    }
    private native void nativeEnd(long d, Caps caps);
    private native void nativeReleaseData(long d);
    private long nativeData;
}
