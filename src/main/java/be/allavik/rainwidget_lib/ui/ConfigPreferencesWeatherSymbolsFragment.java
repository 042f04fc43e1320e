/*
 * Edits a widget's weather symbol settings: whether icons are shown, temperature on icons, icon
 * theme, gray moon icons and icon scale. onCreatePreferences inflates the screen, takes the
 * activity-scoped ConfigPreferencesViewModel and hands its current WeatherSymbolViewModelData to
 * setPrefValues, which attaches change listeners and copies the stored values into the widgets.
 * Every listener edits that one captured data object and passes it back through
 * model.setWeatherSymbolData. For long-term widgets, as read from the host activity, the
 * temperature option is disabled.
 */
package be.allavik.rainwidget_lib.ui;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;

import be.allavik.rainwidget_lib.R;
import be.allavik.rainwidget_lib.ui.util.ConfigPreferencesViewModel;
import be.allavik.rainwidget_lib.ui.viewmodel.WeatherSymbolViewModelData;

import androidx.lifecycle.viewmodel.CreationExtras;

public class ConfigPreferencesWeatherSymbolsFragment extends PreferenceFragmentCompat {

  /**
   * At the scale factor of 20 used by the seek bar below, this default maps to position 6.
   */
  public static final float DEFAULT_ICON_SCALE = 0.3f;

  private static final String TAG = "CPWSF";

  private ConfigPreferencesViewModel model;

  /**
   * Copied from the host activity in setPrefValues and read later by the show-symbols listener.
   */
  private boolean isLongTermWidget;

  public static final String KEY_PREF_SHOW_WEATHER_SYMBOLS = "showWeatherSymbols";
  public static final String KEY_PREF_SHOW_GRAY_MOON  = "showGrayMoonIcons";
  public static final String KEY_PREF_WEATHER_ICON_THEME = "weatherIconTheme";
  public static final String KEY_PREF_WEATHERICONSTEMPERATURE = "weatherIconsTemperature";
  public static final String KEY_PREF_WEATHER_ICON_SCALE = "weatherIconScaleV2";

  /**
   * Theme ids are the integer forms of the theme list's entry values and are turned into labels by
   * getWeatherIconThemeSummary.
   */
  public static final int WEATHER_ICON_THEME_DEFAULT = 0;

  public static final int WEATHER_ICON_THEME_CLIMACONS_BLACK = 1;
  public static final int WEATHER_ICON_THEME_CLIMACONS_WHITE = 2;
  public static final int WEATHER_ICON_THEME_GOOGLE_NOW      = 3;
  public static final int WEATHER_ICON_THEME_TICK            = 4;
  public static final int WEATHER_ICON_THEME_FLAT1           = 5;

  /**
   * Only disables the temperature option; its checked state is left as loaded.
   */
  private void disableWeatherSymbolsOnCurve(boolean isLongTermWidget) {
    if (isLongTermWidget) {

      findPreference(KEY_PREF_WEATHERICONSTEMPERATURE).setEnabled(false);
    }
  }

  /**
   * Ids 3 to 5 use fixed labels, the others string resources; any id outside 0 to 5 throws, so a
   * new theme value in the list needs a case here.
   */
  private String getWeatherIconThemeSummary(int pref_weatherIconTheme) {

    switch (pref_weatherIconTheme) {
      case WEATHER_ICON_THEME_CLIMACONS_BLACK:
        return getString(R.string.icon_theme_climacons_black);
      case WEATHER_ICON_THEME_CLIMACONS_WHITE:
        return getString(R.string.icon_theme_climacons_white);
      case WEATHER_ICON_THEME_DEFAULT:
        return getString(R.string.icon_theme_default);
      case WEATHER_ICON_THEME_GOOGLE_NOW:
        return "Google Now";
      case WEATHER_ICON_THEME_TICK:
        return "Tick";
      case WEATHER_ICON_THEME_FLAT1:
        return "Flat";
      default:
        throw new RuntimeException("Invalid weather icon theme");
    }
  }

