/*
 * Robolectric tests of the main, settings and about screens, run without servers. setUp clears the
 * QuotaPreferences singleton and MainActivity.connected, so MainActivity opens disconnected.
 * Navigation is checked by reading the intent each screen started. The next screen is built from
 * that intent, because Robolectric does not launch it.
 */
package tr.com.pelvedor.mobilesecurity.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tr.com.pelvedor.mobilesecurity.vpn.ui.ScanProgress;
import vpn.data.QuotaPreferences;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void setUp() {
        QuotaPreferences.instance = null;
        // connected is static and keeps its value between tests in the same process, so resetting
        // it keeps the stopped-state checks below independent of earlier tests.
        MainActivity.connected = false;
    }

    @Test
    public void mainScreenOpensStopped() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ScanProgress button = activity.findViewById(R.id.mainActivity_scanProgress_startvpn);
        // Mode 3 is the stopped state: red icon, stopped text and a hidden speed row. The timer
        // and daily-usage texts are still filled in.
        assertEquals(3, button.getMode());
        assertEquals(R.drawable.ic_turn_off_copy_smaller_red, shadowOf(button.image.drawable).getCreatedFromResId());
        assertEquals(activity.getString(R.string.mainactiviy_textview_explanation_vpn_stopped), activity.explanationText.getText().toString());
        assertEquals(View.INVISIBLE, activity.speedInfoLayout.getVisibility());
        assertTrue(activity.timeText.getText().length() > 0);
        assertTrue(activity.dailyUsageText.getText().length() > 0);
    }

    @Test
    public void settingsOpensLicenceAndAboutScreens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.mainActivity_imageButton_settings).performClick();
        Intent settingsIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());

        // Built from the recorded intent. After each click, the next started activity gives the
        // target of that click, in order.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        settings.findViewById(R.id.activity_settings_licence).performClick();
        assertEquals(BillingActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.activity_settings_about).performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutShowsVersionAndOpensContactLink() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        TextView version = about.findViewById(R.id.activity_about_version_text);
        // The version line is the localized version label, a space, then 1.0.
        assertEquals(about.getString(R.string.version) + " 1.0", version.getText().toString());

        about.findViewById(R.id.activity_about_contact_us_button).performClick();
        Intent view = shadowOf(about).getNextStartedActivity();
        // Contact us opens the link from the string resources with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(about.getString(R.string.contact_us_link)), view.getData());
    }
}
