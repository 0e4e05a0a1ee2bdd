/*
 * Loads an ad-block database into native code. The file is decrypted with AES/CBC, using a key and
 * IV supplied by native methods, and then unzipped. The text of its first zip entry is handed to
 * the native setter. Any failure along the way makes the reader return null and the loader return
 * false, so callers only learn whether the load succeeded.
 */
package com.opera.android.turbo;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.opera.android.utilities.IOUtils;

public class TurboADBlocker {

    /**
     * Synchronized on the class, so two loads never interleave their calls to the native setter.
     * Returns false when the file is missing or unreadable, or when it decrypts to an empty
     * string.
     */
    public static synchronized boolean loadAdBlockFile(String file) {
        final String adBlockDB = readEncryptedFile(file);

        if (TextUtils.isEmpty(adBlockDB)) {
            return false;
        }

        return setAdBlockDB(adBlockDB);
    }

    public native static boolean setAdBlockDB(String adBlockDB);

    private native static byte[] getDataKey();

    private native static byte[] getDataIv();

    /**
     * Returns null for an empty path, a missing native key or IV, any exception, or a first entry
     * that is a directory. Only the first zip entry is ever read.
     */
    private static String readEncryptedFile(String file) {
        if (TextUtils.isEmpty(file)) {
            return null;
        }

        byte[] dataKey = getDataKey();
        byte[] dataIv = getDataIv();

        if (dataKey == null || dataIv == null) {
            return null;
        }

        InputStream is = null;
        ZipInputStream zip = null;

        try {
            File realFile = new File(file);
            if (!realFile.exists()) {
                throw new FileNotFoundException();
            }
            // Directories and unreadable files are rejected before the file is opened; the
            // exception thrown here is swallowed below and ends in a null result.
            if (realFile.isDirectory() || !realFile.canRead()) {
                throw new IOException();
            }

            is = new FileInputStream(realFile);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(dataKey, "AES"), new IvParameterSpec(dataIv));

            // Decryption and decompression are chained as streams, so the file is decrypted piece
            // by piece as the zip reader pulls bytes, not all at once.
            zip = new ZipInputStream(new CipherInputStream(is, cipher));
            ZipEntry first = zip.getNextEntry();
            if (!first.isDirectory()) {
                return IOUtils.readString(zip);
            }
        } catch (Exception e) {
            // to suppress
        } finally {
            // The zip stream holds a native inflater, so it is closed along with the file stream.
            IOUtils.closeQuietly(zip);
            IOUtils.closeQuietly(is);
        }

        return null;
    }
}
