package be.allavik.rainwidget_lib.ui;

import android.os.Bundle;

import androidx.lifecycle.i0_2;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.g_2;

import be.allavik.rainwidget_lib.R;
import be.allavik.rainwidget_lib.ui.util.ConfigPreferencesViewModel;
import be.allavik.rainwidget_lib.ui.viewmodel.TitleViewModelData;

import r0.a_2;

/**
 * Reduced variant of ConfigPreferencesTitleFragment, built from R.xml.widget_preferences_title_lt
 * with the same pattern of one shared data object.
 */
public class ConfigPreferencesTitleLTFragment extends g_2 {

  private static final String TAG = "CPTF";
  /**
   * Only precipitation has its own key and setter (the LT ones). The other four keys share their
   * strings with ConfigPreferencesTitleFragment, so a change made here also shows up there.
   */
  public static final String KEY_PREF_PRECIPITATION = "showPrecipitationLT";
  public static final String KEY_PREF_MODEL_RUN = "showModelRun";
  public static final String KEY_PREF_LOCATION = "showLocation";
  public static final String KEY_PREF_LOCATION_ALTITUDE = "showLocationAltitude";
  public static final String KEY_PREF_SHOW_WIDGETTYPE = "showWidgetType";

  private ConfigPreferencesViewModel model;

  @Override
  public a_2 getDefaultViewModelCreationExtras() {
    return androidx.lifecycle.g_2.a(this);
  }

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    setPreferencesFromResource(R.xml.widget_preferences_title_lt, rootKey);

    model = new i0_2(requireActivity()).a(ConfigPreferencesViewModel.class);
    // Captured by all the listeners below. Each one changes this object and resubmits the whole of
    // it.
    TitleViewModelData data = model.getTitleData().e();

    setPrefValues(data);

    Preference precipitationPref = findPreference(KEY_PREF_PRECIPITATION);
    precipitationPref.G0((preference, newValue) -> {
      data.setPrefTitlePrecipitationLT((Boolean) newValue);
      model.setTitleData(data);
      return true;
    });

    Preference modelPref = findPreference(KEY_PREF_MODEL_RUN);
    modelPref.G0((preference, newValue) -> {
      data.setPrefShowModelRun((Boolean) newValue);
      model.setTitleData(data);
      return true;
    });

    Preference locationPref = findPreference(KEY_PREF_LOCATION);
    locationPref.G0((preference, newValue) -> {
      data.setPrefShowLocation((Boolean) newValue);
      model.setTitleData(data);
      return true;
    });

    Preference widgetTypePref = findPreference(KEY_PREF_SHOW_WIDGETTYPE);
    widgetTypePref.G0((preference, newValue) -> {
      data.setPrefShowWidgetType((Boolean) newValue);
      model.setTitleData(data);
      return true;
    });

    Preference altitudePref = findPreference(KEY_PREF_LOCATION_ALTITUDE);
    altitudePref.G0((preference, newValue) -> {
      data.setPrefShowLocationAltitude((Boolean) newValue);
      model.setTitleData(data);
      return true;
    });
  }

  /**
   * All five keys must be CheckBoxPreference in the XML, or the casts throw. weatherModel 1 or 3
   * makes model run and altitude show unchecked without changing data.
   */
  private void setPrefValues(TitleViewModelData data) {

    int weatherModel = data.getWeatherModel();

    CheckBoxPreference precipitation = (CheckBoxPreference) findPreference(KEY_PREF_PRECIPITATION);
    precipitation.U0(data.isPrefTitlePrecipitationLT());

    Preference modelPr = findPreference(KEY_PREF_MODEL_RUN);
    modelPr.z0(weatherModel != 3 && weatherModel != 1);

    Preference altitudePr = findPreference(KEY_PREF_LOCATION_ALTITUDE);
    altitudePr.z0(weatherModel != 3 && weatherModel != 1);

    CheckBoxPreference locationPref = (CheckBoxPreference) findPreference(KEY_PREF_LOCATION);
    locationPref.U0(data.isPrefShowLocation());

    CheckBoxPreference widgetTypePref = (CheckBoxPreference) findPreference(KEY_PREF_SHOW_WIDGETTYPE);
    widgetTypePref.U0(data.isPrefShowWidgetType());

    CheckBoxPreference altitudePref = (CheckBoxPreference) findPreference(KEY_PREF_LOCATION_ALTITUDE);
    altitudePref.U0(weatherModel != 3 && weatherModel != 1 && data.isPrefShowLocationAltitude());

    CheckBoxPreference modelPref = (CheckBoxPreference) findPreference(KEY_PREF_MODEL_RUN);
    modelPref.U0(weatherModel != 3 && weatherModel != 1 && data.isPrefShowModelRun());
  }
}
