/*
 * Operation codes stored in LinkData.operation.
 */
package com.opera.android.oupengsync;

public interface LinkConstants {
  int OPERATION_REMOVE = 0;
  int OPERATION_MODIFY = 2;
}
