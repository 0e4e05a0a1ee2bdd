/*
 * Decompresses a library from an APK asset into a directory on an AsyncTask and reports the
 * outcome to one listener. onPreExecute clears a per-library "lib_decompress_done_" setting,
 * runExtraction does the disk work on the worker thread, and applyResult sets the setting again
 * only after success. Because of this order, an interrupted run leaves the flag false, and
 * isExtracted then refuses the file. The extractor's directory, asset, library name and state are
 * shared with the task through package-private fields.
 */
package com.opera.android.library_manager;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.StatFs;

import com.opera.android.lzma_sdk.OpLzmaDecompressor;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.SystemUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Extract binaries from the assets.
 *
 * Copies the binaries into the library directory, decompressing them if required.
 *
 * Performs the actual work on a worker thread.
 */
public class LibraryExtractor {

    static {
        // include lzma helper lib
        SystemUtil.loadLibrary("lzma");
    }

    enum ExtractState {
        SUCCESSFUL,
        FAILED,
        UNFINISHED
    }

    private long minModifiedTime;
    private long minFreeBytes;
    File directory;
    String assetName;
    String libName;
    ExtractState state;

    public interface Listener {
        void onExtractionFinished(boolean successful);
    }
    /**
     * Only one listener is kept; a second addListener call while unfinished replaces the first.
     */
    Listener listener;

    /**
     * Calls the listener at once with the current outcome whenever state is not UNFINISHED.
     * Otherwise it stores the listener so that applyResult can call it.
     */
    public void addListener(Listener l) {
        if (state != ExtractState.UNFINISHED) {
            l.onExtractionFinished(isSuccessful());
        } else {
            listener = l;
        }
    }

    public boolean isSuccessful() {
        return state == ExtractState.SUCCESSFUL;
    }

    /**
     * All three checks must hold: the file exists, it is newer than minModifiedTime, and the
     * completion flag that applyResult stores for this file name is set.
     */
    private boolean isExtracted(File lib) {
        return lib.exists()
                && lib.lastModified() > minModifiedTime
                && SettingsManager.getInstance().getBoolean("lib_decompress_done_"
                +lib.getName());
    }

    @TargetApi(11)
    static class AsyncTaskExecutorHoneycomb {
        private AsyncTaskExecutorHoneycomb() {}
    }

    static class AsyncTaskExecutor {
        private AsyncTaskExecutor() {}
    }

    /**
     * Test for the available disk space in the install location.
      */
    final boolean hasEnoughSpace() {
        StatFs fs = new StatFs(directory.getPath());
        // don't worry about integer overflow here: requires more than 8PB on disk :)
        return fs.getBlockSize() * (long)fs.getAvailableBlocks() > minFreeBytes;
    }

    /**
     * Runs in the AsyncTask order: onPreExecute and onPostExecute on the UI thread, and
     * doInBackground on a worker thread.
     */
    static class CopyAndExtractLibraryTask extends AsyncTask<Void, Void, Boolean> {
        LibraryExtractor extractor;
        private OpLzmaDecompressor decompressor;
        private Context context;

        @Override
        protected void onPreExecute() {
            // clear the done flag until the extraction succeeds
            SettingsManager.getInstance().setBoolean("lib_decompress_done_"+extractor.libName, false);
        }

        /**
         * Returns true when a previous run already succeeded, when there is no asset to extract,
         * or when a valid extracted file is already present. The first case may also delete the
         * directory, depending on LibraryManager. The method returns false when the directory
         * cannot be created, space is short, the decompressor fails to initialize, or extractTo
         * throws.
         */
        protected Boolean runExtraction(Void... params) {
            Boolean res = false;
            if (extractor.isSuccessful()) {
                res = true;
                if (!LibraryManager.getInstance().shouldKeepExtractedLibrary()) {
                    LibraryManager.deleteDirectory(extractor.directory);
                }
            } else if (extractor.assetName == null) {
                // nothing to extract
                res = true;
            } else if (extractor.directory.exists() || extractor.directory.mkdirs()) {
                File lib = new File(extractor.directory, extractor.libName);
                if (extractor.isExtracted(lib)) {
                    res = true;
                } else if (extractor.hasEnoughSpace()
                        && decompressor.Initialize(lib.getAbsolutePath())) {
                    try {
                        extractTo(lib);
                        res = true;
                    } catch (IOException e) {
                        // remove the possibly corrupted directory
                        LibraryManager.deleteDirectory(extractor.directory);
                        res = false;
                    } finally {
                        // Deinitialize runs after both success and IOException, so the
                        // decompressor is released in either case.
                        decompressor.Deinitialize();
                    }
                }
            }
            return res;
        }

        /**
         * Streams the asset through the decompressor, which reports how many input bytes it
         * consumed or a negative number on error. Unconsumed bytes stay at the front of the
         * buffer, and the next read appends after them. For example, reading 102400 bytes of which
         * 100000 are consumed leaves 2400 bytes. These are shifted to offset 0, and the next read
         * starts at offset 2400.
         */
        private void extractTo(File lib) throws IOException {
            InputStream asset = null;
            try {
                asset = context.getAssets().open(extractor.assetName);
                int dataCount = 0;
                byte[] inputData = new byte[100 * 1024]; // 100KB chunks
                for (;;) {
                    int readCount = asset.read(inputData, dataCount, inputData.length - dataCount);
                    if (readCount == -1) {
                        break;
                    }
                    dataCount += readCount;
                    int consumed = decompressor.DecompressChunk(inputData, dataCount);
                    if (consumed < 0) {
                        throw new IOException("Decompressing " + extractor.libName + " failed!");
                    }
                    dataCount -= consumed;

                    // A full buffer means the decompressor took nothing from 100KB of input, so
                    // the buffer is doubled to give it a larger chunk.
                    if (dataCount == inputData.length) {
                        // buffer is full: double its size
                        byte[] newInput = new byte[inputData.length * 2];
                        System.arraycopy(inputData, 0, newInput, 0, inputData.length);
                        inputData = newInput;
                    } else if (readCount == 0 && consumed == 0) {
                        throw new IOException("Decompressing " + extractor.libName + " failed!");
                    } else if (dataCount > 0 && consumed > 0) {
                        // left-shift the not-yet-consumed data
                        System.arraycopy(inputData, consumed, inputData, 0, dataCount);
                    }
                }
                // Both checks run after end of stream: an empty output file or leftover unconsumed
                // input both count as failure.
                if (lib.length() == 0) {
                    throw new IOException(extractor.libName + " extracted with 0 length!");
                }
                if (dataCount > 0) {
                    throw new IOException("Not all data decompressed for " + extractor.libName);
                }
            } finally {
                if (asset != null) {
                    asset.close();
                }
            }
        }

        /**
         * Sets the final state before calling the listener, so a listener that calls isSuccessful
         * sees the new result.
         */
        protected void applyResult(Boolean result) {
            extractor.state = result ? ExtractState.SUCCESSFUL : ExtractState.FAILED;
            if (result) {
                // signal on-disk the validity of the library
                SettingsManager.getInstance().setBoolean("lib_decompress_done_"+extractor.libName, true);
            }
            if (extractor.listener != null) {
                extractor.listener.onExtractionFinished(result);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return runExtraction(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            applyResult(result);
        }
    }
}
