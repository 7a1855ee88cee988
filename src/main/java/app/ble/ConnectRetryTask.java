/*
 * Posted by ConnectResponseHandler; when it runs, it enables notifications for that handler's
 * device address and action callback.
 */
package app.ble;

class ConnectRetryTask implements Runnable {
    final ConnectResponseHandler handler;

    ConnectRetryTask(ConnectResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        handler.deviceManager.enableNotify(handler.deviceAddress, handler.actionCallback);
    }
}
