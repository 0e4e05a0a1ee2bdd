package com.opera.android.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class FileUtilsTest {

    @Test
    public void textIsWrittenCopiedReadAndTreesDeleted() throws Exception {
        File root = Files.createTempDirectory("fileutils").toFile();
        File source = new File(root, "a.txt");
        assertTrue(FileUtils.writeText("hello \u00e9", source, StandardCharsets.UTF_8));
        File copy = new File(root, "sub/dir/b.txt");
        assertTrue(FileUtils.copyFile(source, copy));
        assertEquals("hello \u00e9", FileUtils.readFile(copy, StandardCharsets.UTF_8));
        assertNull(FileUtils.readFile(new File(root, "missing"), StandardCharsets.UTF_8));
        assertTrue(FileUtils.deleteDirectory(root));
        assertFalse(root.exists());
    }

    @Test
    public void deletingATreeKeepsTheExceptedEntries() throws Exception {
        File root = Files.createTempDirectory("fileutils").toFile();
        FileUtils.writeText("x", new File(FileUtils.ensureDirectory(new File(root, "keep")), "k"));
        FileUtils.writeText("y", new File(FileUtils.ensureDirectory(new File(root, "drop")), "d"));
        assertFalse(FileUtils.deleteDirectory(root.getPath() + "/", new String[] {root.getPath() + "/keep"}));
        assertTrue(new File(root, "keep/k").exists());
        assertFalse(new File(root, "drop").exists());
        FileUtils.deleteDirectory(root);
    }

    @Test
    public void namesAndStreams() {
        assertEquals("file.tar.GZ", FileUtils.getFileName("http://h/p/file.tar.GZ?x=/y#z"));
        assertEquals("gz", FileUtils.getExtension("/p/file.tar.GZ"));
        assertEquals("", FileUtils.getExtension("/p.d/README"));
        assertFalse(FileUtils.isValidFileName("a/b"));
        assertFalse(FileUtils.isValidFileName(".."));
        assertTrue(FileUtils.isValidFileName("My Folder"));
        assertEquals("abc", IOUtils.readString(new ByteArrayInputStream("abc".getBytes(StandardCharsets.UTF_8))));
    }
}
