/*
 * Robolectric tests of starting and stopping the VPN from MainActivity, plus shared helpers used
 * by the other VPN tests. open resets the static flags and the QuotaPreferences singleton, makes
 * VpnService.prepare need no consent, and starts stub servers. close destroys the service, removes
 * MainActivity's static VpnStatus listeners and stops the servers. The test drives a connection in
 * three steps: tapping start downloads a profile and starts LaunchVPN, LaunchVPN is built from
 * that intent, and the service is built from the last started service intent. connect does all
 * three and waits for mode 1.
 */
package tr.com.pelvedor.mobilesecurity.vpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import b.q.v;
import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.core.CHOMARVPNService;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;
import stubserver.StubServers;
import vpn.data.QuotaPreferences;

@RunWith(RobolectricTestRunner.class)
public class VpnConnectionTest {
    StubServers servers;
    MainActivity main;
    ServiceController<CHOMARVPNService> service;

    @Before
    public void setUp() throws Exception {
        servers = open();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        close(servers, main, service);
    }

    static StubServers open() throws Exception {
        QuotaPreferences.instance = null;
        MainActivity.connected = MainActivity.reconnecting = false;
        // A null prepare result means no consent intent, so LaunchVPN continues at once. The
        // permission test sets a non-null one.
        ShadowVpnService.setPrepareResult(null);
        return StubServers.start();
    }

    static void close(StubServers servers, MainActivity main, ServiceController<?> service) {
        // service stays null in tests that never started the service.
        if (service != null) service.destroy();
        VpnStatus.removeStateListener(main.stateListener);
        VpnStatus.removeByteCountListener(main.byteCountListener);
        servers.stop();
    }

