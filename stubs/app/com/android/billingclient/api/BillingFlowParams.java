// Stand-in for Play Billing's flow parameters (the short-form c.a.a.a.r); the app builds its flow through BuyClickListener.
package com.android.billingclient.api;

import c.a.a.a.r;

public class BillingFlowParams extends r {
}
