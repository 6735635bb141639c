/*
 * Moves a session snapshot, including an optional nested settings object, through a Parcel. It
 * uses the same size-prefixed block as the other contract types: a back-filled length, fields in
 * fixed order, guarded reads and a final seek to the block's end. The nested object goes through
 * the _Parcel helpers, which put a presence marker before its bytes, and describeContents passes
 * on the nested object's flags.
 */
package com.velsario.cuso4.contract;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Snapshot of the session settings.
 */
public class SessionConfig implements Parcelable {
    public String sessionId;
    public GlassesSettings settings;
    public int hostVersionCode;
    public String hostVersionName;
    public long createdAtMs;
    public SessionConfig() {hostVersionCode=0; createdAtMs=0;}

    @Override
    public final void writeToParcel(Parcel _parcel, int _flags) {
        int _pos=_parcel.dataPosition();
        // Size prefix, filled in once the fields are written.
        _parcel.writeInt(0);

        _parcel.writeString(sessionId);
        // Writes an int marker, either 1 followed by the object's bytes or 0 alone for null. The
        // matching readTypedObject call below must consume the same marker.
        _Parcel.writeTypedObject(_parcel, settings, _flags);
        _parcel.writeInt(hostVersionCode);
        _parcel.writeString(hostVersionName);
        _parcel.writeLong(createdAtMs);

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
            if(_parcel.dataPosition()-_start<_parcelsize) sessionId = _parcel.readString();
            if(_parcel.dataPosition()-_start<_parcelsize) settings = _Parcel.readTypedObject(_parcel, GlassesSettings.CREATOR);
            if(_parcel.dataPosition()-_start<_parcelsize) hostVersionCode = _parcel.readInt();
            if(_parcel.dataPosition()-_start<_parcelsize) hostVersionName = _parcel.readString();
            if(_parcel.dataPosition()-_start<_parcelsize) createdAtMs = _parcel.readLong();
        } finally {
            // This runs even when a read throws, so the parcel is left at the end of this block.
            // The check first rejects a start plus size that would exceed Integer.MAX_VALUE.
            // Seeking there also skips any trailing fields that a writer with more fields added.
            if(_start>(Integer.MAX_VALUE-_parcelsize)) throw new android.os.BadParcelableException("Overflow in the size of parcelable");
            _parcel.setDataPosition(_start+_parcelsize);
        }
    }

    @Override
    public int describeContents() {
        return describeContents((Object)settings);
    }
    /**
     * Returns 0 for null, so a config without settings reports no special contents.
     */
    private int describeContents(Object _v) {
        if(_v==null) return 0;
        else if(_v instanceof Parcelable) return ((Parcelable)_v).describeContents();
        return 0;
    }
    public static final Parcelable.Creator<SessionConfig> CREATOR = new Parcelable.Creator<SessionConfig>() {
        @Override
        public SessionConfig createFromParcel(Parcel _parcel) {
            SessionConfig _result = new SessionConfig();
            _result.readFromParcel(_parcel);
            return _result;
        }

        @Override
        public SessionConfig[] newArray(int _size) {
            return new SessionConfig[_size];
        }
    };
    static class _Parcel {

        private static <T> T readTypedObject(Parcel _parcel, Parcelable.Creator<T> c) {
            // Any nonzero marker counts as present; 0 yields null without reading further.
            if(_parcel.readInt()!=0) return c.createFromParcel(_parcel);
            else return null;
        }

        private static <T extends Parcelable> void writeTypedObject(Parcel _parcel, T _v, int _flags) {
            if(_v!=null) {
                _parcel.writeInt(1);
                _v.writeToParcel(_parcel, _flags);
            } else _parcel.writeInt(0);
        }
    }

}
