/*
 * Drives a shorter variant of the title settings screen, loaded from its own XML resource and
 * bound to the same activity-scoped ConfigPreferencesViewModel and TitleViewModelData. It offers
 * only precipitation, model run, location, altitude and widget type. setPrefValues first shows the
 * stored values and applies the weather-model gating; listeners then write each change back into
 * the shared data object and re-post it.
 */
package be.allavik.rainwidget_lib.ui;

import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import be.allavik.rainwidget_lib.R;
import be.allavik.rainwidget_lib.ui.util.ConfigPreferencesViewModel;
import be.allavik.rainwidget_lib.ui.viewmodel.TitleViewModelData;

import androidx.lifecycle.viewmodel.CreationExtras;

public class ConfigPreferencesTitleLTFragment extends PreferenceFragmentCompat {

  private static final String TAG = "CPTF";
  /**
   * This precipitation key and its data field differ from the other title screen. The remaining
   * key strings are identical to the ones there, so both screens edit the same fields of the title
   * data.
   */
  public static final String KEY_PREF_PRECIPITATION = "showPrecipitationLT";
  public static final String KEY_PREF_MODEL_RUN = "showModelRun";
  public static final String KEY_PREF_LOCATION = "showLocation";
  public static final String KEY_PREF_LOCATION_ALTITUDE = "showLocationAltitude";
  public static final String KEY_PREF_SHOW_WIDGETTYPE = "showWidgetType";

  private ConfigPreferencesViewModel model;

  @Override
  public CreationExtras getDefaultViewModelCreationExtras() {
    return CreationExtras.Empty.INSTANCE;
  }

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    // Must come before every findPreference call, and each key below must exist in this resource.
    setPreferencesFromResource(R.xml.widget_preferences_title_lt, rootKey);

    model = new ViewModelProvider(requireActivity()).get(ConfigPreferencesViewModel.class);
    // The view model must already hold title data; a null value would fail in setPrefValues and in
    // each listener.
    TitleViewModelData data = model.getTitleData().getValue();

    setPrefValues(data);

    Preference precipitationPref = findPreference(KEY_PREF_PRECIPITATION);
    // Each listener mutates the captured data object, re-sets it on the model to notify observers,
    // and returns true so the widget keeps the new value.
    precipitationPref.setOnPreferenceChangeListener((preference, newValue) -> {
      data.setPrefTitlePrecipitationLT((Boolean) newValue);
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
  }

  private void setPrefValues(TitleViewModelData data) {

    // Models 3 and 1 disable the model-run and altitude options. For example, model 2 leaves both
    // enabled and shows their stored values.
    int weatherModel = data.getWeatherModel();

    CheckBoxPreference precipitation = findPreference(KEY_PREF_PRECIPITATION);
    precipitation.setChecked(data.isPrefTitlePrecipitationLT());

    Preference modelPr = findPreference(KEY_PREF_MODEL_RUN);
    modelPr.setEnabled(weatherModel != 3 && weatherModel != 1);

    Preference altitudePr = findPreference(KEY_PREF_LOCATION_ALTITUDE);
    altitudePr.setEnabled(weatherModel != 3 && weatherModel != 1);

    CheckBoxPreference locationPref = findPreference(KEY_PREF_LOCATION);
    locationPref.setChecked(data.isPrefShowLocation());

    CheckBoxPreference widgetTypePref = findPreference(KEY_PREF_SHOW_WIDGETTYPE);
    widgetTypePref.setChecked(data.isPrefShowWidgetType());

    CheckBoxPreference altitudePref = findPreference(KEY_PREF_LOCATION_ALTITUDE);
    // A disabled option is also shown unchecked. The underlying data value is not changed by this.
    altitudePref.setChecked(weatherModel != 3 && weatherModel != 1 && data.isPrefShowLocationAltitude());

    CheckBoxPreference modelPref = findPreference(KEY_PREF_MODEL_RUN);
    modelPref.setChecked(weatherModel != 3 && weatherModel != 1 && data.isPrefShowModelRun());
  }
}
