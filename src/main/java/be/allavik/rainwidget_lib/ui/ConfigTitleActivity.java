/*
 * Lets the user pick which items the widget title shows, using platform CheckBoxPreference and
 * SwitchPreference widgets. The caller passes current choices as boolean Intent extras named by
 * the KEY constants, plus an int "weather_model"; setPrefValues loads them, and onBackPressed
 * writes every widget back under the same keys and returns them with RESULT_OK. The weather_model
 * value gates three items: 3 disables and unchecks pressure, and 1 or 3 disables and unchecks
 * altitude and model run.
 */
package be.allavik.rainwidget_lib.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.SwitchPreference;

import be.allavik.rainwidget_lib.R;

/**
 * Extends AppCompatPreferenceActivity, so it uses the platform android.preference API rather than
 * the AndroidX one used by the config fragments.
 */
public class ConfigTitleActivity extends AppCompatPreferenceActivity {

  private static final String TAG = "ConfigTitleActivity";

  /**
   * Each key names both a preference in the title XML and the Intent extra carrying its value in
   * and out.
   */
  public static final String KEY_PREF_CURRENT_TEMP =
      "showCurrentTemperature";
  public static final String KEY_PREF_CURRENT_PRESSURE =
      "showCurrentPressure";
  public static final String KEY_PREF_PRECIPITATION =
      "showPrecipitation";
  public static final String KEY_PREF_CURRENT_WIND =
      "showCurrentWind";
  public static final String KEY_PREF_CURRENT_HUMIDITY =
      "showCurrentHumidity";
  public static final String KEY_PREF_FEEL_LIKE =
      "showWindChill";
  public static final String KEY_PREF_MOON_PHASE =
      "showTitleMoonPhaseIcon";
  public static final String KEY_PREF_UVINDEX =
      "showTitleUVIndex";
  public static final String KEY_PREF_WINDSPEED_TITLE_BFT =
      "showTitleWindSpeedInBft";
  public static final String KEY_PREF_LOCATION_ALTITUDE =
      "showLocationAltitude";
  public static final String KEY_SUNRISE_SUNSET_TITLE =
      "showTitleSunriseSunset";
  public static final String KEY_PREF_MODEL_RUN =
      "showModelRun";

