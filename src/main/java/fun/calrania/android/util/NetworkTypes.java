/*
 * Integer codes for network kinds, numbered 0 to 6: none, unknown, Wi-Fi, then the cellular
 * generations 2G through 5G.
 */
package fun.calrania.android.util;

public final class NetworkTypes {

    /**
     * Network kinds that App.getNetworkType maps to its reply strings.
     */
    public static final class NetworkType {
        public static final int NONE = 0;

        public static final int UNKNOWN = 1;

        public static final int WIFI = 2;

        public static final int G2 = 3;

        public static final int G3 = 4;

        public static final int G4 = 5;

        public static final int G5 = 6;
    }
}
