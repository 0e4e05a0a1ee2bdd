/*
 * Checks whether an installed package is signed by a certificate whose public key matches a given
 * SHA-1 hex string. verifyPackageSignature reads the package's signatures from the package manager
 * and compares each one against getSignatureHash. That method parses the signature bytes as an
 * X.509 certificate and hashes the encoded public key. Lookup and hashing errors are logged and
 * give false.
 */
package com.opera.android.utilities;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class SecurityUtil
{
    public static boolean verifyPackageSignature(Context context, String packageName,
            String signHash)
    {
        try
        {
            PackageInfo packageInfo = context
                    .getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNATURES);

            if (packageInfo == null)
            {
                return false;
            }

            // One matching signature is enough, so a package with several signers passes if any of
            // them matches.
            for (Signature signature : packageInfo.signatures)
            {
                // The comparison ignores case, so signHash may be in upper- or lower-case hex
                // against the lower-case %x output.
                if (signHash.equalsIgnoreCase(getSignatureHash(signature)))
                {
                    return true;
                }
            }
        }
        catch (CertificateException exception)
        {
            OpLog.error("SecurityUtil", exception.getMessage());
        }
        catch (NoSuchAlgorithmException exception)
        {
            OpLog.error("SecurityUtil", exception.getMessage());
        }
        catch (PackageManager.NameNotFoundException exception)
        {
            OpLog.error("SecurityUtil", exception.getMessage());
        }

        return false;
    }

    public static String getSignatureHash(Signature signature)
            throws CertificateException, NoSuchAlgorithmException
    {
        CertificateFactory certFactory = CertificateFactory.getInstance("X509");
        MessageDigest messageDigest = MessageDigest.getInstance("SHA1");

        if (certFactory != null && messageDigest != null)
        {
            InputStream certStream = new ByteArrayInputStream(signature.toByteArray());
            X509Certificate cert = (X509Certificate) certFactory.generateCertificate(certStream);
            // Only the public key is hashed, not the whole certificate, so a reissued certificate
            // with the same key gives the same hash.
            byte[] bytes = messageDigest.digest(cert.getPublicKey().getEncoded());
            // Signum 1 reads the digest as a positive number, so a leading byte of 0x80 or more
            // prints no minus sign. The padded width below restores the leading zero bytes that
            // BigInteger drops.
            BigInteger bi = new BigInteger(1, bytes);
            // The width is twice the byte count, so a 20-byte SHA-1 digest gives "%040x".
            return String.format("%0" + (bytes.length * 2) + "x", bi);
        }

        return null;
    }
}
