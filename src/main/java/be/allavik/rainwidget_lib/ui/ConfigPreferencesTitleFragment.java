/*
 * Builds the title settings screen for the widget configuration from an XML preference resource
 * and keeps it in step with the title data held in an activity-scoped ConfigPreferencesViewModel.
 * onCreatePreferences loads the layout and reads the current TitleViewModelData once. It then
 * fills every checkbox and switch through setPrefValues, which disables and unchecks some options
 * depending on the weather model. Finally it attaches one change listener per preference. Each
 * listener writes the new boolean into that same data object and hands it back to the view model.
 */
package be.allavik.rainwidget_lib.ui;

import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.PreferenceFragmentCompat;

import be.allavik.rainwidget_lib.R;
import be.allavik.rainwidget_lib.ui.util.ConfigPreferencesViewModel;
import be.allavik.rainwidget_lib.ui.viewmodel.TitleViewModelData;

import androidx.lifecycle.viewmodel.CreationExtras;

public class ConfigPreferencesTitleFragment extends PreferenceFragmentCompat {

  private static final String TAG = "CPTF";
  /**
   * Each key must match a preference key in widget_preferences_title. The lookups below cast to
   * CheckBoxPreference or SwitchPreferenceCompat, so a missing key gives a null preference and a
   * mismatched type fails the cast.
   */
  public static final String KEY_PREF_PRECIPITATION = "showPrecipitation";
  public static final String KEY_PREF_CURRENT_TEMP = "showCurrentTemperature";
  public static final String KEY_PREF_FEEL_LIKE = "showWindChill";
  public static final String KEY_PREF_CURRENT_PRESSURE = "showCurrentPressure";
  public static final String KEY_PREF_WINDSPEED_TITLE_BFT = "showTitleWindSpeedInBft";
  public static final String KEY_PREF_MODEL_RUN = "showModelRun";
  public static final String KEY_PREF_CURRENT_WIND = "showCurrentWind";
  public static final String KEY_PREF_CURRENT_HUMIDITY = "showCurrentHumidity";
  public static final String KEY_PREF_MOON_PHASE = "showTitleMoonPhaseIcon";
  public static final String KEY_PREF_UVINDEX = "showTitleUVIndex";
  public static final String KEY_SUNRISE_SUNSET_TITLE = "showTitleSunriseSunset";
  public static final String KEY_PREF_LOCATION = "showLocation";
  public static final String KEY_PREF_LOCATION_ALTITUDE = "showLocationAltitude";
  public static final String KEY_PREF_SHOW_WIDGETTYPE = "showWidgetType";

  /**
   * Shared with the hosting activity, not owned by this fragment; assigned in onCreatePreferences.
   */
  private ConfigPreferencesViewModel model;

  /**
   * Supplies no creation extras for view models owned by this fragment; the view model used here
   * comes from the activity's provider instead.
   */
  @Override
  public CreationExtras getDefaultViewModelCreationExtras() {
    return CreationExtras.Empty.INSTANCE;
  }

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    // The hierarchy must be loaded before any findPreference call below, otherwise every lookup
    // returns null.
    setPreferencesFromResource(R.xml.widget_preferences_title, rootKey);

    // Scoped to the activity, so other fragments of that activity see the same title data.
    // getValue() must already be non-null here, because data is dereferenced unguarded below and
    // inside every listener.
    model = new ViewModelProvider(requireActivity()).get(ConfigPreferencesViewModel.class);
    TitleViewModelData data = model.getTitleData().getValue();

    // The initial state is pushed into the widgets before the listeners exist. A setChecked call
    // from code does not route through the change listener, so this does not echo values back to
    // the model.
    setPrefValues(data);

    Preference precipitationPref = findPreference(KEY_PREF_PRECIPITATION);
    // Every listener follows the same pattern: cast the new value to Boolean, mutate the captured
    // data instance, and re-set that instance on the model so observers are notified. Returning
    // true lets the preference accept and keep the new state.
    precipitationPref.setOnPreferenceChangeListener((preference, newValue) -> {
      data.setPrefTitlePrecipitation((Boolean) newValue);
      model.setTitleData(data);
      return true;
    });

