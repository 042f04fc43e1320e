/*
 * Presents the weather-symbol options as a preference screen whose values come from and return
 * through intent extras. onCreate loads the XML screen, setPrefValues copies the caller's extras
 * into the widgets, and onBackPressed packs the current widget values into a result intent through
 * addPreferencesToResult. Extra names and preference keys are the same KEY_PREF_ strings, so the
 * caller and the result share one set of keys. Two change listeners keep dependent options
 * consistent: the temperature-colour checkbox follows the show-symbols checkbox and the long-term
 * flag, and the gray-moon checkbox is disabled for both Climacons themes.
 */
package be.allavik.rainwidget_lib.ui;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import be.allavik.rainwidget_lib.R;

import net.jayschwa.android.preference.SliderPreference;

public class ConfigWeatherSymbolsActivity extends AppCompatPreferenceActivity {

    /**
     * Each key serves both as the preference key in the XML screen and as the intent extra name,
     * for input and for the result.
     */
    public static final String KEY_PREF_WEATHERICONSTEMPERATURE="weatherIconsTemperature";
    public static final String KEY_PREF_SHOW_WEATHER_SYMBOLS="showWeatherSymbols";
    public static final String KEY_PREF_WEATHER_ICON_THEME="weatherIconTheme";
    public static final String KEY_PREF_SHOW_GRAY_MOON="showGrayMoonIcons";
    public static final  String KEY_PREF_WEATHER_ICON_SCALE = "weatherIconScale";

    /**
     * Theme ids travel as ints in extras, but the ListPreference holds them as strings, so they
     * are converted with String.valueOf on the way in and Integer.parseInt on the way out.
     */
    public static final int WEATHER_ICON_THEME_DEFAULT = 0;
    public static final int WEATHER_ICON_THEME_CLIMACONS_BLACK = 1;
    public static final int WEATHER_ICON_THEME_CLIMACONS_WHITE = 2;
    public static final int WEATHER_ICON_THEME_GOOGLE_NOW = 3;
    public static final int WEATHER_ICON_THEME_TICK = 4;
    public static final int WEATHER_ICON_THEME_FLAT1 = 5;

    /**
     * Slider value used when the launching intent carries no scale extra.
     */
    public static final float DEFAULT_ICON_SCALE=0.3f;

