package addon.input;

import android.app.Instrumentation;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ixnevan.corelib.logging.Logging;

/**
 * Injects queued events through Instrumentation on the processor thread.
 */
public final class InstrumentationEventQueue extends AbstractEventQueue
{
    private Instrumentation instrumentation;


    public InstrumentationEventQueue()
    {
        instrumentation = new Instrumentation();
    }


    @Override
    public final void shutdown() throws InterruptedException
    {
        super.shutdown();
        // Cleared only after the thread has joined, so processEvent sees null only once shutdown
        // has finished.
        instrumentation = null;
    }


    @Override
    public final void processEvent(InputEvent event)
    {
        // Null arrives when take is interrupted during shutdown, and is skipped.
        if (event == null)
        {
            return;
        }
        // Read into a local once, so a concurrent shutdown cannot null it between the check and
        // the use.
        final Instrumentation instrumentation = this.instrumentation;
        if (instrumentation == null)
        {
            Logging.error("EventQueueInstrumentation", "instrumentation is null");
            return;
        }
        if (event instanceof KeyEvent)
        {
            // The sync calls block until the event is delivered, so events are injected one at a
            // time.
            instrumentation.sendKeySync((KeyEvent)event);
        } else if (event instanceof MotionEvent)
        {
            instrumentation.sendPointerSync((MotionEvent)event);
        } else
        {
            Logging.error("EventQueueInstrumentation", "cannot process unknown event");
        }
    }
}
