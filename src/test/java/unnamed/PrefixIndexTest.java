package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class PrefixIndexTest {

    @Test
    public void findsTheKeysThatStartWithThePrefixInKeyOrder() {
        PrefixIndex<String> index = new PrefixIndex<String>();
        index.put("http://b.example/", "b");
        index.put("http://a.example/", "a");
        index.put("http://ab.example/", "ab");
        index.put("https://a.example/", "secure a");
        index.put("http://a.example/", "a again");

        assertEquals(Arrays.asList("a again", "ab"), index.search("http://a"));
        assertEquals(Arrays.asList("secure a"), index.search("https"));
        assertEquals(4, index.search("").size());

        index.remove("http://ab.example/");
        assertEquals(Arrays.asList("a again"), index.search("http://a"));
        index.clear();
        assertEquals(0, index.search("").size());
    }
}
