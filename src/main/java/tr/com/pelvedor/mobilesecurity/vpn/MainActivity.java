/*
 * Drives the main VPN screen: a toggle button, explanation text, elapsed-time display, speed and
 * daily-usage readouts. A tap on the button stops the VPN or starts a ConnectTask, but only if
 * quotaManager.consumeQuota allows it. VpnStatus then reports state strings, which the state
 * listener maps to setConnectionState and dialogs, and byte counts, which update speeds and usage.
 * A permission-protected broadcast carrying a downloaded file name leads to importProfile, which
 * turns the file into a saved VpnProfile and starts LaunchVPN with it. State is shared through the
 * static connected and reconnecting flags and the QuotaPreferences connected flag and connection
 * time. The service binding and receivers are set up in onResume and released in onPause.
 */
package tr.com.pelvedor.mobilesecurity.vpn;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import b.q.v;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.CHOMARVPNService;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import vpn.ui.SettingsNavigationListener;
import vpn.data.ConnectTask;
import vpn.data.QuotaManager;
import vpn.data.QuotaPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

import tr.com.pelvedor.mobilesecurity.vpn.ui.ScanProgress;

public class MainActivity extends AppCompatActivity {

    /**
     * Holds the most recent ConnectTask started by a connect tap. A new one is created on each
     * connect.
     */
    public ConnectTask connectTask;
    /**
     * This flag is static, so every MainActivity instance shares it. A connect request sets it to
     * true before the tunnel is up. The stop tap, NOPROCESS, permission-cancel, quota-stop and
     * download-failure paths set it back to false.
     */
    public static boolean connected;
    /**
     * Set by any intermediate state string. A NOPROCESS that arrives while it is set shows the
     * connection error dialog. Every terminal state clears it.
     */
    public static boolean reconnecting;
    public ScanProgress startButton;
    public TextView timeText;
    public TextView dailyUsageText;
    public TextView explanationText;
    public LinearLayout speedInfoLayout;
    public TextView downloadSpeedText;
    public TextView uploadSpeedText;
    public TextView noConnectionText;
    public QuotaManager quotaManager;
    /**
     * Binder proxy to the VPN service. It is null until onServiceConnected and again after
     * onServiceDisconnected, so callers check it before use.
     */
    public IOpenVPNServiceInternal vpnService;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        explanationText = findViewById(R.id.mainActivity_textview_explanation);
        ImageButton settings = findViewById(R.id.mainActivity_imageButton_settings);
        downloadSpeedText = findViewById(R.id.mainActivity_textview_speed_information_down);
        uploadSpeedText = findViewById(R.id.mainActivity_textview_speed_information_up) ;
        speedInfoLayout = findViewById(R.id.mainActivity_linearLayout_speedInfo) ;
        noConnectionText = findViewById(R.id.mainActivity_textview_noConnection);
        startButton = findViewById(R.id.mainActivity_scanProgress_startvpn);
        timeText = findViewById(R.id.mainActivity_textview_time);
        dailyUsageText = findViewById(R.id.mainActivity_textview_dailyusage_info);
        // The base context given here is read back through quotaManager.context for the
        // QuotaPreferences calls in the click handler.
        quotaManager = new QuotaManager(getBaseContext());

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // run() is called directly below rather than posted, so this body executes
                // synchronously on the UI thread inside onClick.
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {

                        // store the start of the quota period on first use
                        if (QuotaPreferences.getInstance(quotaManager.context).getByteCountStartTime() == 0L) {
                            // A stored start time of 0 means unset. The first tap records the
                            // current epoch milliseconds, and later taps keep that value.
                            long time = new Date().getTime();
                            QuotaPreferences.getInstance(quotaManager.context).setByteCountStartTime(time);
                        }

                       // The toggle proceeds only when consumeQuota, called with zero for both
                       // counts, returns true. Otherwise the tap changes nothing.
                       if (quotaManager.consumeQuota(0L,0L))  {
                            // If the flag says connected, the tap asks the service to stop and
                            // shows the stopped state. Otherwise it starts a ConnectTask and shows
                            // the disabled starting state until the state listener reports an
                            // outcome.
                            if(connected){
                                stopVpn(MainActivity.this);
                                connected = false;
                                setConnectionState(2);
                            } else {
                                connectTask = new ConnectTask(MainActivity.this);
                                connectTask.execute();
                                connected = true;
                                setConnectionState(3);
                            }
                        }

                    }
                };
                myRunnable.run();
            }
        });

        settings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });

        //open at initial state.
        setConnectionState(2);

    }

    /**
     * Maps state 1 to connected, 2 to stopped and 3 to starting by setting text, speed panel
     * visibility, button mode, icon and enabled flag. Any other value does nothing. The button
     * mode numbers differ from the state numbers: state 1 gives mode 1, state 2 gives mode 3, and
     * state 3 gives mode 2. Each case also stores the connected flag in QuotaPreferences, true
     * only for state 1, and onResume reads it to decide whether to restart the timer.
     */
    public final void setConnectionState(int state){

        switch (state){
            case 1:{
                explanationText.setText(getString(R.string.mainactiviy_textview_explanation_vpn_started));
                speedInfoLayout.setVisibility(View.VISIBLE);
                startButton.setMode(1);
                startButton.setImageResource(R.drawable.ic_turn_off_copy_smaller_green);
                startButton.setEnabled(true);

                QuotaPreferences.getInstance(getApplicationContext()).setConnected(true);
                break;
            }
            case 2:{
                explanationText.setText(getString(R.string.mainactiviy_textview_explanation_vpn_stopped));
                speedInfoLayout.setVisibility(View.INVISIBLE);
                startButton.setMode(3);
                startButton.setImageResource(R.drawable.ic_turn_off_copy_smaller_red);
                startButton.setEnabled(true);
                // Only the stopped state cancels the timer, which leaves the last elapsed time on
                // screen.
                handler.removeCallbacks(timeUpdater);
                QuotaPreferences.getInstance(getApplicationContext()).setConnected(false);
                break;
            }
            case 3:{
                explanationText.setText(getString(R.string.mainactiviy_textview_explanation_vpn_starting));
                speedInfoLayout.setVisibility(View.INVISIBLE);
                startButton.setMode(2);
                startButton.setImageResource(R.drawable.ic_turn_off_copy_smaller_orange);
                // The button is disabled while starting, so taps cannot toggle again until a state
                // update re-enables it.
                startButton.setEnabled(false);
                QuotaPreferences.getInstance(getApplicationContext()).setConnected(false);
                break;
            }
        }

    }

    /**
     * Everything set up here is released in onPause, and the two methods must stay paired.
     * unbindService and unregisterReceiver throw IllegalArgumentException for a connection or
     * receiver that was never bound or registered.
     */
    @Override
    public void onResume() {
        super.onResume();
        //bind to the VPN service
        VpnStatus.addStateListener(stateListener);
        VpnStatus.addByteCountListener(byteCountListener);
        // BIND_AUTO_CREATE creates the service if it is not running. serviceConnection then
        // receives the binder.
        Intent i = new Intent(this, CHOMARVPNService.class);
        i.setAction("tr.com.pelvedor.mobilesecurity.vpn.START_SERVICE");
        bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        // This receiver is registered with a permission, so only senders holding that permission
        // can deliver the download-finished broadcast.
        registerReceiver(downloadReceiver,new IntentFilter("tr.com.ebilge.pelvedor.download.vpn.finish"),"tr.com.pelvedor.mobilesecurity.vpn.permission.DOWNLOAD_FINISHED",null);
        registerReceiver(connectivityReceiver,new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(connectionTimeReceiver,new IntentFilter("tr.com.pelvedor.mobilesecurity.vpn.connection.time.broadcast"));

        // When the preferences say connected, the stored connection time becomes the timer base
        // and the timer restarts. This way the elapsed time continues after leaving and returning
        // to the screen.
        if(QuotaPreferences.getInstance(getApplicationContext()).isConnected()){
            connectedTime = QuotaPreferences.getInstance(getApplicationContext()).getConnectionTime();
            handler.post(timeUpdater);
        }

    }

    @Override
    public void onPause(){
        super.onPause();
        //unbind from the VPN service
        unbindService(serviceConnection);
        unregisterReceiver(downloadReceiver);
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(connectionTimeReceiver);
        handler.removeCallbacks(timeUpdater);
    }

    /**
     * The VpnStatus listeners are removed here rather than in onPause, so state and byte-count
     * updates still reach a paused but visible activity.
     */
    @Override
    public void onStop() {
        VpnStatus.removeStateListener(stateListener);
        VpnStatus.removeByteCountListener(byteCountListener);
        super.onStop();
    }

    /**
     * Connection start in epoch milliseconds and the base for timeUpdater. It is set from
     * preferences in onResume or by connectionTimeReceiver.
     */
    public long connectedTime = 0;

    /**
     * Created with the constructing thread's looper, which is the main thread for an activity, so
     * timeUpdater can touch views.
     */
    public Handler handler = new Handler();
    public Runnable timeUpdater = new Runnable() {
        @Override
        public void run() {
            // Elapsed whole seconds are split into hours, minutes and seconds. For example, 3725 s
            // gives 3725 % 60 = 5 s, 62 % 60 = 2 min and 1 h, shown as 01:02:05. Hours do not
            // wrap, so 100 hours shows as 100:00:00.
            long currentTime = System.currentTimeMillis();
            int totalSeconds = (int)((currentTime-connectedTime)/1000);

            int seconds = totalSeconds %60;
            int minutes = (totalSeconds/60)%60;
            int hours = ((totalSeconds/60)/60);

            timeText.setText(String.format("%02d:%02d:%02d",hours,minutes,seconds));

            // Reposting every 500 ms shows each new second within half a second. The loop ends
            // only through removeCallbacks in onPause or in the stopped state.
            handler.postDelayed(this,500);
        }

    };

    public VpnStatus.StateListener stateListener = new VpnStatus.StateListener() {
        @Override
        public void updateState(String state,
                                String logmessage,
                                int localizedResId,
                                ConnectionStatus clientReason,
                                Intent intent) {
            // Handling is posted to the UI thread because it changes views and shows dialogs.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // CONNECTED, NOPROCESS, USER_VPN_PERMISSION_CANCELLED and the quota-stop
                    // string are the terminal outcomes. Every other string, including AUTH_FAILED,
                    // falls to the last branch and is treated as still connecting.
                    if(state.equals("CONNECTED")){
                        connected = true;
                        reconnecting = false;
                        setConnectionState(1);
                    }else if (state.equals("NOPROCESS")){
                        connected = false;
                        setConnectionState(2);
                        // The error dialog appears only if an intermediate state came before the
                        // process ended, for example a connecting state followed by NOPROCESS. A
                        // NOPROCESS with no such state since the last terminal one shows nothing.
                        if(reconnecting) showDialog(getString(R.string.mainactiviy_warningdialogtext_connection_error_title), getString(R.string.mainactiviy_warningdialogtext_connection_error_message));
                        reconnecting = false;

                    }else if (state.equals("USER_VPN_PERMISSION_CANCELLED")){
                        connected = false;
                        setConnectionState(2);
                        reconnecting = false;
                        showPermissionDialog();
                    } else if (state.equals("PELVEDOR_VPN_STATE_STOPPED_FOR_QUOTA")) {
                        connected = false;
                        setConnectionState(2);
                        reconnecting = false;
                        showDialog(getString(R.string.mainactiviy_warningdialogtext_quota_full_title), getString(R.string.mainactiviy_warningdialogtext_quota_full_message));
                    } else {
                        // An intermediate state marks the connection as requested and
                        // reconnecting, and shows the starting state with the button disabled.
                        connected = true;
                        reconnecting = true;
                        setConnectionState(3);
                    }

                    // AUTH_FAILED goes through the connecting branch above and also produces this
                    // log line.
                    if (state.equals("AUTH_FAILED")) {
                        Log.d("MainActivity", "Password and username authentication error");
                    }

                }
            });
        }

        @Override
        public void setConnectedVPN(String uuid) {
            //not implemented
        }

    };

    public VpnStatus.ByteCountListener byteCountListener = new VpnStatus.ByteCountListener() {
        @Override
        public void updateByteCount(long in, long out, long diffIn, long diffOut) {
            // Each displayed speed is diffIn or diffOut divided by 2 and then formatted by the
            // service helper. For example, a diffIn of 2048 formats 1024 bytes.
            final String downspeed = CHOMARVPNService.humanReadableByteCount(diffIn/2, true, getResources());
            final String upspeed = CHOMARVPNService.humanReadableByteCount(diffOut/2, true, getResources());

            // The strings are built on the listener's calling thread, and only the three setText
            // calls are posted to the UI thread.
            long dailyByteCount = QuotaPreferences.getInstance(getApplicationContext()).getDailyByteCount();
            final String dailyUsageInfo;
            // With a license key activated, only the amount used today is shown. Otherwise the
            // text shows used/total, with a fixed 104857600-byte total, and both values go through
            // formatMegabytes.
            if(QuotaPreferences.getInstance(getApplicationContext()).isLicenseKeyActivated()){
                dailyUsageInfo = String.format("%s \t %s MB",getString(R.string.mainactiviy_textview_quota_used_today),quotaManager.formatMegabytes(dailyByteCount));
            }else{
                dailyUsageInfo = String.format("%s \t %s/%s MB",getString(R.string.mainactiviy_textview_quota_used_today),quotaManager.formatMegabytes(dailyByteCount),quotaManager.formatMegabytes(104857600L));
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    downloadSpeedText.setText(downspeed);
                    uploadSpeedText.setText(upspeed);
                    dailyUsageText.setText(dailyUsageInfo);
                }
            });
        }
    };

    /**
     * Only intents with extras are handled. A missing isDownloadSucceded extra reads as false and
     * takes the failure path.
     */
    public BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extra = intent.getExtras();
            if(extra!=null){
                boolean isdonwloadSucceded = extra.getBoolean("isDownloadSucceded");
                if (isdonwloadSucceded) {
                    String downloadedFileName = extra.getString("vpnFileName");
                    // On success the vpnFileName extra is handed to importProfile. A receiver
                    // registered without a handler runs on the main thread.
                    importProfile(downloadedFileName);
                } else {
                    //lets stop everything
                    Log.d("MainActivity","Can not locate vpn file");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On failure the service is told to stop, the flag and UI are reset,
                            // and the no-connection string is shown as both title and message.
                            stopVpn(MainActivity.this);
                            connected = false;
                            setConnectionState(2);
                            showDialog(getString(R.string.mainactiviy_warningdialogtext_no_connection_message), getString(R.string.mainactiviy_warningdialogtext_no_connection_message));
                        }
                    });
                }
            }
        }
    };

    public BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as connectivity present. When connectivity is lost, a dialog
            // appears and the no-connection text replaces the explanation until a later broadcast
            // reports connectivity.
            Boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,false);
            if(noConnectivity){
                showDialog(MainActivity.this, getString(R.string.mainactiviy_warningdialogtext_no_connection_message), getString(R.string.mainactiviy_warningdialogtext_no_connection_message));
                noConnectionText.setText(getString(R.string.mainactiviy_warningdialogtext_no_connection_message));
                explanationText.setVisibility(View.INVISIBLE);
                noConnectionText.setVisibility(View.VISIBLE);
            }else {
                explanationText.setVisibility(View.VISIBLE);
                noConnectionText.setVisibility(View.INVISIBLE);
            }
        }
    };

    public BroadcastReceiver connectionTimeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle bundle = intent.getExtras();
            if(bundle!=null){
                // A zero or missing time is ignored and the current base is kept. A nonzero time
                // becomes the new base and posts the timer.
                long newConnectedTime = bundle.getLong("tr.com.pelvedor.mobilesecurity.vpn.connection.time.broadcast.connectedtime");
                if(newConnectedTime!=0){
                    connectedTime = newConnectedTime;
                    handler.post(timeUpdater);
                }
            }

        }
    };

    public ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder arg1) {
            // asInterface wraps the binder so clearLastProfileAndStop can call stopVPN on it.
            vpnService = IOpenVPNServiceInternal.Stub.asInterface(arg1);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            vpnService = null;
        }

    };

    /**
     * Reads the named downloaded config and parses it with ConfigParser into a VpnProfile. The
     * profile is registered and saved through ProfileManager, and LaunchVPN is started with the
     * profile's UUID so the connection uses this profile.
     */
    public final void importProfile(String downloadedFileName)  {

        if(v.c(downloadedFileName)){
            Log.d("MainActivity","Can not locate vpn file");
        }

        // getFileStreamPath resolves the name inside the app's private files directory. A missing
        // file makes FileInputStream throw FileNotFoundException, which the IOException handler
        // below catches.
        File newvpnProfileFile = getFileStreamPath(downloadedFileName);
        if(!newvpnProfileFile.exists()){
            Log.d("MainActivity","Can not locate vpn file");
        }

        InputStream is = null;
        try {
            is = new FileInputStream(newvpnProfileFile);
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            ConfigParser pp = new ConfigParser();
            pp.parseConfig(br);

            VpnProfile vpnprofile = pp.convertProfile();
            ProfileManager vpl = ProfileManager.getInstance(getApplicationContext());
            // The profile is named after the device model, and its username and password are
            // cleared before saving.
            vpnprofile.mName = Build.MODEL;
            vpnprofile.mUsername = null;
            vpnprofile.mPassword = null;
            // The profile goes into the in-memory map under its UUID string, is saved on its own,
            // and then the list is saved. The same UUID string is passed to LaunchVPN in the
            // extra.
            vpl.profiles.put(vpnprofile.mUuid.toString(), vpnprofile);
            ProfileManager.saveProfile(getApplicationContext(), vpnprofile, true, false);
            vpl.saveProfileList(getApplicationContext());
            Intent intent = new Intent(this, LaunchVPN.class);
            intent.putExtra("tr.com.pelvedor.mobilesecurity.vpn.shortcutProfileUUID", vpnprofile.mUuid.toString());
            intent.setAction(Intent.ACTION_MAIN);
            startActivity(intent);

        } catch (IOException | ConfigParser.ConfigParseError e) {
            e.printStackTrace();
            connected = false;
            setConnectionState(2);
        } finally {
            // The stream is closed and the downloaded file deleted whether the import succeeded or
            // not. If close throws, the exception is swallowed and the delete is skipped.
            try {
                if(is!=null){
                    is.close();
                }
                newvpnProfileFile.delete();
            } catch (IOException e) {
                //
            }
        }
    }

    /**
     * Static entry point that forwards to clearLastProfileAndStop on the given activity.
     */
    public static void stopVpn(MainActivity activity){
        activity.clearLastProfileAndStop();
    }

    /**
     * Writes null for lastConnectedProfile into the preferences returned by v.b. If the service is
     * bound, it then asks it to stop with stopVPN(false). When the service is unbound, only the
     * preference changes.
     */
    public final void clearLastProfileAndStop() {
        String lastConnectedProfile = "lastConnectedProfile";
        SharedPreferences prefs = v.b(this);
        SharedPreferences.Editor pe = prefs.edit();
        pe.putString(lastConnectedProfile, null);
        // apply saves in the background, so the stop request below does not wait for the write.
        pe.apply();

        if(vpnService!=null){
            try {
                vpnService.stopVPN(false);
            } catch (RemoteException e) {
                // A RemoteException from the binder call is only logged through VpnStatus, and no
                // UI state is changed here.
                VpnStatus.logException(e);
            }
        }

    }

    /**
     * On API level N and later, the dialog uses the always-on texts and adds a settings button
     * handled by SettingsNavigationListener. Older versions get a plain OK dialog with the basic
     * permission-cancelled texts.
     */
    public final void showPermissionDialog() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.mainactiviy_warningdialogtext_permission_canceled_alwaysonvpn_title)
                    .setMessage(R.string.mainactiviy_warningdialogtext_permission_canceled_alwaysonvpn_message)
                    .setPositiveButton(getString(android.R.string.ok), null)
                    .setNegativeButton(getString(R.string.mainactiviy_alertdialog_text_settings), new SettingsNavigationListener(MainActivity.this))
                    .create()
                    .show();
        }else {
            showDialog(getString(R.string.mainactiviy_warningdialogtext_permission_canceled_title), getString(R.string.mainactiviy_warningdialogtext_permission_canceled_message));
        }
    }

    /**
     * Static wrapper that lets receivers show a dialog through a given activity.
     */
    public static void showDialog(MainActivity activity, String title, String message) {
        activity.showDialog(title,message);
    }

    /**
     * The OK button has a null listener, so tapping it only dismisses the dialog.
     */
    public final void showDialog(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getString(android.R.string.ok), null)
                .create()
                .show();
    }

}
