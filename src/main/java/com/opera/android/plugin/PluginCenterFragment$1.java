package com.opera.android.plugin;

class PluginCenterFragment$1 {
}
