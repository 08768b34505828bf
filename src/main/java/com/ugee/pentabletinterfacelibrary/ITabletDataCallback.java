/*
 * Declares the app-side sink for everything the tablet reports: connect types, text such as frame
 * hex, the pen surface maxima, hard keys and pen points. A ConnectModel carries the implementation
 * into the connector.
 */
package com.ugee.pentabletinterfacelibrary;

/**
 * Implemented by the app: receives the tablet's connect types, pen data and answers.
 */
public interface ITabletDataCallback {

    /**
     * 4 no address, -1 adapter off or handler linked, 6 already connected, 3 lost or failed, -4
     * closed; the handler reports 9 before the maxima and 0 after them.
     */
    void tabletConnectTypeCallback(int type);

    /**
     * Battery text, key results and the hex of each frame.
     */
    void tabletBatteryLevelCallback(String battery);

    void tabletMaxAttrCallback(int code, int maxX, int maxY, int mode, int maxPressure);

    void hardKeyDataCallback(byte button, int key, int value);

    /**
     * Pressure is the raw signed 16-bit reading.
     */
    void pointDataCallback(byte button, int x, int y, short pressure);
}
