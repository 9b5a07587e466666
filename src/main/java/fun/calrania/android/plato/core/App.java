/*
 * Application subclass that boots the process: onCreate publishes the singleton, sets up logging
 * and crash reporting, and resolves a device id that persists across launches. It then initializes
 * the native Plato core and the third-party SDKs in a fixed order. Next it registers MessageBus
 * handlers that answer string queries with string values, and it runs CoreBootstrap and
 * ServiceBootstrap last. getNetworkType, getBuildTime and getPhase report network, build and phase
 * state as strings.
 */
package fun.calrania.android.plato.core;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.commonsdk.UMConfigure;

import fun.calrania.android.util.NetworkTypes.NetworkType;
import fun.calrania.android.util.PermissionUtils;
import fun.calrania.android.util.PrefsCache;
import fun.calrania.android.plato.core.jni.PlatoJNI;
import fun.calrania.android.plato.core.message.MessageBus;
import fun.calrania.android.plato.core.startup.CoreBootstrap;
import fun.calrania.android.plato.core.startup.ServiceBootstrap;
import fun.calrania.android.plato.core.utils.LogUtils;
import fun.calrania.android.plato.core.utils.SdkInitializer;
import fun.calrania.android.plato.core.utils.ShareUtils;
import fun.calrania.android.plato.core.utils.Signatures;

import java.util.UUID;

import org.chromium.base.ContextUtils;

public class App extends Application {

    static {
        // Runs once when the class is loaded, before onCreate, so the native library named here is
        // in memory before ContextUtils or PlatoJNI are touched.
        System.loadLibrary("cronet.94.0.4604.0");
    }

    /**
     * Returns null until onCreate has run, because the instance is only assigned there.
     */
    public static App getInstance() {
        return instance;
    }

    private static App instance;

