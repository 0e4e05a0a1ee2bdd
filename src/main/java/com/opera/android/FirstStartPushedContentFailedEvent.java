/*
 * Event type with no fields, so posting it conveys only its type.
 */
package com.opera.android;

public class FirstStartPushedContentFailedEvent
{
}
