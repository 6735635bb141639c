/*
 * Holds the reply to a command: the matching request id, a result code, a value, an effective flag
 * and one extra int. It uses the same size-prefixed record as the request, so fields can be
 * appended without breaking a reader that knows fewer of them.
 */
package com.velsario.cuso4.contract;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

public class CommandResult implements Parcelable {
    public int requestId = 0;
    public int code = 0;
    public int value = 0;
    public boolean effective = false;
    public int extraArg = 0;

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // Every field is written as a 4-byte int, so the record is always 24 bytes: the 4-byte
        // size header plus five ints.
        int pos = out.dataPosition();
        out.writeInt(0);
        out.writeInt(requestId);
        out.writeInt(code);
        out.writeInt(value);
        // The boolean is written as the int 1 or 0, and reading treats any nonzero value as true.
        out.writeInt(effective ? 1 : 0);
        out.writeInt(extraArg);
        int finalPos = out.dataPosition();
        out.setDataPosition(pos);
        out.writeInt(finalPos - pos);
        out.setDataPosition(finalPos);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<CommandResult> CREATOR = new Parcelable.Creator<CommandResult>() {
        @Override
        public CommandResult createFromParcel(Parcel in) {
            CommandResult obj = new CommandResult();
            obj.readFromParcel(in);
            return obj;
        }
        @Override
        public CommandResult[] newArray(int size) {
            return new CommandResult[size];
        }
    };

    public final void readFromParcel(Parcel in) {
        int size = in.dataPosition();
        int length = in.readInt();
        try {
            if (length < 4) throw new BadParcelableException("Parcelable too small");
            // With length 4 this returns at once and every field keeps its default.
            if (in.dataPosition() - size >= length) return;
            this.requestId = in.readInt();
            if (in.dataPosition() - size >= length) return;
            this.code = in.readInt();
            if (in.dataPosition() - size >= length) return;
            this.value = in.readInt();
            if (in.dataPosition() - size >= length) return;
            this.effective = in.readInt() != 0;
            if (in.dataPosition() - size >= length) return;
            this.extraArg = in.readInt();
        } finally {
            // size + length is checked for int overflow before it becomes the new position.
            if (size > Integer.MAX_VALUE - length) throw new BadParcelableException("Overflow in the size of parcelable");
            in.setDataPosition(size + length);
        }
    }
}
