/*
 * Static logger that forwards each message to native code with a numeric level, from 0 for verbose
 * up to 4 for error.
 */
package com.qualerix.cxr;

public class RLog
{
    private static final int LOGLEVEL_VERBOSE = 0;
    private static final int LOGLEVEL_DEBUG   = 1;
    private static final int LOGLEVEL_INFO    = 2;
    private static final int LOGLEVEL_WARNING = 3;
    private static final int LOGLEVEL_ERROR   = 4;

    public static void v(String tag, String msg) {
        nativeWrite(LOGLEVEL_VERBOSE, tag, msg);
    }

    public static void d(String tag, String msg) {
        nativeWrite(LOGLEVEL_DEBUG, tag, msg);
    }


    public static void i(String tag, String msg) {
        nativeWrite(LOGLEVEL_INFO, tag, msg);
    }


    public static void w(String tag, String msg) {
        nativeWrite(LOGLEVEL_WARNING, tag, msg);
    }


    public static void e(String tag, String msg) {
        nativeWrite(LOGLEVEL_ERROR, tag, msg);
    }
    /**
     * Receives the level constant chosen by the calling method together with the tag and message
     * as given.
     */
    private static native void nativeWrite(int loglevel, String tag, String msg);
}
