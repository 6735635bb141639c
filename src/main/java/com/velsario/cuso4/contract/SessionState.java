/*
 * Packs a session status snapshot of counters, codes, flags and a timestamp into a Parcel and
 * back. The writer emits a length placeholder, seventeen fields in fixed order, and then patches
 * the placeholder with the block size. The reader consumes fields only while the declared size
 * allows and then jumps to the block's end. Booleans travel as ints, and the constructor's zero
 * and false values are what fields keep when a shorter payload omits them.
 */
package com.velsario.cuso4.contract;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Session state snapshot.
 */
public class SessionState implements Parcelable {
    public int phase;
    public int blocker;
    public int closeReason;
    public long sinceMs;
    public int lastErrorCode;
    public boolean modelReady;
    public boolean voiceReady;
    public int kwsHits;
    public int commands;
    public int listenState;
    public boolean notificationsGranted;
    public boolean batteryUnrestricted;
    public boolean serviceRunning;
    public int captureMode;
    public int intervalSec;
    public int extVersionCode;
    public int pausedReason;
    /**
     * These match Java's defaults but state the value each field keeps when readFromParcel stops
     * early.
     */
    public SessionState() {phase=0; blocker=0; closeReason=0;
            sinceMs=0; lastErrorCode=0; modelReady=false; voiceReady=false;
            kwsHits=0; commands=0; listenState=0; notificationsGranted=false;
            batteryUnrestricted=false; serviceRunning=false; captureMode=0;
            intervalSec=0; extVersionCode=0; pausedReason=0;}

    @Override
    public final void writeToParcel(Parcel _parcel, int _flags) {
        int _pos=_parcel.dataPosition();
        // Size prefix, filled in once the fields are written.
        _parcel.writeInt(0);

        _parcel.writeInt(phase);
        _parcel.writeInt(blocker);
        _parcel.writeInt(closeReason);
        // This is the only 8-byte field. Any field inserted before it shifts the offsets of all
        // later fields, so new fields belong after pausedReason.
        _parcel.writeLong(sinceMs);
        _parcel.writeInt(lastErrorCode);
        _parcel.writeInt(modelReady?1:0);
        _parcel.writeInt(voiceReady?1:0);
        _parcel.writeInt(kwsHits);
        _parcel.writeInt(commands);
        _parcel.writeInt(listenState);
        _parcel.writeInt(notificationsGranted?1:0);
        _parcel.writeInt(batteryUnrestricted?1:0);
        _parcel.writeInt(serviceRunning?1:0);
        _parcel.writeInt(captureMode);
        _parcel.writeInt(intervalSec);
        _parcel.writeInt(extVersionCode);
        _parcel.writeInt(pausedReason);

        // With all fields present the block is 76 bytes: the 4-byte prefix, sixteen 4-byte ints
        // including the booleans, and the 8-byte sinceMs.
        int _end=_parcel.dataPosition();
        _parcel.setDataPosition(_pos);
        _parcel.writeInt(_end-_pos);
        _parcel.setDataPosition(_end);
    }

    public final void readFromParcel(Parcel _parcel) {
        int _start=_parcel.dataPosition();
        int _parcelsize=_parcel.readInt();

        try {
            // The prefix alone takes four bytes, so a smaller size cannot describe a block. The
            // finally clause still runs and repositions the parcel.
            if(_parcelsize<4) throw new android.os.BadParcelableException("Parcelable too small");
            if(_parcel.dataPosition()-_start<_parcelsize) phase = _parcel.readInt();
            if(_parcel.dataPosition()-_start<_parcelsize) blocker = _parcel.readInt();
            if(_parcel.dataPosition()-_start<_parcelsize) closeReason = _parcel.readInt();
            if(_parcel.dataPosition()-_start<_parcelsize) sinceMs = _parcel.readLong();
            if(_parcel.dataPosition()-_start<_parcelsize) lastErrorCode = _parcel.readInt();
            // Any nonzero int reads as true, while the writer only emits 1 or 0.
            if(_parcel.dataPosition()-_start<_parcelsize) modelReady = _parcel.readInt()!=0;
            if(_parcel.dataPosition()-_start<_parcelsize) voiceReady = _parcel.readInt()!=0;
            if(_parcel.dataPosition()-_start<_parcelsize) kwsHits = _parcel.readInt();
            if(_parcel.dataPosition()-_start<_parcelsize) commands = _parcel.readInt();
            if(_parcel.dataPosition()-_start<_parcelsize) listenState = _parcel.readInt();
            if(_parcel.dataPosition()-_start<_parcelsize) notificationsGranted = _parcel.readInt()!=0;
            if(_parcel.dataPosition()-_start<_parcelsize) batteryUnrestricted = _parcel.readInt()!=0;
            if(_parcel.dataPosition()-_start<_parcelsize) serviceRunning = _parcel.readInt()!=0;
            if(_parcel.dataPosition()-_start<_parcelsize) captureMode = _parcel.readInt();
            if(_parcel.dataPosition()-_start<_parcelsize) intervalSec = _parcel.readInt();
            if(_parcel.dataPosition()-_start<_parcelsize) extVersionCode = _parcel.readInt();
            // If the sender wrote a size of 72, position minus start equals 72 after
            // extVersionCode is read. This read is then skipped and pausedReason stays 0.
            if(_parcel.dataPosition()-_start<_parcelsize) pausedReason = _parcel.readInt();
        } finally {
            if(_start>(Integer.MAX_VALUE-_parcelsize)) throw new android.os.BadParcelableException("Overflow in the size of parcelable");
            _parcel.setDataPosition(_start+_parcelsize);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<SessionState> CREATOR = new Parcelable.Creator<SessionState>() {
        @Override
        public SessionState createFromParcel(Parcel _parcel) {
            SessionState _result = new SessionState();
            _result.readFromParcel(_parcel);
            return _result;
        }

        @Override
        public SessionState[] newArray(int _size) {
            return new SessionState[_size];
        }
    };
}
