package com.opera.android;

/**
 * Declares no fields or methods.
 */
class DraggableView$1
{

}
