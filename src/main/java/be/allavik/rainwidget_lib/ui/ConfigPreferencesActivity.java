/*
 * Shows the settings screens for a single home-screen widget, keyed by the widget id carried in
 * the launching intent. onCreate first loads a shared, activity-scoped view model from the default
 * SharedPreferences, using keys that end in that id, and only then lets the top-level preference
 * fragment appear. Nested screens chosen by the user are built in onPreferenceStartFragment,
 * receive the same widget id and are pushed onto the back stack. Location permission results are
 * reported with toasts. The Up arrow and the Back key both go through onBackPressed, so they leave
 * nested screens the same way.
 */
package be.allavik.rainwidget_lib.ui;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import be.allavik.rainwidget_lib.R;
import be.allavik.rainwidget_lib.ui.util.ConfigPreferencesViewModel;
import be.allavik.rainwidget_lib.ui.viewmodel.AdvancedViewModelData;
import be.allavik.rainwidget_lib.ui.viewmodel.DayNightModelData;
import be.allavik.rainwidget_lib.ui.viewmodel.LineThicknessViewModelData;
import be.allavik.rainwidget_lib.ui.viewmodel.TitleViewModelData;
import be.allavik.rainwidget_lib.ui.viewmodel.UnitsViewModelData;
import be.allavik.rainwidget_lib.ui.viewmodel.WeatherProviderViewModelData;
import be.allavik.rainwidget_lib.ui.viewmodel.WeatherSymbolViewModelData;

/**
 * widget related preference Activity
 */
