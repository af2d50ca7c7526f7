package addon.input;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.TransactionTooLargeException;

import com.ixnevan.corelib.logging.Logging;

import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

/**
 * Holds the addon's resources: grab method, event injector, application context and the expected certificate.
 */
public final class AddonContext
{
    public GrabAddon grabMethod;

    public EventInjectorHolder eventInjector;

    public Context appContext;

    public AddonContext(final Context context)
    {
        // The expected signing certificate, built from its DER encoding in hex; it is null if
        // parsing fails.
        certificate = hexToCertificate("3082039A30820282A00302010202044CC01B8D300D06092A864886F70D010105050030818D310B3009060355040613024445311B301906035504081312426164656E20577565727474656D62657267311330110603550407130A476F657070696E67656E31183016060355040A130F5465616D56696577657220476D624831183016060355040B130F5465616D56696577657220476D6248311830160603550403130F5465616D56696577657220476D62483020170D3130313032313130353330315A180F32303531313131353130353330315A30818D310B3009060355040613024445311B301906035504081312426164656E20577565727474656D62657267311330110603550407130A476F657070696E67656E31183016060355040A130F5465616D56696577657220476D624831183016060355040B130F5465616D56696577657220476D6248311830160603550403130F5465616D56696577657220476D624830820122300D06092A864886F70D01010105000382010F003082010A0282010100D6892D055646217CFAA9E1EC4952FB919B127573EA1F5953FB1BC594970E05020FFCD41D6D1A4522D757B3B095F0AA4787F6FDDB251053AB589BB7F1D6357536E6E6F04025FDC3DBA40FF547E1FD738B9BDA785CB8BBEC5B51FE7DC033EB4D0B8E2FC3F9A2613DA7820D4C8E37E18F2A10653DD79D8439F95070B0A482A3FCF8DAE9C4A2B80542FCEB8B42FD078EE53223D5FA8962BAD40E4642926748EF12E753BDA55F7C2D39D9ED4CD539E49029ED2F0C39F0925AA59447232D5D98EF5C7D4F733D3F67D9EB56AC72D07E55E2895A2E1B6DEA337F895EF965ABB42033F3A64AAD77ABC9F557D6914E52EED9B60D3B8C9F66F22E1DE76EAB0CF62025259F750203010001300D06092A864886F70D01010505000382010100954ADA3BC72810189EA63AE14DA2B0C8E3E392AC879703739DB3EE9692563BD7160B351C693A25A9AB7EBA313F4769E5A741E41B569AAFA881DA5278641C203CF763476561AEE509FB30320AD45F3BF3249E9EBA3482F161A0456C5385E5B94C107C925D713DE9B2A4A3566144A8A4010595FB56D8BE1F41F70D07033EB17D90269468852C5685D23642FD0E4357DAC0DA0BD8898362951E1C0B14B5BF152DEC05F8F485182191476F0B8C8B73A0E2BB01F6CCA431355439CCF15F9BF2EA0AE136C2DD0E040C1B3A81D208EBC81A40FCE0F7044C6B08703403E9BA09D9B1A70429392CDF6570334D4409993FB5A2B1F21C800D9BE0E435874284A354D866D52F");
        // Only the application context is kept, which avoids holding a component context past its
        // lifetime.
        this.appContext = context.getApplicationContext();
    }

    public AddonContext()
    {
    }

    /**
     * Null when the hex could not be parsed, so users of it must handle a missing certificate.
     */
    X509Certificate certificate;

    /**
     * Converts the specified string hex representation of a certificate into an X509Certificate.
     */
    private static X509Certificate hexToCertificate(final String hex)
    {
        // Two hex digits make one byte; with an odd length the last digit is ignored.
        final int len = hex.length () / 2;
        final byte[] result = new byte[len];
        for (int i = 0; i < len; i++)
        {
            // A non-hex character makes Character.digit return -1, which produces a wrong byte and
            // no error, so the input must be pure hex digits.
            result[i] = (byte) ((Character.digit(hex.charAt(2 * i), 16) << 4) + Character.digit(hex.charAt(2 * i + 1), 16));
        }

        X509Certificate certificate;
        try
        {
            certificate = X509Certificate.getInstance(result);
        }
        catch (CertificateException e)
        {
            certificate = null;
        }

        return certificate;
    }

    /**
     * Returns the first signing signature of the package, or null when the package is missing, the
     * lookup fails or the package has no signatures.
     */
    public static Signature getPackageSignature(final String packageName, final Context context)
    {
        Signature signature = null;

        try
        {
            // get the signatures the package was signed with:
            final PackageManager packageManager = context.getPackageManager();
            if (packageManager == null)
            {
                Logging.error("PackageSignatureInfo", "packageManager is null");
            }
            else
            {
                // The signatures array is only filled because GET_SIGNATURES is requested.
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);

                Signature[] signatures = packageInfo.signatures;
                if (signatures.length <= 0)
                {
                    Logging.error("PackageSignatureInfo", "invalid number of signatures (" + signatures.length + ") for package '" + packageName + "'");
                }
                else
                {
                    // Only the first signature is used when there are several; the count is logged
                    // for diagnosis.
                    if (signatures.length > 1)
                    {
                        Logging.debug("PackageSignatureInfo", "number of signatures for package '" + packageName + "' : " + signatures.length);
                    }

                    signature = signatures[0];
                }
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Logging.error("PackageSignatureInfo", "package '" + packageName + "' not found: " + e.getMessage());
        }
        // a RuntimeException is raised when the response exceeds the IPC buffer size of 1MB
        catch (RuntimeException e)
        {
            if (e.getCause() instanceof TransactionTooLargeException)
            {
                Logging.warning("PackageSignatureInfo", "PackageInfo query result was over the IPC transaction limit! (1MB)");
            }
            else
            {
                Logging.error("PackageSignatureInfo", e.getMessage());
            }
        }

        return signature;
    }

    /**
     *
     * converts the android specific signature class to an X509Certificate.
     * @param signature the android signature class
     *
     * @see #getPackageSignature(String, android.content.Context)
     *
     * @return X509Certificate or <code>null</code> on error
     */
    public static X509Certificate toCertificate(final Signature signature)
    {
        // A null signature is logged and gives null instead of an exception.
        X509Certificate certificate = null;

        try
        {
            if (signature == null)
            {
                Logging.error("PackageSignatureInfo", "signature is null");
            }
            else
            {
                certificate = X509Certificate.getInstance(signature.toByteArray());
            }
        }
        catch (CertificateException e)
        {
            Logging.error("PackageSignatureInfo", "cannot extract certificate: " + e.getMessage());
        }

        return certificate;
    }

}
