package com.opera.android.oupengsync;

/**
 * This class has no fields or methods.
 */
class XMLRequest$1 {
}
