package addon.input;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.os.Build;

import com.ixnevan.corelib.logging.Logging;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Grabs the screen through a virtual display; display access is guarded by a fair lock.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
final public class VirtualDisplayGrab implements GrabAddon
{
    final ReentrantLock lock = new ReentrantLock(true);

    private final Context context;
    final DisplayManager displayManager;
    VirtualDisplay display;


    public VirtualDisplayGrab(Context ctx)
    {
        this.context = ctx;
        displayManager = (DisplayManager) ctx.getSystemService(Context.DISPLAY_SERVICE);
    }

    @Override
    public final int checkSupport()
    {
        boolean capture_permissions_ok = context.checkPermission("android.permission.CAPTURE_VIDEO_OUTPUT", android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
        // The secure-output permission is only checked when the plain capture permission is
        // already granted.
        boolean capture_protected_permissions_ok = capture_permissions_ok && context.checkPermission("android.permission.CAPTURE_SECURE_VIDEO_OUTPUT", android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
        if (!capture_permissions_ok || !capture_protected_permissions_ok)
        {
            Logging.error("GrabMethodAddonVirtualDisplay", "Permissions not set.");
            // Error code 3 means missing permissions; it is checked before the version check, so
            // it takes precedence.
            return 3; // permissions missing
        }

        // Platform level 19 is the lowest supported level here.
        if (Build.VERSION.SDK_INT < 19)
        {
            Logging.error("GrabMethodAddonVirtualDisplay", "Android version is too low.");
            return 5; // Android version too low
        }

        return 0; // supported
    }

    @Override
    public final boolean release()
    {
        releaseDisplay();

        return true;
    }

    @Override
    public final GrabMode getGrabMethod()
    {
        return GrabMode.VirtualDisplay;
    }

    public final void releaseDisplay()
    {
        // Holds the lock so a release cannot run concurrently with other code that uses the
        // display under the same lock.
        lock.lock();
        try
        {
            if (display != null)
            {
                Logging.debug("GrabMethodAddonVirtualDisplay", "Releasing display.");
                display.release();
                // Cleared after release, so repeated calls do nothing.
                display = null;
            }
        }
        finally
        {
            lock.unlock();
        }
    }
}
