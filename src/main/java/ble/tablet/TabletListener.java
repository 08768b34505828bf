package ble.tablet;

import ble.BleUuids;

/**
 * Receives the handler's state and key results; implementers also get the UUID constants of
 * BleUuids.
 */
public interface TabletListener  extends BleUuids {

    void onStateChanged(int type);

    void onKeyResult(String result);
}
