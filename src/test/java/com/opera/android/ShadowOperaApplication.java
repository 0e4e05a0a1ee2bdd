/*
 * Stand-in for the app's native library where it signs requests: OperaApplication.validate, which
 * HttpUtils calls to sign each account and coin request, answers the SHA-256 digest of the bytes it
 * is given (HttpUtils hex-encodes it). A Robolectric shadow, named in robolectric.properties, so
 * every test and the start command reach it in each sandbox as a native method is reached under
 * Robolectric (over Robolectric's own shadow of the Application). OperaApplication's other native method, validateSignature (the tamper check), has no
 * stand-in: it still calls the missing library.
 */
package com.opera.android;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

@Implements(value = OperaApplication.class, callNativeMethodsByDefault = true)
public class ShadowOperaApplication extends ShadowApplication {
    @Implementation
    protected static byte[] validate(byte[] data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }
}
