package com.opera.android.video;

import android.view.View;

import com.drarino.browser.R;

import java.util.LinkedList;

class PigHandBack$ViewFinder {
    private final LinkedList circles;
    private final int[] location = new int[2];
    private PigHandBack$CircleWithStates lastFound;

    public PigHandBack$ViewFinder(LinkedList circles) {
        this.circles = circles;
    }

    public PigHandBack$CircleWithStates findCircleAt(float rawX, float rawY) {
        PigHandBack$CircleWithStates circle = null;
        for (int i = 0; i < circles.size(); i++) {
            PigHandBack$CircleWithStates tmp = (PigHandBack$CircleWithStates) circles.get(i);
            if (isPointOnView(tmp.view, rawX, rawY)) {
                if (tmp != lastFound && i != 0) {
                    circles.remove(i);
                    circles.add(0, tmp);
                    lastFound = tmp;
                }
                circle = tmp;
                break;
            }
        }
        if (circle == null) {
            lastFound = null;
        }
        return circle;
    }

    boolean isPointOnView(View view, float x, float y) {
        boolean inside = false;
        if (view.getId() == R.id.current_container || view.getVisibility() == View.VISIBLE) {
            view.getLocationOnScreen(location);
            int circleLeft = location[0];
            int circleTop = location[1];
            int width = view.getWidth();
            int height = view.getHeight();
            int cx = circleLeft + (width / 2);
            int cy = circleTop + (height / 2);
            int r = (width + height) / 4;
            inside = ((x - cx) * (x - cx) + (y - cy) * (y - cy)) <= (r * r);
        }
        return inside;
    }
}
