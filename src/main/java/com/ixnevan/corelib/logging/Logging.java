package com.ixnevan.corelib.logging;

import android.content.Context;
import android.util.Log;

/**
 * Logging shared by the addon's classes; messages reach android.util.Log only while logging is set up.
 */
public final class Logging
{
    private static volatile boolean enabled;

    private Logging()
    {
    }

    /**
     * Turns logging on or off; the context is the application's and may be null when turning off.
     */
    public static void setup(final boolean enable, final Context context)
    {
        enabled = enable;
    }

    public static void debug(final String tag, final String message)
    {
        if (enabled)
        {
            Log.d(tag, message);
        }
    }

    public static void info(final String tag, final String message)
    {
        if (enabled)
        {
            Log.i(tag, message);
        }
    }

    public static void warning(final String tag, final String message)
    {
        if (enabled)
        {
            Log.w(tag, message);
        }
    }

    public static void error(final String tag, final String message)
    {
        if (enabled)
        {
            Log.e(tag, message);
        }
    }
}