  private void setPrefValues(final WeatherSymbolViewModelData weSyData) {

    // The cast requires the host to be ConfigPreferencesActivity; any other activity makes it
    // throw ClassCastException.
    isLongTermWidget = ((ConfigPreferencesActivity) getActivity()).isLongTerm;

    final Preference showWeatherIconsPref =
        findPreference(KEY_PREF_SHOW_WEATHER_SYMBOLS);
    final Preference showWeatherIconsTemperaturePref =
        findPreference(KEY_PREF_WEATHERICONSTEMPERATURE);

    // Turning icons on enables the temperature option only for widgets that are not long-term;
    // turning them off, or any change on a long-term widget, disables it and clears both the box
    // and the stored flag, so the option is not left on while disabled here.
    showWeatherIconsPref.setOnPreferenceChangeListener(
        new Preference.OnPreferenceChangeListener() {
          @Override
          public boolean onPreferenceChange(Preference preference, Object newValue) {
            boolean value = ((Boolean) newValue).booleanValue();

            if (value && !isLongTermWidget) {
              showWeatherIconsTemperaturePref.setEnabled(true);
            } else {
              showWeatherIconsTemperaturePref.setEnabled(false);
              ((CheckBoxPreference) showWeatherIconsTemperaturePref).setChecked(false);
              weSyData.setPrefWeatherIconsTemperature(false);
            }

            weSyData.setPrefShowWeatherIcons(value);

            model.setWeatherSymbolData(weSyData);

            return true;
          }
        });

    final Preference weatherIconsTemperaturePref =
        findPreference(KEY_PREF_WEATHERICONSTEMPERATURE);

    weatherIconsTemperaturePref.setOnPreferenceChangeListener(
        new Preference.OnPreferenceChangeListener() {

          @Override
          public boolean onPreferenceChange(Preference preference, Object newValue) {

            weSyData.setPrefWeatherIconsTemperature(((Boolean) newValue).booleanValue());

            model.setWeatherSymbolData(weSyData);

            return true;
          }
        });


    final ListPreference listPreferenceWeatherIconTheme =
        findPreference(KEY_PREF_WEATHER_ICON_THEME);

    // Gray moon icons are disabled for the CLIMACONS_BLACK and CLIMACONS_WHITE themes; the box
    // keeps its checked state and stored value.
    listPreferenceWeatherIconTheme.setOnPreferenceChangeListener(
        new Preference.OnPreferenceChangeListener() {
          @Override
          public boolean onPreferenceChange(Preference preference, Object newValue) {
            String value = (String) newValue;

            int weatherIconTheme = Integer.parseInt(value);
            listPreferenceWeatherIconTheme.setSummary(getWeatherIconThemeSummary(weatherIconTheme));

            final CheckBoxPreference cbMoon = findPreference(KEY_PREF_SHOW_GRAY_MOON);

            cbMoon.setEnabled(weatherIconTheme != WEATHER_ICON_THEME_CLIMACONS_BLACK && weatherIconTheme != WEATHER_ICON_THEME_CLIMACONS_WHITE);

            weSyData.setPrefWeatherIconTheme(weatherIconTheme);

            model.setWeatherSymbolData(weSyData);

            return true;
          }
        });

    CheckBoxPreference showGrayMoon = findPreference(KEY_PREF_SHOW_GRAY_MOON);

    // Set correct value
    showGrayMoon.setChecked(weSyData.isPrefShowGrayMoonIcons());

    int iconTheme = weSyData.getPrefWeatherIconTheme();
    // Same gating as the theme listener, applied to the loaded theme so the initial state matches.
    showGrayMoon.setEnabled(iconTheme != WEATHER_ICON_THEME_CLIMACONS_BLACK && iconTheme != WEATHER_ICON_THEME_CLIMACONS_WHITE);
    showGrayMoon.setOnPreferenceChangeListener(
        new Preference.OnPreferenceChangeListener() {

          @Override
          public boolean onPreferenceChange(Preference preference, Object newValue) {
            weSyData.setPrefShowGrayMoonIcons(((Boolean) newValue).booleanValue());

            model.setWeatherSymbolData(weSyData);

            return true;
          }
        });

    // set value consistent with data
    ((CheckBoxPreference) findPreference(KEY_PREF_SHOW_WEATHER_SYMBOLS)).setChecked(weSyData.isPrefShowWeatherIcons());
    // The value is stored as the theme id's string form, so it has to match one of the list's
    // entry values; the summary call throws for an id outside 0 to 5.
    listPreferenceWeatherIconTheme.setValue(String.valueOf(weSyData.getPrefWeatherIconTheme()));
    listPreferenceWeatherIconTheme.setSummary(getWeatherIconThemeSummary(weSyData.getPrefWeatherIconTheme()));
    ((SeekBarPreference) findPreference(KEY_PREF_WEATHER_ICON_SCALE)).setValue(
        (int) (weSyData.getPrefWeatherIconScale() * 20f));
    // Scale is stored as a float and shown as an int position of scale times 20, truncated: 0.5
    // gives 10 and 0.33 gives 6.
    final SeekBarPreference seekBar = findPreference(KEY_PREF_WEATHER_ICON_SCALE);
    seekBar.setValue((int) (weSyData.getPrefWeatherIconScale() * 20f));

    seekBar.setOnPreferenceChangeListener(
        new Preference.OnPreferenceChangeListener() {
          @Override
          public boolean onPreferenceChange(final Preference preference, final Object o) {
            // The reverse mapping divides by 20, so position 7 is stored as 0.35.
            int value = (Integer) o;
            float valueF = value / 20f;

            weSyData.setPrefWeatherIconScale(valueF);

            model.setWeatherSymbolData(weSyData);

            return true;
          }
        });

    ((CheckBoxPreference) findPreference(KEY_PREF_WEATHERICONSTEMPERATURE)).setChecked(weSyData.isPrefWeatherIconsTemperature());

    // Runs after the temperature box is checked from the data and is the only load-time change to
    // its enabled state.
    disableWeatherSymbolsOnCurve(isLongTermWidget);
  }

  /**
   * Same empty extras as the provider screen; the model is scoped to the activity.
   */
  @Override
  public CreationExtras getDefaultViewModelCreationExtras() {
    return CreationExtras.Empty.INSTANCE;
  }

  @Override
  public void onCreatePreferences(@Nullable final Bundle savedInstanceState, final String rootKey) {
    setPreferencesFromResource(R.xml.widget_preferences_weathersymbols, rootKey);

    model = new ViewModelProvider(requireActivity()).get(ConfigPreferencesViewModel.class);

    // The symbol data must already hold a value, since getValue() does not wait for one.
    setPrefValues(model.getWeatherSymbolData().getValue());
  }
}
