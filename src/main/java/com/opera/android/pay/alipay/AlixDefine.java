/*
 * Empty package-private final class; it declares no members at all.
 */
package com.opera.android.pay.alipay;

final class AlixDefine {
}
