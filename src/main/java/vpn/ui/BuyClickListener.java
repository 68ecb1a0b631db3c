/*
 * Starts a purchase for the subscription the user picked in a dialog. onClick looks up that item's
 * details and builds a params object with every option cleared. It then checks the item's id and
 * type against fields of activity.billingClient, assembles request extras, and waits for the
 * response. Success launches ProxyBillingActivity with the returned buy intent, and a nonzero
 * response code goes to the purchase listener. An early failure leaves the labelled block with a
 * result code, which is passed to instance.a at the end.
 */
package vpn.ui;

import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import c.a.a.a.l;
import c.a.a.a.m;
import c.a.a.a.n;
import c.a.a.a.o;
import c.a.a.a.r;
import c.a.a.a.s;
import c.a.a.a.t;
import c.a.a.a.w;
import c.a.a.b.a_2;

import com.android.billingclient.api.ProxyBillingActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import tr.com.pelvedor.mobilesecurity.vpn.BillingActivity;

public class BuyClickListener implements DialogInterface.OnClickListener {

    public final BillingActivity activity;

    public BuyClickListener(BillingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // selectedSubscription is the row last chosen through SkuSelectListener.
        w sku = activity.subscriptionDetails.get(activity.selectedSubscription);
        // Only the details are set, so the update and extra-params checks below pass unless the
        // details carry a rewardToken.
        r params = new r();
        params.a = sku;
        params.b = null;
        params.c = null;
        params.d = null;
        params.e = false;
        params.f = 0;
        params.g = null;
        l instance = ((l) activity.billingClient);
        s result;
        // launches the billing flow; every failure result is reported after the block
        launch: {
            // If instance.b() returns false, nothing else is read and t.n is reported without
            // logging.
            if (!instance.b()) {
                result = t.n;
                break launch;
            }
            w details = params.a;
            // Null details give a null skuId, so the SKU check below exits before details is
            // dereferenced further down.
            String skuType = details == null ? null : details.b.optString("type");
            String skuId = details == null ? null : details.b.optString("productId");
            boolean hasRewardToken = details != null && details.b.has("rewardToken");
            // The checks run in a fixed order (id, type, subscription support, update support,
            // extra params), and the first failure decides the result.
            if (skuId == null) {
                a_2.b("BillingClient", "Please fix the input params. SKU can't be null.");
                result = t.k;
                break launch;
            }
            if (skuType == null) {
                a_2.b("BillingClient", "Please fix the input params. SkuType can't be null.");
                result = t.l;
                break launch;
            }
            if (skuType.equals("subs") && !instance.j) {
                a_2.b("BillingClient", "Current client doesn't support subscriptions.");
                result = t.p;
                break launch;
            }
            boolean isUpdate = params.b != null;
            if (isUpdate && !instance.k) {
                a_2.b("BillingClient", "Current client doesn't support subscriptions update.");
                result = t.q;
                break launch;
            }
            // With the params built above this is false, so only a rewardToken in the details can
            // reach this rejection.
            boolean hasExtraParams = params.e || params.d != null || params.g != null || params.f != 0;
            if ((hasExtraParams && !instance.l) || (hasRewardToken && !instance.l)) {
                a_2.b("BillingClient", "Current client doesn't support extra params for buy intent.");
                result = t.g;
                break launch;
            }
            a_2.a("BillingClient", "Constructing buy intent for " + skuId + ", item type: " + skuType);
            Future future;
            // When instance.l is set, extras are assembled and m is submitted; otherwise n or o is
            // chosen by whether this is an update.
            if (instance.l) {
                Bundle extras = new Bundle();
                extras.putString("playBillingLibraryVersion", instance.b);
                // Each optional key is added only when it has a value, so an unset option is
                // absent rather than empty.
                if (params.d() != 0) {
                    extras.putInt("prorationMode", params.d());
                }
                if (!TextUtils.isEmpty(params.a())) {
                    extras.putString("accountId", params.a());
                }
                if (params.e()) {
                    extras.putBoolean("vr", true);
                }
                // params.b was set to null above, so skusToReplace is not added on this path.
                if (!TextUtils.isEmpty(params.b)) {
                    extras.putStringArrayList("skusToReplace",
                            new ArrayList<>(Arrays.asList(new String[]{params.b})));
                }
                if (!TextUtils.isEmpty(params.c())) {
                    extras.putString("oldSkuPurchaseToken", params.c());
                }
                if (!TextUtils.isEmpty(params.b())) {
                    extras.putString("developerId", params.b());
                }
                if (instance.n && instance.p) {
                    extras.putBoolean("enablePendingPurchases", true);
                }
                // details is non-null here because null details already left the block at the SKU
                // check.
                if (!details.b().isEmpty()) {
                    extras.putString("skuDetailsToken", details.b());
                }
                if (hasRewardToken) {
                    extras.putString("rewardToken", details.b.optString("rewardToken"));
                    int childDirected = instance.f;
                    if (childDirected != 0) {
                        extras.putInt("childDirected", childDirected);
                    }
                    int underAgeOfConsent = instance.g;
                    if (underAgeOfConsent != 0) {
                        extras.putInt("underAgeOfConsent", underAgeOfConsent);
                    }
                }
                int apiVersion = instance.n ? 9 : params.e() ? 7 : 6;
                future = instance.a(new m(instance, apiVersion, skuId, skuType, extras), 5000L, null);
            } else {
                future = instance.a(isUpdate ? new n(instance, params, skuId) : new o(instance, skuId, skuType), 5000L, null);
            }
            try {
                // Waits at most 5000 ms. A timeout or cancellation reports t.o, and any other
                // exception reports t.n.
                Bundle response = (Bundle) future.get(5000L, TimeUnit.MILLISECONDS);
                int responseCode = a_2.b(response, "BillingClient");
                String debugMessage = a_2.a(response, "BillingClient");
                // A nonzero code bypasses the end-of-block report and goes to the
                // PurchaseUpdateListener with the code, the debug message and no purchases.
                if (responseCode != 0) {
                    a_2.b("BillingClient", "Unable to buy item, Error response code: " + responseCode);
                    s.b_2 errorBuilder = s.a();
                    errorBuilder.a = responseCode;
                    errorBuilder.b = debugMessage;
                    s errorResult = errorBuilder.a();
                    ((BillingActivity.PurchaseUpdateListener) instance.d.b()).onPurchasesUpdated(errorResult, null);
                    return;
                }
                // On success the method only launches this intent and returns; nothing is passed
                // to instance.a.
                Intent intent = new Intent(activity, ProxyBillingActivity.class);
                intent.putExtra("result_receiver", instance.r);
                intent.putExtra("BUY_INTENT", (PendingIntent) response.getParcelable("BUY_INTENT"));
                activity.startActivity(intent);
            } catch (TimeoutException | CancellationException e) {
                a_2.b("BillingClient", "Time out while launching billing flow: ; for sku: " + skuId + "; try to reconnect");
                result = t.o;
                break launch;
            } catch (Exception e) {
                a_2.b("BillingClient", "Exception while launching billing flow: ; for sku: " + skuId + "; try to reconnect");
                result = t.n;
                break launch;
            }
            // Both the success path and the error-response path return here, so only the break
            // exits reach the final report.
            return;
        }
        // Each break sets result just before leaving the block.
        instance.a(result);
    }
}
