package com.obvenix.cbxlib.presenter.server;

class FailureListener implements FinishCallback {
    final BusServer server;

    FailureListener(BusServer busServer) {
        this.server = busServer;
    }

    @Override
    public void onFinished() {
        BusServer.handler.sendEmptyMessage(7);
    }
}
