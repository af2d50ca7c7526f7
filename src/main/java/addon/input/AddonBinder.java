/*
 * Serves a Binder interface through which a verified client drives screen capture and input
 * injection. A client first calls verifyCaller(), which matches its package signature against the
 * certificate held in AddonContext. It then calls open() to choose a grab mode and, when this
 * process holds INJECT_EVENTS, to create the event injector. The grab method and injector kept on
 * the shared AddonContext are used by the capture, virtual display, pointer and key calls. Each of
 * those calls checks that the object it needs exists and has the right mode, and otherwise does
 * nothing or returns a refusal value.
 */
package addon.input;

import android.content.pm.Signature;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.incomingrcaddonlib.JNICaptureScreen;

import java.io.IOException;
import java.util.ArrayList;

import javax.security.cert.X509Certificate;

/**
 * Every call except verifyCaller() runs only when the Binder caller's uid equals the uid stored by the
 * last successful verifyCaller().
 */
public final class AddonBinder extends AddonService2.AddonStub {
	/**
	 * Shared state: open() writes grabMethod and eventInjector here, and every later call reads
	 * them back.
	 */
	private AddonContext addonContext;
	/**
	 * Stays -1 until verifyCaller() succeeds, so every guarded method answers with its refusal value.
	 */
	private int verifiedUid;
	
	public AddonBinder(AddonContext ctx) {
		verifiedUid = -1;
		addonContext = ctx;
	}
	
	@Override
	public final int checkSupport() {
		// Answers 1 to the verified caller and 0 to anyone else.
		if (verifiedUid == getCallingUid()) {
			// After the caller matches, the calling identity is cleared so that the work that
			// follows runs as this process rather than as the remote caller.
			clearCallingIdentity();
			return 1;
		} else return 0;
	}

	@Override
	public final boolean verifyCaller() {
		// The uid is checked again on every call, so a verification applies only to the uid that
		// made it.
		final AddonContext ctx = addonContext;
		int callingUid = getCallingUid();
		if (ctx.certificate == null) {
			Logging.error("AddonHelper", "required cert is null");
			callingUid = -1;
		} else {
			// The caller's uid is resolved to its package name, and that package's signing
			// certificate is compared with the certificate AddonContext requires.
			final Signature signature = AddonContext.getPackageSignature(ctx.appContext.getPackageManager().getNameForUid(callingUid), ctx.appContext);
			final X509Certificate certificate = AddonContext.toCertificate(signature);
			if (!ctx.certificate.equals(certificate)) {
				Logging.info("AddonHelper", "checkSignature(): signature mismatch - " + (signature != null ? signature.toCharsString() : "unknown signature"));
				callingUid = -1;
			}
		}
		// Storing -1 on failure also revokes any earlier successful verification, so a rejected
		// call locks out the previously verified caller as well.
		verifiedUid = callingUid;
		if (verifiedUid == -1) {
			Logging.error("AddonHelper", "verify(): wrong caller");
			return false;
		} else return true;
	}

	@Override
	public final boolean getGrabMethod() {
		if (verifiedUid == getCallingUid()) {
			clearCallingIdentity();
			return true;
		} else return false;
	}

	@Override
	public final boolean isMuted() {
		if (verifiedUid == getCallingUid()) {
			clearCallingIdentity();
			return true;
		} else return false;
	}

	@Override
	public final boolean isEnabled() {
		if (verifiedUid == getCallingUid()) {
			clearCallingIdentity();
			// Reports whether this process itself holds INJECT_EVENTS, because the identity was
			// just cleared; 0 is PackageManager.PERMISSION_GRANTED.
			return addonContext.appContext.checkPermission("android.permission.INJECT_EVENTS", Process.myPid(), Process.myUid()) == 0;
		} else return false;
	}

	@Override
	public final boolean isStarted() {
		if (verifiedUid == getCallingUid()) {
			clearCallingIdentity();
			return addonContext.appContext.checkPermission("android.permission.INJECT_EVENTS", Process.myPid(), Process.myUid()) == 0;
		} else return false;
	}

