package com.opera.android.video;

public enum PigHandBack$Taste {LIGHT, NORMAL, HEAVY}
