/*
 * Holds default hex command strings as public, mutable fields that concrete subclasses inherit.
 */
package ble.tablet;

public abstract class BleCommandTemplates {
    public String header = "FA";
    public String prefix = "0000";
    public String connectCommand = "800664000000000000";
    public String sendCommand = "02B004000000000000";
    public String extendedCommand = "02B80400000000000000";
}
