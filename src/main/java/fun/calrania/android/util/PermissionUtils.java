/*
 * Tells whether the running app holds a permission. On API 23 and later, apps targeting 23 or
 * higher ask checkSelfPermission. Older-target apps need both the permission check and, where the
 * permission maps to an app-op, an allowed app-op mode. Below API 23 it always returns true.
 */
package fun.calrania.android.util;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

public final class PermissionUtils {

    public static boolean hasPermission(Context context, String permission) {
        int noteOp;
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // If the app's own package cannot be found, targetSdk stays 0 and the older-target
            // path is used.
            int targetSdk = 0;
            try {
                targetSdk = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.targetSdkVersion;
            } catch (PackageManager.NameNotFoundException e) {
            }
            if (targetSdk >= Build.VERSION_CODES.M) {
                return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            }
            int myPid = Process.myPid();
            int myUid = Process.myUid();
            String packageName = context.getPackageName();
            if (context.checkPermission(permission, myPid, myUid) == PackageManager.PERMISSION_DENIED) {
                noteOp = -1;
            } else {
                String permissionToOp = AppOpsManager.permissionToOp(permission);
                if (permissionToOp == null) {
                    // A permission with no matching app-op is decided by the permission check
                    // alone.
                    noteOp = 0;
                } else {
                    // When the context reports no package name, the first package sharing this uid
                    // is used; if there is none, the result is denied.
                    if (packageName == null) {
                        String[] packagesForUid = context.getPackageManager().getPackagesForUid(myUid);
                        if (packagesForUid != null && packagesForUid.length > 0) {
                            packageName = packagesForUid[0];
                        }
                    }
                    if (packageName == null) {
                        noteOp = -1;
                    } else {
                        // Any app-op mode other than allowed counts as denied.
                        noteOp = context.getSystemService(AppOpsManager.class).noteProxyOpNoThrow(permissionToOp, packageName) != AppOpsManager.MODE_ALLOWED ? -2 : 0;
                    }
                }
            }
            if (noteOp != 0) {
                granted = false;
            }
        }
        // Below API 23 permissions are granted at install time
        return granted;
    }
}
