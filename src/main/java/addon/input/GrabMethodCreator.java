package addon.input;

import android.os.Parcel;
import android.os.Parcelable;

final class GrabMethodCreator implements Parcelable.Creator
{
    @Override
    public final GrabMode createFromParcel(Parcel parcel)
    {
        return readGrabMethod(parcel);
    }

    @Override
    public final GrabMode[] newArray(int size)
    {
        return new GrabMode[size];
    }

    /**
     * An unknown code is turned into null instead of letting the exception escape unparcelling.
     */
    private static GrabMode readGrabMethod(Parcel parcel)
    {
        GrabMode grabMode = null;
        int code = parcel.readInt();
        try
        {
            grabMode = GrabMode.fromCode(code);
        }
        catch(IllegalArgumentException e)
        {
            grabMode = null;
        }
        return grabMode;
    }

}
