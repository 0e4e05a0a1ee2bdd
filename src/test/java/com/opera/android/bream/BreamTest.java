package com.opera.android.bream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BreamTest {
    private final Bream.Api api = new Bream().api;

    @Test
    public void favoritesAreInsertedBeforeThePositionOrAtTheEnd() {
        int a = api.createFavorite(-1, api.getEndPosition(-1), "A", "http://a/");
        int c = api.createFavorite(-1, api.getEndPosition(-1), "C", "http://c/");
        int b = api.createFavorite(-1, c, "B", "http://b/");

        assertEquals(a, api.getFirstChild(-1));
        assertEquals(b, api.getNextSibling(a));
        assertEquals(c, api.getNextSibling(b));
        assertEquals(-1, api.getNextSibling(c));
        assertEquals(c, api.getLastChild(-1));
        assertEquals(2, api.getFavoriteOrder(c));
        assertEquals("http://b/", api.getFavoriteUrl(b));
    }

    @Test
    public void movingIntoAFolderAndDeletingTheFolderForgetsItsItems() {
        int a = api.createFavorite(-1, -1, "A", "http://a/");
        int b = api.createFavorite(-1, -1, "B", "http://b/");
        int folder = api.createFolder(api.getNextSibling(a), "");
        assertEquals(folder, api.getNextSibling(a));

        api.moveFavorite(b, folder, -1);
        api.moveFavorite(a, folder, b);
        assertEquals(folder, api.getFirstChild(-1));
        assertEquals(a, api.getFirstChild(folder));
        assertEquals(b, api.getNextSibling(a));

        api.delete(folder);
        assertEquals(-1, api.getFirstChild(-1));
        assertNull(api.getUrl(a));
        assertNull(api.getTitle(b));
    }

    @Test
    public void pushedFavoritesAreToldApartAndUpdated() {
        int own = api.createFavorite(-1, -1, "Own", "http://own/");
        int pushed = api.createPushedFavorite(-1, -1, 7, "Pushed", "http://pushed/", "", new byte[] {1});
        assertFalse(api.isPushedFavorite(own));
        assertTrue(api.isPushedFavorite(pushed));

        api.updateFavorite(pushed, "Renamed", "x", null);
        api.setFavoriteTitle(own, "Mine", null);
        assertEquals("Renamed", api.getTitle(pushed));
        assertEquals("Mine", api.getFavoriteTitle(own));

        api.clear();
        assertEquals(-1, api.getFirstChild(-1));
    }

    @Test
    public void speedDialFarmAddsAUrlOnce() {
        int folder = api.getFolderIndex(-1);
        api.addUrl(folder, "http://farm/");
        api.addUrl(folder, "http://farm/");
        int first = api.getFirstChild(-1);
        assertEquals("http://farm/", api.getUrl(first));
        assertEquals(-1, api.getNextSibling(first));
    }

    @Test
    public void searchHistoryKeepsTheNewestLastWithoutRepeatsAndTellsTheListener() {
        final int[] changes = new int[1];
        api.setSearchHistoryListener(new VMInvokes.SearchHistoryListener() {
            @Override
            public void onHistoryChanged() {
                changes[0]++;
            }
        });
        api.addSearchHistory("cats");
        api.addSearchHistory("dogs");
        api.addSearchHistory("cats");

        int[] ids = api.getSearchHistoryIds();
        assertEquals(2, ids.length);
        assertEquals("dogs", api.getSearchHistoryEntry(ids[0]));
        assertEquals("cats", api.getSearchHistoryEntry(ids[1]));
        assertEquals(3, changes[0]);

        api.clearSearchHistory();
        assertArrayEquals(new int[0], api.getSearchHistoryIds());
        assertEquals(4, changes[0]);
    }

}
