/*
 * Redraws the billing screen from the stored license-activated flag. When the flag is set it shows
 * the activated text and hides the price, title, description and store menu; otherwise it shows
 * them and rebuilds the price list. It touches views, so BillingActivity runs it on the UI thread.
 * Every view is null-checked.
 */
package tr.com.pelvedor.mobilesecurity.vpn;

import android.view.View;

import vpn.data.QuotaPreferences;

public class LicenseStatusUpdater implements Runnable {
   public final BillingActivity billingActivity;

   public LicenseStatusUpdater(BillingActivity billingActivity) {
      this.billingActivity = billingActivity;
   }

   @Override
   public void run() {
      boolean licenseActed = QuotaPreferences.getInstance(billingActivity.getApplicationContext()).isLicenseKeyActivated();

      if(billingActivity.subscriptionInfoView != null) {
         billingActivity.subscriptionInfoView.setText(licenseActed ?
                 R.string.billing_activity_license_key_activated :
                 R.string.billing_activity_license_key_not_activated);
      }

      if(billingActivity.priceView != null) {
         if(licenseActed) {
            // The price view is never made visible again in this method, so after it is hidden
            // here it stays hidden for this activity instance.
            billingActivity.priceView.setText("");
            billingActivity.priceView.setVisibility(View.GONE);
         } else {
            billingActivity.buildSubscriptionText();
         }
      }

      if(billingActivity.descriptionView != null && billingActivity.titleView != null) {
         if(licenseActed) {
            // INVISIBLE keeps the title and description space in the layout, unlike the GONE used
            // for the price and menu.
            billingActivity.titleView.setVisibility(View.INVISIBLE);
            billingActivity.descriptionView.setVisibility(View.INVISIBLE);
         } else {
            billingActivity.titleView.setVisibility(View.VISIBLE);
            billingActivity.descriptionView.setVisibility(View.VISIBLE);
         }
      }

      if(billingActivity.storeFab != null) {
         if (licenseActed) {
            billingActivity.storeFab.setVisibility(View.GONE);
         } else {
            billingActivity.storeFab.setVisibility(View.VISIBLE);
         }
      }
   }
}
