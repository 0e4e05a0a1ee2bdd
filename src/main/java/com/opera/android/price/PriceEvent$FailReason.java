package com.opera.android.price;

/**
 * Why a lookup ended in a FAIL event. Set only through fail().
 */
public enum PriceEvent$FailReason {
    EXCEPTION,
    INTERNAL_URL,
    NOT_WHITELISTED,
    NO_PRICE_PROVIDER;
}
