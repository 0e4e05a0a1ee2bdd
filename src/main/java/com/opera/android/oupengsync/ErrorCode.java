/*
 * Empty interface declaring no constants or methods.
 */
package com.opera.android.oupengsync;

interface ErrorCode {
}
