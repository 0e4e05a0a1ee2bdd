package com.opera.android.savedpages;

import com.opera.android.R;
import com.opera.android.utilities.FileUtils;

import java.io.File;

public class SavedPage extends SavedPageEntry {
    private String mURL;

    SavedPage(int id, String uuid, int parent, String title, long time, String url, String path, long size) {
        // A time of zero or less is replaced by the current time.
        super(id, uuid, parent, title, false, time > 0 ? time : System.currentTimeMillis(), path, size);
        mURL = url;
    }

    public String getUrl() {
        return mURL;
    }

    /**
     * Returns a string resource id naming the failure, or the superclass result once the file is
     * renamed; the extension is kept, so /d/old.mht retitled news becomes /d/news.mht.
     */
    @Override
    int setTitle(String title) {
        if (!FileUtils.isValidFileName(title)) {
            return R.string.savedpage_file_name_invalid;
        }

        File oldPath = new File(getFileName());
        String directory = oldPath.getParent();
        String oldFileName = oldPath.getName();
        int extIndex = oldFileName.lastIndexOf(".");

        // Without a parent directory or a dot in the name, no new path can be built.
        if (directory == null || extIndex == -1) {
            return R.string.savedpage_edit_failed;
        }

        String newFileName = directory + File.separator + title + oldFileName.substring(extIndex);
        File newPath = new File(newFileName);
        if (newPath.exists()) {
            return R.string.savedpage_same_name_error;
        }

        if (!oldPath.renameTo(newPath)) {
            return R.string.savedpage_edit_failed;
        }
        // The stored file name changes only after the rename on disk succeeds, so the entry and
        // the file stay in step.
        super.setFileName(newFileName);
        return super.setTitle(title);
    }

    public String getFileURL() {
        return "file://" + getFileName();
    }
}
