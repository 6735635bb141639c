/*
 * Carries the outcome of an attach step across a Parcel: a result code, optional host protocol
 * info, two capability bitmasks, an extension version range and a timestamp. writeToParcel emits a
 * size-prefixed record, and readFromParcel reads one back in the same field order, stopping once
 * the recorded size is used up. Both methods must keep that order, and any new field can only go
 * at the end.
 */
package com.velsario.cuso4.contract;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

public class AttachResult implements Parcelable {
    public int code = 0;
    public ProtocolInfo hostInfo;
    public int negotiatedCaps = 0;
    public int missingCaps = 0;
    public int minExtVersionCode = 0;
    public int maxExtVersionCode = 0;
    public long attachedAtMs = 0L;

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // The 0 written next is a placeholder for the record size. After the last field, the
        // cursor returns here, stores finalPos - pos, and then moves back to the end. That size
        // includes this 4-byte header.
        int pos = out.dataPosition();
        out.writeInt(0);
        out.writeInt(code);
        // hostInfo is preceded by a 1 or 0 presence int, so a null value costs only 4 bytes and
        // reads back as null.
        _Parcel.writeTypedObject(out, hostInfo, flags);
        out.writeInt(negotiatedCaps);
        out.writeInt(missingCaps);
        out.writeInt(minExtVersionCode);
        out.writeInt(maxExtVersionCode);
        out.writeLong(attachedAtMs);
        int finalPos = out.dataPosition();
        out.setDataPosition(pos);
        out.writeInt(finalPos - pos);
        out.setDataPosition(finalPos);
    }

    @Override
    public int describeContents() {
        // hostInfo is the only nested object, so its flags are reported, or 0 when it is null.
        return describeContents(hostInfo);
    }

    private int describeContents(Object obj) {
        if (obj == null) return 0;
        if (obj instanceof Parcelable) return ((Parcelable) obj).describeContents();
        return 0;
    }

    public static final Parcelable.Creator<AttachResult> CREATOR = new Parcelable.Creator<AttachResult>() {
        @Override
        public AttachResult createFromParcel(Parcel in) {
            AttachResult obj = new AttachResult();
            obj.readFromParcel(in);
            return obj;
        }
        @Override
        public AttachResult[] newArray(int size) {
            return new AttachResult[size];
        }
    };

    public final void readFromParcel(Parcel in) {
        // Before each field, the bytes consumed since the header are compared with the recorded
        // size. A record from a sender that writes fewer fields therefore leaves the rest at their
        // defaults.
        int size = in.dataPosition();
        int length = in.readInt();
        try {
            if (length < 4) throw new BadParcelableException("Parcelable too small");
            if (in.dataPosition() - size >= length) return;
            this.code = in.readInt();
            if (in.dataPosition() - size >= length) return;
            this.hostInfo = _Parcel.readTypedObject(in, ProtocolInfo.CREATOR);
            if (in.dataPosition() - size >= length) return;
            this.negotiatedCaps = in.readInt();
            if (in.dataPosition() - size >= length) return;
            this.missingCaps = in.readInt();
            if (in.dataPosition() - size >= length) return;
            this.minExtVersionCode = in.readInt();
            if (in.dataPosition() - size >= length) return;
            this.maxExtVersionCode = in.readInt();
            if (in.dataPosition() - size >= length) return;
            this.attachedAtMs = in.readLong();
        } finally {
            if (size > Integer.MAX_VALUE - length) throw new BadParcelableException("Overflow in the size of parcelable");
            // This runs on every exit and jumps past the whole record, so any trailing fields this
            // reader does not know are skipped.
            in.setDataPosition(size + length);
        }
    }

    static class _Parcel {
        /**
         * Mirrors writeTypedObject: a zero marker yields null without calling the creator.
         */
        private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> c) {
            return parcel.readInt() != 0 ? c.createFromParcel(parcel) : null;
        }

        private static <T extends Parcelable> void writeTypedObject(Parcel parcel, T value, int parcelableFlags) {
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, parcelableFlags);
            } else {
                parcel.writeInt(0);
            }
        }
    }
}
