/*
 * Signs an appcast inside the test with a private key read from the stubs folder, then runs
 * AppcastVerifier on the written file twice: once as signed and once with the download path
 * changed. The signature covers only the path attribute text, so changing the path must fail
 * verification while the rest of the document is unchanged.
 */
package app.update;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.tallavia.updateservice.appcast.Appcast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.simpleframework.xml.core.Persister;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppcastVerifierTest {

    /**
     * One system build with one download path; the path attribute text here is what gets signed
     * below.
     */
    private static final String BODY = "<channel title=\"System\"><locales><appLocale language=\"en\" country=\"US\">\n"
            + "<build buildNumber=\"2\" path=\"http://updates.example/ota/a.zip\" size=\"1\" />\n"
            + "</appLocale></locales></channel>\n";

    /** A signed appcast passes; the same appcast with another download path does not. */
    @Test
    public void rejectsTamperedPath() throws Exception {
        // Strips the header and footer lines and all whitespace, leaving the Base64 body of a
        // PKCS#8 key.
        String pem = new String(Files.readAllBytes(Paths.get("stubs/updateserver/appcast-private.pem")),
                StandardCharsets.US_ASCII).replaceAll("-----[A-Z ]+-----|\\s", "");
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.decode(pem, Base64.DEFAULT)));
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key);
        // Signs the path attribute exactly as it appears in BODY, quotes included, so any change
        // to that text breaks the match.
        signer.update("path=\"http://updates.example/ota/a.zip\"".getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

        String xml = "<appcast version=\"4.0\"><signature>" + signature + "</signature>\n" + BODY + "</appcast>\n";
        assertTrue(verify(xml));
        // Same signature with a different path, which must be rejected.
        assertFalse(verify(xml.replace("ota/a.zip", "ota/evil.zip")));
    }

    private static boolean verify(String xml) throws Exception {
        File file = File.createTempFile("appcast", ".xml");
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        // Uses the same alias as the updater's KEY_ALIAS.
        AppcastVerifier verifier = new AppcastVerifier("prodigi-appcast", RuntimeEnvironment.getApplication());
        try {
            return verifier.verifyAppcast(file, new Persister().read(Appcast.class, file));
        } finally {
            // The verifier is closed and the temporary file deleted even when parsing or
            // verification throws.
            verifier.close();
            file.delete();
        }
    }
}
