/*
 * Stand-in for the app's obfuscated support-library permission helper: asks for the permissions
 * with request code 1, which MainActivity.onRequestPermissionsResult handles.
 */
package android.support.v4.app;

import android.app.Activity;

public final class a_2 {

    public static void a(Activity activity, String[] permissions) {
        activity.requestPermissions(permissions, 1);
    }
}
