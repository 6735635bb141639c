package com.qualerix.cxr.link.callbacks;

import com.qualerix.cxr.link.utils.CxrDefs.CXRSessionReason;

/**
 * Stand-in for the glasses link SDK's session callback (the SDK can't be had): the session's state
 * changes, each with its reason.
 */
public interface ICXRSessionCbk {
    void onSessionAvailable(CXRSessionReason reason);

    void onSessionStart(CXRSessionReason reason);

    void onSessionPause(CXRSessionReason reason);

    void onSessionUnavailable(CXRSessionReason reason);
}
