/*
 * Empty marker class with no fields or behavior of its own.
 */
package com.opera.android.oupengsync;

public class ShowSyncViewEvent {}
