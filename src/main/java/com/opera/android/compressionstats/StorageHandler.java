/*
 * Persists CompressionStatsManager counters and per-site SiteStats to a private app file named
 * compression_stats, in a fixed binary layout: a version byte, eight longs, a site count, then a
 * UTF host and four longs per site. save writes the layout and load reads it back field for field
 * in the same order, so any change to one side must be mirrored in the other. load writes straight
 * into the manager's fields and replaces its site map.
 */
package com.opera.android.compressionstats;

import android.content.Context;

import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.SystemUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

class StorageHandler {
    /**
     * Reads into locals first and copies them to the manager only after the whole file has parsed,
     * so a failure midway never leaves a partial mix of counters. On IOException, including a
     * missing file, only the site map is reset to empty and false is returned. The eight counters
     * keep their previous values.
     */
    static boolean load(CompressionStatsManager compressionStatsManager) {
        Context applicationContext = SystemUtil.getApplicationContext();
        DataInputStream dataInputStream = null;
        Map hashMap = new HashMap();
        long mobileOriginalSession = 0;
        long mobileCompressedSession = 0;
        long eventOriginalBytes = 0;
        long eventCompressedBytes = 0;
        long mobileOriginalWindow = 0;
        long mobileCompressedWindow = 0;
        long originalBytes = 0;
        long compressedBytes = 0;
        try {
            dataInputStream = new DataInputStream(new BufferedInputStream(applicationContext.openFileInput("compression_stats")));
            // Only format version 1 is understood; anything else loads as empty stats
            if (dataInputStream.readByte() == (byte) 1) {
                compressedBytes = dataInputStream.readLong();
                originalBytes = dataInputStream.readLong();
                mobileCompressedWindow = dataInputStream.readLong();
                mobileOriginalWindow = dataInputStream.readLong();
                eventCompressedBytes = dataInputStream.readLong();
                eventOriginalBytes = dataInputStream.readLong();
                mobileCompressedSession = dataInputStream.readLong();
                mobileOriginalSession = dataInputStream.readLong();
                int siteCount = dataInputStream.readInt();
                int i = 0;
                // A host that appears twice keeps only its later record, since put replaces the
                // map entry. A negative count reads no sites.
                while (i < siteCount) {
                    String host = dataInputStream.readUTF();
                    long totalCompressed = dataInputStream.readLong();
                    long totalUncompressed = dataInputStream.readLong();
                    long monthCompressed = dataInputStream.readLong();
                    long monthUncompressed = dataInputStream.readLong();
                    hashMap.put(host, new SiteStats(host, totalCompressed, totalUncompressed, monthCompressed, monthUncompressed));
                    i++;
                }
            }
        } catch (IOException e) {
            compressionStatsManager.siteStats = new HashMap();
            return false;
        } finally {
            IOUtils.closeQuietly(dataInputStream);
        }
        // Also reached when the version check fails, in which case true is returned along with the
        // zeroed values.
        compressionStatsManager.siteStats = hashMap;
        compressionStatsManager.compressedBytes = compressedBytes;
        compressionStatsManager.originalBytes = originalBytes;
        compressionStatsManager.mobileCompressedWindow = mobileCompressedWindow;
        compressionStatsManager.mobileOriginalWindow = mobileOriginalWindow;
        compressionStatsManager.eventCompressedBytes = eventCompressedBytes;
        compressionStatsManager.eventOriginalBytes = eventOriginalBytes;
        compressionStatsManager.mobileCompressedSession = mobileCompressedSession;
        compressionStatsManager.mobileOriginalSession = mobileOriginalSession;
        return true;
    }

    /**
     * Writes at most maxSites sites. When the manager holds more, the list comes from the
     * singleton's getSortedSites, ranked by criteria over all-time totals. Otherwise every site in
     * the map is written in its iteration order. Returns false on any IOException, and the file
     * may then hold only part of a record set.
     */
    static boolean save(CompressionStatsManager compressionStatsManager, int maxSites, CompressionStatsManager.Criteria criteria) {
        Context applicationContext = SystemUtil.getApplicationContext();
        Collection values = compressionStatsManager.getSiteCount() > maxSites ? CompressionStatsManager.getInstance().getSortedSites(criteria, CompressionStatsManager.Aggregation.TOTAL, maxSites) : compressionStatsManager.getSiteStatsMap().values();
        DataOutputStream dataOutputStream = null;
        try {
            // Mode 0 is Context.MODE_PRIVATE, which replaces any existing file rather than
            // appending to it.
            dataOutputStream = new DataOutputStream(new BufferedOutputStream(applicationContext.openFileOutput("compression_stats", 0)));
            dataOutputStream.writeByte(1);
            dataOutputStream.writeLong(compressionStatsManager.compressedBytes);
            dataOutputStream.writeLong(compressionStatsManager.originalBytes);
            dataOutputStream.writeLong(compressionStatsManager.mobileCompressedWindow);
            dataOutputStream.writeLong(compressionStatsManager.mobileOriginalWindow);
            dataOutputStream.writeLong(compressionStatsManager.eventCompressedBytes);
            dataOutputStream.writeLong(compressionStatsManager.eventOriginalBytes);
            dataOutputStream.writeLong(compressionStatsManager.mobileCompressedSession);
            dataOutputStream.writeLong(compressionStatsManager.mobileOriginalSession);
            // The count must equal the number of records that follow, since load loops exactly
            // that many times.
            dataOutputStream.writeInt(values.size());
            for (SiteStats siteStats : (Collection<SiteStats>) values) {
                dataOutputStream.writeUTF(siteStats.getHost());
                dataOutputStream.writeLong(siteStats.getCompressed(CompressionStatsManager.Aggregation.TOTAL));
                dataOutputStream.writeLong(siteStats.getUncompressed(CompressionStatsManager.Aggregation.TOTAL));
                // Month counts are saved alongside the totals so both aggregations survive a
                // reload.
                dataOutputStream.writeLong(siteStats.getCompressed(CompressionStatsManager.Aggregation.MONTH));
                dataOutputStream.writeLong(siteStats.getUncompressed(CompressionStatsManager.Aggregation.MONTH));
            }
            dataOutputStream.flush();
        } catch (IOException e) {
            return false;
        } finally {
            IOUtils.closeQuietly(dataOutputStream);
        }
        return true;
    }
}
