/*
 * Edits the three title-line check boxes of the long-term widget. onCreate loads the screen XML,
 * and then setPrefValues seeds the boxes from the launch intent. The weather_model extra decides
 * whether two of the boxes can be used at all. onBackPressed collects the current box states
 * through addPreferencesToResult into a RESULT_OK intent.
 */
package be.allavik.rainwidget_lib.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;

import be.allavik.rainwidget_lib.R;

/**
 * Title line of the long-term widget. The values arrive as launch extras and go back on Back
 * under the same keys.
 */
public class ConfigTitleActivityLongTerm extends AppCompatPreferenceActivity {

  /**
   * Each constant is both the preference key in the screen XML and the extra key, in and out.
   */
  public static final String KEY_PREF_PRECIPITATION = "showPrecipitationLT";
  public static final String KEY_PREF_MODEL_RUN = "showModelRun";
  public static final String KEY_PREF_LOCATION_ALTITUDE = "showLocationAltitude";

  private void addPreferencesToResult(Intent data) {
    // Disabled boxes still report their checked state, which setPrefValues forced to false for
    // sources 1 and 3.
    for (String key : new String[] {KEY_PREF_PRECIPITATION, KEY_PREF_MODEL_RUN, KEY_PREF_LOCATION_ALTITUDE}) {
      data.putExtra(key, ((CheckBoxPreference) findPreference(key)).isChecked());
    }
  }

  /**
   * Sources 1 and 3 have no model run and no location altitude: both are shown unchecked and
   * disabled.
   */
  private void setPrefValues(Intent data) {
    int weatherModel = data.getIntExtra("weather_model", 0);
    // A missing weather_model extra reads as 0, which keeps both boxes enabled.
    boolean modelHasRunAndAltitude = weatherModel != 3 && weatherModel != 1;

    ((CheckBoxPreference) findPreference(KEY_PREF_PRECIPITATION)).setChecked(
        data.getBooleanExtra(KEY_PREF_PRECIPITATION, true));

    CheckBoxPreference modelRun = (CheckBoxPreference) findPreference(KEY_PREF_MODEL_RUN);
    modelRun.setEnabled(modelHasRunAndAltitude);
    // Example: weather_model 3 with showModelRun true gives a disabled, unchecked box; model 2
    // with the same extra gives an enabled, checked one.
    modelRun.setChecked(modelHasRunAndAltitude && data.getBooleanExtra(KEY_PREF_MODEL_RUN, false));

    CheckBoxPreference altitude = (CheckBoxPreference) findPreference(KEY_PREF_LOCATION_ALTITUDE);
    altitude.setEnabled(modelHasRunAndAltitude);
    altitude.setChecked(modelHasRunAndAltitude && data.getBooleanExtra(KEY_PREF_LOCATION_ALTITUDE, false));
  }

  private void setupActionBar() {
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);
    getSupportActionBar().setTitle(R.string.common_settings);
  }

  @Override
  public void onBackPressed() {
    Intent data = new Intent();
    addPreferencesToResult(data);
    setResult(Activity.RESULT_OK, data);
    super.onBackPressed();
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setupActionBar();
    // The screen must be loaded before setPrefValues looks up its preferences.
    addPreferencesFromResource(R.xml.widget_config_title_lt_preferences);
    setPrefValues(getIntent());
  }
}
