/*
 * Empty package-private class with no members or behavior.
 */
package com.opera.android;

class FloatInputBarSuggestionPopup$1
{

}
