package com.bc.activities;

import com.bc.aidl.IAdActionListener;

import java.util.List;

/** Test helper: an ad's action listener that writes what the ad's screens tell it into a list. */
public class RecordingAdActionListener extends IAdActionListener.Stub {
    private final List<String> calls;

    public RecordingAdActionListener(List<String> calls) {
        this.calls = calls;
    }

    @Override
    public void showWitch(String witchTime) {
    }

    @Override
    public void showTime(long curTime, long totalTime) {
        calls.add("time");
    }

    @Override
    public void showInput() {
    }

    @Override
    public void showDetail() {
        calls.add("detail");
    }

    @Override
    public void showDetailFailed(String errorMessage) {
        calls.add("failed");
    }

    @Override
    public void requestDetailResult(boolean status, String errorMessage) {
    }

    @Override
    public void btnClick(int position) {
        calls.add("button " + position);
    }

    @Override
    public void autoDownload() {
        calls.add("auto");
    }

    @Override
    public void pendingDownload() {
        calls.add("pending");
    }
}
