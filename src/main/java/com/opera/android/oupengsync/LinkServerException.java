/*
 * Checked exception carrying a server code and message in its own fields; the message is not
 * passed to Exception.
 */
package com.opera.android.oupengsync;

class LinkServerException extends Exception {
  final int code;
  final String message;

  LinkServerException(int code, String message) {
    this.code = code;
    this.message = message;
  }
}
