package com.velsario.cuso4.contract;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The glasses settings the host hands to the ext, alone (applySettings) or inside a SessionConfig.
 * Validators.validateSettings holds the ranges; both intervals are milliseconds.
 */
public class GlassesSettings implements Parcelable {
    public int settingsVersion = 0;
    public boolean autoGen = false;
    public boolean autoSend = false;
    public boolean autoSleep = false;
    public boolean listenEnabled = false;
    public boolean allowGlassesSwitch = false;
    public int captureMode = 0;
    public int glassesBrightness = 0;
    public boolean devMode = false;
    public int minBatteryPercent = 0;
    public int sleepIdleMs = 0;
    public int noticeDisplayMs = 0;

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int pos = out.dataPosition();
        out.writeInt(0);
        out.writeInt(settingsVersion);
        out.writeInt(autoGen ? 1 : 0);
        out.writeInt(autoSend ? 1 : 0);
        out.writeInt(autoSleep ? 1 : 0);
        out.writeInt(listenEnabled ? 1 : 0);
        out.writeInt(allowGlassesSwitch ? 1 : 0);
        out.writeInt(captureMode);
        out.writeInt(glassesBrightness);
        out.writeInt(devMode ? 1 : 0);
        out.writeInt(minBatteryPercent);
        out.writeInt(sleepIdleMs);
        out.writeInt(noticeDisplayMs);
        int finalPos = out.dataPosition();
        out.setDataPosition(pos);
        out.writeInt(finalPos - pos);
        out.setDataPosition(finalPos);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<GlassesSettings> CREATOR = new Parcelable.Creator<GlassesSettings>() {
        @Override
        public GlassesSettings createFromParcel(Parcel in) {
            GlassesSettings obj = new GlassesSettings();
            obj.readFromParcel(in);
            return obj;
        }
        @Override
        public GlassesSettings[] newArray(int size) {
            return new GlassesSettings[size];
        }
    };

    public final void readFromParcel(Parcel in) {
        int size = in.dataPosition();
        int length = in.readInt();
        try {
            if (length < 4) throw new BadParcelableException("Parcelable too small");
            if (in.dataPosition() - size >= length) return;
            this.settingsVersion = in.readInt();
            if (in.dataPosition() - size >= length) return;
            this.autoGen = in.readInt() != 0;
            if (in.dataPosition() - size >= length) return;
            this.autoSend = in.readInt() != 0;
            if (in.dataPosition() - size >= length) return;
            this.autoSleep = in.readInt() != 0;
            if (in.dataPosition() - size >= length) return;
            this.listenEnabled = in.readInt() != 0;
            if (in.dataPosition() - size >= length) return;
            this.allowGlassesSwitch = in.readInt() != 0;
            if (in.dataPosition() - size >= length) return;
            this.captureMode = in.readInt();
            if (in.dataPosition() - size >= length) return;
            this.glassesBrightness = in.readInt();
            if (in.dataPosition() - size >= length) return;
            this.devMode = in.readInt() != 0;
            if (in.dataPosition() - size >= length) return;
            this.minBatteryPercent = in.readInt();
            if (in.dataPosition() - size >= length) return;
            this.sleepIdleMs = in.readInt();
            if (in.dataPosition() - size >= length) return;
            this.noticeDisplayMs = in.readInt();
        } finally {
            if (size > Integer.MAX_VALUE - length) throw new BadParcelableException("Overflow in the size of parcelable");
            in.setDataPosition(size + length);
        }
    }
}
