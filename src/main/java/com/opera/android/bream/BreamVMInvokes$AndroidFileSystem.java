/*
 * Backs the VM's file system calls with java.io.File, but only fileExists and deleteFile do real
 * work. Each other invoke throws a RuntimeException that names itself, so a VM call to one fails
 * at once instead of returning a made-up value.
 */
package com.opera.android.bream;

import java.io.File;

class BreamVMInvokes$AndroidFileSystem extends VMInvokes.NativeFileSystem {

    @Override
    public int getDrives() {
        throw new RuntimeException("Invoke not implemented: getDrives");
    }

    @Override
    public int openDocument(String path, String filter) {
        throw new RuntimeException("Invoke not implemented: openDocument");
    }

    @Override
    public int getFileChooser(String root, String mimeType, boolean saveMode, int vmId) {
        throw new RuntimeException("Invoke not implemented: getFileChooser");
    }

    @Override
    public long getAvailableSpace(String path) {
        throw new RuntimeException("Invoke not implemented: getAvailableSpace");
    }

    @Override
    public VMInvokes.DirectoryIterator openDirectory(String path, String filter) {
        throw new RuntimeException("Invoke not implemented: openDirectory");
    }

    @Override
    public VMInvokes.NativeFileSystemDrive getDefaultDrive() {
        throw new RuntimeException("Invoke not implemented: getDefaultDrive");
    }

    @Override
    public boolean fileExists(String path) {
        return new File(path).exists();
    }

    @Override
    public boolean deleteFile(String path) {
        File file = new File(path);
        // A path that is already absent counts as deleted; otherwise the result is File.delete's,
        // which is false for a non-empty directory or a denied write.
        return !file.exists() || file.delete();
    }

    @Override
    public boolean createFolder(String path) {
        throw new RuntimeException("Invoke not implemented: createFolder");
    }

    @Override
    public int getPredefinedPathForMimeType(String mimeType) {
         throw new RuntimeException("Invoke not implemented: getPredefinedPathForMimeType");
    }

}