  /**
   * Reads the widgets' checked states rather than stored preferences and writes all twelve keys,
   * including gated items, which stay false because they were unchecked and disabled at load.
   */
  @TargetApi(14)
  private void addPreferencesToResult(Intent data) {

    CheckBoxPreference showPrecip =
        (CheckBoxPreference) findPreference(ConfigTitleActivity.KEY_PREF_PRECIPITATION);
    CheckBoxPreference showCurrentTemp =
        (CheckBoxPreference) findPreference(ConfigTitleActivity.KEY_PREF_CURRENT_TEMP);
    CheckBoxPreference showCurrentPressure =
        (CheckBoxPreference) findPreference(ConfigTitleActivity.KEY_PREF_CURRENT_PRESSURE);
    CheckBoxPreference showCurrentWind =
        (CheckBoxPreference) findPreference(ConfigTitleActivity.KEY_PREF_CURRENT_WIND);
    CheckBoxPreference showCurrentHumidity =
        (CheckBoxPreference) findPreference(ConfigTitleActivity.KEY_PREF_CURRENT_HUMIDITY);
    CheckBoxPreference showFeelLike =
        (CheckBoxPreference) findPreference(ConfigTitleActivity.KEY_PREF_FEEL_LIKE);
    // This key is a SwitchPreference, not a checkbox, so the cast has to match the widget type in
    // the XML.
    SwitchPreference showTitleWindSpeedInBft =
        (SwitchPreference) findPreference(ConfigTitleActivity.KEY_PREF_WINDSPEED_TITLE_BFT);
    CheckBoxPreference showMoonPhaseIcon =
        (CheckBoxPreference) findPreference(ConfigTitleActivity.KEY_PREF_MOON_PHASE);
    CheckBoxPreference showUVIndex =
        (CheckBoxPreference) findPreference(ConfigTitleActivity.KEY_PREF_UVINDEX);
    CheckBoxPreference showTitleSunriseSunset =
        (CheckBoxPreference) findPreference(KEY_SUNRISE_SUNSET_TITLE);

    CheckBoxPreference showLocationAltituted =
        (CheckBoxPreference) findPreference(KEY_PREF_LOCATION_ALTITUDE);

    CheckBoxPreference showModelRun =
        (CheckBoxPreference) findPreference(KEY_PREF_MODEL_RUN);

    data.putExtra(ConfigTitleActivity.KEY_PREF_PRECIPITATION, showPrecip.isChecked());
    data.putExtra(ConfigTitleActivity.KEY_PREF_CURRENT_TEMP, showCurrentTemp.isChecked());
    data.putExtra(ConfigTitleActivity.KEY_PREF_CURRENT_PRESSURE, showCurrentPressure.isChecked());
    data.putExtra(ConfigTitleActivity.KEY_PREF_CURRENT_WIND, showCurrentWind.isChecked());
    data.putExtra(ConfigTitleActivity.KEY_PREF_CURRENT_HUMIDITY, showCurrentHumidity.isChecked());
    data.putExtra(ConfigTitleActivity.KEY_PREF_FEEL_LIKE, showFeelLike.isChecked());
    data.putExtra(ConfigTitleActivity.KEY_PREF_WINDSPEED_TITLE_BFT, showTitleWindSpeedInBft.isChecked());
    data.putExtra(ConfigTitleActivity.KEY_PREF_MOON_PHASE, showMoonPhaseIcon.isChecked());
    data.putExtra(ConfigTitleActivity.KEY_PREF_UVINDEX, showUVIndex.isChecked());
    data.putExtra(KEY_SUNRISE_SUNSET_TITLE, showTitleSunriseSunset.isChecked());

    data.putExtra(KEY_PREF_LOCATION_ALTITUDE, showLocationAltituted.isChecked());
    data.putExtra(KEY_PREF_MODEL_RUN, showModelRun.isChecked());
  }

