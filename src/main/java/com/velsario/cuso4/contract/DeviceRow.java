/*
 * Holds one device's entry for the devices array of DeviceFacts: index, identifiers, state,
 * connection, battery and group flags, carried over a Parcel. It uses the same length-prefixed
 * layout. writeToParcel patches the record size into a leading int, and readFromParcel stops early
 * on a short record, then jumps to the declared end. Field order in both methods must match.
 */
package com.velsario.cuso4.contract;

public class DeviceRow implements android.os.Parcelable {
    public int index = 0;
    public String mac;
    public String name;
    public String sn;
    public int state = 0;
    public boolean connected = false;
    public int batteryPercent = 0;
    public boolean groupManaged = false;
    public boolean remoteExecuting = false;

    @Override
    public final void writeToParcel(android.os.Parcel dest, int flags) {
        // Placeholder int at the record start, overwritten with the total length, header included,
        // once all fields are written.
        int size = dest.dataPosition();
        dest.writeInt(0);
        dest.writeInt(index);
        dest.writeString(mac);
        dest.writeString(name);
        dest.writeString(sn);
        dest.writeInt(state);
        dest.writeInt((connected) ? (1) : (0));
        dest.writeInt(batteryPercent);
        dest.writeInt((groupManaged) ? (1) : (0));
        dest.writeInt((remoteExecuting) ? (1) : (0));
        int finalSize = dest.dataPosition();
        dest.setDataPosition(size);
        dest.writeInt(finalSize - size);
        dest.setDataPosition(finalSize);
    }

    public final void readFromParcel(android.os.Parcel src) {
        // Reads the size header first. Every later read is skipped once the declared length is
        // used up, leaving defaults such as index 0 or a null mac.
        int size = src.dataPosition();
        int expectedSize = src.readInt();
        try {
            if (expectedSize < 4) {
                throw new android.os.BadParcelableException("Parcelable too small");
            }
            if (src.dataPosition() - size >= expectedSize) return;
            index = src.readInt();
            if (src.dataPosition() - size >= expectedSize) return;
            mac = src.readString();
            if (src.dataPosition() - size >= expectedSize) return;
            name = src.readString();
            if (src.dataPosition() - size >= expectedSize) return;
            sn = src.readString();
            if (src.dataPosition() - size >= expectedSize) return;
            state = src.readInt();
            if (src.dataPosition() - size >= expectedSize) return;
            connected = src.readInt() != 0;
            if (src.dataPosition() - size >= expectedSize) return;
            batteryPercent = src.readInt();
            if (src.dataPosition() - size >= expectedSize) return;
            groupManaged = src.readInt() != 0;
            if (src.dataPosition() - size >= expectedSize) return;
            remoteExecuting = src.readInt() != 0;
        } finally {
            // Repositions to start plus declared size, so the caller's next read begins after this
            // row even when the row holds more fields than are read here.
            if (size > Integer.MAX_VALUE - expectedSize) {
                throw new android.os.BadParcelableException("Overflow in the size of parcelable");
            }
            src.setDataPosition(size + expectedSize);
        }
    }

    @Override
    public int describeContents() {
        // Every field is a primitive or a String with no nested Parcelable, so the mask stays 0.
        int _mask = 0;
        return _mask;
    }

    /**
     * DeviceFacts rebuilds each element of its devices array through this creator when it calls
     * createTypedArray.
     */
    public static final android.os.Parcelable.Creator<DeviceRow> CREATOR = new android.os.Parcelable.Creator<DeviceRow>() {
        @Override
        public DeviceRow createFromParcel(android.os.Parcel _aidl_source) {
            DeviceRow _aidl_out = new DeviceRow();
            _aidl_out.readFromParcel(_aidl_source);
            return _aidl_out;
        }

        @Override
        public DeviceRow[] newArray(int _aidl_size) {
            return new DeviceRow[_aidl_size];
        }
    };
}