    @Override
    public void onBackPressed() {
        // The result has to be set before super.onBackPressed finishes the activity, otherwise the
        // caller would not receive these values.
        Intent i=new Intent();
        addPreferencesToResult(i);
        setResult(RESULT_OK, i);
        super.onBackPressed();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        // The screen must be inflated before any findPreference call below, which would otherwise
        // return null.
        addPreferencesFromResource(R.xml.widget_config_weathersymbols_preferences);

        // Initial values come from the launching intent; the long-term flag is applied afterwards,
        // so it disables the temperature checkbox whatever state setPrefValues gave it.
        setPrefValues(getIntent());

        disableWeatherSymbolsOnCurve(getIntent().getBooleanExtra("isLongTerm",false));
        final CheckBoxPreference preference=(CheckBoxPreference)findPreference(KEY_PREF_SHOW_WEATHER_SYMBOLS);
        final CheckBoxPreference weatherIconsFollowTemperaturePreference=(CheckBoxPreference)findPreference(KEY_PREF_WEATHERICONSTEMPERATURE);
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                final boolean value = (boolean) newValue;
                // Returning true accepts the new value. Turning symbols off, or any change on a
                // long-term widget, disables and unchecks the temperature-colour option. Turning
                // symbols on re-enables it only for a widget that is not long-term.
                if (value && !getIntent().getBooleanExtra("isLongTerm", false)) {
                    weatherIconsFollowTemperaturePreference.setEnabled(true);
                } else {
                    weatherIconsFollowTemperaturePreference.setEnabled(false);
                    weatherIconsFollowTemperaturePreference.setChecked(false);
                }
                return true;
            }
        });
        final ListPreference listPreferenceWeatherIconTheme=(ListPreference)findPreference(KEY_PREF_WEATHER_ICON_THEME);
        listPreferenceWeatherIconTheme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // ListPreference delivers its entry value as a String, e.g. "2", which parses to
                // WEATHER_ICON_THEME_CLIMACONS_WHITE; that updates the summary and disables the
                // gray-moon checkbox.
                final int value = Integer.parseInt((String) newValue);
                listPreferenceWeatherIconTheme.setSummary(getWeatherIconThemeSummary(value));
                CheckBoxPreference checkboxPreferenceShowGrayIcons = (CheckBoxPreference) findPreference(KEY_PREF_SHOW_GRAY_MOON);
                checkboxPreferenceShowGrayIcons.setEnabled(value != WEATHER_ICON_THEME_CLIMACONS_BLACK && value != WEATHER_ICON_THEME_CLIMACONS_WHITE);
                return true;
            }
        });

    }

    /**
     * Maps a theme id to its display label: ids 0 to 2 use string resources and 3 to 5 fixed
     * literals. Any other id throws, so every entry value in the list must be one of the six
     * constants.
     */
    private String getWeatherIconThemeSummary(int value) {
        switch (value) {
            case WEATHER_ICON_THEME_DEFAULT:
                return  getString(R.string.icon_theme_default);
            case WEATHER_ICON_THEME_CLIMACONS_BLACK:
                return getString(R.string.icon_theme_climacons_black);
            case WEATHER_ICON_THEME_CLIMACONS_WHITE:
                return getString(R.string.icon_theme_climacons_white);
            case WEATHER_ICON_THEME_GOOGLE_NOW:
                return "Google Now";
            case WEATHER_ICON_THEME_TICK:
                return "Tick";
            case WEATHER_ICON_THEME_FLAT1:
                return "Flat";
            default: throw new RuntimeException("Invalid weather icon theme");
        }
    }

    /**
     * Defaults when an extra is absent: gray moon off, symbols shown, default theme, scale 0.3 and
     * temperature colouring on. The gray-moon enabled state is computed from the same theme extra,
     * so it matches the theme shown in the list.
     */
    private void setPrefValues(Intent intent) {
        CheckBoxPreference checkboxPreferenceShowGrayIcons=(CheckBoxPreference) findPreference(KEY_PREF_SHOW_GRAY_MOON);
        checkboxPreferenceShowGrayIcons.setChecked(intent.getBooleanExtra(KEY_PREF_SHOW_GRAY_MOON, false));
        int iconTheme=intent.getIntExtra(KEY_PREF_WEATHER_ICON_THEME,WEATHER_ICON_THEME_DEFAULT);
        checkboxPreferenceShowGrayIcons.setEnabled(iconTheme != WEATHER_ICON_THEME_CLIMACONS_BLACK && iconTheme != WEATHER_ICON_THEME_CLIMACONS_WHITE);

        CheckBoxPreference checkboxPreferenceShowWeatherSymbols=(CheckBoxPreference) findPreference(KEY_PREF_SHOW_WEATHER_SYMBOLS);
        checkboxPreferenceShowWeatherSymbols.setChecked(intent.getBooleanExtra(KEY_PREF_SHOW_WEATHER_SYMBOLS, true));
        ListPreference listPreferenceWeatherIconTheme=(ListPreference) findPreference(KEY_PREF_WEATHER_ICON_THEME);
        listPreferenceWeatherIconTheme.setValue(String.valueOf(intent.getIntExtra(KEY_PREF_WEATHER_ICON_THEME, WEATHER_ICON_THEME_DEFAULT)));
        listPreferenceWeatherIconTheme.setSummary(getWeatherIconThemeSummary(intent.getIntExtra(KEY_PREF_WEATHER_ICON_THEME,WEATHER_ICON_THEME_DEFAULT)));


        SliderPreference sliderPreferenceWeatherIconScale  = (SliderPreference) findPreference(KEY_PREF_WEATHER_ICON_SCALE);
        sliderPreferenceWeatherIconScale.setValue(intent.getFloatExtra(KEY_PREF_WEATHER_ICON_SCALE,DEFAULT_ICON_SCALE));

        CheckBoxPreference preferenceWeatherIconFollowTempColor=(CheckBoxPreference)findPreference(KEY_PREF_WEATHERICONSTEMPERATURE);
        preferenceWeatherIconFollowTempColor.setChecked(intent.getBooleanExtra(KEY_PREF_WEATHERICONSTEMPERATURE, true));
    }

    /**
     * Writes the same five keys that setPrefValues reads, with the theme converted back to an int,
     * so the caller reads the result with the same keys it sent.
     */
    private void addPreferencesToResult(Intent i) {
        CheckBoxPreference checkboxPreferenceShowGrayIcons=(CheckBoxPreference) findPreference(KEY_PREF_SHOW_GRAY_MOON );
        i.putExtra(KEY_PREF_SHOW_GRAY_MOON, checkboxPreferenceShowGrayIcons.isChecked());
        CheckBoxPreference checkboxPreferenceShowWeatherSymbols=(CheckBoxPreference) findPreference(KEY_PREF_SHOW_WEATHER_SYMBOLS);
        i.putExtra(KEY_PREF_SHOW_WEATHER_SYMBOLS, checkboxPreferenceShowWeatherSymbols.isChecked());
        ListPreference listPreferenceWeatherIconTheme=(ListPreference) findPreference(KEY_PREF_WEATHER_ICON_THEME);
        i.putExtra(KEY_PREF_WEATHER_ICON_THEME, Integer.parseInt(listPreferenceWeatherIconTheme.getValue()));

        SliderPreference sliderPreferenceWeatherIconScale  = (SliderPreference) findPreference(KEY_PREF_WEATHER_ICON_SCALE);
        i.putExtra(KEY_PREF_WEATHER_ICON_SCALE, sliderPreferenceWeatherIconScale.getValue());

        CheckBoxPreference preferenceWeatherIconFollowTempColor=(CheckBoxPreference)findPreference(KEY_PREF_WEATHERICONSTEMPERATURE);
        i.putExtra(KEY_PREF_WEATHERICONSTEMPERATURE, preferenceWeatherIconFollowTempColor.isChecked());
    }

    /**
     * Only disables the checkbox and leaves its checked state as setPrefValues set it; on a
     * long-term widget nothing in this activity enables it again.
     */
    private void disableWeatherSymbolsOnCurve(boolean longTermWidget) {
        if (longTermWidget) {
            final CheckBoxPreference weatherIconsFollowTemperaturePreference = (CheckBoxPreference) findPreference(KEY_PREF_WEATHERICONSTEMPERATURE);
            weatherIconsFollowTemperaturePreference.setEnabled(false);
        }
    }

    /**
     * Set up the {@link android.app.ActionBar}.
     */
    private void setupActionBar() {
        // Shows the Up affordance and the shared settings title on the support action bar provided
        // by AppCompatPreferenceActivity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.common_settings);

    }
}
