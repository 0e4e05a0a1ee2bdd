/*
 * Empty public final class; it declares no fields, methods or constructors.
 */
package com.opera.android.pay.alipay;

public final class Constant {
}
