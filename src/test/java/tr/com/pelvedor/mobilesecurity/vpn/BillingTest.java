/*
 * Robolectric tests for buying a subscription, built on LicenceScreenTest's helpers and
 * VpnConnectionTest.waitFor. setUp gives each test fresh statics and running stub servers, and
 * tearDown stops the servers. Each test sets fields on the static l before opening
 * BillingActivity. buy drives the plan picker and then replays the recorded ProxyBillingActivity
 * intent, so the purchase flow runs inside the test. The assertions read dialogs, toasts, views,
 * log lines and the requests recorded by the stub licence server.
 */
package tr.com.pelvedor.mobilesecurity.vpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static tr.com.pelvedor.mobilesecurity.vpn.LicenceScreenTest.*;
import static tr.com.pelvedor.mobilesecurity.vpn.VpnConnectionTest.waitFor;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;

import c.a.a.a.l;

import com.android.billingclient.api.ProxyBillingActivity;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubserver.LicenseServer;
import stubserver.StubServers;
import vpn.data.QuotaPreferences;
import vpn.ui.BuyClickListener;
import vpn.ui.ClearLicenseClickListener;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * The order in which openWithPlans adds these product IDs fixes their places in the picker:
     * MONTH at index 0, YEAR at index 1.
     */
    static final String MONTH = "pelvedor.vpn.subscription.1month", YEAR = "pelvedor.vpn.subscription.12months";
    StubServers servers;

    @Before
    public void setUp() throws Exception {
        servers = prepare();
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    /** Opens the screen with both subscriptions in the store's catalogue. */
    static BillingActivity openWithPlans() throws Exception {
        l.addSku(MONTH, "Month", "1.99 EUR", "subs");
        l.addSku(YEAR, "Year", "9.99 EUR", "subs");
        return open();
    }

    /** Subscribe, pick the plan at index which, OK; then plays the recorded purchase screen. */
    static AlertDialog buy(BillingActivity a, int which) {
        // Menu item 0 is Subscribe, and it must leave the plan picker as the newest showing
        // AlertDialog.
        menu(a, 0);
        AlertDialog picker = dialog();
        shadowOf(picker.getListView()).performItemClick(which);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work queued by the OK click, so the billing-flow intent is already
        // started when it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent flow = shadowOf(a).getNextStartedActivity();
        assertEquals(ProxyBillingActivity.class.getName(), flow.getComponent().getClassName());
        // Robolectric does not run started activities on its own, so building the proxy activity
        // from the recorded intent plays the purchase screen.
        Robolectric.buildActivity(ProxyBillingActivity.class, flow).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }

    // Prices listed after setup; the second plan's flow is launched and cancelled.
    @Test
    public void pricesListedAndChosenPlanFlowEndsCancelled() throws Exception {
        BillingActivity a = openWithPlans();
        // Each plan appears as name, " : ", price and a newline, in the order the plans were
        // added.
        assertEquals("Month : 1.99 EUR\nYear : 9.99 EUR\n", a.priceView.getText().toString());

        AlertDialog picker = buy(a, 1);
        ListAdapter lines = picker.getListView().getAdapter();
        assertEquals("Month : 1.99 EUR", lines.getItem(0).toString());
        assertEquals("Year : 9.99 EUR", lines.getItem(1).toString());
        assertTrue(okListener(picker) instanceof BuyClickListener);
        // Only YEAR, picked at index 1, was launched. The ACMEBilling log shows the flow ended
        // with Cancel, and the licence server saw only the sync made on open.
        assertEquals(Arrays.asList(YEAR), l.launched);
        assertTrue(ShadowLog.getLogsForTag("ACMEBilling").stream().anyMatch(e -> e.msg.contains("Cancel")));
        assertEquals(1, servers.licenses.requests.size());
    }

    // A purchase is checked with the server, refused, and the dialog's OK clears the licence.
    @Test
    public void purchaseRefusedByServerClearsLicence() throws Exception {
        BillingActivity a = openWithPlans();
        // With a purchase recorded for YEAR, the flow returns token token-9, and the screen sends
        // it to the server for checking.
        l.setPurchase(YEAR, "token-9");
        buy(a, 1);
        // Request 0 is the sync made on open, so a count of two means CheckPurchase was sent, and
        // a null purchaseTask means its result was handled.
        waitFor(() -> servers.licenses.requests.size() == 2 && a.purchaseTask == null);
        LicenseServer.Request check = servers.licenses.requests.get(1);
        assertEquals("POST /api/licenses/v1/CheckPurchase", check.method + " " + check.path);
        assertJson("{Sku:'" + YEAR + "',DeviceUniqueId:'" + QuotaPreferences.getInstance(a).getDeviceUid() + "',PackageName:'"
                + a.getPackageName() + "',Payload:'token-9',AppType:11,MobileDeviceType:1}", check.body);

        AlertDialog invalid = dialog();
        assertEquals(a.getString(R.string.purchase_invalid), message(invalid));
        assertTrue(okListener(invalid) instanceof ClearLicenseClickListener);
        // The key and the status text are cleared first, so the assertions after the click pass
        // only if the OK listener writes them again.
        QuotaPreferences.editor.remove("KEY_LICENSE_KEY_ACTIVATED").commit();
        a.subscriptionInfoView.setText("");
        invalid.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(QuotaPreferences.prefs.contains("KEY_LICENSE_KEY_ACTIVATED"));
        assertFalse(QuotaPreferences.getInstance(a).isLicenseKeyActivated());
        assertEquals(a.getString(R.string.billing_activity_license_key_not_activated), a.subscriptionInfoView.getText().toString());
        // l.acknowledged stays empty, so nothing was recorded as acknowledged for the refused
        // purchase.
        assertTrue(l.acknowledged.isEmpty());
    }

    /**
     * Opens a fresh screen, taps Subscribe and checks the newest toast. The toast shown depends on
     * what was set on l before the call.
     */
    static void assertSubscribeToast(int text) throws Exception {
        BillingActivity a = open();
        menu(a, 0);
        assertEquals(a.getString(text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void subscribeRefusalsGiveToasts() throws Exception {
        // Three cases run in one test: subsCode -2 gives "not supported", setupCode 3 gives "Play
        // billing not available", and with no SKUs added the options "couldn't be obtained". Each
        // case after the first starts from l.reset().
        l.subsCode = -2;
        assertSubscribeToast(R.string.billing_activity_select_subscription_not_supported);
        l.reset();
        l.setupCode = 3;
        assertSubscribeToast(R.string.billing_activity_play_billing_not_available);
        l.reset();
        assertSubscribeToast(R.string.billing_activity_subscription_options_couldnt_obtained);
    }

    // Five disconnects are retried, the sixth gives up with a toast.
    @Test
    public void sixthDisconnectGivesUpWithToast() throws Exception {
        // Six disconnects are queued. After five retries the screen gives up with the
        // connection-failed toast, and disconnects reaching 0 shows all six were used.
        l.disconnects = 6;
        BillingActivity a = open();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(a.getString(R.string.billing_activity_google_play_connection_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(5, a.connectionRetries);
        assertEquals(0, l.disconnects);
        assertEquals(-9352794, a.billingResponse);
    }
}