    static void waitFor(BooleanSupplier c) throws InterruptedException {
        // Polls every 20 ms for up to 10 s of real time. Each round first advances the main looper
        // by 20 ms, so posted and delayed work runs while background threads make progress. On
        // timeout it fails the test instead of returning.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (c.getAsBoolean()) return;
        }
        fail("timed out");
    }

    /** Taps start and, once MainActivity starts LaunchVPN, runs it as Android would. */
    static LaunchVPN launch(MainActivity main) throws InterruptedException {
        main.startButton.performClick();
        // The LaunchVPN intent is started only after the profile download, so the test polls for
        // it instead of reading it at once.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(LaunchVPN.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    static List<Intent> startedServices() {
        return shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
    }

    /** Runs the service LaunchVPN started (the last one recorded; MainActivity's binding comes first). */
    static ServiceController<CHOMARVPNService> startService() {
        Intent i = startedServices().get(startedServices().size() - 1);
        // Flags 0 and start ID 1, as for a first start of the service.
        return Robolectric.buildService(CHOMARVPNService.class, i).create().startCommand(0, 1);
    }

    static ServiceController<CHOMARVPNService> connect(MainActivity main) throws InterruptedException {
        launch(main);
        ServiceController<CHOMARVPNService> s = startService();
        // Mode 1 is the connected state: green icon, started text and a visible speed row.
        waitFor(() -> main.startButton.getMode() == 1);
        return s;
    }

    static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    static void assertState(MainActivity m, int mode, int image, int explanation, int speedRow) {
        assertEquals(mode, m.startButton.getMode());
        // getCreatedFromResId gives the resource the icon was loaded from, so the icon colour is
        // checked by resource id.
        assertEquals(image, shadowOf(m.startButton.image.drawable).getCreatedFromResId());
        assertEquals(m.getString(explanation), m.explanationText.getText().toString());
        assertEquals(speedRow, m.speedInfoLayout.getVisibility());
    }

    static void assertStopped(MainActivity m) {
        assertState(m, 3, R.drawable.ic_turn_off_copy_smaller_red, R.string.mainactiviy_textview_explanation_vpn_stopped, View.INVISIBLE);
        assertFalse(MainActivity.connected);
    }

    @Test
    public void tapDownloadsProfileAndConnects() throws Exception {
        launch(main);
        service = startService();
        // Right after the service starts, reconnecting is set and the screen is in mode 2
        // (starting, orange). The button is disabled until the connection is up.
        assertTrue(MainActivity.reconnecting);
        assertState(main, 2, R.drawable.ic_turn_off_copy_smaller_orange, R.string.mainactiviy_textview_explanation_vpn_starting, View.INVISIBLE);
        assertFalse(main.startButton.isEnabled());
        waitFor(() -> main.startButton.getMode() == 1);
        assertState(main, 1, R.drawable.ic_turn_off_copy_smaller_green, R.string.mainactiviy_textview_explanation_vpn_started, View.VISIBLE);
        assertTrue(main.startButton.isEnabled());
        // There was exactly one profile download, and the stub VPN server must see a client within
        // 1000 ms.
        assertEquals(1, servers.update.downloads);
        assertNotNull(servers.vpn.awaitConnection(1000));
    }

    @Test
    public void tapWhileConnectedStopsTheService() throws Exception {
        service = connect(main);
        Intent bind = new Intent(main, CHOMARVPNService.class).setAction("tr.com.pelvedor.mobilesecurity.vpn.START_SERVICE");
        // Gives the activity the service's binder directly, so the stop tap has a live connection
        // to act on.
        main.serviceConnection.onServiceConnected(new ComponentName(main, CHOMARVPNService.class), service.get().onBind(bind));
        List<String> states = new ArrayList<>();
        // Records the state names sent during the tap. Only NOPROCESS is expected, and the saved
        // lastConnectedProfile must be removed.
        VpnStatus.StateListener rec = new VpnStatus.StateListener() {
            public void updateState(String s, String m, int r, ConnectionStatus l, Intent i) { states.add(s); }
            public void setConnectedVPN(String uuid) {}
        };
        VpnStatus.addStateListener(rec);
        assertNotNull(v.b(main).getString("lastConnectedProfile", null));
        main.startButton.performClick();
        VpnStatus.removeStateListener(rec);
        assertEquals(List.of("NOPROCESS"), states);
        assertNull(v.b(main).getString("lastConnectedProfile", null));
        assertStopped(main);
    }

    @Test
    public void failedDownloadsStopWithNoConnectionDialog() throws Exception {
        // The first failure is a 404 from the update server. The second is a 200 whose offer has a
        // null name.
        servers.update.status(404);
        tapAndFail();
        servers.update.status(200);
        servers.update.offer(null, servers.vpnProfile());
        tapAndFail();
    }

    void tapAndFail() throws InterruptedException {
        // Taken before the tap, so waitFor detects a new dialog rather than one left over from the
        // earlier round.
        Dialog before = ShadowDialog.getLatestDialog();
        main.startButton.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        assertEquals(main.getString(R.string.mainactiviy_warningdialogtext_no_connection_message), message());
        assertStopped(main);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void unparsableProfileStopsAndLetsTheUserRetry() throws Exception {
        // The profile has no remote line. The screen goes back to stopped with the button enabled,
        // and once a valid profile is offered, the next tap reaches LaunchVPN.
        servers.update.offer("bad.ovpn", "proto tcp\n");
        main.startButton.performClick();
        waitFor(() -> !MainActivity.connected);
        assertStopped(main);
        assertTrue(main.startButton.isEnabled());
        assertNull(shadowOf(main).getNextStartedActivity());
        servers.update.offer("stub.ovpn", servers.vpnProfile());
        launch(main);
    }

    @Test
    public void downloadFinishedIsTakenOnlyFromAppsWithOurSignature() throws Exception {
        // Finds where downloadReceiver was registered and checks that its broadcast permission is
        // signature level. Only apps signed with the same key hold such a permission.
        ShadowApplication.Wrapper r = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver == main.downloadReceiver).findFirst().get();
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE, main.getPackageManager().getPermissionInfo(r.broadcastPermission, 0).protectionLevel);
    }

    @Test
    public void refusedPermissionOffersVpnSettings() throws Exception {
        // A non-null prepare result makes LaunchVPN ask for consent, and the test answers that
        // request with RESULT_CANCELED.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        Activity launch = launch(main);
        shadowOf(launch).receiveResult(shadowOf(launch).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(main.getString(R.string.mainactiviy_warningdialogtext_permission_canceled_alwaysonvpn_message), message());
        assertStopped(main);
        // No started service carries the shortcut profile extra, so the refusal did not lead to a
        // VPN start.
        assertTrue(startedServices().stream().noneMatch(i -> i.hasExtra("tr.com.pelvedor.mobilesecurity.vpn.shortcutProfileUUID")));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button clicked just above must lead to the system VPN settings screen.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void unreachableServerWhileConnectingGivesConnectionError() throws Exception {
        // Binding port 0 and closing the socket gives a local port where nothing listens, so the
        // tunnel's connect attempt fails.
        ServerSocket gone = new ServerSocket(0);
        gone.close();
        servers.update.offer("gone.ovpn", "proto tcp\nremote 127.0.0.1 " + gone.getLocalPort() + "\n");
        launch(main);
        service = startService();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(main.getString(R.string.mainactiviy_warningdialogtext_connection_error_message), message());
        assertStopped(main);
    }
}
