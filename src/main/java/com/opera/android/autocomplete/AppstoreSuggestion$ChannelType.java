package com.opera.android.autocomplete;

public enum AppstoreSuggestion$ChannelType
{
    APP, READ, APP_ON_SEARCHVIEW, READ_ON_SEARCHVIEW
}
