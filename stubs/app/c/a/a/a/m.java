// Stand-in for Play Billing's buy-intent request with extra parameters, in short form.
package c.a.a.a;

import android.os.Bundle;

public class m extends o {

    /**
     * The API version and extras are ignored here, whereas Play Billing sends them with the
     * request.
     */
    public m(l client, int apiVersion, String sku, String type, Bundle extras) {
        super(client, sku, type);
    }
}
