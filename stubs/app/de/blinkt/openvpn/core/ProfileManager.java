// Stand-in for the VPN engine's profile store (one SharedPreferences entry per profile).
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.SharedPreferences;

import de.blinkt.openvpn.VpnProfile;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ProfileManager {

    private static ProfileManager instance;

    public HashMap<String, VpnProfile> profiles = new HashMap<>();

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("vpn_profiles", Context.MODE_PRIVATE);
    }

    /** The store, loaded from the saved entries on first use. */
    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
            for (Map.Entry<String, ?> e : prefs(context).getAll().entrySet()) {
                String[] v = String.valueOf(e.getValue()).split("\n", -1);
                if (v.length < 4) continue;
                VpnProfile p = new VpnProfile();
                p.mUuid = UUID.fromString(e.getKey());
                p.mName = v[0];
                p.host = v[1];
                p.port = Integer.parseInt(v[2]);
                p.proto = v[3];
                instance.profiles.put(e.getKey(), p);
            }
        }
        return instance;
    }

    /** Saves one profile (the flags are accepted and unused). */
    public static void saveProfile(Context context, VpnProfile profile, boolean updateVersion, boolean isTemporary) {
        // Both flags change nothing here, while ics-openvpn uses them for the profile version and
        // temporary profiles.
        prefs(context).edit().putString(profile.mUuid.toString(), (profile.mName == null ? "" : profile.mName)
                + "\n" + profile.host + "\n" + profile.port + "\n" + profile.proto).commit();
    }

    /** Saves the whole list; entries no longer in it are removed. */
    public void saveProfileList(Context context) {
        prefs(context).edit().clear().commit();
        for (VpnProfile p : profiles.values()) saveProfile(context, p, false, false);
    }
}
