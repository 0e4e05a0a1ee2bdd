package com.bytedance.sdk.openadsdk;

public final class Manifest {
}
