/*
 * Exposes the internal array without copying; it may run past size().
 */
package com.opera.android.utilities;

import java.io.ByteArrayOutputStream;

class DirectByteArrayOutputStream extends ByteArrayOutputStream {
    public byte[] getBuffer() {
        return this.buf;
    }
}
