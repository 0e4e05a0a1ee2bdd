package com.obvenix.cbxlib.presenter.server;

public interface FinishCallback {
    public void onFinished();
}
