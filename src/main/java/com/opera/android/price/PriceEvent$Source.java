package com.opera.android.price;

/**
 * Backend a provider queries. DRARINO results are reported as ETAO or HUIHUI.
 */
public enum PriceEvent$Source {
    ETAO,
    HUIHUI,
    DRARINO;
}