	@Override
	public final int open(GrabMode grabMode) {
		if (verifiedUid == getCallingUid()) {
			clearCallingIdentity();
			
			final AddonContext addonContext = this.addonContext;
			// Without INJECT_EVENTS, eventInjector is left as it was, so the input calls later log
			// "method is null" and return if no injector was ever made.
			if (addonContext.appContext.checkPermission("android.permission.INJECT_EVENTS", Process.myPid(), Process.myUid()) == 0) {
				Logging.info("AddonHelper", "init injection");
				addonContext.eventInjector = new EventInjectorHolder(new InstrumentationEventQueue());
			} else {
				Logging.info("AddonHelper", "int - no injection");
			}

			// Result codes: 1 means the caller is not verified, 2 means the mode is unsupported, 0
			// means no grabbing was requested, and any other value is the grab method's own
			// checkSupport() code.
			switch(grabMode) {
				case VirtualDisplay:
					Logging.info("AddonHelper", "Init addon with vd method.");
					addonContext.grabMethod = new VirtualDisplayGrab(addonContext.appContext);
					return addonContext.grabMethod.checkSupport();
				case Pull:
					Logging.info("AddonHelper", "Init addon with pull method.");
					addonContext.grabMethod = new PullGrabMethod(addonContext.appContext);
					return addonContext.grabMethod.checkSupport();
				// Returns without touching addonContext.grabMethod, so a grab method set by an
				// earlier open() stays in place.
				case None:
					Logging.info("AddonHelper", "Init addon without grabbing");
					return 0;
				case Legacy:
				default:
					Logging.error("AddonHelper", "Initialization failed: Unsupported grab mode.");
					return 2;
			}
		} else return 1;
	}

	@Override
	public final long getTimestamp() {
		if (verifiedUid == getCallingUid()) {
			clearCallingIdentity();
			return 1L;
		} else return 0;
	}

	@Override
	public final long getDuration() {
		if (verifiedUid == getCallingUid()) {
			clearCallingIdentity();
			return 1L;
		} else return 0;
	}

	@Override
	public final ScreenshotInfo captureScreen() {
		if (verifiedUid == getCallingUid()) {
			clearCallingIdentity();
			final GrabAddon grabAddon = addonContext.grabMethod;
			// A screenshot is taken only when the active grab method is Pull; unverified callers
			// and the other modes get null.
			if (grabAddon != null && GrabMode.Pull.equals(grabAddon.getGrabMethod())) {
				return JNICaptureScreen.getInstance().captureScreen();
			}
		}
		return null;
	}

	@Override
	public final int copyScreenshot(ScreenshotData screenshotData) {
		// Error codes: 3001 means the caller is not verified, 3002 means the grab method is not
		// Pull, and 2001 means there is no destination descriptor; otherwise the native copy's own
		// result is returned.
		if (verifiedUid == getCallingUid()) {
			clearCallingIdentity();
			final GrabAddon grabAddon = addonContext.grabMethod;
			if (grabAddon != null && GrabMode.Pull.equals(grabAddon.getGrabMethod())) {
				final JNICaptureScreen jniCaptureScreen = JNICaptureScreen.getInstance();
				final int result;
				
				if (screenshotData.rawDescriptor == null) {
					Logging.warning("JNIScreenshotProcessor", "Unable to copy screenshot. Destination Buffer is invalid.");
					result = 2001;
				} else {
					result = jniCaptureScreen.jniCopyScreenshotData(screenshotData.rawDescriptor, screenshotData.dataSize, screenshotData.width, screenshotData.height, screenshotData.stride, screenshotData.format, screenshotData.rotation);
				}
				
				// The parcel file descriptor is closed after the copy whether or not the copy
				// succeeded, because the native call has only the raw descriptor.
				if (screenshotData.fileDescriptor != null) {
					try {
						screenshotData.fileDescriptor.close();
					} catch (IOException e) {
						Logging.error("AddonHelper", "copyScreenshot(): could not close fd - " + e.getMessage());
					}
				} else {
					Logging.error("AddonHelper", "copyScreenshot(): ParcelFd was null");
				}
				return result;
			} else return 3002;
		} else return 3001;
	}

	@Override
	public final boolean attachSurface(Surface surface, int width, int height, int dpi, int flag) {
		if (verifiedUid == getCallingUid()) {
			clearCallingIdentity();
			final GrabAddon grabAddon = addonContext.grabMethod;
			// The mode check makes the cast below safe, because only VirtualDisplayGrab reports
			// VirtualDisplay mode.
			if (grabAddon != null && GrabMode.VirtualDisplay.equals(grabAddon.getGrabMethod())) {
				VirtualDisplayGrab vdg = (VirtualDisplayGrab)grabAddon;
				// Display creation is serialized under the grab method's lock, and the lock is
				// released in finally even if creation throws. A display from an earlier call is
				// released before the new one replaces it.
				vdg.lock.lock();
				
				try {
					vdg.releaseDisplay();
					Logging.info("GrabMethodAddonVirtualDisplay", "Creating display (width=" + width + ", height=" + height + ", dpi=" + dpi + ")");
					vdg.display = vdg.displayManager.createVirtualDisplay("RemoteAssist_Display", width, height, dpi, surface, flag);
					return true;
				} finally {
					vdg.lock.unlock();
				}
			} else return false;
		} else return false;
	}

