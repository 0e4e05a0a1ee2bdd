package com.opera.android.urlplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BenchmarkRunTest {

    @Test
    public void aRunVisitsEverySiteOnceAndReportsOneResultEach() throws Exception {
        BenchmarkDefinition definition = new BenchmarkDefinition("{\"id\":\"b\",\"runs\":1,\"sites\":["
                + "{\"id\":\"one\",\"url\":\"http://127.0.0.1/1\"},{\"id\":\"two\",\"url\":\"http://127.0.0.1/2\"}]}");
        BenchmarkRun run = new BenchmarkRun(definition);
        try {
            run.addResult(new BenchmarkRun.SiteResult(definition.siteIterator().next()));
            fail("a result before the first site");
        } catch (IllegalStateException expected) {
        }
        BenchmarkDefinition.Site first = run.nextSite();
        BenchmarkRun.SiteResult result = new BenchmarkRun.SiteResult(first);
        result.markLoadBegin(1000);
        result.markLoadEnd(1350);
        assertEquals("loaded in 350 ms", result.toString());
        run.addResult(result);
        try {
            run.addResult(new BenchmarkRun.SiteResult(first));
            fail("a second result for one site");
        } catch (IllegalArgumentException expected) {
        }
        assertTrue(run.hasNext());
        BenchmarkRun.SiteResult timedOut = new BenchmarkRun.SiteResult(run.nextSite());
        timedOut.markLoadBegin(2000);
        timedOut.markTimeout(32000);
        run.addResult(timedOut);
        assertFalse(run.hasNext());

        JSONObject json = run.toJson();
        assertEquals(2, json.getJSONArray("sites").length());
        assertEquals("one", json.getJSONArray("sites").getJSONObject(0).getString("id"));
        assertEquals(32000, json.getJSONArray("sites").getJSONObject(1).getLong("timeout"));
        assertFalse(json.has("errors"));
    }
}
