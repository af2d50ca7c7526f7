package addon.input;

import static addon.input.AddonService2.AddonStub.TRANSACTION_attachSurface;
import static addon.input.AddonService2.AddonStub.TRANSACTION_captureScreen;
import static addon.input.AddonService2.AddonStub.TRANSACTION_copyScreenshot;
import static addon.input.AddonService2.AddonStub.TRANSACTION_releaseDisplay;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.Display;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Open with Pull and VirtualDisplay, pull capture on the stand-in screen, and the virtual
 * display. Tests that load the screen stand-in share this one configuration.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest extends BoundAddon
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    int copyScreenshot(FileOutputStream destination) throws RemoteException
    {
        return callInt(TRANSACTION_copyScreenshot, data -> {
            if (destination == null)
            {
                data.writeInt(0);
                return;
            }
            data.writeInt(1);
            for (int value : new int[] {2, 1, 8, PixelFormat.RGBA_8888, 0})
            {
                data.writeInt(value);
            }
            try
            {
                data.writeFileDescriptor(destination.getFD());
            }
            catch (java.io.IOException e)
            {
                throw new AssertionError(e);
            }
            data.writeInt(8);
        });
    }

    @Test
    public void pullCapturesTheScreen() throws Exception
    {
        File screen = folder.newFile("screen.ppm");
        Files.write(screen.toPath(), new byte[] {'P', '6', ' ', '2', ' ', '1', ' ', '2', '5', '5', '\n', 10, 20, 30, 40, 50, 60});
        System.setProperty("stub.screen", screen.getPath());

        verifyCaller();
        assertEquals(3002, copyScreenshot(null));
        assertEquals(3, open(GrabMode.Pull));
        grant("android.permission.ACCESS_SURFACE_FLINGER", "android.permission.READ_FRAME_BUFFER");
        assertEquals(0, open(GrabMode.Pull));

        Parcel region = call(TRANSACTION_captureScreen, data -> {});
        assertEquals(1, region.readInt());
        // width, height, rowBytes, pixelFormat
        assertArrayEquals(new int[] {2, 1, 8, PixelFormat.RGBA_8888}, new int[] {region.readInt(), region.readInt(), region.readInt(), region.readInt()});

        File copy = folder.newFile("copy");
        try (FileOutputStream destination = new FileOutputStream(copy))
        {
            assertEquals(0, copyScreenshot(destination));
        }
        assertEquals(Arrays.toString(new byte[] {10, 20, 30, -1, 40, 50, 60, -1}), Arrays.toString(Files.readAllBytes(copy.toPath())));

        ShadowBinder.setCallingUid(CALLER_UID + 1);
        assertEquals(3001, copyScreenshot(null));
    }

    static Display addonDisplay()
    {
        for (Display display : application().getSystemService(DisplayManager.class).getDisplays())
        {
            if (display.getName().equals("RemoteAssist_Display"))
            {
                return display;
            }
        }
        return null;
    }

    boolean attachSurface() throws RemoteException
    {
        return callInt(TRANSACTION_attachSurface, data -> {
            data.writeInt(0);
            data.writeInt(320);
            data.writeInt(240);
            data.writeInt(160);
            data.writeInt(0);
        }) == 1;
    }

    @Test
    public void virtualDisplayIsCreatedAndReleased() throws Exception
    {
        verifyCaller();
        assertEquals(3, open(GrabMode.VirtualDisplay));
        grant("android.permission.CAPTURE_VIDEO_OUTPUT", "android.permission.CAPTURE_SECURE_VIDEO_OUTPUT");
        assertEquals(0, open(GrabMode.VirtualDisplay));

        assertEquals(true, attachSurface());
        Display display = addonDisplay();
        Point size = new Point();
        display.getRealSize(size);
        assertEquals(new Point(320, 240), size);
        assertEquals(1, callInt(TRANSACTION_releaseDisplay, data -> {}));
        assertEquals(null, addonDisplay());

        attachSurface();
        service.destroy();
        assertEquals(null, addonDisplay());
    }
}
