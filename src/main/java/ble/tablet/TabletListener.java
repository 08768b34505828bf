package ble.tablet;

import ble.core.BleUuids;

/**
 * Adds no members; implementers get the UUID constants of BleUuids.
 */
public interface TabletListener  extends BleUuids {

}
