/*
 * Robolectric tests of the daily traffic quota, the speed and timer display, and the connectivity
 * warning on the main screen. They reuse VpnConnectionTest's open, connect and close, so each test
 * starts with fresh statics and stub servers and connects the real VPN service to the stub server.
 * Bytes are pushed with servers.vpn.send. Quota state is seeded and read through QuotaPreferences:
 * the daily byte count and the time counting started.
 */
package tr.com.pelvedor.mobilesecurity.vpn;

import static org.junit.Assert.*;
import static tr.com.pelvedor.mobilesecurity.vpn.VpnConnectionTest.*;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import de.blinkt.openvpn.core.CHOMARVPNService;
import stubserver.StubServers;
import vpn.data.ConnectTask;
import vpn.data.QuotaPreferences;

@RunWith(RobolectricTestRunner.class)
public class TrafficQuotaTest {
    /**
     * 104857600 is 100 × 1024 × 1024 bytes, shown as 100.00 MB in the usage line.
     */
    static final long LIMIT = 104857600L;
    StubServers servers;
    ActivityController<MainActivity> ctrl;
    MainActivity main;
    ServiceController<CHOMARVPNService> service;
    QuotaPreferences prefs;

    @Before
    public void setUp() throws Exception {
        servers = open();
        ctrl = Robolectric.buildActivity(MainActivity.class).setup();
        main = ctrl.get();
        prefs = QuotaPreferences.getInstance(main);
    }

    @After
    public void tearDown() {
        // Also removes MainActivity's listeners from the static VpnStatus registry, so they do not
        // keep receiving events in later tests.
        close(servers, main, service);
    }

    static String text(TextView t) {
        return t.getText().toString();
    }

    @Test
    public void tunnelTrafficShowsSpeedsAndDailyUsage() throws Exception {
        service = connect(main);
        // 1572864 bytes is 1.5 × 1048576, shown as 1.50 of 100.00 MB. Only download traffic flows,
        // so upload stays 0 bit/s.
        servers.vpn.send(1572864);
        waitFor(() -> text(main.downloadSpeedText).matches("[0-9.]+ Mbit/s"));
        assertEquals("0 bit/s", text(main.uploadSpeedText));
        waitFor(() -> text(main.dailyUsageText).equals("Used today: \t 1.50/100.00 MB"));
        assertEquals(1572864, prefs.getDailyByteCount());
    }

    @Test
    public void quotaAllowsExactlyTheLimitThenStopsAndRefusesTaps() throws Exception {
        // Counting started an hour ago, so the day has not rolled over, and the count is already
        // LIMIT. One more byte goes past the quota and stops the VPN, which shows that exactly
        // LIMIT bytes are allowed.
        prefs.setByteCountStartTime(System.currentTimeMillis() - 3600000);
        prefs.setDailyByteCount(LIMIT);
        service = connect(main);
        servers.vpn.send(1);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        String full = main.getString(R.string.mainactiviy_warningdialogtext_quota_full_message);
        assertEquals(full, message());
        assertStopped(main);

        // While over quota, a tap shows a new quota dialog instead of connecting. connectTask
        // staying the same object shows that no new connect attempt began.
        Dialog first = ShadowDialog.getLatestDialog();
        ConnectTask task = main.connectTask;
        main.startButton.performClick();
        assertNotSame(first, ShadowDialog.getLatestDialog());
        assertEquals(full, message());
        assertSame(task, main.connectTask);
        assertStopped(main);
    }

    @Test
    public void countStartedOverADayAgoRestarts() throws Exception {
        // 25 hours is more than a day, so connecting resets the start time to about now and drops
        // the old 2 × LIMIT count. Afterwards the count is just the 1000 new bytes.
        prefs.setByteCountStartTime(System.currentTimeMillis() - 25 * 3600000L);
        prefs.setDailyByteCount(2 * LIMIT);
        service = connect(main);
        assertTrue(System.currentTimeMillis() - prefs.getByteCountStartTime() < 60000);
        servers.vpn.send(1000);
        waitFor(() -> prefs.getDailyByteCount() == 1000);
    }

    @Test
    public void timerRunsFromConnectionTimeAndEndsOnStop() throws Exception {
        service = connect(main);
        waitFor(() -> text(main.timeText).matches("00:00:0[1-9]"));

        // While paused, the saved connection time is moved back 3723 s, which is 1 h 2 min 3 s. On
        // resume the timer counts from the stored time, showing 01:02:0x.
        ctrl.pause();
        prefs.setConnectionTime(System.currentTimeMillis() - 3723000);
        ctrl.resume();
        waitFor(() -> text(main.timeText).startsWith("01:02:0"));

        // Closing the tunnel from the server side stops the VPN. Mode 3 and no pending timeUpdater
        // show that the timer stopped too.
        servers.vpn.closeConnection();
        waitFor(() -> main.startButton.getMode() == 3);
        assertFalse(main.handler.hasCallbacks(main.timeUpdater));
    }

    @Test
    public void connectivityLostShowsNoConnectionUntilBack() throws Exception {
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // A copy carrying EXTRA_NO_CONNECTIVITY reports the loss. The plain intent sent later
        // reports that connectivity is back.
        main.sendBroadcast(new Intent(change).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        String none = main.getString(R.string.mainactiviy_warningdialogtext_no_connection_message);
        assertEquals(none, message());
        assertEquals(none, text(main.noConnectionText));
        assertEquals(View.VISIBLE, main.noConnectionText.getVisibility());
        assertEquals(View.INVISIBLE, main.explanationText.getVisibility());

        main.sendBroadcast(change);
        waitFor(() -> main.explanationText.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, main.noConnectionText.getVisibility());
    }
}
