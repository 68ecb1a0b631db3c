// Stand-in for the VPN engine's launcher activity: asks for the VPN permission, then starts the service.
package de.blinkt.openvpn;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import de.blinkt.openvpn.core.CHOMARVPNService;
import de.blinkt.openvpn.core.VpnStatus;

public class LaunchVPN extends Activity {

    private static final int PERMISSION_REQUEST = 70;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent permission = VpnService.prepare(this);
        if (permission == null) {
            startVpn();
        } else {
            startActivityForResult(permission, PERMISSION_REQUEST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PERMISSION_REQUEST) return;
        if (resultCode == RESULT_OK) {
            startVpn();
        } else {
            VpnStatus.updateStateString("USER_VPN_PERMISSION_CANCELLED", "VPN permission refused");
            finish();
        }
    }

    private void startVpn() {
        // OpenVPN for Android's launcher looks the profile up and logs an error when none matches;
        // this stub forwards the UUID unchecked.
        String key = CHOMARVPNService.profileExtra(this);
        startService(new Intent(this, CHOMARVPNService.class).putExtra(key, getIntent().getStringExtra(key)));
        finish();
    }
}
