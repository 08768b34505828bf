/*
 * Base for connectors; createConfig returns a new ConnectConfig whose context is set to the
 * argument.
 */
package ble.connect;

import pen.sdk.ble.model.ConnectConfig;

import android.content.Context;

public abstract class BaseConnector {

    public final ConnectConfig createConfig(Context context) {
        ConnectConfig config = new ConnectConfig();
        config.context = context;
        return config;
    }

}
