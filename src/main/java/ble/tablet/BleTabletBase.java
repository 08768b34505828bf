/*
 * Abstract base that adds nothing to BleCommandTemplates; BleTabletHandler extends it.
 */
package ble.tablet;

public abstract class BleTabletBase extends BleCommandTemplates {

}