    Preference currentTemperaturePref = findPreference(KEY_PREF_CURRENT_TEMP);
    currentTemperaturePref.setOnPreferenceChangeListener((preference, newValue) -> {
      data.setPrefTitleTemperature((Boolean) newValue);
      model.setTitleData(data);
      return true;
    });

    Preference currentPressurePref = findPreference(KEY_PREF_CURRENT_PRESSURE);
    currentPressurePref.setOnPreferenceChangeListener((preference, newValue) -> {
      data.setPrefTitlePressure((Boolean) newValue);
      model.setTitleData(data);
      return true;
    });

    Preference modelPref = findPreference(KEY_PREF_MODEL_RUN);
    modelPref.setOnPreferenceChangeListener((preference, newValue) -> {
      data.setPrefShowModelRun((Boolean) newValue);
      model.setTitleData(data);
      return true;
    });

    Preference locationPref = findPreference(KEY_PREF_LOCATION);
    locationPref.setOnPreferenceChangeListener((preference, newValue) -> {
      data.setPrefShowLocation((Boolean) newValue);
      model.setTitleData(data);
      return true;
    });

    Preference widgetTypePref = findPreference(KEY_PREF_SHOW_WIDGETTYPE);
    widgetTypePref.setOnPreferenceChangeListener((preference, newValue) -> {
      data.setPrefShowWidgetType((Boolean) newValue);
      model.setTitleData(data);
      return true;
    });

    Preference altitudePref = findPreference(KEY_PREF_LOCATION_ALTITUDE);
    altitudePref.setOnPreferenceChangeListener((preference, newValue) -> {
      data.setPrefShowLocationAltitude((Boolean) newValue);
      model.setTitleData(data);
      return true;
    });

    Preference currentWindPref = findPreference(KEY_PREF_CURRENT_WIND);
    currentWindPref.setOnPreferenceChangeListener((preference, newValue) -> {
      data.setPrefTitleWind((Boolean) newValue);
      model.setTitleData(data);
      return true;
    });

    Preference currentHumidityPref = findPreference(KEY_PREF_CURRENT_HUMIDITY);
    currentHumidityPref.setOnPreferenceChangeListener((preference, newValue) -> {
      data.setPrefTitleHumidity((Boolean) newValue);
      model.setTitleData(data);
      return true;
    });

    Preference feelLikePref = findPreference(KEY_PREF_FEEL_LIKE);
    feelLikePref.setOnPreferenceChangeListener((preference, newValue) -> {
      data.setPrefFeelLikeTemperature((Boolean) newValue);
      model.setTitleData(data);
      return true;
    });

    // This is a switch, not a checkbox; it chooses whether wind speed in the title is shown in
    // Beaufort.
    Preference windUnitPref = findPreference(KEY_PREF_WINDSPEED_TITLE_BFT);
    windUnitPref.setOnPreferenceChangeListener((preference, newValue) -> {
      data.setPrefUnitWindTitleInBft((Boolean) newValue);
      model.setTitleData(data);
      return true;
    });

    Preference moonPhase = findPreference(KEY_PREF_MOON_PHASE);
    moonPhase.setOnPreferenceChangeListener((preference, newValue) -> {
      data.setPrefTitleMoonPhase((Boolean) newValue);
      model.setTitleData(data);
      return true;
    });

    Preference uvIndex = findPreference(KEY_PREF_UVINDEX);
    uvIndex.setOnPreferenceChangeListener((preference, newValue) -> {
      data.setPrefTitleUVIndex((Boolean) newValue);
      model.setTitleData(data);
      return true;
    });

