/*
 * Runs the subscription and license screen. It makes sure a device uid is stored, then asks the
 * license server whether that uid already holds a license. Only when the server gives a parsed
 * "not licensed" answer does it open a Play Billing connection, load the two subscription SKUs and
 * check the user's existing subscriptions. Each purchased subscription, whether from the billing
 * flow or from queryPurchases, is sent to the server by PurchaseCheckTask and acknowledged with
 * Play only after the server accepts it. A promo key typed into the floating menu goes through
 * LicenseActivationTask. All three tasks write their result to QuotaPreferences and redraw the
 * screen through LicenseStatusUpdater, sharing one progress dialog.
 */
package tr.com.pelvedor.mobilesecurity.vpn;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.billing.model.LicenseResponse;
import app.billing.model.PurchaseResponse;
import vpn.data.QuotaPreferences;
import vpn.data.DateDeserializer;

import b.q.v;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import com.google.android.material.internal.NavigationMenu;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.github.yavski.fabspeeddial.FabSpeedDial;
import io.github.yavski.fabspeeddial.SimpleMenuListenerAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import tr.com.pelvedor.mobilesecurity.vpn.models.LicenseCheck;
import tr.com.pelvedor.mobilesecurity.vpn.models.PurchaseCheck;
import vpn.ui.BuyClickListener;
import vpn.ui.ClearLicenseClickListener;
import vpn.ui.DismissClickListener;
import vpn.ui.SkuSelectListener;

public class BillingActivity extends AppCompatActivity {

   /**
    * Stays null until LicenseSyncTask gets a parsed negative answer, which is the only place it is
    * built; onDestroy ends the connection and nulls it again, and queryPurchases checks for null
    * before using it.
    */
   public BillingClient billingClient;

   //Play billing service state
   public int billingResponse = -9352794;

   //Subscriptions
   public ArrayList<SkuDetails> subscriptionDetails;
   /**
    * Holds one "title : price" line per SKU, built by buildSubscriptionText and shown in
    * priceView.
    */
   public String subscriptionText = "";
   /**
    * Index into subscriptionDetails that the subscription dialog opens as checked; it starts at 0,
    * the first SKU in list order.
    */
   public int selectedSubscription = 0;

   /**
    * Each task field is non-null only while that task runs; its onPostExecute or onCancelled sets
    * it back to null.
    */
   public LicenseActivationTask activationTask = null;
   public PurchaseCheckTask purchaseTask = null;
   public LicenseSyncTask syncTask = null;

