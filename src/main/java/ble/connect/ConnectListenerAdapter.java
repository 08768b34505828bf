/*
 * Base for connection-event handlers bound to one BleConnector, which subclasses reach through the
 * public controller field. onFailure(int) is kept apart from onFailure() so that status 133 can be
 * handled on its own.
 */
package ble.connect;

import sdk.bt.ble.listener.ConnectListener;

/**
 * The connection events that BleGattCallback reports, handled for the connector in controller.
 */
public abstract class ConnectListenerAdapter implements ConnectListener {

    public final BleConnector controller;

    public ConnectListenerAdapter(BleConnector controller) {
        this.controller = controller;
    }

    /**
     * The GATT link is up.
     */
    public abstract void onStart();

    /**
     * The link failed, or service discovery did.
     */
    public abstract void onFailure();

    /**
     * The link reported status 133.
     */
    public abstract void onFailure(int status);
}
