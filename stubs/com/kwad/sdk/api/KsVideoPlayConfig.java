/*
 * Stand-in for the Kuaishou ad SDK, which no registry serves: how a rewarded video is
 * played.
 */
package com.kwad.sdk.api;

public class KsVideoPlayConfig {
}
