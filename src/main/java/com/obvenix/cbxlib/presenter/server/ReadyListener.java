package com.obvenix.cbxlib.presenter.server;

class ReadyListener implements FinishCallback {
    final BusServer server;

    ReadyListener(BusServer busServer) {
        this.server = busServer;
    }

    @Override
    public void onFinished() {
        BusServer.handler.sendEmptyMessage(5);
    }
}
