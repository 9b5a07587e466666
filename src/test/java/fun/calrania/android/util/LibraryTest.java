/*
 * Checks the utility and selector code against the shown Robolectric device. Package info and
 * permission checks read the shadowed package manager and app ops. The preferences cache hands out
 * one instance per name and only writes on commit. Size comparison and selection rest on Size2
 * values, and the selectors' choices are fixed by example lists.
 */
package fun.calrania.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;

import fun.calrania.android.camera.model.Size2;
import fun.calrania.android.camera.selector.AreaComparator;
import fun.calrania.android.camera.selector.AspectComparator;
import fun.calrania.android.plato.core.selector.PictureSizeSelector;
import fun.calrania.android.plato.core.selector.PreviewSizeSelector;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void packageInfoIsNullForAMissingPackage() {
        // A missing package gives null, not an exception.
        assertEquals("1.0", PackageUtils.getPackageInfo2(app, app.getPackageName()).versionName);
        assertNull(PackageUtils.getPackageInfo2(app, "com.example.missing"));
    }

    @Test
    public void permissionFollowsTheRuntimeGrantOrTheAppOpForOldTargets() {
        // With no grant the runtime check fails.
        assertFalse(PermissionUtils.hasPermission(app, Manifest.permission.CAMERA));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(PermissionUtils.hasPermission(app, Manifest.permission.CAMERA));

        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.targetSdkVersion = 22;
        assertTrue(PermissionUtils.hasPermission(app, Manifest.permission.CAMERA));
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_CAMERA,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        // The ignored camera op wins over the earlier runtime grant.
        assertFalse(PermissionUtils.hasPermission(app, Manifest.permission.CAMERA));
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        assertFalse(PermissionUtils.hasPermission(app, Manifest.permission.CAMERA));
    }

    @Test
    public void prefsCacheIsOnePerNameAndOnlyStagesValues() {
        PrefsCache plato = PrefsCache.getInstance(app, "plato");
        assertSame(plato, PrefsCache.getInstance(app, "plato"));
        assertNotSame(plato, PrefsCache.getInstance(app, "other"));
        // An empty key is dropped rather than stored, as the last check shows.
        plato.putString("phase", "beta").putString("", "ignored");
        // Nothing reaches the stored preferences until the editor commits.
        assertNull(app.getSharedPreferences("plato", Context.MODE_PRIVATE).getString("phase", null));
        plato.editor.commit();
        assertEquals("beta", plato.preferences.getString("phase", null));
        assertFalse(plato.preferences.contains(""));
    }

    @Test
    public void sizesCompareByAreaWithoutOverflowAndByAspect() {
        // 50000 x 50000 = 2,500,000,000 is over the int maximum of 2,147,483,647, so a product in
        // int would wrap negative; the compare must still find the larger area.
        assertTrue(new AreaComparator().compare(new Size2(50000, 50000), new Size2(1, 1)) > 0);
        // Both are 16:9, so equal aspects compare as 0; 4:3 (about 1.33) sorts below 16:9 (about
        // 1.78).
        assertEquals(0, new AspectComparator().compare(new Size2(1920, 1080), new Size2(1280, 720)));
        assertTrue(new AspectComparator().compare(new Size2(640, 480), new Size2(1280, 720)) < 0);
        assertEquals("x", Map.of(new Size2(640, 480), "x").get(new Size2(640, 480)));
        // Size2 is used as a map key by value, and width and height are not interchangeable.
        assertFalse(new Size2(640, 480).equals(new Size2(480, 640)));
    }

    @Test
    public void selectorsPrefer640x480AndTheLargest4To3() {
        Size2 vga = new Size2(640, 480);
        Size2 hd = new Size2(1280, 720);
        Size2 svga = new Size2(800, 600);
        assertEquals(vga, new PreviewSizeSelector().select(List.of(new Size2(320, 240), vga, hd)));
        // Without 640x480 the preview selector takes 1280x720 over 320x240.
        assertEquals(hd, new PreviewSizeSelector().select(List.of(new Size2(320, 240), hd)));
        // 800x600 is the largest 4:3 size, so it beats the larger 16:9 size; with no 4:3 size,
        // 1920x1080 is taken.
        assertEquals(svga, new PictureSizeSelector().select(List.of(vga, svga, new Size2(1920, 1080))));
        assertEquals(new Size2(1920, 1080), new PictureSizeSelector().select(List.of(hd, new Size2(1920, 1080))));
    }
}
