package addon.input;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The pointer actions of addPointerAction and addPointerActionAt, written to a parcel as their ordinal.
 */
public enum FrameBuffer implements Parcelable
{
    Down,
    Up,
    Move,
    Hover,
    Cancel;

    @Override
    public final int describeContents()
    {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags)
    {
        // FrameBufferCreator reads the same ordinal back.
        parcel.writeInt(ordinal());
    }

    public static final Parcelable.Creator<FrameBuffer> CREATOR = new FrameBufferCreator();
}
