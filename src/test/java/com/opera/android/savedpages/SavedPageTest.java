package com.opera.android.savedpages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.opera.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SavedPageTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private SavedPage savedPage(String fileName) throws IOException {
        File file = dir.newFile(fileName);
        FileOutputStream out = new FileOutputStream(file);
        out.write("<html></html>".getBytes("UTF-8"));
        out.close();
        return new SavedPage(1, SavedPageEntry.createUUID(), -1, "News", 0, "http://127.0.0.1/news",
                file.getPath(), file.length());
    }

    @Test
    public void renamingMovesTheArchiveAndKeepsItsExtension() throws IOException {
        SavedPage page = savedPage("News.mht");

        page.setTitle("Later");

        File renamed = new File(dir.getRoot(), "Later.mht");
        assertTrue(renamed.exists());
        assertFalse(new File(dir.getRoot(), "News.mht").exists());
        assertEquals(renamed.getPath(), page.getFileName());
        assertEquals("Later", page.getTitle());
        assertEquals("file://" + renamed.getPath(), page.getFileURL());
    }

    @Test
    public void aTakenOrInvalidNameIsRefusedAndTheFileStays() throws IOException {
        SavedPage page = savedPage("News.mht");
        dir.newFile("Taken.mht");

        assertEquals(R.string.savedpage_same_name_error, page.setTitle("Taken"));
        assertEquals(R.string.savedpage_file_name_invalid, page.setTitle("a/b"));
        assertEquals("News", page.getTitle());
        assertTrue(new File(page.getFileName()).exists());
    }

    @Test
    public void aFolderListsSubfoldersFirstAndEachNewestFirst() throws IOException {
        SavedPageFolder root = new SavedPageFolder(7, SavedPageEntry.createUUID(), "Saved", 0);
        SavedPage older = savedPage("Older.mht");
        SavedPage newer = new SavedPage(2, SavedPageEntry.createUUID(), -1, "Newer", 0,
                "http://127.0.0.1/newer", dir.newFile("Newer.mht").getPath(), 0);
        SavedPageFolder folder = new SavedPageFolder(3, SavedPageEntry.createUUID(), "Trips", 0);

        assertTrue(root.add(older));
        assertTrue(root.add(folder));
        assertTrue(root.add(newer));
        assertFalse(root.add(newer));

        List<SavedPageEntry> entries = root.getSubEntries();
        assertEquals(3, entries.size());
        assertEquals(folder, entries.get(0));
        assertEquals(newer, entries.get(1));
        assertEquals(older, entries.get(2));
        assertEquals(7, newer.getParent());

        assertTrue(root.remove(newer));
        assertFalse(root.remove(newer));
        assertEquals(2, root.size());
    }
}
