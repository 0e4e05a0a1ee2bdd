package com.opera.android.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FileTypeCheckerTest {

    @Test
    public void kindAndMimeTypeFollowTheExtension() {
        int song = FileTypeChecker.getFileType("/sdcard/Music/Song.MP3").fileType;
        assertTrue(FileTypeChecker.isAudio(song));
        assertFalse(FileTypeChecker.isVideo(song));
        assertTrue(FileTypeChecker.isVideo(FileTypeChecker.getFileType("clip.mkv").fileType));
        assertTrue(FileTypeChecker.isApk(FileTypeChecker.getFileType("http://h/app.apk?x=1").fileType));
        assertEquals("image/png", FileTypeChecker.getMimeType("a.png"));
        assertNull(FileTypeChecker.getFileType("archive.xyz"));
        assertFalse(FileTypeChecker.isKnownFileType("README"));
    }
}