public class ConfigPreferencesActivity extends AppCompatActivity implements
        PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    private final static String TAG = "CFA";
    /**
     * isLongTerm decides whether the long-term title precipitation option is loaded in onCreate,
     * and it is set only by the three-argument constructor. fragmentDataSettingNew is written only
     * by updateScreenOnePreferences.
     */
    protected boolean isLongTerm, isBig, fragmentDataSettingNew;
    /**
     * Set only by the three-argument constructor and not read anywhere in this class.
     */
    protected int preferencesXmlId;
    /**
     * Holds the nested settings screen most recently created by onPreferenceStartFragment.
     */
    private Fragment fragment;

    /**
     * Android creates activities through a public no-argument constructor, so an instance made
     * this way keeps every flag false and preferencesXmlId at 0.
     */
    public ConfigPreferencesActivity() {
    }

    /**
     * Fixes the widget variant before onCreate runs, so the flags are already set when the view
     * model is filled.
     */
    public ConfigPreferencesActivity(boolean isBig, boolean isLongTerm, int preferencesXmlId) {
        this.preferencesXmlId = preferencesXmlId;
        this.isBig = isBig;
        this.isLongTerm = isLongTerm;
    }

    /**
     * Pops the fragment back stack while nested screens are on it, and otherwise finishes the
     * activity. onSupportNavigateUp also ends up here.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, which brings back the screens that were open when the state
        // was saved, and they read the view model at once. After a configuration change the
        // activity-scoped view model still holds the data; after the system killed the process it
        // starts empty and is loaded here.
        Bundle extras = getIntent().getExtras();
        {
            // The launching intent must carry extras, or this call fails on null. A missing widget
            // id yields 0, and every setting is then read under keys ending in 0.
            int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
            // The provider is scoped to this activity, so every fragment that asks the activity
            // for this view model gets this same instance and the data loaded below.
            ConfigPreferencesViewModel viewModel = new ViewModelProvider(this).get(ConfigPreferencesViewModel.class);

            // Only load from preferences what the view model does not hold yet
            WeatherProviderViewModelData weatherProviderViewModelData = viewModel.getWeatherProviderData().getValue();
            // getValue returns null for any section that was never set, and that null is what
            // triggers loading from preferences.
            UnitsViewModelData unitsViewModelData = viewModel.getUnitsData().getValue();
            TitleViewModelData titleViewModelData = viewModel.getTitleData().getValue();
            DayNightModelData dayNightModelData = viewModel.getDayNightData().getValue();
            LineThicknessViewModelData lineThicknessViewModelData = viewModel.getLineThicknessData().getValue();
            WeatherSymbolViewModelData weatherSymbolViewModelData = viewModel.getWeatherSymbolData().getValue();
            AdvancedViewModelData advancedViewModelData = viewModel.getAdvancedData().getValue();

            // One preferences file serves all widgets, and keys are told apart by the appended id.
            // For widget 42, for example, the data source is read from "DATASOURCE42".
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

            // BOUGHT_FORECASTIO has no widget id suffix, so it is shared by every widget, while
            // the data source is per widget.
            if (weatherProviderViewModelData == null) {
                weatherProviderViewModelData = new WeatherProviderViewModelData(
                        sharedPreferences.getBoolean("BOUGHT_FORECASTIO", false),
                        sharedPreferences.getInt("DATASOURCE" + appWidgetId, 0)
                );
                viewModel.setWeatherProviderData(weatherProviderViewModelData);
            }

            // The arguments are positional, so their order must match the UnitsViewModelData
            // constructor. MAX_PRECIP is stored as a float but falls back to an integer resource,
            // which is widened to float.
            if (unitsViewModelData == null) {
                unitsViewModelData = new UnitsViewModelData(
                        sharedPreferences.getBoolean("USE_METR" + appWidgetId, true),
                        sharedPreferences.getBoolean("UNITMM" + appWidgetId, true),
                        sharedPreferences.getInt("WINDSPEEDUNIT" + appWidgetId, 0),
                        sharedPreferences.getBoolean("HOUR24H" + appWidgetId, true),
                        sharedPreferences.getBoolean("DAYFORMAT" + appWidgetId, true),
                        sharedPreferences.getFloat("MAX_PRECIP" + appWidgetId, getResources().getInteger(R.integer.defaultMaxPrecipitation)),
                        sharedPreferences.getInt("MAX_WINDSPEED" + appWidgetId, getResources().getInteger(R.integer.defaultMaxWindspeedMaxMeterPerSecond)),
                        sharedPreferences.getBoolean("AUTO_SCALE_TEMP" + appWidgetId, true),
                        sharedPreferences.getInt("CUSTOM_MIN_TEMP" + appWidgetId, 0),
                        sharedPreferences.getInt("CUSTOM_MAX_TEMP" + appWidgetId, 28),
                        sharedPreferences.getInt("PRESSUREUNIT" + appWidgetId, 0)
                );
                viewModel.setUnitsData(unitsViewModelData);
            }

            // The title section is built field by field through setters instead of a constructor.
            if (titleViewModelData == null) {
                titleViewModelData = new TitleViewModelData();
                titleViewModelData.setPrefTitlePrecipitation(sharedPreferences.getBoolean("TITLE_PRECIPITATION" + appWidgetId, false));
                // Skipped unless isLongTerm is set, so for other widgets this field keeps whatever
                // value TitleViewModelData starts with.
                if (isLongTerm)
                    titleViewModelData.setPrefTitlePrecipitationLT(sharedPreferences.getBoolean("TITLE_PRECIPITATION_LT" + appWidgetId, true));
                titleViewModelData.setPrefTitleTemperature(sharedPreferences.getBoolean("TITLE_TEMPERATURE" + appWidgetId, false));
                titleViewModelData.setPrefFeelLikeTemperature(sharedPreferences.getBoolean("FEELLIKE_TEMP" + appWidgetId, false));
                titleViewModelData.setPrefTitlePressure(sharedPreferences.getBoolean("TITLE_PRESSURE" + appWidgetId, false));
                titleViewModelData.setPrefTitleWind(sharedPreferences.getBoolean("TITLE_WIND" + appWidgetId, false));
                titleViewModelData.setPrefTitleHumidity(sharedPreferences.getBoolean("TITLE_HUMIDITY" + appWidgetId, false));
                titleViewModelData.setPrefUnitWindTitleInBft(sharedPreferences.getBoolean("UNITTITLEWINDBFT" + appWidgetId, false));
                titleViewModelData.setPrefTitleMoonPhase(sharedPreferences.getBoolean("TITLE_MOON_PHASE" + appWidgetId, false));
                titleViewModelData.setPrefTitleUVIndex(sharedPreferences.getBoolean("TITLE_UVINDEX" + appWidgetId, false));
                titleViewModelData.setPrefShowSunriseSunsetInTitle(sharedPreferences.getBoolean("SUN_TITLE" + appWidgetId, false));
                titleViewModelData.setPrefShowModelRun(sharedPreferences.getBoolean("SHOWMODEL" + appWidgetId, false));
                titleViewModelData.setPrefShowLocationAltitude(sharedPreferences.getBoolean("LOCATION_ALT" + appWidgetId, false));
                titleViewModelData.setPrefShowLocation(sharedPreferences.getBoolean("LOCATION_NAME" + appWidgetId, true));
                titleViewModelData.setPrefShowWidgetType(sharedPreferences.getBoolean("WIDGET_TYPE" + appWidgetId, true));
                // The same DATASOURCE key is read here, for the provider section and for the
                // advanced section, so all three copies start out with the same value.
                titleViewModelData.setWeatherModel(sharedPreferences.getInt("DATASOURCE" + appWidgetId, 0));
                viewModel.setTitleData(titleViewModelData);
            }

            // When no stored value exists, the strip colours fall back to integer resources, so
            // the defaults can be changed without touching this code.
            if (dayNightModelData == null) {
                dayNightModelData = new DayNightModelData();
                dayNightModelData.setPrefDayNight(sharedPreferences.getBoolean("DAYNIGHT" + appWidgetId, false));
                dayNightModelData.setHideCloudinessDuringNight(sharedPreferences.getBoolean("HIDECLOUDINESSDURINGNIGHT" + appWidgetId, false));
                dayNightModelData.setPrefNightStrip(sharedPreferences.getBoolean("NIGHTSTRIP" + appWidgetId, false));
                dayNightModelData.setPrefNightStripColor(sharedPreferences.getInt("NIGHTCOLOR" + appWidgetId, getResources().getInteger(R.integer.COLOR_NIGHT_DEFAULT)));
                dayNightModelData.setPrefDayStrip(sharedPreferences.getBoolean("DAYSTRIP" + appWidgetId, false));
                dayNightModelData.setPrefDayStripColor(sharedPreferences.getInt("DAYCOLOR" + appWidgetId, getResources().getInteger(R.integer.COLOR_DAY_DEFAULT)));
                viewModel.setDayNightData(dayNightModelData);
            }

            // Every thickness and badge size has a default of .25f. Their keys end in V2, so
            // values stored under other key names are not read.
            if (lineThicknessViewModelData == null) {
                lineThicknessViewModelData = new LineThicknessViewModelData();
                lineThicknessViewModelData.setPrefTempThickness(sharedPreferences.getFloat("TEMP_THICKNESSV2" + appWidgetId, .25f));
                lineThicknessViewModelData.setPrefPressureThickness(sharedPreferences.getFloat("PRESSURE_THICKNESSV2" + appWidgetId, .25f));
                lineThicknessViewModelData.setPrefWinddirectionThickness(sharedPreferences.getFloat("WINDDIRECTION_THICKNESSV2" + appWidgetId, .25f));
                lineThicknessViewModelData.setPrefWindspeedThickness(sharedPreferences.getFloat("WINDSPEED_THICKNESSV2" + appWidgetId, .25f));
                lineThicknessViewModelData.setPrefHumidityThickness(sharedPreferences.getFloat("HUMIDITY_THICKNESSV2" + appWidgetId, .25f));
                lineThicknessViewModelData.setPrefTempBadgesSize(sharedPreferences.getFloat("TEMP_BADGES_SIZEV2" + appWidgetId, .25f));
                // Line style integers are passed through as they are. Wind direction alone
                // defaults to 30, and the other lines default to 10.
                lineThicknessViewModelData.setPrefTempLineStyle(sharedPreferences.getInt("TEMP_LINE_STYLE" + appWidgetId, 10));
                lineThicknessViewModelData.setPrefPressureLineStyle(sharedPreferences.getInt("PRESSURE_LINE_STYLE" + appWidgetId, 10));
                lineThicknessViewModelData.setPrefWinddirectionLineStyle(sharedPreferences.getInt("WINDDIRECTION_LINE_STYLE" + appWidgetId, 30));
                lineThicknessViewModelData.setPrefWindspeedLineStyle(sharedPreferences.getInt("WINDSPEED_LINE_STYLE" + appWidgetId, 10));
                lineThicknessViewModelData.setPrefHumidityLineStyle(sharedPreferences.getInt("HUMIDITY_LINE_STYLE" + appWidgetId, 10));
                lineThicknessViewModelData.setPrefTempLineStylePoint(sharedPreferences.getInt("TEMP_LINE_STYLE_POINT" + appWidgetId, 0));
                lineThicknessViewModelData.setPrefPressureLineStylePoint(sharedPreferences.getInt("PRESSURE_LINE_STYLE_POINT" + appWidgetId, 0));
                lineThicknessViewModelData.setPrefWinddirectionLineStylePoint(sharedPreferences.getInt("WINDDIRECTION_LINE_STYLE_POINT" + appWidgetId, 0));
                lineThicknessViewModelData.setPrefWindspeedLineStylePoint(sharedPreferences.getInt("WINDSPEED_LINE_STYLE_POINT" + appWidgetId, 0));
                lineThicknessViewModelData.setPrefHumidityLineStylePoint(sharedPreferences.getInt("HUMIDITY_LINE_STYLE_POINT" + appWidgetId, 0));
                lineThicknessViewModelData.setPrefTempBadges(sharedPreferences.getBoolean("TEMP_BADGES" + appWidgetId, false));
                lineThicknessViewModelData.setPrefTempBadgesNoDecimals(sharedPreferences.getBoolean("TEMP_BADGES_NO_DECIMALS" + appWidgetId, false));
                lineThicknessViewModelData.setPrefTempBadgesColor(sharedPreferences.getInt("TEMP_BADGES_COLOR" + appWidgetId, 0));
                viewModel.setLineThicknessData(lineThicknessViewModelData);
            }

            // The icon scale defaults to .3f and is read from a key ending in V2, like the line
            // thicknesses.
            if (weatherSymbolViewModelData == null) {
                weatherSymbolViewModelData = new WeatherSymbolViewModelData();
                weatherSymbolViewModelData.setPrefShowGrayMoonIcons(sharedPreferences.getBoolean("SHOW_GRAY_MOON_ICONS" + appWidgetId, false));
                weatherSymbolViewModelData.setPrefShowWeatherIcons(sharedPreferences.getBoolean("WEATHERSYBMOLS" + appWidgetId, false));
                weatherSymbolViewModelData.setPrefWeatherIconTheme(sharedPreferences.getInt("WEATHER_ICON_THEME" + appWidgetId, 0));
                weatherSymbolViewModelData.setPrefWeatherIconScale(sharedPreferences.getFloat("WEATHER_ICON_SCALEV2" + appWidgetId, .3f));
                weatherSymbolViewModelData.setPrefWeatherIconsTemperature(sharedPreferences.getBoolean("WEATHERICONSTEMP" + appWidgetId, false));
                viewModel.setWeatherSymbolData(weatherSymbolViewModelData);
            }

            // The advanced section also takes the default widget size in cells, 4 by 1 in both
            // orientations, plus a custom ratio of 3.5 that takes effect only when USECUSTOMRATIO
            // is true.
            if (advancedViewModelData == null) {
                advancedViewModelData = new AdvancedViewModelData();
                advancedViewModelData.setPrefUpdateInterval(sharedPreferences.getInt("UPDATEINTERVAL" + appWidgetId, 0));
                advancedViewModelData.setPrefExpandMeteogram(sharedPreferences.getBoolean("EXPANDMETEOGRAM" + appWidgetId, false));
                advancedViewModelData.setPrefActivateClickZones(sharedPreferences.getBoolean("ACTIVATECLICKZONES" + appWidgetId, false));
                advancedViewModelData.setPrefActivateForecastDetailClickZone(sharedPreferences.getBoolean("ACTIVATEFORECASTDETAILCLICKZONE" + appWidgetId, false));
                advancedViewModelData.setPrefNotifyNew(sharedPreferences.getBoolean("NOTIFYNEW" + appWidgetId, false));
                advancedViewModelData.setPrefFixedWidth(sharedPreferences.getInt("FIXEDWIDTH" + appWidgetId, 0));
                advancedViewModelData.setPrefUseDefaultLocationAltitude(sharedPreferences.getBoolean("DEFAULT_LOC_ALT" + appWidgetId, false));
                advancedViewModelData.setPrefLocationAltitude(sharedPreferences.getInt("LOC_ALT" + appWidgetId, -1));
                advancedViewModelData.setPrefPortraitWidth(sharedPreferences.getInt("DIM_PORTRAIT_WIDTH" + appWidgetId, 4));
                advancedViewModelData.setPrefPortraitHeight(sharedPreferences.getInt("DIM_PORTRAIT_HEIGHT" + appWidgetId, 1));
                advancedViewModelData.setPrefLandscapeWidth(sharedPreferences.getInt("DIM_LANDSCAPE_WIDTH" + appWidgetId, 4));
                advancedViewModelData.setPrefLandscapeHeight(sharedPreferences.getInt("DIM_LANDSCAPE_HEIGHT" + appWidgetId, 1));
                advancedViewModelData.setPrefCustomRatio(sharedPreferences.getFloat("DIM_CUSTOMRATIO" + appWidgetId, 3.5f));
                advancedViewModelData.setPrefUseCustomRatio(sharedPreferences.getBoolean("USECUSTOMRATIO" + appWidgetId, false));
                advancedViewModelData.setPrefForcePortraitModeUpdate(sharedPreferences.getBoolean("PORTRAIT_MODE" + appWidgetId, false));
                advancedViewModelData.setPrefWeatherDataSource(sharedPreferences.getInt("DATASOURCE" + appWidgetId, 0));
                viewModel.setAdvancedData(advancedViewModelData);
            }
        }
        // At this point every view model section is non-null, so any fragment that super.onCreate
        // restores finds its data ready.
        super.onCreate(savedInstanceState);

        // The layout has to provide settings_container, because both fragment transactions below
        // place their screens there.
        setContentView(R.layout.widget_preferences);
        // Only on first creation: after a recreation the fragment manager restores the current
        // screen.
        if (savedInstanceState == null) {
            Fragment newFragment = new ConfigPreferencesFragment();
            // The top screen gets the whole extras bundle, which includes the widget id, as its
            // arguments.
            newFragment.setArguments(extras);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, newFragment)
                    .commit();

        }
        // The theme may not have an action bar, hence the null check. The Up arrow it shows is
        // handled by onSupportNavigateUp.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        // Preference.getExtras creates an empty bundle if the preference has none, so args is a
        // bundle. Adding to it changes the preference's own extras.
        Bundle args = pref.getExtras();
        // Unlike onCreate, this names 0 as the fallback explicitly. Either way a missing id means
        // keys ending in 0.
        args.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, getIntent().getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        // Instantiate the new Fragment
        fragment = getSupportFragmentManager().getFragmentFactory().instantiate(
                getClassLoader(),
                pref.getFragment());
        fragment.setArguments(args);
        // Records the calling screen as the target, so the nested screen can reach the screen that
        // opened it.
        fragment.setTargetFragment(caller, 0);
        // Replace the existing Fragment with the new Fragment
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings_container, fragment)
                .addToBackStack(null)
                .commit();
        // Returning true tells the preference library that the navigation was handled here.
        return true;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the location request code from ConfigPreferencesFragment is handled here, and
        // results for other request codes get no response from this method.
        if (requestCode == ConfigPreferencesFragment.REQUEST_CODE_PERMISSION_LOCATION) {
            // counter walks grantResults in step with permissions, because the two arrays line up
            // by index.
            int counter = 0;
            for (String perm : permissions) {
                if (grantResults[counter] == PackageManager.PERMISSION_DENIED) {
                    // After a denial, shouldShowRequestPermissionRationale returns false when the
                    // system will not show the request again. That case sends the user to the app
                    // settings, and the other case asks them to retry.
                    boolean permissionDeniedAlways = !shouldShowRequestPermissionRationale(perm);
                    if (permissionDeniedAlways) {
                        Toast.makeText(this, "When using the current location setting, the app needs background location access but was denied access. Please go the the app settings and allow location access all the time, or switch off the current location feature for this widget.", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this, "When using the current location setting, thhe app needs background location access but was denied access. Please try again and grant access (all the time).", Toast.LENGTH_LONG).show();
                    }
                }
                counter++;
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Handling Up the same way as Back means it leaves a nested screen first and closes the
        // activity only from the top screen.
        onBackPressed();
        return true;
    }

    /**
     * Takes the "setting_new" boolean extra, false when absent, and only stores it. Nothing on
     * screen is refreshed here.
     */
    public void updateScreenOnePreferences(Intent intent) {
        fragmentDataSettingNew = intent.getBooleanExtra("setting_new", false);
    }

}
