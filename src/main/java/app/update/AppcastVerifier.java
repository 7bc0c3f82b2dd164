/*
 * Checks downloaded update material against a certificate held in a BKS keystore bundled in the
 * app assets. verifyAppcast rebuilds the signed text from the whitespace-separated "path=" and
 * "url=" tokens of an appcast file, verifies it with SHA256withRSA against the appcast's base64
 * signature, and then rejects versions below Appcast.MIN_VERSION. verifyJar opens a signed archive
 * in verifying mode and reads every manifest entry in full. It then requires each content entry to
 * be listed in the manifest and signed by exactly the keystore certificate under the given alias.
 * Both methods load the keystore lazily through loadKeyStore, which consumes the asset stream
 * once, and close releases that stream.
 */
package app.update;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.tallavia.updateservice.appcast.Appcast;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

public class AppcastVerifier {

    /**
     * Opened in the constructor and consumed by the first loadKeyStore call; a stream can be read
     * only once, so later checks reuse the loaded keyStore.
     */
    public final InputStream certificateStream;

    /**
     * Null until the first loadKeyStore call creates it, then shared by both verify methods.
     */
    public KeyStore keyStore;

    public String alias;

    public AppcastVerifier(final String publicCertAlias, final Context context)
            throws IOException {
        alias = publicCertAlias;
        // Opening the asset here makes the constructor throw IOException when the keystore asset
        // is absent, before any verification is attempted.
        certificateStream = context.getAssets().open("appcast-public.keystore");
    }

    public boolean verifyAppcast(File file, Appcast appcast) {

        // Holds the signed payload: the matching tokens concatenated in file order with no
        // separator, so the tokens "path=a.zip", "size=3" and "url=b" give "path=a.zipurl=b".
        StringBuilder sb = new StringBuilder();

        // File validation steps:

        // Read the file into a string, keeping only the "path=" and
        // "url=" tokens

        // Use java.security.Signature to verify the contents against the
        // base64 signature

        // Read the file into a datafield to verify
        boolean ok = true;

        try {
            // Scanner splits on whitespace, so a value containing spaces contributes only its
            // first piece; a missing file throws FileNotFoundException, which is caught below as
            // an IOException.
            final Scanner scanner = new Scanner(file, "UTF-8");
            while (scanner.hasNext()) {
                String nextString = scanner.next();
                if (nextString.startsWith("path=") || nextString.startsWith("url=")) {
                    sb.append(nextString);
                }
            }
            scanner.close();
        } catch (IOException e) {
            e.printStackTrace();
            ok = false;
        }

        if (ok) {
            try {
                // Any failure from here on rejects the appcast through the catch below: a keystore
                // load error, an unknown algorithm, a bad key, or malformed base64, for which
                // Base64.decode throws IllegalArgumentException.
                loadKeyStore();
                if (!keyStore.containsAlias(alias)) {
                    Log.e("Security", "Key alias not present");
                    ok = false;
                } else {
                    Certificate cert = keyStore.getCertificate(alias);

                    // Verify the collected data against the signature
                    PublicKey publicKey = cert.getPublicKey();
                    byte[] signatureByteArray = Base64.decode(appcast.signature, Base64.DEFAULT);
                    java.security.Signature selfSignature = java.security.Signature.getInstance("SHA256withRSA");
                    selfSignature.initVerify(publicKey);
                    // The signature covers the UTF-8 bytes of the collected tokens, so the signer
                    // must have signed exactly that concatenation.
                    selfSignature.update(sb.toString().getBytes("UTF-8"));

                    // verify returns false for a well-formed signature that does not match,
                    // whereas a malformed one throws instead.
                    ok = selfSignature.verify(signatureByteArray);

                    if (!ok) {
                        Log.e("Security", "Signature verification failed");
                    }
                }
            } catch (Exception e) {
                Log.e("Security", e.getMessage());
                ok = false;
            }
        }

        // The version is consulted only after the signature has passed, so an unsigned appcast's
        // version never decides anything.
        if (ok) {
            // Also, make sure the version is satisfying
            Version v = new Version(appcast.version);
            // compareTo below zero means appcast.version is older than Appcast.MIN_VERSION; an
            // equal version passes.
            if (v.compareTo(Appcast.MIN_VERSION) < 0) {
                Log.w("Security", "Invalid appcast version " + v);
                ok = false;
            }
        }

        return ok;
    }

