package addon.input;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.view.Surface;

/**
 * The addon's Binder interface, as the remote-support app calls it.
 */
public interface AddonService2 extends IInterface
{
    int checkSupport() throws RemoteException;

    boolean verifyCaller() throws RemoteException;

    boolean getGrabMethod() throws RemoteException;

    boolean isMuted() throws RemoteException;

    boolean isEnabled() throws RemoteException;

    boolean isStarted() throws RemoteException;

    int open(GrabMode grabMode) throws RemoteException;

    long getTimestamp() throws RemoteException;

    long getDuration() throws RemoteException;

    ScreenshotInfo captureScreen() throws RemoteException;

    int copyScreenshot(ScreenshotData screenshotData) throws RemoteException;

    boolean attachSurface(Surface surface, int width, int height, int dpi, int flag) throws RemoteException;

    boolean releaseDisplay() throws RemoteException;

    void injectUnicode(int unicode) throws RemoteException;

    void cancelPointerSequence() throws RemoteException;

    void startPointerSequence(int pointerId, int x, int y) throws RemoteException;

    void addPointerAction(int pointerId, FrameBuffer pointerAction, int x, int y) throws RemoteException;

    void addPointerActionAt(int pointerId, FrameBuffer pointerAction, int x, int y, long eventTime) throws RemoteException;

    void injectAndroidKeyCode(int keyCode, TouchAction touchAction, int metaState) throws RemoteException;

    /**
     * Unmarshals each transaction into a call of the interface and marshals its answer.
     */
    abstract class AddonStub extends Binder implements AddonService2
    {
        static final String DESCRIPTOR = "addon.input.AddonService2";

        static final int TRANSACTION_checkSupport = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_verifyCaller = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getGrabMethod = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_isMuted = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_isEnabled = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_isStarted = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_open = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_getTimestamp = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_getDuration = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_captureScreen = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_copyScreenshot = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_attachSurface = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_releaseDisplay = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_injectUnicode = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_cancelPointerSequence = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_startPointerSequence = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_addPointerAction = IBinder.FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_addPointerActionAt = IBinder.FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_injectAndroidKeyCode = IBinder.FIRST_CALL_TRANSACTION + 18;

        public AddonStub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            if (code < TRANSACTION_checkSupport || code > TRANSACTION_injectAndroidKeyCode)
            {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code)
            {
                case TRANSACTION_checkSupport:
                    return replyInt(reply, checkSupport());
                case TRANSACTION_verifyCaller:
                    return replyInt(reply, verifyCaller() ? 1 : 0);
                case TRANSACTION_getGrabMethod:
                    return replyInt(reply, getGrabMethod() ? 1 : 0);
                case TRANSACTION_isMuted:
                    return replyInt(reply, isMuted() ? 1 : 0);
                case TRANSACTION_isEnabled:
                    return replyInt(reply, isEnabled() ? 1 : 0);
                case TRANSACTION_isStarted:
                    return replyInt(reply, isStarted() ? 1 : 0);
                case TRANSACTION_open:
                    return replyInt(reply, open(readParcelable(data, GrabMode.CREATOR)));
                case TRANSACTION_getTimestamp:
                {
                    final long result = getTimestamp();
                    reply.writeNoException();
                    reply.writeLong(result);
                    return true;
                }
                case TRANSACTION_getDuration:
                {
                    final long result = getDuration();
                    reply.writeNoException();
                    reply.writeLong(result);
                    return true;
                }
                case TRANSACTION_captureScreen:
                {
                    final ScreenshotInfo result = captureScreen();
                    reply.writeNoException();
                    if (result != null)
                    {
                        reply.writeInt(1);
                        result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    }
                    else
                    {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_copyScreenshot:
                    return replyInt(reply, copyScreenshot(readParcelable(data, ScreenshotData.CREATOR)));
                case TRANSACTION_attachSurface:
                    return replyInt(reply, attachSurface(readParcelable(data, Surface.CREATOR), data.readInt(), data.readInt(), data.readInt(), data.readInt()) ? 1 : 0);
                case TRANSACTION_releaseDisplay:
                    return replyInt(reply, releaseDisplay() ? 1 : 0);
                case TRANSACTION_injectUnicode:
                    injectUnicode(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_cancelPointerSequence:
                    cancelPointerSequence();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_startPointerSequence:
                    startPointerSequence(data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_addPointerAction:
                    addPointerAction(data.readInt(), readParcelable(data, FrameBuffer.CREATOR), data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_addPointerActionAt:
                    addPointerActionAt(data.readInt(), readParcelable(data, FrameBuffer.CREATOR), data.readInt(), data.readInt(), data.readLong());
                    reply.writeNoException();
                    return true;
                default:
                    injectAndroidKeyCode(data.readInt(), readParcelable(data, TouchAction.CREATOR), data.readInt());
                    reply.writeNoException();
                    return true;
            }
        }

        /**
         * Answers an int result; the call that gives it has run before the reply is written.
         */
        private static boolean replyInt(Parcel reply, int result)
        {
            reply.writeNoException();
            reply.writeInt(result);
            return true;
        }

        /**
         * A parcelable argument stands behind an int marker, 0 for null.
         */
        private static <T> T readParcelable(Parcel data, Parcelable.Creator<T> creator)
        {
            return data.readInt() != 0 ? creator.createFromParcel(data) : null;
        }
    }
}
