package addon.input;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Matches the parcelled int against each action's code rather than its ordinal.
 */
final class TouchActionCreator implements Parcelable.Creator
{
    @Override
    public final TouchAction createFromParcel(Parcel parcel)
    {
        int value = parcel.readInt();

        for (final TouchAction action : TouchAction.values())
        {
            if(value==action.code)
            {
                return action;
            }
        }

        // An unknown code yields null instead of an exception, so callers must check.
        return null;
    }

    @Override
    public final TouchAction[] newArray(int size)
    {
        return new TouchAction[size];
    }
}