    /**
     * Reads the BUILD_TIME entry from this package's manifest meta-data, falling back to "unknown"
     * when the package lookup fails.
     */
    public final String getBuildTime() {
        String value;
        try {
            PackageManager pm = getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA);
            value = ai.metaData.getString("BUILD_TIME");
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.wtf(e);
            value = "unknown";
        }
        return value;
    }

    /**
     * Works in two stages: first it classifies the active network into a NetworkType constant,
     * then it maps that constant to a label. For example, LTE becomes G4 and then "4G".
     */
    public final String getNetworkType() {
        int type = NetworkType.NONE;
        ConnectivityManager connMan = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is reported as "Unknown", whereas no network or an
        // unavailable one is reported as "No".
        if (connMan == null) {
            type = NetworkType.UNKNOWN;
        } else {
            NetworkInfo network = connMan.getActiveNetworkInfo();
            if (network == null || !network.isAvailable()) {
                type = NetworkType.NONE;
            } else {
                if (network.getType() == ConnectivityManager.TYPE_WIFI) {
                    type = NetworkType.WIFI;
                } else if (network.getType() == ConnectivityManager.TYPE_MOBILE) {
                    switch (network.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                        case TelephonyManager.NETWORK_TYPE_GSM:
                            type = NetworkType.G2;
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                        case TelephonyManager.NETWORK_TYPE_IWLAN:
                            type = NetworkType.G4;
                            break;
                        case (TelephonyManager.NETWORK_TYPE_UMTS):
                        case (TelephonyManager.NETWORK_TYPE_EVDO_0):
                        case (TelephonyManager.NETWORK_TYPE_EVDO_A):
                        case (TelephonyManager.NETWORK_TYPE_HSDPA):
                        case (TelephonyManager.NETWORK_TYPE_HSUPA):
                        case (TelephonyManager.NETWORK_TYPE_HSPA):
                        case (TelephonyManager.NETWORK_TYPE_EVDO_B):
                        case (TelephonyManager.NETWORK_TYPE_HSPAP):
                        case (TelephonyManager.NETWORK_TYPE_EHRPD):
                        case (TelephonyManager.NETWORK_TYPE_TD_SCDMA):
                            type = NetworkType.G3;
                            break;
                        case TelephonyManager.NETWORK_TYPE_NR:
                            type = NetworkType.G5;
                            break;
                        // Subtypes that the switch does not list are matched by name instead, so a
                        // network reporting "WCDMA" still counts as 3G; any other name, or a null
                        // one, becomes Unknown.
                        default:
                            String subtypeName = network.getSubtypeName();
                            if (subtypeName != null && (subtypeName.equalsIgnoreCase("TD-SCDMA")
                                    || subtypeName.equalsIgnoreCase("WCDMA")
                                    || subtypeName.equalsIgnoreCase("CDMA2000"))) {
                                type = NetworkType.G3;
                            } else {
                                type = NetworkType.UNKNOWN;
                            }
                            break;
                    }
                } else {
                    // Transports that are neither Wi-Fi nor mobile, such as Ethernet, land here.
                    type = NetworkType.UNKNOWN;
                }
            }
        }

        String value;
        if (type == NetworkType.G2) {
            value = "2G";
        } else if (type == NetworkType.G3) {
            value = "3G";
        } else if (type == NetworkType.G4) {
            value = "4G";
        } else if (type == NetworkType.G5) {
            value = "5G";
        } else if (type == NetworkType.WIFI) {
            value = "Wifi";
        } else if (type == NetworkType.NONE) {
            value = "No";
        } else {
            value = "Unknown";
        }
        return value;
    }

    /**
     * A fixed value; getPhase and PlatoJNI.init both use it.
     */
    public static String getEnvironment() {
        return "production";
    }

    /**
     * The phase stored by the "app/phase" message in the "plato" prefs, else the environment.
     */
    public final String getPhase() {
        PrefsCache prefs = PrefsCache.getInstance(this, "plato");
        // A PrefsCache without preferences is treated the same as an unset phase.
        String phase = prefs.preferences == null ? null : prefs.preferences.getString("phase", null);
        return TextUtils.isEmpty(phase) ? getEnvironment() : phase;
    }

    /**
     * Device id resolved in onCreate and passed to PlatoJNI.init; it stays null until then.
     */
    String deviceId;

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned first, so that anything started later in onCreate can reach the app through
        // getInstance.
        instance = this;
        LogUtils.init(this, "Plato");

        CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false);
        PrefsCache prefs = PrefsCache.getInstance(this, "plato");
        // The local deliberately shadows the field until the value is final at the assignment
        // below.
        String deviceId;
        if (prefs.preferences == null) {
            deviceId = null;
        } else {
            deviceId = prefs.preferences.getString("deviceId", null);
        }
        // Resolution order: the stored id, then ANDROID_ID, then a random UUID. Whichever is
        // chosen is written back so later launches reuse it.
        if (TextUtils.isEmpty(deviceId)) {
            String androidId = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if (TextUtils.isEmpty(androidId)) {
                androidId = UUID.randomUUID().toString();
            }
            if (!TextUtils.isEmpty(androidId)) {
                PrefsCache saved = PrefsCache.getInstance(this, "plato")
                        .putString("deviceId", androidId);
                if (saved.preferences != null) {
                    // The editor is created if putString left none, and apply then writes the id
                    // to disk asynchronously.
                    if (saved.editor == null) {
                        saved.editor = saved.preferences.edit();
                    }
                    saved.editor.apply();
                }
            }
            deviceId = androidId;
        }
        this.deviceId = deviceId;
        ContextUtils.initApplicationContext(this);
        // Native log lines are routed into log(), and the callback is registered before
        // PlatoJNI.init is called.
        PlatoJNI.setLogCallback((level, tag, message) -> log(level, tag, message));
        String operator = getPackageName();
        String signature;
        Signature[] signatures;
        // The signature is a hash of the first signing certificate, or null when the package name
        // is empty or no signatures are returned.
        if (!TextUtils.isEmpty(operator)
                && (signatures = Signatures.getSignatures(this, operator)) != null) {
            signature = Signatures.toHash(signatures[0].toByteArray());
        } else {
            signature = null;
        }
        // The device string joins manufacturer, model and release with spaces, and the OS string
        // reads "Android" followed by the SDK level.
        PlatoJNI.init("YOUR_PLATO_APP_KEY",
                "YOUR_PLATO_APP_SECRET",
                this.deviceId, operator,
                signature,
                android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + " " + android.os.Build.VERSION.RELEASE,
                "Android " + android.os.Build.VERSION.SDK_INT, App.getEnvironment());

        UMConfigure.preInit(this, null, null);
        SdkInitializer.init(this);
        // The share API is stored on ShareUtils so that the wx/install handler below and other
        // code can use it.
        ShareUtils.wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        ShareUtils.wxApi.registerApp("YOUR_WECHAT_APP_ID");

        // Each handler answers with a string: "1" means granted, installed or on, and "0" means
        // the opposite.
        MessageBus.register("permission/grant/query", query -> {
            String value;
            if (PermissionUtils.hasPermission(App.this, Manifest.permission.CAMERA)) {
                value = "1";
            } else {
                value = "0";
            }
            return value;
        });

        // The AudioManager is fetched once and captured by the handler, which reads the music
        // stream on every query.
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        MessageBus.register("system/volume/get", query -> {
            int current = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Volume is reported as a fraction of the maximum; for example, 7 of 15 gives
            // "0.46666667".
            return String.valueOf(current * 1f / max);
        });
        MessageBus.register("ai/recognize/reflector/state", query -> {
            // Reads the "retroreflector" flag from the "plato" prefs; the flag is false when the
            // prefs or the key are absent.
            PrefsCache cache = PrefsCache.getInstance(getApplicationContext(), "plato");
            boolean state = cache.preferences != null
                    && cache.preferences.getBoolean("retroreflector", false);
            return state ? "1" : "0";
        });

        MessageBus.register("wx/install", query ->
                (ShareUtils.wxApi != null && ShareUtils.wxApi.isWXAppInstalled()) ? "1" : "0");

        // Bootstraps run last, after the device id, the native core and the message handlers are
        // all in place.
        CoreBootstrap.init(this);
        ServiceBootstrap.init(this);
    }

    /**
     * Maps native levels 0 to 4 to debug, info, warn, error and verbose. Any other level is
     * dropped, and the native tag is replaced by "SDK".
     */
    private void log(int level, String tag, String message) {
        switch (level) {
            case 0:
                LogUtils.d("SDK", message);
                break;
            case 1:
                LogUtils.i("SDK", message);
                break;
            case 2:
                LogUtils.w("SDK", message);
                break;
            case 3:
                LogUtils.e("SDK", message);
                break;
            case 4:
                LogUtils.v("SDK", message);
                break;
            default:
                break;
        }
    }
}
