/*
 * Immutable pair of a pushed page's directory name and index file name.
 */
package com.opera.android.pushedcontent;

class PushedPageHandler$Page {
    final String index;
    final String name;

    PushedPageHandler$Page(String name, String index) {
        this.index = index;
        this.name = name;
    }
}
