package addon.input;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The different Touch Action codes, written to and read from a parcel
 */
public enum TouchAction implements Parcelable
{
    /**
     * The codes are written to the parcel and must stay stable, so reordering the constants is
     * harmless but changing a code is not.
     */
    @Deprecated Unknown(0),
    Down(1),
    Up(2),
    @Deprecated Cancel(3);

    TouchAction(final int code)
    {
        this.code = code;
    }

    final int code;

    @Override
    public final int describeContents()
    {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags)
    {
        // Writes the code rather than the ordinal; TouchActionCreator matches on the same code.
        parcel.writeInt(code);
    }

    public static final Parcelable.Creator<TouchAction> CREATOR = new TouchActionCreator();
}
