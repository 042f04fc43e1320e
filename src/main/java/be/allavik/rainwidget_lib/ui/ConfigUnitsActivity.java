/*
 * Edits units, chart scales and date/time formats of the widget. onCreate loads the screen XML,
 * and setPrefValues seeds switches, lists and text fields from the launch extras. setListeners
 * then installs listeners that validate typed values, refresh summaries and convert scale values
 * when a unit changes. Two fields, useMetrics and windSpeedUnit, mirror the temperature switch and
 * the wind list for the listeners' suffix and conversion code. onBackPressed takes the wind unit
 * from its field, reads every other value back from the preferences, and parses the text fields
 * into numbers for the result intent.
 */
package be.allavik.rainwidget_lib.ui;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.text.InputType;

import be.allavik.rainwidget_lib.R;
import be.allavik.weather.business.WindObservation;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Units, scales and date/time formats. The values arrive as launch extras and go back on Back
 * under the same keys, read from what the screen shows: a unit change converts the scale values
 * shown with it, so they go back in the new unit.
 */
public class ConfigUnitsActivity extends AppCompatPreferenceActivity {

    /**
     * Each key names both a preference in the screen XML and the extra, in and out; useMetrics
     * true means Celsius and useMM true means millimetres.
     */
    public static final String KEY_DAY_MONTH = "showDayFirstFormat";
    public static final String KEY_HOUR_24H = "showHour24HFormat";
    public static final String KEY_AUTO_SCALE_TEMP = "autoScaleTemp";
    public static final String KEY_CUSTOM_SCALE_MIN_TEMP = "customScaleMinTemp";
    public static final String KEY_CUSTOM_SCALE_MAX_TEMP = "customScaleMaxTemp";
    public static final String KEY_MAX_PRECIP = "maxPrecipitation";
    public static final String KEY_PRECIPITATION_UNIT = "useMM";
    public static final String KEY_MAX_WINDSPEED = "maxWindspeed";
    public static final String KEY_TEMPERATURE_UNIT = "useMetrics";
    public static final String KEY_WINDSPEED_UNIT = "windSpeedUnit";

