/*
 * A mutable holder of the app Context, with no other fields and no checks.
 */
package pen.sdk.ble.model;

import android.content.Context;

/**
 * What a connect or scan needs from the app.
 */
public class ConnectConfig {

    public Context context;
}