	@Override
	public final boolean releaseDisplay() {
		if (verifiedUid == getCallingUid()) {
			clearCallingIdentity();
			final GrabAddon grabAddon = addonContext.grabMethod;
			if (grabAddon != null && GrabMode.VirtualDisplay.equals(grabAddon.getGrabMethod())) {
				((VirtualDisplayGrab)grabAddon).releaseDisplay();
				return true;
			} else return false;
		} else return false;
	}

	@Override
	public final void injectUnicode(int unicode) {
		if (verifiedUid == getCallingUid()) {
			clearCallingIdentity();
			final AddonContext addonContext = this.addonContext;
			
			// Input calls return silently, with only a log line, when open() created no injector.
			if (addonContext.eventInjector == null) { Logging.error("AddonHelper", "injectUnicode(): method is null"); return ; }
			
			final EventInjectorHolder eih = addonContext.eventInjector;
			final AbstractEventQueue injector = eih.injector;
			
			if (injector == null) { Logging.error("DefaultEventInjector", "EventQueue is null"); return ; }
			
			// A null result means the key map cannot produce the character. A value that is not a
			// valid code point makes the mapper throw, and onTransact logs that and rethrows it.
			final KeyEvent[] keyEvents = KeyCodeMapper.toKeyEvents(unicode);
			if (keyEvents != null) {
				for (KeyEvent event : keyEvents) {
					injector.enqueue(event);
				}
				return ;
			} else { Logging.warning("DefaultEventInjector", "no key events found that would generate unicode character " + unicode); return ; }
		}
	}

	@Override
	public final void cancelPointerSequence() {
		if (verifiedUid == getCallingUid()) {
			clearCallingIdentity();
			
			final AddonContext addonContext = this.addonContext;
			
			if (addonContext.eventInjector == null) { Logging.error("AddonHelper", "cancelPointerSequence(): method is null"); return ; }
			
			final EventInjectorHolder eih = addonContext.eventInjector;
			final AbstractEventQueue injector = eih.injector;
			
			if (injector == null) { Logging.error("DefaultEventInjector", "EventQueue is null"); return ; }
			
			// Sends ACTION_CANCEL for every tracked pointer and clears the tracker, ending the
			// current gesture.
			final ArrayList pointers = eih.inputQueue.drainCancelEvents();
			for (Object obj : pointers) {
				MotionEvent event = (MotionEvent) obj;
				
				if (event != null) {
					injector.enqueue(event);
				} else Logging.error("DefaultEventInjector", "cannot queue pointer event: event is null");
			}
		}
	}

	@Override
	public final void startPointerSequence(int pointerId, int x, int y) {
		if (verifiedUid == getCallingUid()) {
			clearCallingIdentity();
			
			final AddonContext addonContext = this.addonContext;
			
			if (addonContext.eventInjector == null) { Logging.error("AddonHelper", "startPointerSequence(): method is null"); return ; }
			
			final EventInjectorHolder eih = addonContext.eventInjector;
			AbstractEventQueue injector = eih.injector;
			
			if (injector == null) { Logging.error("DefaultEventInjector", "EventQueue is null"); return ; }
			
			MultiTouchProcessor mtp = eih.inputQueue;
			// Any gesture still open is cancelled first. The list starts with those cancel events,
			// so they are queued before the new down event.
			ArrayList pointers = mtp.drainCancelEvents();
			
			// Records the gesture's down time; every event built until the next start uses it as
			// its downTime, and addPointerActionAt counts from it.
			mtp.baseTime2 = SystemClock.uptimeMillis();
			mtp.updatePointer(pointerId, x, y);
			
			// Because the tracker was just drained, this pointer is the only one, so action 0
			// (ACTION_DOWN) with a count of 1 describes a fresh single-finger touch.
			MotionEvent pointerEvent = mtp.obtainMotionEvent(mtp.baseTime2, 0, mtp.pointers.size(), mtp.getPointerIds(), mtp.getPointerCoords());
			pointers.add(pointerEvent);
			for (Object obj : pointers) {
				final MotionEvent event = (MotionEvent) obj;
				
				if (event != null) {
					injector.enqueue(event);
				} else Logging.error("DefaultEventInjector", "cannot queue pointer event: event is null");
			}
		}
	}

