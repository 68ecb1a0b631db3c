// Stand-in for Play Billing's subscription-update buy-intent request, in short form.
package c.a.a.a;

import android.os.Bundle;

import java.util.concurrent.Callable;

public class n implements Callable<Bundle> {
    private final l client;
    private final r params;
    private final String sku;

    public n(l client, r params, String sku) {
        this.client = client;
        this.params = params;
        this.sku = sku;
    }

    @Override
    public Bundle call() {
        // The old SKU, token and proration mode in params are ignored here, whereas Play Billing
        // sends them with the request.
        return client.a(sku, params.a == null ? "subs" : params.a.b.optString("type"));
    }
}
