/*
 * Supplies AnimatorTarget, a per-layer holder of scale, pivot and alpha that the tile helper reads
 * on each draw to place and fade a layer. Every setter invalidates the owning view, so each step
 * of an animation appears on the next frame, and getBoundingRect turns the stored scale and pivot
 * into a rect around a given base rectangle.
 */
package com.opera.android.favorites;

import android.graphics.RectF;
import android.view.View;

/**
 * Holds no members of its own; the nested AnimatorTarget and the helper class named after it do
 * the drawing.
 */
public interface DrarinoFavoriteView {

    public static class AnimatorTarget {
        private final View mView;
        private float mScaleX;
        private float mScaleY;
        private float mPivotX;
        private float mPivotY;
        private float mAlpha;
        /**
         * Tells an explicitly set pivot, even one of 0, apart from the default of scaling about
         * the center.
         */
        private boolean mPivotSet;

        public AnimatorTarget(View view) {
            super();
            this.mPivotSet = false;
            this.mScaleX = 1f;
            this.mScaleY = 1f;
            this.mPivotX = 0f;
            this.mPivotY = 0f;
            this.mAlpha = 1f;
            this.mView = view;
        }

        public float getAlpha() {
            return this.mAlpha;
        }

        /**
         * Scales the base rect while keeping the pivot point fixed. With x = y = 10, width =
         * height = 100 and scale 1.2: without a pivot the rect is (0, 0, 120, 120); with pivotX =
         * pivotY = 0 it is (10, 10, 130, 130).
         */
        public RectF getBoundingRect(float x, float y, float width, float height) {
            float scaledWidth = width * this.mScaleX;
            float scaledHeight = height * this.mScaleY;
            float left = x;
            float top = y;
            if(this.mPivotSet) {
                // The pivot is in pixels relative to x and y, and its fraction of the width sets
                // how much of the growth goes left; pivotX 50 of 100 matches the center case.
                left = x - this.mPivotX / width * (scaledWidth - width);
                top = y - (scaledHeight - height) * (this.mPivotY / height);
            }
            else {
                // Without an explicit pivot, scale around the center
                left = x - (scaledWidth - width) * 0.5f;
                top = y - (scaledHeight - height) * 0.5f;
            }

            return new RectF(left, top, scaledWidth + left, scaledHeight + top);
        }

        public float getPivotX() {
            return this.mPivotX;
        }

        public float getPivotY() {
            return this.mPivotY;
        }

        public float getScaleX() {
            return this.mScaleX;
        }

        public float getScaleY() {
            return this.mScaleY;
        }

        public void setAlpha(float alpha) {
            this.mAlpha = alpha;
            this.mView.invalidate();
        }

        public void setPivotX(float pivotX) {
            this.mPivotX = pivotX;
            this.mPivotSet = true;
            this.mView.invalidate();
        }

        public void setPivotY(float pivotY) {
            this.mPivotY = pivotY;
            this.mPivotSet = true;
            this.mView.invalidate();
        }

        public void setScaleX(float scaleX) {
            this.mScaleX = scaleX;
            this.mView.invalidate();
        }

        public void setScaleY(float scaleY) {
            this.mScaleY = scaleY;
            this.mView.invalidate();
        }
    }
}
