package addon.input;

/**
 * A screen grab method; checkSupport must return 0 before the method is used.
 */
public interface GrabAddon
{
    /**
     * checks, whether this addon can be used with current app and android device
     * 
     * @return 0 if supported, otherwise an error code
     */
    int checkSupport();

    GrabMode getGrabMethod();

    /**
     * Release the resources that this addon uses. 
     * Called within the TVAddonService2's onDestroy() callback
     */
    boolean release();

}
