package addon.input;

import android.os.Parcelable;

/**
 * Marker type for parcelable screenshot descriptions; it adds no members.
 */
public interface ScreenshotParcelable extends Parcelable
{

}
