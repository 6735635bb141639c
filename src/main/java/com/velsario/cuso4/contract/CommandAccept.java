package com.velsario.cuso4.contract;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The host's immediate answer to executeCommand. accepted is true only for OK, and rejectCode then
 * stays 0; the command's outcome arrives later as a CommandResult.
 */
public class CommandAccept implements Parcelable {
    public boolean accepted = false;
    public int rejectCode = 0;

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int pos = out.dataPosition();
        out.writeInt(0);
        out.writeInt(accepted ? 1 : 0);
        out.writeInt(rejectCode);
        int finalPos = out.dataPosition();
        out.setDataPosition(pos);
        out.writeInt(finalPos - pos);
        out.setDataPosition(finalPos);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<CommandAccept> CREATOR = new Parcelable.Creator<CommandAccept>() {
        @Override
        public CommandAccept createFromParcel(Parcel in) {
            CommandAccept obj = new CommandAccept();
            obj.readFromParcel(in);
            return obj;
        }
        @Override
        public CommandAccept[] newArray(int size) {
            return new CommandAccept[size];
        }
    };

    public final void readFromParcel(Parcel in) {
        int size = in.dataPosition();
        int length = in.readInt();
        try {
            if (length < 4) throw new BadParcelableException("Parcelable too small");
            if (in.dataPosition() - size >= length) return;
            this.accepted = in.readInt() != 0;
            if (in.dataPosition() - size >= length) return;
            this.rejectCode = in.readInt();
        } finally {
            if (size > Integer.MAX_VALUE - length) throw new BadParcelableException("Overflow in the size of parcelable");
            in.setDataPosition(size + length);
        }
    }
}
