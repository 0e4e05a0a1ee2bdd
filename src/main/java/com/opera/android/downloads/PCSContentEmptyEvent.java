/*
 * Holds no fields, so an instance signals only through its type.
 */
package com.opera.android.downloads;

class PCSContentEmptyEvent
{
}
