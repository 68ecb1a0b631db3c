// Stand-in for Play Billing's buy-intent request with extra parameters, in short form.
package c.a.a.a;

import android.os.Bundle;

import java.util.concurrent.Callable;

public class m implements Callable<Bundle> {
    private final l client;
    private final String sku, type;

    public m(l client, int apiVersion, String sku, String type, Bundle extras) {
        this.client = client;
        this.sku = sku;
        this.type = type;
    }

    @Override
    public Bundle call() {
        return client.a(sku, type);
    }
}
