/*
 * Carries a notice as a Parcelable whose payload starts with its own byte length. A reader can
 * therefore stop early on shorter data and skip trailing fields it does not know. writeToParcel
 * and readFromParcel must keep the same field order: code, level, arg0, arg1, textArg, ttlMs.
 */
package com.velsario.cuso4.contract;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

public class Notice implements Parcelable {
    public int code = 0;
    public int level = 0;
    public int arg0 = 0;
    public int arg1 = 0;
    public String textArg;
    public int ttlMs = 0;

    @Override
    public final void writeToParcel(Parcel _aidl_parcel, int _aidl_flag) {
        // Reserves an int for the length and writes the fields. It then seeks back to store end
        // minus start, a count that includes the length int itself.
        int _aidl_start_pos = _aidl_parcel.dataPosition();
        _aidl_parcel.writeInt(0);
        _aidl_parcel.writeInt(this.code);
        _aidl_parcel.writeInt(this.level);
        _aidl_parcel.writeInt(this.arg0);
        _aidl_parcel.writeInt(this.arg1);
        _aidl_parcel.writeString(this.textArg);
        _aidl_parcel.writeInt(this.ttlMs);
        int _aidl_end_pos = _aidl_parcel.dataPosition();
        _aidl_parcel.setDataPosition(_aidl_start_pos);
        _aidl_parcel.writeInt(_aidl_end_pos - _aidl_start_pos);
        _aidl_parcel.setDataPosition(_aidl_end_pos);
    }

    public final void readFromParcel(Parcel _aidl_parcel) {
        int _aidl_start_pos = _aidl_parcel.dataPosition();
        int _aidl_parcelable_size = _aidl_parcel.readInt();
        try {
            // The length includes its own 4 bytes, so a smaller value cannot describe a valid
            // payload.
            if (_aidl_parcelable_size < 4) throw new BadParcelableException("Parcelable too small");
            // Each field is read only while bytes remain within the declared length; once they run
            // out, the remaining fields keep their defaults, so ttlMs stays 0 if the sender wrote
            // only up to textArg.
            if (_aidl_parcel.dataPosition() - _aidl_start_pos < _aidl_parcelable_size) {
                this.code = _aidl_parcel.readInt();
            } else return;
            if (_aidl_parcel.dataPosition() - _aidl_start_pos < _aidl_parcelable_size) {
                this.level = _aidl_parcel.readInt();
            } else return;
            if (_aidl_parcel.dataPosition() - _aidl_start_pos < _aidl_parcelable_size) {
                this.arg0 = _aidl_parcel.readInt();
            } else return;
            if (_aidl_parcel.dataPosition() - _aidl_start_pos < _aidl_parcelable_size) {
                this.arg1 = _aidl_parcel.readInt();
            } else return;
            if (_aidl_parcel.dataPosition() - _aidl_start_pos < _aidl_parcelable_size) {
                this.textArg = _aidl_parcel.readString();
            } else return;
            if (_aidl_parcel.dataPosition() - _aidl_start_pos < _aidl_parcelable_size) {
                this.ttlMs = _aidl_parcel.readInt();
            }
        } finally {
            // Runs even after an early return and jumps to start plus length, which skips any
            // trailing unread fields; the check stops that sum from wrapping past
            // Integer.MAX_VALUE.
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

    public static final Parcelable.Creator<Notice> CREATOR = new Parcelable.Creator<Notice>() {
        @Override
        public Notice createFromParcel(Parcel _aidl_parcel) {
            Notice _aidl_out = new Notice();
            _aidl_out.readFromParcel(_aidl_parcel);
            return _aidl_out;
        }

        @Override
        public Notice[] newArray(int _aidl_size) {
            return new Notice[_aidl_size];
        }
    };
}