    /**
     * Returns true only if every read succeeds and every checked entry carries one certificate
     * equal to the trusted one; each failure path logs and returns false.
     */
    public boolean verifyJar(File file) {

        JarFile jarFile;
        Map<String, Attributes> expectedFiles;
        try {
            // The true flag turns on JarFile verification: reading an entry whose digest or
            // signature does not match throws SecurityException, which the second catch handles.
            jarFile = new JarFile(file, true);

            // Get the manifest
            Manifest manifest = jarFile.getManifest();
            // Without a manifest there is nothing to check per entry, so the archive is refused
            // outright.
            if (manifest == null) {
                Log.e("Security", "Zip has no manifest");
                return false;
            }

            // Get list of files expected to have been verified
            expectedFiles = manifest.getEntries();
            // The bytes are discarded, because only the act of reading matters.
            NullOutputStream sink = new NullOutputStream();

            // Make sure those files are present and readable; reading them fully
            // checks their contents against the manifest.
            for (String expected : expectedFiles.keySet()) {
                // A name listed in the manifest but absent from the archive is refused.
                ZipEntry entry = jarFile.getEntry(expected);
                if (entry == null) {
                    Log.e("Security", "Cannot find " + expected);
                    return false;
                }

                try (InputStream inputStream = jarFile.getInputStream(entry)) {
                    // Reading each entry to its end is what makes JarFile check its digest and
                    // record its signers; getCertificates returns null for an entry that has not
                    // been read in full, and the second loop depends on this.
                    IOUtils.copy(inputStream, sink);
                }
            }
        } catch (IOException e) {
            Log.e("Security", "An error occurred while verifying " + file.getName());
            return false;
        } catch (SecurityException e) {
            Log.e("Security", "Verification failed for " + file.getName());
            return false;
        }

        try {
            // Keystore problems surface as the checked exceptions caught at the end, and each of
            // them yields false.
            loadKeyStore();

            if (!keyStore.containsAlias(alias)) {
                Log.e("Security", "Key alias not present");
                return false;
            }
            Certificate trusted = keyStore.getCertificate(alias);
            if (trusted == null) {
                Log.e("Security", "Keystore error: no cert");
                return false;
            }

            // To verify whether the certificates are the same, we compare every entry from JAR
            // against the entry in the keystore. Every entry of the JAR, apart from directories and
            // the signature files, has to be listed in the Manifest.
            if (expectedFiles.isEmpty()) {
                // An empty manifest section list leaves nothing signed to compare against, so it
                // is refused.
                Log.e("Security", "Certificates do not match");
                return false;
            }
            // The second pass walks every archive entry, including ones the manifest does not
            // name, so an unlisted extra file is caught below.
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String name = entry.getName();
                // Directories and direct META-INF signature files carry no signed content of their
                // own, and they are the only exempt entries.
                if (entry.isDirectory() || isSignatureFile(name)) {
                    continue;
                }
                if (!expectedFiles.containsKey(name)) {
                    Log.e("Security", "Unexpected entry " + name);
                    return false;
                }
                JarEntry signedEntry = jarFile.getJarEntry(name);
                Certificate[] certificate = signedEntry == null ? null : signedEntry.getCertificates();
                // Exactly one signer is required, so an entry with two certificates fails even if
                // one of them is trusted; the match uses Certificate.equals against the keystore
                // copy.
                if (certificate == null || certificate.length != 1 || !trusted.equals(certificate[0])) {
                    Log.e("Security", "Certificates do not match");
                    return false;
                }
            }
            return true;

        } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException ex) {
            Log.e("Security", "Keystore error");
            return false;
        } catch (IOException e) {
            Log.e("Security", "An error occurred while verifying " + file.getName());
            return false;
        } catch (SecurityException e) {
            Log.e("Security", "Verification failed for " + file.getName());
            return false;
        }
    }

    /**
     * Matches names directly under META-INF regardless of case: "meta-inf/cert.rsa" is true,
     * "META-INF/sub/CERT.RSA" is false because another slash follows the prefix, and
     * "META-INF/notes.txt" is false because of its extension.
     */
    private static boolean isSignatureFile(String name) {
        String upper = name.toUpperCase(Locale.US);
        if (!upper.startsWith("META-INF/") || upper.indexOf('/', "META-INF/".length()) >= 0) {
            return false;
        }
        return upper.equals("META-INF/MANIFEST.MF") || upper.endsWith(".SF")
                || upper.endsWith(".RSA") || upper.endsWith(".DSA") || upper.endsWith(".EC");
    }

    /**
     * Once the stream is closed it cannot feed a keystore that has not been loaded yet, so close
     * only after verification is done.
     */
    public void close() {
        try {
            certificateStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the BKS keystore from certificateStream on the first call; later calls return at once
     * because keyStore is already set.
     */
    public final void loadKeyStore() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        if (keyStore == null) {
            keyStore = KeyStore.getInstance("BKS");
            keyStore.load(certificateStream, "KEYSTORE_PASSWORD".toCharArray());
        }
    }
}
