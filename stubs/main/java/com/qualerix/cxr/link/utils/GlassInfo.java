package com.qualerix.cxr.link.utils;

/**
 * Stand-in for the glasses link SDK's device info (the SDK can't be had). The companion app sends
 * it as JSON, which the link client reads with Gson, so the JSON keys are these field names.
 */
public class GlassInfo {
    public String systemVersion;
    public int batteryLevel;
    public boolean ischarging;
    public boolean screenOn;

    @Override public String toString() {
        return "GlassInfo{systemVersion=" + systemVersion + ", batteryLevel=" + batteryLevel
                + ", ischarging=" + ischarging + ", screenOn=" + screenOn + "}";
    }
}
