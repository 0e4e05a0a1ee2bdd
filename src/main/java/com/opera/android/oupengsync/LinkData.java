package com.opera.android.oupengsync;

/**
 * A piece of data item, used to describe local changes as well as remote changes
 */
class LinkData {
  int handlerType;
  int operation;
  /**
   * May be null when the item index is negative.
   */
  String name;
  int flags;
}
