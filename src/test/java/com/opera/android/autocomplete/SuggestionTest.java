package com.opera.android.autocomplete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.TreeSet;

import org.junit.Test;

public class SuggestionTest {

    /** Names its text and score the way one family of subclasses does. */
    static class Titled extends Suggestion {
        final String url;
        final int score;

        Titled(String url, int score) {
            super(false);
            this.url = url;
            this.score = score;
        }

        @Override
        public Type getType() {
            return Type.HISTORY;
        }

        @Override
        public String getUrl() {
            return url;
        }

        @Override
        public String getTitle() {
            return "title of " + url;
        }

        @Override
        public int getScoreValue() {
            return score;
        }
    }

    /** Names them the way the other family does. */
    static class Texted extends Suggestion {
        Texted() {
            super(true);
        }

        @Override
        public Type getType() {
            return Type.SEARCH_SUGGESTION;
        }

        @Override
        public String getUrl() {
            return "query";
        }

        @Override
        public String getText() {
            return "query text";
        }

        @Override
        public int getScore() {
            return 150;
        }
    }

    @Test
    public void sortedSetOrdersByScoreAndKeepsOneOfEachUrl() {
        TreeSet<Suggestion> set = new TreeSet<Suggestion>();
        set.add(new Titled("a", 10));
        set.add(new Texted());
        set.add(new Titled("b", 300));
        set.add(new Titled("a", 10));
        assertEquals(3, set.size());
        assertEquals("b", set.first().getUrl());
        assertEquals("a", set.last().getUrl());
    }

    @Test
    public void eitherNameOfTextAndScoreAnswers() {
        Suggestion titled = new Titled("a", 10);
        Suggestion texted = new Texted();
        assertEquals("title of a", titled.getText());
        assertEquals(10, titled.getScore());
        assertEquals("query text", texted.getTitle());
        assertEquals(150, texted.getScoreValue());
        assertTrue(texted.isSearch() && texted.isSaved());
        assertFalse(titled.isSearch() || titled.isSaved());
        assertNull(new Suggestion(false) {
            @Override
            public Type getType() {
                return Type.TYPED;
            }

            @Override
            public String getUrl() {
                return "u";
            }
        }.getTitle());
    }
}
