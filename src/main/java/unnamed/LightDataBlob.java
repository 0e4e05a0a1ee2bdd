/*
 * A DecodedBuffer over LightData built from a byte array. size and copyTo delegate to it, and
 * LightBitmapFactory sizes its array from size().
 */
package unnamed;

import com.opera.android.light.LightData;

// A DecodedBuffer backed by LightData.
public class LightDataBlob implements DecodedBuffer {
    private final LightData data;

    LightDataBlob(byte[] src) {
        this.data = new LightData(src);
    }

    @Override
    public long size() {
        return data.size();
    }

    @Override
    public void copyTo(byte[] dst) {
        data.getBytes(dst);
    }
}
