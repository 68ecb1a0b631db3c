/*
 * Singleton over one private SharedPreferences file that holds the traffic count, window start
 * time, license state, connection flag and a device id. getInstance creates the preferences and
 * one shared editor on first use. Every setter writes through that editor and commits
 * synchronously; getters read prefs with defaults of 0, false or an empty string.
 */
package vpn.data;

import android.content.Context;
import android.content.SharedPreferences;

public class QuotaPreferences {

	/**
	 * Static and assigned only inside getInstance, so both are null until getInstance has run
	 * once.
	 */
	public static SharedPreferences prefs;
	public static SharedPreferences.Editor editor;

	public static volatile QuotaPreferences instance;

	private static final String KEY_DAILY_BYTE_COUNT = "KEY_DAILY_BYTE_COUNT";
	private static final String KEY_BYTE_COUNT_START_TIME = "KEY_BYTE_COUNT_START_TIME";
	private static final String KEY_LICENSE_KEY_ACTIVATED = "KEY_LICENSE_KEY_ACTIVATED";
    private static final String KEY_LICENSE = "KEY_LICENSE";
	private static final String KEY_CONNECTION_TIME = "KEY_CONNECTION_TIME";
	private static final String KEY_IS_VPN_RUNNING = "KEY_IS_VPN_RUNNING";
	private static final String KEY_DEVICE_UNIQUE_ID = "KEY_DEVICE_UNIQUE_ID";

	public QuotaPreferences() {
		// Check if instance is not null
		if (instance != null) {
			// Blocks a second instance once getInstance has created the first.
			throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
		}
	}

	/**
	 * Only the first caller's context is used and later contexts are ignored. The volatile
	 * instance lets the unsynchronized first check return a fully built object.
	 */
	public static QuotaPreferences getInstance(Context context) {
		// Double check locking pattern
		if (instance == null) { //Check for the first time

			synchronized (QuotaPreferences.class) {   //Check for the second time.
				//if there is no instance available... create new one
				if (instance == null) {
					// prefs and editor are assigned before the volatile write to instance, so any
					// thread that sees a non-null instance also sees them.
					prefs = context.getSharedPreferences("PelvedorVpnSharedPreferences", Context.MODE_PRIVATE);
					// All setters share this editor; each put is committed at once, so edits from
					// different setters are never batched.
					editor = prefs.edit();

					instance = new QuotaPreferences();
				}
			}
		}

		return instance;
	}

	public long getByteCountStartTime() {
		return prefs.getLong(KEY_BYTE_COUNT_START_TIME, 0);
	}

	public void setByteCountStartTime(long byteCountStartTime) {
		// commit() writes synchronously on the calling thread, and its success flag is ignored
		// here.
		editor.putLong(KEY_BYTE_COUNT_START_TIME, byteCountStartTime).commit();
	}

	public void setDeviceUid(String id) {
		editor.putString(KEY_DEVICE_UNIQUE_ID, id).commit();
	}

	public void setConnected(boolean value) {
		editor.putBoolean(KEY_IS_VPN_RUNNING, value).commit();
	}

	public long getConnectionTime() {
		return prefs.getLong(KEY_CONNECTION_TIME, 0);
	}

	public void setConnectionTime(long connectionTime) {
		editor.putLong(KEY_CONNECTION_TIME, connectionTime).commit();
	}

    public void setLicenseKey(String license) {
        editor.putString(KEY_LICENSE, license).commit();
    }

	public void setLicenseActivated(boolean value) {
		editor.putBoolean(KEY_LICENSE_KEY_ACTIVATED, value).commit();
	}

	public long getDailyByteCount() {
		return prefs.getLong(KEY_DAILY_BYTE_COUNT, 0);
	}

	public void setDailyByteCount(long dailyByteCount) {
		editor.putLong(KEY_DAILY_BYTE_COUNT, dailyByteCount).commit();
	}

	public String getDeviceUid() {
		return prefs.getString(KEY_DEVICE_UNIQUE_ID, "");
	}

	public boolean isConnected() {
		return prefs.getBoolean(KEY_IS_VPN_RUNNING, false);
	}

	public boolean isLicenseKeyActivated() {
		return prefs.getBoolean(KEY_LICENSE_KEY_ACTIVATED, false);
	}
}
