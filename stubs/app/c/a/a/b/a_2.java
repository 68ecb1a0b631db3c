// Stand-in for Play Billing's logging and response-bundle helpers in short form.
package c.a.a.b;

import android.os.Bundle;
import android.util.Log;

public final class a_2 {

    public static void a(String tag, String message) {
        // This stub always logs, whereas Play Billing checks Log.isLoggable for VERBOSE first.
        Log.v(tag, message);
    }

    public static void b(String tag, String message) {
        Log.w(tag, message);
    }

    /** The bundle's RESPONSE_CODE: 0 when absent, 6 (ERROR) for no bundle or a value of another type. */
    public static int b(Bundle bundle, String tag) {
        if (bundle == null) {
            b(tag, "No response bundle.");
            return 6;
        }
        Object code = bundle.get("RESPONSE_CODE");
        if (code == null || code instanceof Integer) {
            return code == null ? 0 : (Integer) code;
        }
        b(tag, "Response code of unexpected type " + code.getClass().getName());
        return 6;
    }

    public static String a(Bundle bundle, String tag) {
        Object message = bundle == null ? null : bundle.get("DEBUG_MESSAGE");
        return message == null ? "" : message.toString();
    }
}
