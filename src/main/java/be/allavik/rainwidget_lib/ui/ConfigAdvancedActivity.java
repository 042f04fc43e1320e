/*
 * Collects the advanced widget settings on a preference screen and hands them back to the
 * launching activity. onCreate loads the preference layout and then calls setPrefValues, which
 * copies the launch extras into the pref fields and the checkbox preferences and attaches the
 * listeners. The list listeners and the two dialog listeners change those fields as the user
 * edits, and the summaries are rebuilt from them. onBackPressed packs the fields, plus the
 * checkbox states read from the preferences, into the result intent under RESULT_OK.
 */
package be.allavik.rainwidget_lib.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import be.allavik.rainwidget_lib.R;

/**
 * Advanced settings: update interval, layout, tap zones, location altitude and scaling. The
 * values arrive as launch extras and go back on Back under the same keys; isBigWidget, isLTWidget
 * and weather_provider only decide what is offered.
 */
public class ConfigAdvancedActivity extends AppCompatPreferenceActivity {

    public static final String KEY_PREF_ISBIGWIDGET = "isBigWidget";
    public static final String KEY_PREF_ISLTWIDGET = "isLTWidget";
    public static final String KEY_CHOSEN_WEATHERPROVIDER = "weather_provider";
    /**
     * Each key from here on names both a launch extra and a result extra. The checkbox keys,
     * updateInterval, fixedWidth and locationAltitude are also preference keys that findPreference
     * looks up on the inflated screen.
     */
    public static final String KEY_PREF_UPDATEINTERVAL = "updateInterval";
    public static final String KEY_PREF_NOTIFYNEW = "notifyNew";
    public static final String KEY_PREF_EXPANDMETEOGRAM = "expandMeteogram";
    public static final String KEY_PREF_ACTIVATE_CLICK_ZONES = "activateClickZones";
    public static final String KEY_PREF_ACTIVATE_FORECAST_DETAIL_CLICK_ZONE = "activateForecastDetailClickZones";
    public static final String KEY_PREF_FIXEDWIDTH = "fixedWidth";
    public static final String KEY_PREF_USEDEFAULTLOCATIONALTITUDE = "useDefaultLocationAltitude";
    public static final String KEY_PREF_LOCATIONALTITUDE = "locationAltitude";
    public static final String KEY_PREF_PORTRAITWIDTH = "portraitWidth";
    public static final String KEY_PREF_PORTRAITHEIGHT = "portraitHeight";
    public static final String KEY_PREF_LANDSCAPEWIDTH = "landscapeWidth";
    public static final String KEY_PREF_LANDSCAPEHEIGHT = "landscapeHeight";
    public static final String KEY_PREF_CUSTOMRATIO = "customRatio";
    public static final String KEY_PREF_USECUSTOMRATIO = "useCustomRatio";
    public static final String KEY_PREF_SCALINGFORCEPORTRAIT = "scalingForcePortraitUpdate";

    /**
     * These settings keep their state in the CheckBoxPreference itself, not in a field.
     * setPrefValues sets them from the extras and onBackPressed reads them back, so every key
     * listed here must name a CheckBoxPreference of the screen.
     */
    private static final String[] KEYS_CHECKBOX = {KEY_PREF_NOTIFYNEW, KEY_PREF_EXPANDMETEOGRAM,
            KEY_PREF_SCALINGFORCEPORTRAIT, KEY_PREF_ACTIVATE_CLICK_ZONES, KEY_PREF_ACTIVATE_FORECAST_DETAIL_CLICK_ZONE};

    /**
     * Working copies of the remaining settings. setPrefValues fills them from the extras, the
     * listeners and dialogs overwrite them, and onBackPressed returns whatever they hold at that
     * moment.
     */
    private int prefUpdateInterval;
    private int prefFixedWidth;
    private boolean prefUseDefaultLocationAltitude;
    /**
     * Holds -1 whenever prefUseDefaultLocationAltitude is true; the altitude listener keeps the
     * two in step.
     */
    private int prefLocationAltitude;
    private int prefPortraitWidth;
    private int prefPortraitHeight;
    private int prefLandscapeWidth;
    private int prefLandscapeHeight;
    /**
     * Shown in the summary only while prefUseCustomRatio is set; ScalingListener stores only
     * values strictly between 2 and 5.
     */
    private float prefCustomRatio;
    private boolean prefUseCustomRatio;

