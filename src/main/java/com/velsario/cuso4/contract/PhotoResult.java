/*
 * Carries five int fields (captureId, code, queueIndex, queueTotal, extraArg) as a Parcelable
 * prefixed with its own byte length. Readers take the fields in order only while bytes remain,
 * then skip to the declared end.
 */
package com.velsario.cuso4.contract;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

public class PhotoResult implements Parcelable {
    public int captureId = 0;
    public int code = 0;
    public int queueIndex = 0;
    public int queueTotal = 0;
    public int extraArg = 0;

    @Override
    public final void writeToParcel(Parcel _aidl_parcel, int _aidl_flag) {
        // A full write is a 4-byte length plus five 4-byte ints, so the length filled in
        // afterwards is 24.
        int _aidl_start_pos = _aidl_parcel.dataPosition();
        _aidl_parcel.writeInt(0);
        _aidl_parcel.writeInt(this.captureId);
        _aidl_parcel.writeInt(this.code);
        _aidl_parcel.writeInt(this.queueIndex);
        _aidl_parcel.writeInt(this.queueTotal);
        _aidl_parcel.writeInt(this.extraArg);
        int _aidl_end_pos = _aidl_parcel.dataPosition();
        _aidl_parcel.setDataPosition(_aidl_start_pos);
        _aidl_parcel.writeInt(_aidl_end_pos - _aidl_start_pos);
        _aidl_parcel.setDataPosition(_aidl_end_pos);
    }

    public final void readFromParcel(Parcel _aidl_parcel) {
        int _aidl_start_pos = _aidl_parcel.dataPosition();
        int _aidl_parcelable_size = _aidl_parcel.readInt();
        try {
            // The length counts its own 4 bytes, so any smaller value is rejected.
            if (_aidl_parcelable_size < 4) throw new BadParcelableException("Parcelable too small");
            // If a sender wrote only three ints (length 16), captureId, code and queueIndex are
            // read. The offset then equals 16, so queueTotal and extraArg keep 0.
            if (_aidl_parcel.dataPosition() - _aidl_start_pos < _aidl_parcelable_size) {
                this.captureId = _aidl_parcel.readInt();
            } else return;
            if (_aidl_parcel.dataPosition() - _aidl_start_pos < _aidl_parcelable_size) {
                this.code = _aidl_parcel.readInt();
            } else return;
            if (_aidl_parcel.dataPosition() - _aidl_start_pos < _aidl_parcelable_size) {
                this.queueIndex = _aidl_parcel.readInt();
            } else return;
            if (_aidl_parcel.dataPosition() - _aidl_start_pos < _aidl_parcelable_size) {
                this.queueTotal = _aidl_parcel.readInt();
            } else return;
            if (_aidl_parcel.dataPosition() - _aidl_start_pos < _aidl_parcelable_size) {
                this.extraArg = _aidl_parcel.readInt();
            }
        } finally {
            // Reached even on an early return; it moves to start plus length so extra trailing
            // fields are skipped, after guarding that sum against int overflow.
            if (_aidl_start_pos > Integer.MAX_VALUE - _aidl_parcelable_size) {
                throw new BadParcelableException("Overflow in the size of parcelable");
            }
            _aidl_parcel.setDataPosition(_aidl_start_pos + _aidl_parcelable_size);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<PhotoResult> CREATOR = new Parcelable.Creator<PhotoResult>() {
        @Override
        public PhotoResult createFromParcel(Parcel _aidl_parcel) {
            PhotoResult _aidl_out = new PhotoResult();
            _aidl_out.readFromParcel(_aidl_parcel);
            return _aidl_out;
        }

        @Override
        public PhotoResult[] newArray(int _aidl_size) {
            return new PhotoResult[_aidl_size];
        }
    };
}
