// Stand-in for androidx.core's ActivityCompat (androidx.core is not served here): only the call
// that this library makes, handed on to the framework.
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {

    /**
     * Unlike androidx, which first offers the call to a set permission delegate, this goes
     * straight to the Activity.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
