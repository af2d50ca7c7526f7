package addon.input;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a ScreenRegion from a parcel; the field order is defined by the ScreenRegion
 * constructor.
 */
final class ScreenCaptureCreator implements Parcelable.Creator
{
    @Override
    public final ScreenRegion createFromParcel(Parcel parcel)
    {
        return new ScreenRegion(parcel);
    }

    @Override
    public final ScreenRegion[] newArray(int size)
    {
        return new ScreenRegion[size];
    }
}
