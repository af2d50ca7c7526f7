/*
 * A grab mode that travels over Binder as the int code of its constant. fromCode() maps a code
 * back to its constant.
 */
package addon.input;

import android.os.Parcel;
import android.os.Parcelable;

public enum GrabMode implements Parcelable { None(0), Legacy(1), Pull(2), VirtualDisplay(3);
    public static final Parcelable.Creator<GrabMode> CREATOR;
    
    static {
    	CREATOR = new GrabMethodCreator();
    }
    
	private final int code;
	
	GrabMode(int code) {
		this.code = code;
	}
	
	@Override
    public final int describeContents() {
        return 0;
    }

	@Override
    public final void writeToParcel(Parcel out, int flags) {
		out.writeInt(code);
    }
	
	/**
	 * Looks up the constant whose code matches, so 2 gives Pull. An unknown code throws
	 * IllegalArgumentException instead of returning null.
	 */
	public static GrabMode fromCode(int code) {
		for(GrabMode type : GrabMode.values()) {
			if (type.code == code) {
				return type;
			}
		}
		throw new IllegalArgumentException("Unkown enum value");
	}
}
