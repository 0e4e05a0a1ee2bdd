/*
 * Checks whether the APK file at a given path is signed consistently and by the same certificate
 * as the running app. open() reads the zip's JAR manifest and collects the names of entries that
 * carry a digest attribute. It also lists every non-directory entry and records the first
 * signature-block entry and the first .SF entry. verify() returns false unless open() has set
 * those fields. It then reopens the file as a JarFile, checks every entry's certificate and the
 * digest coverage, and finally compares against the installed package's certificate. close()
 * releases the zip that open() keeps.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.opera.android.utilities.Check;
import com.opera.android.utilities.IOUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SignatureVerifier {

    private String apkPath;

    private Context context;
    private Manifest manifest;
    private ZipFile zipFile;

    /**
     * Names of manifest sections with at least one attribute whose name contains "-Digest", such
     * as a "classes.dex" section with a SHA1-Digest line.
     */
    private Set<String> signedEntries;
    /**
     * Names of every non-directory zip entry, META-INF ones included; verify() compares this set
     * against signedEntries.
     */
    private Set<String> allEntries;

    /**
     * First entry, in zip enumeration order, whose name ends in .RSA or .DSA; if it stays null,
     * verify() fails.
     */
    private ZipEntry signatureEntry;
    private ZipEntry signatureFileEntry;

    public SignatureVerifier(Context context, String apkPath) {
        // Both arguments must be non-null.
        Check.isTrue(context != null && apkPath != null);
        this.context = context;
        this.apkPath = apkPath;
    }

    public boolean open() {
        InputStream manifestStream = null;
        try {
            zipFile = new ZipFile(new File(apkPath));
            // With no META-INF/MANIFEST.MF, getEntry gives null and getInputStream throws a
            // NullPointerException, which the catch below turns into a false result.
            manifestStream = zipFile.getInputStream(zipFile.getEntry("META-INF/MANIFEST.MF"));
            manifest = new Manifest(manifestStream);
        } catch (IOException e) {
            return false;
        } catch (NullPointerException e) {
            return false;
        } finally {
            IOUtils.closeQuietly(manifestStream);
        }

        signedEntries = new HashSet<String>();
        // getEntries() holds only the per-file sections, not the main attributes, so each key is
        // the path of a file the manifest covers.
        for (Map.Entry<String, Attributes> entry : manifest.getEntries().entrySet()) {
            for (Object name : entry.getValue().keySet()) {
                if (name instanceof Attributes.Name) {
                    if (name.toString().contains("-Digest")) {
                        signedEntries.add(entry.getKey());
                    }
                }
            }
        }

        try {
            allEntries = new HashSet<String>();
            Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
            while (zipEntries.hasMoreElements()) {
                ZipEntry entry = zipEntries.nextElement();
                // Directories are skipped because manifest sections name files only.
                if (entry.isDirectory()) {
                    continue;
                }
                String name = entry.getName();
                allEntries.add(name);

                // Only the first match is kept; later signature blocks are ignored.
                if (signatureEntry == null) {
                    if (name.endsWith(".RSA") || name.endsWith(".DSA")) {
                        signatureEntry = entry;
                    }
                }
                if (signatureFileEntry == null) {
                    if (name.endsWith(".SF")) {
                        signatureFileEntry = entry;
                    }
                }
            }
        } catch (IllegalStateException ignored) {
            return false;
        }

        return true;
    }

    public void close() {
        IOUtils.closeQuietly(zipFile);
    }

    @Override
    protected void finalize() {
        close();
    }

    public boolean verify() {
        if (manifest == null || signatureEntry == null || signatureFileEntry == null) {
            return false;
        }

        JarFile jar = null;
        JarEntry manifestEntry;
        Certificate[] certs;

        try {
            // Reopened as a JarFile because its input streams check each entry against the
            // signature, and getCertificates() only reports certificates for entries read this
            // way.
            jar = new JarFile(new File(apkPath));

            manifestEntry = jar.getJarEntry("AndroidManifest.xml");

            final int BUF_SIZE = 8192;

            byte[] readBuffer = new byte[BUF_SIZE];
            // The entry has to be read fully before its certificates are available.
            InputStream is = jar.getInputStream(manifestEntry);
            while (is.read(readBuffer, 0, readBuffer.length) != -1)
                ;
            is.close();
            // Certificates of AndroidManifest.xml are the reference that every other entry's first
            // certificate must equal.
            certs = manifestEntry.getCertificates();
            if (certs == null || certs.length < 1) {
                return false;
            }
            Enumeration<JarEntry> jarEntries = jar.entries();
            while (jarEntries.hasMoreElements()) {
                JarEntry entry = jarEntries.nextElement();
                // META-INF files hold the signature data itself and are not covered by the
                // manifest digests.
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                is = jar.getInputStream(entry);
                while (is.read(readBuffer, 0, readBuffer.length) != -1)
                    ;
                is.close();
                Certificate[] entryCerts = entry.getCertificates();
                // Only the first certificate of each entry is compared. An unsigned entry, or one
                // signed first by a different certificate, fails the whole check.
                if (entryCerts == null || entryCerts.length < 1 || !certs[0].equals(entryCerts[0])) {
                    return false;
                }
            }
        } catch (IOException e) {
            return false;
        } catch (NullPointerException e) {
            return false;
        } catch (SecurityException e) {
            // A JarFile stream throws SecurityException when an entry's content does not match its
            // signed digest.
            return false;
        } finally {
            IOUtils.closeQuietly(jar);
        }

        // Every file outside META-INF must have a digest section; an extra "assets/x" absent from
        // the manifest makes this return false.
        Set<String> unsignedEntries = new HashSet<String>(allEntries);
        unsignedEntries.removeAll(signedEntries);
        for (String entry : unsignedEntries) {
            if (!entry.startsWith("META-INF/")) {
                return false;
            }
        }
        // Every file the manifest lists must exist in the zip, so a section for a removed file
        // also fails.
        Set<String> missedEntries = new HashSet<String>(signedEntries);
        missedEntries.removeAll(allEntries);
        if (!missedEntries.isEmpty()) return false;

        if (manifestEntry == null) {
            return false;
        }

        // Only an APK whose signer equals the installed app's own certificate passes.
        Certificate appCert = getAppSignature();
        if (!appCert.equals(certs[0])) {
            return false;
        }

        return true;
    }

    /**
     * Scans the .SF text line by line and returns the trimmed value after the colon of the first
     * line starting with "SHA1-Digest-Manifest", e.g. "SHA1-Digest-Manifest: abc=" gives "abc=".
     * It returns null when there is no .SF entry, no such line, more than one colon, or an IO
     * error. It reads through the zipFile that open() keeps.
     */
    public String readManifestDigest() {
        if (signatureFileEntry == null) return null;
        InputStream is = null;
        try {
            is = zipFile.getInputStream(signatureFileEntry);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("SHA1-Digest-Manifest")) {
                    String[] parts = line.split(":");
                    if (parts.length != 2) return null;
                    return parts[1].trim();
                }
            }
        } catch (IOException e) {
            return null;
        } finally {
            IOUtils.closeQuietly(is);
        }

        return null;
    }

    /**
     * Parses one X.509 certificate from the stream and always closes the stream; a parse failure
     * leaves the result null.
     */
    private Certificate readCertificate(InputStream stream) {
        Certificate ret = null;
        CertificateFactory factory = null;
        try {
            factory = CertificateFactory.getInstance("X509");
        } catch (CertificateException e) {
        }

        try {
            ret = factory.generateCertificate(stream);
        } catch (CertificateException e) {
        } finally {
            IOUtils.closeQuietly(stream);
        }
        return ret;
    }

    /**
     * Looks up this app's own package with GET_SIGNATURES and requires exactly one signer. It then
     * turns that signature's bytes into an X.509 certificate for comparison in verify().
     */
    private Certificate getAppSignature() {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();

        PackageInfo packureInfo = null;
        try {
            packureInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
        }

        Signature[] signs = packureInfo.signatures;

        Check.isTrue(signs.length == 1, "More than one signature is not supported");

        byte[] bytes = signs[0].toByteArray();

        Certificate ret = readCertificate(new ByteArrayInputStream(bytes));

        return ret;
    }

}
