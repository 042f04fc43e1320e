package be.allavik.rainwidget_lib.ui;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import be.allavik.rainwidget_lib.R;

import net.jayschwa.android.preference.SliderPreference;

import org.achartengine.chart.PointStyle;
import org.achartengine.renderer.BasicStroke;

/**
 * Line widths, line and point styles and the temperature badges. The values arrive as launch
 * extras and go back on Back under the same keys. Widths and the badge size are factors from 0 to
 * 1 (0.25 = normal); styles are the codes of ConfigPreferencesLineThicknessFragment.
 */
public class ConfigLineThicknessActivity extends AppCompatPreferenceActivity {

    private static final String[] KEYS_THICKNESS = {"tempThickness", "pressureThickness",
            "winddirectionThickness", "windspeedThickness", "humidityThickness", "tempLineBadgesSize"};
    private static final String[] KEYS_LINE_STYLE = {"tempLineStyle", "pressureLineStyle",
            "winddirectionLineStyle", "windspeedLineStyle", "humidityLineStyle", "tempLineStylePoint",
            "pressureLineStylePoint", "winddirectionLineStylePoint", "windspeedLineStylePoint",
            "humidityLineStylePoint", "tempLineBadgesColor"};
    // Defaults of the styles above, as the widget screen reads them back.
    private static final int[] DEFAULT_LINE_STYLE = {10, 10, 30, 10, 10, 0, 0, 0, 0, 0, 0};

    public static final String KEY_PREF_TEMP_BADGES = "tempLineBadges";
    public static final String KEY_PREF_TEMP_BADGES_NO_DECIMALS = "tempLineBadgesNoDecimals";
    public static final String KEY_PREF_TEMP_BADGES_COLOR = "tempLineBadgesColor";
    public static final String KEY_PREF_TEMP_BADGES_SIZE = "tempLineBadgesSize";

    /**
     * The chart's marker for a point style code; the mapping is the AndroidX screen's.
     */
    public static PointStyle getPointStyle(int style) {
        return ConfigPreferencesLineThicknessFragment.getPointStyle(style);
    }

    /**
     * The chart's stroke for a line style code; the mapping is the AndroidX screen's.
     */
    public static BasicStroke getStroke(int style) {
        return ConfigPreferencesLineThicknessFragment.getStroke(style);
    }

    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        for (String key : KEYS_THICKNESS) {
            data.putExtra(key, ((SliderPreference) findPreference(key)).getValue());
        }
        for (String key : KEYS_LINE_STYLE) {
            data.putExtra(key, Integer.parseInt(((ListPreference) findPreference(key)).getValue()));
        }
        data.putExtra(KEY_PREF_TEMP_BADGES, ((CheckBoxPreference) findPreference(KEY_PREF_TEMP_BADGES)).isChecked());
        data.putExtra(KEY_PREF_TEMP_BADGES_NO_DECIMALS,
                ((CheckBoxPreference) findPreference(KEY_PREF_TEMP_BADGES_NO_DECIMALS)).isChecked());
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
        addPreferencesFromResource(R.xml.widget_config_thickness_preferences);

        Intent intent = getIntent();
        for (String key : KEYS_THICKNESS) {
            ((SliderPreference) findPreference(key)).setValue(
                    intent.getFloatExtra(key, ConfigPreferencesLineThicknessFragment.DEFAULT_THICKNESS_CONFIG));
        }
        // The list summaries show the chosen entry ("%s" in the screen XML).
        for (int i = 0; i < KEYS_LINE_STYLE.length; i++) {
            ((ListPreference) findPreference(KEYS_LINE_STYLE[i])).setValue(
                    "" + intent.getIntExtra(KEYS_LINE_STYLE[i], DEFAULT_LINE_STYLE[i]));
        }

        // Colour, size and decimals of the badges follow the badges box.
        boolean tempBadges = intent.getBooleanExtra(KEY_PREF_TEMP_BADGES, false);
        ((CheckBoxPreference) findPreference(KEY_PREF_TEMP_BADGES)).setChecked(tempBadges);
        findPreference(KEY_PREF_TEMP_BADGES_COLOR).setEnabled(tempBadges);
        findPreference(KEY_PREF_TEMP_BADGES_SIZE).setEnabled(tempBadges);
        CheckBoxPreference noDecimalsPref = (CheckBoxPreference) findPreference(KEY_PREF_TEMP_BADGES_NO_DECIMALS);
        noDecimalsPref.setChecked(intent.getBooleanExtra(KEY_PREF_TEMP_BADGES_NO_DECIMALS, false));
        noDecimalsPref.setEnabled(tempBadges);

        findPreference(KEY_PREF_TEMP_BADGES).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean enabled = (Boolean) newValue;
                findPreference(KEY_PREF_TEMP_BADGES_COLOR).setEnabled(enabled);
                findPreference(KEY_PREF_TEMP_BADGES_NO_DECIMALS).setEnabled(enabled);
                findPreference(KEY_PREF_TEMP_BADGES_SIZE).setEnabled(enabled);
                if (!enabled) {
                    ((CheckBoxPreference) findPreference(KEY_PREF_TEMP_BADGES_NO_DECIMALS)).setChecked(false);
                }
                return true;
            }
        });
    }
}
