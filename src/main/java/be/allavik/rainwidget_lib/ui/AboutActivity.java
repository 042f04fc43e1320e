/*
 * Shows the about screen as a preference list loaded from R.xml.widget_config_about. It puts the
 * version string in a summary and adds click handlers that open an app store page, a privacy
 * policy web page and an email composer. onCreate inflates the preference resource before the
 * setup methods run, because each one looks up its preference by key and calls a method on the
 * result without a null check.
 */
package be.allavik.rainwidget_lib.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;

import be.allavik.rainwidget_lib.R;

public class AboutActivity extends AppCompatPreferenceActivity {
    private void initEmailIntent() {
        Preference pref = findPreference("aboutMessage"); //$NON-NLS-1$
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // ACTION_SENDTO with a mailto: URI limits the handlers to email apps, and the
                // chooser lets the user pick one each time.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:contact@app-info.example")); //$NON-NLS-1$
                startActivity(Intent.createChooser(emailIntent, "Email")); //$NON-NLS-1$
                return true;
            }
        });
    }

    private void initPrivacyPolicyIntent() {
        Preference pref = findPreference("aboutPrivacyPolicy"); //$NON-NLS-1$
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://app-info.example/privacy.html"))); //$NON-NLS-1$
                return true;
            }
        });
    }

    private void initRateAppIntent() {
        Preference pref = findPreference("aboutRating"); //$NON-NLS-1$
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    // The market: scheme opens the store listing for this app's own package name.
                    // Returning false reports the click as not handled when no app can open it.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + getPackageName()))); //$NON-NLS-1$
                } catch (ActivityNotFoundException e) {
                    // No app store on the device: nothing opens.
                    return false;
                }
                return true;
            }
        });
    }

    private void setVersionNumber() {
        Preference pref = findPreference("aboutVersion"); //$NON-NLS-1$
        // The summary is a fixed string, not read from the installed package, so it does not
        // follow the build that is actually running.
        pref.setSummary("2.6.0-20240628_084252"); //$NON-NLS-1$
    }

    private void setupActionBar() {
        // Shows the up arrow and the settings title on the AppCompat action bar supplied by the
        // base class delegate, which exists only once the base onCreate has run.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.common_settings);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupActionBar();
        // Must come before the setup calls below, since findPreference only finds keys after this
        // inflation.
        addPreferencesFromResource(R.xml.widget_config_about);
        setVersionNumber();
        initRateAppIntent();
        initPrivacyPolicyIntent();
        initEmailIntent();
    }
}