    /**
     * Set button of the altitude dialog: an empty field is refused; without the default box the
     * altitude must be at most 7000 m. The default altitude is stored as -1.
     */
    private class LocationAltitudeListener implements DialogInterface.OnClickListener {
        private final View dialogView;

        LocationAltitudeListener(View dialogView) {
            this.dialogView = dialogView;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            // Cancel is wired to this same listener and falls through here, so cancelling leaves
            // both fields as they were.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                boolean useDefaultLocationAltitude = ((CheckBox) dialogView.findViewById(R.id.useDefaultLocationAltitudeCheckBox)).isChecked();
                String sLocationAltitude = ((EditText) dialogView.findViewById(R.id.locationAltitudeEditText)).getText().toString();
                // With the box unchecked, an empty field stops at the first test before parseInt
                // runs. For example, "8000" shows the error and keeps the old values, while "350"
                // stores 350. With the box checked, the field is ignored and -1 is stored.
                if (!useDefaultLocationAltitude && (sLocationAltitude.compareTo("") == 0 || Integer.parseInt(sLocationAltitude) > 7000)) {
                    Toast.makeText(dialogView.getContext(), R.string.altitudedialog_error_altitude, Toast.LENGTH_SHORT).show();
                } else {
                    prefUseDefaultLocationAltitude = useDefaultLocationAltitude;
                    prefLocationAltitude = useDefaultLocationAltitude ? -1 : Integer.parseInt(sLocationAltitude);
                }
            }
        }
    }

    /**
     * Set, Cancel and Reset of the scaling dialog: cells are accepted below 20 and not 0, the
     * ratio strictly between 2 and 5; Reset goes back to 4x1 in both orientations and ratio 3.5.
     */
    private class ScalingListener implements DialogInterface.OnClickListener {
        private final View dialogView;

        ScalingListener(View dialogView) {
            this.dialogView = dialogView;
        }

        /**
         * Reads one cell-count field; a NumberFormatException from it is caught in onClick.
         */
        private int cells(int id) {
            return Integer.parseInt(((EditText) dialogView.findViewById(id)).getText().toString());
        }

        /**
         * For example, 4 and 19 pass, while 0 and 20 are refused.
         */
        private boolean isValidCellWidthOrHeight(int value) {
            return value < 20 && value != 0;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                int portraitWidth, portraitHeight, landscapeWidth, landscapeHeight;
                float customRatio;
                // All five fields are parsed before any check, so one unreadable field rejects the
                // whole dialog and no setting changes.
                try {
                    portraitWidth = cells(R.id.portrait_width);
                    portraitHeight = cells(R.id.portrait_height);
                    landscapeWidth = cells(R.id.landscape_width);
                    landscapeHeight = cells(R.id.landscape_height);
                    customRatio = Float.parseFloat(((EditText) dialogView.findViewById(R.id.custom_ratio)).getText().toString());
                } catch (NumberFormatException e) {
                    // a field that holds no number, such as an emptied one, is refused like a value out of range
                    Toast.makeText(dialogView.getContext(), R.string.scalingdialog_error_dimension, Toast.LENGTH_SHORT).show();
                    return;
                }
                // For example, portrait 4x1, landscape 5x2 and ratio 3.5 are accepted. Ratio 5.0
                // is refused because both ratio bounds are strict.
                if (!isValidCellWidthOrHeight(portraitWidth) || !isValidCellWidthOrHeight(portraitHeight)
                        || !isValidCellWidthOrHeight(landscapeWidth) || !isValidCellWidthOrHeight(landscapeHeight)
                        || !(customRatio > 2.0f && customRatio < 5.0f)) {
                    Toast.makeText(dialogView.getContext(), R.string.scalingdialog_error_dimension, Toast.LENGTH_SHORT).show();
                } else {
                    prefPortraitWidth = portraitWidth;
                    prefPortraitHeight = portraitHeight;
                    prefLandscapeWidth = landscapeWidth;
                    prefLandscapeHeight = landscapeHeight;
                    prefCustomRatio = customRatio;
                    // The checkbox is read only after the numbers pass, so a refused dialog also
                    // keeps the previous custom-ratio flag.
                    prefUseCustomRatio = ((CheckBox) dialogView.findViewById(R.id.use_custom_ratio)).isChecked();
                }
            } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                // Reset ignores what was typed in the dialog and restores the same defaults that
                // setPrefValues uses when the extras are missing.
                prefPortraitWidth = 4;
                prefPortraitHeight = 1;
                prefLandscapeWidth = 4;
                prefLandscapeHeight = 1;
                prefCustomRatio = 3.5f;
                prefUseCustomRatio = false;
            }
            // Runs after every button, Cancel included, so the summary always matches the fields;
            // after Cancel it is rebuilt unchanged.
            findPreference("scaling").setSummary(getScalingSummary());
        }
    }

    /**
     * setResult must come before super.onBackPressed, which finishes the activity; a result set
     * after that would not reach the caller.
     */
    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        data.putExtra(KEY_PREF_UPDATEINTERVAL, prefUpdateInterval);
        for (String key : KEYS_CHECKBOX) {
            // Read from the preferences at this moment, so a detail zone that the tap-zone
            // listener unchecked is returned as false.
            data.putExtra(key, ((CheckBoxPreference) findPreference(key)).isChecked());
        }
        data.putExtra(KEY_PREF_FIXEDWIDTH, prefFixedWidth);
        data.putExtra(KEY_PREF_USEDEFAULTLOCATIONALTITUDE, prefUseDefaultLocationAltitude);
        data.putExtra(KEY_PREF_LOCATIONALTITUDE, prefLocationAltitude);
        data.putExtra(KEY_PREF_PORTRAITWIDTH, prefPortraitWidth);
        data.putExtra(KEY_PREF_PORTRAITHEIGHT, prefPortraitHeight);
        data.putExtra(KEY_PREF_LANDSCAPEWIDTH, prefLandscapeWidth);
        data.putExtra(KEY_PREF_LANDSCAPEHEIGHT, prefLandscapeHeight);
        data.putExtra(KEY_PREF_CUSTOMRATIO, prefCustomRatio);
        data.putExtra(KEY_PREF_USECUSTOMRATIO, prefUseCustomRatio);
        setResult(RESULT_OK, data);
        super.onBackPressed();
    }

    /**
     * The suppression covers addPreferencesFromResource, a deprecated PreferenceActivity method.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.common_settings);
        // The preferences must be loaded before setPrefValues, because it finds every preference
        // by key and would get nothing earlier.
        addPreferencesFromResource(R.xml.widget_config_advanced_preferences);
        setPrefValues(getIntent());
    }

    private void setPrefValues(Intent intent) {
        // A missing extra means a standard widget with data source 0, which keeps every option
        // enabled and uses the default interval lists.
        boolean isBigWidget = intent.getBooleanExtra(KEY_PREF_ISBIGWIDGET, false);
        boolean isLongTermWidget = intent.getBooleanExtra(KEY_PREF_ISLTWIDGET, false);
        int weatherDataSource = intent.getIntExtra(KEY_CHOSEN_WEATHERPROVIDER, 0);

        // The defaults below match the Reset values and an altitude of -1 that uses the default,
        // so a launch without extras shows a consistent screen.
        prefUpdateInterval = intent.getIntExtra(KEY_PREF_UPDATEINTERVAL, 0);
        prefFixedWidth = intent.getIntExtra(KEY_PREF_FIXEDWIDTH, ConfigWidgetActivityBase.WIDGET_NO_FIXED_WIDTH);
        prefUseDefaultLocationAltitude = intent.getBooleanExtra(KEY_PREF_USEDEFAULTLOCATIONALTITUDE, true);
        prefLocationAltitude = intent.getIntExtra(KEY_PREF_LOCATIONALTITUDE, -1);
        prefPortraitWidth = intent.getIntExtra(KEY_PREF_PORTRAITWIDTH, 4);
        prefPortraitHeight = intent.getIntExtra(KEY_PREF_PORTRAITHEIGHT, 1);
        prefLandscapeWidth = intent.getIntExtra(KEY_PREF_LANDSCAPEWIDTH, 4);
        prefLandscapeHeight = intent.getIntExtra(KEY_PREF_LANDSCAPEHEIGHT, 1);
        prefCustomRatio = intent.getFloatExtra(KEY_PREF_CUSTOMRATIO, 3.5f);
        prefUseCustomRatio = intent.getBooleanExtra(KEY_PREF_USECUSTOMRATIO, false);

        // data source 1 has its own update interval choices
        ListPreference listPref = (ListPreference) findPreference(KEY_PREF_UPDATEINTERVAL);
        // Entries and values are switched together, so the value set below is looked up among the
        // list of the same data source.
        listPref.setEntries(weatherDataSource == 1 ? R.array.updateEntriesForecastIO : R.array.updateEntries);
        listPref.setEntryValues(weatherDataSource == 1 ? R.array.updateValuesForecastIO : R.array.updateValues);
        // The list stores strings: the int becomes text here, and the listener parses it back.
        listPref.setValue(prefUpdateInterval + "");
        listPref.setSummary(getUpdateIntervalSummary());
        listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning true lets the ListPreference take the new value as well.
                prefUpdateInterval = Integer.parseInt((String) newValue);
                preference.setSummary(getUpdateIntervalSummary());
                return true;
            }
        });

        // Extras missing for a checkbox leave it unchecked.
        for (String key : KEYS_CHECKBOX) {
            ((CheckBoxPreference) findPreference(key)).setChecked(intent.getBooleanExtra(key, false));
        }
        // Without tap zones there is no details zone either.
        findPreference(KEY_PREF_ACTIVATE_CLICK_ZONES).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                CheckBoxPreference detailPref = (CheckBoxPreference) findPreference(KEY_PREF_ACTIVATE_FORECAST_DETAIL_CLICK_ZONE);
                // newValue is the box's new checked state. Unchecking tap zones disables the
                // detail box and also clears it, so onBackPressed never returns a detail zone
                // without tap zones.
                detailPref.setEnabled((Boolean) newValue);
                if (!(Boolean) newValue) {
                    detailPref.setChecked(false);
                }
                return true;
            }
        });
        // Long-term widgets describe tap zones with their own summary text.
        if (isLongTermWidget) {
            findPreference(KEY_PREF_ACTIVATE_CLICK_ZONES).setSummary(R.string.settings_tapzones_summary_lt);
        }

        listPref = (ListPreference) findPreference(KEY_PREF_FIXEDWIDTH);
        listPref.setValue(prefFixedWidth + "");
        // Only WIDGET_FIXED_WIDTH_320DP gets the 320dp text; any other stored value is described
        // as the default width.
        listPref.setSummary(getString(prefFixedWidth == ConfigWidgetActivityBase.WIDGET_FIXED_WIDTH_320DP ? R.string.fixedWidth320dp : R.string.defaultWidth));
        listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                prefFixedWidth = Integer.parseInt((String) newValue);
                preference.setSummary(getString(prefFixedWidth == ConfigWidgetActivityBase.WIDGET_FIXED_WIDTH_320DP ? R.string.fixedWidth320dp : R.string.defaultWidth));
                return true;
            }
        });

        Preference pref = findPreference(KEY_PREF_LOCATIONALTITUDE);
        // Data source 1 gets no altitude setting.
        pref.setEnabled(weatherDataSource != 1);
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The dialog is prefilled from the fields; the default altitude -1 shows as an
                // empty field rather than as "-1".
                View altitudeDialog = LayoutInflater.from(ConfigAdvancedActivity.this).inflate(R.layout.dialog_changealtitude, null);
                ((CheckBox) altitudeDialog.findViewById(R.id.useDefaultLocationAltitudeCheckBox)).setChecked(prefUseDefaultLocationAltitude);
                ((EditText) altitudeDialog.findViewById(R.id.locationAltitudeEditText)).setText(prefLocationAltitude == -1 ? "" : prefLocationAltitude + "");
                // One listener serves Set and Cancel; only Set changes anything.
                LocationAltitudeListener listener = new LocationAltitudeListener(altitudeDialog);
                new AlertDialog.Builder(ConfigAdvancedActivity.this)
                        .setTitle(R.string.altitudedialog_title)
                        .setView(altitudeDialog)
                        .setPositiveButton(R.string.common_set, listener)
                        .setNegativeButton(R.string.common_cancel, listener)
                        .show();
                return false;
            }
        });

        pref = findPreference("scaling");
        // Big widgets get no scaling option.
        if (isBigWidget) {
            // Disabled, so its summary is never built from the fields and its dialog cannot open,
            // but the scaling extras still go back unchanged.
            pref.setEnabled(false);
        } else {
            pref.setSummary(getScalingSummary());
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // A new view is inflated on each click, so the dialog always starts from the
                    // current fields, not from an earlier edit that was refused.
                    View scalingDialog = LayoutInflater.from(ConfigAdvancedActivity.this).inflate(R.layout.dialog_changescaling, null);
                    ((EditText) scalingDialog.findViewById(R.id.portrait_width)).setText("" + prefPortraitWidth);
                    ((EditText) scalingDialog.findViewById(R.id.portrait_height)).setText("" + prefPortraitHeight);
                    ((EditText) scalingDialog.findViewById(R.id.landscape_width)).setText("" + prefLandscapeWidth);
                    ((EditText) scalingDialog.findViewById(R.id.landscape_height)).setText("" + prefLandscapeHeight);
                    ((EditText) scalingDialog.findViewById(R.id.custom_ratio)).setText("" + prefCustomRatio);
                    ((CheckBox) scalingDialog.findViewById(R.id.use_custom_ratio)).setChecked(prefUseCustomRatio);
                    ScalingListener listener = new ScalingListener(scalingDialog);
                    new AlertDialog.Builder(ConfigAdvancedActivity.this)
                            .setTitle(R.string.scalingdialog_title)
                            .setView(scalingDialog)
                            .setPositiveButton(R.string.common_set, listener)
                            .setNegativeButton(R.string.common_cancel, listener)
                            .setNeutralButton(R.string.common_reset, listener)
                            .show();
                    return false;
                }
            });
        }
    }

    /**
     * For example, 3 gives "3" followed by the long-hour text, and 0 gives the description for
     * choosing an interval.
     */
    private String getUpdateIntervalSummary() {
        if (prefUpdateInterval == 0) {
            return getString(R.string.setting_setinterval_description);
        }
        return prefUpdateInterval + " " + getString(R.string.common_longhour_description);
    }

    /**
     * The custom ratio when it is used, else the default text for 4x1 in both orientations, else
     * both cell sizes.
     */
    private String getScalingSummary() {
        // The custom ratio wins even when the cell sizes differ from 4x1. For example, with the
        // ratio in use and 3.5 stored, the summary ends in ": 3.5". Without it, portrait 4x2 and
        // landscape 4x1 give the portrait label ": 4x2 - " followed by the landscape label ":
        // 4x1".
        if (prefUseCustomRatio) {
            return getString(R.string.custom_ratio) + ": " + prefCustomRatio;
        }
        if (prefPortraitWidth == 4 && prefPortraitHeight == 1 && prefLandscapeWidth == 4 && prefLandscapeHeight == 1) {
            return getString(R.string.default_settings);
        }
        return getString(R.string.common_portrait) + ": " + prefPortraitWidth + "x" + prefPortraitHeight + " - "
                + getString(R.string.common_landscape) + ": " + prefLandscapeWidth + "x" + prefLandscapeHeight;
    }
}
