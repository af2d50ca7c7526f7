package addon.input;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.ixnevan.incomingrcaddonlib.TVAddonService2;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;

import java.util.function.Consumer;

/**
 * Plays the remote-support app: the host creates and binds the add-on, and every call goes through
 * transact on the binder that onBind returns.
 */
abstract class BoundAddon
{
    static final int CALLER_UID = 10123;

    ServiceController<TVAddonService2> service;
    IBinder binder;

    @Before
    public void bind()
    {
        service = Robolectric.buildService(TVAddonService2.class).create();
        binder = service.get().onBind(new Intent());
    }

    @After
    public void unbind()
    {
        service.destroy();
    }

    static Application application()
    {
        return RuntimeEnvironment.getApplication();
    }

    /** The DER bytes of the certificate that the add-on requires. */
    static byte[] addonCertificate() throws Exception
    {
        return new AddonContext(application()).certificate.getEncoded();
    }

    /** The host installs the caller's package, signed with the given certificate, and makes it the Binder caller. */
    static void callAs(String packageName, int uid, byte[] certificate)
    {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[] {new Signature(certificate)};
        shadowOf(application().getPackageManager()).installPackage(info);
        shadowOf(application().getPackageManager()).setNameForUid(uid, packageName);
        ShadowBinder.setCallingUid(uid);
    }

    /** The remote-support app, signed as the add-on requires, passes verifyCaller(). */
    void verifyCaller() throws Exception
    {
        callAs("com.example.remote", CALLER_UID, addonCertificate());
        assertEquals(1, callInt(AddonService2.AddonStub.TRANSACTION_verifyCaller, data -> {}));
    }

    static void grant(String... permissions)
    {
        shadowOf(application()).grantPermissions(permissions);
    }

    Parcel call(int code, Consumer<Parcel> arguments) throws RemoteException
    {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(AddonService2.AddonStub.DESCRIPTOR);
        arguments.accept(data);
        binder.transact(code, data, reply, 0);
        reply.readException();
        return reply;
    }

    int callInt(int code, Consumer<Parcel> arguments) throws RemoteException
    {
        return call(code, arguments).readInt();
    }

    int open(GrabMode grabMode) throws RemoteException
    {
        return callInt(AddonService2.AddonStub.TRANSACTION_open, data -> {
            data.writeInt(1);
            grabMode.writeToParcel(data, 0);
        });
    }
}
