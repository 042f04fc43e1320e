/*
 * Edits the settings of one app widget on a preference screen and stores them in the default
 * SharedPreferences, under keys made of a prefix followed by the widget id. onCreatePreferences
 * loads the stored values, or this widget type's template, into the pref fields and binds each
 * preference. onViewCreated connects seven observable sections of an activity-scoped view model,
 * whose observers copy edits made on other screens into those same fields. The fields are the main
 * working copy: listeners, the search dialogs and the observers write them, and Save writes them
 * out. Once location permission allows, Save also returns RESULT_OK and broadcasts an update. A
 * billing query separately refreshes a purchase flag shared by all widgets.
 */
package be.allavik.rainwidget_lib.ui;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.app.backup.BackupManager;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import be.allavik.location.service.geonames.GeonamesLocationWebService;
import be.allavik.rainwidget_lib.R;
import be.allavik.rainwidget_lib.WeatherWidgetProviderTemp;
import be.allavik.rainwidget_lib.WeatherWidgetProviderTempBig;
import be.allavik.rainwidget_lib.WeatherWidgetProviderTempLongTerm;
import be.allavik.rainwidget_lib.ui.util.ConfigPreferencesViewModel;
import be.allavik.rainwidget_lib.ui.util.WeatherConstants;
import be.allavik.rainwidget_lib.ui.viewmodel.AdvancedViewModelData;
import be.allavik.rainwidget_lib.ui.viewmodel.DayNightModelData;
import be.allavik.rainwidget_lib.ui.viewmodel.LineThicknessViewModelData;
import be.allavik.rainwidget_lib.ui.viewmodel.TitleViewModelData;
import be.allavik.rainwidget_lib.ui.viewmodel.UnitsViewModelData;
import be.allavik.rainwidget_lib.ui.viewmodel.WeatherProviderViewModelData;
import be.allavik.rainwidget_lib.ui.viewmodel.WeatherSymbolViewModelData;
import be.allavik.weather.business.WindObservation;
import be.allavik.weather.business.geonames.GeonamesLocation;
import be.allavik.weather.service.yr.YRUrlAPI;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.margaritov.preference.colorpicker.androidx.colorpicker.ColorPickerPreference;

/**
 * Implements PurchasesUpdatedListener so the fragment itself can be passed to the BillingClient
 * builder in setupInAppBilling; that callback does nothing, so purchase state comes only from the
 * query made after the connection is set up. An instance is built with the no-argument
 * constructor. It expects to be hosted by a ConfigPreferencesActivity and to find the widget id in
 * its arguments, because onCreatePreferences casts both without checking.
 */
public class ConfigPreferencesFragment extends PreferenceFragmentCompat implements PurchasesUpdatedListener {

    /**
     * Log tag for the Log.d calls in this fragment. The nested SearchLocationTask declares its own
     * TAG, which hides this one inside that class.
     */
    private static final String TAG = "CPF";
    /**
     * Each PREFIX_ constant is a stored SharedPreferences key stem. Most are completed by
     * appending a widget id, but PREFIX_BOUGHT_FORECASTIO, PREFIX_WINDOW_WIDTH and
     * PREFIX_WINDOW_HEIGHT are written exactly as they stand, so each holds one value for all
     * widgets. The string values, not the constant names, are what sit in storage, so changing a
     * value makes settings that installed widgets already saved unreadable.
     */
    public static final String PREFIX_LOCATION_PREF = "LOC";
    public static final String PREFIX_LOCATION_DESCRIPTION_PREF = "LOCDESCR";
    public static final String PREFIX_LOCATION_TITLE_DESCRIPTION_PREF = "LOCTITLEDESCR";
    public static final String PREFIX_WEATHER_DATA_SOURCE = "DATASOURCE";
    public static final String PREFIX_AUTO_SCALE_TEMP = "AUTO_SCALE_TEMP";
    public static final String PREFIX_CUSTOM_MIN_TEMP = "CUSTOM_MIN_TEMP";
    public static final String PREFIX_CUSTOM_MAX_TEMP = "CUSTOM_MAX_TEMP";
    public static final String PREFIX_SCALING_USEDEFAULTSCALING = "USEDEFAULTSCALING";
    public static final String PREFIX_SCALING_USECUSTOMRATIO = "USECUSTOMRATIO";
    public static final String PREFIX_SCALING_CUSTOMRATIO = "DIM_CUSTOMRATIO";
    public static final String PREFIX_PORTRAIT_WIDTH = "DIM_PORTRAIT_WIDTH";
    public static final String PREFIX_PORTRAIT_HEIGHT = "DIM_PORTRAIT_HEIGHT";
    public static final String PREFIX_LANDSCAPE_WIDTH = "DIM_LANDSCAPE_WIDTH";
    public static final String PREFIX_LANDSCAPE_HEIGHT = "DIM_LANDSCAPE_HEIGHT";
    public static final String PREFIX_WINDOW_WIDTH = "WINDOW_WIDTH";
    public static final String PREFIX_WINDOW_HEIGHT = "WINDOW_HEIGHT";
    /**
     * Set to true by every Save and by save-as-default. onViewCreated reads it for appWidgetId
     * directly from storage to decide whether the view model still has to be seeded from the
     * loaded fields.
     */
    public static final String PREFIX_CONFIGURED = "CONFIG_OK";
    public static final String PREFIX_USE_CURRENT_LOCATION = "USECURRENTLOC";
    public static final String PREFIX_USE_DEFAULT_LOCATION_ALT = "DEFAULT_LOC_ALT";
    public static final String PREFIX_USE_METRICS = "USE_METR";
    public static final String PREFIX_PRECIP_COL = "PRECIPCOL";
    public static final String PREFIX_TEMP_LINE_STYLE = "TEMP_LINE_STYLE";
    public static final String PREFIX_PRESSURE_LINE_STYLE = "PRESSURE_LINE_STYLE";
    public static final String PREFIX_WINDDIRECTION_LINE_STYLE = "WINDDIRECTION_LINE_STYLE";
    public static final String PREFIX_WINDSPEED_LINE_STYLE = "WINDSPEED_LINE_STYLE";
    public static final String PREFIX_HUMIDITY_LINE_STYLE = "HUMIDITY_LINE_STYLE";
    public static final String PREFIX_TEMP_LINE_STYLE_POINT = "TEMP_LINE_STYLE_POINT";
    public static final String PREFIX_PRESSURE_LINE_STYLE_POINT = "PRESSURE_LINE_STYLE_POINT";
    public static final String PREFIX_WINDDIRECTION_LINE_STYLE_POINT = "WINDDIRECTION_LINE_STYLE_POINT";
    public static final String PREFIX_WINDSPEED_LINE_STYLE_POINT = "WINDSPEED_LINE_STYLE_POINT";
    public static final String PREFIX_HUMIDITY_LINE_STYLE_POINT = "HUMIDITY_LINE_STYLE_POINT";
    public static final String PREFIX_TEMP_BADGES = "TEMP_BADGES";
    public static final String PREFIX_TEMP_BADGES_NO_DECIMALS = "TEMP_BADGES_NO_DECIMALS";
    public static final String PREFIX_TEMP_BADGES_COLOR = "TEMP_BADGES_COLOR";
    public static final String PREFIX_TEMP_BADGES_SIZE = "TEMP_BADGES_SIZEV2";
    public static final String PREFIX_SHOW_GRAY_MOON_ICONS = "SHOW_GRAY_MOON_ICONS";
    /**
     * Request code sent with the location permission request made by Save and matched in
     * onRequestPermissionsResult; results for any other code are ignored there.
     */
    public static final int REQUEST_CODE_PERMISSION_LOCATION = 1000;
    public static final String PREFIX_SHOW_WINDVANE = "WINDVANE";
    public static final String PREFIX_SHOW_WINDDIRECTIONS = "WINDDIRECTIONS";
    public static final String PREFIX_SHOW_WINDSPEED = "WINDSPEED";
    public static final String PREFIX_SHOW_PRESSURE = "PRESSURE";
    public static final String PREFIX_SHOW_HUMIDITY = "HUMIDITY";
    public static final String PREFIX_CLOUDINESS = "SHOWCLOUDS";
    public static final String PREFIX_SHOW_BORDER = "BORDER";
    public static final String PREFIX_SHOW_MODELRUN = "SHOWMODEL";
    /**
     * Values of prefShowCloudiness, stored under PREFIX_CLOUDINESS. The showClouds list holds them
     * as decimal strings, which its change listener turns back into numbers with Integer.parseInt,
     * so the list's entry values must be these digits.
     */
    public static final short NO_CLOUDINESS = 0;
    public static final short CLOUDINESS_CLOUDS = 1;
    public static final short CLOUDINESS_CLEAR = 2;
    public static final String PREFIX_DAYNIGHT = "DAYNIGHT";
    public static final String PREFIX_FIXEDWIDTH = "FIXEDWIDTH";
    public static final String PREFIX_HIDE_CLOUDINESS_DURING_NIGHT = "HIDECLOUDINESSDURINGNIGHT";
    public static final String PREFIX_NIGHTSTRIP = "NIGHTSTRIP";
    public static final String PREFIX_NIGHTCOLOR = "NIGHTCOLOR";
    public static final String PREFIX_DAYSTRIP = "DAYSTRIP";
    public static final String PREFIX_DAYCOLOR = "DAYCOLOR";
    public static final String PREFIX_SHOWGRID = "SHOWGRID";
    public static final String PREFIX_NOTIFYNEW = "NOTIFYNEW";
    public static final String PREFIX_WEATHERICONSTEMPERATURE = "WEATHERICONSTEMP";
    /**
     * Values of prefFixedWidth. WIDGET_NO_FIXED_WIDTH is both the field's initializer and the
     * fallback loadPrefs uses, so an unwritten key and a fresh fragment agree.
     */
    public static final short WIDGET_NO_FIXED_WIDTH = 0;
    public static final short WIDGET_FIXED_WIDTH_320DP = 1;
    public static final String PREFIX_PRESSURE_UNIT = "PRESSUREUNIT";
    public static final String PREFIX_UNIT_PRESSURE = "UNITPRESSURE";
    public static final String PREFIX_ACTIVATE_CLICKZONES = "ACTIVATECLICKZONES";
    public static final String PREFIX_ACTIVATE_FORECAST_DETAIL_CLICKZONE = "ACTIVATEFORECASTDETAILCLICKZONE";
    public static final String PREFIX_EXPANDMETEOGRAM = "EXPANDMETEOGRAM";
    /**
     * Update interval stored per widget. loadPrefs falls back to 0, and
     * changeEnabledPreferencesAndPreferencesOnDataSource raises an interval of 0 to 1 when data
     * source 1 is selected.
     */
    public static final String PREFIX_UPDATE_INTERVAL = "UPDATEINTERVAL";
    /**
     * Written only by Save in this code, always with a timestamp set far in the past for the saved
     * widget.
     */
    public static final String PREFIX_UPDATE_TIME = "UPDATETIME";
    public static final String PREFIX_HUMIDITY_COL = "HUMIDITYCOL";
    public static final String PREFIX_WEATHER_SYMBOLS_PREF = "WEATHERSYBMOLS";
    public static final String PREFIX_NUMBER_OF_PRECIP = "NBRPRECIP";
    public static final String PREFIX_MAX_PRECIP = "MAX_PRECIP";
    public static final String PREFIX_MAX_WINDSPEED = "MAX_WINDSPEED";
    public static final String PREFIX_WINDSPEED_COL = "WINDSPEEDCOL";
    public static final String PREFIX_PRESSURE_COL = "PRESSURECOL";
    public static final String PREFIX_HEADING_COL = "HDCOL";
    public static final String PREFIX_CLOUDINESS_COL = "CLOUDINESSCOL";
    public static final String PREFIX_BACKGROUND_COL = "BGCOL";
    public static final String PREFIX_TEXT_COL = "TXCOL";
    public static final String PREFIX_WIND_SPEED_UNIT = "WINDSPEEDUNIT";
    public static final String PREFIX_UNIT_WIND = "UNITWIND";
    public static final String PREFIX_TITLE_WIND_BFT = "UNITTITLEWINDBFT";
    public static final String PREFIX_TITLE_PRECIPITATION = "TITLE_PRECIPITATION";
    public static final String PREFIX_TITLE_PRECIPITATION_LT = "TITLE_PRECIPITATION_LT";
    public static final String PREFIX_TITLE_CURRENT_TEMPERATURE = "TITLE_TEMPERATURE";
    public static final String PREFIX_FEEL_LIKE_TEMP = "FEELLIKE_TEMP";
    public static final String PREFIX_TITLE_CURRENT_PRESSURE = "TITLE_PRESSURE";
    public static final String PREFIX_TITLE_CURRENT_WIND = "TITLE_WIND";
    public static final String PREFIX_TITLE_CURRENT_HUMIDITY = "TITLE_HUMIDITY";
    public static final String PREFIX_TITLE_UVINDEX = "TITLE_UVINDEX";
    public static final String PREFIX_TITLE_MOONPHASE = "TITLE_MOON_PHASE";
    public static final String PREFIX_TIMEZONE_ID = "TIMEZONE_ID";
    public static final String PREFIX_LOCATION_LAT = "LAT";
    public static final String PREFIX_LOCATION_LON = "LON";
    public static final String PREFIX_LOCATION_TIMEZONE = "TZ";
    public static final String PREFIX_LOCATION_ALT = "LOC_ALT";

    /**
     * Pseudo widget ids under which save-as-default stores a template, one for each widget type;
     * setDefaultSettingsWidgetId picks the one for this fragment. Because every key is just a
     * prefix plus a number, these ids share the key space with real widget ids.
     */
    private static final int DEFAULT_SETTINGS_WIDGETID = 99999;
    private static final int DEFAULT_SETTINGS_WIDGETID_5DAYWIDGET = 99998;
    private static final int DEFAULT_SETTINGS_WIDGETID_LONGTERMWIDGET = 99997;

    public static final String PREFIX_WEATHER_ICON_THEME = "WEATHER_ICON_THEME";

    /**
     * Id of the widget being configured, read from the fragment arguments in onCreatePreferences.
     * While it equals AppWidgetManager.INVALID_APPWIDGET_ID, the no-argument loadPrefs loads
     * nothing.
     */
    private int appWidgetId;
    /**
     * Context captured in onAttach and used for SharedPreferences, dialogs, toasts, the search
     * task and billing. It is null before attachment, so none of those paths may run earlier.
     */
    private Context mContext;
    public static final String PREFIX_DAYNUMBER = "DAYNUMBER";
    public static final String PREFIX_UNIT_USEMM = "UNITMM";

    public static final String PREFIX_DAYFORMAT = "DAYFORMAT";
    public static final String PREFIX_HOUR24H = "HOUR24H";
    /**
     * True from construction until the first onViewCreated has had its chance to seed the view
     * model. Clearing it stops a recreated view from reseeding and overwriting edits already held
     * in the shared model.
     */
    private boolean firstSetup;
    public static final String PREFIX_SUNRISE_SUNSET_TITLE = "SUN_TITLE";
    private static final String MARKET_URL_DONATE_VERSION = "market://details?id=be.allavik.rainwidget.donate";
    public static final String PREFIX_BOUGHT_FORECASTIO = "BOUGHT_FORECASTIO";
    public static final String PREFIX_FORCEPORTRAITMODEUPDATE = "PORTRAIT_MODE";
    public static final String PREFIX_DEFAULTSETTINGS_TIME = "DEFAULTSETTINGSTIME";
    public static final String PREFIX_SHOW_LOCATION = "LOCATION_NAME";
    public static final String PREFIX_SHOW_LOCATION_ALT = "LOCATION_ALT";
    public static final String PREFIX_SHOW_WIDGETTYPE = "WIDGET_TYPE";

