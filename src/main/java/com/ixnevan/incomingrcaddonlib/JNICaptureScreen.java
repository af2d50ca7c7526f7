package com.ixnevan.incomingrcaddonlib;

import android.os.Build;

import com.ixnevan.corelib.logging.Logging;

import java.io.FileDescriptor;

import addon.input.ScreenshotInfo;

/**
 * Singleton wrapper over the native screen capture; the native libraries are loaded once when the
 * class is first used.
 */
public class JNICaptureScreen
{
    private static JNICaptureScreen instance;

    static
    {
        // scrcopy is loaded before the version-specific library, so the latter can rely on it
        // being present.
        System.loadLibrary("scrcopy");            
        // Picks the native build matching the running platform level, checked from newest to
        // oldest so the first match wins.
        final String lib = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? "jniscreenshot50"
                          :(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) ? "jniscreenshot42"
                          :(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? "jniscreenshot41"
                          : "jniscreenshot40";
        System.loadLibrary(lib);
    }

    /**
     * Lazy singleton without synchronization; concurrent first calls may each create an instance.
     */
    public static JNICaptureScreen getInstance()
    {
        if (instance == null)
        {
            instance = new JNICaptureScreen();
        }
        return instance;
    }

    private JNICaptureScreen()
    {
    }

    public final ScreenshotInfo captureScreen()
    {
        // [0] error code, [1] width, [2] height, [3] stride, [4] rotation, [5] pixel format, [6] detailed error code
        int[] info = jniCaptureScreen();

        // Any nonzero error code means failure; the detailed code in slot 6 is only logged.
        if(info[0] != 0)
        {
            Logging.debug("JNIScreenshotProcessor", "cannot capture screen: errorCode=" + info[6]);
            return null;            
        }

        // Bytes per pixel is derived from the reported pixel format; an unknown format yields 0.
        return new ScreenshotInfo(info[1], info[2], ScreenshotInfo.getBytesPerPixel(info[5]), info[3], info[4], info[5]);
    }

    private native int[] jniCaptureScreen();

    /**
     * Copies the current screenshot into the given descriptor using the geometry from
     * captureScreen.
     */
    public native int jniCopyScreenshotData(FileDescriptor fileDescriptor, int dataSize, int width, int height, int stride, int format, int rotation);
}
