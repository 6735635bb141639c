/*
 * Carries a snapshot of device status across an Android Parcel: connection, battery, generation
 * and transfer progress, queue state, and a list of device rows. writeToParcel emits a
 * length-prefixed record, and readFromParcel reads the fields back in exactly the same order. The
 * length prefix lets a reader stop early on a shorter record and skip trailing fields it does not
 * read. The nested CuMeta passes through the _Parcel helpers with a presence marker, while devices
 * is written as a typed array of DeviceRow records. CREATOR builds a default instance and fills it
 * through readFromParcel.
 */
package com.velsario.cuso4.contract;

public class DeviceFacts implements android.os.Parcelable {
    public long seq = 0L;
    public long generatedAtMs = 0L;

    public boolean connected = false;
    public String currentName;
    public String currentMac;
    public int batteryPercent = 0;
    public int charging = 0;
    public int lowBattery = 0;
    public float temperatureC = 0.0f;

    public int playState = 0;
    public int brightnessPercent = 0;
    public boolean generating = false;
    public int generatePercent = 0;
    public boolean generated = false;
    public boolean transferring = false;
    public int transferPercent = 0;
    public boolean sent = false;
    public int latestFileAgeSec = 0;

    public CuMeta latestCu;

    public int queueSize = 0;
    public int queueCapacity = 0;
    public boolean queueBlocked = false;
    public boolean queuePortAvailable = false;

    public int groupManagedCount = 0;
    public DeviceRow[] devices;

    @Override
    public final void writeToParcel(android.os.Parcel dest, int flags) {
        // Remembers where the record starts and writes a zero placeholder for the size header,
        // which is patched once the body length is known.
        int size = dest.dataPosition();
        dest.writeInt(0);
        dest.writeLong(seq);
        dest.writeLong(generatedAtMs);
        // Booleans travel as int 1 or 0, and readFromParcel treats any nonzero int as true.
        dest.writeInt((connected) ? (1) : (0));
        dest.writeString(currentName);
        dest.writeString(currentMac);
        dest.writeInt(batteryPercent);
        dest.writeInt(charging);
        dest.writeInt(lowBattery);
        dest.writeFloat(temperatureC);
        dest.writeInt(playState);
        dest.writeInt(brightnessPercent);
        dest.writeInt((generating) ? (1) : (0));
        dest.writeInt(generatePercent);
        dest.writeInt((generated) ? (1) : (0));
        dest.writeInt((transferring) ? (1) : (0));
        dest.writeInt(transferPercent);
        dest.writeInt((sent) ? (1) : (0));
        dest.writeInt(latestFileAgeSec);
        // latestCu may be null, so the helper writes a 1 or 0 presence marker ahead of it.
        _Parcel.writeTypedObject(dest, latestCu, flags);
        dest.writeInt(queueSize);
        dest.writeInt(queueCapacity);
        dest.writeInt((queueBlocked) ? (1) : (0));
        dest.writeInt((queuePortAvailable) ? (1) : (0));
        dest.writeInt(groupManagedCount);
        dest.writeTypedArray(devices, flags);
        // The size covers the 4-byte header plus all fields. For a record starting at position 100
        // and ending at 180, 80 is written at 100. The position then returns to 180 so later
        // writes append after this record.
        int finalSize = dest.dataPosition();
        dest.setDataPosition(size);
        dest.writeInt(finalSize - size);
        dest.setDataPosition(finalSize);
    }

