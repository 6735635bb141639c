package com.qualerix.cxr.link.callbacks;

/**
 * Stand-in for the glasses link SDK's glasses app callback (the SDK can't be had): the results of
 * querying, installing, opening, stopping and uninstalling an app on the glasses.
 */
public interface IGlassAppCbk {
    void onGlassAppResume(boolean resumed);

    void onInstallAppResult(boolean success);

    void onOpenAppResult(boolean success);

    void onQueryAppResult(boolean installed);

    void onStopAppResult(boolean success);

    void onUnInstallAppResult(boolean success);
}
