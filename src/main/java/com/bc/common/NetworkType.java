package com.bc.common;

/**
 * The kind of network the device is on, as Device.getNetworkType reports it.
 */
public enum NetworkType {
    NETWORK_NO,
    NETWORK_WIFI,
    NETWORK_2G,
    NETWORK_3G,
    NETWORK_4G,
    NETWORK_UNKNOWN
}
