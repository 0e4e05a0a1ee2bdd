/*
 * Merges drawable resources into one vertically stacked JPEG on a background thread. WorkerTask is
 * executed with resource ids: doInBackground decodes and stacks them, and onPostExecute passes the
 * written path to ImageMergeRequester.onMerged on the UI thread, or null on failure.
 */
package com.opera.android.marketing;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import com.opera.android.utilities.IOUtils;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Has no members. Merging is done by WorkerTask.
 */
public class ImageMerger {

    /**
     * getOutputPath may return null to use the default cache file; onMerged receives null when no
     * file was written.
     */
    public interface ImageMergeRequester {

        public String getOutputPath();

        public void onMerged(String outputPath);
    }

    static class WorkerTask extends AsyncTask<Integer, Void, String> {

        private Context context;
        private int quality;
        private ImageMergeRequester requester;

        WorkerTask(Context context, ImageMergeRequester requester, int quality) {
            this.context = context;
            this.requester = requester;
            this.quality = quality;
        }

        @Override
        protected String doInBackground(Integer... params) {
            return mergeImages(params);
        }

        @Override
        protected void onPostExecute(String result) {
            onResult(result);
        }

        /**
         * The width comes from the first image and the heights add up. For example, images of 100
         * and 200 px give a 300 px bitmap, with the second drawn at y=100. Later images that are
         * wider get clipped, narrower ones leave white space, and an empty id list returns null.
         */
        protected String mergeImages(Integer... params) {
            final Resources resources = context.getResources();
            final int count = params.length;
            if (count <= 0) {
                return null;
            }

            String outputPath = null;
            BufferedOutputStream stream = null;
            Bitmap[] images = new Bitmap[count];

            int mergedHeight = 0;
            for (int i = 0; i < count; ++i) {
                images[i] = BitmapFactory.decodeResource(resources, params[i].intValue());
                mergedHeight += images[i].getHeight();
            }

            Bitmap mergedImage = Bitmap.createBitmap(images[0].getWidth(),
                    mergedHeight, images[0].getConfig());
            // White fills any area that the narrower images leave uncovered.
            mergedImage.eraseColor(Color.WHITE);

            Canvas canvas = new Canvas(mergedImage);
            int bottom = 0;
            for (int i = 0; i < count; ++i) {
                canvas.drawBitmap(images[i], 0, bottom, null);
                bottom += images[i].getHeight();
                // reduce memory consumption
                images[i].recycle();
                images[i] = null;
            }

            outputPath = requester.getOutputPath();
            if (outputPath == null) {
                // Without a requested path, the result goes to gift_merged.jpg in the cache
                // directory, so each merge overwrites the previous one.
                outputPath = context.getCacheDir() + File.separator + "gift_merged.jpg";
            }
            File outputFile = new File(outputPath);
            try {
                stream = new BufferedOutputStream(new FileOutputStream(outputFile));
                // quality is passed straight to JPEG compression; a failed compress or a file that
                // cannot be opened yields null.
                if (!mergedImage.compress(Bitmap.CompressFormat.JPEG, quality, stream)) {
                    outputPath = null;
                }
            } catch (FileNotFoundException e) {
                outputPath = null;
            } finally {
                IOUtils.closeQuietly(stream);
            }

            return outputPath;
        }

        protected void onResult(String result) {
            if (requester != null) {
                requester.onMerged(result);
            }
        }
    }
}
