package com.ixnevan.incomingrcaddonlib;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.TransactionTooLargeException;

import com.ixnevan.corelib.logging.Logging;

import addon.input.AbstractEventQueue;
import addon.input.AddonBinder;
import addon.input.AddonContext;
import addon.input.EventInjectorHolder;
import addon.input.GrabAddon;

/**
 * Addon Service to be bound to. Its lifecycle callbacks set up and release the addon context, which holds the
 * addon's resources.
 */
public class TVAddonService2 extends Service
{
    private AddonContext addonContext;

    public TVAddonService2()
    {

    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The context is created before logging is set up, because logging uses its application
        // context.
        addonContext = new AddonContext(this.getApplicationContext());
        Logging.setup(true, addonContext.appContext.getApplicationContext());
        Logging.info("AddonHelper", "<br/>Addon started");
        // A failed version lookup is only logged and never stops the service from starting.
        try
        {
            Logging.info("AddonHelper", "Version: " + addonContext.appContext.getPackageManager().getPackageInfo(addonContext.appContext.getPackageName(), 0).versionName);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Logging.error("AddonHelper", "could not retrieve version");
        }
        catch (RuntimeException e)
        {
            // A result too large for the binder transaction arrives wrapped as the cause of a
            // RuntimeException.
            if (e.getCause() instanceof TransactionTooLargeException)
            {
                Logging.warning("AddonHelper", "PackageInfo query result was over the IPC transaction limit! (1MB)");
            }
            else
            {
                Logging.error("AddonHelper", e.getMessage());
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Logging is turned off first, so nothing during the teardown below is logged.
        super.onDestroy();
        Logging.setup(false, null);

        // Each resource is detached from the context before release, so a second teardown finds
        // null and does nothing.
        final GrabAddon grabMethod = addonContext.grabMethod;
        addonContext.grabMethod = null;
        if (grabMethod != null)
        {
            grabMethod.release();
        }

        final EventInjectorHolder eventInjector = addonContext.eventInjector;
        addonContext.eventInjector = null;
        if (eventInjector != null)
        {
            try
            {
                // Shutdown joins the processor thread and may throw InterruptedException, which is
                // only logged here.
                final AbstractEventQueue injector = eventInjector.injector;
                eventInjector.injector = null;
                if (injector != null)
                {
                    injector.shutdown();
                }
            }
            catch (InterruptedException e)
            {
                Logging.error("DefaultEventInjector", "catched InterruptedException while shutting down event queue");
            }
        }
    }

    @Override
    public IBinder onBind(final Intent intent)
    {
        // Every bind gets a new binder, but all binders share this one context.
        return new AddonBinder(addonContext);
    }
}
