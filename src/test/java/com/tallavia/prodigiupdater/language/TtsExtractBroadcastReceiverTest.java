/*
 * Writes two voice zips into the update service's internal storage folder: one plain, and one
 * jar-signed with the appcast private key and the certificate from the app's bundled keystore. It
 * then broadcasts to TtsExtractBroadcastReceiver with a ResultReceiver attached and idles the main
 * looper so the answers arrive. It checks that the content URIs shared back name only the signed
 * zip.
 */
package com.tallavia.prodigiupdater.language;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Base64;

import com.tallavia.updateservice.service.UpdateCheckService;

import jdk.security.jarsigner.JarSigner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * The core app asks for the voices found on local storage: only the signed one is shared.
 */
@RunWith(RobolectricTestRunner.class)
public class TtsExtractBroadcastReceiverTest {

    @Test
    public void sharesOnlyTheSignedVoice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The folder is a static field of the service and may not exist in a fresh test sandbox,
        // so mkdirs runs before any zip is written into it.
        File folder = UpdateCheckService.internalSdDir;
        folder.mkdirs();
        File unsigned = voiceZip(new File(folder, "fr-FR_julie_1.0.0.zip"), "fr-FR_julie_1.0.0.dat");
        // The zip is built in a temp file and signed into the folder, so only the signed copy sits
        // where the receiver looks.
        sign(app, voiceZip(File.createTempFile("voice", ".zip"), "en-US_heather_1.0.0.dat"),
                new File(folder, "en-US_heather_1.0.0.zip"));
        final List<Integer> codes = new ArrayList<>();
        final List<Bundle> answers = new ArrayList<>();
        // With a null handler, onReceiveResult runs directly on the thread that sends the result,
        // so the lists fill without a separate looper.
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                codes.add(resultCode);
                answers.add(resultData);
            }
        };

        app.sendBroadcast(new Intent(app, TtsExtractBroadcastReceiver.class).putExtra("voiceResultUri", receiver));
        // Runs pending main-looper work so the broadcast is delivered and answered before the
        // asserts.
        ShadowLooper.idleMainLooper();

        // Two results are expected in this order: code 101 first, then RESULT_OK, whose bundle
        // holds the URIs.
        assertEquals("[101, " + Activity.RESULT_OK + "]", codes.toString());
        ArrayList<Uri> uris = answers.get(1).getParcelableArrayList(Intent.EXTRA_STREAM);
        assertEquals("[content://com.tallavia.prodigiupdater.fileprovider/prodigi_voices/en-US_heather_1.0.0.zip]",
                uris.toString());
        // delete returns true only if the unsigned zip is still present, so the receiver must
        // leave it in place; the call also cleans it up.
        assertEquals(true, unsigned.delete());
    }

    static File voiceZip(File file, String entry) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write("voice data".getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /** Signs a zip as the voice server does, with the appcast key. */
    public static void sign(Application app, File in, File out) throws Exception {
        // Strips the PEM header and footer lines and all whitespace, leaving only the base64
        // PKCS#8 body.
        String pem = new String(Files.readAllBytes(Paths.get("stubs/updateserver/appcast-private.pem")),
                StandardCharsets.US_ASCII).replaceAll("-----[A-Z ]+-----|\\s", "");
        KeyStore keys = KeyStore.getInstance("BKS");
        keys.load(app.getAssets().open("appcast-public.keystore"), "KEYSTORE_PASSWORD".toCharArray());
        // The certificate path holds the single "prodigi-appcast" certificate from the keystore,
        // paired with the PEM private key.
        JarSigner signer = new JarSigner.Builder(
                KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(pem, Base64.DEFAULT))),
                CertificateFactory.getInstance("X.509").generateCertPath(
                        Collections.singletonList(keys.getCertificate("prodigi-appcast")))).build();
        // JarSigner reads the entries from the input zip and writes a signed copy to out.
        try (ZipFile zip = new ZipFile(in); FileOutputStream signed = new FileOutputStream(out)) {
            signer.sign(zip, signed);
        }
    }
}
