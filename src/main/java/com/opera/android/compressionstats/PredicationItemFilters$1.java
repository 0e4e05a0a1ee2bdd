/*
 * An empty package-private class with no members or behavior.
 */
package com.opera.android.compressionstats;

class PredicationItemFilters$1 {}
