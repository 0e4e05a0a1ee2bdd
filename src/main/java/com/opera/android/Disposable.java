/*
 * Single-method contract for objects that callers tell to dispose of themselves.
 */
package com.opera.android;

public abstract interface Disposable
{
  public abstract void dispose();
}
