/*
 * Grabs the screen through the native screenshot library, which captureScreen and copyScreenshot
 * in the binder call directly. checkSupport() checks permissions, then checks that the native
 * library loads, then takes a test shot. It returns the code of the first check that fails, or 0.
 */
package addon.input;

import android.content.Context;
import android.os.Process;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.incomingrcaddonlib.JNICaptureScreen;

/**
 * Grab method that uses the native screenshot library to grab the screen.
 */
public final class PullGrabMethod implements GrabAddon {
	private Context context;
	
	public PullGrabMethod(Context context) {
		this.context = context;
	}

	@Override
	public final int checkSupport() {
		// Both surface permissions must be granted (0) before the native library is touched; a
		// missing one returns 3 and skips loading.
		if (context.checkPermission("android.permission.ACCESS_SURFACE_FLINGER", Process.myPid(), Process.myUid()) != 0
				|| context.checkPermission("android.permission.READ_FRAME_BUFFER", Process.myPid(), Process.myUid()) != 0) {
			Logging.error("GrabMethodAddonPull", "Permissions not set.");
			return 3;
		}
		if (!loadScreenshotLib()) {
			Logging.error("GrabMethodAddonPull", "Loading screenshot lib failed.");
			return 4;
		}
		// A test capture returning null means the library loaded but cannot read the screen, which
		// returns 5.
		if (JNICaptureScreen.getInstance().captureScreen() == null) {
			Logging.error("GrabMethodAddonPull", "Test screenshot failed.");
			return 5;
		}
		return 0;
	}

	@Override
	public final boolean release() {
		return true;
	}

	@Override
	public final GrabMode getGrabMethod() {
		return GrabMode.Pull;
	}

	/**
	 * Obtaining the singleton forces the native library to load. A link failure or an initializer
	 * failure is turned into false, so open() gets code 4 instead of the error propagating.
	 */
	private static boolean loadScreenshotLib() {
		boolean res = true;
		try {
			JNICaptureScreen.getInstance();
		} catch(UnsatisfiedLinkError e) {
			res = false;
		} catch(ExceptionInInitializerError e) {
			res = false;
		}
		return res;
	}

	public PullGrabMethod() {
	}
}
