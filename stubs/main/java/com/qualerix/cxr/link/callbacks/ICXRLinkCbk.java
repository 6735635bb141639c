package com.qualerix.cxr.link.callbacks;

import com.qualerix.cxr.link.utils.GlassInfo;

/**
 * Stand-in for the glasses link SDK's link callback (the SDK can't be had): how the link client
 * reports the companion app's binding and the glasses' own events.
 */
public interface ICXRLinkCbk {
    void onCXRLConnected(boolean connected);

    void onGlassAiAssistStart();

    void onGlassAiAssistStop();

    void onGlassAiInterrupt(boolean interrupt);

    void onGlassBtConnected(boolean connected);

    void onGlassDeviceInfo(GlassInfo info);

    void onGlassLauncherResume();

    void onGlassWearingStatus(boolean wearing);
}
