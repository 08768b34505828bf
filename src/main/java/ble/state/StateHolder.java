/*
 * Keeps one shared instance, created on the first getInstance call, whose monitor the connector
 * classes synchronize on; its methods take that same monitor.
 */
package ble.state;

public class StateHolder {

    public static StateHolder instance;

    public static StateHolder getInstance() {
        if (instance == null) {
            instance = new StateHolder();
        }

        return instance;
    }

    public synchronized void lock() {
    }

    public synchronized void waitIdle() {
    }

    public synchronized void unlock() {
    }

    public synchronized void reset() {
    }
}
