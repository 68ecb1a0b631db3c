// Stand-in for the Play Billing client in short form, with the store it talks to (unpaid unless a test's own call changes it).
package c.a.a.a;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import c.a.a.b.a_2;

public class l extends BillingClient {
    private static final String TAG = "BillingClient";

    // The store. Test hooks: the codes below, addSku, setPurchase, reset.
    public static int setupCode, subsCode, disconnects;
    public static final List<String> acknowledged = new ArrayList<>(), launched = new ArrayList<>();
    private static final Map<String, SkuDetails> catalogue = new LinkedHashMap<>();
    private static final Map<String, JSONObject> flowPurchases = new HashMap<>();
    private static final List<JSONObject> owned = new ArrayList<>();
    private static final Map<PendingIntent, String> buys = new IdentityHashMap<>();

    public static synchronized void reset() {
        setupCode = subsCode = disconnects = 0;
        for (Map<?, ?> map : Arrays.asList(catalogue, flowPurchases, buys)) {
            map.clear();
        }
        acknowledged.clear();
        launched.clear();
        owned.clear();
    }

    public static synchronized void addSku(String id, String title, String price, String type) {
        try {
            catalogue.put(id, new SkuDetails(json(new JSONObject(), "productId", id, "type", type, "title", title, "price", price,
                    "skuDetailsToken", "details-" + id).toString()));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The next buy flow for sku ends with this purchase (code 0). */
    public static synchronized void setPurchase(String sku, String token) {
        flowPurchases.put(sku, purchase(sku, token));
    }

    private static JSONObject purchase(String sku, String token) {
        SkuDetails item = catalogue.get(sku);
        return json(new JSONObject(), "productId", sku, "type", item == null ? "subs" : item.b.optString("type"),
                "purchaseToken", token, "purchaseState", Purchase.PurchaseState.PURCHASED, "acknowledged", false);
    }

    private static JSONObject json(JSONObject o, Object... pairs) {
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                o.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    private static synchronized boolean takeDisconnect() {
        if (disconnects == 0) {
            return false;
        }
        disconnects--;
        return true;
    }

    private static synchronized Bundle buyIntent(Context context, String sku, String type) {
        launched.add(sku);
        SkuDetails item = catalogue.get(sku);
        boolean isOwned = false;
        for (JSONObject p : owned) {
            isOwned |= p.optString("productId").equals(sku);
        }
        int code = item == null || !item.b.optString("type").equals(type) ? 4 : isOwned ? 7 : 0;
        Bundle out = new Bundle();
        out.putInt("RESPONSE_CODE", code);
        if (code == 0) {
            Intent screen = new Intent("stub.billing.PURCHASE").setPackage(context.getPackageName()).putExtra("productId", sku);
            PendingIntent pi = PendingIntent.getActivity(context, launched.size(), screen, PendingIntent.FLAG_IMMUTABLE);
            buys.put(pi, sku);
            out.putParcelable("BUY_INTENT", pi);
        } else {
            out.putString("DEBUG_MESSAGE", code == 4 ? "Item is not available: " + sku : "Item is already owned: " + sku);
        }
        return out;
    }

    /** The purchase screen's outcome for a buy intent: a test's purchase (0), or else cancelled (1). */
    public static synchronized Bundle purchaseResult(PendingIntent buyIntent) {
        String sku = buys.remove(buyIntent);
        JSONObject p = sku == null ? null : flowPurchases.get(sku);
        int code = p != null ? 0 : 1;
        Bundle out = new Bundle();
        out.putInt("RESPONSE_CODE", code);
        if (code == 0) {
            flowPurchases.remove(sku);
            owned.add(p);
            out.putString("INAPP_PURCHASE_DATA", p.toString());
        } else if (code == 1) {
            out.putString("DEBUG_MESSAGE", "The purchase screen was closed.");
        }
        return out;
    }

    private static synchronized List<SkuDetails> find(List<String> skus, String type) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : skus) {
            SkuDetails item = catalogue.get(sku);
            if (item != null && item.b.optString("type").equals(type)) {
                found.add(item);
            }
        }
        return found;
    }

    private static synchronized List<Purchase> ownedOf(String type) {
        List<Purchase> found = new ArrayList<>();
        for (JSONObject p : owned) {
            if (p.optString("type").equals(type)) {
                found.add(toPurchase(p.toString()));
            }
        }
        return found;
    }

    private static synchronized void acknowledge(String token) {
        acknowledged.add(token);
        for (JSONObject p : owned) {
            if (token.equals(p.optString("purchaseToken"))) {
                json(p, "acknowledged", true);
            }
        }
    }

    private static Purchase toPurchase(String json) {
        try {
            return new Purchase(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // The client.
    public boolean j, k, l, n, p;
    public String b = "3.0.3";
    public int f, g;
    public final d_2 d;
    public final ResultReceiver r;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ExecutorService executor;
    private boolean ready, bound; // bound: the store answered setup, even with a failure code

    public static final class d_2 {
        private final PurchasesUpdatedListener listener;

        d_2(PurchasesUpdatedListener listener) {
            this.listener = listener;
        }

        public PurchasesUpdatedListener b() {
            return listener;
        }
    }

    public l(Context context, PurchasesUpdatedListener listener, boolean pendingPurchases) {
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
        d = new d_2(listener);
        p = pendingPurchases;
        r = new ResultReceiver(handler) {
            @Override
            protected void onReceiveResult(int code, Bundle data) {
                String json = data == null ? null : data.getString("INAPP_PURCHASE_DATA");
                List<Purchase> purchases = json == null ? null : Collections.singletonList(toPurchase(json));
                d.b().onPurchasesUpdated(t.a(code, a_2.a(data, TAG)), purchases);
            }
        };
    }

    public boolean b() {
        return ready;
    }

    @Override
    public void startConnection(final BillingClientStateListener listener) {
        if (!ready && takeDisconnect()) {
            handler.post(listener::onBillingServiceDisconnected);
            return;
        }
        bound = true;
        if (!ready && setupCode == 0) {
            ready = true;
            j = subsCode == 0;
            k = l = n = true;
            executor = Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task, TAG);
                thread.setDaemon(true);
                return thread;
            });
        }
        final s result = ready ? t.ok : t.a(setupCode, "Billing setup failed.");
        handler.post(() -> listener.onBillingSetupFinished(result));
    }

    @Override
    public void endConnection() {
        // Here a later startConnection sets the client up again, whereas Play Billing treats an
        // ended client as closed and reports SERVICE_DISCONNECTED instead of reconnecting.
        ready = bound = false;
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        // This checks bound rather than ready, so after a failed setup it still answers; Play
        // Billing returns SERVICE_DISCONNECTED whenever the client is not ready.
        if (!bound) {
            return t.n;
        }
        if (!FeatureType.SUBSCRIPTIONS.equals(feature)) {
            return t.a(-2, "Unknown feature: " + feature);
        }
        return subsCode == 0 ? t.ok : t.a(subsCode, "Subscriptions are not available.");
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        // The type is not checked, so a null or empty type gives OK with an empty list, where Play
        // Billing answers DEVELOPER_ERROR (5) for a missing SKU type.
        final List<SkuDetails> found = ready ? find(params.skus, params.type) : null;
        handler.post(() -> listener.onSkuDetailsResponse(ready ? t.ok : t.n, found));
    }

    @Override
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return ready ? new Purchase.PurchasesResult(t.ok, ownedOf(skuType)) : new Purchase.PurchasesResult(t.n, null);
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        final s result = !ready ? t.n : TextUtils.isEmpty(params.token) ? t.a(5, "The purchase token is missing.") : t.ok;
        if (result == t.ok) {
            acknowledge(params.token);
        }
        handler.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    /** Runs task off the main thread; onTimeout runs on the main thread if it has not ended after timeout ms. */
    public Future<?> a(Callable<?> task, long timeout, final Runnable onTimeout) {
        final Future<?> future = executor.submit(task);
        if (onTimeout != null) {
            handler.postDelayed(() -> {
                if (!future.isDone()) {
                    future.cancel(true);
                    onTimeout.run();
                }
            }, timeout);
        }
        return future;
    }

    /** Reports a failed flow to the purchases listener. */
    public void a(s result) {
        d.b().onPurchasesUpdated(result, null);
    }

    /** The store's answer to a buy-intent request. */
    Bundle a(String sku, String type) {
        return buyIntent(context, sku, type);
    }
}
