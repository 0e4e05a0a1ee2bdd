package com.opera.android.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * The class detects the encoding of the stream based on the Byte Order Mark
 *
 * Works with UTF-8, UTF-16, UTF-32.
 */
public class UnicodeInputStream extends InputStream {

    private PushbackInputStream pushbackStream;
    private String encoding;

    public UnicodeInputStream(InputStream stream,
                              String defaultEncoding) {
        detectEncoding(stream, defaultEncoding);
    }

    private void detectEncoding(InputStream stream, String defaultEncoding) {
        final byte[] bom = new byte[4];
        try {
            this.pushbackStream = new PushbackInputStream(stream, bom.length);
            // The read may return fewer than 4 bytes, or -1 for an empty stream; unfilled slots
            // stay zero and fall through to defaultEncoding.
            int read = this.pushbackStream.read(bom, 0, bom.length);
            int n = read;

            // Let's check for BOMs, default is 'unknown', go with default then...
            if ( bom[0] == (byte) 0x00 && bom[1] == (byte) 0x00 &&
                    bom[2] == (byte) 0xFE && bom[3] == (byte) 0xFF
                    ) {
                // UTF-32, big-endian
                encoding =  "UTF-32BE";
                n -= 4;
            } else if (read >= 4 && bom[0] == (byte) 0xFF && bom[1] == (byte) 0xFE &&
                    bom[2] == (byte) 0x00 && bom[3] == (byte) 0x00
                    ) {
                // UTF-32, little-endian
                encoding = "UTF-32LE";
                n -= 4;
            } else if (bom[0] == (byte) 0xEF &&
                    bom[1] == (byte) 0xBB &&
                    bom[2] == (byte) 0xBF) {
                // UTF-8
                encoding = "UTF-8";
                n -= 3;
            } else if (bom[0] == (byte) 0xFE &&
                    bom[1] == (byte) 0xFF) {
                // UTF-16, big-endian
                encoding = "UTF-16BE";
                n -= 2;
            } else if(bom[0] == (byte) 0xFF &&
                    bom[1] == (byte) 0xFE) {
                // UTF-16, little-endian
                encoding = "UTF-16LE";
                n -= 2;
            } else {
                // Unicode BOM mark was not found
                encoding = defaultEncoding;
            }
            // Unread the bytes that follow the BOM
            if (n > 0) {
                this.pushbackStream.unread(bom, read - n, n);
            }
        } catch (Exception e) {
            // On a read failure go with the default encoding.
            encoding = defaultEncoding;
            return;
        }
    }

    public String getEncoding() {
        return encoding;
    }

    @Override
    public int read() throws IOException {
        return pushbackStream.read();
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        return pushbackStream.read(buffer, offset, count);
    }

    @Override
    public void close() throws IOException {
        pushbackStream.close();
    }
}
