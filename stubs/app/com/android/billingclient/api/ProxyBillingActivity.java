// Stand-in for Play Billing's proxy activity: it plays the store's purchase screen and reports the outcome.
package com.android.billingclient.api;

import android.app.Activity;
import android.app.PendingIntent;
import android.os.Bundle;
import android.os.ResultReceiver;

import c.a.a.a.l;
import c.a.a.b.a_2;

public class ProxyBillingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ResultReceiver receiver = getIntent().getParcelableExtra("result_receiver");
        PendingIntent buyIntent = getIntent().getParcelableExtra("BUY_INTENT");
        if (savedInstanceState == null && receiver != null) {
            Bundle result = l.purchaseResult(buyIntent);
            receiver.send(a_2.b(result, "ProxyBillingActivity"), result);
        }
        finish();
    }
}
