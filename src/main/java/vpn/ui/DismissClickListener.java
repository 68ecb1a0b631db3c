/*
 * Dialog button handler that only dismisses the dialog; the constructor ignores the license
 * activation task it is given.
 */
package vpn.ui;

import android.content.DialogInterface;

import tr.com.pelvedor.mobilesecurity.vpn.BillingActivity;

public class DismissClickListener implements DialogInterface.OnClickListener {

    public DismissClickListener(BillingActivity.LicenseActivationTask licenseActivationTask) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
