package addon.input;

import android.os.Parcel;
import android.os.Parcelable;

final class FrameBufferCreator implements Parcelable.Creator
{
    @Override
    public final FrameBuffer createFromParcel(Parcel parcel)
    {
        // Reads an ordinal; a value outside the enum range throws ArrayIndexOutOfBoundsException.
        return FrameBuffer.values()[parcel.readInt()];
    }

    @Override
    public final FrameBuffer[] newArray(int size)
    {
        return new FrameBuffer[size];
    }
}
