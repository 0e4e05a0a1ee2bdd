/*
 * Has no fields or behavior; an instance carries nothing but its type.
 */
package com.opera.android;

public class ToggleFavoriteStatViewRequest {
    public ToggleFavoriteStatViewRequest() {
    }
}
