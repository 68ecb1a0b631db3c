/*
 * Robolectric tests for the licence screen, plus the static helpers that BillingTest reuses.
 * prepare clears the QuotaPreferences singleton and l, sets ANDROID_ID and starts stub servers.
 * open builds BillingActivity and waits until syncTask is null, so each test starts after the
 * first SyncLicense request. menu, dialog, message and okListener drive and inspect the
 * AlertDialogs the screen shows, and assertJson compares request bodies as parsed JSON. The tests
 * cover a refused sync, an unreachable server and the promo key dialog.
 */
package tr.com.pelvedor.mobilesecurity.vpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static tr.com.pelvedor.mobilesecurity.vpn.VpnConnectionTest.waitFor;

import android.app.Dialog;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonParser;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.LicenseServer;
import stubserver.StubServers;
import vpn.data.QuotaPreferences;
import vpn.ui.DismissClickListener;

@RunWith(RobolectricTestRunner.class)
public class LicenceScreenTest {
    StubServers servers;

    /** Fresh statics, a device with an ANDROID_ID, and the stand-in servers up. */
    static StubServers prepare() throws Exception {
        // Clears the static singleton field, so the QuotaPreferences object from an earlier test
        // is not reused.
        QuotaPreferences.instance = null;
        c.a.a.a.l.reset();
        // A fixed ANDROID_ID gives a known raw ID, which lets the registration test check that the
        // UID does not contain it.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        return StubServers.start();
    }

    @Before
    public void setUp() throws Exception {
        servers = prepare();
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    /** Opens the licence screen as the app does and waits for the licence sync (and what it starts). */
    static BillingActivity open() throws InterruptedException {
        BillingActivity a = Robolectric.buildActivity(BillingActivity.class).setup().get();
        // waitFor idles the main looper while it polls, so the callbacks of the sync task can run
        // and clear syncTask.
        waitFor(() -> a.syncTask == null);
        return a;
    }

    /** Taps the store button and the menu item at index item. */
    static void menu(BillingActivity a, int item) {
        a.storeFab.performClick();
        // The store button opens a list dialog. The item is clicked on the newest AlertDialog, and
        // the looper is idled so the item's handler runs.
        shadowOf(dialog().getListView()).performItemClick(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The newest AlertDialog still showing (skips the progress dialog). */
    static AlertDialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from newest to oldest, so a dialog opened on top of another is found first. The
        // isShowing check skips dialogs no longer on screen, and null means none is showing.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()) return (AlertDialog) shown.get(i);
        }
        return null;
    }

    static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    static Object okListener(AlertDialog d) {
        // Reads the positive button's Message from the AlertDialog's internal controller by
        // reflection. Its obj is the listener passed to setPositiveButton, so tests can check the
        // listener's type.
        return ((Message) ReflectionHelpers.getField(ReflectionHelpers.getField(d, "mAlert"), "mButtonPositiveMessage")).obj;
    }

    static void assertJson(String expected, String body) {
        // Both sides are parsed, so key order and spacing do not matter. The lenient parser
        // accepts the unquoted keys and single quotes used in the expected strings.
        assertEquals(JsonParser.parseString(expected), JsonParser.parseString(body));
    }

    // The device is registered under a one-way UID before the sync, which is refused.
    @Test
    public void openRegistersDeviceAndRefusedSyncOffersStore() throws Exception {
        BillingActivity a = open();
        String uid = QuotaPreferences.getInstance(a).getDeviceUid();
        // The UID is non-empty and does not contain the raw ANDROID_ID a1b2c3d4, so the server
        // never gets the raw value in plain form.
        assertFalse(uid.isEmpty() || uid.contains("a1b2c3d4"));
        LicenseServer.Request sync = servers.licenses.requests.get(0);
        // Request 0 is the sync made during open, with the UID in the path and appType 11 in the
        // query.
        assertEquals("GET /api/licenses/v1/" + uid + "/SyncLicense?appType=11", sync.method + " " + sync.path);

        assertEquals(a.getString(R.string.billing_activity_license_key_not_activated), a.subscriptionInfoView.getText().toString());
        assertEquals(View.VISIBLE, a.titleView.getVisibility());
        assertEquals(View.VISIBLE, a.descriptionView.getVisibility());
        assertEquals(View.VISIBLE, a.storeFab.getVisibility());
        assertEquals(0, a.billingResponse);
        assertNull(dialog());
    }

    @Test
    public void syncWithServerUnreachableShowsErrorDialog() throws Exception {
        // The servers are stopped before open, so the sync fails: an error dialog shows, no
        // billing client is created and the store button is hidden.
        servers.stop();
        BillingActivity a = open();
        assertEquals(a.getString(R.string.error_connecting_server), message(dialog()));
        assertNull(a.billingClient);
        assertEquals(View.GONE, a.storeFab.getVisibility());
    }

    // A blank key is refused on the spot; a key is posted and refused by the server.
    @Test
    public void promoKeyBlankRefusedThenKeyPostedAndRefused() throws Exception {
        BillingActivity a = open();
        menu(a, 1);
        AlertDialog promo = dialog();
        EditText field = (EditText) ((ViewGroup) promo.findViewById(R.id.custom)).getChildAt(0);
        // Whitespace-only input counts as blank. It is refused on the spot and the field is
        // emptied, with no activation task and no request beyond the sync.
        field.setText("   ");
        promo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(a.getString(R.string.license_key_invalid), message(dialog()));
        assertEquals("", field.getText().toString());
        assertNull(a.activationTask);
        assertEquals(1, servers.licenses.requests.size());
        // Closes the refusal, so the next dialog() call finds the server's answer instead.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The surrounding spaces are trimmed before posting, as the KEY-123 in the body below
        // shows.
        field.setText(" KEY-123 ");
        promo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> a.activationTask == null);
        LicenseServer.Request check = servers.licenses.requests.get(1);
        assertEquals("POST /api/licenses/v1/CheckLicense", check.method + " " + check.path);
        assertJson("{LicenseKey:'KEY-123',DeviceUniqueId:'" + QuotaPreferences.getInstance(a).getDeviceUid() + "',AppType:11}", check.body);
        // After the post the promo dialog is closed, and the OK button of the refusal only
        // dismisses it.
        assertFalse(promo.isShowing());
        AlertDialog refused = dialog();
        assertEquals(a.getString(R.string.license_key_invalid), message(refused));
        assertTrue(okListener(refused) instanceof DismissClickListener);
        assertFalse(QuotaPreferences.getInstance(a).isLicenseKeyActivated());
    }

    @Test
    public void promoKeyWithServerUnreachableShowsConnectionError() throws Exception {
        BillingActivity a = open();
        // The servers stop after the sync has finished, so the screen opens normally but the key
        // check cannot connect.
        servers.stop();
        menu(a, 1);
        AlertDialog promo = dialog();
        ((EditText) ((ViewGroup) promo.findViewById(R.id.custom)).getChildAt(0)).setText("KEY-123");
        promo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> a.activationTask == null);
        assertEquals(a.getString(R.string.error_connecting_server), message(dialog()));
    }
}
