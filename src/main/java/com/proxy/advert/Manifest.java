package com.proxy.advert;

/**
 * Holds no members; the permission name constants are in Manifest$permission.
 */
public final class Manifest {
}
