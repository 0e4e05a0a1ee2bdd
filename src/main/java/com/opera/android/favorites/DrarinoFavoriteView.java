package com.opera.android.favorites;

/**
 * Holds no members; the helper and animator-target classes named after it do the drawing.
 */
public interface DrarinoFavoriteView {

}