    Preference sunriseSunSetTitle = findPreference(KEY_SUNRISE_SUNSET_TITLE);
    sunriseSunSetTitle.setOnPreferenceChangeListener((preference, newValue) -> {
      data.setPrefShowSunriseSunsetInTitle((Boolean) newValue);
      model.setTitleData(data);
      return true;
    });
  }

  private void setPrefValues(TitleViewModelData data) {

    // Drives which options are usable. For example, with model 3 the pressure, model-run and
    // altitude options are all disabled. With model 1 only model-run and altitude are disabled,
    // and pressure stays available.
    int weatherModel = data.getWeatherModel();

    CheckBoxPreference precipitation = findPreference(KEY_PREF_PRECIPITATION);
    precipitation.setChecked(data.isPrefTitlePrecipitation());

    CheckBoxPreference temperaturePref = findPreference(KEY_PREF_CURRENT_TEMP);
    temperaturePref.setChecked(data.isPrefTitleTemperature());

    CheckBoxPreference currentPressurePref = findPreference(KEY_PREF_CURRENT_PRESSURE);
    // The box is forced unchecked whenever the option is disabled, whatever value the data holds.
    // The stored value itself is left untouched.
    currentPressurePref.setChecked(weatherModel != 3 && data.isPrefTitlePressure());

    findPreference(KEY_PREF_CURRENT_PRESSURE).setEnabled(weatherModel != 3);

    Preference modelPr = findPreference(KEY_PREF_MODEL_RUN);
    // Enabled only when the model is neither 3 nor 1. The altitude option below uses the same
    // rule, and their checked state is gated the same way at the end of this method.
    modelPr.setEnabled(weatherModel != 3 && weatherModel != 1);

    Preference altitudePr = findPreference(KEY_PREF_LOCATION_ALTITUDE);
    altitudePr.setEnabled(weatherModel != 3 && weatherModel != 1);

    CheckBoxPreference currentWindPref = findPreference(KEY_PREF_CURRENT_WIND);
    currentWindPref.setChecked(data.isPrefTitleWind());

    CheckBoxPreference currentHumidityPref = findPreference(KEY_PREF_CURRENT_HUMIDITY);
    currentHumidityPref.setChecked(data.isPrefTitleHumidity());

    CheckBoxPreference feelLikePref = findPreference(KEY_PREF_FEEL_LIKE);
    feelLikePref.setChecked(data.isPrefFeelLikeTemperature());

    // The type here must agree with the XML, which declares this key as a switch rather than a
    // checkbox.
    SwitchPreferenceCompat windUnitInBft = findPreference(KEY_PREF_WINDSPEED_TITLE_BFT);
    windUnitInBft.setChecked(data.isPrefUnitWindTitleInBft());

    CheckBoxPreference moonPhasePref = findPreference(KEY_PREF_MOON_PHASE);
    moonPhasePref.setChecked(data.isPrefTitleMoonPhase());

    CheckBoxPreference uvIndexPref = findPreference(KEY_PREF_UVINDEX);
    uvIndexPref.setChecked(data.isPrefTitleUVIndex());

    CheckBoxPreference sunsetPref = findPreference(KEY_SUNRISE_SUNSET_TITLE);
    sunsetPref.setChecked(data.isPrefShowSunriseSunsetInTitle());

    CheckBoxPreference locationPref = findPreference(KEY_PREF_LOCATION);
    locationPref.setChecked(data.isPrefShowLocation());

    CheckBoxPreference widgetTypePref = findPreference(KEY_PREF_SHOW_WIDGETTYPE);
    widgetTypePref.setChecked(data.isPrefShowWidgetType());

    CheckBoxPreference altitudePref = findPreference(KEY_PREF_LOCATION_ALTITUDE);
    // For models 1 or 3, these show unchecked even if the data has them set, matching their
    // disabled state.
    altitudePref.setChecked(weatherModel != 3 && weatherModel != 1 && data.isPrefShowLocationAltitude());

    CheckBoxPreference modelPref = findPreference(KEY_PREF_MODEL_RUN);
    modelPref.setChecked(weatherModel != 3 && weatherModel != 1 && data.isPrefShowModelRun());
  }
}
