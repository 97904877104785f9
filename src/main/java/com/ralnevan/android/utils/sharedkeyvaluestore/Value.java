package com.ralnevan.android.utils.sharedkeyvaluestore;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * A value kept under a key in the shared key-value store. On the wire the base part is the key
 * (one string); a subclass writes its own fields after it. A Value read by CREATOR keeps the
 * bytes after the key that it cannot read (a subclass's fields) as its payload, so that
 * LocalValueStore.decorateValue can re-read it as that subclass through toParcel().
 */
public class Value implements Parcelable
{
    public static final Parcelable.Creator<Value> CREATOR = new Parcelable.Creator<Value>()
    {
        @Override
        public Value createFromParcel(Parcel in)
        {
            Value value = new Value(in);
            // Copied, because the source parcel is recycled after reading.
            value.setParcel(in, in.dataPosition());
            in.setDataPosition(in.dataSize());
            return value;
        }

        @Override
        public Value[] newArray(int size)
        {
            return new Value[size];
        }
    };

    protected String key;

    /** The unread bytes after the base part, or null. */
    private Parcel payload;

    public Value()
    {
    }

    /** Reads the base part only; the rest of the parcel is left for a subclass. */
    protected Value(Parcel in)
    {
        key = in.readString();
    }

    public String getKey()
    {
        return key;
    }

    /** An empty value, e.g. the one a caller with another signature gets, is not valid. */
    public boolean isValid()
    {
        return !TextUtils.isEmpty(key);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /** Writes the base part and then the held payload, if any. */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(key);
        if (payload != null) {
            dest.appendFrom(payload, 0, payload.dataSize());
        }
    }

    /**
     * @return a new parcel, owned by the caller, holding this value as written by writeToParcel,
     *         positioned at its start.
     */
    public Parcel toParcel()
    {
        Parcel parcel = Parcel.obtain();
        writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return parcel;
    }

    /**
     * Keeps a copy of source's bytes from offset to its end as the payload (none if there are
     * no such bytes); null releases the payload held.
     */
    public void setParcel(Parcel source, int offset)
    {
        if (payload != null) {
            payload.recycle();
            payload = null;
        }
        if (source != null && source.dataSize() > offset) {
            payload = Parcel.obtain();
            payload.appendFrom(source, offset, source.dataSize() - offset);
        }
    }
}