	@Override
	public final void addPointerAction(int pointerId, FrameBuffer pointerAction, int x, int y) {
		if (verifiedUid == getCallingUid()) {
			clearCallingIdentity();
			
			final AddonContext addonContext = this.addonContext;
			
			if (addonContext.eventInjector == null) { Logging.error("AddonHelper", "addPointerAction(): method is null"); return ; }
			
			final EventInjectorHolder eih = addonContext.eventInjector;
			final AbstractEventQueue injector = eih.injector;
			
			if (injector == null) { Logging.error("DefaultEventInjector", "EventQueue is null"); return ; }
			
			int action;
			// Maps to MotionEvent action constants (DOWN 0, UP 1, MOVE 2, CANCEL 3, HOVER_MOVE 7);
			// any other value drops the call.
			switch (pointerAction) {
			case Down:
				action = 0;
				break;
			case Up:
				action = 1;
				break;
			case Move:
				action = 2;
				break;
			case Hover:
				action = 7;
				break;
			case Cancel:
				action = 3;
				break;
			default:
				return ;
			}
			
			// buildEvent records this time as lastEventTime and turns DOWN or UP into the
			// pointer-indexed form when more fingers are down.
			MotionEvent pointerEvent = eih.inputQueue.buildEvent(pointerId, action, x, y, SystemClock.uptimeMillis());
			if (pointerEvent != null) {
				injector.enqueue(pointerEvent);
			} else Logging.error("DefaultEventInjector", "cannot queue pointer event: event is null");
		}
	}

	@Override
	public final void addPointerActionAt(int pointerId, FrameBuffer pointerAction, int x, int y, long eventTime) {
		if (verifiedUid == getCallingUid()) {
			clearCallingIdentity();
			
			final AddonContext addonContext = this.addonContext;
			
			if (addonContext.eventInjector == null) { Logging.error("AddonHelper", "addPointerAction2(): method is null"); return ; }
			
			final EventInjectorHolder eih = addonContext.eventInjector;
			final AbstractEventQueue injector = eih.injector;
			
			if (injector == null) { Logging.error("DefaultEventInjector", "EventQueue is null"); return ; }

			int action;
			switch (pointerAction) {
			case Down:
				action = 0;
				break;
			case Up:
				action = 1;
				break;
			case Move:
				action = 2;
				break;
			case Hover:
				action = 7;
				break;
			case Cancel:
				action = 3;
				break;
			default:
				return ;
			}
			
			MultiTouchProcessor mtp = eih.inputQueue;

			// Requested times may run up to 500 ms ahead of the clock. For example, with baseTime2
			// 10000, eventTime 800 and now 10100, the result is 10800, which is past 10600, so it
			// is clamped.
			long windowMS = 500;

			// eventTime is relative to the down time that startPointerSequence() recorded.
			long eventTime2 = mtp.baseTime2 + eventTime;
			long eventNow = SystemClock.uptimeMillis();
			if (eventTime2 > eventNow + windowMS) {
				Logging.warning("DefaultMultiTouchProcessor", "Event is " + (eventTime2 - eventNow) + " ms in the future!");
				// A clamped time falls back to the last built event time when that is still ahead
				// of now, which keeps event times from going backwards, and otherwise falls back
				// to now.
				if (mtp.lastEventTime > eventNow)
					eventTime2 = mtp.lastEventTime;
				else eventTime2 = eventNow;
			}
			
			MotionEvent pointerEvent = mtp.buildEvent(pointerId, action, x, y, eventTime2);
			if (pointerEvent != null) {
				injector.enqueue(pointerEvent);
			} else Logging.error("DefaultEventInjector", "cannot queue pointer event: event is null");
		}
	}

	@Override
	public final void injectAndroidKeyCode(int keyCode, TouchAction touchAction, int metaState) {
		if (verifiedUid == getCallingUid()) {
			clearCallingIdentity();
			
			final AddonContext addonContext = this.addonContext;
			
			if (addonContext.eventInjector == null) { Logging.error("AddonHelper", "injectAndroidKeyCode(): method is null"); return ; }

			final EventInjectorHolder eih = addonContext.eventInjector;
			final AbstractEventQueue injector = eih.injector;
			
			if (injector == null) { Logging.error("DefaultEventInjector", "EventQueue is null"); return ; }

			int action;
			switch (touchAction) {
			case Down:
				action = 0;
				break;
			case Up:
				action = 1;
				break;
			default:
				return ;
			}
			
			final long eventNow = SystemClock.uptimeMillis();
			// Down time and event time are both now, with repeat count 0, so each call is a single
			// press or release.
			KeyEvent keyEvent = new KeyEvent(eventNow, eventNow, action, keyCode, 0, metaState);
			injector.enqueue(keyEvent);
		}
	}

	@Override
	public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
		try {
			try {
				// A RemoteException is logged and reported as an unhandled transaction. A
				// RuntimeException is logged and then rethrown, so it reaches Binder's own
				// handling.
				return super.onTransact(code, data, reply, flags);
			} catch (RemoteException e) {
				Logging.error("AddonHelper", "Unexpected remote exception " + e.getMessage());
				return false;
			}
		} catch (RuntimeException e) {
			Logging.error("AddonHelper", "Unexpected runtime exception " + e.getMessage());
			throw e;
		}
	}
}
