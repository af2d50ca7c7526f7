package addon.input;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a ScreenshotData from a parcel; the field order is defined by the ScreenshotData
 * constructor.
 */
final class ScreenshotDataCreator implements Parcelable.Creator
{
    @Override
    public final ScreenshotData createFromParcel(Parcel parcel)
    {
        return new ScreenshotData(parcel);
    }

    @Override
    public final ScreenshotData[] newArray(int size)
    {
        return new ScreenshotData[size];
    }
}
