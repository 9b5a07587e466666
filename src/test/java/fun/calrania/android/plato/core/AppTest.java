/*
 * Robolectric tests of App: its start-up, the device id it keeps, its network type, and the
 * answers its query handlers give. Host launches the activity, sends messages in, and records the
 * replies per schema and the calls made to the native SDK.
 */
package fun.calrania.android.plato.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import fun.calrania.android.util.PrefsCache;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Robolectric creates and starts this application before each test, which is why
     * App.getInstance is already set in the first test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Null when no id is stored under "deviceId" in the "plato" preferences.
     */
    private String storedDeviceId() {
        return app.getSharedPreferences("plato", Context.MODE_PRIVATE).getString("deviceId", null);
    }

    @Test
    public void startKeepsTheDeviceIdAndStartsTheNativeSdk() {
        assertEquals(Host.ANDROID_ID, App.getInstance().deviceId);
        assertEquals(Host.ANDROID_ID, storedDeviceId());
        // The first native SDK call carries the device id, the package, a signature hash, device
        // fields and the phase, production unless one was stored.
        assertEquals("init device " + Host.ANDROID_ID + ", operator " + Host.PACKAGE
                + ", signature 2eba45d174ec42c857806fb51a2643dc, robolectric robolectric 15, Android 35,"
                + " production", Host.sdk().get(0));
    }

    @Test
    public void deviceIdIsTheStoredOneElseAndroidIdElseANewUuid() {
        // A changed ANDROID_ID does not replace the stored id, since the stored one is checked
        // first.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        app.onCreate();
        assertEquals(Host.ANDROID_ID, App.getInstance().deviceId);

        // With nothing stored and an empty ANDROID_ID, a new random UUID is made and stored.
        app.getSharedPreferences("plato", Context.MODE_PRIVATE).edit().remove("deviceId").commit();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        app.onCreate();
        String deviceId = App.getInstance().deviceId;
        // Lower-case version-4 form, as UUID.randomUUID produces, with 4 as the first digit of the
        // third group.
        assertTrue(deviceId.matches("[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[0-9a-f]{4}-[0-9a-f]{12}"));
        assertEquals(deviceId, storedDeviceId());
    }

    @Test
    public void queriesAreAnsweredUnderTheirSchema() {
        Host.launch();
        // Answers 0 before the camera permission is granted and 1 after.
        Host.send("permission/grant/query", "");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Host.send("permission/grant/query", "");
        assertEquals(List.of("0", "1"), Host.sent("permission/grant/query"));

        AudioManager audio = app.getSystemService(AudioManager.class);
        // Volume is reported as current over maximum: 7 / 15 prints as the float 0.46666667.
        shadowOf(audio).setStreamMaxVolume(15);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        Host.send("system/volume/get", "");
        assertEquals("0.46666667", Host.sent("system/volume/get").get(0));

        Host.send("ai/recognize/reflector/state", "");
        // Written through the PrefsCache of the "plato" preferences, so the next query sees it: 0,
        // then 1.
        PrefsCache.getInstance(app, "plato").preferences.edit().putBoolean("retroreflector", true).commit();
        Host.send("ai/recognize/reflector/state", "");
        assertEquals(List.of("0", "1"), Host.sent("ai/recognize/reflector/state"));

        Host.send("wx/install", "");
        assertEquals("0", Host.sent("wx/install").get(0));
    }

    @Test
    public void phaseIsStoredBeforeTheAppExitsAndReportedFromThenOn() {
        Host.launch();
        // trapExit turns the process exit into a thrown Host.Exit carrying the status; the finally
        // block restores normal exit for later tests.
        Host.trapExit();
        try {
            Host.send("app/phase", "staging");
            fail("app/phase must end the process");
        } catch (Host.Exit exit) {
            assertEquals(0, exit.status);
        } finally {
            Host.releaseExit();
        }
        assertEquals("staging", app.getSharedPreferences("plato", Context.MODE_PRIVATE).getString("phase", null));
        // Once Unity reports it has loaded, the stored phase is sent back under app/phase.
        Host.send("unity/loaded", "");
        assertEquals(List.of("staging"), Host.sent("app/phase"));
    }

    @Test
    public void networkTypeCoversEachKindOfNetwork() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Columns: connection type, subtype, subtype name, availability, expected reply. Unknown
        // subtype 99 falls back to the subtype name, WCDMA reading as 3G; Ethernet reads Unknown,
        // and an unavailable network reads No.
        Object[][] cases = {
                {ConnectivityManager.TYPE_WIFI, 0, null, true, "Wifi"},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, null, true, "2G"},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA, null, true, "3G"},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, null, true, "4G"},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR, null, true, "5G"},
                {ConnectivityManager.TYPE_MOBILE, 99, "WCDMA", true, "3G"},
                {ConnectivityManager.TYPE_MOBILE, 99, "LoRa", true, "Unknown"},
                {ConnectivityManager.TYPE_ETHERNET, 0, null, true, "Unknown"},
                {ConnectivityManager.TYPE_WIFI, 0, null, false, "No"},
        };
        for (Object[] c : cases) {
            NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    (int) c[0], (int) c[1], (boolean) c[3], NetworkInfo.State.CONNECTED);
            network.setSubtype((int) c[1], (String) c[2]);
            shadowOf(connectivity).setActiveNetworkInfo(network);
            assertEquals(c[4], App.getInstance().getNetworkType());
        }
        // No active network at all also reads No.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("No", App.getInstance().getNetworkType());
    }
}
