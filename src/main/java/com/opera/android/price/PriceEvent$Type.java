package com.opera.android.price;

/**
 * Kind of PriceEvent. It decides which fields are set.
 */
public enum PriceEvent$Type {
    FAIL,
    IN_PROGRESS,
    CLEAR_DATA,
    SUCCESS;
}
