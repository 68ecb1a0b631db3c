// Stand-in for the VPN engine's profile store (one SharedPreferences entry per profile).
package d.a.a.h;

import android.content.Context;
import android.content.SharedPreferences;

import d.a.a.f_2;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class u {

    private static u instance;

    public HashMap<String, f_2> a = new HashMap<>();

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("vpn_profiles", Context.MODE_PRIVATE);
    }

    /** The store, loaded from the saved entries on first use. */
    public static synchronized u d(Context context) {
        if (instance == null) {
            instance = new u();
            for (Map.Entry<String, ?> e : prefs(context).getAll().entrySet()) {
                String[] v = String.valueOf(e.getValue()).split("\n", -1);
                if (v.length < 4) continue;
                f_2 p = new f_2();
                p.p0 = UUID.fromString(e.getKey());
                p.c_4 = v[0];
                p.host = v[1];
                p.port = Integer.parseInt(v[2]);
                p.proto = v[3];
                instance.a.put(e.getKey(), p);
            }
        }
        return instance;
    }

    /** Saves one profile (the flags are accepted and unused). */
    public static void a(Context context, f_2 profile, boolean updateLastUsed, boolean replace) {
        prefs(context).edit().putString(profile.p0.toString(), (profile.c_4 == null ? "" : profile.c_4)
                + "\n" + profile.host + "\n" + profile.port + "\n" + profile.proto).commit();
    }

    /** Saves the whole list; entries no longer in it are removed. */
    public void b(Context context) {
        prefs(context).edit().clear().commit();
        for (f_2 p : a.values()) a(context, p, false, false);
    }
}
