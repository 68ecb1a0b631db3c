/*
 * Dialog button handler that opens the system VPN settings screen from MainActivity.
 */
package vpn.ui;

import android.content.DialogInterface;
import android.content.Intent;

import tr.com.pelvedor.mobilesecurity.vpn.MainActivity;

public class SettingsNavigationListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    public SettingsNavigationListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(android.provider.Settings.ACTION_VPN_SETTINGS);
        // NEW_TASK starts the settings screen in its own task instead of on this activity's stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
