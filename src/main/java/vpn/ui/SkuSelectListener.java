/*
 * Records which row the user picked in the subscription dialog, so BuyClickListener later buys
 * that item.
 */
package vpn.ui;

import android.content.DialogInterface;

import tr.com.pelvedor.mobilesecurity.vpn.BillingActivity;

public class SkuSelectListener implements DialogInterface.OnClickListener {

    public final BillingActivity activity;

    public SkuSelectListener(BillingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the position of the clicked row; nothing is bought here.
        activity.selectedSubscription = which;
    }
}
