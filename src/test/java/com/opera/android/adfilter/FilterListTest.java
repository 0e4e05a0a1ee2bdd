package com.opera.android.adfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilterListTest {
    private static final int ALL = Filter.getTypeMask("all");
    private static final int SCRIPT = Filter.getTypeMask("script");
    private static final int IMAGE = Filter.getTypeMask("image");

    private static FilterList parse(String rules) {
        return new FilterList(new ByteArrayInputStream(rules.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void blockRulesMatchTheirHostAndExceptionsWin() {
        FilterList list = parse("ads.example.com^\n"
                + "@@ads.example.com/allowed\n"
                + "\n"
                + "tracker.example.com/pixel\n");
        assertTrue(list.matches("http://ads.example.com/banner.js", ALL, "", true));
        assertFalse(list.matches("http://ads.example.com/allowed/x.js", ALL, "", true));
        assertTrue(list.matches("http://tracker.example.com/pixel.gif", ALL, "", true));
        assertFalse(list.matches("http://tracker.example.com/other.gif", ALL, "", true));
        assertFalse(list.matches("http://news.example.com/ads.example.com", ALL, "", true));
    }

    @Test
    public void typePartyAndDomainOptionsNarrowARule() {
        FilterList list = parse("cdn.example.com/ad$script,third-party,domain=news.com\n"
                + "img.example.com/ad$~image,domain=~shop.com\n");
        assertTrue(list.matches("http://cdn.example.com/ad.js", SCRIPT, "news.com", true));
        assertTrue(list.matches("http://cdn.example.com/ad.js", SCRIPT, "www.news.com", true));
        assertFalse(list.matches("http://cdn.example.com/ad.js", IMAGE, "news.com", true));
        assertFalse(list.matches("http://cdn.example.com/ad.js", SCRIPT, "news.com", false));
        assertFalse(list.matches("http://cdn.example.com/ad.js", SCRIPT, "other.com", true));
        assertFalse(list.matches("http://img.example.com/ad.png", IMAGE, "", true));
        assertTrue(list.matches("http://img.example.com/ad.js", SCRIPT, "news.com", true));
        assertFalse(list.matches("http://img.example.com/ad.js", SCRIPT, "m.shop.com", true));
    }

    @Test
    public void elementHidingSelectorsFollowTheirDomains() {
        FilterList list = parse("##.banner\n"
                + "www.news.com,blog.com##.sidebar-ad\n"
                + "~shop.com##.popup\n");
        List selectors = list.getHiddenSelectors("news.com");
        assertTrue(selectors.contains(".sidebar-ad"));
        assertTrue(selectors.contains(".popup"));
        assertEquals(".banner", selectors.get(selectors.size() - 1));
        selectors = list.getHiddenSelectors("shop.com");
        assertFalse(selectors.contains(".popup"));
        assertFalse(selectors.contains(".sidebar-ad"));
    }

    @Test
    public void aRuleMatchesItsQueryAsWritten() {
        FilterList list = parse("ads.example.com/banner?size=big\n");
        assertTrue(list.matches("http://ads.example.com/banner?size=big", ALL, "", true));
    }

    @Test
    public void anExcludedSiteKeepsItsElementsOnItsWwwHost() {
        FilterList list = parse("~shop.com##.popup\n");
        assertFalse(list.getHiddenSelectors("www.shop.com").contains(".popup"));
    }
}
