package addon.input;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a ScreenshotInfo from a parcel; the field order is defined by the ScreenshotInfo
 * constructor.
 */
final class ScreenCaptureCreator implements Parcelable.Creator
{
    @Override
    public final ScreenshotInfo createFromParcel(Parcel parcel)
    {
        return new ScreenshotInfo(parcel);
    }

    @Override
    public final ScreenshotInfo[] newArray(int size)
    {
        return new ScreenshotInfo[size];
    }
}