    /**
     * Fixed US symbols keep a dot as the decimal separator, so Double.parseDouble in onBackPressed
     * can read the inch text back.
     */
    private static final DecimalFormat formatPrecipInInches = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.US));

    /**
     * Follows the temperature switch; it picks the unit suffix and the direction of the scale
     * conversion.
     */
    private boolean useMetrics;
    /**
     * Holds the wind list's value as a number, since the list itself stores it as a string.
     */
    private int windSpeedUnit;

    private SwitchPreference switchPref(String key) {
        return (SwitchPreference) findPreference(key);
    }

    private EditTextPreference editPref(String key) {
        return (EditTextPreference) findPreference(key);
    }

    /**
     * Codes 0 to 4 map to m/s, mi/h, knots, km/h and Beaufort; unknown codes fall back to "m/s".
     */
    private String getSummaryDescriptionForWindSpeedUnit(int unit) {
        String[] units = getResources().getStringArray(R.array.windSpeedUnitEntries);
        // The bounds check is against the entries array, so a code of -1 or 7 gets the first
        // entry.
        return unit >= 0 && unit < units.length ? units[unit] : units[0];
    }

    private String getTemperatureUnit() {
        // The leading space separates number and unit in summaries, e.g. "28 °C".
        return useMetrics ? " °C" : " °F";
    }

    private void setText(EditTextPreference pref, String text, String unit) {
        // Text and summary are set together, so the summary always shows the stored value with its
        // unit suffix.
        pref.setText(text);
        pref.setSummary(text + unit);
    }

    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        // The wind unit comes from the field, kept current by the list listener; every other value
        // is read off the screen.
        data.putExtra(KEY_TEMPERATURE_UNIT, switchPref(KEY_TEMPERATURE_UNIT).isChecked());
        data.putExtra(KEY_PRECIPITATION_UNIT, ((CheckBoxPreference) findPreference(KEY_PRECIPITATION_UNIT)).isChecked());
        data.putExtra(KEY_WINDSPEED_UNIT, windSpeedUnit);
        data.putExtra(KEY_HOUR_24H, switchPref(KEY_HOUR_24H).isChecked());
        data.putExtra(KEY_DAY_MONTH, switchPref(KEY_DAY_MONTH).isChecked());
        // The text fields are parsed here, so they must hold numbers: the listeners refuse empty
        // input, and the input types limit what the keyboard offers.
        data.putExtra(KEY_MAX_PRECIP, Double.parseDouble(editPref(KEY_MAX_PRECIP).getText()));
        data.putExtra(KEY_MAX_WINDSPEED, Integer.parseInt(editPref(KEY_MAX_WINDSPEED).getText()));
        data.putExtra(KEY_AUTO_SCALE_TEMP, switchPref(KEY_AUTO_SCALE_TEMP).isChecked());
        data.putExtra(KEY_CUSTOM_SCALE_MIN_TEMP, Integer.parseInt(editPref(KEY_CUSTOM_SCALE_MIN_TEMP).getText()));
        data.putExtra(KEY_CUSTOM_SCALE_MAX_TEMP, Integer.parseInt(editPref(KEY_CUSTOM_SCALE_MAX_TEMP).getText()));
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
        // The screen must be loaded before setPrefValues and setListeners look up its preferences;
        // values are seeded before any listener is attached.
        addPreferencesFromResource(R.xml.widget_config_units_preferences);
        setPrefValues(getIntent());
        setListeners();
    }

    private void setPrefValues(Intent intent) {
        // Defaults when an extra is missing: Celsius, wind code 0, millimetres, automatic scale,
        // 24-hour format and day-first format.
        useMetrics = intent.getBooleanExtra(KEY_TEMPERATURE_UNIT, true);
        windSpeedUnit = intent.getIntExtra(KEY_WINDSPEED_UNIT, 0);
        boolean useMM = intent.getBooleanExtra(KEY_PRECIPITATION_UNIT, true);
        boolean autoScaleTemp = intent.getBooleanExtra(KEY_AUTO_SCALE_TEMP, true);

        switchPref(KEY_TEMPERATURE_UNIT).setChecked(useMetrics);
        switchPref(KEY_HOUR_24H).setChecked(intent.getBooleanExtra(KEY_HOUR_24H, true));
        switchPref(KEY_DAY_MONTH).setChecked(intent.getBooleanExtra(KEY_DAY_MONTH, true));
        switchPref(KEY_AUTO_SCALE_TEMP).setChecked(autoScaleTemp);
        ((CheckBoxPreference) findPreference(KEY_PRECIPITATION_UNIT)).setChecked(useMM);

        ListPreference windSpeedUnitPref = (ListPreference) findPreference(KEY_WINDSPEED_UNIT);
        // ListPreference stores its value as a string, hence the conversion from the int code.
        windSpeedUnitPref.setValue("" + windSpeedUnit);
        windSpeedUnitPref.setSummary(getSummaryDescriptionForWindSpeedUnit(windSpeedUnit));

        // The default is an integer resource widened to double, so it shows with a decimal: a
        // resource value of 10 would show as "10.0".
        setText(editPref(KEY_MAX_PRECIP), Double.toString(intent.getDoubleExtra(KEY_MAX_PRECIP,
                getResources().getInteger(R.integer.defaultMaxPrecipitation))), useMM ? " mm" : " in");
        setText(editPref(KEY_MAX_WINDSPEED), Integer.toString(intent.getIntExtra(KEY_MAX_WINDSPEED,
                getResources().getInteger(R.integer.defaultMaxWindspeedMaxMeterPerSecond))),
                " " + getSummaryDescriptionForWindSpeedUnit(windSpeedUnit));

        // The custom scale is used only while the automatic scale is off.
        EditTextPreference minTempPref = editPref(KEY_CUSTOM_SCALE_MIN_TEMP);
        EditTextPreference maxTempPref = editPref(KEY_CUSTOM_SCALE_MAX_TEMP);
        minTempPref.setEnabled(!autoScaleTemp);
        maxTempPref.setEnabled(!autoScaleTemp);
        // The scale defaults are 0 and 28 in the seeded unit, the same pair the auto-scale
        // listener restores.
        setText(minTempPref, Integer.toString(intent.getIntExtra(KEY_CUSTOM_SCALE_MIN_TEMP, 0)), getTemperatureUnit());
        setText(maxTempPref, Integer.toString(intent.getIntExtra(KEY_CUSTOM_SCALE_MAX_TEMP, 28)), getTemperatureUnit());

        // Signed integers for the temperature scale, decimals for precipitation and plain digits
        // for wind speed match the parseInt and parseDouble calls in onBackPressed.
        minTempPref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        maxTempPref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        editPref(KEY_MAX_PRECIP).getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        editPref(KEY_MAX_WINDSPEED).getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    private void setListeners() {
        switchPref(KEY_TEMPERATURE_UNIT).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                useMetrics = (Boolean) newValue;
                // The custom scale follows the unit; the cast truncates toward zero.
                for (String key : new String[] {KEY_CUSTOM_SCALE_MIN_TEMP, KEY_CUSTOM_SCALE_MAX_TEMP}) {
                    int previous = Integer.parseInt(editPref(key).getText());
                    // Example: switching to Fahrenheit turns 0 into 32 and 28 into 82 (82.4
                    // truncated); switching back, 82 gives 27 (27.78 truncated), so a round trip
                    // can drift by a degree.
                    int converted = useMetrics ? (int) ((previous - 32) * (5. / 9.)) : (int) (previous * (9. / 5.) + 32);
                    setText(editPref(key), "" + converted, getTemperatureUnit());
                }
                return true;
            }
        });

        switchPref(KEY_AUTO_SCALE_TEMP).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean autoScaleTemp = (Boolean) newValue;
                EditTextPreference minTempPref = editPref(KEY_CUSTOM_SCALE_MIN_TEMP);
                EditTextPreference maxTempPref = editPref(KEY_CUSTOM_SCALE_MAX_TEMP);
                // Both custom fields follow the switch and are enabled only while automatic
                // scaling is off.
                minTempPref.setEnabled(!autoScaleTemp);
                maxTempPref.setEnabled(!autoScaleTemp);
                // fall back to the default scale when no custom value is set
                if (!autoScaleTemp && minTempPref.getText().length() == 0) {
                    // 0 and 28 match the seed defaults in setPrefValues.
                    setText(minTempPref, "0", getTemperatureUnit());
                }
                if (!autoScaleTemp && maxTempPref.getText().length() == 0) {
                    setText(maxTempPref, "28", getTemperatureUnit());
                }
                return true;
            }
        });

        editPref(KEY_CUSTOM_SCALE_MIN_TEMP).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning false rejects the typed text, so the stored minimum and its summary
                // stay as before. Example: with a max of 28, a min of 24 is accepted (gap 4) and
                // 25 is refused (gap 3).
                String minTempStr = (String) newValue;
                // keep at least 4 degrees between min and max
                if (minTempStr.length() == 0
                        || Integer.parseInt(editPref(KEY_CUSTOM_SCALE_MAX_TEMP).getText()) - Integer.parseInt(minTempStr) < 4) {
                    return false;
                }
                // Only an accepted value updates the summary, with the current temperature suffix.
                preference.setSummary(minTempStr + getTemperatureUnit());
                return true;
            }
        });

        editPref(KEY_CUSTOM_SCALE_MAX_TEMP).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Mirrors the minimum check against the stored minimum: with a min of 0, a max of
                // 3 is refused and 4 is accepted.
                String maxTempStr = (String) newValue;
                if (maxTempStr.length() == 0
                        || Integer.parseInt(maxTempStr) - Integer.parseInt(editPref(KEY_CUSTOM_SCALE_MIN_TEMP).getText()) < 4) {
                    return false;
                }
                preference.setSummary(maxTempStr + getTemperatureUnit());
                return true;
            }
        });

        editPref(KEY_MAX_PRECIP).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String maxPrecipitationStr = (String) newValue;
                // Empty input is refused; the unit suffix is read from the check box at the time
                // of the change.
                if (maxPrecipitationStr.length() == 0) {
                    return false;
                }
                boolean useMM = ((CheckBoxPreference) findPreference(KEY_PRECIPITATION_UNIT)).isChecked();
                preference.setSummary(maxPrecipitationStr + (useMM ? " mm" : " in"));
                return true;
            }
        });

        editPref(KEY_MAX_WINDSPEED).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String maxWindspeedStr = (String) newValue;
                if (maxWindspeedStr.length() == 0) {
                    return false;
                }
                String unit = " " + getSummaryDescriptionForWindSpeedUnit(windSpeedUnit);
                // parseInt runs before the Beaufort check, so every unit needs an integer here.
                int val = Integer.parseInt(maxWindspeedStr);
                // Beaufort: anything other than 8 snaps to 4 or 12
                if (windSpeedUnit == 4 && val != 8) {
                    // In Beaufort the snapped value is written directly and false is returned, so
                    // the typed value is not stored over it: 5 becomes 4, 10 becomes 12, and only
                    // 8 passes.
                    setText((EditTextPreference) preference, val < 8 ? "4" : "12", unit);
                    return false;
                }
                preference.setSummary(maxWindspeedStr + unit);
                return true;
            }
        });

        findPreference(KEY_PRECIPITATION_UNIT).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean useMM = (Boolean) newValue;
                // Example: 50 mm to inches gives 50 × 0.0394 = 1.97, shown as "2.0"; back to
                // millimetres, 2.0 / 0.0394 = 50.76, truncated to 50.
                double maxPrecip = Double.parseDouble(editPref(KEY_MAX_PRECIP).getText());
                // 0.0394 inches per millimetre; millimetres are whole numbers, inches keep one
                // decimal.
                setText(editPref(KEY_MAX_PRECIP), useMM ? String.valueOf((int) (maxPrecip / 0.0394))
                        : formatPrecipInInches.format(maxPrecip * 0.0394), useMM ? " mm" : " in");
                return true;
            }
        });

        findPreference(KEY_WINDSPEED_UNIT).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The field must be updated before the summaries below, which read it.
                windSpeedUnit = Integer.parseInt((String) newValue);
                preference.setSummary(getSummaryDescriptionForWindSpeedUnit(windSpeedUnit));
                // reset the max wind speed to 20 m/s expressed in the new unit
                int val = (int) WindObservation.convertWindSpeedInMeterPerSecondToOtherUnit(20.0, windSpeedUnit);
                String maxWindStr = String.valueOf(val);
                if (windSpeedUnit == 4 && val != 8) {
                    maxWindStr = val < 8 ? "4" : "12";
                }
                // The max wind speed is reset on every unit change, not converted from the value
                // shown.
                setText(editPref(KEY_MAX_WINDSPEED), maxWindStr, " " + getSummaryDescriptionForWindSpeedUnit(windSpeedUnit));
                return true;
            }
        });
    }
}
