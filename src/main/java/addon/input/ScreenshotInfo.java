package addon.input;

import android.graphics.PixelFormat;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixnevan.corelib.logging.Logging;

/**
 * Screenshot geometry; the pixel stride is never parcelled but derived from the format on read.
 */
public final class ScreenshotInfo implements ScreenshotParcelable
{
    private int width;
    private int height;
    private int pixelStride;
    private int rowBytes;
    private int flags;
    private int pixelFormat;


    ScreenshotInfo(Parcel parcel)
    {
        this.width = parcel.readInt();
        this.height = parcel.readInt();
        // rowBytes is read before pixelFormat, matching the write order; the order differs from
        // the field declaration order.
        this.rowBytes = parcel.readInt();
        this.pixelFormat = parcel.readInt();
        this.flags = parcel.readInt();
        // Recomputed from the format; an unknown format gives 0.
        this.pixelStride = getBytesPerPixel(this.pixelFormat);
    }

    public ScreenshotInfo()
    {
        this.height = 0;
        this.width = 0;
        // Format 0 is looked up like any other format; an unknown format gives 0 here.
        this.pixelStride = getBytesPerPixel(0);
        this.rowBytes = 0;
        this.flags = 0;
        this.pixelFormat = 0;
    }

    public ScreenshotInfo(int width, int height, int pixelStride, int rowBytes, int flags, int pixelFormat)
    {
        this.width = width;
        this.height = height;
        this.pixelStride = pixelStride;
        this.rowBytes = rowBytes;
        this.flags = flags;
        this.pixelFormat = pixelFormat;
    }

    @Override
    public final int describeContents()
    {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags)
    {
        parcel.writeInt(width);
        parcel.writeInt(height);
        parcel.writeInt(rowBytes);
        parcel.writeInt(pixelFormat);
        parcel.writeInt(this.flags);
    }

    public static final Parcelable.Creator<ScreenshotInfo> CREATOR = new ScreenshotInfoCreator();

    /**
     * Returns the byte size of one pixel for a PixelFormat constant, for example 4 for RGBA_8888,
     * or 0 after logging an unknown format.
     */
    public static int getBytesPerPixel(int format)
    {
        try
        {
            PixelFormat info = new PixelFormat();
            PixelFormat.getPixelFormatInfo(format, info);
            return info.bytesPerPixel;
        }
        catch (IllegalArgumentException e)
        {
            Logging.error("ScreenshotInfo", "got invalid pixel format when determining pixel stride: " + format);
            return 0;
        }
    }
}
