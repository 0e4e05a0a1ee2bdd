/*
 * Stand-in for the MobTech tools library (com.mob), which no registry serves: a marker that keeps a
 * class's name through obfuscation.
 */
package com.mob.tools.proguard;

public interface ClassKeeper {
}
