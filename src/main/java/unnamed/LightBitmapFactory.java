/*
 * A BufferDecoder that decodes image bytes into LightBitmapImage entries and wraps raw bytes in
 * LightDataBlob. install makes a new instance the one stored in the static instance field.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class LightBitmapFactory extends BufferDecoder {

    static public void install() {
        instance = new LightBitmapFactory();
    }

    @Override
    protected CacheEntry wrap( android.graphics.Bitmap bitmap ) {
        return new LightBitmapImage(bitmap);
    }

    @Override
    protected CacheEntry decode(DecodedBuffer blob) {
        // The whole blob is first copied into a Java array, because BitmapFactory decodes from a
        // byte array; the long size is cast to int.
        final byte[] data = new byte[(int) blob.size()];
        blob.copyTo(data);

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 uses two bytes per pixel and keeps no alpha, which is half the memory of
        // ARGB_8888.
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

        return new LightBitmapImage(bitmap);
    }

    @Override
    protected DecodedBuffer wrapData( byte[] data ) {
        return new LightDataBlob(data);
    }
}
