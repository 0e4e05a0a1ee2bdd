/*
 * Stand-in for the Pangle (bytedance) ad SDK, which no registry serves: its constants.
 */
package com.bytedance.sdk.openadsdk;

public interface TTAdConstant {
    enum RitScenes {
        CUSTOMIZE_SCENES
    }
}
