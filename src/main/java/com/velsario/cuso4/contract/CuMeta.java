/*
 * Describes an entry's metadata as a size-prefixed Parcel record: presence, display name, path,
 * byte size, update time, record count, duration, validity, source, generator and error code.
 * Reading follows the write order exactly and stops at the recorded size, so a record with fewer
 * fields still parses with defaults.
 */
package com.velsario.cuso4.contract;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

public class CuMeta implements Parcelable {
    public boolean present = false;
    public String displayName;
    public String path;
    public long sizeBytes = 0L;
    public long updatedAtMs = 0L;
    public int records = 0;
    public long durationMs = 0L;
    public boolean valid = false;
    public int source = 0;
    public String generator;
    public int errorCode = 0;

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // Field widths are mixed: booleans and ints take 4 bytes, longs take 8, and the three
        // strings vary in length. The size back-patched at pos is therefore the only reliable way
        // for a reader to find the record's end.
        int pos = out.dataPosition();
        out.writeInt(0);
        // present and valid are both stored as 1 or 0 ints.
        out.writeInt(present ? 1 : 0);
        out.writeString(displayName);
        out.writeString(path);
        out.writeLong(sizeBytes);
        out.writeLong(updatedAtMs);
        out.writeInt(records);
        out.writeLong(durationMs);
        out.writeInt(valid ? 1 : 0);
        out.writeInt(source);
        out.writeString(generator);
        out.writeInt(errorCode);
        int finalPos = out.dataPosition();
        out.setDataPosition(pos);
        out.writeInt(finalPos - pos);
        out.setDataPosition(finalPos);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<CuMeta> CREATOR = new Parcelable.Creator<CuMeta>() {
        @Override
        public CuMeta createFromParcel(Parcel in) {
            CuMeta obj = new CuMeta();
            obj.readFromParcel(in);
            return obj;
        }
        @Override
        public CuMeta[] newArray(int size) {
            return new CuMeta[size];
        }
    };

    public final void readFromParcel(Parcel in) {
        // For a record that ends right after path, sizeBytes through errorCode stay at 0, false or
        // null, because the size check before each of those reads returns first.
        int size = in.dataPosition();
        int length = in.readInt();
        try {
            if (length < 4) throw new BadParcelableException("Parcelable too small");
            if (in.dataPosition() - size >= length) return;
            this.present = in.readInt() != 0;
            if (in.dataPosition() - size >= length) return;
            this.displayName = in.readString();
            if (in.dataPosition() - size >= length) return;
            this.path = in.readString();
            if (in.dataPosition() - size >= length) return;
            this.sizeBytes = in.readLong();
            if (in.dataPosition() - size >= length) return;
            this.updatedAtMs = in.readLong();
            if (in.dataPosition() - size >= length) return;
            this.records = in.readInt();
            if (in.dataPosition() - size >= length) return;
            this.durationMs = in.readLong();
            if (in.dataPosition() - size >= length) return;
            this.valid = in.readInt() != 0;
            if (in.dataPosition() - size >= length) return;
            this.source = in.readInt();
            if (in.dataPosition() - size >= length) return;
            this.generator = in.readString();
            if (in.dataPosition() - size >= length) return;
            this.errorCode = in.readInt();
        } finally {
            if (size > Integer.MAX_VALUE - length) throw new BadParcelableException("Overflow in the size of parcelable");
            // This skips any bytes beyond errorCode that a sender appending more fields may have
            // written.
            in.setDataPosition(size + length);
        }
    }
}
