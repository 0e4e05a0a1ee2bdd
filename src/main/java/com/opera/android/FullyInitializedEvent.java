/*
 * Field-less event type whose meaning lies entirely in being posted.
 */
package com.opera.android;

public class FullyInitializedEvent
{
}
