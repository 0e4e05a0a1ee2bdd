/*
 * Stand-in: the animator type of an animation library, under the name that the code uses; it
 * stands for a served nineoldandroids Animator that has run.
 */
package com.anim.animation;

public final class Animator {
    final com.nineoldandroids.animation.Animator animator;

    Animator(com.nineoldandroids.animation.Animator animator) {
        this.animator = animator;
    }
}
