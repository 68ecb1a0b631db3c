// Stand-in for Play Billing's plain buy-intent request, in short form.
package c.a.a.a;

import android.os.Bundle;

import java.util.concurrent.Callable;

public class o implements Callable<Bundle> {
    private final l client;
    private final String sku, type;

    public o(l client, String sku, String type) {
        this.client = client;
        this.sku = sku;
        this.type = type;
    }

    @Override
    public Bundle call() {
        return client.a(sku, type);
    }
}
