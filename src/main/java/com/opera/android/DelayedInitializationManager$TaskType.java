package com.opera.android;

/**
 * The queue runs higher ordinals first, so entries near the end run before those near the top.
 */
public enum DelayedInitializationManager$TaskType
{
    CreateNativeFonts,
    ScheduleLoadingTopUrls,
    InitStartPageOnlineItem,
    ForceMarketingCenterCheck,
    LoadDrarinoSearchEngines,
    LoadDrarinoSearchHotWords,
    InitStartPageOfflineItem,
    WebViewProxyConfig,
    WebViewAdjustRenderPriority,
    WebViewLoadUserJs,
    InitSpeedDialFarmPage,
    LoadErrorPageLinks,
    UploadClientInfo,
    CreateThumbnailDiskCache,
    StartIntent,
    PluginCheckUpdate,
    InitOperaFunctionMenu
}
