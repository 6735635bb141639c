/*
 * Hands off a captured photo as a Parcelable holding metadata plus a ParcelFileDescriptor. It uses
 * the same self-length-prefixed layout as the other contract types, so readers stop at the
 * declared size. The wire order differs from the declaration order: captureId, mode, capturedAtMs,
 * sizeBytes, width, height, mime, and last fd behind a presence marker. Both methods must follow
 * that order. describeContents reports the descriptor so the framework knows the parcel carries a
 * file descriptor.
 */
package com.velsario.cuso4.contract;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

public class PhotoHandoff implements Parcelable {
    public int captureId = 0;
    public int mode = 0;
    /**
     * May be null; it is then written as a 0 marker and read back as null.
     */
    public ParcelFileDescriptor fd;
    public String mime;
    public long capturedAtMs = 0;
    public long sizeBytes = 0;
    public int width = 0;
    public int height = 0;

    @Override
    public final void writeToParcel(Parcel _aidl_parcel, int _aidl_flag) {
        // After the length int, the fixed fields take 4+4+8+8+4+4 = 32 bytes, so mime begins 36
        // bytes from the start position.
        int _aidl_start_pos = _aidl_parcel.dataPosition();
        _aidl_parcel.writeInt(0);
        _aidl_parcel.writeInt(this.captureId);
        _aidl_parcel.writeInt(this.mode);
        _aidl_parcel.writeLong(this.capturedAtMs);
        _aidl_parcel.writeLong(this.sizeBytes);
        _aidl_parcel.writeInt(this.width);
        _aidl_parcel.writeInt(this.height);
        _aidl_parcel.writeString(this.mime);
        // fd is written last, so a declared length that ends before it leaves fd null on the
        // reading side.
        _Parcel.writeTypedObject(_aidl_parcel, this.fd, _aidl_flag);
        int _aidl_end_pos = _aidl_parcel.dataPosition();
        _aidl_parcel.setDataPosition(_aidl_start_pos);
        _aidl_parcel.writeInt(_aidl_end_pos - _aidl_start_pos);
        _aidl_parcel.setDataPosition(_aidl_end_pos);
    }

    public final void readFromParcel(Parcel _aidl_parcel) {
        int _aidl_start_pos = _aidl_parcel.dataPosition();
        int _aidl_parcelable_size = _aidl_parcel.readInt();
        try {
            if (_aidl_parcelable_size < 4) throw new BadParcelableException("Parcelable too small");
            if (_aidl_parcel.dataPosition() - _aidl_start_pos < _aidl_parcelable_size) {
                this.captureId = _aidl_parcel.readInt();
            } else return;
            if (_aidl_parcel.dataPosition() - _aidl_start_pos < _aidl_parcelable_size) {
                this.mode = _aidl_parcel.readInt();
            } else return;
            if (_aidl_parcel.dataPosition() - _aidl_start_pos < _aidl_parcelable_size) {
                // capturedAtMs and sizeBytes are read as longs to match writeLong on the writer; a
                // width change on either side would misalign every later field.
                this.capturedAtMs = _aidl_parcel.readLong();
            } else return;
            if (_aidl_parcel.dataPosition() - _aidl_start_pos < _aidl_parcelable_size) {
                this.sizeBytes = _aidl_parcel.readLong();
            } else return;
            if (_aidl_parcel.dataPosition() - _aidl_start_pos < _aidl_parcelable_size) {
                this.width = _aidl_parcel.readInt();
            } else return;
            if (_aidl_parcel.dataPosition() - _aidl_start_pos < _aidl_parcelable_size) {
                this.height = _aidl_parcel.readInt();
            } else return;
            if (_aidl_parcel.dataPosition() - _aidl_start_pos < _aidl_parcelable_size) {
                this.mime = _aidl_parcel.readString();
            } else return;
            if (_aidl_parcel.dataPosition() - _aidl_start_pos < _aidl_parcelable_size) {
                this.fd = _Parcel.readTypedObject(_aidl_parcel, ParcelFileDescriptor.CREATOR);
            }
        } finally {
            // Runs even after an early return and repositions to start plus length; the check
            // keeps that sum from overflowing int.
            if (_aidl_start_pos > Integer.MAX_VALUE - _aidl_parcelable_size) {
                throw new BadParcelableException("Overflow in the size of parcelable");
            }
            _aidl_parcel.setDataPosition(_aidl_start_pos + _aidl_parcelable_size);
        }
    }

    @Override
    public int describeContents() {
        // Delegates to the descriptor's own describeContents, which for a ParcelFileDescriptor
        // includes CONTENTS_FILE_DESCRIPTOR; when fd is null it returns 0.
        return describeContents(this.fd);
    }

    private int describeContents(Object _aidl_object) {
        if (_aidl_object == null) return 0;
        else if (_aidl_object instanceof Parcelable) return ((Parcelable) _aidl_object).describeContents();
        return 0;
    }

    public static final Parcelable.Creator<PhotoHandoff> CREATOR = new Parcelable.Creator<PhotoHandoff>() {
        @Override
        public PhotoHandoff createFromParcel(Parcel _aidl_parcel) {
            PhotoHandoff _aidl_out = new PhotoHandoff();
            _aidl_out.readFromParcel(_aidl_parcel);
            return _aidl_out;
        }

        @Override
        public PhotoHandoff[] newArray(int _aidl_size) {
            return new PhotoHandoff[_aidl_size];
        }
    };

    /**
     * Same presence-marker helpers as the interface's _Parcel, kept private to this class and used
     * only for fd.
     */
    static class _Parcel {
        private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> c) {
            if (parcel.readInt() != 0) {
                return c.createFromParcel(parcel);
            } else {
                return null;
            }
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
