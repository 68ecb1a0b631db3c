/*
 * Builds the about screen. Its toolbar back arrow calls onBackPressed, a label shows the app's
 * version name, a contact button opens a link taken from resources, and a text view has tappable
 * links.
 */
package tr.com.pelvedor.mobilesecurity.vpn;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class AboutActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        Button contactUsButton = findViewById(R.id.activity_about_contact_us_button);
        TextView textVersion = findViewById(R.id.activity_about_version_text);
        TextView pelvedorLinkTextView = findViewById(R.id.activity_about_pelvedor_link_text);
        Toolbar toolbar = findViewById(R.id.activity_about_toolbar);

        // The toolbar has to be installed as the support action bar before getSupportActionBar can
        // return it and enable the up arrow. The null check covers the case where no action bar is
        // returned.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // If the app's own package lookup fails, onCreate returns here, so the version text,
        // contact button and link text are left unconfigured.
        PackageInfo pInfo;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }
        // A null package info yields an empty version, so the label is shown followed by an empty
        // string.
        String version = pInfo == null ? "" : pInfo.versionName;

        textVersion.setText(String.format("%s %s", getResources().getString(R.string.version), version));

        contactUsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW with a parsed URI lets the system pick an app to open the contact
                // link.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.contact_us_link)));
                startActivity(intent);
            }
        });

        // Without LinkMovementMethod, links in this text would be drawn but would not respond to
        // taps.
        pelvedorLinkTextView.setMovementMethod(LinkMovementMethod.getInstance());

    }
}
