package com.bc.player.core;

/**
 * Has no members; the listener interfaces are separate types named with its prefix.
 */
public final class PlayCallback {
}
