/*
 * Dialog button handler that clears the stored license activation flag, refreshes the owning
 * BillingActivity through refreshLicenseStatus, and closes the dialog.
 */
package vpn.ui;

import android.content.DialogInterface;

import tr.com.pelvedor.mobilesecurity.vpn.BillingActivity;
import vpn.data.QuotaPreferences;

public class ClearLicenseClickListener implements DialogInterface.OnClickListener {

    public final BillingActivity.PurchaseCheckTask owner;

    public ClearLicenseClickListener(BillingActivity.PurchaseCheckTask owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        QuotaPreferences quotaPref = QuotaPreferences.getInstance(owner.activity.getApplicationContext());
        quotaPref.setLicenseActivated(false);
        // setLicenseActivated commits synchronously, so the cleared flag is already persisted when
        // the refresh runs.
        BillingActivity.refreshLicenseStatus(owner.activity);
        dialog.dismiss();
    }
}
