/*
 * Static helpers that share no state: an empty-text check, the app's default SharedPreferences,
 * and the SHA-256 digest of a string's UTF-8 bytes as lowercase hex.
 */
package b.q;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class v {

    public static boolean c(String text) {
        return TextUtils.isEmpty(text);
    }

    public static SharedPreferences b(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The device UID: a SHA-256 digest of the raw device ID, as lowercase hex.
     */
    public static String b(String deviceId) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(deviceId.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte d : digest) {
                // %02x prints a byte as two hex digits, so byte -1 becomes ff and a 32-byte digest
                // gives 64 characters.
                sb.append(String.format("%02x", d));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support SHA-256, so this case is rethrown unchecked instead
            // of being declared.
            throw new IllegalStateException(e);
        }
    }
}
