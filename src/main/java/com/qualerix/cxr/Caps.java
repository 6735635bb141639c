/*
 * Caps is an ordered list of typed values. Each write method appends a Value tagged with a
 * one-character type code. Readers index with at() and use the typed getter, which throws
 * IncorrectTypeException when the tag does not match. Parsing from bytes, serializing and the text
 * dump used by toString are native.
 */
package com.qualerix.cxr;

import java.util.LinkedList;

public class Caps {
    /**
     * Holds a reference to the caller's array plus a range, not a copy, so later changes to the
     * array show through.
     */
    public static class Binary {
        public byte[] data;
        public int offset;
        public int length;

        public Binary(byte[] data, int offset, int length) {
            this.data = data;
            this.offset = offset;
            this.length = length;
        }
    }
    /**
     * A null array is accepted only with offset 0 and length 0. For example, a 10-byte array with
     * offset 8 and length 3 throws because 8 + 3 > 10.
     */
    private void checkBounds(byte[] array, int offset, int length) {
        if (array != null) {
            if (offset < 0 || length < 0 || offset + length > array.length) {
                throw new IndexOutOfBoundsException();
            }
        } else if (offset != 0 || length != 0) {
            throw new IndexOutOfBoundsException();
        }
    }

    public Caps() {
        values = new LinkedList<>();
    }

    /**
     * Parses the whole array; a null buffer throws NullPointerException on buffer.length.
     */
    public boolean parse(byte[] buffer) {
        return parse(buffer, 0, buffer.length);
    }

    /**
     * Returns null when native parsing reports failure, so callers never get a partly filled
     * object.
     */
    public static Caps fromBytes(byte[] buffer, int offset, int len) {
        Caps caps = new Caps();
        if (caps.parse(buffer, offset, len)) return caps;
        return null;
    }

    public static Caps fromBytes(byte[] data) {
        return fromBytes(data, 0, data.length);
    }

    /**
     * Pairs a type tag with a boxed value; the getters compare the tag before casting.
     */
    public static class Value {
        public static char TYPE_INT32  = 'i';
        public static char TYPE_UINT32 = 'u';
        public static char TYPE_INT64  = 'l';
        public static char TYPE_UINT64 = 'k';
        public static char TYPE_STRING = 'S';
        public static char TYPE_BINARY = 'B';
        public static char TYPE_OBJECT = 'O';
        public static char TYPE_FLOAT  = 'f';
        public static char TYPE_DOUBLE = 'd';
        public static char TYPE_VOID   = 'V';

        private char vType;
        private Object value;

        private Value(char type, Object value) {
            vType = type;
            this.value = value;
        }

        public char type() {
            return vType;
        }

        public Object getValueNoType() {
            return value;
        }

        public int getInt() {
            // Both 32-bit tags hold a Java int, so an unsigned value comes back with the same bits
            // that were written.
            if (vType == TYPE_INT32 || vType == TYPE_UINT32) {
                return (int) value;
            }
            // Thrown on a tag mismatch, for example getInt on a value written with writeInt64.
            throw new IncorrectTypeException();
        }

        public long getLong() {
            if (vType == TYPE_INT64 || vType == TYPE_UINT64) {
                return (long) value;
            }
            throw new IncorrectTypeException();
        }

        public float getFloat() {
            if (vType == TYPE_FLOAT) {
                return (float) value;
            }
            throw new IncorrectTypeException();
        }

        public double getDouble() {
            if (vType == TYPE_DOUBLE) {
                return (double) value;
            }
            throw new IncorrectTypeException();
        }

        public String getString() {
            if (vType == TYPE_STRING) {
                return (String) value;
            }
            throw new IncorrectTypeException();
        }

        public Binary getBinary() {
            if (vType == TYPE_BINARY) {
                return (Binary) value;
            }
            throw new IncorrectTypeException();
        }

        public Caps getObject() {
            if (vType == TYPE_OBJECT) {
                return (Caps) value;
            }
            throw new IncorrectTypeException();
        }
    }

    /**
     * Stored as unsigned 32-bit 1 or 0, so it reads back through getInt, not as a boolean.
     */
    public void write(boolean val) {
        writeUInt32(val ? 1 : 0);
    }

    public void writeInt32(int val) {
        values.add(new Value(Value.TYPE_INT32, val));
    }

    public void writeUInt32(int val) {
        values.add(new Value(Value.TYPE_UINT32, val));
    }

    public void writeInt64(long val) {
        values.add(new Value(Value.TYPE_INT64, val));
    }

    public void writeUInt64(long val) {
        values.add(new Value(Value.TYPE_UINT64, val));
    }

    public void writeFloat(float val) {
        values.add(new Value(Value.TYPE_FLOAT, val));
    }

    public void writeDouble(double val) {
        values.add(new Value(Value.TYPE_DOUBLE, val));
    }

    public void write(String val) {
        values.add(new Value(Value.TYPE_STRING, val));
    }

    public void write(byte[] val) {
        if (val == null) {
            // A null array becomes an empty Binary with a null array, which checkBounds allows.
            write(null, 0, 0);
        } else {
            write(val, 0, val.length);
        }
    }

    public void write(byte[] val, int offset, int len) {
        // Checked before appending, so a bad range throws and leaves the list unchanged.
        checkBounds(val, offset, len);
        values.add(new Value(Value.TYPE_BINARY, new Binary(val, offset, len)));
    }

    /**
     * Stored by reference; later writes to the nested Caps are visible through this one.
     */
    public void write(Caps caps) {
        values.add(new Value(Value.TYPE_OBJECT, caps));
    }

    /**
     * No typed getter accepts this tag; only getValueNoType reads it, returning null.
     */
    public void writeVoid() {
        values.add(new Value(Value.TYPE_VOID, null));
    }

    public int size() {
        return values.size();
    }

    public Value at(int pos) {
        // LinkedList indexing walks the list, so each call is linear in pos; an out-of-range pos
        // throws IndexOutOfBoundsException.
        return values.get(pos);
    }

    public void clear() {
        values.clear();
    }

    @Override
    public String toString() {
        return dump();
    }

    public native boolean parse(byte[] bytes, int offset, int len);
    public native byte[] serialize();

    private native String dump();

    public static class IncorrectTypeException extends RuntimeException {}

    /**
     * Holds the values in write order; at() and size() read it directly.
     */
    private LinkedList<Value> values;
}
