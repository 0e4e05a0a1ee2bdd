/*
 * Holds the outcome of preprocessing a pushed-content config update in one of two shapes. A full
 * update carries the files to fetch, the files to prune, a resource base path and a check
 * interval. An aborted update carries only a connection type and a check interval. Callers tell
 * them apart with isAbortedUpdate; an aborted result returns null from the file and path getters.
 */
package com.opera.android.pushedcontent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Encapsulates the result of preprocessing an OnlineConfig update response.
 */
public class ConfigPreprocessResult {

    private final List<String> mPruneFileNames;
    private final Set<String> mMissingFileNames;
    private String mResourcePath;
    private final long mCheckIntervalInMilliseconds;
    private final String mConnectionType;

    public ConfigPreprocessResult(DrarinoPushedContentManager.PushedContentType pushedContentType, long checkIntervalInMilliseconds, 
                                  String resourcePath, Set<String> missingFileNames, List<String> pruneFileNames) {
        // Both collections are copied, so later changes to the caller's list or set do not reach
        // this result; a null argument throws NullPointerException here.
        mPruneFileNames = new ArrayList<String>(pruneFileNames);
        mMissingFileNames = new HashSet<String> ();
        mMissingFileNames.addAll(missingFileNames);
        mResourcePath = resourcePath;
        mCheckIntervalInMilliseconds = checkIntervalInMilliseconds;
        mConnectionType = null;
    }

    public ConfigPreprocessResult(DrarinoPushedContentManager.PushedContentType pushedContentType, String connectionType, 
                                  long checkIntervalInMilliseconds) {
        // The file collections stay null, so callers must check isAbortedUpdate before reading
        // them.
        mConnectionType = connectionType;
        mCheckIntervalInMilliseconds = checkIntervalInMilliseconds;
        mPruneFileNames = null;
        mMissingFileNames = null;
        mResourcePath = null;
    }

    public long getMinimumCheckInterval() {
        return mCheckIntervalInMilliseconds;
    }

    public Set<String> getMissingFileNames() {
        checkFullUpdate();
        return mMissingFileNames;
    }

    public List<String> getPruneFileNames() {
        checkFullUpdate();
        return mPruneFileNames;
    }

    public String getResourceBasePath() {
        checkFullUpdate();
        return mResourcePath;
    }

    public void setResourceBasePath(String basePath) {
        checkFullUpdate();
        mResourcePath = basePath;
    }

    private void checkFullUpdate() {
    }

    /**
     * Only the second constructor, given a non-null connection type, produces true.
     */
    public boolean isAbortedUpdate() {
        return (mConnectionType != null);
    }

    public String getConnectionType() {
        return mConnectionType;
    }
}
