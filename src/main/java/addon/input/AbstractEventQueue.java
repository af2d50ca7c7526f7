package addon.input;

import android.view.InputEvent;

import com.ixnevan.corelib.logging.Logging;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Single-consumer queue: one processor thread, started in the constructor, takes events and hands
 * them to processEvent.
 */
public abstract class AbstractEventQueue
{
    private EventProcessorThread processorThread;
    /**
     * Volatile so that the processor thread sees shutdown's write.
     */
    volatile boolean stopped = false;


    private LinkedBlockingQueue eventQueue; // Queue holding the InputEvents


    private final class EventProcessorThread extends Thread
    {
        private AbstractEventQueue owner;


        private EventProcessorThread()
        {
            owner = AbstractEventQueue.this;
        }

        @Override
        public final void run()
        {
            Logging.debug("AbstractEventQueue", "EventProcessorThread thread started");
            Thread.currentThread().setName("EventProcessorThread");
            // Urgent display priority keeps input injection from being delayed behind ordinary
            // work.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
            // The stop flag is only checked between events; a blocked take is ended by interrupt.
            while (!owner.stopped)
            {
                InputEvent event = owner.dequeue();
                // The event may be null after an interrupt; processEvent implementations must
                // accept null.
                owner.processEvent(event);
            }
            Logging.debug("AbstractEventQueue", "EventProcessorThread thread ended");
        }
    }


    public AbstractEventQueue()
    {
        eventQueue = new LinkedBlockingQueue();
        processorThread = new EventProcessorThread();
        // The thread starts inside the constructor, so subclass fields may not be set yet when it
        // first runs.
        processorThread.start();
    }

    public abstract void processEvent(InputEvent event);


    public void shutdown() throws InterruptedException
    {
        // The flag is set before the interrupt, so the loop exits after the interrupted take
        // returns.
        stopped = true;

        final EventProcessorThread thread = processorThread;
        processorThread = null;
        if (thread != null)
        {
            thread.interrupt();
            // Blocks until the thread has finished, so no event is processed after shutdown
            // returns.
            thread.join();
        }

        final BlockingQueue eventQueue = this.eventQueue;
        this.eventQueue = null;
        if (eventQueue != null)
        {
            // Pending events are dropped without being processed.
            eventQueue.clear();
        }
    }

    public final void enqueue(InputEvent event)
    {
        BlockingQueue eventQueue = this.eventQueue;
        // Once the queue is gone after shutdown, enqueue also sets the stop flag and drops the
        // event.
        if (eventQueue == null)
        {
            Logging.error("AbstractEventQueue", "EventQueue is null");
            stopped = true;
            return;
        }

        if (event != null)
        {
            // The queue is unbounded, so offer always accepts the event.
            eventQueue.offer(event);
        }
    }

    final InputEvent dequeue()
    {
        BlockingQueue eventQueue = this.eventQueue;
        if (eventQueue == null)
        {
            Logging.error("AbstractEventQueue", "EventQueue is null");
            stopped = true;
            return null;
        }
        try
        {
            return (InputEvent)eventQueue.take();
        }
        catch (InterruptedException e)
        {
            // An interrupt is turned into a null event and the interrupt status is not restored.
            return null;
        }

    }
}
