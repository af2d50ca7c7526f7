package addon.input;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import java.io.FileDescriptor;

/**
 * Describes a screenshot in shared memory: its geometry plus a descriptor to the pixel data.
 */
public final class ScreenshotData implements Parcelable
{
    public ParcelFileDescriptor fileDescriptor;
    public final FileDescriptor rawDescriptor;
    public final int width;
    public final int height;
    public final int stride;
    public final int format;
    public final int rotation;
    public final int dataSize;


    ScreenshotData(Parcel parcel)
    {
        // Read order must match writeToParcel exactly: width, height, stride, format, rotation,
        // descriptor, size.
        this.width = parcel.readInt();
        this.height = parcel.readInt();
        this.stride = parcel.readInt();
        this.format = parcel.readInt();
        this.rotation = parcel.readInt();

        // readFileDescriptor returns a duplicate that this object owns, and it can be null.
        this.fileDescriptor = parcel.readFileDescriptor();
        // The raw descriptor is kept for writing back; it is null when no descriptor came with the
        // parcel.
        this.rawDescriptor = this.fileDescriptor != null ? this.fileDescriptor.getFileDescriptor() : null;

        this.dataSize = parcel.readInt();
    }

    @Override
    public final int describeContents()
    {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flag)
    {
        parcel.writeInt(width);
        parcel.writeInt(height);
        parcel.writeInt(stride);
        parcel.writeInt(format);
        parcel.writeInt(rotation);

        // writeFileDescriptor does not accept null, so writing requires a descriptor.
        parcel.writeFileDescriptor(rawDescriptor);

        parcel.writeInt(dataSize);
    }

    public static final Parcelable.Creator<ScreenshotData> CREATOR = new ScreenshotDataCreator();
}
