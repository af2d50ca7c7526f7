package addon.input;

import static addon.input.AddonService2.AddonStub.TRANSACTION_addPointerAction;
import static addon.input.AddonService2.AddonStub.TRANSACTION_addPointerActionAt;
import static addon.input.AddonService2.AddonStub.TRANSACTION_cancelPointerSequence;
import static addon.input.AddonService2.AddonStub.TRANSACTION_injectAndroidKeyCode;
import static addon.input.AddonService2.AddonStub.TRANSACTION_injectUnicode;
import static addon.input.AddonService2.AddonStub.TRANSACTION_startPointerSequence;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.input.InputManagerGlobal;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputManagerGlobal;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Open with None and Legacy, text, keys, touch and stop, as the host's input dispatcher
 * receives them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InputTest.InputDispatcher.class)
public class InputTest extends BoundAddon
{
    /** The host's input dispatcher: records what the add-on injects. */
    @Implements(value = InputManagerGlobal.class, isInAndroidSdk = false)
    public static class InputDispatcher extends ShadowInputManagerGlobal
    {
        static final BlockingQueue<InputEvent> events = new LinkedBlockingQueue<>();

        @Implementation
        protected boolean injectInputEvent(InputEvent event, int mode)
        {
            return events.add(event);
        }

        @Implementation
        protected boolean injectInputEvent(InputEvent event, int mode, int targetUid)
        {
            return events.add(event);
        }
    }

    @Before
    public void clearEvents()
    {
        InputDispatcher.events.clear();
    }

    /** The next injected event; the queue injects on its own thread. */
    static <T extends InputEvent> T next() throws InterruptedException
    {
        @SuppressWarnings("unchecked")
        T event = (T) InputDispatcher.events.poll(5, TimeUnit.SECONDS);
        assertNotNull("no event injected", event);
        return event;
    }

    static void assertNothingInjected() throws InterruptedException
    {
        assertNull(InputDispatcher.events.poll(300, TimeUnit.MILLISECONDS));
    }

    void openWithInjection() throws Exception
    {
        verifyCaller();
        grant("android.permission.INJECT_EVENTS");
        assertEquals(0, open(GrabMode.None));
    }

    void key(int keyCode, TouchAction action, int metaState) throws RemoteException
    {
        call(TRANSACTION_injectAndroidKeyCode, data -> {
            data.writeInt(keyCode);
            data.writeInt(1);
            action.writeToParcel(data, 0);
            data.writeInt(metaState);
        });
    }

    void pointer(int code, int pointerId, FrameBuffer action, int x, int y, Long eventTime) throws RemoteException
    {
        call(code, data -> {
            data.writeInt(pointerId);
            data.writeInt(1);
            action.writeToParcel(data, 0);
            data.writeInt(x);
            data.writeInt(y);
            if (eventTime != null)
            {
                data.writeLong(eventTime);
            }
        });
    }

    static void assertKey(int action, int keyCode, boolean shift, KeyEvent event)
    {
        assertEquals(action, event.getAction());
        assertEquals(keyCode, event.getKeyCode());
        assertEquals(shift, event.isShiftPressed());
    }

    @Test
    public void textTypesTheCharacter() throws Exception
    {
        openWithInjection();
        call(TRANSACTION_injectUnicode, data -> data.writeInt('h'));
        assertKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_H, false, next());
        assertKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_H, false, next());

        call(TRANSACTION_injectUnicode, data -> data.writeInt('H'));
        KeyEvent event = next();
        while (event.getKeyCode() != KeyEvent.KEYCODE_H)
        {
            event = next();
        }
        assertKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_H, true, event);
        assertKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_H, true, next());
    }

    @Test
    public void keysGoDownAndUpOnly() throws Exception
    {
        openWithInjection();
        key(KeyEvent.KEYCODE_ENTER, TouchAction.Down, KeyEvent.META_SHIFT_ON);
        KeyEvent down = next();
        assertKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, true, down);
        assertEquals(KeyEvent.META_SHIFT_ON, down.getMetaState());

        key(KeyEvent.KEYCODE_ENTER, TouchAction.Cancel, 0);
        assertNothingInjected();
    }

    @Test
    public void touchGesture() throws Exception
    {
        openWithInjection();
        call(TRANSACTION_startPointerSequence, data -> {
            data.writeInt(7);
            data.writeInt(10);
            data.writeInt(20);
        });
        MotionEvent down = next();
        assertEquals(MotionEvent.ACTION_DOWN, down.getAction());
        assertEquals(10f, down.getX(), 0f);
        assertEquals(20f, down.getY(), 0f);

        pointer(TRANSACTION_addPointerAction, 8, FrameBuffer.Down, 30, 40, null);
        MotionEvent second = next();
        assertEquals(0x105, second.getAction());
        assertEquals(2, second.getPointerCount());
        assertEquals(30f, second.getX(1), 0f);

        pointer(TRANSACTION_addPointerAction, 8, FrameBuffer.Move, 35, 45, null);
        MotionEvent move = next();
        assertEquals(MotionEvent.ACTION_MOVE, move.getAction());
        assertEquals(35f, move.getX(1), 0f);
        assertEquals(45f, move.getY(1), 0f);

        pointer(TRANSACTION_addPointerActionAt, 8, FrameBuffer.Up, 35, 45, 3_600_000L);
        MotionEvent up = next();
        assertEquals(MotionEvent.ACTION_POINTER_UP | 1 << 8, up.getAction());
        assertTrue(up.getEventTime() <= SystemClock.uptimeMillis());

        call(TRANSACTION_cancelPointerSequence, data -> {});
        assertEquals(MotionEvent.ACTION_CANCEL, ((MotionEvent) next()).getAction());

        pointer(TRANSACTION_addPointerAction, 9, FrameBuffer.Down, 5, 6, null);
        assertEquals(MotionEvent.ACTION_DOWN, ((MotionEvent) next()).getAction());
        assertNothingInjected();
    }

    @Test
    public void openAnswersItsCodes() throws Exception
    {
        verifyCaller();
        assertEquals(2, open(GrabMode.Legacy));
        assertEquals(0, open(GrabMode.None));
        // Without INJECT_EVENTS no injection is set up.
        key(KeyEvent.KEYCODE_ENTER, TouchAction.Down, 0);
        call(TRANSACTION_injectUnicode, data -> data.writeInt('h'));
        assertNothingInjected();
    }

    @Test
    public void destroyEndsTheQueueThread() throws Exception
    {
        openWithInjection();
        service.destroy();
        assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().equals("EventProcessorThread")));
    }
}
