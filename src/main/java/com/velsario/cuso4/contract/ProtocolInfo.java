/*
 * Carries protocol and version fields across a Parcel in a size-prefixed layout. writeToParcel
 * reserves a four-byte length slot, writes the eight fields in a fixed order, then back-fills the
 * slot with the total byte count. readFromParcel reads that count, reads fields in the same order
 * only while bytes remain, and seeks to the end of the block. Both methods must keep the same
 * field order, and new fields belong at the end so readers and writers with different field counts
 * stay compatible.
 */
package com.velsario.cuso4.contract;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Protocol version and capability info.
 */
public class ProtocolInfo implements Parcelable {
    public ProtocolInfo() {}
    public int protocolVersion;
    public int role;
    public int versionCode;
    public String versionName;
    public int caps;
    public int minPeerVersionCode;
    public int maxPeerVersionCode;
    public String packageName;

    @Override
    public final void writeToParcel(Parcel _parcel, int _flags) {
        int _pos=_parcel.dataPosition();
        // Size prefix, filled in once the fields are written.
        _parcel.writeInt(0);

        _parcel.writeInt(protocolVersion);
        _parcel.writeInt(role);
        _parcel.writeInt(versionCode);
        _parcel.writeString(versionName);
        _parcel.writeInt(caps);
        _parcel.writeInt(minPeerVersionCode);
        _parcel.writeInt(maxPeerVersionCode);
        _parcel.writeString(packageName);

        // The stored size is measured from the prefix's own position, so it includes the prefix's
        // four bytes. Seeking back to _end afterwards lets later writes append after this block
        // instead of overwriting it.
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
            // Each guard stops reading once the declared size is used up. A payload from a writer
            // with fewer fields therefore leaves the later fields at 0 or null.
            if(_parcel.dataPosition()-_start<_parcelsize) protocolVersion = _parcel.readInt();
            if(_parcel.dataPosition()-_start<_parcelsize) role = _parcel.readInt();
            if(_parcel.dataPosition()-_start<_parcelsize) versionCode = _parcel.readInt();
            if(_parcel.dataPosition()-_start<_parcelsize) versionName = _parcel.readString();
            if(_parcel.dataPosition()-_start<_parcelsize) caps = _parcel.readInt();
            if(_parcel.dataPosition()-_start<_parcelsize) minPeerVersionCode = _parcel.readInt();
            if(_parcel.dataPosition()-_start<_parcelsize) maxPeerVersionCode = _parcel.readInt();
            if(_parcel.dataPosition()-_start<_parcelsize) packageName = _parcel.readString();
        } finally {
            if(_start>(Integer.MAX_VALUE-_parcelsize)) throw new android.os.BadParcelableException("Overflow in the size of parcelable");
            _parcel.setDataPosition(_start+_parcelsize);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ProtocolInfo> CREATOR = new Parcelable.Creator<ProtocolInfo>() {
        @Override
        public ProtocolInfo createFromParcel(Parcel _parcel) {
            ProtocolInfo _result = new ProtocolInfo();
            _result.readFromParcel(_parcel);
            return _result;
        }

        @Override
        public ProtocolInfo[] newArray(int _size) {
            return new ProtocolInfo[_size];
        }
    };
}
