/*
 * Holds two public int fields named getClass and toString, both starting at 0.
 */
package com.opera.android;

public class JsInterface {
	public int getClass = 0;
	public int toString = 0;
}
