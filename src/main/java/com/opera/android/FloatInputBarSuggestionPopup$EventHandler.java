/*
 * Subscriber for soft keyboard visibility events that records a changed state on the popup and has
 * it show or hide its floating input bar.
 */
package com.opera.android;

class FloatInputBarSuggestionPopup$EventHandler {
    final FloatInputBarSuggestionPopup popup;

    public void onSoftKeyboardVisibility(
            SuggestionSoftKeyboardVisibilityEvent event) {
        if (popup.keyboardVisible != event.visible) {
            popup.keyboardVisible = event.visible;
            popup.showWithAnimation();
        }
    }

    FloatInputBarSuggestionPopup$EventHandler(
            FloatInputBarSuggestionPopup floatInputBarSuggestionPopup) {
        popup = floatInputBarSuggestionPopup;
    }
}
