/*
 * Reads a package's signing certificates and turns bytes into a lower-case hex MD5 digest.
 */
package fun.calrania.android.plato.core.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Signatures {

    /**
     * Returns null when the package is not installed or has no signatures.
     */
    public static Signature[] getSignatures(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            // Folding an empty array into null leaves callers one case to test.
            return signatures == null || signatures.length == 0 ? null : signatures;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Lower-case hex MD5 of the bytes.
     */
    public static String toHash(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                // %02x prints each digest byte as two unsigned hex digits, so -1 becomes ff and
                // the 16-byte digest yields 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 is an algorithm every Java platform must offer, so the checked exception is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
