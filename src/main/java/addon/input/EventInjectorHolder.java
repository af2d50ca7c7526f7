package addon.input;

/**
 * Pairs an event queue with the touch processor that feeds it.
 */
public final class EventInjectorHolder
{
    public InstrumentationEventQueue injector;
    public MultiTouchProcessor inputQueue;

    public EventInjectorHolder()
    {
    }

    public EventInjectorHolder(InstrumentationEventQueue injector)
    {
        this();
        // The null assignments are overwritten at once; the end state is the given injector and a
        // new processor.
        this.injector = null;
        this.inputQueue = null;
        this.injector = injector;
        this.inputQueue = new MultiTouchProcessor();
    }
}
