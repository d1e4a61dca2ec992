/*
 * Carries a sparse int-to-boolean map through two formats: a Parcel, via CREATOR and
 * writeToParcel, and Java serialization, via the private writeObject and readObject hooks. Both
 * formats write the entry count and then each key with its value, in ascending key order. Each
 * reader must consume exactly that sequence.
 */
package com.lorlador.android.utils;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A SparseBooleanArray that can be written to a Parcel. It is also Serializable,
 * because FileExplorerActivity saves a HashMap of these with putSerializable; the
 * entries are written as key/value pairs since SparseBooleanArray itself keeps no
 * serializable state.
 */
public class SparseBooleanArrayParcelable extends SparseBooleanArray implements Parcelable, Serializable {
    private static final long serialVersionUID = -2625416815062658370L;

    /**
     * Reads back what writeToParcel wrote. For {3: true, 7: false} the parcel holds 2, 3, 1, 7, 0,
     * and a byte is read as true when it is non-zero.
     */
    public static final Parcelable.Creator<SparseBooleanArrayParcelable> CREATOR =
            new Parcelable.Creator<SparseBooleanArrayParcelable>() {

        @Override
        public SparseBooleanArrayParcelable createFromParcel(Parcel source) {
            SparseBooleanArrayParcelable array = new SparseBooleanArrayParcelable();
            int size = source.readInt();
            for (int i = 0; i < size; i++) {
                array.put(source.readInt(), source.readByte() != 0);
            }
            return array;
        }

        @Override
        public SparseBooleanArrayParcelable[] newArray(int size) {
            return new SparseBooleanArrayParcelable[size];
        }
    };

    public SparseBooleanArrayParcelable() {
        super();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int size = size();
        dest.writeInt(size);
        for (int i = 0; i < size; i++) {
            dest.writeInt(keyAt(i));
            dest.writeByte((byte) (valueAt(i) ? 1 : 0));
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        int size = size();
        out.writeInt(size);
        for (int i = 0; i < size; i++) {
            out.writeInt(keyAt(i));
            out.writeBoolean(valueAt(i));
        }
    }

    /**
     * SparseBooleanArray is not Serializable, so deserialization runs its no-argument constructor
     * first, and the map is empty and usable when put is called here.
     */
    private void readObject(ObjectInputStream in) throws IOException {
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            put(in.readInt(), in.readBoolean());
        }
    }
}