  /**
   * Missing extras fall back to false, except precipitation which defaults to true; a missing
   * weather_model reads as 0, which gates nothing.
   */
  @TargetApi(14)
  private void setPrefValues(Intent data) {
    CheckBoxPreference showPrecip = (CheckBoxPreference) findPreference(ConfigTitleActivity.KEY_PREF_PRECIPITATION);
    showPrecip.setChecked(data.getBooleanExtra(KEY_PREF_PRECIPITATION, true));

    CheckBoxPreference showTemp =
        (CheckBoxPreference) findPreference(ConfigTitleActivity.KEY_PREF_CURRENT_TEMP);
    showTemp.setChecked(data.getBooleanExtra(KEY_PREF_CURRENT_TEMP, false));

    CheckBoxPreference showPressure =
        (CheckBoxPreference) findPreference(ConfigTitleActivity.KEY_PREF_CURRENT_PRESSURE);
    // Pressure is forced off when weather_model is 3: with 3 and a true extra it loads unchecked,
    // with 2 and a true extra it loads checked.
    showPressure.setChecked(data.getIntExtra("weather_model", 0) != 3
        && data.getBooleanExtra(KEY_PREF_CURRENT_PRESSURE, false));

    final boolean isAccu = data.getIntExtra("weather_model",0) == 3;
    showPressure.setEnabled(!isAccu);

    // Model run and altitude are disabled for weather_model 1 or 3; e.g. 0 leaves them enabled and
    // loaded from their extras.
    findPreference(KEY_PREF_MODEL_RUN).setEnabled(data.getIntExtra("weather_model",0) != 3 &&
        data.getIntExtra("weather_model",0) != 1);

    findPreference(KEY_PREF_LOCATION_ALTITUDE).setEnabled(
        data.getIntExtra("weather_model",0) != 3 &&
        data.getIntExtra("weather_model",0) != 1);

    CheckBoxPreference showWind =
        (CheckBoxPreference) findPreference(ConfigTitleActivity.KEY_PREF_CURRENT_WIND);
    showWind.setChecked(data.getBooleanExtra(KEY_PREF_CURRENT_WIND, false));

    CheckBoxPreference showHumidity =
        (CheckBoxPreference) findPreference(ConfigTitleActivity.KEY_PREF_CURRENT_HUMIDITY);
    showHumidity.setChecked(data.getBooleanExtra(KEY_PREF_CURRENT_HUMIDITY, false));

    CheckBoxPreference showWindChill =
        (CheckBoxPreference) findPreference(ConfigTitleActivity.KEY_PREF_FEEL_LIKE);
    showWindChill.setChecked(data.getBooleanExtra(KEY_PREF_FEEL_LIKE, false));

    SwitchPreference showWindSpeedInBft =
        (SwitchPreference) findPreference(ConfigTitleActivity.KEY_PREF_WINDSPEED_TITLE_BFT);
    showWindSpeedInBft.setChecked(data.getBooleanExtra(KEY_PREF_WINDSPEED_TITLE_BFT, false));

    CheckBoxPreference showMoonPhase =
        (CheckBoxPreference) findPreference(ConfigTitleActivity.KEY_PREF_MOON_PHASE);
    showMoonPhase.setChecked(data.getBooleanExtra(KEY_PREF_MOON_PHASE, false));

    CheckBoxPreference showUVIndex =
        (CheckBoxPreference) findPreference(ConfigTitleActivity.KEY_PREF_UVINDEX);
    showUVIndex.setChecked(data.getBooleanExtra(KEY_PREF_UVINDEX, false));

    CheckBoxPreference showSunriseSunsetTitle =
        (CheckBoxPreference) findPreference(ConfigTitleActivity.KEY_SUNRISE_SUNSET_TITLE);
    showSunriseSunsetTitle.setChecked(data.getBooleanExtra(KEY_SUNRISE_SUNSET_TITLE, false));

    CheckBoxPreference showAltitude =
        (CheckBoxPreference) findPreference(ConfigTitleActivity.KEY_PREF_LOCATION_ALTITUDE);
    // Checked only when the model is neither 3 nor 1 and the extra is true, matching the enabled
    // state set above.
    showAltitude.setChecked(
        data.getIntExtra("weather_model", 0) != 3 &&
        data.getIntExtra("weather_model", 0) != 1 &&
        data.getBooleanExtra(KEY_PREF_LOCATION_ALTITUDE, false));

    CheckBoxPreference showRunModel =
        (CheckBoxPreference) findPreference(ConfigTitleActivity.KEY_PREF_MODEL_RUN);


    showRunModel.setChecked(data.getIntExtra("weather_model", 0) != 3 &&
        data.getIntExtra("weather_model", 0) != 1 &&
        data.getBooleanExtra(KEY_PREF_MODEL_RUN, false));
  }

  /**
   * Assumes the activity has a support action bar; getSupportActionBar() returning null would
   * throw here.
   */
  private void setupActionBar() {
    // Show the Up button in the action bar.
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);
    getSupportActionBar().setTitle(R.string.common_settings);
  }

  /**
   * The result is set before super.onBackPressed() finishes the activity, so the caller receives
   * the current choices.
   */
  @Override
  public void onBackPressed() {

    Intent data = new Intent();
    addPreferencesToResult(data);
    setResult(Activity.RESULT_OK, data);

    super.onBackPressed();
  }

  /**
   * Order matters: preferences must be inflated before setPrefValues, or its findPreference
   * lookups return null.
   */
  @SuppressWarnings("deprecation")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setupActionBar();

    addPreferencesFromResource(R.xml.widget_config_title_preferences);

    setPrefValues(getIntent());


  }
}