    /**
     * Copied from the hosting ConfigPreferencesActivity. Together they pick the template id, the
     * provider class that Save broadcasts to, the tripled precipitation ceiling, and whether the
     * long-term precipitation title flag is passed to the view model.
     */
    private boolean isLongTerm;
    private boolean isBig;
    private int preferencesXmlId;
    public static final String PREFIX_PRESSURE_THICKNESS = "PRESSURE_THICKNESSV2";
    public static final String PREFIX_TEMP_THICKNESS = "TEMP_THICKNESSV2";
    public static final String PREFIX_WINDDIRECTION_THICKNESS = "WINDDIRECTION_THICKNESSV2";
    public static final String PREFIX_WINDSPEED_THICKNESS = "WINDSPEED_THICKNESSV2";
    public static final String PREFIX_HUMIDITY_THICKNESS = "HUMIDITY_THICKNESSV2";
    public static final String PREFIX_WEATHER_ICON_SCALE = "WEATHER_ICON_SCALEV2";

    /**
     * Chooses whose stored settings to load for appWidgetId. It probes the latitude key with 999f
     * as the fallback, a value no real latitude (-90 to 90) can take, so getting 999f back proves
     * the widget was never saved. Example: a new widget 42 with no LAT42 key reads 999f and loads
     * the template stored under defaultSettingsWidgetId. Save-as-default never writes location
     * keys, so the built-in location defaults apply. With an invalid appWidgetId nothing is
     * loaded, and every field keeps its initializer.
     */
    private void loadPrefs() {
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            // find out if the widget is already configured
            SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(mContext);
            float preffsLatitudeOfLocation = prefs.getFloat(PREFIX_LOCATION_LAT + appWidgetId, 999f);
            // if the widget has not been configured, it returns a superdefault of 999f;
            // so, we load the default preferences of this widget type
            if (preffsLatitudeOfLocation == 999f) {
                // defaultSettingsWidgetId must already have been set by
                // setDefaultSettingsWidgetId; otherwise it is still 0 and this would read the keys
                // ending in 0.
                loadPrefs(defaultSettingsWidgetId, true);
            } else {
                loadPrefs(appWidgetId, true);
            }
        }
    }

    /**
     * Loads every option stored for widgetid into the fields, using built-in defaults for keys
     * that were never written; an unwritten data source keeps its current value. A key is the
     * prefix followed directly by the id with no separator.
     * A new prefix must therefore not end in a digit: "X1" + 23 and "X" + 123 would both give the
     * key "X123". With restoreLocation false the location fields keep their current values, which
     * lets a restore of default settings keep the chosen place.
     */
    private void loadPrefs(int widgetid, boolean restoreLocation) {
        SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(mContext);
        if (restoreLocation) {
            // With no stored location the location string is empty, and the description becomes
            // the settings_nolocation text, which onCreatePreferences shows as the location
            // entry's summary.
            prefYRLocationString = prefs.getString(PREFIX_LOCATION_PREF + widgetid, "");
            prefLocationDescription = prefs.getString(PREFIX_LOCATION_DESCRIPTION_PREF + widgetid, getString(R.string.settings_nolocation));
            prefLocationTitleDescription = prefs.getString(PREFIX_LOCATION_TITLE_DESCRIPTION_PREF + widgetid, "");
            prefLatitudeLocation = prefs.getFloat(PREFIX_LOCATION_LAT + widgetid, 50.855595f); // defaults Brussels
            prefLongitudeLocation = prefs.getFloat(PREFIX_LOCATION_LON + widgetid, 4.351908f);
            // The UTC offset falls back to 0 and the time-zone id to an empty string; only a pick
            // in SearchLocationListener replaces them with real values.
            prefUTCOffset = prefs.getFloat(PREFIX_LOCATION_TIMEZONE + widgetid, 0);
            prefTimeZoneId = prefs.getString(PREFIX_TIMEZONE_ID + widgetid, "");
        }
        prefShow48Hours = prefs.getBoolean(PREFIX_NUMBER_OF_PRECIP + widgetid, false);
        prefShowWeatherIcons = prefs.getBoolean(PREFIX_WEATHER_SYMBOLS_PREF + widgetid, true);
        Resources resource = getResources();
        // Color fallbacks come from integer resources, read once through the resource object
        // fetched just above.
        prefPrecipColor = prefs.getInt(PREFIX_PRECIP_COL + widgetid, resource.getInteger(R.integer.COLOR_PRECIP_DEFAULT));
        prefBackgroundColor = prefs.getInt(PREFIX_BACKGROUND_COL + widgetid, resource.getInteger(R.integer.COLOR_BACKGROUND_DEFAULT));
        prefTextColor = prefs.getInt(PREFIX_TEXT_COL + widgetid, resource.getInteger(R.integer.COLOR_TEXT_DEFAULT));
        // Falls back to prefPrecipColor, loaded three lines above, rather than to its own
        // resource, so that line must stay ahead of this one. restoreDefaultColorPrefs resets it
        // to COLOR_PRECIP_DEFAULT for the same reason.
        prefWindSpeedColor = prefs.getInt(PREFIX_WINDSPEED_COL + widgetid, prefPrecipColor);
        prefHeadingColor = prefs.getInt(PREFIX_HEADING_COL + widgetid, resource.getInteger(R.integer.COLOR_HEADING_DEFAULT));
        prefPressureColor = prefs.getInt(PREFIX_PRESSURE_COL + widgetid, resource.getInteger(R.integer.COLOR_PRESSURE_DEFAULT));
        prefHumidityColor = prefs.getInt(PREFIX_HUMIDITY_COL + widgetid, resource.getInteger(R.integer.COLOR_HUMIDITY_DEFAULT));
        // Falls back to the clear-mode cloudiness color whatever cloudiness mode is loaded further
        // down.
        prefCloudinessColor = prefs.getInt(PREFIX_CLOUDINESS_COL + widgetid, resource.getInteger(R.integer.COLOR_CLOUDINESS_CLEAR));
        prefUseCurrentLocation = prefs.getBoolean(PREFIX_USE_CURRENT_LOCATION + widgetid, false);
        // Loaded into a field, but the seeding decision in onViewCreated reads the CONFIG_OK key
        // from storage again rather than this field.
        prefConfigured = prefs.getBoolean(PREFIX_CONFIGURED + widgetid, false);
        prefShowBorder = prefs.getBoolean(PREFIX_SHOW_BORDER + widgetid, false);
        prefShowModelRun = prefs.getBoolean(PREFIX_SHOW_MODELRUN + widgetid, false);
        prefShowPressure = prefs.getBoolean(PREFIX_SHOW_PRESSURE + widgetid, false);
        prefShowHumidity = prefs.getBoolean(PREFIX_SHOW_HUMIDITY + widgetid, false);
        prefShowWindDirections = prefs.getBoolean(PREFIX_SHOW_WINDDIRECTIONS + widgetid, false);
        prefShowWindSpeed = prefs.getBoolean(PREFIX_SHOW_WINDSPEED + widgetid, false);
        prefShowWindVane = prefs.getBoolean(PREFIX_SHOW_WINDVANE + widgetid, false);
        prefShowLocationAltitude = prefs.getBoolean(PREFIX_SHOW_LOCATION_ALT + widgetid, false);
        // Location name and widget type are shown by default; the other title-area flags above
        // default to off.
        prefShowLocation = prefs.getBoolean(PREFIX_SHOW_LOCATION + widgetid, true);
        prefShowWidgetType = prefs.getBoolean(PREFIX_SHOW_WIDGETTYPE + widgetid, true);
        prefUseDefaultLocationAltitude = prefs.getBoolean(PREFIX_USE_DEFAULT_LOCATION_ALT + widgetid, true); // defaults to using default location altitude
        prefLocationAltitude = prefs.getInt(PREFIX_LOCATION_ALT + widgetid, -1); // defaults to -1
        prefUseMetrics = prefs.getBoolean(PREFIX_USE_METRICS + widgetid, true);
        prefAutoScaleTemp = prefs.getBoolean(PREFIX_AUTO_SCALE_TEMP + widgetid, true);
        prefCustomMinTemp = prefs.getInt(PREFIX_CUSTOM_MIN_TEMP + widgetid, 0);
        prefCustomMaxTemp = prefs.getInt(PREFIX_CUSTOM_MAX_TEMP + widgetid, 28);
        prefUseMM = prefs.getBoolean(PREFIX_UNIT_USEMM + widgetid, true);
        // Wind and pressure unit indexes default to 0. prefUnitWind must be loaded before
        // prefMaxWindspeed, whose fallback is converted into this unit.
        prefUnitWind = prefs.getInt(PREFIX_WIND_SPEED_UNIT + widgetid, 0);
        prefUnitPressure = prefs.getInt(PREFIX_PRESSURE_UNIT + widgetid, 0);
        prefUnitWindTitleInBft = prefs.getBoolean(PREFIX_TITLE_WIND_BFT + widgetid, false);
        prefTitleMoonPhase = prefs.getBoolean(PREFIX_TITLE_MOONPHASE + widgetid, false);
        prefTitleUVIndex = prefs.getBoolean(PREFIX_TITLE_UVINDEX + widgetid, false);
        // Portrait and landscape width and height default to 4 and 1, and the custom ratio to 3.5.
        // Save writes these back unchanged unless the advanced section of the view model replaces
        // them.
        prefPortraitWidth = prefs.getInt(PREFIX_PORTRAIT_WIDTH + widgetid, 4);
        prefPortraitHeight = prefs.getInt(PREFIX_PORTRAIT_HEIGHT + widgetid, 1);
        prefLandscapeWidth = prefs.getInt(PREFIX_LANDSCAPE_WIDTH + widgetid, 4);
        prefLandscapeHeight = prefs.getInt(PREFIX_LANDSCAPE_HEIGHT + widgetid, 1);
        prefCustomRatio = prefs.getFloat(PREFIX_SCALING_CUSTOMRATIO + widgetid, 3.5f);
        prefUseCustomRatio = prefs.getBoolean(PREFIX_SCALING_USECUSTOMRATIO + widgetid, false);
        prefForcePortraitModeUpdate = prefs.getBoolean(PREFIX_FORCEPORTRAITMODEUPDATE + widgetid, false);
        prefUpdateInterval = prefs.getInt(PREFIX_UPDATE_INTERVAL + widgetid, 0);
        // Saved defaults carry no data source, so restoring them keeps the chosen one.
        prefWeatherDataSource = prefs.getInt(PREFIX_WEATHER_DATA_SOURCE + widgetid, prefWeatherDataSource);
        prefTitlePrecipitation = prefs.getBoolean(PREFIX_TITLE_PRECIPITATION + widgetid, true);
        prefTitlePrecipitationLT = prefs.getBoolean(PREFIX_TITLE_PRECIPITATION_LT + widgetid, true);
        prefTitleTemperature = prefs.getBoolean(PREFIX_TITLE_CURRENT_TEMPERATURE + widgetid, false);
        prefFeelLikeTemperature = prefs.getBoolean(PREFIX_FEEL_LIKE_TEMP + widgetid, false);
        prefTitlePressure = prefs.getBoolean(PREFIX_TITLE_CURRENT_PRESSURE + widgetid, false);
        prefTitleWind = prefs.getBoolean(PREFIX_TITLE_CURRENT_WIND + widgetid, false);
        prefTitleHumidity = prefs.getBoolean(PREFIX_TITLE_CURRENT_HUMIDITY + widgetid, false);
        prefDayNumber = prefs.getBoolean(PREFIX_DAYNUMBER + widgetid, true);
        prefHour24H = prefs.getBoolean(PREFIX_HOUR24H + widgetid, true);
        prefDayFirstFormat = prefs.getBoolean(PREFIX_DAYFORMAT + widgetid, true);
        prefExpandMeteogram = prefs.getBoolean(PREFIX_EXPANDMETEOGRAM + widgetid, false);
        prefActivateClickZones = prefs.getBoolean(PREFIX_ACTIVATE_CLICKZONES + widgetid, false);
        prefActivateForecastDetailClickZone = prefs.getBoolean(PREFIX_ACTIVATE_FORECAST_DETAIL_CLICKZONE + widgetid, false);
        prefNotifyNew = prefs.getBoolean(PREFIX_NOTIFYNEW + widgetid, false);
        prefShowGrid = prefs.getBoolean(PREFIX_SHOWGRID + widgetid, true);
        prefWeatherIconsTemperature = prefs.getBoolean(PREFIX_WEATHERICONSTEMPERATURE + widgetid, false);
        // Cloudiness mode and fixed width fall back to the same constants the fields are
        // initialized with.
        prefShowCloudiness = prefs.getInt(PREFIX_CLOUDINESS + widgetid, NO_CLOUDINESS);
        prefFixedWidth = prefs.getInt(PREFIX_FIXEDWIDTH + widgetid, WIDGET_NO_FIXED_WIDTH);
        prefDayNight = prefs.getBoolean(PREFIX_DAYNIGHT + widgetid, false);
        prefHideCloudinessDuringNight = prefs.getBoolean(PREFIX_HIDE_CLOUDINESS_DURING_NIGHT + widgetid, false);
        prefNightStrip = prefs.getBoolean(PREFIX_NIGHTSTRIP + widgetid, false);
        prefNightStripColor = prefs.getInt(PREFIX_NIGHTCOLOR + widgetid, resource.getInteger(R.integer.COLOR_NIGHT_DEFAULT));
        prefDayStrip = prefs.getBoolean(PREFIX_DAYSTRIP + widgetid, false);
        prefDayStripColor = prefs.getInt(PREFIX_DAYCOLOR + widgetid, resource.getInteger(R.integer.COLOR_DAY_DEFAULT));
        // Always read under defaultSettingsWidgetId, not widgetid, because it is the time the
        // template was saved. A value of 0 means no template exists, which disables the restore
        // entry and picks the fallback summary text in onCreatePreferences.
        defaultSettingsTime = prefs.getLong(PREFIX_DEFAULTSETTINGS_TIME + defaultSettingsWidgetId, 0);
        // Read without an id suffix: one purchase flag is shared by all widgets, and
        // setupInAppBilling rewrites it whenever the purchase query succeeds.
        prefBoughtForecastIO = prefs.getBoolean(PREFIX_BOUGHT_FORECASTIO, false);

        // Line thicknesses, badge size and icon scale are stored as floats; each line thickness
        // falls back to 0.25.
        prefTempThickness = prefs.getFloat(PREFIX_TEMP_THICKNESS + widgetid, 0.25f);
        prefPressureThickness = prefs.getFloat(PREFIX_PRESSURE_THICKNESS + widgetid, 0.25f);
        prefWinddirectionThickness = prefs.getFloat(PREFIX_WINDDIRECTION_THICKNESS + widgetid, 0.25f);
        prefWindspeedThickness = prefs.getFloat(PREFIX_WINDSPEED_THICKNESS + widgetid, 0.25f);
        prefHumidityThickness = prefs.getFloat(PREFIX_HUMIDITY_THICKNESS + widgetid, 0.25f);
        // Line style codes fall back to 10, except wind direction at 30, and every point style
        // falls back to 0. The codes are handed to the view model unchanged.
        prefTempLineStyle = prefs.getInt(PREFIX_TEMP_LINE_STYLE + widgetid, 10);
        prefPressureLineStyle = prefs.getInt(PREFIX_PRESSURE_LINE_STYLE + widgetid, 10);
        prefWinddirectionLineStyle = prefs.getInt(PREFIX_WINDDIRECTION_LINE_STYLE + widgetid, 30);
        prefWindspeedLineStyle = prefs.getInt(PREFIX_WINDSPEED_LINE_STYLE + widgetid, 10);
        prefHumidityLineStyle = prefs.getInt(PREFIX_HUMIDITY_LINE_STYLE + widgetid, 10);
        prefTempLineStylePoint = prefs.getInt(PREFIX_TEMP_LINE_STYLE_POINT + widgetid, 0);
        prefPressureLineStylePoint = prefs.getInt(PREFIX_PRESSURE_LINE_STYLE_POINT + widgetid, 0);
        prefWinddirectionLineStylePoint = prefs.getInt(PREFIX_WINDDIRECTION_LINE_STYLE_POINT + widgetid, 0);
        prefWindspeedLineStylePoint = prefs.getInt(PREFIX_WINDSPEED_LINE_STYLE_POINT + widgetid, 0);
        prefHumidityLineStylePoint = prefs.getInt(PREFIX_HUMIDITY_LINE_STYLE_POINT + widgetid, 0);
        prefTempBadges = prefs.getBoolean(PREFIX_TEMP_BADGES + widgetid, false);
        prefTempBadgesNoDecimals = prefs.getBoolean(PREFIX_TEMP_BADGES_NO_DECIMALS + widgetid, false);
        prefTempBadgesColor = prefs.getInt(PREFIX_TEMP_BADGES_COLOR + widgetid, 0);
        prefTempBadgesSize = prefs.getFloat(PREFIX_TEMP_BADGES_SIZE + widgetid, 0.25f);

        prefShowSunriseSunsetInTitle = prefs.getBoolean(PREFIX_SUNRISE_SUNSET_TITLE + widgetid, false);
        // Long-term widgets get three times the normal precipitation ceiling.
        int maxPrecipDefaultMultiplier = 1;
        if (isLongTerm) {
            maxPrecipDefaultMultiplier = 3;
        }
        // The fallback depends on prefUseMM, loaded above: in millimetres it is the
        // defaultMaxPrecipitation resource, otherwise that value times 0.0394, roughly inches per
        // millimetre. With a resource value of 10, a standard widget gets 10 or 0.394, and a
        // long-term widget gets 30 or about 1.18. A stored value always replaces this fallback.
        prefMaxPrecip = prefs.getFloat(PREFIX_MAX_PRECIP + widgetid, maxPrecipDefaultMultiplier * (prefUseMM ? (float) getResources().getInteger(R.integer.defaultMaxPrecipitation) : (float) (getResources().getInteger(R.integer.defaultMaxPrecipitation) * 0.0394)));
        // The fallback is 20 m/s converted into prefUnitWind and then truncated toward zero by the
        // int cast, so prefUnitWind has to be loaded first. A stored value skips the conversion
        // entirely.
        prefMaxWindspeed = prefs.getInt(PREFIX_MAX_WINDSPEED + widgetid, (int) WindObservation.convertWindSpeedInMeterPerSecondToOtherUnit(20.0, prefUnitWind));
        prefShowGrayMoonIcons = prefs.getBoolean(PREFIX_SHOW_GRAY_MOON_ICONS + widgetid, false);
        prefWeatherIconTheme = prefs.getInt(PREFIX_WEATHER_ICON_THEME + widgetid, 0);
        prefWeatherIconScale = prefs.getFloat(PREFIX_WEATHER_ICON_SCALE + widgetid, 0.3f);
    }

    /**
     * Resets the color fields to their resource defaults when the restoreDefault entry is clicked.
     * The cloudiness color follows the current mode: clear mode gets the clear color, while clouds
     * and no-cloudiness both get the cloud color. showColorPrefs refreshes the pickers before the
     * night and day strip colors are reset; those two have no picker here, so the order does not
     * change what is shown. Nothing is stored until Save runs.
     */
    private void restoreDefaultColorPrefs() {
        prefPrecipColor = getResources().getInteger(R.integer.COLOR_PRECIP_DEFAULT);
        prefBackgroundColor = getResources().getInteger(R.integer.COLOR_BACKGROUND_DEFAULT);
        prefTextColor = getResources().getInteger(R.integer.COLOR_TEXT_DEFAULT);
        prefHeadingColor = getResources().getInteger(R.integer.COLOR_HEADING_DEFAULT);
        // Wind speed takes the precipitation default, matching the fallback used in loadPrefs.
        prefWindSpeedColor = getResources().getInteger(R.integer.COLOR_PRECIP_DEFAULT);
        prefPressureColor = getResources().getInteger(R.integer.COLOR_PRESSURE_DEFAULT);
        prefHumidityColor = getResources().getInteger(R.integer.COLOR_HUMIDITY_DEFAULT);
        prefCloudinessColor = prefShowCloudiness == CLOUDINESS_CLEAR ? getResources().getInteger(R.integer.COLOR_CLOUDINESS_CLEAR) : getResources().getInteger(R.integer.COLOR_CLOUDINESS_CLOUD);
        showColorPrefs();
        prefNightStripColor = getResources().getInteger(R.integer.COLOR_NIGHT_DEFAULT);
        prefDayStripColor = getResources().getInteger(R.integer.COLOR_DAY_DEFAULT);
    }

    /**
     * Shows the color fields in the color pickers.
     */
    private void showColorPrefs() {
        ColorPickerPreference prefColorPrecip = findPreference("precipColor");
        ColorPickerPreference prefColorBg = findPreference("backgroundColor");
        ColorPickerPreference prefColorText = findPreference("textColor");
        ColorPickerPreference prefColorHeading = findPreference("headingColor");
        ColorPickerPreference prefColorWindspeed = findPreference("windspeedColor");
        ColorPickerPreference prefColorPressure = findPreference("pressureColor");
        ColorPickerPreference prefColorHumidity = findPreference("humidityColor");
        ColorPickerPreference prefColorCloudiness = findPreference("cloudinessColor");
        // The seven pickers other than cloudinessColor are used without a null check, so every
        // preference XML this fragment loads must define their keys; only cloudinessColor may be
        // absent.
        prefColorPrecip.setColor(prefPrecipColor);
        prefColorBg.setColor(prefBackgroundColor);
        prefColorText.setColor(prefTextColor);
        prefColorHeading.setColor(prefHeadingColor);
        prefColorWindspeed.setColor(prefWindSpeedColor);
        prefColorPressure.setColor(prefPressureColor);
        prefColorHumidity.setColor(prefHumidityColor);
        if (prefColorCloudiness != null) prefColorCloudiness.setColor(prefCloudinessColor);
    }

    /**
     * Stores the current settings as the template for this widget type under
     * defaultSettingsWidgetId. loadPrefs later reads it for unconfigured widgets and for the
     * restore entry. Checkbox-backed options come from the checkboxes' current state and
     * everything else from the fields. Location strings, coordinates, the data source and the
     * purchase flag are not written, so a template never carries a place or a provider. The write
     * goes through apply().
     */
    private void saveAsDefaultPrefs() {
        CheckBoxPreference showForecastPref;
        CheckBoxPreference showPressurePref;
        CheckBoxPreference showHumidityPref;
        CheckBoxPreference showWindDirectionsPref;
        CheckBoxPreference showWindspeedPref;
        CheckBoxPreference showWindVanePref;
        CheckBoxPreference showDayNumberPref;
        CheckBoxPreference showBorderPref;
        CheckBoxPreference showGridPref;
        CheckBoxPreference useCurrentLocationPref = findPreference("useCurrentLocation");
        // show48Hours and showDayNumber may be absent from a preference XML; the template then
        // gets false and true, the same fallbacks loadPrefs uses.
        boolean prefShow48hours = false;

        if ((showForecastPref = findPreference("show48Hours")) != null) {
            prefShow48hours = showForecastPref.isChecked();
        }
        boolean showDayNumber = true;
        if ((showDayNumberPref = findPreference("showDayNumber")) != null) {
            showDayNumber = showDayNumberPref.isChecked();
        }
        showBorderPref = findPreference("showBorder");
        showGridPref = findPreference("showGrid");
        showPressurePref = findPreference("showPressure");
        showHumidityPref = findPreference("showHumidity");
        showWindDirectionsPref = findPreference("showWinddirections");
        showWindspeedPref = findPreference("showWindspeed");
        showWindVanePref = findPreference("showWindVane");
        // These locals shadow fields with the same names, so this method reads the checkboxes
        // without changing the fields. Unlike the two optional boxes above, these checkboxes are
        // used without null checks and must exist.
        boolean prefShowPressure = showPressurePref.isChecked();
        boolean prefShowHumidity = showHumidityPref.isChecked();
        boolean prefShowWindDirections = showWindDirectionsPref.isChecked();
        boolean prefShowWindSpeed = showWindspeedPref.isChecked();
        boolean prefShowWindVane = showWindVanePref.isChecked();
        boolean prefShowBorder = showBorderPref.isChecked();
        // These four locals only copy fields, which hold values set by loadPrefs or by the
        // advanced section of the view model.
        boolean prefExpandMeteogram = this.prefExpandMeteogram;
        boolean prefActivateClickZones = this.prefActivateClickZones;
        boolean prefActivateForecastDetailClickZone = this.prefActivateForecastDetailClickZone;
        boolean prefNotifyNew = this.prefNotifyNew;
        boolean prefShowGrid = showGridPref.isChecked();

        android.content.SharedPreferences.Editor editor = androidx.preference.PreferenceManager.getDefaultSharedPreferences(mContext).edit();

        editor.putBoolean(PREFIX_WEATHER_SYMBOLS_PREF + defaultSettingsWidgetId, prefShowWeatherIcons);
        editor.putBoolean(PREFIX_NUMBER_OF_PRECIP + defaultSettingsWidgetId, prefShow48hours);
        editor.putInt(PREFIX_PRECIP_COL + defaultSettingsWidgetId, prefPrecipColor);
        editor.putInt(PREFIX_BACKGROUND_COL + defaultSettingsWidgetId, prefBackgroundColor);
        editor.putInt(PREFIX_TEXT_COL + defaultSettingsWidgetId, prefTextColor);
        editor.putInt(PREFIX_HEADING_COL + defaultSettingsWidgetId, prefHeadingColor);
        editor.putInt(PREFIX_WINDSPEED_COL + defaultSettingsWidgetId, prefWindSpeedColor);
        editor.putInt(PREFIX_PRESSURE_COL + defaultSettingsWidgetId, prefPressureColor);
        editor.putInt(PREFIX_HUMIDITY_COL + defaultSettingsWidgetId, prefHumidityColor);
        editor.putInt(PREFIX_CLOUDINESS_COL + defaultSettingsWidgetId, prefCloudinessColor);
        // Reads the checkbox itself rather than prefUseCurrentLocation, which only loadPrefs
        // updates.
        editor.putBoolean(PREFIX_USE_CURRENT_LOCATION + defaultSettingsWidgetId, useCurrentLocationPref.isChecked());
        // Marks the template as configured; loadPrefs copies this into prefConfigured when the
        // template is loaded.
        editor.putBoolean(PREFIX_CONFIGURED + defaultSettingsWidgetId, true);
        editor.putBoolean(PREFIX_SHOW_BORDER + defaultSettingsWidgetId, prefShowBorder);
        editor.putBoolean(PREFIX_SHOW_MODELRUN + defaultSettingsWidgetId, prefShowModelRun);
        editor.putBoolean(PREFIX_SHOW_PRESSURE + defaultSettingsWidgetId, prefShowPressure);
        editor.putBoolean(PREFIX_SHOW_HUMIDITY + defaultSettingsWidgetId, prefShowHumidity);
        editor.putBoolean(PREFIX_SHOW_WINDDIRECTIONS + defaultSettingsWidgetId, prefShowWindDirections);
        editor.putBoolean(PREFIX_SHOW_WINDSPEED + defaultSettingsWidgetId, prefShowWindSpeed);
        editor.putBoolean(PREFIX_SHOW_WINDVANE + defaultSettingsWidgetId, prefShowWindVane);
        editor.putBoolean(PREFIX_SHOW_LOCATION_ALT + defaultSettingsWidgetId, prefShowLocationAltitude);
        editor.putBoolean(PREFIX_SHOW_LOCATION + defaultSettingsWidgetId, prefShowLocation);
        editor.putBoolean(PREFIX_SHOW_WIDGETTYPE + defaultSettingsWidgetId, prefShowWidgetType);
        editor.putBoolean(PREFIX_USE_DEFAULT_LOCATION_ALT + defaultSettingsWidgetId, prefUseDefaultLocationAltitude);
        editor.putInt(PREFIX_LOCATION_ALT + defaultSettingsWidgetId, prefLocationAltitude);
        editor.putBoolean(PREFIX_USE_METRICS + defaultSettingsWidgetId, prefUseMetrics);
        editor.putBoolean(PREFIX_AUTO_SCALE_TEMP + defaultSettingsWidgetId, prefAutoScaleTemp);
        editor.putInt(PREFIX_CUSTOM_MIN_TEMP + defaultSettingsWidgetId, prefCustomMinTemp);
        editor.putInt(PREFIX_CUSTOM_MAX_TEMP + defaultSettingsWidgetId, prefCustomMaxTemp);
        editor.putInt(PREFIX_PORTRAIT_WIDTH + defaultSettingsWidgetId, prefPortraitWidth);
        editor.putInt(PREFIX_PORTRAIT_HEIGHT + defaultSettingsWidgetId, prefPortraitHeight);
        editor.putInt(PREFIX_LANDSCAPE_WIDTH + defaultSettingsWidgetId, prefLandscapeWidth);
        editor.putInt(PREFIX_LANDSCAPE_HEIGHT + defaultSettingsWidgetId, prefLandscapeHeight);
        editor.putFloat(PREFIX_SCALING_CUSTOMRATIO + defaultSettingsWidgetId, prefCustomRatio);
        editor.putBoolean(PREFIX_SCALING_USECUSTOMRATIO + defaultSettingsWidgetId, prefUseCustomRatio);
        editor.putBoolean(PREFIX_TITLE_PRECIPITATION + defaultSettingsWidgetId, prefTitlePrecipitation);
        editor.putBoolean(PREFIX_TITLE_PRECIPITATION_LT + defaultSettingsWidgetId, prefTitlePrecipitationLT);
        editor.putBoolean(PREFIX_TITLE_CURRENT_TEMPERATURE + defaultSettingsWidgetId, prefTitleTemperature);
        editor.putBoolean(PREFIX_FEEL_LIKE_TEMP + defaultSettingsWidgetId, prefFeelLikeTemperature);
        editor.putBoolean(PREFIX_TITLE_CURRENT_PRESSURE + defaultSettingsWidgetId, prefTitlePressure);
        editor.putBoolean(PREFIX_TITLE_CURRENT_WIND + defaultSettingsWidgetId, prefTitleWind);
        editor.putBoolean(PREFIX_TITLE_CURRENT_HUMIDITY + defaultSettingsWidgetId, prefTitleHumidity);
        editor.putInt(PREFIX_UPDATE_INTERVAL + defaultSettingsWidgetId, prefUpdateInterval);
        editor.putBoolean(PREFIX_UNIT_USEMM + defaultSettingsWidgetId, prefUseMM);
        editor.putInt(PREFIX_WIND_SPEED_UNIT + defaultSettingsWidgetId, prefUnitWind);
        editor.putInt(PREFIX_PRESSURE_UNIT + defaultSettingsWidgetId, prefUnitPressure);
        editor.putBoolean(PREFIX_TITLE_WIND_BFT + defaultSettingsWidgetId, prefUnitWindTitleInBft);
        editor.putBoolean(PREFIX_TITLE_MOONPHASE + defaultSettingsWidgetId, prefTitleMoonPhase);
        editor.putBoolean(PREFIX_TITLE_UVINDEX + defaultSettingsWidgetId, prefTitleUVIndex);
        editor.putBoolean(PREFIX_DAYNUMBER + defaultSettingsWidgetId, showDayNumber);
        editor.putBoolean(PREFIX_HOUR24H + defaultSettingsWidgetId, prefHour24H);
        editor.putBoolean(PREFIX_DAYFORMAT + defaultSettingsWidgetId, prefDayFirstFormat);
        editor.putBoolean(PREFIX_EXPANDMETEOGRAM + defaultSettingsWidgetId, prefExpandMeteogram);
        editor.putBoolean(PREFIX_ACTIVATE_CLICKZONES + defaultSettingsWidgetId, prefActivateClickZones);
        editor.putBoolean(PREFIX_ACTIVATE_FORECAST_DETAIL_CLICKZONE + defaultSettingsWidgetId, prefActivateForecastDetailClickZone);
        editor.putBoolean(PREFIX_NOTIFYNEW + defaultSettingsWidgetId, prefNotifyNew);
        editor.putBoolean(PREFIX_WEATHERICONSTEMPERATURE + defaultSettingsWidgetId, prefWeatherIconsTemperature);
        editor.putBoolean(PREFIX_SHOWGRID + defaultSettingsWidgetId, prefShowGrid);
        editor.putInt(PREFIX_CLOUDINESS + defaultSettingsWidgetId, prefShowCloudiness);
        editor.putInt(PREFIX_FIXEDWIDTH + defaultSettingsWidgetId, prefFixedWidth);
        editor.putBoolean(PREFIX_DAYNIGHT + defaultSettingsWidgetId, prefDayNight);
        editor.putBoolean(PREFIX_HIDE_CLOUDINESS_DURING_NIGHT + defaultSettingsWidgetId, prefHideCloudinessDuringNight);
        editor.putBoolean(PREFIX_NIGHTSTRIP + defaultSettingsWidgetId, prefNightStrip);
        editor.putInt(PREFIX_NIGHTCOLOR + defaultSettingsWidgetId, prefNightStripColor);
        editor.putBoolean(PREFIX_DAYSTRIP + defaultSettingsWidgetId, prefDayStrip);
        editor.putInt(PREFIX_DAYCOLOR + defaultSettingsWidgetId, prefDayStripColor);
        editor.putFloat(PREFIX_TEMP_THICKNESS + defaultSettingsWidgetId, prefTempThickness);
        editor.putFloat(PREFIX_PRESSURE_THICKNESS + defaultSettingsWidgetId, prefPressureThickness);
        editor.putFloat(PREFIX_WINDDIRECTION_THICKNESS + defaultSettingsWidgetId, prefWinddirectionThickness);
        editor.putFloat(PREFIX_WINDSPEED_THICKNESS + defaultSettingsWidgetId, prefWindspeedThickness);
        editor.putFloat(PREFIX_HUMIDITY_THICKNESS + defaultSettingsWidgetId, prefHumidityThickness);
        editor.putFloat(PREFIX_TEMP_BADGES_SIZE + defaultSettingsWidgetId, prefTempBadgesSize);


        // prefMaxPrecip is a double, but it is stored as a float, so the value is narrowed here
        // and read back as a float by loadPrefs.
        editor.putFloat(PREFIX_MAX_PRECIP + defaultSettingsWidgetId, (float) prefMaxPrecip);
        editor.putInt(PREFIX_MAX_WINDSPEED + defaultSettingsWidgetId, prefMaxWindspeed);

        editor.putInt(PREFIX_TEMP_LINE_STYLE + defaultSettingsWidgetId, prefTempLineStyle);
        editor.putInt(PREFIX_PRESSURE_LINE_STYLE + defaultSettingsWidgetId, prefPressureLineStyle);
        editor.putInt(PREFIX_WINDDIRECTION_LINE_STYLE + defaultSettingsWidgetId, prefWinddirectionLineStyle);
        editor.putInt(PREFIX_WINDSPEED_LINE_STYLE + defaultSettingsWidgetId, prefWindspeedLineStyle);
        editor.putInt(PREFIX_HUMIDITY_LINE_STYLE + defaultSettingsWidgetId, prefHumidityLineStyle);
        editor.putInt(PREFIX_TEMP_LINE_STYLE_POINT + defaultSettingsWidgetId, prefTempLineStylePoint);
        editor.putInt(PREFIX_PRESSURE_LINE_STYLE_POINT + defaultSettingsWidgetId, prefPressureLineStylePoint);
        editor.putInt(PREFIX_WINDDIRECTION_LINE_STYLE_POINT + defaultSettingsWidgetId, prefWinddirectionLineStylePoint);
        editor.putInt(PREFIX_WINDSPEED_LINE_STYLE_POINT + defaultSettingsWidgetId, prefWindspeedLineStylePoint);
        editor.putInt(PREFIX_HUMIDITY_LINE_STYLE_POINT + defaultSettingsWidgetId, prefHumidityLineStylePoint);

        editor.putBoolean(PREFIX_TEMP_BADGES + defaultSettingsWidgetId, prefTempBadges);
        editor.putBoolean(PREFIX_TEMP_BADGES_NO_DECIMALS + defaultSettingsWidgetId, prefTempBadgesNoDecimals);
        editor.putInt(PREFIX_TEMP_BADGES_COLOR + defaultSettingsWidgetId, prefTempBadgesColor);

        editor.putBoolean(PREFIX_SUNRISE_SUNSET_TITLE + defaultSettingsWidgetId, prefShowSunriseSunsetInTitle);
        editor.putBoolean(PREFIX_SHOW_GRAY_MOON_ICONS + defaultSettingsWidgetId, prefShowGrayMoonIcons);
        editor.putInt(PREFIX_WEATHER_ICON_THEME + defaultSettingsWidgetId, prefWeatherIconTheme);
        editor.putFloat(PREFIX_WEATHER_ICON_SCALE + defaultSettingsWidgetId, prefWeatherIconScale);
        editor.putBoolean(PREFIX_FORCEPORTRAITMODEUPDATE + defaultSettingsWidgetId, prefForcePortraitModeUpdate);

        // The field is set as well as the stored value, so the click handler can show the new time
        // in the summary at once without reading storage.
        Calendar calendar = Calendar.getInstance();
        defaultSettingsTime = calendar.getTimeInMillis();
        editor.putLong(PREFIX_DEFAULTSETTINGS_TIME + defaultSettingsWidgetId, calendar.getTimeInMillis());

        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a loadPrefs right after this still sees the new values.
        editor.apply();
    }

    /**
     * Enables or disables a color picker by key, and does nothing when the loaded XML has no
     * preference with that key.
     */
    private void enableOrDisableColorPref(String key, boolean enabled) {
        ColorPickerPreference pref = findPreference(key);
        if (pref != null) pref.setEnabled(enabled);
    }

    /**
     * Applies the rules a data source imposes on other settings. It runs once after loadPrefs and
     * again whenever the provider section of the view model changes. Source 1 raises an update
     * interval of 0 to 1 and leaves other intervals alone. Source 3 disables and unchecks the
     * pressure checkbox and clears the pressure title flag. Every other source re-enables the
     * checkbox without ticking it again, and source 1 leaves its enabled state as it was. Example:
     * switching from 3 to 2 enables pressure again, but it stays unticked until the user ticks it.
     */
    private void changeEnabledPreferencesAndPreferencesOnDataSource(int prefWeatherDataSource) {
        if(prefWeatherDataSource == 1){
            if(prefUpdateInterval ==0){
                prefUpdateInterval =1;
            }
        } else if(prefWeatherDataSource == 3){
            // this data source has no pressure data
            CheckBoxPreference showPressurePreference = findPreference("showPressure");
            showPressurePreference.setEnabled(false);
            // Save reads this checkbox rather than a field, so unticking it here is what keeps
            // pressure off in storage.
            showPressurePreference.setChecked(false);
            prefTitlePressure = false;
        } else {
            CheckBoxPreference showPressurePreference = findPreference("showPressure");
            showPressurePreference.setEnabled(true);
        }

    }


    ////////////////////////////////////////////////////////////////////////////////////////////
    /////                           CUSTOM INNER CLASSES                                  //////
    ////////////////////////////////////////////////////////////////////////////////////////////

    public class PromptListener implements android.content.DialogInterface.OnClickListener {
        /**
         * The tag used to log debug, error, warning, info messages,...
         */
        private static final String TAG_LISTENER = "PromptListener";
        /**
         * Dialog view containing the search field and Ok and Cancel buttons
         */
        private View dialogView;

        /**
         * Keeps the inflated dialog_searchlocation view so the search text can be read when a
         * button is clicked; one instance serves both buttons.
         */
        public PromptListener(View dialogView) {
            this.dialogView = dialogView;
        }

        /**
         * Acts only on BUTTON_POSITIVE; the cancel button falls through, and the dialog simply
         * closes. A valid query starts a new SearchLocationTask, and a fresh instance is needed
         * each time because an AsyncTask can be executed only once.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                String query = getSearchLocationText();

                if (!isValidSearchString(query)) {
                    // A rejected query only shows a toast; the dialog has already closed on the
                    // button press, so the user has to open it again to retry.
                    Toast.makeText(dialogView.getContext(), R.string.searchdialog_error_location, Toast.LENGTH_SHORT).show();
                } else {
                    new SearchLocationTask().execute(query);
                }

            }

        }


        /**
         * @param searchString is the text that is used for a search on locations
         * @return true when the length of the searchstring is bigger than or equal to three characters
         */
        private boolean isValidSearchString(String searchString) {
            // Counts characters without trimming, so "ab" is rejected while three spaces pass and
            // are sent to the search.
            return (searchString.length() >= 3);
        }

        /**
         * @return the text of the searchLocation view
         */
        private String getSearchLocationText() {
            // Looks the field up by id in the dialog view, so dialog_searchlocation must contain
            // an EditText with the id searchLocation.
            return ((EditText) dialogView.findViewById(R.id.searchLocation)).getText().toString();
        }

    }

    /**
     * Runs the place search off the main thread. onPreExecute shows a progress dialog,
     * doInBackground calls the GeoNames web service, and onPostExecute, back on the main thread,
     * dismisses the dialog and offers the results in a list. A null result means the search failed
     * and ends the flow without any message.
     */
    private class SearchLocationTask extends AsyncTask<String, Void, List<GeonamesLocation>> {

        /**
         * Hides the outer class's TAG inside this class.
         */
        private static final String TAG = "SearchLocationTask";
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on mContext; the reference is kept so that onPostExecute can dismiss it.
            progressDialog = ProgressDialog.show(mContext, getString(R.string.common_pleasewait), getString(R.string.common_searching));
        }

        @Override
        protected List<GeonamesLocation> doInBackground(String... params) {

            GeonamesLocationWebService geonames = new GeonamesLocationWebService();
            try {
                // Only the first parameter is used; PromptListener calls execute with exactly one
                // query.
                return geonames.getLocationsBySearchString(params[0]);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        private String[] convertListOfGeonamesLocationToListOfString(List<GeonamesLocation> locations) {
            // Builds one label per location, "toponym, country", in list order, so row i of the
            // chooser is element i of the list; SearchLocationListener relies on that.
            String[] listOfStrings = new String[locations.size()];

            for (int i = 0; i < locations.size(); i++) {
                listOfStrings[i] = locations.get(i).getToponymName() + ", " + locations.get(i).getCountryName();
            }
            return listOfStrings;
        }

        @Override
        protected void onPostExecute(List<GeonamesLocation> locations) {
            super.onPostExecute(locations);
            // Dismissed before the null check, so the progress dialog also closes when the search
            // failed.
            progressDialog.dismiss();
            // the search failed
            if (locations == null) {
                return;
            }
            // An empty list is not treated as failure: it produces a chooser that has no rows.
            String[] listOfStrings = convertListOfGeonamesLocationToListOfString(locations);


            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

            builder.setTitle(R.string.searchdialog_choose_location);

            // The listener gets the same list the labels were built from, which keeps each row
            // index aligned with its location.
            builder.setItems(listOfStrings, new SearchLocationListener(locations));

            // Create the AlertDialog
            builder.create().show();
        }
    }

    /**
     * Applies the place picked from the result list to the location fields and to the location
     * entry's summary. Nothing is stored until Save writes these fields for appWidgetId.
     */
    private class SearchLocationListener implements DialogInterface.OnClickListener {


        private List<GeonamesLocation> toponymList;

        public SearchLocationListener(List<GeonamesLocation> toponymList) {
            this.toponymList = toponymList;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // which is the index of the tapped row, and it matches the list because the labels
            // were built in list order.
            GeonamesLocation location = toponymList.get(which);


            // The description becomes "toponym (country)" and the title description the toponym
            // alone, unlike the "toponym, country" labels of the chooser.
            prefYRLocationString = YRUrlAPI.buildYRLocationString(location);
            prefLocationDescription = location.getToponymName() + " (" + location.getCountryName() + ")";
            prefLocationTitleDescription = location.getToponymName();
            // Coordinates and the UTC offset are narrowed to float, the type these keys are stored
            // with.
            prefLatitudeLocation = (float) location.getLatitude();
            prefLongitudeLocation = (float) location.getLongitude();
            prefUTCOffset = (float) location.getTimezoneUTCOffset();
            // The time-zone id is stored as well as the numeric offset, under its own key.
            prefTimeZoneId = location.getTimeZone().getID();

            Preference locationPref = findPreference("location");
            // Only the summary changes here; the widget itself is not affected until Save runs.
            locationPref.setSummary(prefLocationDescription);


            dialog.dismiss();
        }
    }


    /**
     * Time the template was last saved, in milliseconds, or 0 when no template exists.
     */
    private long defaultSettingsTime;
    /**
     * Pseudo id of this widget type's template, set by setDefaultSettingsWidgetId before any load.
     */
    private int defaultSettingsWidgetId;
    // preference options
    private String prefYRLocationString;
    private String prefLocationDescription;
    private String prefLocationTitleDescription;
    private float prefLatitudeLocation;
    private float prefLongitudeLocation;
    private float prefUTCOffset;
    private String prefTimeZoneId;
    private boolean prefShow48Hours; // false = show 24 hours, true = 48 hours
    private boolean prefShowWeatherIcons;
    private int prefPrecipColor;
    private int prefBackgroundColor;
    private int prefTextColor;
    private int prefHeadingColor;
    private int prefWindSpeedColor;
    private int prefPressureColor;
    private int prefHumidityColor;
    /**
     * Only loaded and copied into the checkbox; Save and save-as-default both read the checkbox
     * instead.
     */
    private boolean prefUseCurrentLocation;
    private boolean prefShowBorder;
    private boolean prefShowPressure;
    private boolean prefShowHumidity;
    private boolean prefShowWindDirections;
    private boolean prefShowWindSpeed;
    private boolean prefShowWindVane;
    private boolean prefShowLocationAltitude;
    private boolean prefShowLocation;
    private boolean prefShowModelRun;
    private boolean prefShowWidgetType;
    private boolean prefConfigured;
    private boolean prefUseMetrics;
    private boolean prefAutoScaleTemp;
    private int prefCustomMinTemp;
    private int prefCustomMaxTemp;
    private int prefCloudinessColor;
    private boolean prefUseMM;
    private int prefUnitWind;
    private int prefUnitPressure;
    private boolean prefUnitWindTitleInBft;
    private boolean prefTitlePrecipitation;
    private boolean prefTitlePrecipitationLT;
    private boolean prefTitleTemperature;
    private boolean prefFeelLikeTemperature;
    private boolean prefTitlePressure;
    private boolean prefTitleWind;
    private boolean prefTitleHumidity;
    private boolean prefTitleMoonPhase;
    private boolean prefTitleUVIndex;
    private boolean prefDayNumber;
    private boolean prefHour24H;
    private boolean prefDayFirstFormat;
    private int prefPortraitWidth;
    private int prefPortraitHeight;
    private int prefLandscapeWidth;
    private int prefLandscapeHeight;
    private float prefCustomRatio;
    private boolean prefUseCustomRatio;
    private int prefUpdateInterval;
    /**
     * Starts at 0 and is then set by loadPrefs or by the provider section of the view model; Save
     * stores it per widget.
     */
    private int prefWeatherDataSource;
    private boolean prefExpandMeteogram;
    private boolean prefActivateClickZones;
    private boolean prefActivateForecastDetailClickZone;
    private boolean prefNotifyNew;
    private boolean prefShowGrid;
    private boolean prefWeatherIconsTemperature;
    /**
     * Initialized to the same constants that loadPrefs falls back to.
     */
    private int prefShowCloudiness = NO_CLOUDINESS;
    private int prefFixedWidth = WIDGET_NO_FIXED_WIDTH;
    private boolean prefDayNight;
    private boolean prefHideCloudinessDuringNight;
    private boolean prefNightStrip;
    private int prefNightStripColor;
    private boolean prefDayStrip;
    private int prefDayStripColor;
    /**
     * Shared across widgets: it is stored without an id and refreshed by the billing query.
     */
    private boolean prefBoughtForecastIO;
    /**
     * Display size measured at Save time and stored under keys without an id, so the latest
     * measurement applies to every widget.
     */
    private int windowWidth;
    private int windowHeight;
    private float prefTempThickness;
    private float prefPressureThickness;
    private float prefWinddirectionThickness;
    private float prefWindspeedThickness;
    private float prefHumidityThickness;
    private int prefTempLineStyle;
    private int prefPressureLineStyle;
    private int prefWinddirectionLineStyle;
    private int prefWindspeedLineStyle;
    private int prefHumidityLineStyle;
    private int prefTempLineStylePoint;
    private int prefPressureLineStylePoint;
    private int prefWinddirectionLineStylePoint;
    private int prefWindspeedLineStylePoint;
    private int prefHumidityLineStylePoint;
    private double prefMaxPrecip;
    private int prefMaxWindspeed;
    private boolean prefTempBadges;
    private boolean prefTempBadgesNoDecimals;
    private int prefTempBadgesColor;
    private float prefTempBadgesSize;

    private boolean prefShowSunriseSunsetInTitle;
    private boolean prefShowGrayMoonIcons;
    private int prefWeatherIconTheme;
    private float prefWeatherIconScale;

    private boolean prefForcePortraitModeUpdate;
    private boolean prefUseDefaultLocationAltitude;
    private int prefLocationAltitude;

    /**
     * Default constructor
     */
    public ConfigPreferencesFragment() {
        super();
        // firstSetup starts true so that the first onViewCreated may seed the view model.
        this.firstSetup = true;
    }

    /**
     * Maps prefShowCloudiness to its summary text; any value other than 1 or 2 gets the
     * no-cloudiness text.
     */
    public String getShowCloudinessSummary() {
        if (this.prefShowCloudiness == CLOUDINESS_CLOUDS) {
            return getString(R.string.showCloudiness);
        } else if (this.prefShowCloudiness == CLOUDINESS_CLEAR) {
            return getString(R.string.showClear);
        } else {
            return getString(R.string.noCloudiness);
        }
    }

    private ConfigPreferencesViewModel model;

    /**
     * Supplies empty creation extras for view models that use this fragment as their owner; the
     * model used here is taken with the activity as owner instead.
     */
    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    /**
     * Keeps the context before onCreatePreferences runs, which needs it for billing and for
     * SharedPreferences.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    /**
     * Builds the screen in a fixed order: read the widget type from the activity, pick the
     * template id, start billing, inflate the XML, read appWidgetId, load the fields, apply the
     * data-source rules, then bind every preference and wire the actions. Loading must follow both
     * id reads, and every findPreference must follow inflation. The host must be a
     * ConfigPreferencesActivity and the arguments must hold EXTRA_APPWIDGET_ID, or the casts
     * throw.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceStateBundle, String rootKeyOrNullString) {
        ConfigPreferencesActivity configPreferencesActivity = (ConfigPreferencesActivity)getActivity();
        this.isBig = configPreferencesActivity.isBig;
        this.isLongTerm = configPreferencesActivity.isLongTerm;
        setDefaultSettingsWidgetId(isBig, isLongTerm);
        // Started before inflation; its callbacks touch only the purchase field and storage, not
        // any preference, so they do not depend on the XML being loaded.
        setupInAppBilling();
        setPreferencesFromResource(configPreferencesActivity.preferencesXmlId, rootKeyOrNullString);


        // Unboxed from the arguments bundle: if the id is absent, get returns null and the
        // unboxing throws a NullPointerException.
        appWidgetId = (Integer) getArguments().get(AppWidgetManager.EXTRA_APPWIDGET_ID);

        // Load the preferences for the widget (if they exist) or the default values
        loadPrefs();
        // Runs after loadPrefs so the pressure checkbox and the update interval match the loaded
        // data source before the screen is shown.
        changeEnabledPreferencesAndPreferencesOnDataSource(prefWeatherDataSource);
        // GENERAL PREFERENCES
        final Preference prefLocation = findPreference("location");
        // Shows the loaded description, which is the no-location text when nothing was stored.
        prefLocation.setSummary(prefLocationDescription);

        // A widget that follows the current location does not use a chosen place, so the search
        // entry starts disabled.
        if (prefUseCurrentLocation) {
            prefLocation.setEnabled(false);
        }
        // Opens a new search dialog on each click and returns false from the handler.
        prefLocation.setOnPreferenceClickListener(

                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        LayoutInflater inflater = LayoutInflater.from(getActivity());
                        // Inflated without a parent because the AlertDialog attaches it through
                        // setView.
                        View dialogView = inflater.inflate(R.layout.dialog_searchlocation, null);

                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                        dialogBuilder.setTitle(R.string.searchdialog_title);
                        dialogBuilder.setView(dialogView);

                        // A single listener handles both buttons; its onClick checks which one was
                        // pressed.
                        PromptListener pl = new PromptListener(dialogView);
                        dialogBuilder.setPositiveButton(R.string.common_search,
                                pl);
                        dialogBuilder.setNegativeButton(R.string.common_cancel,
                                pl);

                        // Create the AlertDialog
                        AlertDialog dialog = dialogBuilder.create();
                        dialog.show();

                        return false;
                    }
                }
        );

        // The checkbox is set from the loaded field rather than from any value it persisted
        // itself, so each widget starts from its own setting.
        final CheckBoxPreference useCurrentLocationPreference = findPreference("useCurrentLocation");
        if (prefUseCurrentLocation) {
            useCurrentLocationPreference.setChecked(true);
        } else {
            useCurrentLocationPreference.setChecked(false);
        }


        // Returns true in every case, so the box changes even when the disclosure dialog is
        // dismissed without "Agree"; the location entry then stays enabled while current location
        // is ticked. Unticking always re-enables the location entry.
        useCurrentLocationPreference.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        if (newValue instanceof Boolean) {
                            Boolean useCurrentLocation = (Boolean) newValue;
                            final Preference locationPreference = findPreference("location");
                            if (useCurrentLocation) {
                                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                                // Only the "Agree" button has a handler, and its click disables
                                // the chosen-place entry; the permission itself is requested
                                // later, on Save.
                                String alertText = "This app collects location data to enable the current location feature even when the app is closed or not in use. The app will display a meteogram for your current location.";
                                alert.setMessage(alertText).setTitle("Location data access");

                                alert.setPositiveButton("Agree", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        locationPreference.setEnabled(false);
                                    }
                                });

                                AlertDialog alertDialog = alert.create();
                                alertDialog.show();

                            } else {
                                locationPreference.setEnabled(true);
                            }

                        }

                        return true;

                    }
                }
        );
        // Here the summary is set only when the entry exists and is enabled; the provider observer
        // in onViewCreated sets it whenever the entry exists.
        Preference weatherProviderPreference = findPreference("chooseWeatherProvider");
        if (weatherProviderPreference != null) {
            if (weatherProviderPreference.isEnabled()) {
                weatherProviderPreference.setSummary(WeatherConstants.getDataSourceSummary(mContext,prefWeatherDataSource));
            }
        }

        // The pressure color picker follows the checkbox: it is enabled at load from the stored
        // flag and then on each toggle.
        CheckBoxPreference showPressurePref = findPreference("showPressure");
        showPressurePref.setChecked(prefShowPressure);
        ColorPickerPreference pressureColorPref = findPreference("pressureColor");
        pressureColorPref.setEnabled(prefShowPressure);
        showPressurePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue instanceof Boolean) {
                    Boolean showPressureChecked = (Boolean) newValue;
                    ColorPickerPreference prefColorPressure = findPreference("pressureColor");
                    prefColorPressure.setEnabled(showPressureChecked);
                }
                return true;
            }
        });
        // Same pairing for humidity: its color picker is enabled at load and on every toggle of
        // the checkbox.
        CheckBoxPreference showHumidityPref = findPreference("showHumidity");
        showHumidityPref.setChecked(prefShowHumidity);

        ColorPickerPreference humidityColorPref = findPreference("humidityColor");
        humidityColorPref.setEnabled(prefShowHumidity);
        showHumidityPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue instanceof Boolean) {
                    Boolean showHumidityChecked = (Boolean) newValue;
                    ColorPickerPreference prefColorHumidity = findPreference("humidityColor");
                    prefColorHumidity.setEnabled(showHumidityChecked);
                }
                return true;
            }
        });

        // Accepts every change; Save reads the checkbox state itself.
        CheckBoxPreference showWinddirectionsPref = findPreference("showWinddirections");
        showWinddirectionsPref.setChecked(prefShowWindDirections);
        showWinddirectionsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                return true;
            }
        });
        CheckBoxPreference showWindspeedPref = findPreference("showWindspeed");
        showWindspeedPref.setChecked(prefShowWindSpeed);

        // Enabled only from the stored wind speed flag; the wind speed listener below just returns
        // true, so later toggles leave the picker as it is.
        ColorPickerPreference windspeedColorPref = findPreference("windspeedColor");
        windspeedColorPref.setEnabled(prefShowWindSpeed);

        showWindspeedPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                return true;
            }
        });

        // Forced off and disabled on every load, so Save and save-as-default both read false for
        // the wind vane unless a restored template ticks it.
        CheckBoxPreference showWindVanePreference = findPreference("showWindVane");
        showWindVanePreference.setChecked(false);
        showWindVanePreference.setEnabled(false);

        // The list stores strings, so the mode is turned into one here and parsed back to a number
        // in the listener.
        ListPreference showCloudinessPref = findPreference("showClouds");
        if (showCloudinessPref != null) {
            showCloudinessPref.setValue(prefShowCloudiness + "");
            showCloudinessPref.setSummary(getShowCloudinessSummary());
            enableOrDisableColorPref("cloudinessColor", prefShowCloudiness != NO_CLOUDINESS);
            showCloudinessPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The cast and the parse require the list's entry values to be digit strings;
                    // anything else throws at this point.
                    String newVal = (String) newValue;
                    prefShowCloudiness = Integer.parseInt(newVal);
                    preference.setSummary(getShowCloudinessSummary());
                    // Example: picking "2" sets CLEAR, enables the picker and loads
                    // COLOR_CLOUDINESS_CLEAR; picking "0" disables the picker and keeps the
                    // previous prefCloudinessColor.
                    enableOrDisableColorPref("cloudinessColor", prefShowCloudiness != NO_CLOUDINESS);
                    // Switching between clouds and clear also resets the cloudiness color and its
                    // picker to that mode's built-in color, replacing any custom color.
                    if (prefShowCloudiness != NO_CLOUDINESS) {
                        ColorPickerPreference cloudinessColorPref = findPreference("cloudinessColor");
                        prefCloudinessColor = prefShowCloudiness == CLOUDINESS_CLOUDS ? getResources().getInteger(R.integer.COLOR_CLOUDINESS_CLOUD) : getResources().getInteger(R.integer.COLOR_CLOUDINESS_CLEAR);
                        cloudinessColorPref.setColor(prefCloudinessColor);
                    }
                    return true;
                }
            });
        }

        // show48Hours is optional in the XML; its listener accepts every change because Save reads
        // the checkbox.
        CheckBoxPreference showForecastPref = findPreference("show48Hours");
        if (showForecastPref != null) {
            showForecastPref.setChecked(prefShow48Hours);
            showForecastPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return true;
                }
            });
        }
        CheckBoxPreference showDayNumberPref = findPreference("showDayNumber");
        if (showDayNumberPref != null) {
            showDayNumberPref.setChecked(prefDayNumber);
        }

        // Border and grid checkboxes are required in every XML; Save and save-as-default read them
        // back.
        CheckBoxPreference showBorderPref = findPreference("showBorder");
        showBorderPref.setChecked(prefShowBorder);
        CheckBoxPreference showGridPref = findPreference("showGrid");
        showGridPref.setChecked(prefShowGrid);
        // Applies one of the preset color styles listed in R.array.listOfStyles when a row is
        // picked.
        final Preference prefColorPresetStyles = findPreference("chooseStyle");

        prefColorPresetStyles.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
                dialogBuilder.setTitle(getString(R.string.settings_title_theme));
                // The index of the picked row selects the style. Humidity and cloudiness colors
                // are reset to their defaults for every row, the cloudiness one by mode as in
                // restoreDefaultColorPrefs.
                dialogBuilder.setItems(R.array.listOfStyles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The heading color goes through this local, which starts at 0, so a row
                        // outside 0 to 4 would leave the other colors unchanged but still set the
                        // heading to 0.
                        int preferredHeadingColor = 0;
                        Resources resource = getResources();

                        ColorPickerPreference prefColorBg = findPreference("backgroundColor");
                        ColorPickerPreference prefColorPrecip = findPreference("precipColor");
                        ColorPickerPreference prefColorText = findPreference("textColor");
                        ColorPickerPreference prefColorHeading = findPreference("headingColor");
                        ColorPickerPreference prefColorWindspeed = findPreference("windspeedColor");
                        ColorPickerPreference prefColorPressure = findPreference("pressureColor");
                        ColorPickerPreference prefColorHumidity = findPreference("humidityColor");
                        ColorPickerPreference prefColorCloudiness = findPreference("cloudinessColor");

                        // Cloudiness is reset by mode: clear mode gets the clear color, and any
                        // other mode the cloud color.
                        prefCloudinessColor = prefShowCloudiness == CLOUDINESS_CLEAR ? resource.getInteger(R.integer.COLOR_CLOUDINESS_CLEAR) : resource.getInteger(R.integer.COLOR_CLOUDINESS_CLOUD);
                        prefHumidityColor = resource.getInteger(R.integer.COLOR_HUMIDITY_DEFAULT);

                        // Rows 0 to 4 map to the STYLE1 to STYLE5 resources; for example, row 2
                        // loads the STYLE3 background, precipitation, text, heading, wind speed
                        // and pressure colors.
                        if (which == 0) {
                            prefBackgroundColor = resource.getInteger(R.integer.COLOR_BGCOLOR_STYLE1);
                            prefPrecipColor = resource.getInteger(R.integer.COLOR_PRECIPCOLOR_STYLE1);
                            prefTextColor = resource.getInteger(R.integer.COLOR_TEXTCOLOR_STYLE1);
                            preferredHeadingColor = resource.getInteger(R.integer.COLOR_HEADING_STYLE1);
                            prefWindSpeedColor = resource.getInteger(R.integer.COLOR_WINDSPEEDCOLOR_STYLE1);
                            prefPressureColor = resource.getInteger(R.integer.COLOR_PRESSURE_STYLE1);
                        } else if (which == 1) {
                            prefBackgroundColor = resource.getInteger(R.integer.COLOR_BGCOLOR_STYLE2);
                            prefPrecipColor = resource.getInteger(R.integer.COLOR_PRECIPCOLOR_STYLE2);
                            prefTextColor = resource.getInteger(R.integer.COLOR_TEXTCOLOR_STYLE2);
                            preferredHeadingColor = resource.getInteger(R.integer.COLOR_HEADING_STYLE2);
                            prefWindSpeedColor = resource.getInteger(R.integer.COLOR_WINDSPEEDCOLOR_STYLE2);
                            prefPressureColor = resource.getInteger(R.integer.COLOR_PRESSURE_STYLE2);
                        } else if (which == 2) {
                            prefBackgroundColor = resource.getInteger(R.integer.COLOR_BGCOLOR_STYLE3);
                            prefPrecipColor = resource.getInteger(R.integer.COLOR_PRECIPCOLOR_STYLE3);
                            prefTextColor = resource.getInteger(R.integer.COLOR_TEXTCOLOR_STYLE3);
                            preferredHeadingColor = resource.getInteger(R.integer.COLOR_HEADING_STYLE3);
                            prefWindSpeedColor = resource.getInteger(R.integer.COLOR_WINDSPEEDCOLOR_STYLE3);
                            prefPressureColor = resource.getInteger(R.integer.COLOR_PRESSURE_STYLE3);
                        } else if (which == 3) {
                            prefBackgroundColor = resource.getInteger(R.integer.COLOR_BGCOLOR_STYLE4);
                            prefPrecipColor = resource.getInteger(R.integer.COLOR_PRECIPCOLOR_STYLE4);
                            prefTextColor = resource.getInteger(R.integer.COLOR_TEXTCOLOR_STYLE4);
                            preferredHeadingColor = resource.getInteger(R.integer.COLOR_HEADING_STYLE4);
                            prefWindSpeedColor = resource.getInteger(R.integer.COLOR_WINDSPEEDCOLOR_STYLE4);
                            prefPressureColor = resource.getInteger(R.integer.COLOR_PRESSURE_STYLE4);
                        } else if (which == 4) {
                            prefBackgroundColor = resource.getInteger(R.integer.COLOR_BGCOLOR_STYLE5);
                            prefPrecipColor = resource.getInteger(R.integer.COLOR_PRECIPCOLOR_STYLE5);
                            prefTextColor = resource.getInteger(R.integer.COLOR_TEXTCOLOR_STYLE5);
                            preferredHeadingColor = resource.getInteger(R.integer.COLOR_HEADING_STYLE5);
                            prefWindSpeedColor = resource.getInteger(R.integer.COLOR_WINDSPEEDCOLOR_STYLE5);
                            prefPressureColor = resource.getInteger(R.integer.COLOR_PRESSURE_STYLE5);
                        }

                        // The fields are set first, then each picker is updated to match; the
                        // heading field is assigned from the local only here.
                        prefColorBg.setColor(prefBackgroundColor);
                        prefColorPrecip.setColor(prefPrecipColor);
                        prefColorText.setColor(prefTextColor);
                        prefColorHeading.setColor(preferredHeadingColor);
                        prefHeadingColor = preferredHeadingColor;
                        prefColorWindspeed.setColor(prefWindSpeedColor);
                        prefColorPressure.setColor(prefPressureColor);
                        prefColorHumidity.setColor(prefHumidityColor);
                        if (prefColorCloudiness != null)
                            prefColorCloudiness.setColor(prefCloudinessColor);
                    }
                });
                dialogBuilder.show();

                // Returns false after showing the style dialog.
                return false;
            }
        });
        // Restores only the colors from resources; every other setting is left as it is.
        final Preference restorePref = findPreference("restoreDefault");
        restorePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                restoreDefaultColorPrefs();
                return true;
            }
        });
        // Each color picker is seeded from its field, and its change listener writes the picked
        // color back to that field with a cast to Integer.
        final ColorPickerPreference prefColorPrecip = findPreference("precipColor");

        prefColorPrecip.setColor(prefPrecipColor);
        prefColorPrecip.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                prefPrecipColor = (Integer) newValue;
                return true;
            }
        });
        ColorPickerPreference prefColorBg = findPreference("backgroundColor");
        prefColorBg.setColor(prefBackgroundColor);
        prefColorBg.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Picking a background also overwrites the heading color with the fixed value
                // 0xFFFFFF and shows it in the heading picker, so a custom heading color has to be
                // chosen after the background.
                prefBackgroundColor = (Integer) newValue;
                prefHeadingColor = 0xFFFFFF;
                ColorPickerPreference prefColorHeading = findPreference("headingColor");
                prefColorHeading.setColor(prefHeadingColor);

                return true;
            }
        });
        ColorPickerPreference prefColorText = findPreference("textColor");
        prefColorText.setColor(prefTextColor);
        prefColorText.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                prefTextColor = (Integer) newValue;
                return true;
            }
        });

        ColorPickerPreference prefColorWindspeed = findPreference("windspeedColor");
        prefColorWindspeed.setColor(prefWindSpeedColor);
        prefColorWindspeed.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                prefWindSpeedColor = (Integer) newValue;

                return true;
            }
        });

        ColorPickerPreference prefColorPressure = findPreference("pressureColor");
        prefColorPressure.setColor(prefPressureColor);
        prefColorPressure.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                prefPressureColor = (Integer) newValue;

                return true;
            }
        });


        ColorPickerPreference prefColorHumidity = findPreference("humidityColor");
        prefColorHumidity.setColor(prefHumidityColor);
        prefColorHumidity.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                prefHumidityColor = (Integer) newValue;

                return true;
            }
        });
        ColorPickerPreference prefColorHeading = findPreference("headingColor");
        prefColorHeading.setColor(prefHeadingColor);
        prefColorHeading.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Integer newColor = (Integer) newValue;
                Log.d(TAG, "colorPref onPreferenceChange:" + newColor);
                prefHeadingColor = newColor;
                return true;
            }
        });

        // The cloudiness picker is optional; without it, Save still stores prefCloudinessColor
        // from its loaded or reset value.
        ColorPickerPreference prefColorCloudiness = findPreference("cloudinessColor");
        if (prefColorCloudiness != null) {
            prefColorCloudiness.setColor(prefCloudinessColor);
            prefColorCloudiness.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    prefCloudinessColor = (Integer) newValue;
                    return true;
                }
            });
        }

        // Stores the whole working copy for appWidgetId and completes the widget configuration.
        // Checkbox-backed options are read from the checkboxes and the rest from the fields.
        // Unlike save-as-default, it also writes the location, the data source and the purchase
        // flag. The editor is applied before the permission check, so the settings are stored even
        // while location permission is still missing.
        final Preference savePrefsPref = findPreference("savePreferences");
        savePrefsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // With no activity attached, the click throws instead of saving anything.
                if(getActivity() != null){
                    Log.d(TAG, "onPreferenceClick: mainActivity common data" + ((ConfigPreferencesActivity) getActivity()).fragmentDataSettingNew);
                    CheckBoxPreference useCurrentLocationPreference = findPreference("useCurrentLocation");
                    boolean prefExpandMeteogram = ConfigPreferencesFragment.this.prefExpandMeteogram;
                    boolean prefActivateClickZones = ConfigPreferencesFragment.this.prefActivateClickZones;
                    boolean prefActivateForecastDetailClickZone = ConfigPreferencesFragment.this.prefActivateForecastDetailClickZone;
                    boolean prefNotifyNew = ConfigPreferencesFragment.this.prefNotifyNew;

                    CheckBoxPreference showDayNumberPref = findPreference("showDayNumber");

                    // Defaults to true when the XML has no showDayNumber box, matching loadPrefs.
                    boolean prefShowDayNumber = true;
                    if (showDayNumberPref != null) {
                        prefShowDayNumber = showDayNumberPref.isChecked();
                    }
                    // These checkboxes are required; each is used without a null check.
                    CheckBoxPreference showPressurePref = findPreference("showPressure");
                    CheckBoxPreference showHumidityPref = findPreference("showHumidity");
                    CheckBoxPreference showWindDirectionsPref = findPreference("showWinddirections");
                    CheckBoxPreference showWindspeedPref = findPreference("showWindspeed");
                    CheckBoxPreference showWindVanePref = findPreference("showWindVane");
                    boolean prefShowPressure = showPressurePref.isChecked();
                    boolean prefShowHumidity = showHumidityPref.isChecked();
                    boolean prefShowWindDirections = showWindDirectionsPref.isChecked();
                    boolean prefShowWindSpeed = showWindspeedPref.isChecked();
                    boolean prefShowWindVane = showWindVanePref.isChecked();

                    CheckBoxPreference showForecastPref = findPreference("show48Hours");
                    boolean prefShow48Hours = false;
                    if (showForecastPref != null) {
                        prefShow48Hours = showForecastPref.isChecked();
                    }
                    CheckBoxPreference showBorderPref = findPreference("showBorder");
                    CheckBoxPreference showGridPref = findPreference("showGrid");
                    boolean prefShowBorder = showBorderPref.isChecked();
                    boolean prefShowGrid = showGridPref.isChecked();
                    // We need an Editor object to make preference changes.
                    android.content.SharedPreferences.Editor editor = androidx.preference.PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                    // CONFIG_OK marks this widget as saved; the next time the screen opens for it,
                    // onViewCreated reads it and skips seeding the view model.
                    editor.putBoolean(PREFIX_CONFIGURED + appWidgetId, true);
                    editor.putBoolean(PREFIX_DAYNUMBER + appWidgetId, prefShowDayNumber);
                    // The location fields come from loadPrefs or from the last search pick, and
                    // the current-location flag comes from the checkbox.
                    editor.putString(PREFIX_LOCATION_PREF + appWidgetId, prefYRLocationString);
                    editor.putString(PREFIX_LOCATION_DESCRIPTION_PREF + appWidgetId, prefLocationDescription);
                    editor.putString(PREFIX_LOCATION_TITLE_DESCRIPTION_PREF + appWidgetId, prefLocationTitleDescription);
                    editor.putFloat(PREFIX_LOCATION_LAT + appWidgetId, prefLatitudeLocation);
                    editor.putFloat(PREFIX_LOCATION_LON + appWidgetId, prefLongitudeLocation);
                    editor.putFloat(PREFIX_LOCATION_TIMEZONE + appWidgetId, prefUTCOffset);
                    editor.putString(PREFIX_TIMEZONE_ID + appWidgetId, prefTimeZoneId);
                    editor.putBoolean(PREFIX_USE_CURRENT_LOCATION + appWidgetId, useCurrentLocationPreference.isChecked());
                    editor.putInt(PREFIX_WEATHER_DATA_SOURCE + appWidgetId, prefWeatherDataSource);
                    // Written without an id suffix, so this updates the purchase flag for every
                    // widget.
                    editor.putBoolean(PREFIX_BOUGHT_FORECASTIO, prefBoughtForecastIO);
                    editor.putBoolean(PREFIX_SHOW_PRESSURE + appWidgetId, prefShowPressure);
                    editor.putBoolean(PREFIX_SHOW_HUMIDITY + appWidgetId, prefShowHumidity);
                    editor.putBoolean(PREFIX_SHOW_WINDDIRECTIONS + appWidgetId, prefShowWindDirections);
                    editor.putBoolean(PREFIX_SHOW_WINDSPEED + appWidgetId, prefShowWindSpeed);
                    editor.putBoolean(PREFIX_SHOW_WINDVANE + appWidgetId, prefShowWindVane);
                    editor.putInt(PREFIX_CLOUDINESS + appWidgetId, prefShowCloudiness);
                    editor.putBoolean(PREFIX_NUMBER_OF_PRECIP + appWidgetId, prefShow48Hours);
                    // Narrowed to float for storage, as in save-as-default.
                    editor.putFloat(PREFIX_MAX_PRECIP + appWidgetId, (float) prefMaxPrecip);
                    editor.putInt(PREFIX_MAX_WINDSPEED + appWidgetId, prefMaxWindspeed);
                    editor.putBoolean(PREFIX_HOUR24H + appWidgetId, prefHour24H);
                    editor.putBoolean(PREFIX_DAYFORMAT + appWidgetId, prefDayFirstFormat);
                    editor.putBoolean(PREFIX_UNIT_USEMM + appWidgetId, prefUseMM);
                    editor.putInt(PREFIX_WIND_SPEED_UNIT + appWidgetId, prefUnitWind);
                    editor.putInt(PREFIX_PRESSURE_UNIT + appWidgetId, prefUnitPressure);
                    editor.putBoolean(PREFIX_USE_METRICS + appWidgetId, prefUseMetrics);
                    editor.putBoolean(PREFIX_AUTO_SCALE_TEMP + appWidgetId, prefAutoScaleTemp);
                    editor.putInt(PREFIX_CUSTOM_MIN_TEMP + appWidgetId, prefCustomMinTemp);
                    editor.putInt(PREFIX_CUSTOM_MAX_TEMP + appWidgetId, prefCustomMaxTemp);
                    editor.putBoolean(PREFIX_TITLE_PRECIPITATION + appWidgetId, prefTitlePrecipitation);
                    editor.putBoolean(PREFIX_TITLE_PRECIPITATION_LT + appWidgetId, prefTitlePrecipitationLT);
                    editor.putBoolean(PREFIX_TITLE_CURRENT_TEMPERATURE + appWidgetId, prefTitleTemperature);
                    editor.putBoolean(PREFIX_FEEL_LIKE_TEMP + appWidgetId, prefFeelLikeTemperature);
                    editor.putBoolean(PREFIX_TITLE_CURRENT_PRESSURE + appWidgetId, prefTitlePressure);
                    editor.putBoolean(PREFIX_TITLE_CURRENT_WIND + appWidgetId, prefTitleWind);
                    editor.putBoolean(PREFIX_TITLE_CURRENT_HUMIDITY + appWidgetId, prefTitleHumidity);
                    editor.putBoolean(PREFIX_TITLE_WIND_BFT + appWidgetId, prefUnitWindTitleInBft);
                    editor.putBoolean(PREFIX_TITLE_MOONPHASE + appWidgetId, prefTitleMoonPhase);
                    editor.putBoolean(PREFIX_TITLE_UVINDEX + appWidgetId, prefTitleUVIndex);
                    editor.putBoolean(PREFIX_SUNRISE_SUNSET_TITLE + appWidgetId, prefShowSunriseSunsetInTitle);
                    editor.putBoolean(PREFIX_SHOW_MODELRUN + appWidgetId, prefShowModelRun);
                    editor.putBoolean(PREFIX_SHOW_LOCATION_ALT + appWidgetId, prefShowLocationAltitude);
                    editor.putBoolean(PREFIX_SHOW_LOCATION + appWidgetId, prefShowLocation);
                    editor.putBoolean(PREFIX_SHOW_WIDGETTYPE + appWidgetId, prefShowWidgetType);
                    editor.putBoolean(PREFIX_DAYNIGHT + appWidgetId, prefDayNight);
                    editor.putBoolean(PREFIX_HIDE_CLOUDINESS_DURING_NIGHT + appWidgetId, prefHideCloudinessDuringNight);
                    editor.putBoolean(PREFIX_NIGHTSTRIP + appWidgetId, prefNightStrip);
                    editor.putInt(PREFIX_NIGHTCOLOR + appWidgetId, prefNightStripColor);
                    editor.putBoolean(PREFIX_DAYSTRIP + appWidgetId, prefDayStrip);
                    editor.putInt(PREFIX_DAYCOLOR + appWidgetId, prefDayStripColor);

                    editor.putFloat(PREFIX_TEMP_THICKNESS + appWidgetId, prefTempThickness);
                    editor.putFloat(PREFIX_PRESSURE_THICKNESS + appWidgetId, prefPressureThickness);
                    editor.putFloat(PREFIX_WINDSPEED_THICKNESS + appWidgetId, prefWindspeedThickness);
                    editor.putFloat(PREFIX_WINDDIRECTION_THICKNESS + appWidgetId, prefWinddirectionThickness);
                    editor.putFloat(PREFIX_HUMIDITY_THICKNESS + appWidgetId, prefHumidityThickness);
                    editor.putFloat(PREFIX_TEMP_BADGES_SIZE + appWidgetId, prefTempBadgesSize);

                    editor.putInt(PREFIX_TEMP_LINE_STYLE + appWidgetId, prefTempLineStyle);
                    editor.putInt(PREFIX_PRESSURE_LINE_STYLE + appWidgetId, prefPressureLineStyle);
                    editor.putInt(PREFIX_WINDDIRECTION_LINE_STYLE + appWidgetId, prefWinddirectionLineStyle);
                    editor.putInt(PREFIX_WINDSPEED_LINE_STYLE + appWidgetId, prefWindspeedLineStyle);
                    editor.putInt(PREFIX_HUMIDITY_LINE_STYLE + appWidgetId, prefHumidityLineStyle);
                    editor.putInt(PREFIX_TEMP_LINE_STYLE_POINT + appWidgetId, prefTempLineStylePoint);
                    editor.putInt(PREFIX_PRESSURE_LINE_STYLE_POINT + appWidgetId, prefPressureLineStylePoint);
                    editor.putInt(PREFIX_WINDDIRECTION_LINE_STYLE_POINT + appWidgetId, prefWinddirectionLineStylePoint);
                    editor.putInt(PREFIX_WINDSPEED_LINE_STYLE_POINT + appWidgetId, prefWindspeedLineStylePoint);
                    editor.putInt(PREFIX_HUMIDITY_LINE_STYLE_POINT + appWidgetId, prefHumidityLineStylePoint);

                    editor.putBoolean(PREFIX_TEMP_BADGES + appWidgetId, prefTempBadges);
                    editor.putBoolean(PREFIX_TEMP_BADGES_NO_DECIMALS + appWidgetId, prefTempBadgesNoDecimals);
                    editor.putInt(PREFIX_TEMP_BADGES_COLOR + appWidgetId, prefTempBadgesColor);

                    editor.putBoolean(PREFIX_SHOW_GRAY_MOON_ICONS + appWidgetId, prefShowGrayMoonIcons);
                    editor.putBoolean(PREFIX_WEATHER_SYMBOLS_PREF + appWidgetId, prefShowWeatherIcons);
                    editor.putInt(PREFIX_WEATHER_ICON_THEME + appWidgetId, prefWeatherIconTheme);
                    editor.putFloat(PREFIX_WEATHER_ICON_SCALE + appWidgetId, prefWeatherIconScale);
                    editor.putBoolean(PREFIX_WEATHERICONSTEMPERATURE + appWidgetId, prefWeatherIconsTemperature);
                    editor.putBoolean(PREFIX_SHOWGRID + appWidgetId, prefShowGrid);
                    editor.putBoolean(PREFIX_SHOW_BORDER + appWidgetId, prefShowBorder);
                    editor.putInt(PREFIX_PRECIP_COL + appWidgetId, prefPrecipColor);
                    editor.putInt(PREFIX_BACKGROUND_COL + appWidgetId, prefBackgroundColor);
                    editor.putInt(PREFIX_TEXT_COL + appWidgetId, prefTextColor);
                    editor.putInt(PREFIX_HEADING_COL + appWidgetId, prefHeadingColor);
                    editor.putInt(PREFIX_WINDSPEED_COL + appWidgetId, prefWindSpeedColor);
                    editor.putInt(PREFIX_PRESSURE_COL + appWidgetId, prefPressureColor);
                    editor.putInt(PREFIX_HUMIDITY_COL + appWidgetId, prefHumidityColor);
                    editor.putInt(PREFIX_CLOUDINESS_COL + appWidgetId, prefCloudinessColor);

                    editor.putBoolean(PREFIX_SHOW_LOCATION_ALT + appWidgetId, prefShowLocationAltitude);
                    editor.putBoolean(PREFIX_USE_DEFAULT_LOCATION_ALT + appWidgetId, prefUseDefaultLocationAltitude);
                    editor.putInt(PREFIX_LOCATION_ALT + appWidgetId, prefLocationAltitude);
                    editor.putInt(PREFIX_PORTRAIT_WIDTH + appWidgetId, prefPortraitWidth);
                    editor.putInt(PREFIX_PORTRAIT_HEIGHT + appWidgetId, prefPortraitHeight);
                    editor.putInt(PREFIX_LANDSCAPE_WIDTH + appWidgetId, prefLandscapeWidth);
                    editor.putInt(PREFIX_LANDSCAPE_HEIGHT + appWidgetId, prefLandscapeHeight);
                    editor.putFloat(PREFIX_SCALING_CUSTOMRATIO + appWidgetId, prefCustomRatio);
                    editor.putBoolean(PREFIX_SCALING_USECUSTOMRATIO + appWidgetId, prefUseCustomRatio);
                    // Stores the interval after any raise from 0 to 1 applied for data source 1.
                    editor.putInt(PREFIX_UPDATE_INTERVAL + appWidgetId, prefUpdateInterval);

                    editor.putBoolean(PREFIX_EXPANDMETEOGRAM + appWidgetId, prefExpandMeteogram);
                    editor.putBoolean(PREFIX_ACTIVATE_CLICKZONES + appWidgetId, prefActivateClickZones);
                    editor.putBoolean(PREFIX_ACTIVATE_FORECAST_DETAIL_CLICKZONE + appWidgetId, prefActivateForecastDetailClickZone);
                    editor.putBoolean(PREFIX_NOTIFYNEW + appWidgetId, prefNotifyNew);
                    editor.putInt(PREFIX_FIXEDWIDTH + appWidgetId, prefFixedWidth);
                    editor.putBoolean(PREFIX_FORCEPORTRAITMODEUPDATE + appWidgetId, prefForcePortraitModeUpdate);
                    // The display size is measured now; getWidth and getHeight return pixels, and
                    // the keys below carry no id, so they are shared by all widgets.
                    Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                    windowWidth = display.getWidth();
                    windowHeight = display.getHeight();


                    editor.putInt(PREFIX_WINDOW_WIDTH, windowWidth);
                    editor.putInt(PREFIX_WINDOW_HEIGHT, windowHeight);
                    // a date far in the past forces the next update
                    Calendar cal = Calendar.getInstance();
                    // Only the year, month and day are changed, so the time of day stays the
                    // current one.
                    cal.set(1900, 0, 1);
                    editor.putLong(PREFIX_UPDATE_TIME + appWidgetId, cal.getTimeInMillis());
                    // apply() writes asynchronously, but the in-memory values are already visible
                    // when the update broadcast below is handled.
                    editor.apply();

                    if (useCurrentLocationPreference.isChecked()) {
                        // Current location needs coarse and fine location, and on API level 29 (Q)
                        // and later also background location; any one not granted leads to the
                        // request branch.
                        if (androidx.core.content.ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                                androidx.core.content.ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && androidx.core.content.ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                            // In this branch no result is set and the activity stays open; the
                            // user has to press Save again after granting, as the grant toast
                            // says.
                            Toast.makeText(mContext, "When using the current location setting, the app needs background location access but was denied access.", Toast.LENGTH_SHORT).show();

                            // Background location is requested only on API level 29 and later.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                ActivityCompat.requestPermissions(getActivity(), new String[]{
                                        Manifest.permission.ACCESS_COARSE_LOCATION,
                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                                }, REQUEST_CODE_PERMISSION_LOCATION);
                            } else {
                                ActivityCompat.requestPermissions(getActivity(), new String[]{
                                        Manifest.permission.ACCESS_COARSE_LOCATION,
                                        Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_PERMISSION_LOCATION);
                            }


                        } else {
                            // RESULT_OK with the widget id tells the host that configuration
                            // succeeded. The explicit update broadcast then goes to the provider
                            // class matching the widget type, with isBig checked before
                            // isLongTerm.
                            Intent resultValue = new Intent();
                            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                            getActivity().setResult(Activity.RESULT_OK, resultValue);
                            Intent updateIntent =
                                    new Intent(getActivity(), isBig ? WeatherWidgetProviderTempBig.class : isLongTerm ?WeatherWidgetProviderTempLongTerm.class :  WeatherWidgetProviderTemp.class);
                            updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

                            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
                            getActivity().sendBroadcast(updateIntent);
                            // finish() closes the screen; the backup call below still runs because
                            // it follows both branches.
                            getActivity().finish();
                        }
                    } else {
                        Intent resultValue = new Intent();
                        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                        getActivity().setResult(Activity.RESULT_OK, resultValue);

                        Intent updateIntent =
                                new Intent(getActivity(), isBig ? WeatherWidgetProviderTempBig.class : isLongTerm ?WeatherWidgetProviderTempLongTerm.class :  WeatherWidgetProviderTemp.class);
                        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

                        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
                        getActivity().sendBroadcast(updateIntent);
                        getActivity().finish();
                    }
                } else {
                    throw new RuntimeException("getActivity() returned null");
                }

                // back up the new preferences
                BackupManager backupManager = new BackupManager(mContext);
                // Reached after either branch; it tells the backup service that the shared
                // preferences changed.
                backupManager.dataChanged();

                return true;
            }
        });

        // The entry is optional; a click opens MARKET_URL_DONATE_VERSION with ACTION_VIEW.
        Preference prefDonateVersion = findPreference("getDonateVersion");
        if (prefDonateVersion != null) {
            prefDonateVersion.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_URL_DONATE_VERSION));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // No app store on the device: nothing opens.
                        return false;
                    }
                    return true;
                }
            });
        }
        // The about entry is required in every XML and opens AboutActivity.
        final Preference aboutPref = findPreference("about");
        aboutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(mContext, AboutActivity.class);
                startActivity(intent);
                return true;
            }

        });


        // The entry is optional. When a template exists, its summary shows the save time in the
        // default locale's short date and time format.
        Preference prefSaveAsDefaultSettings = findPreference("saveAsDefaultSettings");
        if (prefSaveAsDefaultSettings != null) {
            if (defaultSettingsTime != 0) {
                prefSaveAsDefaultSettings.setSummary(getString(R.string.defaultsettings) + ": " + java.text.DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault()).format(new Date(defaultSettingsTime)));
            } else {
                // With no template, the summary text depends on whether the app's package name
                // equals this literal.
                if (mContext.getPackageName().compareTo("be.allavik.rainwidget") == 0)
                    prefSaveAsDefaultSettings.setSummary(getString(R.string.only_donate_version));
                else
                    prefSaveAsDefaultSettings.setSummary(getString(R.string.defaultsettings_notfound));
            }

            prefSaveAsDefaultSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // saveAsDefaultPrefs sets defaultSettingsTime to the current time, so the
                    // summary is refreshed with the new timestamp.
                    saveAsDefaultPrefs();
                    Toast.makeText(mContext, getString(R.string.defaultsettings_saved), Toast.LENGTH_SHORT).show();
                    if (defaultSettingsTime != 0) {
                        preference.setSummary(getString(R.string.defaultsettings) + ": " + java.text.DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault()).format(new Date(defaultSettingsTime)));
                    } else {
                        preference.setSummary(getString(R.string.defaultsettings_notfound));
                    }

                    return true;
                }
            });
        }
        // Disabled while no template exists; this check runs once, when the screen is built.
        Preference prefRestoreDefaultSettings = findPreference("restoreBackToDefaultSettings");
        if (prefRestoreDefaultSettings != null) {
            if (defaultSettingsTime == 0) {
                prefRestoreDefaultSettings.setEnabled(false);
            }
            prefRestoreDefaultSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Log.d(TAG, "onPreferenceClick: restoring settings of"+defaultSettingsWidgetId);
                    // Restoring passes false so the location chosen for this widget is kept. The
                    // reloaded fields reach storage on the next Save, because Save writes the
                    // fields.
                    loadPrefs(defaultSettingsWidgetId, false);
                    // The checkbox takes the template's current-location flag even though the
                    // location fields themselves are kept.
                    CheckBoxPreference useCurrentLocationPreference = findPreference("useCurrentLocation");
                    useCurrentLocationPreference.setChecked(prefUseCurrentLocation);

                    CheckBoxPreference showDayNumberPref = findPreference("showDayNumber");
                    if (showDayNumberPref != null) {
                        showDayNumberPref.setChecked(prefDayNumber);
                    }
                    // Each checkbox is set from the reloaded fields because Save reads the
                    // checkboxes, not those fields.
                    CheckBoxPreference showPressurePref = findPreference("showPressure");
                    CheckBoxPreference showHumidityPref = findPreference("showHumidity");
                    CheckBoxPreference showWindDirectionsPref = findPreference("showWinddirections");
                    CheckBoxPreference showWindspeedPref = findPreference("showWindspeed");
                    CheckBoxPreference showWindVanePref = findPreference("showWindVane");
                    showPressurePref.setChecked(prefShowPressure);
                    showHumidityPref.setChecked(prefShowHumidity);
                    showWindDirectionsPref.setChecked(prefShowWindDirections);
                    showWindspeedPref.setChecked(prefShowWindSpeed);
                    showWindVanePref.setChecked(prefShowWindVane);
                    CheckBoxPreference showForecastPref = findPreference("show48Hours");
                    if (showForecastPref != null) {
                        showForecastPref.setChecked(prefShow48Hours);
                    }
                    CheckBoxPreference showBorderPref = findPreference("showBorder");
                    CheckBoxPreference showGridPref = findPreference("showGrid");
                    showBorderPref.setChecked(prefShowBorder);
                    showGridPref.setChecked(prefShowGrid);
                    // The cloudiness list, the color pickers and the sub-screens show the restored
                    // values as well.
                    ListPreference showCloudinessPref = findPreference("showClouds");
                    if (showCloudinessPref != null) {
                        showCloudinessPref.setValue(prefShowCloudiness + "");
                        showCloudinessPref.setSummary(getShowCloudinessSummary());
                        enableOrDisableColorPref("cloudinessColor", prefShowCloudiness != NO_CLOUDINESS);
                    }
                    // showColorPrefs pushes the reloaded colors to the pickers, and seedViewModel
                    // replaces the view-model sections so their screens show the template too.
                    showColorPrefs();
                    seedViewModel();
                    Toast.makeText(mContext, getString(R.string.defaultsettings_restored), Toast.LENGTH_SHORT).show();
                    return true;
                }
            });
        }
    }

    /**
     * Purchase updates are ignored; prefBoughtForecastIO changes only through the query in
     * setupInAppBilling or through the provider section of the view model.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
    }

    /**
     * Handles REQUEST_CODE_PERMISSION_LOCATION only. Success is judged by the first result, which
     * is coarse location in both request arrays, and a denial unticks the current-location box.
     * Example: coarse granted but background denied counts as granted here, and the next Save
     * checks every permission again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == REQUEST_CODE_PERMISSION_LOCATION) {
            if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                Toast.makeText(mContext, "Great! Permission granted. Hit the Save button to load the widget!", Toast.LENGTH_LONG).show();
            } else {
                CheckBoxPreference useCurrentLocationPreference = findPreference("useCurrentLocation");
                useCurrentLocationPreference.setChecked(false);
                Toast.makeText(mContext, "Disabled the current location feature. Permission was denied.", Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Connects to the billing library and, once connected with response code 0 (OK), queries
     * subscription purchases. If any purchase's JSON contains the subscription id, the shared
     * purchase flag is set and stored; if the query succeeds without one, the flag is cleared and
     * stored. A failed connection or query leaves the flag as loaded, and a disconnect is only
     * logged.
     */
    private void setupInAppBilling() {
        final BillingClient billingClient = BillingClient.newBuilder(mContext).enablePendingPurchases().setListener(this).build();

            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    Log.d(TAG, "onBillingSetupFinished: ");
                    // 0 is BillingResponseCode.OK; any other code ends setup without touching the
                    // flag.
                    if (billingResult.getResponseCode() != 0) {
                        Log.d(TAG, "onBillingSetupFinished: returned NOK; returning");
                        return;
                    }

                    // Only subscriptions ("subs") are queried, so one-time purchases are not
                    // considered.
                    billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("subs").build(),
                            new PurchasesResponseListener() {
                                @Override
                                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                                    if (billingResult.getResponseCode() != 0) {
                                        Log.d(TAG, "onBillingSetupFinished: queried purchases, but no OK response code.");

                                    } else {
                                        Log.d(TAG, "onBillingSetupFinished: checking purchased items");
                                        boolean foundSubscriptionPurchase = false;
                                        for (int i = 0; i < list.size(); i++) {
                                            // A substring search on the raw purchase JSON; the
                                            // first match stops the loop.
                                            if (list.get(i).getOriginalJson().contains("weather_provider_forecastio_sub_months3".toLowerCase())) {
                                                Log.d(TAG, "onBillingSetupFinished: found purchase");
                                                foundSubscriptionPurchase = true;
                                                prefBoughtForecastIO = true;
                                                SharedPreferences.Editor editor = androidx.preference.PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                                                editor.putBoolean(PREFIX_BOUGHT_FORECASTIO, prefBoughtForecastIO);
                                                editor.apply();
                                                break;
                                            }
                                        }
                                        if (!foundSubscriptionPurchase) {
                                            Log.d(TAG, "onBillingSetupFinished: no purchases found...");
                                            prefBoughtForecastIO = false;
                                            SharedPreferences.Editor editor = androidx.preference.PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                                            editor.putBoolean(PREFIX_BOUGHT_FORECASTIO, prefBoughtForecastIO);
                                            editor.apply();
                                        }
                                    }
                                }
                            });

                }

                @Override
                public void onBillingServiceDisconnected() {
                    Log.d(TAG, "onBillingServiceDisconnected: disconnecting");
                }
            });

    }

    /**
     * isBig wins when both flags are set; when neither is set, the standard template id is used.
     */
    private void setDefaultSettingsWidgetId(boolean isBig, boolean isLongTerm) {
        if(isBig){
            defaultSettingsWidgetId = DEFAULT_SETTINGS_WIDGETID_5DAYWIDGET;
        } else if(isLongTerm){
            defaultSettingsWidgetId = DEFAULT_SETTINGS_WIDGETID_LONGTERMWIDGET;
        } else {
            defaultSettingsWidgetId = DEFAULT_SETTINGS_WIDGETID;
        }
    }


    /**
     * Connects the activity-scoped ConfigPreferencesViewModel, which any fragment using the same
     * activity as owner shares. Each observer copies one section into the fields that Save reads,
     * so edits made on other screens reach storage only through these fields. The observers are
     * bound to the view's lifecycle and are dropped with it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        model = new ViewModelProvider(requireActivity()).get(ConfigPreferencesViewModel.class);

        model.getUnitsData().observe(getViewLifecycleOwner(), data -> {
            prefUseMetrics = data.isPrefUseMetrics();
            prefUseMM = data.isPrefUseMM();
            prefUnitWind = data.getPrefUnitWind();
            prefUnitPressure = data.getPrefUnitPressure();
            prefHour24H = data.isPrefHour24H();
            prefDayFirstFormat = data.isPrefDayFirstFormat();
            // Max precipitation and max wind speed arrive through the units section and replace
            // the fallbacks loadPrefs derived from the unit settings.
            prefMaxPrecip = data.getPrefMaxPrecip();
            prefMaxWindspeed = data.getPrefMaxWindspeed();
            prefAutoScaleTemp = data.isPrefAutoScaleTemp();
            prefCustomMinTemp = data.getPrefCustomMinTemp();
            prefCustomMaxTemp = data.getPrefCustomMaxTemp();
        });

        model.getTitleData().observe(getViewLifecycleOwner(), data -> {
            prefTitlePrecipitation = data.isPrefTitlePrecipitation();
            prefTitlePrecipitationLT = data.isPrefTitlePrecipitationLT();
            prefTitleTemperature = data.isPrefTitleTemperature();
            prefFeelLikeTemperature = data.isPrefFeelLikeTemperature();
            prefTitlePressure = data.isPrefTitlePressure();
            prefTitleWind = data.isPrefTitleWind();
            prefTitleHumidity = data.isPrefTitleHumidity();
            prefUnitWindTitleInBft = data.isPrefUnitWindTitleInBft();
            prefTitleMoonPhase = data.isPrefTitleMoonPhase();
            prefTitleUVIndex = data.isPrefTitleUVIndex();
            prefShowSunriseSunsetInTitle = data.isPrefShowSunriseSunsetInTitle();
            prefShowModelRun = data.isPrefShowModelRun();
            prefShowLocationAltitude = data.isPrefShowLocationAltitude();
            prefShowLocation = data.isPrefShowLocation();
            prefShowWidgetType = data.isPrefShowWidgetType();
        });

        model.getDayNightData().observe(getViewLifecycleOwner(), data -> {
            prefDayNight = data.isPrefDayNight();
            prefHideCloudinessDuringNight = data.isHideCloudinessDuringNight();
            prefNightStrip = data.isPrefNightStrip();
            prefNightStripColor = data.getPrefNightStripColor();
            prefDayStrip = data.isPrefDayStrip();
            prefDayStripColor = data.getPrefDayStripColor();
        });

        model.getLineThicknessData().observe(getViewLifecycleOwner(), data -> {
            prefTempThickness = data.getPrefTempThickness();
            prefPressureThickness = data.getPrefPressureThickness();
            prefWinddirectionThickness  = data.getPrefWinddirectionThickness();
            prefWindspeedThickness = data.getPrefWindspeedThickness();
            prefHumidityThickness = data.getPrefHumidityThickness();
            prefTempBadgesSize = data.getPrefTempBadgesSize();
            prefTempLineStyle = data.getPrefTempLineStyle();
            prefPressureLineStyle = data.getPrefPressureLineStyle();
            prefWinddirectionLineStyle = data.getPrefWinddirectionLineStyle();
            prefWindspeedLineStyle = data.getPrefWindspeedLineStyle();
            prefHumidityLineStyle = data.getPrefHumidityLineStyle();
            prefTempLineStylePoint = data.getPrefTempLineStylePoint();
            prefPressureLineStylePoint = data.getPrefPressureLineStylePoint();
            prefWinddirectionLineStylePoint = data.getPrefWinddirectionLineStylePoint();
            prefWindspeedLineStylePoint = data.getPrefWindspeedLineStylePoint();
            prefHumidityLineStylePoint = data.getPrefHumidityLineStylePoint();
            prefTempBadges = data.isPrefTempBadges();
            prefTempBadgesNoDecimals = data.isPrefTempBadgesNoDecimals();
            prefTempBadgesColor = data.getPrefTempBadgesColor();
        });

        model.getWeatherSymbolData().observe(getViewLifecycleOwner(), data -> {
            prefShowGrayMoonIcons = data.isPrefShowGrayMoonIcons();
            prefShowWeatherIcons = data.isPrefShowWeatherIcons();
            prefWeatherIconTheme = data.getPrefWeatherIconTheme();
            prefWeatherIconScale = data.getPrefWeatherIconScale();
            prefWeatherIconsTemperature = data.isPrefWeatherIconsTemperature();
        });
        model.getAdvancedData().observe(getViewLifecycleOwner(), data -> {
            prefUpdateInterval = data.getPrefUpdateInterval();
            prefExpandMeteogram = data.isPrefExpandMeteogram();
            prefActivateClickZones = data.isPrefActivateClickZones();
            prefActivateForecastDetailClickZone = data.isPrefActivateForecastDetailClickZone();
            prefNotifyNew = data.isPrefNotifyNew();
            prefFixedWidth = data.getPrefFixedWidth();
            prefUseDefaultLocationAltitude = data.isPrefUseDefaultLocationAltitude();
            prefLocationAltitude = data.getPrefLocationAltitude();
            prefPortraitWidth = data.getPrefPortraitWidth();
            prefPortraitHeight = data.getPrefPortraitHeight();
            prefLandscapeWidth = data.getPrefLandscapeWidth();
            prefLandscapeHeight = data.getPrefLandscapeHeight();
            prefCustomRatio = data.getPrefCustomRatio();
            prefUseCustomRatio = data.isPrefUseCustomRatio();
            prefForcePortraitModeUpdate = data.isPrefForcePortraitModeUpdate();
        });
        // Registered after the title and advanced observers, so the data-source rules it applies
        // are not overwritten by their sections.
        model.getWeatherProviderData().observe(getViewLifecycleOwner(), data -> {
            // Update the UI based on the LiveData changes
            prefWeatherDataSource = data.getPrefWeatherDataSource();
            prefBoughtForecastIO = data.isPrefBoughtForecastIO();

            // The summary and the data-source rules are applied on every change, but only when the
            // provider entry exists in the loaded XML.
            Preference weatherProviderPreference = findPreference("chooseWeatherProvider");
            if (weatherProviderPreference != null) {
                weatherProviderPreference.setSummary(WeatherConstants.getDataSourceSummary(mContext,prefWeatherDataSource));
                changeEnabledPreferencesAndPreferencesOnDataSource(prefWeatherDataSource);
            }
        });
        // Seeding happens only for a widget without CONFIG_OK, and only once per fragment
        // instance. Example: for a new widget firstSetup stays true, so the model is seeded from
        // the loaded template. Reopening a saved widget reads true for CONFIG_OK, firstSetup
        // becomes false, and the model keeps whatever it already holds.
        firstSetup = !(androidx.preference.PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(PREFIX_CONFIGURED + appWidgetId, false)) && firstSetup;
        if(firstSetup) {
            seedViewModel();
            firstSetup = false;
        }
    }

    /**
     * Replaces the seven view-model sections with new objects built from the fields.
     */
    private void seedViewModel() {
        WeatherProviderViewModelData weatherProviderViewModelData = model.getWeatherProviderData().getValue();
        UnitsViewModelData unitsViewModelData = model.getUnitsData().getValue();
        TitleViewModelData titleViewModelData = model.getTitleData().getValue();
        DayNightModelData dayNightModelData = model.getDayNightData().getValue();
        LineThicknessViewModelData lineThicknessViewModelData = model.getLineThicknessData().getValue();
        WeatherSymbolViewModelData weatherSymbolViewModelData = model.getWeatherSymbolData().getValue();
        AdvancedViewModelData advancedViewModelData = model.getAdvancedData().getValue();

        // The provider section carries the purchase flag and the data source, built from the
        // fields.
        weatherProviderViewModelData = new WeatherProviderViewModelData(
                prefBoughtForecastIO,
                prefWeatherDataSource
        );
        model.setWeatherProviderData(weatherProviderViewModelData);

        // The units constructor is positional, with prefUnitPressure last; swapping two arguments
        // of the same type would still compile but would exchange those settings.
        unitsViewModelData = new UnitsViewModelData(
                prefUseMetrics,
                prefUseMM,
                prefUnitWind,
                prefHour24H,
                prefDayFirstFormat,
                prefMaxPrecip,
                prefMaxWindspeed,
                prefAutoScaleTemp,
                prefCustomMinTemp,
                prefCustomMaxTemp,
                prefUnitPressure
        );
        model.setUnitsData(unitsViewModelData);

        titleViewModelData = new TitleViewModelData();
        titleViewModelData.setPrefTitlePrecipitation(prefTitlePrecipitation);
        // The long-term precipitation title is passed only for long-term widgets; other widgets
        // keep TitleViewModelData's own value.
        if (isLongTerm) {
            titleViewModelData.setPrefTitlePrecipitationLT(prefTitlePrecipitationLT);
        }
        titleViewModelData.setPrefTitleTemperature(prefTitleTemperature);
        titleViewModelData.setPrefFeelLikeTemperature(prefFeelLikeTemperature);
        titleViewModelData.setPrefTitlePressure(prefTitlePressure);
        titleViewModelData.setPrefTitleWind(prefTitleWind);
        titleViewModelData.setPrefTitleHumidity(prefTitleHumidity);
        titleViewModelData.setPrefUnitWindTitleInBft(prefUnitWindTitleInBft);
        titleViewModelData.setPrefTitleMoonPhase(prefTitleMoonPhase);
        titleViewModelData.setPrefTitleUVIndex(prefTitleUVIndex);
        titleViewModelData.setPrefShowSunriseSunsetInTitle(prefShowSunriseSunsetInTitle);
        titleViewModelData.setPrefShowModelRun(prefShowModelRun);
        titleViewModelData.setPrefShowLocationAltitude(prefShowLocationAltitude);
        titleViewModelData.setPrefShowLocation(prefShowLocation);
        titleViewModelData.setPrefShowWidgetType(prefShowWidgetType);

        // The title section also receives the data source through setWeatherModel.
        titleViewModelData.setWeatherModel(prefWeatherDataSource);

        model.setTitleData(titleViewModelData);

        dayNightModelData = new DayNightModelData();
        dayNightModelData.setPrefDayNight(prefDayNight);
        dayNightModelData.setHideCloudinessDuringNight(prefHideCloudinessDuringNight);
        dayNightModelData.setPrefNightStrip(prefNightStrip);
        dayNightModelData.setPrefNightStripColor(prefNightStripColor);
        dayNightModelData.setPrefDayStrip(prefDayStrip);
        dayNightModelData.setPrefDayStripColor(prefDayStripColor);

        model.setDayNightData(dayNightModelData);

        lineThicknessViewModelData = new LineThicknessViewModelData();
        lineThicknessViewModelData.setPrefTempThickness(prefTempThickness);
        lineThicknessViewModelData.setPrefPressureThickness(prefPressureThickness);
        lineThicknessViewModelData.setPrefWinddirectionThickness(prefWinddirectionThickness);
        lineThicknessViewModelData.setPrefWindspeedThickness(prefWindspeedThickness);
        lineThicknessViewModelData.setPrefHumidityThickness(prefHumidityThickness);
        lineThicknessViewModelData.setPrefTempBadgesSize(prefTempBadgesSize);
        lineThicknessViewModelData.setPrefTempLineStyle(prefTempLineStyle);
        lineThicknessViewModelData.setPrefPressureLineStyle(prefPressureLineStyle);
        lineThicknessViewModelData.setPrefWinddirectionLineStyle(prefWinddirectionLineStyle);
        lineThicknessViewModelData.setPrefWindspeedLineStyle(prefWindspeedLineStyle);
        lineThicknessViewModelData.setPrefHumidityLineStyle(prefHumidityLineStyle);
        lineThicknessViewModelData.setPrefTempLineStylePoint(prefTempLineStylePoint);
        lineThicknessViewModelData.setPrefPressureLineStylePoint(prefPressureLineStylePoint);
        lineThicknessViewModelData.setPrefWinddirectionLineStylePoint(prefWinddirectionLineStylePoint);
        lineThicknessViewModelData.setPrefWindspeedLineStylePoint(prefWindspeedLineStylePoint);
        lineThicknessViewModelData.setPrefHumidityLineStylePoint(prefHumidityLineStylePoint);
        lineThicknessViewModelData.setPrefTempBadges(prefTempBadges);
        lineThicknessViewModelData.setPrefTempBadgesNoDecimals(prefTempBadgesNoDecimals);
        lineThicknessViewModelData.setPrefTempBadgesColor(prefTempBadgesColor);

        model.setLineThicknessData(lineThicknessViewModelData);

        weatherSymbolViewModelData = new WeatherSymbolViewModelData();
        weatherSymbolViewModelData.setPrefShowGrayMoonIcons(prefShowGrayMoonIcons);
        weatherSymbolViewModelData.setPrefShowWeatherIcons(prefShowWeatherIcons);
        weatherSymbolViewModelData.setPrefWeatherIconTheme(prefWeatherIconTheme);
        weatherSymbolViewModelData.setPrefWeatherIconScale(prefWeatherIconScale);
        weatherSymbolViewModelData.setPrefWeatherIconsTemperature(prefWeatherIconsTemperature);


        model.setWeatherSymbolData(weatherSymbolViewModelData);

        // The advanced section is built from the same set of fields that the advanced observer
        // copies back.
        advancedViewModelData = new AdvancedViewModelData();
        advancedViewModelData.setPrefUpdateInterval(prefUpdateInterval);
        advancedViewModelData.setPrefExpandMeteogram(prefExpandMeteogram);
        advancedViewModelData.setPrefActivateClickZones(prefActivateClickZones);
        advancedViewModelData.setPrefActivateForecastDetailClickZone(prefActivateForecastDetailClickZone);
        advancedViewModelData.setPrefNotifyNew(prefNotifyNew);
        advancedViewModelData.setPrefFixedWidth(prefFixedWidth);
        advancedViewModelData.setPrefUseDefaultLocationAltitude(prefUseDefaultLocationAltitude);
        advancedViewModelData.setPrefLocationAltitude(prefLocationAltitude);
        advancedViewModelData.setPrefPortraitWidth(prefPortraitWidth);
        advancedViewModelData.setPrefPortraitHeight(prefPortraitHeight);
        advancedViewModelData.setPrefLandscapeWidth(prefLandscapeWidth);
        advancedViewModelData.setPrefLandscapeHeight(prefLandscapeHeight);
        advancedViewModelData.setPrefCustomRatio(prefCustomRatio);
        advancedViewModelData.setPrefUseCustomRatio(prefUseCustomRatio);
        advancedViewModelData.setPrefForcePortraitModeUpdate(prefForcePortraitModeUpdate);

        model.setAdvancedData(advancedViewModelData);
    }
}
