package com.qq.e;

/**
 * Holds no members. The permission names are in Manifest$permission.
 */
public final class Manifest {
}
