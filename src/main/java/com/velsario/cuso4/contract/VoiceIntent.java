/*
 * Writes a voice recognition result into an Android Parcel and reads it back, including a nested
 * VoiceSlots object. writeToParcel puts the total byte length of the fields in front of them.
 * readFromParcel uses that length to stop early on a shorter payload and to skip trailing bytes it
 * does not read. Fields must be read in exactly the order they are written.
 */
package com.velsario.cuso4.contract;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

public class VoiceIntent implements Parcelable {
    public int requestId = 0;
    public int intent = 0;
    public VoiceSlots slots;
    public int confidencePercent = 0;
    public int textLen = 0;
    public String rawText;
    public long createdAtMs = 0L;

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Remembers the start position and writes a 0 placeholder. The placeholder is later
        // overwritten with the byte count from start to end, which includes the 4-byte header
        // itself.
        int size = dest.dataPosition();
        dest.writeInt(0);
        dest.writeInt(requestId);
        dest.writeInt(intent);
        // Writes a 1 or 0 presence marker before slots, so a null slots reads back as null.
        _Parcel.writeTypedObject(dest, slots, flags);
        dest.writeInt(confidencePercent);
        dest.writeInt(textLen);
        dest.writeString(rawText);
        dest.writeLong(createdAtMs);
        int size2 = dest.dataPosition();
        dest.setDataPosition(size);
        dest.writeInt(size2 - size);
        dest.setDataPosition(size2);
    }

    public final void readFromParcel(Parcel in) {
        int start = in.dataPosition();
        int fieldSize = in.readInt();
        try {
            if (fieldSize < 4) {
                throw new BadParcelableException("Parcelable too small");
            }
            // Each field is read only while the bytes consumed since start are below the recorded
            // size. With a size of 12, the header, requestId and intent fill it (4+4+4), so slots
            // stays null and later fields keep their defaults.
            if (in.dataPosition() - start < fieldSize) {
                requestId = in.readInt();
            } else {
                return;
            }
            if (in.dataPosition() - start < fieldSize) {
                intent = in.readInt();
            } else {
                return;
            }
            if (in.dataPosition() - start < fieldSize) {
                slots = _Parcel.readTypedObject(in, VoiceSlots.CREATOR);
            } else {
                return;
            }
            if (in.dataPosition() - start < fieldSize) {
                confidencePercent = in.readInt();
            } else {
                return;
            }
            if (in.dataPosition() - start < fieldSize) {
                textLen = in.readInt();
            } else {
                return;
            }
            if (in.dataPosition() - start < fieldSize) {
                rawText = in.readString();
            } else {
                return;
            }
            if (in.dataPosition() - start < fieldSize) {
                createdAtMs = in.readLong();
            }
        } finally {
            if (start > Integer.MAX_VALUE - fieldSize) {
                throw new BadParcelableException("Overflow in the size of parcelable");
            }
            // Runs on every exit, so the position always ends at start plus the recorded size,
            // past any bytes beyond the last field read.
            in.setDataPosition(start + fieldSize);
        }
    }

    public static final Creator<VoiceIntent> CREATOR = new Creator<VoiceIntent>() {
        @Override
        public VoiceIntent createFromParcel(Parcel in) {
            VoiceIntent res = new VoiceIntent();
            res.readFromParcel(in);
            return res;
        }

        public VoiceIntent[] newArray(int size) {
            return new VoiceIntent[size];
        }
    };

    @Override
    public int describeContents() {
        int _mask = 0;
        // Only slots can add flags, because every other field is a primitive or a string.
        _mask |= describeContents(slots);
        return _mask;
    }

    private int describeContents(Object _v) {
        if (_v == null) return 0;
        if (_v instanceof Parcelable) {
            return ((Parcelable) _v).describeContents();
        }
        return 0;
    }

    static class _Parcel {
        private static <T extends Parcelable> void writeTypedObject(Parcel parcel, T t, int flags) {
            if (t != null) {
                parcel.writeInt(1);
                t.writeToParcel(parcel, flags);
            } else {
                parcel.writeInt(0);
            }
        }

        /**
         * Consumes the presence marker; a 0 yields null without calling the creator.
         */
        private static <T> T readTypedObject(Parcel parcel, Creator<T> c) {
            if (parcel.readInt() != 0) {
                return c.createFromParcel(parcel);
            }
            return null;
        }
    }
}
