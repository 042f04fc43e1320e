/*
 * Edits the chart's day and night strip settings on a legacy preference screen. onCreate loads the
 * screen XML, then seeds three check boxes and two colour pickers from the launch intent.
 * onBackPressed packs the current state into a result intent. The check boxes are read straight
 * off the screen at that point. The colours travel through the two int fields instead: they are
 * filled from the extras or the integer resources, and updated by the pickers' change listeners.
 */
package be.allavik.rainwidget_lib.ui;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import be.allavik.rainwidget_lib.R;

import net.margaritov.preference.colorpicker.ColorPickerPreference;

/**
 * Day and night strips of the chart. The values arrive as launch extras and go back on Back under
 * the same keys; the chart draws the strips only while the master switch is on.
 */
public class ConfigDayNightActivity extends AppCompatPreferenceActivity {

    /**
     * Each key names both the preference in the screen XML and the extra, in and out, so
     * findPreference and the intent use the same string.
     */
    public static final String KEY_PREF_DAYNIGHT = "showDayNightShade";
    public static final String KEY_PREF_NIGHTSTRIP = "showNightStrip";
    public static final String KEY_PREF_NIGHTCOLOR = "nightStripColor";
    public static final String KEY_PREF_DAYSTRIP = "showDayStrip";
    public static final String KEY_PREF_DAYCOLOR = "dayStripColor";

    // The pickers report a new colour only through their change listener.
    private int nightStripColor;
    /**
     * Seeded in onCreate from the extras, or from the COLOR_*_DEFAULT integer resources when an
     * extra is absent.
     */
    private int dayStripColor;

    @Override
    public void onBackPressed() {
        // setResult must come before super.onBackPressed, which finishes the activity; the result
        // is RESULT_OK on every Back, even when nothing changed.
        Intent data = new Intent();
        data.putExtra(KEY_PREF_DAYNIGHT, ((CheckBoxPreference) findPreference(KEY_PREF_DAYNIGHT)).isChecked());
        data.putExtra(KEY_PREF_NIGHTSTRIP, ((CheckBoxPreference) findPreference(KEY_PREF_NIGHTSTRIP)).isChecked());
        // Colours come from the fields, not the pickers, so the caller receives whatever value the
        // listener last accepted.
        data.putExtra(KEY_PREF_NIGHTCOLOR, nightStripColor);
        data.putExtra(KEY_PREF_DAYSTRIP, ((CheckBoxPreference) findPreference(KEY_PREF_DAYSTRIP)).isChecked());
        data.putExtra(KEY_PREF_DAYCOLOR, dayStripColor);
        setResult(RESULT_OK, data);
        super.onBackPressed();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.common_settings);
        // The screen must be loaded before any findPreference below, or the lookups would not find
        // the preferences.
        addPreferencesFromResource(R.xml.widget_config_daynight_preferences);

        // A missing boolean extra leaves its box unchecked.
        Intent intent = getIntent();
        ((CheckBoxPreference) findPreference(KEY_PREF_DAYNIGHT)).setChecked(intent.getBooleanExtra(KEY_PREF_DAYNIGHT, false));
        ((CheckBoxPreference) findPreference(KEY_PREF_NIGHTSTRIP)).setChecked(intent.getBooleanExtra(KEY_PREF_NIGHTSTRIP, false));
        ((CheckBoxPreference) findPreference(KEY_PREF_DAYSTRIP)).setChecked(intent.getBooleanExtra(KEY_PREF_DAYSTRIP, false));
        // A colour without an extra falls back to an integer resource, so its default lives in
        // resources rather than here.
        nightStripColor = intent.getIntExtra(KEY_PREF_NIGHTCOLOR, getResources().getInteger(R.integer.COLOR_NIGHT_DEFAULT));
        dayStripColor = intent.getIntExtra(KEY_PREF_DAYCOLOR, getResources().getInteger(R.integer.COLOR_DAY_DEFAULT));

        ColorPickerPreference nightColorPref = (ColorPickerPreference) findPreference(KEY_PREF_NIGHTCOLOR);
        // The picker shows the same value the field holds, so an untouched picker hands back its
        // starting colour.
        nightColorPref.setColor(nightStripColor);
        nightColorPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The cast expects the picker to report an Integer colour; returning true accepts
                // the change.
                nightStripColor = (Integer) newValue;
                return true;
            }
        });
        ColorPickerPreference dayColorPref = (ColorPickerPreference) findPreference(KEY_PREF_DAYCOLOR);
        dayColorPref.setColor(dayStripColor);
        dayColorPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                dayStripColor = (Integer) newValue;
                return true;
            }
        });
    }
}
