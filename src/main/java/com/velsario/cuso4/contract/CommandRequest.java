/*
 * Packs a command request (an id, a kind, two int arguments and an optional string) into a
 * size-prefixed Parcel record and reads it back field by field. Records shorter or longer than the
 * fields known here are still accepted.
 */
package com.velsario.cuso4.contract;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

public class CommandRequest implements Parcelable {
    public int requestId = 0;
    public int kind = 0;
    public int arg0 = 0;
    public int arg1 = 0;
    public String textArg;

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // The record is the 4-byte header, 16 bytes of ints and the string's encoding, which also
        // covers a null textArg. The size written back at pos spans all of it.
        int pos = out.dataPosition();
        out.writeInt(0);
        out.writeInt(requestId);
        out.writeInt(kind);
        out.writeInt(arg0);
        out.writeInt(arg1);
        out.writeString(textArg);
        int finalPos = out.dataPosition();
        out.setDataPosition(pos);
        out.writeInt(finalPos - pos);
        out.setDataPosition(finalPos);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<CommandRequest> CREATOR = new Parcelable.Creator<CommandRequest>() {
        @Override
        public CommandRequest createFromParcel(Parcel in) {
            CommandRequest obj = new CommandRequest();
            obj.readFromParcel(in);
            return obj;
        }
        @Override
        public CommandRequest[] newArray(int size) {
            return new CommandRequest[size];
        }
    };

    public final void readFromParcel(Parcel in) {
        // Example: if the record starts at position 0 with length 12, requestId and kind are read,
        // which brings the position to 12. The next check then returns, so arg0 and arg1 stay 0
        // and textArg stays null.
        int size = in.dataPosition();
        int length = in.readInt();
        try {
            // A length under 4 cannot even cover the size header itself, so it is rejected, and
            // the finally block still repositions the cursor.
            if (length < 4) throw new BadParcelableException("Parcelable too small");
            if (in.dataPosition() - size >= length) return;
            this.requestId = in.readInt();
            if (in.dataPosition() - size >= length) return;
            this.kind = in.readInt();
            if (in.dataPosition() - size >= length) return;
            this.arg0 = in.readInt();
            if (in.dataPosition() - size >= length) return;
            this.arg1 = in.readInt();
            if (in.dataPosition() - size >= length) return;
            this.textArg = in.readString();
        } finally {
            if (size > Integer.MAX_VALUE - length) throw new BadParcelableException("Overflow in the size of parcelable");
            // The cursor lands at the record's end whether reading finished, returned early or
            // threw.
            in.setDataPosition(size + length);
        }
    }
}
