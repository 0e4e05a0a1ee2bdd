/*
 * Holds the state of one download (source, target path, sizes, times, status, HTTP validators and
 * per-thread part sizes) and converts it to and from two persisted forms. writeToParcel and the
 * Parcel constructor must read and write fields in the same order. toJson and fromJson use named
 * keys, where each key is optional on read. The unique id is derived from the URL and start time
 * when a new item is built, or when JSON lacks one. setThreadNum keeps the part-size array in step
 * with the thread count, and the Parcel and JSON code both rely on that.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.opera.android.settings.SettingsManager;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadItem2 implements Parcelable {

    /**
     * Shared zero-length array, so partSizes is never null and getDownloadedSize sums to 0 for
     * single-thread items.
     */
    private static final long[] EMPTY_LONG_ARRAY = new long[0];

    /**
     * Set from computeUniqueId at construction, or restored unchanged from a Parcel or JSON.
     */
    private int uniqueId;
    private long startTime;
    private long endTime;
    private long totalSize;
    private long progress;

    // Default status is 'not started'
    private DownloadTask.Status state = DownloadTask.Status.NOT_START;
    private boolean filenameDetermined;
    private boolean filenameDeterminedByUser;

    private String url;
    private String path;
    private String referrer;
    private String userAgent;
    private String etag;
    private String lastModified;
    private String mimeType;

    // multi-thread download related members
    private int threadNum;
    /**
     * Its length equals threadNum when threadNum > 1, and it is empty otherwise; setThreadNum, the
     * Parcel constructor and reset keep this true.
     */
    private long[] partSizes = EMPTY_LONG_ARRAY;
    /**
     * Added to the part sizes only when fromJson computes progress; getDownloadedSize leaves it
     * out.
     */
    private long multiThreadStartPosition;

    private String tag;

    /**
     * Set only by markFailStatRecorded and not cleared by reset; it survives both Parcel and JSON
     * round trips.
     */
    private boolean failStatRecorded;

    private DownloadItem2() {
    }

    /**
     * Stores the item under the download directory, named after contentDisposition.
     */
    DownloadItem2(String url, String referrer, String contentDisposition,
            String userAgent, long contentLength) {
        this(url, referrer, contentDisposition, userAgent, contentLength,
                SettingsManager.getInstance().getDownloadPath() +
                File.separator + fileNameOf(contentDisposition));
    }

    /**
     * Keeps only the last path component, so "a/b/report.pdf" yields "report.pdf". "." becomes "_"
     * and ".." becomes "__", which keeps the result from naming the current or parent directory.
     */
    private static String fileNameOf(String name) {
        if (name == null) {
            return null;
        }
        String base = new File(name).getName();
        if (base.equals(".") || base.equals("..")) {
            return base.replace('.', '_');
        }
        return base;
    }

    DownloadItem2(String url, String referrer, String contentDisposition,
            boolean isFilenameDeterminedByUser, String userAgent,
            long contentLength) {
        this(url, referrer, contentDisposition, userAgent, contentLength);
        // Assigned after delegation because the delegated constructor leaves the flag false.
        filenameDeterminedByUser = isFilenameDeterminedByUser;
    }

    public DownloadItem2(String url, String filepath) {
        // Referrer, user agent and disposition are null and the size is 0 (unknown). The caller's
        // path counts as user-chosen.
        this(url, null, null, null, 0, filepath);
        filenameDeterminedByUser = true;
    }

    private DownloadItem2(String url, String referrer, String contentDisposition,
            String userAgent, long contentLength, String filepath) {
        this.url = url;
        TextUtils.isEmpty(contentDisposition);
        this.path = filepath;
        startTime = System.currentTimeMillis();
        totalSize = contentLength;
        this.referrer = referrer;
        this.userAgent = userAgent;

        // Must run after url and startTime are assigned, because the id hashes both of them.
        uniqueId = computeUniqueId();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here is a contract with the Parcel constructor; adding or moving a field
        // means changing both.
        dest.writeInt(uniqueId);
        // Stored as an ordinal, so reordering the Status constants changes how saved parcels are
        // read back.
        dest.writeInt(state.ordinal());
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeLong(totalSize);
        dest.writeInt(filenameDetermined ? 1 : 0);
        dest.writeInt(filenameDeterminedByUser ? 1 : 0);
        // Null strings are written as "", so after a Parcel round trip they come back as empty
        // strings, not null.
        dest.writeString(path != null ? path : "");
        dest.writeString(url != null ? url : "");
        dest.writeString(referrer != null ? referrer : "");
        dest.writeString(userAgent != null ? userAgent : "");
        dest.writeString(etag != null ? etag : "");
        dest.writeString(lastModified != null ? lastModified : "");
        dest.writeString(mimeType != null ? mimeType : "");
        dest.writeInt(threadNum);
        // Part sizes are written only for multi-thread items. The reader then reads exactly
        // threadNum longs, so this relies on partSizes.length == threadNum.
        if (threadNum > 1) {
            for (long partSize : partSizes) {
                dest.writeLong(partSize);
            }
        }
        dest.writeLong(multiThreadStartPosition);
        dest.writeString(tag != null ? tag : "");
        dest.writeInt(failStatRecorded ? 1 : 0);
    }

    public static final Parcelable.Creator<DownloadItem2> CREATOR =
            new Parcelable.Creator<DownloadItem2>() {

                @Override
                public DownloadItem2 createFromParcel(Parcel source) {
                    return new DownloadItem2(source);
                }

                @Override
                public DownloadItem2[] newArray(int size) {
                    return new DownloadItem2[size];
                }
            };

    private DownloadItem2(Parcel parcel) {
        uniqueId = parcel.readInt();
        // Indexes values() with the stored ordinal; an ordinal outside the enum's range throws
        // ArrayIndexOutOfBoundsException.
        state = DownloadTask.Status.values()[parcel.readInt()];
        startTime = parcel.readLong();
        endTime = parcel.readLong();
        totalSize = parcel.readLong();
        filenameDetermined = parcel.readInt() != 0;
        filenameDeterminedByUser = parcel.readInt() != 0;
        path = parcel.readString();
        url = parcel.readString();
        referrer = parcel.readString();
        userAgent = parcel.readString();
        etag = parcel.readString();
        lastModified = parcel.readString();
        mimeType = parcel.readString();
        threadNum = parcel.readInt();
        // For threadNum of 1 or less, partSizes keeps the empty default, matching what
        // writeToParcel skipped.
        if (threadNum > 1) {
            partSizes = new long[threadNum];
            for (int i = 0; i < threadNum; ++i) {
                partSizes[i] = parcel.readLong();
            }
        }
        multiThreadStartPosition = parcel.readLong();
        tag = parcel.readString();
        failStatRecorded = parcel.readInt() != 0;
    }

    public DownloadTask.Status getState() {
        return state;
    }

    void setTag(String tag) {
        this.tag = tag;
    }

    void setState(DownloadTask.Status state) {
        this.state = state;
    }

    public int getUniqueId() {
        return uniqueId;
    }

    /**
     * Only fromJson sets this, as a percentage from 0 to 100; it is otherwise 0.
     */
    long getProgress() {
        return progress;
    }

    long getStartTime() {
        return startTime;
    }

    long getEndTime() {
        return endTime;
    }

    void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    long getTotalSize() {
        return totalSize;
    }

    void setTotalSize(final long totalSize) {
        this.totalSize = totalSize;
    }

    public String getUrl() {
        return url;
    }

    void setPath(String path) {
        this.path = path;
    }

    String getPath() {
        return path;
    }

    boolean isFilenameDeterminedByUser() {
        return filenameDeterminedByUser;
    }

    boolean isFilenameDetermined() {
        return filenameDetermined;
    }

    void setFilenameDetermined(boolean filenameDetermined) {
        this.filenameDetermined = filenameDetermined;
    }

    String getReferrer() {
        return referrer;
    }

    String getUserAgent() {
        return userAgent;
    }

    String getEtag() {
        return etag;
    }

    void setEtag(String etag) {
        this.etag = etag;
    }

    String getLastModified() {
        return lastModified;
    }

    void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }

    /**
     * Allocates a fresh zeroed array, discarding earlier part sizes. A threadNum of 0, 1 or a
     * negative value gives the empty array.
     */
    void setThreadNum(int threadNum) {
        this.threadNum = threadNum;
        this.partSizes = threadNum > 1 ? new long[threadNum] :
                EMPTY_LONG_ARRAY;
    }

    int getThreadNum() {
        return threadNum;
    }

    /**
     * Sums bytes over all parts, e.g. parts {100, 250} give 350. multiThreadStartPosition is not
     * included.
     */
    long getDownloadedSize() {
        long size = 0;
        for (long partSize : partSizes) {
            size += partSize;
        }
        return size;
    }

    /**
     * part must be in 0..threadNum-1 after setThreadNum(threadNum > 1); otherwise the array index
     * throws.
     */
    void setPartSize(int part, long size) {
        partSizes[part] = size;
    }

    /**
     * Returns the live array, so writes into it change this item.
     */
    long[] getPartSizes() {
        return partSizes;
    }

    void setMultiThreadStartPosition(long multiThreadStartPosition) {
        this.multiThreadStartPosition = multiThreadStartPosition;
    }

    long getMultiThreadStartPosition() {
        return multiThreadStartPosition;
    }

    void markFailStatRecorded() {
        failStatRecorded = true;
    }

    boolean isFailStatRecorded() {
        return failStatRecorded;
    }

    /**
     * JSONObject.put with a null value removes the key, so null fields are absent from the output.
     * That matches fromJson's isNull checks.
     */
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("end", endTime);
            obj.put("path", path);
            obj.put("referrer", referrer);
            obj.put("start", startTime);
            obj.put("total", totalSize);
            obj.put("url", url);
            obj.put("userAgent", userAgent);
            obj.put("etag", etag);
            obj.put("lastModified", lastModified);
            // Stored inverted under a "not determined" key; fromJson negates it back.
            obj.put("filenameNotDetermined", !filenameDetermined);
            obj.put("filenameDeterminedByUser", filenameDeterminedByUser);
            // The state is written in mapped form with a separate paused flag, and fromJson needs
            // both to rebuild the Status.
            obj.put("state", DownloadStateMapper.toNativeState(state));
            obj.put("paused", state == DownloadTask.Status.PAUSED);
            obj.put("mimetype", mimeType);
            obj.put("uniqueId", uniqueId);
            obj.put("threadNum", threadNum);
            // Multi-thread keys appear only for more than one thread, so fromJson finds no part
            // sizes for single-thread items.
            if (threadNum > 1) {
                obj.put("multiThreadDownloadStartPosition",
                        multiThreadStartPosition);
                JSONArray downloadedSizes = new JSONArray();
                for (long s : partSizes) {
                    downloadedSizes.put(s);
                }
                obj.put("multiThreadDownloadedSizes", downloadedSizes);
            }
            obj.put("tag", tag);
            // Written only when true; an absent key reads back as the default false.
            if (failStatRecorded) {
                obj.put("failStatRecorded", true);
            }
        } catch (JSONException e) {
        }
        return obj;
    }

    /**
     * Each key is optional: isNull is true for an absent key or JSON null, and the field then
     * keeps its default. Any value of the wrong type raises JSONException, and the method then
     * returns null.
     */
    public static DownloadItem2 fromJson(final JSONObject obj) {
        DownloadItem2 item = new DownloadItem2();
        try {
            if (!obj.isNull("end")) {
                item.endTime = obj.getLong("end");
            }
            // total is read before path because the progress computed under path divides by it.
            if (!obj.isNull("total")) {
                item.totalSize = obj.getLong("total");
            }
            if (!obj.isNull("path")) {
                item.path = obj.getString("path");
                // The guard avoids dividing by zero. Progress is the on-disk file length as a
                // percentage: a 250-byte file with a total of 1000 gives 25.
                if (item.totalSize > 0) {
                    item.progress = new File(item.path).length() * 100 /
                            item.totalSize;
                }
            }
            if (!obj.isNull("referrer")) {
                item.referrer = obj.getString("referrer");
            }
            if (!obj.isNull("start")) {
                item.startTime = obj.getLong("start");
            }
            if (!obj.isNull("url")) {
                item.url = obj.getString("url");
            }
            if (!obj.isNull("userAgent")) {
                item.userAgent = obj.getString("userAgent");
            }
            if (!obj.isNull("etag")) {
                item.etag = obj.getString("etag");
            }
            if (!obj.isNull("lastModified")) {
                item.lastModified = obj.getString("lastModified");
            }
            if (!obj.isNull("filenameNotDetermined")) {
                item.filenameDetermined = !obj.getBoolean("filenameNotDetermined");
            }
            if (!obj.isNull("filenameDeterminedByUser")) {
                item.filenameDeterminedByUser = obj
                        .getBoolean("filenameDeterminedByUser");
            }
            // Both keys are needed; if either is missing, state stays NOT_START.
            if (!obj.isNull("state") && !obj.isNull("paused")) {
                item.state = DownloadStateMapper.fromNativeState(
                        obj.getInt("state"), obj.getBoolean("paused"));
            }
            if (!obj.isNull("mimetype")) {
                item.mimeType = obj.getString("mimetype");
            }
            if (!obj.isNull("uniqueId")) {
                item.uniqueId = obj.getInt("uniqueId");
            } else {
                // url and startTime have already been read above, so the fallback id matches what
                // the constructor would compute for them.
                item.uniqueId = item.computeUniqueId();
            }
            if (!obj.isNull("threadNum")) {
                item.threadNum = obj.getInt("threadNum");
                if (!obj.isNull("multiThreadDownloadStartPosition") &&
                        !obj.isNull("multiThreadDownloadedSizes")) {
                    item.multiThreadStartPosition =
                            obj.getLong("multiThreadDownloadStartPosition");
                    // Progress counts the start offset plus every part. Start 0 with parts 300 and
                    // 200 against a total of 1000 gives 500 * 100 / 1000 = 50, capped at 100.
                    long downloadedSize = item.multiThreadStartPosition;
                    JSONArray downloadedSizes = obj
                            .getJSONArray("multiThreadDownloadedSizes");
                    // The array is sized by threadNum, not by the JSON array length.
                    item.partSizes = new long[item.threadNum];
                    for (int i = 0; i < downloadedSizes.length(); ++i) {
                        item.partSizes[i] = downloadedSizes.getLong(i);
                        downloadedSize += item.partSizes[i];
                    }
                    item.progress = Math.min(downloadedSize * 100 /
                            item.totalSize, 100);
                }
            }
            if (!obj.isNull("tag")) {
                item.tag = obj.getString("tag");
            }
            if (!obj.isNull("failStatRecorded")) {
                item.failStatRecorded = obj.getBoolean("failStatRecorded");
            }
            return item;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Clears size, progress and multi-thread state; url, path, id, times and flags are kept.
     * threadNum -1 with the empty array keeps the length invariant.
     */
    void reset() {
        totalSize = progress = 0;
        threadNum = -1;
        partSizes = EMPTY_LONG_ARRAY;
        multiThreadStartPosition = 0;
    }

    /**
     * Hashes the URL concatenated with the start time in decimal, e.g. url "u" and startTime 1000
     * hash "u1000".
     */
    private int computeUniqueId() {
        return (url + startTime).hashCode();
    }
}
