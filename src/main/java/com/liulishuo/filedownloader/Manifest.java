package com.liulishuo.filedownloader;

/**
 * Has no members; the permission name constants are kept in Manifest$permission.
 */
public final class Manifest {
}
