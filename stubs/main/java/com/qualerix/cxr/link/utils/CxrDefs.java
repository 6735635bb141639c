package com.qualerix.cxr.link.utils;

/**
 * Stand-in for the glasses link SDK's definitions (the SDK can't be had): the session a link client
 * is configured for, and the session's types, states and reasons.
 */
public final class CxrDefs {
    private CxrDefs() {}

    /** NONE comes first: the link client counts a type declared after it as configured. */
    public enum CXRSessionType { NONE, CUSTOMVIEW, CUSTOMAPP }

    public enum CXRSessionState { SessionUnavailable, SessionAvailable, SessionStart, SessionPause }

    public enum CXRSessionReason {
        SESSION_LINK_CONNECT, SESSION_LINK_DISCONNECT, SESSION_GLASS_READY, SESSION_GLASS_IDLE,
        SESSION_AI_START, SESSION_SCREEN_OFF, SESSION_SCENE_TAKEOVER
    }

    /** A session of one type; CUSTOMAPP sessions name the glasses app's package. */
    public static final class CXRSession {
        private final CXRSessionType sessionType;
        private final String customAppPackageName;

        public CXRSession(CXRSessionType sessionType, String customAppPackageName) {
            this.sessionType = sessionType;
            this.customAppPackageName = customAppPackageName;
        }

        public CXRSessionType getSessionType() { return sessionType; }

        public String getCustomAppPackageName() { return customAppPackageName; }

        @Override public String toString() {
            return "CXRSession{type=" + sessionType + ", package=" + customAppPackageName + "}";
        }
    }
}
