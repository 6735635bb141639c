/*
 * Carries transfer progress between processes as a size-prefixed Parcel block: a back-filled
 * length, five fields in fixed order, reads guarded by the declared size, and a final seek past
 * the block. CREATOR builds a default instance and fills it, so any field the payload lacks keeps
 * its constructor value.
 */
package com.velsario.cuso4.contract;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Transfer progress payload.
 */
public class TransferState implements Parcelable {
    public int phase;
    public int percent;
    public boolean sent;
    public int errorCode;
    public long updatedAtMs;
    public TransferState() {phase=0; percent=0; sent=false;
            errorCode=0; updatedAtMs=0;}

    @Override
    public final void writeToParcel(Parcel _parcel, int _flags) {
        int _pos=_parcel.dataPosition();
        // Size prefix, filled in once the fields are written.
        _parcel.writeInt(0);

        _parcel.writeInt(phase);
        _parcel.writeInt(percent);
        _parcel.writeInt(sent?1:0);
        _parcel.writeInt(errorCode);
        _parcel.writeLong(updatedAtMs);

        // Here _end minus _pos is 28: the 4-byte prefix, four ints with sent stored as 1 or 0, and
        // the 8-byte updatedAtMs.
        int _end=_parcel.dataPosition();
        _parcel.setDataPosition(_pos);
        _parcel.writeInt(_end-_pos);
        _parcel.setDataPosition(_end);
    }

    public final void readFromParcel(Parcel _parcel) {
        int _start=_parcel.dataPosition();
        int _parcelsize=_parcel.readInt();

        try {
            if(_parcelsize<4) throw new android.os.BadParcelableException("Parcelable too small");
            if(_parcel.dataPosition()-_start<_parcelsize) phase = _parcel.readInt();
            if(_parcel.dataPosition()-_start<_parcelsize) percent = _parcel.readInt();
            if(_parcel.dataPosition()-_start<_parcelsize) sent = _parcel.readInt()!=0;
            if(_parcel.dataPosition()-_start<_parcelsize) errorCode = _parcel.readInt();
            // A sender that wrote size 20 stops after errorCode, since position minus start is
            // then 20, not below it. In that case updatedAtMs stays 0.
            if(_parcel.dataPosition()-_start<_parcelsize) updatedAtMs = _parcel.readLong();
        } finally {
            if(_start>(Integer.MAX_VALUE-_parcelsize)) throw new android.os.BadParcelableException("Overflow in the size of parcelable");
            // Seeking to start plus size leaves the parcel just past this block, even when a
            // sender appended fields this reader does not know.
            _parcel.setDataPosition(_start+_parcelsize);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<TransferState> CREATOR = new Parcelable.Creator<TransferState>() {
        @Override
        public TransferState createFromParcel(Parcel _parcel) {
            TransferState _result = new TransferState();
            _result.readFromParcel(_parcel);
            return _result;
        }

        @Override
        public TransferState[] newArray(int _size) {
            return new TransferState[_size];
        }
    };
}
