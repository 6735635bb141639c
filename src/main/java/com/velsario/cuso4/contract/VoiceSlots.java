/*
 * Holds the parameters taken from a voice command and writes them to a Parcel using the same
 * length-prefixed layout as VoiceIntent, which embeds it. The wire order differs from the
 * declaration order: deviceName follows deviceIndex, so reads must follow writeToParcel, not the
 * field list. Booleans are written as 4-byte ints.
 */
package com.velsario.cuso4.contract;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

public class VoiceSlots implements Parcelable {
    public int number = 0;
    public int deviceKind = 0;
    public int deviceIndex = 0;
    public int targetKind = 0;
    public int angle = 0;
    public int count = 0;
    public boolean explicitDevice = false;
    public boolean explicitTarget = false;
    public String deviceName;

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The size header is filled in after the fields and counts the header itself. When
        // VoiceIntent embeds this object, the header therefore records only this object's bytes.
        int size = dest.dataPosition();
        dest.writeInt(0);
        dest.writeInt(number);
        dest.writeInt(deviceKind);
        dest.writeInt(deviceIndex);
        dest.writeString(deviceName);
        dest.writeInt(targetKind);
        dest.writeInt(angle);
        dest.writeInt(count);
        // Booleans are written as 1 or 0 and read back as true for any non-zero value.
        dest.writeInt(explicitDevice ? 1 : 0);
        dest.writeInt(explicitTarget ? 1 : 0);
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
            // Reading stops at the first field that would start at or past the recorded size. For
            // example, a size of 16 covers the header, number, deviceKind and deviceIndex, so
            // deviceName stays null and the remaining fields keep their defaults.
            if (in.dataPosition() - start < fieldSize) {
                number = in.readInt();
            } else {
                return;
            }
            if (in.dataPosition() - start < fieldSize) {
                deviceKind = in.readInt();
            } else {
                return;
            }
            if (in.dataPosition() - start < fieldSize) {
                deviceIndex = in.readInt();
            } else {
                return;
            }
            if (in.dataPosition() - start < fieldSize) {
                deviceName = in.readString();
            } else {
                return;
            }
            if (in.dataPosition() - start < fieldSize) {
                targetKind = in.readInt();
            } else {
                return;
            }
            if (in.dataPosition() - start < fieldSize) {
                angle = in.readInt();
            } else {
                return;
            }
            if (in.dataPosition() - start < fieldSize) {
                count = in.readInt();
            } else {
                return;
            }
            if (in.dataPosition() - start < fieldSize) {
                explicitDevice = in.readInt() != 0;
            } else {
                return;
            }
            if (in.dataPosition() - start < fieldSize) {
                explicitTarget = in.readInt() != 0;
            }
        } finally {
            if (start > Integer.MAX_VALUE - fieldSize) {
                throw new BadParcelableException("Overflow in the size of parcelable");
            }
            // Leaves the parcel positioned just after this object, so the enclosing VoiceIntent
            // read continues with confidencePercent.
            in.setDataPosition(start + fieldSize);
        }
    }

    public static final Creator<VoiceSlots> CREATOR = new Creator<VoiceSlots>() {
        @Override
        public VoiceSlots createFromParcel(Parcel in) {
            VoiceSlots res = new VoiceSlots();
            res.readFromParcel(in);
            return res;
        }

        public VoiceSlots[] newArray(int size) {
            return new VoiceSlots[size];
        }
    };

    @Override
    public int describeContents() {
        // No field holds a file descriptor, so no content flags are reported.
        return 0;
    }
}
