/*
 * Runnable that routes a native property-change notification to the matching
 * PlayPropertyChangedListener method on the main looper, choosing the method by the property name
 * string.
 */
package com.bc.player.core;

class SWPlayEngine$9 implements Runnable {
    final SWPlayEngine engine;
    final String property;
    final int intValue;
    final int secondValue;

    SWPlayEngine$9(SWPlayEngine engine, String property, int intValue, int secondValue) {
        this.engine = engine;
        this.property = property;
        this.intValue = intValue;
        this.secondValue = secondValue;
    }

    @Override
    public void run() {
        // Only the six listed names are handled; any other name matches no case and nothing is
        // called, while a null name throws NullPointerException as any String switch does.
        // secondValue is used only for resolution, where it becomes the pass status.
        switch (property) {
            case "quality":
                engine.playPropertyChangedListener.onQualityLevelChanged(intValue);
                break;
            case "fps":
                engine.playPropertyChangedListener.onFpsChanged(intValue);
                break;
            case "bitrate":
                engine.playPropertyChangedListener.onBitrateChanged(intValue);
                break;
            case "resolution":
                engine.playPropertyChangedListener.onResolutionLevelChanged(intValue, secondValue);
                break;
            case "encodeType":
                engine.playPropertyChangedListener.onEncodeTypeChanged(intValue);
                break;
            case "maxIdr":
                engine.playPropertyChangedListener.onMaxIdrChanged(intValue);
                break;
        }
    }
}
