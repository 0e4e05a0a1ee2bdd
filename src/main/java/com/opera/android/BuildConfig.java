package com.opera.android;

public final class BuildConfig
{
}