   //Used to acknowledge Subscriptions/Purchases
   public AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener() {
      @Override
      public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
         final String LOG_TAG = "ACMEBilling";
         // Code 0 is BillingResponseCode.OK; every other code is only logged, and the
         // acknowledgement is not retried here.
         switch(billingResult.getResponseCode()) {
            case 0:
               Log.d(LOG_TAG,"acknowledgement of Purchase is SUCCESSFULL");
               break;
            default:
               Log.d(LOG_TAG,"acknowledgement of Purchase is FAILED");
               break;
         }
      }

   };

   //Single point of call for purchases
   public PurchasesUpdatedListener purchasesListener = new PurchaseUpdateListener();

   /**
    * Receives results of purchase flows started on billingClient, since the listener is registered
    * when the client is built in LicenseSyncTask.
    */
   public class PurchaseUpdateListener implements PurchasesUpdatedListener {
      @Override
      public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
         final String LOG_TAG = "ACMEBilling";

         int resp = billingResult.getResponseCode();
         // On OK each PURCHASED item goes to the server through verifyPurchase; PENDING items are
         // skipped until a later update or queryPurchases sees them as purchased.
         if(resp == 0  && purchases != null) {
            for(Purchase pr : purchases) {
               switch(pr.getPurchaseState()) {
                  case Purchase.PurchaseState.PURCHASED:
                     verifyPurchase(pr);
                     break;
                  case Purchase.PurchaseState.PENDING:
                     break;
               }
            }
         } else {
            // Code 1 is USER_CANCELED and is only logged; code 7 is ITEM_ALREADY_OWNED, so owned
            // subscriptions are queried again to send the existing one through server
            // verification; any other failure code is dropped silently.
            if (billingResult.getResponseCode() == 1) {
               Log.d(LOG_TAG, "User Cancel the subscription");
            } else if(billingResult.getResponseCode() == 7) {
               queryPurchases();
            }
         }
      }
   }

   /**
    * Counts reconnect attempts made by billingStateListener; onCreate is the only place it is
    * reset.
    */
   public int connectionRetries;

   /**
    * Shared by all three tasks and created lazily by showProgress.
    */
   public ProgressDialog progressDialog;
   public TextView descriptionView;
   public TextView titleView;
   public TextView priceView;
   public TextView subscriptionInfoView;

   public FabSpeedDial storeFab;

   @Override
   public void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_billing);

      Toolbar toolbar = findViewById(R.id.activity_billing_toolbar);
      setSupportActionBar(toolbar);
      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null) {
         actionBar.setDisplayHomeAsUpEnabled(true);
         actionBar.setDisplayShowHomeEnabled(true);
      }

      toolbar.setNavigationOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            onBackPressed();
         }
      });

      // The returned view is not kept.
      findViewById(R.id.activity_setting_license_check_progress);
      priceView = findViewById(R.id.activity_billing_price);
      subscriptionInfoView = findViewById(R.id.textViewSubscriptionInfo);
      storeFab = findViewById(R.id.store_fab);

      //No connection retries yet
      connectionRetries = 0;

      // Views are looked up before setupStore runs because LicenseStatusUpdater reads these
      // fields.
      descriptionView = findViewById(R.id.textViewDescriptionAboutSubscriptions);
      titleView = findViewById(R.id.textViewTitleAboutSubscriptions);

      // When v.c holds for the stored uid, registerDevice first derives and stores one and then
      // calls setupStore itself; otherwise the store is set up directly.
      if(v.c(QuotaPreferences.getInstance(getApplicationContext()).getDeviceUid())) {
         registerDevice();
      } else {
         setupStore();
      }
   }

   @Override
   public void onDestroy() {
      super.onDestroy();

      //Close the connection to the billing service
      if (billingClient != null) {
         billingClient.endConnection();
         billingClient = null;
      }
   }

   @Override
   public void onRequestPermissionsResult(
         int requestCode,
         @NonNull String[] permissions,
         @NonNull int[] grantResults)
   {
      super.onRequestPermissionsResult(requestCode,permissions,grantResults);

      // 3334 is the request code used in registerDevice and by the rationale dialog's re-request.
      switch(requestCode) {
         case 3334:
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               registerDevice();
            } else {
               AlertDialog.Builder permBuilder;

               // A rationale is offered after a plain denial, so the dialog explains and asks
               // again once it is dismissed by OK or back. When no rationale is offered, typically
               // after "don't ask again", the only route is the app's settings page, or Cancel
               // leaves the screen.
               if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                  permBuilder = new AlertDialog.Builder(this);
                  permBuilder.setTitle(R.string.app_name);
                  permBuilder.setPositiveButton(android.R.string.ok, null);
                  permBuilder.setMessage(R.string.read_phone_state_permission_text);
                  permBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                     @TargetApi(23)
                     @Override
                     public void onDismiss(DialogInterface dialogInterface) {
                        // Activity.requestPermissions exists from API 23, hence the TargetApi
                        // annotation.
                        requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 3334);
                     }
                  });
               } else {
                  permBuilder = new AlertDialog.Builder(this)
                          .setTitle(getResources().getString(R.string.app_name))
                          .setMessage(getResources().getString(R.string.read_phone_state_permission_text_never_ask))
                          .setCancelable(false)
                          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                             @Override
                             public void onClick(DialogInterface dialogInterface, int i) {
                                // Opens this app's details page, where the permission can be
                                // granted by hand; onRestart retries registration on return.
                                Intent goToSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                goToSettings.addCategory(Intent.CATEGORY_DEFAULT);
                                goToSettings.setData(Uri.parse("package:" + getPackageName()));
                                startActivity(goToSettings);
                             }
                          })
                          .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                             @Override
                             public void onClick(DialogInterface dialogInterface, int i) {
                                onBackPressed();
                             }
                          });
               }
               permBuilder.show();
            }
            break;

         default:
            break;
      }
   }

   @Override
   public void onRestart() {
      super.onRestart();

      // Returning from the settings page may have granted the permission, so registration is tried
      // again.
      if(v.c(QuotaPreferences.getInstance(getApplicationContext()).getDeviceUid())) {
         registerDevice();
      }

      // Picks up subscriptions bought elsewhere while the screen was hidden; it does nothing if
      // billing was never started or has ended.
      queryPurchases();
   }

   /**
    * Derives the device uid once. From Android Q, ANDROID_ID is read without any permission; below
    * Q the telephony device id needs READ_PHONE_STATE. If that permission is missing, it is
    * requested and the method returns, and onRequestPermissionsResult calls it again after a
    * grant.
    */
   public final void registerDevice() {
      if (v.c(QuotaPreferences.getInstance(getApplicationContext()).getDeviceUid())) {
         String deviceId;

         if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
         } else {
            if(ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
               TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
               if(telephonyManager != null) {
                  deviceId = telephonyManager.getDeviceId();
               } else {
                  // Without a telephony service it returns without storing a uid or calling
                  // setupStore.
                  return;
               }
            } else {
               ActivityCompat.requestPermissions(this,
                       new String[]{android.Manifest.permission.READ_PHONE_STATE},
                       3334);
               return;
            }
         }

         // The raw id is passed through v.b before storing, and storing it makes the guard above
         // skip this block on later calls.
         String uid = v.b(deviceId);
         QuotaPreferences.getInstance(getApplicationContext()).setDeviceUid(uid);

         setupStore();
      }
   }

   public final void setupStore() {
      runOnUiThread(new LicenseStatusUpdater(this));

      if(storeFab != null) {
         storeFab.setMenuListener(new SimpleMenuListenerAdapter() {

            @Override
            public boolean onPrepareMenu(NavigationMenu menu) {
               return true;
            }

            @Override
            public boolean onMenuItemSelected(MenuItem menuItem) {
               switch(menuItem.getItemId()) {
                  case R.id.action_subscribe_on_google_play:
                     int resultId;

                     //Check whether the user's Google Play supports subscriptions or not.
                     BillingResult subsResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
                     // Code 0 means the Play Store supports subscriptions. The inner switch then
                     // uses billingResponse, the code stored by onBillingSetupFinished.
                     switch(subsResult.getResponseCode()) {
                        case 0:
                           switch (billingResponse) {
                              case 0:
                                 // The details list is null until the SKU query answers, for
                                 // example if setup has not finished, or empty if Play returned
                                 // none.
                                 if (subscriptionDetails == null || subscriptionDetails.size() == 0) {
                                    Toast.makeText(
                                            BillingActivity.this,
                                            getString(R.string.billing_activity_subscription_options_couldnt_obtained),
                                            Toast.LENGTH_SHORT).show();
                                    resultId = 0;
                                 } else {
                                    AlertDialog.Builder subsDialogBuilder = new AlertDialog.Builder(BillingActivity.this);

                                    CharSequence[] subscriptionStrings = new CharSequence[subscriptionDetails.size()];

                                    for (int i = 0; i < subscriptionDetails.size(); i++) {
                                       subscriptionStrings[i] = String.format("%s : %s",
                                               subscriptionDetails.get(i).getTitle(),
                                               subscriptionDetails.get(i).getPrice());
                                    }

                                    subsDialogBuilder.setTitle(getString(R.string.billing_activity_select_subscription_title));
                                    // Both listeners receive the activity; the chosen row index
                                    // starts from selectedSubscription.
                                    subsDialogBuilder.setSingleChoiceItems(subscriptionStrings,
                                            selectedSubscription,
                                            new SkuSelectListener(BillingActivity.this));

                                    subsDialogBuilder.setPositiveButton(android.R.string.ok, new BuyClickListener(BillingActivity.this));

                                    subsDialogBuilder.setNegativeButton(android.R.string.cancel, null);

                                    AlertDialog subsDlg = subsDialogBuilder.create();
                                    subsDlg.show();
                                    resultId = 0;
                                 }
                                 break;

                              // -1 is SERVICE_DISCONNECTED, 2 is SERVICE_UNAVAILABLE and 3 is
                              // BILLING_UNAVAILABLE, each mapped to its own message.
                              case -1:
                                 resultId = R.string.billing_activity_play_billing_service_disconnected;
                                 break;

                              case 2:
                                 resultId = R.string.billing_activity_play_billing_service_not_available;
                                 break;

                              case 3:
                                 resultId = R.string.billing_activity_play_billing_not_available;
                                 break;

                              // This also covers the starting value of billingResponse before
                              // setup has answered: no case matches, resultId is 0 and no toast
                              // appears.
                              default:
                                 resultId = 0;
                           }

                           break;

                        default:
                           resultId = R.string.billing_activity_select_subscription_not_supported;
                     }

                     // A resultId of 0 means a message or dialog was already shown, or there is
                     // nothing to say.
                     if(resultId != 0) {
                        Toast.makeText(
                                BillingActivity.this,
                                getString(resultId),
                                Toast.LENGTH_SHORT).show();
                     }

                     break;

                  case R.id.action_enter_promo_code:
                     AlertDialog.Builder promoKeyDialogBuilder = new AlertDialog.Builder(BillingActivity.this);
                     promoKeyDialogBuilder.setTitle(R.string.app_name);
                     promoKeyDialogBuilder.setMessage(R.string.enter_license_key);

                     final EditText licenseInput = new EditText(BillingActivity.this);
                     licenseInput.setLayoutParams(new LinearLayout.LayoutParams(
                             ViewGroup.LayoutParams.MATCH_PARENT,
                             ViewGroup.LayoutParams.MATCH_PARENT));
                     promoKeyDialogBuilder.setView(licenseInput);

                     // Set up the buttons
                     promoKeyDialogBuilder.setPositiveButton(android.R.string.ok, null);
                     promoKeyDialogBuilder.setNegativeButton(android.R.string.cancel,
                             new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                   dialog.cancel();
                                }
                             });

                     final AlertDialog dialog = promoKeyDialogBuilder.create();

                     dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                           // getButton returns the button only after the dialog is shown, which is
                           // why the handler is attached in onShow.
                           Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                           b.setOnClickListener(new View.OnClickListener() {
                              @Override
                              public void onClick(View view) {
                                 String keyText = licenseInput.getText().toString();
                                 keyText = keyText.trim();

                                 // The trimmed key is sent only when v.c does not hold for it;
                                 // otherwise an alert is shown, the field is cleared and the key
                                 // dialog stays open.
                                 if (!v.c(keyText)) {
                                    showProgress(true);
                                    activationTask = new LicenseActivationTask(keyText);
                                    activationTask.execute((Void)null);
                                    dialog.dismiss();
                                 } else {
                                    AlertDialog.Builder invalidLKeyAlertDlgBuilder = new AlertDialog.Builder(BillingActivity.this);
                                    invalidLKeyAlertDlgBuilder.setMessage(R.string.license_key_invalid);
                                    invalidLKeyAlertDlgBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                       @Override
                                       public void onClick(DialogInterface dialogInterface, int i) {
                                          dialogInterface.dismiss();
                                       }
                                    });
                                    invalidLKeyAlertDlgBuilder.show();
                                    licenseInput.setText("");
                                 }
                              }
                           });
                        }
                     });
                     // Not cancelable, so back or an outside tap cannot close it; only Cancel or a
                     // sent key does.
                     dialog.setCancelable(false);
                     dialog.show();
                     break;

                  default:
                     // Unhandled menu items return false so the menu treats them as not consumed.
                     return false;
               }

               return true;
            }
         });
         storeFab.setVisibility(View.GONE);
      }
      // The sync result decides whether Play Billing is started at all.
      showProgress(true);
      syncTask = new LicenseSyncTask();
      syncTask.execute((Void)null);
   }

   /**
    * Queries the subscriptions Play already knows for this user, synchronously. Each PURCHASED one
    * starts its own PurchaseCheckTask; with two such purchases, two tasks run and purchaseTask
    * refers to the second. Only when the list is empty is the price list shown. A non-OK result
    * changes nothing.
    */
   public final void queryPurchases() {
      if (billingClient != null) {
         Purchase.PurchasesResult purchase = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
         if (purchase.getBillingResult().getResponseCode() == BillingClient.BillingResponseCode.OK) {
            List<Purchase> purchasesList = purchase.getPurchasesList();
            if (purchasesList != null && purchasesList.size() != 0) {
               for (Purchase pr : purchasesList) {
                  switch (pr.getPurchaseState()) {
                     case Purchase.PurchaseState.PURCHASED:
                        verifyPurchase(pr);
                        break;

                     case Purchase.PurchaseState.PENDING:
                        break;
                  }
               }
            } else {
               buildSubscriptionText();
            }
         }
      }
   }

   /**
    * Called only after the server accepts the purchase in PurchaseCheckTask; purchases that are
    * already acknowledged are skipped.
    */
   public final void acknowledgePurchase(Purchase pr) {
      if(!pr.isAcknowledged()) {
         String token = pr.getPurchaseToken();
         AcknowledgePurchaseParams acknowledgePurchaseParams =
                 AcknowledgePurchaseParams
                         .newBuilder()
                         .setPurchaseToken(token)
                         .build();

         billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeListener);
      }
   }

   /**
    * Posts the typed key and the stored device uid to the license server. licenseValid stays true
    * only when the reply was read and parsed; then a false result means the server rejected the
    * key. Any exception, a 404 included, sets it to false, which onPostExecute shows as a
    * connection error.
    */
   public class LicenseActivationTask extends AsyncTask<Void, Void, Boolean> {
      public String serverUrl = "";
      public boolean licenseValid = true;
      public String licenseKey = "";
      public LicenseActivationTask(String key) {
         serverUrl = "https://licenses.example/api/licenses/v1/CheckLicense";
         licenseKey = key;
      }

      @Override
      public Boolean doInBackground(Void... params) {
         HttpsURLConnection connection = null;

         GsonBuilder gsonBuilder = new GsonBuilder();
         // Null fields of LicenseCheck are written as JSON nulls instead of being left out; the
         // other two tasks do not set this.
         gsonBuilder.serializeNulls();
         gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());

         Gson gson = gsonBuilder.create();
         try {
            connection = (HttpsURLConnection) new URL(serverUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");

            LicenseCheck licenseCheck = new LicenseCheck(licenseKey,
                    QuotaPreferences.getInstance(getApplicationContext()).getDeviceUid(), 11);
            String check = gson.toJson(licenseCheck, LicenseCheck.class);

            OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
            out.write(check);
            out.close();

            connection.connect();
            // For HTTP error statuses getInputStream throws, so control jumps to the outer catch,
            // which then reads the response code.
            InputStream in = connection.getInputStream();
            try {
               BufferedReader br = new BufferedReader(new InputStreamReader(in));
               StringBuilder sb = new StringBuilder();
               String line;
               while ((line = br.readLine()) != null) {
                  sb.append(line);
               }

               // The body is joined line by line, with the line breaks dropped, before it is
               // parsed.
               LicenseResponse lr = gson.fromJson(sb.toString(), LicenseResponse.class);
               return lr.getLicenseResult();

            } catch (Exception ex) {
               licenseValid = false;
               Log.d("ACME", ex.getMessage());
            }

         } catch (Exception ex) {
            licenseValid = false;
            if (connection != null) {
               try {
                  int respCode = connection.getResponseCode();
                  // A 404 returns false just as the fall-through below does; licenseValid is
                  // already false either way.
                  if (respCode == 404)
                     return false;
               } catch (IOException ioEx) {
                  ioEx.printStackTrace();
               }
            }
         }
         return false;
      }

      /**
       * Runs on the UI thread. Success stores the activated flag and the key before the redraw, so
       * LicenseStatusUpdater sees the new state.
       */
      @Override
      public void onPostExecute(final Boolean success) {
         activationTask = null;
         showProgress(false);

         if (success) {
            QuotaPreferences.getInstance(getApplicationContext()).setLicenseActivated(true);
            QuotaPreferences.getInstance(getApplicationContext()).setLicenseKey(licenseKey);
            updateLicenseUi();
         } else {
            AlertDialog.Builder dlgBuilder;
            // Chooses between a rejected-key message and a connection error, using the flag set in
            // doInBackground.
            if(licenseValid) {
               dlgBuilder = new AlertDialog.Builder(BillingActivity.this);
               dlgBuilder.setMessage(R.string.license_key_invalid);
               dlgBuilder.setPositiveButton(android.R.string.ok, new DismissClickListener(this));
            } else {
               dlgBuilder = new AlertDialog.Builder(BillingActivity.this);
               dlgBuilder.setTitle(R.string.app_name);
               dlgBuilder.setPositiveButton(android.R.string.ok, null);
               dlgBuilder.setMessage(R.string.error_connecting_server);
            }

            dlgBuilder.show();
         }
      }

      @Override
      public void onCancelled() {
         activationTask = null;
         showProgress(false);
      }
   }

   /**
    * Sends the purchase's SKU and token with the device uid and package name to the license
    * server. purchaseValid follows the same rule as licenseValid: true only when the reply was
    * parsed.
    */
   public class PurchaseCheckTask extends AsyncTask<Void, Void, Boolean> {
      public String serverUrl = "";
      public boolean purchaseValid = true;
      public Purchase purchase = null;
      public BillingActivity activity = BillingActivity.this;

      public PurchaseCheckTask(Purchase p) {
         serverUrl = "https://licenses.example/api/licenses/v1/CheckPurchase";
         this.purchase = p;
      }

      @Override
      public Boolean doInBackground(Void... params) {
         HttpsURLConnection connection = null;

         GsonBuilder gsonBuilder = new GsonBuilder();
         gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());

         Gson gson = gsonBuilder.create();
         try {
            connection = (HttpsURLConnection) new URL(serverUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");

            PurchaseCheck purchaseCheck = new PurchaseCheck(purchase.getSku(),
                    QuotaPreferences.getInstance(getApplicationContext()).getDeviceUid(),
                    getPackageName(), purchase.getPurchaseToken(), 11, 1);
            String check = gson.toJson(purchaseCheck, PurchaseCheck.class);

            OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
            out.write(check);
            out.close();

            connection.connect();
            InputStream in = connection.getInputStream();
            try {
               BufferedReader br = new BufferedReader(new InputStreamReader(in));
               // The reply is parsed straight from the reader, without first building a string.
               PurchaseResponse resp = gson.fromJson(br, PurchaseResponse.class);
               return resp.purchaseResult;

            } catch (Exception ex) {
               purchaseValid = false;
               Log.d("ACME", ex.getMessage());
            }

         } catch (Exception ex) {
            purchaseValid = false;
            if (connection != null) {
               try {
                  int respCode = connection.getResponseCode();

                  if (respCode == 404)
                     return false;
               } catch (IOException ioEx) {
                  ioEx.printStackTrace();
               }
            }
         }
         return false;
      }

      @Override
      public void onPostExecute(final Boolean success) {
         purchaseTask = null;
         showProgress(false);

         // Acknowledging only after a positive server answer means a purchase the server rejects
         // stays unacknowledged with Play.
         if (success) {
            QuotaPreferences.getInstance(getApplicationContext()).setLicenseActivated(true);
            updateLicenseUi();
            acknowledgePurchase(purchase);
         } else {
            AlertDialog.Builder dlgBuilder;
            if(purchaseValid) {
               dlgBuilder = new AlertDialog.Builder(BillingActivity.this);
               dlgBuilder.setMessage(R.string.purchase_invalid);
               dlgBuilder.setPositiveButton(android.R.string.ok, new ClearLicenseClickListener(this));
            } else {
               dlgBuilder = new AlertDialog.Builder(BillingActivity.this);
               dlgBuilder.setTitle(R.string.app_name);
               dlgBuilder.setPositiveButton(android.R.string.ok, null);
               dlgBuilder.setMessage(R.string.error_connecting_server);
            }

            dlgBuilder.show();
         }
      }

      @Override
      public void onCancelled() {
         purchaseTask = null;
         showProgress(false);
      }
   }

   /**
    * Asks the server, by GET with the device uid in the path, whether this device already holds a
    * license. The uid is read in the constructor, so it must be stored before setupStore runs, as
    * registerDevice does.
    */
   public class LicenseSyncTask extends AsyncTask<Void, Void, Boolean> {
      public String serverUrl;
      public boolean syncValid = true;

      public LicenseSyncTask() {
         serverUrl = "https://licenses.example/api/licenses/v1/";
         serverUrl += QuotaPreferences.getInstance(getApplicationContext()).getDeviceUid();
         serverUrl += "/SyncLicense?appType=11";
      }

      @Override
      public Boolean doInBackground(Void... params) {
         HttpsURLConnection connection = null;

         GsonBuilder gsonBuilder = new GsonBuilder();
         gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());

         Gson gson = gsonBuilder.create();
         try {
            connection = (HttpsURLConnection)new URL(serverUrl).openConnection();
            connection.setRequestMethod("GET");

            InputStream in = connection.getInputStream();
            try {
               BufferedReader br = new BufferedReader(new InputStreamReader(in));
               LicenseResponse resp = gson.fromJson(br, LicenseResponse.class);
               return resp.getLicenseResult();

            } catch(Exception ex) {
               syncValid = false;
               Log.d("ACME", ex.getMessage());
            }
         } catch (Exception ex) {
            syncValid = false;
            if (connection != null) {
               try {
                  int respCode = connection.getResponseCode();
                  if(respCode == 404)
                     return false;
               } catch (IOException ioEx) {
                  ioEx.printStackTrace();
               }
            }
         }
         return false;
      }

      @Override
      public void onPostExecute(final Boolean success) {
         syncTask = null;
         showProgress(false);

         // A parsed "not licensed" answer clears the flag and is the only path that builds
         // billingClient and starts the connection. A read or parse failure, including a 404,
         // shows a connection error and does not start billing.
         if (success) {
            QuotaPreferences.getInstance(getApplicationContext()).setLicenseActivated(true);
            updateLicenseUi();
         } else {
            if(syncValid) {
               QuotaPreferences.getInstance(getApplicationContext()).setLicenseActivated(false);
               updateLicenseUi();
               //Start the play billing query to retrieve subscription status
               billingClient = BillingClient
                       .newBuilder(getApplicationContext())
                       .setListener(purchasesListener)
                       .enablePendingPurchases().build();

               // startConnection is asynchronous; the outcome arrives in billingStateListener.
               billingClient.startConnection(billingStateListener);
            } else {
               AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(BillingActivity.this);
               dlgBuilder.setTitle(R.string.app_name);
               dlgBuilder.setPositiveButton(android.R.string.ok, null);
               dlgBuilder.setMessage(R.string.error_connecting_server);
               dlgBuilder.show();
            }
         }
      }

      @Override
      public void onCancelled() {
         syncTask = null;
         showProgress(false);
      }
   }

   /**
    * ProgressDialog.show displays the dialog when it is first created, and later calls reuse that
    * one dialog. When tasks overlap, for example a sync and a purchase check, the first to finish
    * hides it for both.
    */
   public final void showProgress(boolean show) {
      if(progressDialog == null) {
         progressDialog = ProgressDialog.show(
                 this,
                 getResources().getString(R.string.please_wait),
                 getResources().getString(R.string.please_wait_while_we_get_your_subscriptions), true);
      }

      if(show) {
         progressDialog.setCancelable(false);
         progressDialog.show();
      } else {
         progressDialog.dismiss();
      }
   }

   /**
    * Each call starts a new server check and replaces the purchaseTask reference.
    */
   public final void verifyPurchase(Purchase pr) {
      showProgress(true);
      purchaseTask = new PurchaseCheckTask(pr);
      purchaseTask.execute((Void)null);
   }

   public static void refreshLicenseStatus(BillingActivity activity) {
      activity.updateLicenseUi();
   }

   /**
    * Posts to the UI thread, so billing and task callbacks can call it from any thread.
    */
   public final void updateLicenseUi() {
      runOnUiThread(new LicenseStatusUpdater(this));
   }

   /**
    * Builds one "title : price" line per SKU in list order; two SKUs give two lines, each ending
    * in a newline. The view is written through runOnUiThread because queryPurchases may run on a
    * billing callback thread. With no details loaded the text is cleared, but the view is left
    * unchanged.
    */
   public final void buildSubscriptionText() {
      subscriptionText = "";

      if (subscriptionDetails != null) {
         for (SkuDetails sd : subscriptionDetails) {
            subscriptionText = subscriptionText + String.format("%s : %s",
                    sd.getTitle(),
                    sd.getPrice());
            subscriptionText = subscriptionText + "\n";
         }

         runOnUiThread(new Runnable() {
            @Override
            public void run() {
               if (priceView != null)
                  priceView.setText(subscriptionText);
            }
         });
      }
   }

   //Re-connection listener
   public BillingClientStateListener billingStateListener = new BillingClientStateListener() {
      // Waits 200 ms, then reconnects while the counter is below 5. Starting from 0, disconnects
      // raise it to 1 through 5 with a reconnect each time, five reconnects in all; the next
      // disconnect only shows the failure toast on the UI thread.
      @Override
      public void onBillingServiceDisconnected() {
         try {
            Thread.sleep(200);
         } catch (InterruptedException iEx) {
            iEx.printStackTrace();
         }

         if(connectionRetries == 5) {
            final BillingActivity act = BillingActivity.this;
            act.runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  android.widget.Toast.makeText(act,
                          getString(R.string.billing_activity_google_play_connection_failed),
                          android.widget.Toast.LENGTH_SHORT).show();
               }
            });
         } else {
            ++connectionRetries;
            billingClient.startConnection(this);
         }
      }

      @Override
      public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
         // Kept for the subscribe menu item, which maps this code to a message.
         billingResponse = billingResult.getResponseCode();
         if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Both subscription SKUs are queried as type SUBS in one call.
            List<String> skuList = new ArrayList<> ();
            skuList.add("pelvedor.vpn.subscription.1month");
            skuList.add("pelvedor.vpn.subscription.12months");

            List<String> subskuList = new ArrayList<>(skuList);
            billingClient.querySkuDetailsAsync(
                 SkuDetailsParams.newBuilder().setSkusList(subskuList).setType(BillingClient.SkuType.SUBS).build(),
                    skuDetailsListener);
         }
      }
   };

   public SkuDetailsResponseListener skuDetailsListener = new SkuDetailsResponseListener() {
      @Override
      public void onSkuDetailsResponse(@NonNull BillingResult billingResult, List<SkuDetails> skuDetailsList) {
         // The SKU result code is not checked; only subscription support is. A null list keeps the
         // previous details, and queryPurchases then either verifies owned purchases or shows the
         // price list.
         if (billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if(skuDetailsList != null)
               subscriptionDetails = new ArrayList<>(skuDetailsList);
            queryPurchases();
         }
      }
   };
}
