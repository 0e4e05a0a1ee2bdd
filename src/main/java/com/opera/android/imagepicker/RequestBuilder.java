/*
 * Fluent builder for an ImagePicker request: setAspect also turns cropping on, setFromCamera
 * chooses capture over pick, and start hands everything to the singleton.
 */
package com.opera.android.imagepicker;

public class RequestBuilder {
    private final String path;
    private final ImagePicker.Listener listener;
    private boolean crop;
    private int aspectX;
    private int aspectY;
    private boolean fromCamera;


    public RequestBuilder(String path, ImagePicker.Listener listener) {
        this.path = path;
        this.listener = listener;
    }

    public RequestBuilder setAspect(int x, int y) {
        crop = true;
        aspectX = x;
        aspectY = y;
        return this;
    }

    public RequestBuilder setFromCamera(boolean fromCamera) {
        this.fromCamera = fromCamera;
        return this;
    }

    /**
     * Each call starts a new request; while another is pending, the listener gets error 5.
     */
    public void start() {
        ImagePicker.getInstance().start(path, fromCamera, crop, aspectX, aspectY, listener);
    }
}
