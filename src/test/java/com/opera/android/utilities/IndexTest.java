package com.opera.android.utilities;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class IndexTest {

    @Test
    public void queryFindsItemsByTheStartOfAWordOfTheirKey() {
        Index<String> index = new Index<String>();
        index.add("Example Site", "a");
        index.add("Sample page", "b");
        index.add("example.com news", "c");
        List<Index.Match<String>> matches = index.find("exa");
        assertEquals(2, matches.size());
        assertEquals("a", matches.get(0).getItem());
        assertEquals("c", matches.get(1).getItem());
        assertEquals(0, index.find("ample").size());
        assertEquals(1, index.find("NEWS").size());
        assertEquals(8, index.find("site").get(0).getPosition());
        index.remove("a");
        assertEquals(1, index.search("exa").size());
        index.clear();
        assertEquals(0, index.find("exa").size());
    }
}
