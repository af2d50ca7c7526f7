package addon.input;

import static addon.input.AddonService2.AddonStub.TRANSACTION_checkSupport;
import static addon.input.AddonService2.AddonStub.TRANSACTION_getDuration;
import static addon.input.AddonService2.AddonStub.TRANSACTION_getGrabMethod;
import static addon.input.AddonService2.AddonStub.TRANSACTION_getTimestamp;
import static addon.input.AddonService2.AddonStub.TRANSACTION_isEnabled;
import static addon.input.AddonService2.AddonStub.TRANSACTION_isMuted;
import static addon.input.AddonService2.AddonStub.TRANSACTION_isStarted;
import static addon.input.AddonService2.AddonStub.TRANSACTION_verifyCaller;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLog;

/**
 * Start, caller check and injection status.
 */
@RunWith(RobolectricTestRunner.class)
public class AddonServiceTest extends BoundAddon
{
    @Test
    public void startLogsVersionAndBindsTheBinder() throws Exception
    {
        assertTrue(ShadowLog.getLogsForTag("AddonHelper").stream().anyMatch(log -> log.msg.equals("Version: 1.0")));
        assertEquals("addon.input.AddonService2", binder.getInterfaceDescriptor());
        assertEquals(0, callInt(TRANSACTION_checkSupport, data -> {}));
    }

    @Test
    public void verifiedCallerIsAnswered() throws Exception
    {
        verifyCaller();
        assertEquals(1, callInt(TRANSACTION_checkSupport, data -> {}));
        assertEquals(1, callInt(TRANSACTION_getGrabMethod, data -> {}));
        assertEquals(1, callInt(TRANSACTION_isMuted, data -> {}));
        assertEquals(1L, call(TRANSACTION_getTimestamp, data -> {}).readLong());
        assertEquals(1L, call(TRANSACTION_getDuration, data -> {}).readLong());
    }

    @Test
    public void otherCallersAreRefusedAndRevokeTheVerifiedOne() throws Exception
    {
        verifyCaller();
        byte[] otherCertificate = addonCertificate();
        // Another serial number: still a certificate, but not the add-on's.
        otherCertificate[15]++;
        callAs("com.example.other", CALLER_UID + 1, otherCertificate);
        assertEquals(0, callInt(TRANSACTION_verifyCaller, data -> {}));
        assertEquals(0, callInt(TRANSACTION_checkSupport, data -> {}));
        assertEquals(1, open(GrabMode.None));

        // The verified caller lost its place to the failed verifyCaller().
        callAs("com.example.remote", CALLER_UID, addonCertificate());
        assertEquals(0, callInt(TRANSACTION_checkSupport, data -> {}));

        // A caller whose package the host doesn't know.
        ShadowBinder.setCallingUid(CALLER_UID + 2);
        assertEquals(0, callInt(TRANSACTION_verifyCaller, data -> {}));
    }

    @Test
    public void injectionStatusFollowsInjectEvents() throws Exception
    {
        verifyCaller();
        assertEquals(0, callInt(TRANSACTION_isEnabled, data -> {}));
        assertEquals(0, callInt(TRANSACTION_isStarted, data -> {}));
        grant("android.permission.INJECT_EVENTS");
        assertEquals(1, callInt(TRANSACTION_isEnabled, data -> {}));
        assertEquals(1, callInt(TRANSACTION_isStarted, data -> {}));
    }
}