    public final void readFromParcel(android.os.Parcel src) {
        // size is the start offset; expectedSize is the writer's total byte count, header
        // included.
        int size = src.dataPosition();
        int expectedSize = src.readInt();
        try {
            // Fewer than 4 bytes cannot even hold the header; the finally block still runs before
            // this exception leaves.
            if (expectedSize < 4) {
                throw new android.os.BadParcelableException("Parcelable too small");
            }
            // Each read is guarded: once the consumed bytes reach the declared size, the remaining
            // fields keep their defaults. A record from a writer with fewer fields therefore reads
            // cleanly, but only if new fields are appended at the end in both methods.
            if (src.dataPosition() - size >= expectedSize) return;
            seq = src.readLong();
            if (src.dataPosition() - size >= expectedSize) return;
            generatedAtMs = src.readLong();
            if (src.dataPosition() - size >= expectedSize) return;
            connected = src.readInt() != 0;
            if (src.dataPosition() - size >= expectedSize) return;
            currentName = src.readString();
            if (src.dataPosition() - size >= expectedSize) return;
            currentMac = src.readString();
            if (src.dataPosition() - size >= expectedSize) return;
            batteryPercent = src.readInt();
            if (src.dataPosition() - size >= expectedSize) return;
            charging = src.readInt();
            if (src.dataPosition() - size >= expectedSize) return;
            lowBattery = src.readInt();
            if (src.dataPosition() - size >= expectedSize) return;
            temperatureC = src.readFloat();
            if (src.dataPosition() - size >= expectedSize) return;
            playState = src.readInt();
            if (src.dataPosition() - size >= expectedSize) return;
            brightnessPercent = src.readInt();
            if (src.dataPosition() - size >= expectedSize) return;
            generating = src.readInt() != 0;
            if (src.dataPosition() - size >= expectedSize) return;
            generatePercent = src.readInt();
            if (src.dataPosition() - size >= expectedSize) return;
            generated = src.readInt() != 0;
            if (src.dataPosition() - size >= expectedSize) return;
            transferring = src.readInt() != 0;
            if (src.dataPosition() - size >= expectedSize) return;
            transferPercent = src.readInt();
            if (src.dataPosition() - size >= expectedSize) return;
            sent = src.readInt() != 0;
            if (src.dataPosition() - size >= expectedSize) return;
            latestFileAgeSec = src.readInt();
            if (src.dataPosition() - size >= expectedSize) return;
            latestCu = _Parcel.readTypedObject(src, CuMeta.CREATOR);
            if (src.dataPosition() - size >= expectedSize) return;
            queueSize = src.readInt();
            if (src.dataPosition() - size >= expectedSize) return;
            queueCapacity = src.readInt();
            if (src.dataPosition() - size >= expectedSize) return;
            queueBlocked = src.readInt() != 0;
            if (src.dataPosition() - size >= expectedSize) return;
            queuePortAvailable = src.readInt() != 0;
            if (src.dataPosition() - size >= expectedSize) return;
            groupManagedCount = src.readInt();
            if (src.dataPosition() - size >= expectedSize) return;
            devices = src.createTypedArray(DeviceRow.CREATOR);
        } finally {
            // Runs however the try block exits and moves to the declared end, skipping trailing
            // fields this reader does not know. The check rejects a start plus size that would go
            // past Integer.MAX_VALUE.
            if (size > Integer.MAX_VALUE - expectedSize) {
                throw new android.os.BadParcelableException("Overflow in the size of parcelable");
            }
            src.setDataPosition(size + expectedSize);
        }
    }

    @Override
    public int describeContents() {
        // ORs the flags of latestCu and of every devices entry, so a flag set on any nested object
        // surfaces at the top.
        int _mask = 0;
        _mask |= describeContents(latestCu);
        _mask |= describeContents(devices);
        return _mask;
    }

    /**
     * Recurses into arrays element by element; null and non-Parcelable values contribute 0.
     */
    private int describeContents(Object _v) {
        if (_v == null) return 0;
        if (_v instanceof Object[]) {
            int _mask = 0;
            for (Object o : (Object[]) _v) {
                _mask |= describeContents(o);
            }
            return _mask;
        }
        if (_v instanceof android.os.Parcelable) {
            return ((android.os.Parcelable) _v).describeContents();
        }
        return 0;
    }

    /**
     * Each new instance starts from the field defaults, and any fields missing from a shorter
     * record keep them.
     */
    public static final android.os.Parcelable.Creator<DeviceFacts> CREATOR = new android.os.Parcelable.Creator<DeviceFacts>() {
        @Override
        public DeviceFacts createFromParcel(android.os.Parcel _aidl_source) {
            DeviceFacts _aidl_out = new DeviceFacts();
            _aidl_out.readFromParcel(_aidl_source);
            return _aidl_out;
        }

        @Override
        public DeviceFacts[] newArray(int _aidl_size) {
            return new DeviceFacts[_aidl_size];
        }
    };

    static class _Parcel {
        /**
         * Mirror of writeTypedObject: a nonzero marker means an object follows, and zero yields
         * null.
         */
        private static <T> T readTypedObject(android.os.Parcel parcel, android.os.Parcelable.Creator<T> c) {
            if (parcel.readInt() != 0) {
                return c.createFromParcel(parcel);
            }
            return null;
        }

        private static <T extends android.os.Parcelable> void writeTypedObject(android.os.Parcel parcel,
                T t, int parcelableFlags) {
            if (t != null) {
                parcel.writeInt(1);
                t.writeToParcel(parcel, parcelableFlags);
            } else {
                parcel.writeInt(0);
            }
        }
    }
}
