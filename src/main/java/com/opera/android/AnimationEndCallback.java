/*
 * Abstract animation listener with no method bodies, leaving all three callbacks to subclasses.
 */
package com.opera.android;

import android.view.animation.Animation;

public abstract class AnimationEndCallback
    implements Animation.AnimationListener
{
}
