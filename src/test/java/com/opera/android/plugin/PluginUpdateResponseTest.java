package com.opera.android.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginUpdateResponseTest {

    @Test
    public void serverAnswerKeepsEachReadableEntryAndDropsTheRest() {
        PluginUpdateChecker.Response response = PluginUpdateChecker.Response.parse(
                "{\"plugins\":["
                + "{\"package_name\":\"com.opera.spx.runtime\",\"zh_name\":\"Games\",\"url\":\"http://127.0.0.1/r.apk\","
                + "\"file_size\":1024,\"silent_download\":true,\"entry_text\":\"Play\",\"entry_url\":\"http://127.0.0.1/\","
                + "\"updated_at\":\"2026-01-02\"},"
                + "{\"package_name\":\"bad.size\",\"file_size\":\"many\"}]}");
        assertEquals(1, response.plugins.size());
        PluginInfo info = response.plugins.get(0);
        assertEquals("com.opera.spx.runtime", info.getPackageName());
        assertEquals("http://127.0.0.1/r.apk", info.getUrl());
        assertTrue(info.isSilentDownload());
        assertFalse(info.isHidden());

        assertNull(PluginUpdateChecker.Response.parse("{\"error\":1}"));
        assertNull(PluginUpdateChecker.Response.parse("not json"));
    }

    @Test
    public void cachedInfoReadsBackAsWritten() throws Exception {
        PluginInfo info = PluginInfo.fromJson(new JSONObject(
                "{\"package_name\":\"p\",\"url\":\"u\",\"hidden\":true,\"file_size\":0,\"updated_at\":\"t\"}"));
        PluginInfo again = PluginInfo.fromJson(new JSONObject(info.toJson().toString()));
        assertEquals("p", again.getPackageName());
        assertEquals("u", again.getUrl());
        assertEquals("t", again.getUpdatedAt());
        assertTrue(again.isHidden());
        assertFalse(info.toJson().has("file_size"));
        assertNull(again.getEntryText());
    }
}
