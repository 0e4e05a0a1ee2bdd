package com.opera.android.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewTouchTracerTest {

    private static MotionEvent event(int action, float x, float y) {
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    @Test
    public void aMoveBeyondTheSlopDragsTheViewAndATapDoesNot() {
        View view = new View(RuntimeEnvironment.getApplication());
        ViewTouchTracer tracer = new ViewTouchTracer();
        tracer.attach(view);
        final List<Boolean> states = new ArrayList<Boolean>();
        tracer.setOnDragListener(new ViewTouchTracer.OnDragListener() {
            @Override
            public void onDragStateChanged(boolean dragging) {
                states.add(dragging);
            }
        });
        assertFalse(tracer.handleTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 10)));
        assertFalse(tracer.handleTouchEvent(event(MotionEvent.ACTION_UP, 11, 10)));
        assertEquals(0, states.size());

        tracer.handleTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 10));
        assertTrue(tracer.handleTouchEvent(event(MotionEvent.ACTION_MOVE, 110, 60)));
        assertTrue(tracer.isDragging());
        assertEquals(100f, view.getTranslationX(), 0.01f);
        assertEquals(50f, view.getTranslationY(), 0.01f);
        assertTrue(tracer.handleTouchEvent(event(MotionEvent.ACTION_UP, 110, 60)));
        assertFalse(tracer.isDragging());
        assertEquals("[true, false]", states.toString());
    }
}
