/*
 * A settings screen that only routes to other screens. After its layout is inflated, the licence
 * entry starts BillingActivity and the about entry starts AboutActivity, each from this activity.
 */
package tr.com.pelvedor.mobilesecurity.vpn;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class SettingsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before the findViewById calls below, or the lookups find no
        // views and setting the listeners fails.
        setContentView(R.layout.activity_settings);

        findViewById(R.id.activity_settings_licence).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, BillingActivity.class));
            }
        });

        findViewById(R.id.activity_settings_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, AboutActivity.class));
            }
        });
    }
}
