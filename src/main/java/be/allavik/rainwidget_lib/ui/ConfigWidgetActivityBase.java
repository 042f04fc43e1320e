/*
 * Lets a user configure one app widget and saves the settings as flat SharedPreferences keys, each
 * made of a prefix plus the widget id. The constructor fixes the widget kind, onCreate inflates
 * the layout and the preference XML, and initPreferences loads the saved values (or the saved
 * defaults of that kind) into fields and wires preferences, dialogs, sub-activities and the two
 * buttons to those fields. Sub-activities get groups of fields as extras and return them through
 * onActivityResult, keyed by request code. Location search runs on an AsyncTask. Storage is
 * written only by the confirm button and the save-as-default entry.
 */
package be.allavik.rainwidget_lib.ui;

import android.Manifest;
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
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import be.allavik.location.service.geonames.GeonamesLocationWebService;
import be.allavik.rainwidget_lib.R;
import be.allavik.rainwidget_lib.WeatherWidgetProviderTemp;
import be.allavik.rainwidget_lib.WeatherWidgetProviderTempBig;
import be.allavik.rainwidget_lib.WeatherWidgetProviderTempLongTerm;
import be.allavik.rainwidget_lib.ui.util.WeatherConstants;
import be.allavik.weather.business.WindObservation;
import be.allavik.weather.business.geonames.GeonamesLocation;
import be.allavik.weather.service.yr.YRUrlAPI;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.margaritov.preference.colorpicker.ColorPickerPreference;

/**
 * Base of the concrete configuration screens. The only constructor takes the widget kind and the
 * preference XML id, so each subclass fixes these before onCreate runs. The many pref* fields
 * below are the working copy that every listener and dialog edits. They are kept in memory so that
 * cancelling leaves the stored settings untouched.
 */
public class ConfigWidgetActivityBase extends AppCompatPreferenceActivity {

    private static final String TAG = "ConfigWidget";

    // Keys that used as prefix to store and retrieve sharedpreferences
    public static final String PREFIX_LOCATION_PREF = "LOC";
    /**
     * Every key is built as prefix plus id. For example, PREFIX_LOCATION_LAT with widget id 42
     * gives "LAT42", and with the short-term defaults slot gives "LAT99999". The same prefix
     * therefore serves both real widgets and the three defaults slots.
     */
    public static final String PREFIX_LOCATION_LAT = "LAT";
    public static final String PREFIX_LOCATION_LON = "LON";
    public static final String PREFIX_LOCATION_DESCRIPTION_PREF = "LOCDESCR";
    public static final String PREFIX_LOCATION_TITLE_DESCRIPTION_PREF = "LOCTITLEDESCR";
    public static final String PREFIX_LOCATION_TIMEZONE = "TZ";
    public static final String PREFIX_TIMEZONE_ID = "TIMEZONE_ID";
    public static final String PREFIX_SHOW_HUMIDITY = "HUMIDITY";
    public static final String PREFIX_TEXT_COL = "TXCOL";
    public static final String PREFIX_WINDSPEED_COL = "WINDSPEEDCOL";
    public static final String PREFIX_PRECIP_COL = "PRECIPCOL";
    public static final String PREFIX_BACKGROUND_COL = "BGCOL";
    public static final String PREFIX_HEADING_COL = "HDCOL";
    public static final String PREFIX_PRESSURE_COL = "PRESSURECOL";
    public static final String PREFIX_HUMIDITY_COL = "HUMIDITYCOL";
    /**
     * Written as true both by the confirm handler for the widget and by saveAsDefaultPrefs for the
     * defaults slot. A widget loaded from saved defaults therefore also reads it as true.
     */
    public static final String PREFIX_CONFIGURED = "CONFIG_OK";
    public static final String PREFIX_USE_CURRENT_LOCATION = "USECURRENTLOC";
    public static final String PREFIX_SHOW_BORDER = "BORDER";
    public static final String PREFIX_SHOW_MODELRUN = "SHOWMODEL";
    public static final String PREFIX_USE_METRICS = "USE_METR";
    public static final String PREFIX_AUTO_SCALE_TEMP = "AUTO_SCALE_TEMP";
    public static final String PREFIX_CUSTOM_MIN_TEMP = "CUSTOM_MIN_TEMP";
    public static final String PREFIX_CUSTOM_MAX_TEMP = "CUSTOM_MAX_TEMP";
    public static final String PREFIX_UNIT_USEMM = "UNITMM";
    public static final String PREFIX_UNIT_WIND = "UNITWIND";
    public static final String PREFIX_WIND_SPEED_UNIT = "WINDSPEEDUNIT";
    public static final String PREFIX_PRESSURE_UNIT = "PRESSUREUNIT";
    public static final String PREFIX_TITLE_WIND_BFT = "UNITTITLEWINDBFT";
    public static final String PREFIX_PORTRAIT_WIDTH = "DIM_PORTRAIT_WIDTH";
    public static final String PREFIX_PORTRAIT_HEIGHT = "DIM_PORTRAIT_HEIGHT";
    public static final String PREFIX_LANDSCAPE_WIDTH = "DIM_LANDSCAPE_WIDTH";
    public static final String PREFIX_LANDSCAPE_HEIGHT = "DIM_LANDSCAPE_HEIGHT";
    public static final String PREFIX_SCALING_CUSTOMRATIO = "DIM_CUSTOMRATIO";
    public static final String PREFIX_SCALING_USECUSTOMRATIO = "USECUSTOMRATIO";
    public static final String PREFIX_SCALING_USEDEFAULTSCALING = "USEDEFAULTSCALING";
    public static final String PREFIX_TITLE_PRECIPITATION = "TITLE_PRECIPITATION";
    public static final String PREFIX_TITLE_PRECIPITATION_LT = "TITLE_PRECIPITATION_LT";
    public static final String PREFIX_TITLE_CURRENT_TEMPERATURE = "TITLE_TEMPERATURE";
    public static final String PREFIX_FEEL_LIKE_TEMP = "FEELLIKE_TEMP";
    public static final String PREFIX_TITLE_CURRENT_PRESSURE = "TITLE_PRESSURE";
    public static final String PREFIX_TITLE_CURRENT_WIND = "TITLE_WIND";
    public static final String PREFIX_TITLE_CURRENT_HUMIDITY = "TITLE_HUMIDITY";
    /**
     * The confirm handler writes this per widget, but saveAsDefaultPrefs does not. A new widget
     * loaded from a defaults slot therefore gets data source 0 from the loadPrefs fallback.
     */
    public static final String PREFIX_WEATHER_DATA_SOURCE = "DATASOURCE";
    /**
     * Its fallback is 0. changeEnabledPreferencesAndPreferencesOnDataSource raises 0 to 1 in
     * memory when the data source is 1, and the confirm handler then stores the raised value.
     */
    public static final String PREFIX_UPDATE_INTERVAL = "UPDATEINTERVAL";
    /**
     * Only the confirm handler writes this key, with a fixed 1900 date; neither load path reads it
     * here.
     */
    public static final String PREFIX_UPDATE_TIME = "UPDATETIME";
    /**
     * Used without a widget id suffix, so one stored flag is shared by all widgets and by the
     * defaults. The provider chooser can change it through request code 5, and each confirm writes
     * it back.
     */
    public static final String PREFIX_BOUGHT_FORECASTIO = "BOUGHT_FORECASTIO";
    public static final String PREFIX_TITLE_MOONPHASE = "TITLE_MOON_PHASE";
    public static final String PREFIX_TITLE_UVINDEX = "TITLE_UVINDEX";
    public static final String PREFIX_DAYNUMBER = "DAYNUMBER";
    public static final String PREFIX_DAYFORMAT = "DAYFORMAT";
    public static final String PREFIX_HOUR24H = "HOUR24H";
    public static final String PREFIX_EXPANDMETEOGRAM = "EXPANDMETEOGRAM";
    public static final String PREFIX_ACTIVATE_CLICKZONES = "ACTIVATECLICKZONES";
    public static final String PREFIX_ACTIVATE_FORECAST_DETAIL_CLICKZONE = "ACTIVATEFORECASTDETAILCLICKZONE";
    public static final String PREFIX_NOTIFYNEW = "NOTIFYNEW";
    public static final String PREFIX_WEATHERICONSTEMPERATURE = "WEATHERICONSTEMP";
    public static final String PREFIX_SHOWGRID = "SHOWGRID";
    public static final String PREFIX_CLOUDINESS = "SHOWCLOUDS";
    public static final String PREFIX_CLOUDINESS_COL = "CLOUDINESSCOL";
    public static final String PREFIX_FIXEDWIDTH = "FIXEDWIDTH";
    public static final String PREFIX_DAYNIGHT = "DAYNIGHT";
    public static final String PREFIX_NIGHTSTRIP = "NIGHTSTRIP";
    public static final String PREFIX_NIGHTCOLOR = "NIGHTCOLOR";
    public static final String PREFIX_DAYSTRIP = "DAYSTRIP";
    public static final String PREFIX_DAYCOLOR = "DAYCOLOR";
    /**
     * Read and written only with defaultSettingsWidgetId as the suffix, never with a real widget
     * id. A value of 0 means no defaults have been saved yet for that widget kind.
     */
    public static final String PREFIX_DEFAULTSETTINGS_TIME = "DEFAULTSETTINGSTIME";
    public static final String PREFIX_TEMP_THICKNESS = "TEMP_THICKNESSV2";
    public static final String PREFIX_PRESSURE_THICKNESS = "PRESSURE_THICKNESSV2";
    public static final String PREFIX_HUMIDITY_THICKNESS = "HUMIDITY_THICKNESSV2";
    public static final String PREFIX_TEMP_LINE_STYLE = "TEMP_LINE_STYLE";
    public static final String PREFIX_PRESSURE_LINE_STYLE = "PRESSURE_LINE_STYLE";
    public static final String PREFIX_HUMIDITY_LINE_STYLE = "HUMIDITY_LINE_STYLE";
    public static final String PREFIX_TEMP_LINE_STYLE_POINT = "TEMP_LINE_STYLE_POINT";
    public static final String PREFIX_PRESSURE_LINE_STYLE_POINT = "PRESSURE_LINE_STYLE_POINT";
    public static final String PREFIX_HUMIDITY_LINE_STYLE_POINT = "HUMIDITY_LINE_STYLE_POINT";
    public static final String PREFIX_TEMP_BADGES = "TEMP_BADGES";
    public static final String PREFIX_TEMP_BADGES_COLOR = "TEMP_BADGES_COLOR";
    public static final String PREFIX_TEMP_BADGES_SIZE = "TEMP_BADGES_SIZEV2";
    public static final String PREFIX_MAX_PRECIP = "MAX_PRECIP";
    public static final String PREFIX_MAX_WINDSPEED = "MAX_WINDSPEED";
    public static final String PREFIX_SUNRISE_SUNSET_TITLE = "SUN_TITLE";
    public static final String PREFIX_TEMP_BADGES_NO_DECIMALS = "TEMP_BADGES_NO_DECIMALS";
    public static final String PREFIX_SHOW_GRAY_MOON_ICONS = "SHOW_GRAY_MOON_ICONS";
    public static final String PREFIX_WEATHER_ICON_THEME = "WEATHER_ICON_THEME";
    public static final String PREFIX_WEATHER_ICON_SCALE = "WEATHER_ICON_SCALEV2";
    public static final String PREFIX_FORCEPORTRAITMODEUPDATE = "PORTRAIT_MODE";
    public static final String PREFIX_USE_DEFAULT_LOCATION_ALT = "DEFAULT_LOC_ALT";
    public static final String PREFIX_SHOW_LOCATION_ALT = "LOCATION_ALT";
    public static final String PREFIX_LOCATION_ALT = "LOC_ALT";
    public static final String PREFIX_SHOW_WINDSPEED = "WINDSPEED";
    public static final String PREFIX_SHOW_WINDDIRECTIONS = "WINDDIRECTIONS";
    public static final String PREFIX_SHOW_PRESSURE = "PRESSURE";
    public static final String PREFIX_SHOW_WINDVANE = "WINDVANE";
    public static final String PREFIX_NUMBER_OF_PRECIP = "NBRPRECIP";
    public static final String PREFIX_WEATHER_SYMBOLS_PREF = "WEATHERSYBMOLS";
    public static final String PREFIX_WINDDIRECTION_THICKNESS = "WINDDIRECTION_THICKNESSV2";
    public static final String PREFIX_WINDSPEED_THICKNESS = "WINDSPEED_THICKNESSV2";
    public static final String PREFIX_WINDDIRECTION_LINE_STYLE = "WINDDIRECTION_LINE_STYLE";
    public static final String PREFIX_WINDSPEED_LINE_STYLE = "WINDSPEED_LINE_STYLE";
    public static final String PREFIX_WINDDIRECTION_LINE_STYLE_POINT = "WINDDIRECTION_LINE_STYLE_POINT";
    public static final String PREFIX_WINDSPEED_LINE_STYLE_POINT = "WINDSPEED_LINE_STYLE_POINT";
    /**
     * Stored without a widget id suffix. Each confirm overwrites the single stored pair with the
     * current size of the default display.
     */
    public static final String PREFIX_WINDOW_WIDTH = "WINDOW_WIDTH";
    public static final String PREFIX_WINDOW_HEIGHT = "WINDOW_HEIGHT";

    // Cloudiness options
    public static final short NO_CLOUDINESS = 0;
    public static final short CLOUDINESS_CLOUDS = 1;
    public static final short CLOUDINESS_CLEAR = 2;

    /**
     * Stored under PREFIX_FIXEDWIDTH. WIDGET_NO_FIXED_WIDTH is the fallback both in loadPrefs and
     * when reading the advanced sub-activity's result.
     */
    public static final short WIDGET_NO_FIXED_WIDTH = 0;
    public static final short WIDGET_FIXED_WIDTH_320DP = 1;

    /**
     * Passed to requestPermissions by the confirm handler and matched in
     * onRequestPermissionsResult. No other request code is handled there.
     */
    public static final int REQUEST_CODE_PERMISSION_LOCATION = 1000;

    /**
     * Opened by the donate preference through ACTION_VIEW. On a device with no app that handles
     * this URI, startActivity throws ActivityNotFoundException, and that handler catches it.
     */
    private static final String MARKET_URL_DONATE_VERSION = "market://details?id=be.allavik.rainwidget.donate";
    /**
     * One slot per widget kind. setDefaultSettingsWidgetId picks one, and it replaces the widget
     * id as the key suffix for saved defaults, so the defaults of the three kinds never share
     * keys.
     */
    private static final int DEFAULT_SETTINGS_WIDGETID = 99999;
    private static final int DEFAULT_SETTINGS_WIDGETID_5DAYWIDGET = 99998;
    private static final int DEFAULT_SETTINGS_WIDGETID_LONGTERMWIDGET = 99997;

    /**
     * Set once, in the constructor. It selects the defaults slot and the provider class that
     * receives the update broadcast, and it is sent to the advanced sub-activity. Where both flags
     * are true, isBig wins in both places.
     */
    private boolean isBig;
    /**
     * Resource id of the preference XML added in onCreate. The XML must define every key that
     * initPreferences dereferences without a null check, such as "location", "showBorder",
     * "showPressure", "useCurrentLocation" and most colour pickers.
     */
    private int preferencesXmlId;
    /**
     * Taken from the launching intent in initPreferences. It is INVALID_APPWIDGET_ID when the
     * extra is missing, and then loadPrefs reads nothing and every pref* field keeps its Java
     * default.
     */
    private int appWidgetId;
    private int defaultSettingsWidgetId;
    /**
     * Final and set only in the constructor. It decides between the long-term and the plain title
     * sub-activity, the three-day factor for the precipitation maximum, and the provider class.
     */
    private final boolean isLongTerm;

    /**
     * Working copy of one widget's settings. loadPrefs fills these fields; preference listeners,
     * the location dialogs and onActivityResult change them; only the confirm handler and
     * saveAsDefaultPrefs write them to storage.
     */
    private String prefYRLocationString;
    private String prefLocationDescription;
    private String prefLocationTitleDescription;
    private int prefPrecipColor;
    private int prefBackgroundColor;
    private int prefTextColor;
    private int prefHeadingColor;
    private int prefWindSpeedColor;
    private int prefPressureColor;
    private int prefHumidityColor;
    private int prefCloudinessColor;
    private float prefLatitudeLocation;
    private float prefLongitudeLocation;
    /**
     * Stored under PREFIX_NUMBER_OF_PRECIP. At save time the value comes from the optional
     * "show48Hours" checkbox rather than from this field, with false when that checkbox is absent.
     */
    private boolean prefShow48Hours;
    private boolean prefUseCurrentLocation;
    private boolean prefConfigured;
    private boolean prefShowBorder;
    private boolean prefShowModelRun;
    private boolean prefShowPressure;
    private boolean prefShowHumidity;
    private boolean prefShowWindSpeed;
    private boolean prefShowWindDirections;
    private boolean prefShowWindVane;
    private boolean prefUseMM;
    private int prefUnitWind;
    private boolean prefUnitWindTitleInBft;
    private boolean prefUseMetrics;
    private boolean prefAutoScaleTemp;
    private int prefCustomMinTemp;
    private int prefCustomMaxTemp;
    private boolean prefTitleTemperature;
    private boolean prefFeelLikeTemperature;
    private boolean prefTitlePrecipitation;
    private boolean prefTitlePrecipitationLT;
    private boolean prefTitlePressure;
    private boolean prefTitleWind;
    private boolean prefTitleHumidity;
    private boolean prefTitleMoonPhase;
    private boolean prefTitleUVIndex;
    private float prefUTCOffset;
    private int prefUpdateInterval;
    /**
     * Millisecond time of the last save-as-default for this widget kind, or 0 when there is none.
     * Both summaries of the save entry are built from it.
     */
    private long defaultSettingsTime;
    private int prefWeatherDataSource;
    private boolean prefBoughtForecastIO;
    private boolean prefNotifyNew;
    private boolean prefDayNumber;
    private boolean prefDayFirstFormat;
    private boolean prefHour24H;
    private boolean prefExpandMeteogram;
    private boolean prefActivateClickZones;
    private boolean prefActivateForecastDetailClickZone;
    private boolean prefWeatherIconsTemperature;
    private boolean prefShowGrid;
    /**
     * Meant to hold NO_CLOUDINESS, CLOUDINESS_CLOUDS or CLOUDINESS_CLEAR. The list handler assigns
     * whatever integer the chosen entry value parses to.
     */
    private int prefShowCloudiness;

    /**
     * Grid cell counts per orientation and the custom ratio. Only the advanced sub-activity
     * (request code 4) edits them; they are stored as they come back.
     */
    private int prefPortraitWidth;
    private int prefPortraitHeight;
    private int prefLandscapeWidth;
    private int prefLandscapeHeight;
    private boolean prefUseCustomRatio;
    private float prefCustomRatio;
    private boolean prefForcePortraitModeUpdate;

    private int prefFixedWidth;

    private boolean prefDayNight;
    private boolean prefNightStrip;
    private int prefNightStripColor;
    private boolean prefDayStrip;
    private int prefDayStripColor;

    /**
     * Line widths for the meteogram curves, edited through request code 6. Each one falls back to
     * 0.25 both on load and when read from the result.
     */
    private float prefTempThickness;
    private String prefTimeZoneId;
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

    private boolean prefTempBadges;
    private float prefTempBadgesSize;
    private int prefTempBadgesColor;
    private boolean prefTempBadgesNoDecimals;

    /**
     * Kept as a double in memory because the units sub-activity returns it with getDoubleExtra. It
     * is narrowed to float on every write, since SharedPreferences stores floats.
     */
    private double prefMaxPrecip;
    private int prefMaxWindspeed;

    private boolean prefShowSunriseSunsetInTitle;

    private boolean prefShowGrayMoonIcons;

    private int prefWeatherIconTheme;
    private float prefWeatherIconScale;

    private boolean prefUseDefaultLocationAltitude;
    private int prefLocationAltitude;
    private boolean prefShowLocationAltitude;

    /**
     * Stored under PREFIX_WEATHER_SYMBOLS_PREF and edited through request code 7. It defaults to
     * true both on load and when read from the result.
     */
    private boolean prefShowWeatherIcons;

    /**
     * Filled only when the confirm button is pressed, from the default display, and then stored
     * under keys without a widget id.
     */
    private int windowWidth;
    private int windowHeight;


    /**
     * Reads every setting from the default SharedPreferences, using the given suffix. That suffix
     * is the widget id or a defaults slot, as chosen by loadPrefs(). Some fallbacks depend on
     * fields read earlier in this method, so moving a read can change the defaults a new widget
     * gets.
     */
    private void loadPrefs(int appWidgetIdPar) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // saveAsDefaultPrefs never writes the location, coordinate or timezone keys. Loading from
        // a defaults slot therefore gives the fallbacks: an empty location string, the
        // settings_nolocation text, an empty title and the fixed coordinates below.
        prefYRLocationString = prefs.getString(PREFIX_LOCATION_PREF + appWidgetIdPar, "");
        prefLocationDescription = prefs.getString(PREFIX_LOCATION_DESCRIPTION_PREF + appWidgetIdPar, getString(R.string.settings_nolocation));
        prefLocationTitleDescription = prefs.getString(PREFIX_LOCATION_TITLE_DESCRIPTION_PREF + appWidgetIdPar, "");
        prefShow48Hours = prefs.getBoolean(PREFIX_NUMBER_OF_PRECIP + appWidgetIdPar, false);
        prefShowWeatherIcons = prefs.getBoolean(PREFIX_WEATHER_SYMBOLS_PREF + appWidgetIdPar, true);
        prefLatitudeLocation = prefs.getFloat(PREFIX_LOCATION_LAT + appWidgetIdPar, 50.855595F);
        prefLongitudeLocation = prefs.getFloat(PREFIX_LOCATION_LON + appWidgetIdPar, 4.351908F);
        // The UTC offset and timezone id are written only by the confirm handler, from values set
        // when a search result is picked. A widget never given a location keeps 0 and "".
        prefUTCOffset = prefs.getFloat(PREFIX_LOCATION_TIMEZONE + appWidgetIdPar, 0f);
        prefTimeZoneId = prefs.getString(PREFIX_TIMEZONE_ID + appWidgetIdPar, "");

        Resources resources = this.getResources();
        // Colours are int values. Each fallback is an integer resource, so the stored value wins
        // whenever one exists for this suffix.
        prefPrecipColor = prefs.getInt(PREFIX_PRECIP_COL + appWidgetIdPar, resources.getInteger(R.integer.COLOR_PRECIP_DEFAULT));
        prefBackgroundColor = prefs.getInt(PREFIX_BACKGROUND_COL + appWidgetIdPar, resources.getInteger(R.integer.COLOR_BACKGROUND_DEFAULT));
        prefTextColor = prefs.getInt(PREFIX_TEXT_COL + appWidgetIdPar, resources.getInteger(R.integer.COLOR_TEXT_DEFAULT));
        // The fallback is the precipitation colour read two lines above, so this read must stay
        // after it. With neither key stored, the wind speed and precipitation colours start out
        // equal.
        prefWindSpeedColor = prefs.getInt(PREFIX_WINDSPEED_COL + appWidgetIdPar, prefPrecipColor);
        prefHeadingColor = prefs.getInt(PREFIX_HEADING_COL + appWidgetIdPar, resources.getInteger(R.integer.COLOR_HEADING_DEFAULT));
        prefPressureColor = prefs.getInt(PREFIX_PRESSURE_COL + appWidgetIdPar, resources.getInteger(R.integer.COLOR_PRESSURE_DEFAULT));
        prefHumidityColor = prefs.getInt(PREFIX_HUMIDITY_COL + appWidgetIdPar, resources.getInteger(R.integer.COLOR_HUMIDITY_DEFAULT));
        // The fallback here is the clear-sky colour. restoreDefaultColorPrefs and the style dialog
        // instead choose by prefShowCloudiness.
        prefCloudinessColor = prefs.getInt(PREFIX_CLOUDINESS_COL + appWidgetIdPar, resources.getInteger(R.integer.COLOR_CLOUDINESS_CLEAR));

        prefUseCurrentLocation = prefs.getBoolean(PREFIX_USE_CURRENT_LOCATION + appWidgetIdPar, false);
        prefConfigured = prefs.getBoolean(PREFIX_CONFIGURED + appWidgetIdPar, false);
        prefShowBorder = prefs.getBoolean(PREFIX_SHOW_BORDER + appWidgetIdPar, false);
        prefShowModelRun = prefs.getBoolean(PREFIX_SHOW_MODELRUN + appWidgetIdPar, false);
        prefShowPressure = prefs.getBoolean(PREFIX_SHOW_PRESSURE + appWidgetIdPar, false);
        prefShowHumidity = prefs.getBoolean(PREFIX_SHOW_HUMIDITY + appWidgetIdPar, false);
        prefShowWindDirections = prefs.getBoolean(PREFIX_SHOW_WINDDIRECTIONS + appWidgetIdPar, false);
        prefShowWindSpeed = prefs.getBoolean(PREFIX_SHOW_WINDSPEED + appWidgetIdPar, false);
        prefShowWindVane = prefs.getBoolean(PREFIX_SHOW_WINDVANE + appWidgetIdPar, false);
        prefShowLocationAltitude = prefs.getBoolean(PREFIX_SHOW_LOCATION_ALT + appWidgetIdPar, false);
        prefUseDefaultLocationAltitude = prefs.getBoolean(PREFIX_USE_DEFAULT_LOCATION_ALT + appWidgetIdPar, true);
        // Altitude falls back to -1, paired with "use default altitude" falling back to true. The
        // advanced sub-activity receives both and returns them under request code 4.
        prefLocationAltitude = prefs.getInt(PREFIX_LOCATION_ALT + appWidgetIdPar, -1);
        prefUseMetrics = prefs.getBoolean(PREFIX_USE_METRICS + appWidgetIdPar, true);
        prefAutoScaleTemp = prefs.getBoolean(PREFIX_AUTO_SCALE_TEMP + appWidgetIdPar, true);
        prefCustomMinTemp = prefs.getInt(PREFIX_CUSTOM_MIN_TEMP + appWidgetIdPar, 0);
        prefCustomMaxTemp = prefs.getInt(PREFIX_CUSTOM_MAX_TEMP + appWidgetIdPar, 28);
        prefUseMM = prefs.getBoolean(PREFIX_UNIT_USEMM + appWidgetIdPar, true);
        // The wind speed unit index must be read before the wind maximum near the end of this
        // method, because that fallback is converted into this unit.
        prefUnitWind = prefs.getInt(PREFIX_WIND_SPEED_UNIT + appWidgetIdPar, 0);
        prefUnitWindTitleInBft = prefs.getBoolean(PREFIX_TITLE_WIND_BFT + appWidgetIdPar, false);
        prefTitleMoonPhase = prefs.getBoolean(PREFIX_TITLE_MOONPHASE + appWidgetIdPar, false);
        prefTitleUVIndex = prefs.getBoolean(PREFIX_TITLE_UVINDEX + appWidgetIdPar, false);
        // With nothing stored, both orientations default to 4 by 1 cells, with a custom ratio of
        // 3.5 that is not in use.
        prefPortraitWidth = prefs.getInt(PREFIX_PORTRAIT_WIDTH + appWidgetIdPar, 4);
        prefPortraitHeight =  prefs.getInt(PREFIX_PORTRAIT_HEIGHT + appWidgetIdPar, 1);
        prefLandscapeWidth = prefs.getInt(PREFIX_LANDSCAPE_WIDTH + appWidgetIdPar, 4);
        prefLandscapeHeight =  prefs.getInt(PREFIX_LANDSCAPE_HEIGHT + appWidgetIdPar, 1);
        prefCustomRatio = prefs.getFloat(PREFIX_SCALING_CUSTOMRATIO + appWidgetIdPar, (float) 3.5);
        prefUseCustomRatio =  prefs.getBoolean(PREFIX_SCALING_USECUSTOMRATIO + appWidgetIdPar, false);
        prefForcePortraitModeUpdate = prefs.getBoolean(PREFIX_FORCEPORTRAITMODEUPDATE + appWidgetIdPar, false);
        // Interval 0 and data source 0 are the fallbacks. For source 1, the data-source rule
        // called right after loading turns interval 0 into 1.
        prefUpdateInterval = prefs.getInt(PREFIX_UPDATE_INTERVAL + appWidgetIdPar, 0);
        prefWeatherDataSource = prefs.getInt(PREFIX_WEATHER_DATA_SOURCE + appWidgetIdPar, 0);

        prefTitlePrecipitation = prefs.getBoolean(PREFIX_TITLE_PRECIPITATION + appWidgetIdPar, true);
        prefTitlePrecipitationLT = prefs.getBoolean(PREFIX_TITLE_PRECIPITATION_LT + appWidgetIdPar, true);
        prefTitleTemperature = prefs.getBoolean(PREFIX_TITLE_CURRENT_TEMPERATURE + appWidgetIdPar, false);
        prefFeelLikeTemperature = prefs.getBoolean(PREFIX_FEEL_LIKE_TEMP + appWidgetIdPar, false);
        prefTitlePressure = prefs.getBoolean(PREFIX_TITLE_CURRENT_PRESSURE + appWidgetIdPar, false);
        prefTitleWind = prefs.getBoolean(PREFIX_TITLE_CURRENT_WIND + appWidgetIdPar, false);
        prefTitleHumidity = prefs.getBoolean(PREFIX_TITLE_CURRENT_HUMIDITY + appWidgetIdPar, false);

        prefDayNumber = prefs.getBoolean(PREFIX_DAYNUMBER + appWidgetIdPar, true);
        prefHour24H = prefs.getBoolean(PREFIX_HOUR24H + appWidgetIdPar, true);
        prefDayFirstFormat = prefs.getBoolean(PREFIX_DAYFORMAT + appWidgetIdPar, true);
        prefExpandMeteogram = prefs.getBoolean(PREFIX_EXPANDMETEOGRAM + appWidgetIdPar, false);
        prefActivateClickZones = prefs.getBoolean(PREFIX_ACTIVATE_CLICKZONES + appWidgetIdPar, false);
        prefActivateForecastDetailClickZone = prefs.getBoolean(PREFIX_ACTIVATE_FORECAST_DETAIL_CLICKZONE + appWidgetIdPar, false);
        prefNotifyNew = prefs.getBoolean(PREFIX_NOTIFYNEW + appWidgetIdPar, false);
        prefShowGrid = prefs.getBoolean(PREFIX_SHOWGRID + appWidgetIdPar, true);
        prefWeatherIconsTemperature = prefs.getBoolean(PREFIX_WEATHERICONSTEMPERATURE + appWidgetIdPar, false);
        prefShowCloudiness = prefs.getInt(PREFIX_CLOUDINESS + appWidgetIdPar, NO_CLOUDINESS);
        prefFixedWidth = prefs.getInt(PREFIX_FIXEDWIDTH + appWidgetIdPar, WIDGET_NO_FIXED_WIDTH);

        prefDayNight = prefs.getBoolean(PREFIX_DAYNIGHT + appWidgetIdPar, false);
        prefNightStrip = prefs.getBoolean(PREFIX_NIGHTSTRIP + appWidgetIdPar, false);
        prefNightStripColor = prefs.getInt(PREFIX_NIGHTCOLOR + appWidgetIdPar, resources.getInteger(R.integer.COLOR_NIGHT_DEFAULT));
        prefDayStrip = prefs.getBoolean(PREFIX_DAYSTRIP + appWidgetIdPar, false);
        prefDayStripColor = prefs.getInt(PREFIX_DAYCOLOR + appWidgetIdPar, resources.getInteger(R.integer.COLOR_DAY_DEFAULT));

        // Always uses defaultSettingsWidgetId, whatever suffix was passed in. The save entry's
        // summary therefore reflects this widget kind's saved defaults even when the widget's own
        // keys are loaded.
        defaultSettingsTime = prefs.getLong(PREFIX_DEFAULTSETTINGS_TIME + defaultSettingsWidgetId, 0);

        // Has no suffix: the same global flag is read whichever suffix is loaded.
        prefBoughtForecastIO = prefs.getBoolean(PREFIX_BOUGHT_FORECASTIO, false);

        prefTempThickness = prefs.getFloat(PREFIX_TEMP_THICKNESS + appWidgetIdPar, 0.25F);
        prefPressureThickness = prefs.getFloat(PREFIX_PRESSURE_THICKNESS + appWidgetIdPar, 0.25F);
        prefWinddirectionThickness = prefs.getFloat(PREFIX_WINDDIRECTION_THICKNESS + appWidgetIdPar, 0.25F);
        prefWindspeedThickness = prefs.getFloat(PREFIX_WINDSPEED_THICKNESS + appWidgetIdPar, 0.25F);
        prefHumidityThickness = prefs.getFloat(PREFIX_HUMIDITY_THICKNESS + appWidgetIdPar, 0.25F);

        // Line style fallbacks are 10, except wind direction at 30. The request code 6 reader in
        // onActivityResult uses the same numbers, so a change here should be made there too.
        prefTempLineStyle = prefs.getInt(PREFIX_TEMP_LINE_STYLE + appWidgetIdPar, 10);
        prefPressureLineStyle = prefs.getInt(PREFIX_PRESSURE_LINE_STYLE + appWidgetIdPar, 10);
        prefWinddirectionLineStyle = prefs.getInt(PREFIX_WINDDIRECTION_LINE_STYLE + appWidgetIdPar, 30);
        prefWindspeedLineStyle = prefs.getInt(PREFIX_WINDSPEED_LINE_STYLE + appWidgetIdPar, 10);
        prefHumidityLineStyle = prefs.getInt(PREFIX_HUMIDITY_LINE_STYLE + appWidgetIdPar, 10);

        prefTempLineStylePoint = prefs.getInt(PREFIX_TEMP_LINE_STYLE_POINT + appWidgetIdPar, 0);
        prefPressureLineStylePoint = prefs.getInt(PREFIX_PRESSURE_LINE_STYLE_POINT + appWidgetIdPar, 0);
        prefWinddirectionLineStylePoint = prefs.getInt(PREFIX_WINDDIRECTION_LINE_STYLE_POINT + appWidgetIdPar, 0);
        prefWindspeedLineStylePoint = prefs.getInt(PREFIX_WINDSPEED_LINE_STYLE_POINT + appWidgetIdPar, 0);
        prefHumidityLineStylePoint = prefs.getInt(PREFIX_HUMIDITY_LINE_STYLE_POINT + appWidgetIdPar, 0);

        prefTempBadges = prefs.getBoolean(PREFIX_TEMP_BADGES + appWidgetIdPar, false);
        prefTempBadgesNoDecimals = prefs.getBoolean(PREFIX_TEMP_BADGES_NO_DECIMALS + appWidgetIdPar, false);
        prefTempBadgesColor = prefs.getInt(PREFIX_TEMP_BADGES_COLOR + appWidgetIdPar, 0);
        prefTempBadgesSize = prefs.getFloat(PREFIX_TEMP_BADGES_SIZE + appWidgetIdPar, 0.25F);

        prefShowSunriseSunsetInTitle = prefs.getBoolean(PREFIX_SUNRISE_SUNSET_TITLE + appWidgetIdPar, false);

        // The precipitation maximum defaults to the resource defaultMaxPrecipitation times the day
        // count (3 for long-term, else 1), and is scaled by 0.0394 when prefUseMM is false. With a
        // resource value of 10: short-term in mm gives 10, long-term in mm gives 30, and long-term
        // otherwise gives 30 × 0.0394 ≈ 1.18. prefUseMM must therefore be read earlier in this
        // method.
        int maxDays = 1;
        if (isLongTerm) {
            maxDays = 3;
        }
        prefMaxPrecip = prefs.getFloat(PREFIX_MAX_PRECIP + appWidgetIdPar, maxDays * (prefUseMM ?
                (float) getResources().getInteger(R.integer.defaultMaxPrecipitation) :
                (float) (getResources().getInteger(R.integer.defaultMaxPrecipitation) * 0.0394)));
        // The wind maximum defaults to 20 converted by WindObservation from metres per second into
        // the unit in prefUnitWind, then truncated to an int. For example, a converted 44.7 is
        // stored as 44.
        prefMaxWindspeed = prefs.getInt(PREFIX_MAX_WINDSPEED + appWidgetIdPar, (int) WindObservation.convertWindSpeedInMeterPerSecondToOtherUnit(20, prefUnitWind));

        prefShowGrayMoonIcons = prefs.getBoolean(PREFIX_SHOW_GRAY_MOON_ICONS + appWidgetIdPar, false);
        prefWeatherIconTheme = prefs.getInt(PREFIX_WEATHER_ICON_THEME + appWidgetIdPar, 0);
        prefWeatherIconScale = prefs.getFloat(PREFIX_WEATHER_ICON_SCALE + appWidgetIdPar, 0.3F);
    }

    /**
     * Chooses which suffix to load. A widget with no stored latitude is new, so it starts from its
     * kind's saved defaults; otherwise its own keys are read. For example, a new big widget 42 has
     * no "LAT42", getFloat returns the 999 fallback, and loadPrefs(99998) runs.
     */
    private void loadPrefs() {
        // With an invalid id neither branch runs. The fields keep their Java defaults (null
        // strings, 0, false) for the rest of initPreferences.
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

            if (prefs.getFloat(PREFIX_LOCATION_LAT + appWidgetId, 999) == 999) {
                loadPrefs(defaultSettingsWidgetId);
            } else {
                loadPrefs(appWidgetId);
            }
        }
    }

    /**
     * Resets the colour fields to their resource defaults and pushes them into the pickers.
     * Nothing is stored until confirm. The wind speed colour takes the precipitation default,
     * matching the loadPrefs fallback.
     */
    private void restoreDefaultColorPrefs() {
        Resources resources = this.getResources();
        prefPrecipColor = resources.getInteger(R.integer.COLOR_PRECIP_DEFAULT);
        prefBackgroundColor = resources.getInteger(R.integer.COLOR_BACKGROUND_DEFAULT);
        prefTextColor = resources.getInteger(R.integer.COLOR_TEXT_DEFAULT);
        prefHeadingColor = resources.getInteger(R.integer.COLOR_HEADING_DEFAULT);
        prefWindSpeedColor = resources.getInteger(R.integer.COLOR_PRECIP_DEFAULT);
        prefPressureColor = resources.getInteger(R.integer.COLOR_PRESSURE_DEFAULT);
        prefHumidityColor = resources.getInteger(R.integer.COLOR_HUMIDITY_DEFAULT);
        // For CLOUDINESS_CLEAR this picks the clear-sky colour; for CLOUDINESS_CLOUDS and
        // NO_CLOUDINESS alike it picks the cloud colour.
        prefCloudinessColor = prefShowCloudiness == CLOUDINESS_CLEAR ? resources
                .getInteger(R.integer.COLOR_CLOUDINESS_CLEAR) : resources
                .getInteger(R.integer.COLOR_CLOUDINESS_CLOUD);

        ColorPickerPreference precipColorPref = (ColorPickerPreference) findPreference("precipColor");
        ColorPickerPreference bgColorPref = (ColorPickerPreference) findPreference("backgroundColor");
        ColorPickerPreference txColorPref = (ColorPickerPreference) findPreference("textColor");
        ColorPickerPreference hdColorPref = (ColorPickerPreference) findPreference("headingColor");
        ColorPickerPreference wsColorPref = (ColorPickerPreference) findPreference("windspeedColor");
        ColorPickerPreference prColorPref = (ColorPickerPreference) findPreference("pressureColor");
        ColorPickerPreference hrColorPref = (ColorPickerPreference) findPreference("humidityColor");
        ColorPickerPreference cloudColorPref = (ColorPickerPreference) findPreference("cloudinessColor");

        // These seven pickers are dereferenced without checks, so the preference XML must define
        // them. Only the cloudiness picker may be absent.
        precipColorPref.setColor(prefPrecipColor);
        bgColorPref.setColor(prefBackgroundColor);
        txColorPref.setColor(prefTextColor);
        hdColorPref.setColor(prefHeadingColor);
        wsColorPref.setColor(prefWindSpeedColor);
        prColorPref.setColor(prefPressureColor);
        hrColorPref.setColor(prefHumidityColor);
        if (cloudColorPref != null) {
            cloudColorPref.setColor(prefCloudinessColor);
        }

        // The day and night strip colours are reset only in the fields; they have no picker on
        // this screen, and the day/night sub-activity receives them on its next launch.
        prefNightStripColor = resources.getInteger(R.integer.COLOR_NIGHT_DEFAULT);
        prefDayStripColor = resources.getInteger(R.integer.COLOR_DAY_DEFAULT);
    }

    /**
     * Stores the current settings under this kind's defaults slot, and loadPrefs() uses them for
     * new widgets. Checkbox values come from the preference entries and everything else from the
     * fields. Location, data source, update interval scope and window size are handled
     * differently; see the keys it writes. The save time goes to both the field and storage, so
     * the summary can show it at once.
     */
    private void saveAsDefaultPrefs() {
        // "show48Hours" and "showDayNumber" may be missing from the XML and fall back to false and
        // true. The other checkboxes here are dereferenced directly.
        TwoStatePreference nbrPrecipPref = (CheckBoxPreference) findPreference("show48Hours");
        TwoStatePreference useCurrentLocationPref = (CheckBoxPreference) findPreference("useCurrentLocation");
        TwoStatePreference borderPref = (CheckBoxPreference) findPreference("showBorder");
        TwoStatePreference pressurePref = (CheckBoxPreference) findPreference("showPressure");
        TwoStatePreference humidityPref = (CheckBoxPreference) findPreference("showHumidity");
        TwoStatePreference winddirectionsPref = (CheckBoxPreference) findPreference("showWinddirections");
        TwoStatePreference windspeedPref = (CheckBoxPreference) findPreference("showWindspeed");
        TwoStatePreference windVanePref = (CheckBoxPreference) findPreference("showWindVane");
        TwoStatePreference dayNumberPref = (CheckBoxPreference) findPreference("showDayNumber");
        TwoStatePreference gridPref = (CheckBoxPreference) findPreference("showGrid");

        boolean nbrPrecip = false;
        if (nbrPrecipPref != null) {
            nbrPrecip = nbrPrecipPref.isChecked();
        }
        boolean showDayNumber = true;
        if (dayNumberPref != null) {
            showDayNumber = dayNumberPref.isChecked();
        }
        boolean border = borderPref.isChecked();
        boolean pressure = pressurePref.isChecked();
        boolean humidity = humidityPref.isChecked();
        boolean showWinddirections = winddirectionsPref.isChecked();
        boolean showWindspeed = windspeedPref.isChecked();
        boolean showWindVane = windVanePref.isChecked();

        // These four come from fields rather than checkboxes because the advanced sub-activity
        // edits them.
        boolean expandMeteogram = prefExpandMeteogram;
        boolean activateClickZones = prefActivateClickZones;
        boolean activateForecastDetailClickZones = prefActivateForecastDetailClickZone;
        boolean notifyNew = prefNotifyNew;
        boolean showGrid = gridPref.isChecked();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(PREFIX_WEATHER_SYMBOLS_PREF + defaultSettingsWidgetId, prefShowWeatherIcons);
        editor.putBoolean(PREFIX_NUMBER_OF_PRECIP + defaultSettingsWidgetId, nbrPrecip);
        editor.putInt(PREFIX_PRECIP_COL + defaultSettingsWidgetId, prefPrecipColor);
        editor.putInt(PREFIX_BACKGROUND_COL + defaultSettingsWidgetId, prefBackgroundColor);
        editor.putInt(PREFIX_TEXT_COL + defaultSettingsWidgetId, prefTextColor);
        editor.putInt(PREFIX_HEADING_COL + defaultSettingsWidgetId, prefHeadingColor);
        editor.putInt(PREFIX_WINDSPEED_COL + defaultSettingsWidgetId, prefWindSpeedColor);
        editor.putInt(PREFIX_PRESSURE_COL + defaultSettingsWidgetId, prefPressureColor);
        editor.putInt(PREFIX_HUMIDITY_COL + defaultSettingsWidgetId, prefHumidityColor);
        editor.putInt(PREFIX_CLOUDINESS_COL + defaultSettingsWidgetId, prefCloudinessColor);
        editor.putBoolean(PREFIX_USE_CURRENT_LOCATION + defaultSettingsWidgetId, useCurrentLocationPref.isChecked());
        // The defaults slot is marked configured, so a widget that loads from it reads
        // prefConfigured as true.
        editor.putBoolean(PREFIX_CONFIGURED + defaultSettingsWidgetId, true);
        editor.putBoolean(PREFIX_SHOW_BORDER + defaultSettingsWidgetId, border);
        editor.putBoolean(PREFIX_SHOW_MODELRUN + defaultSettingsWidgetId, prefShowModelRun);
        editor.putBoolean(PREFIX_SHOW_PRESSURE + defaultSettingsWidgetId, pressure);
        editor.putBoolean(PREFIX_SHOW_HUMIDITY + defaultSettingsWidgetId, humidity);
        editor.putBoolean(PREFIX_SHOW_WINDDIRECTIONS + defaultSettingsWidgetId, showWinddirections);
        editor.putBoolean(PREFIX_SHOW_WINDSPEED + defaultSettingsWidgetId, showWindspeed);
        editor.putBoolean(PREFIX_SHOW_WINDVANE + defaultSettingsWidgetId, showWindVane);
        editor.putBoolean(PREFIX_SHOW_LOCATION_ALT + defaultSettingsWidgetId, prefShowLocationAltitude);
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
        // The update interval is saved to the defaults, but the data source it depends on is not,
        // so a new widget gets the saved interval with source 0.
        editor.putInt(PREFIX_UPDATE_INTERVAL + defaultSettingsWidgetId, prefUpdateInterval);

        editor.putBoolean(PREFIX_UNIT_USEMM + defaultSettingsWidgetId, prefUseMM);
        editor.putInt(PREFIX_WIND_SPEED_UNIT + defaultSettingsWidgetId, prefUnitWind);
        editor.putBoolean(PREFIX_TITLE_WIND_BFT + defaultSettingsWidgetId, prefUnitWindTitleInBft);
        editor.putBoolean(PREFIX_TITLE_MOONPHASE + defaultSettingsWidgetId, prefTitleMoonPhase);
        editor.putBoolean(PREFIX_TITLE_UVINDEX + defaultSettingsWidgetId, prefTitleUVIndex);

        editor.putBoolean(PREFIX_DAYNUMBER + defaultSettingsWidgetId, showDayNumber);
        editor.putBoolean(PREFIX_HOUR24H + defaultSettingsWidgetId, prefHour24H);
        editor.putBoolean(PREFIX_DAYFORMAT + defaultSettingsWidgetId, prefDayFirstFormat);
        editor.putBoolean(PREFIX_EXPANDMETEOGRAM + defaultSettingsWidgetId, expandMeteogram);
        editor.putBoolean(PREFIX_ACTIVATE_CLICKZONES + defaultSettingsWidgetId, activateClickZones);
        editor.putBoolean(PREFIX_ACTIVATE_FORECAST_DETAIL_CLICKZONE + defaultSettingsWidgetId, activateForecastDetailClickZones);
        editor.putBoolean(PREFIX_NOTIFYNEW + defaultSettingsWidgetId, notifyNew);
        editor.putBoolean(PREFIX_WEATHERICONSTEMPERATURE + defaultSettingsWidgetId, prefWeatherIconsTemperature);
        editor.putBoolean(PREFIX_SHOWGRID + defaultSettingsWidgetId, showGrid);
        editor.putInt(PREFIX_CLOUDINESS + defaultSettingsWidgetId, prefShowCloudiness);
        editor.putInt(PREFIX_FIXEDWIDTH + defaultSettingsWidgetId, prefFixedWidth);

        editor.putBoolean(PREFIX_DAYNIGHT + defaultSettingsWidgetId, prefDayNight);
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

        // One Calendar instance gives the same instant to both the field and the stored key, so
        // the summary shown right after saving matches what later loads read.
        Calendar calendar = Calendar.getInstance();
        defaultSettingsTime = calendar.getTimeInMillis();
        editor.putLong(PREFIX_DEFAULTSETTINGS_TIME + defaultSettingsWidgetId, calendar.getTimeInMillis());

        // commit writes synchronously, so the defaults are stored before the confirmation toast is
        // shown.
        editor.commit();
    }

    /**
     * Click handler shared by the search and cancel buttons of the location dialog; only the
     * positive button does anything. Cancel just lets the dialog close. dialogView is the inflated
     * dialog_searchlocation layout, which must contain R.id.searchLocation.
     */
    public class PromptListener implements DialogInterface.OnClickListener {
        private static final String TAG_LISTENER = "PromptListener";
        private View dialogView;

        public PromptListener(View dialogView) {
            this.dialogView = dialogView;
        }

        private String getSearchLocationText() {
            EditText editText = dialogView.findViewById(R.id.searchLocation);
            return editText.getText().toString();
        }

        /**
         * At least three characters are required, and whitespace counts. For example, "ab" shows
         * the error toast, while "abc" and "a b" start a search.
         */
        private boolean isValidSearchString(String searchString) {
            return searchString.length() >= 3;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                String searchString = getSearchLocationText();
                if (!isValidSearchString(searchString)) {
                    Toast.makeText(dialogView.getContext(), R.string.searchdialog_error_location, Toast.LENGTH_SHORT).show();
                } else {
                    // A new task instance is created for each search, because an AsyncTask can
                    // execute only once.
                    new SearchLocationTask().execute(searchString);
                }
            }
        }
    }

    /**
     * Handles a tap in the result list. which indexes both the shown array and toponymList; they
     * line up because the array is built from the list in the same order. The picked location
     * fills the location fields and the summary; nothing is stored until confirm.
     */
    private class SearchLocationListener implements DialogInterface.OnClickListener {
        private List<GeonamesLocation> toponymList;

        public SearchLocationListener(List<GeonamesLocation> toponymList) {
            this.toponymList = toponymList;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            GeonamesLocation toponym = toponymList.get(which);
            // The provider location string is derived from the picked result by YRUrlAPI and later
            // stored under PREFIX_LOCATION_PREF.
            prefYRLocationString = YRUrlAPI.buildYRLocationString(toponym);
            // The summary form is "name (country)" and the title form is the name alone. For a
            // result named A in country B, the summary reads "A (B)" while the list row read "A,
            // B".
            prefLocationDescription = toponym.getToponymName()	+ " ("	+ toponym.getCountryName() + ")";
            prefLocationTitleDescription = toponym.getToponymName();
            prefLatitudeLocation = (float) toponym.getLatitude();
            prefLongitudeLocation = (float) toponym.getLongitude();
            // Offset and timezone id come from the same result, so both stay consistent with the
            // picked coordinates.
            prefUTCOffset = (float) (toponym.getTimezoneUTCOffset());
            prefTimeZoneId = toponym.getTimeZone().getID();

            Preference locationPref = findPreference("location");
            locationPref.setSummary(prefLocationDescription);

            dialog.dismiss();
        }
    }

    /**
     * Looks up locations matching the search text off the UI thread. onPreExecute shows a progress
     * dialog, doInBackground calls the web service, and onPostExecute closes the dialog and offers
     * the results. Any exception gives null and no list appears; an empty result opens a choice
     * dialog with no entries.
     */
    private class SearchLocationTask extends AsyncTask<String, Void, List<GeonamesLocation>> {

        private final static String TAG = "SearchLocationTask";

        private ProgressDialog progressDialog;

        /**
         * Builds the display array in list order. Index i here must be index i in
         * SearchLocationListener, so neither side should filter or sort alone.
         */
        private String[] convertListOfGeonamesLocationToListOfString(List<GeonamesLocation> toponymList) {
            String[] toponymStringList = new String[toponymList.size()];
            for (int i = 0; i < toponymList.size(); i++) {
                toponymStringList[i] = toponymList.get(i).getToponymName() + ", " + toponymList.get(i).getCountryName();
            }
            return toponymStringList;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The returned dialog is kept in a field so that onPostExecute, on the UI thread, can
            // close it.
            progressDialog = ProgressDialog.show(ConfigWidgetActivityBase.this, getString(R.string.common_pleasewait), ConfigWidgetActivityBase.this.getString(R.string.common_searching));
        }

        @Override
        protected List<GeonamesLocation> doInBackground(String... searchStrings) {
            GeonamesLocationWebService geonamesLocationWebService = new GeonamesLocationWebService();
            try {
                // Only the first argument is used; PromptListener always executes the task with
                // exactly one string.
                return geonamesLocationWebService.getLocationsBySearchString(searchStrings[0]);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<GeonamesLocation> toponymList) {
            super.onPostExecute(toponymList);
            // The progress dialog is closed before the null check, so it also closes when the
            // search failed.
            progressDialog.dismiss();
            // The search failed, there is nothing to choose from
            if (toponymList == null) {
                return;
            }
            String[] toponyms = convertListOfGeonamesLocationToListOfString(toponymList);
            AlertDialog.Builder builder = new AlertDialog.Builder(ConfigWidgetActivityBase.this);
            builder.setTitle(R.string.searchdialog_choose_location);
            builder.setItems(toponyms, new SearchLocationListener(toponymList));
            builder.create().show();
        }
    }

    /**
     * Source 1 turns an update interval of 0 into 1. Source 3 disables and unchecks the pressure
     * checkbox and clears the pressure title flag. Any source other than 3 re-enables the pressure
     * checkbox.
     */
    private void changeEnabledPreferencesAndPreferencesOnDataSource(int weatherDataSource) {
        if (weatherDataSource == 1) {
            // Only the in-memory value changes here. Because this also runs after each return from
            // the provider chooser, a widget that had interval 0 is stored with 1 once source 1 is
            // chosen and confirmed.
            if (prefUpdateInterval == 0) {
                prefUpdateInterval = 1;
            }
            findPreference("showPressure").setEnabled(true);
        } else {
            if (weatherDataSource == 3) {
                CheckBoxPreference showPressurePref = (CheckBoxPreference) findPreference("showPressure");
                showPressurePref.setEnabled(false);
                showPressurePref.setChecked(false);
                prefTitlePressure = false;
            } else {
                Preference showPressurePref = findPreference("showPressure");
                showPressurePref.setEnabled(true);
            }
        }
    }

    /**
     * Null-tolerant wrapper, used for the cloudiness picker, which some preference XMLs leave out.
     */
    private void enableOrDisableColorPref(String name, boolean isEnabled) {
        ColorPickerPreference colorPref = (ColorPickerPreference) findPreference(name);
        if (colorPref != null) {
            colorPref.setEnabled(isEnabled);
        }
    }

    /**
     * Runs once from onCreate, after both the layout and the preference XML are in place, because
     * it uses findViewById and findPreference. Steps: mark the result cancelled, read the widget
     * id, load settings, apply data-source rules, then bind each preference and the two buttons to
     * the fields.
     */
    private void initPreferences() {
        // The result stays RESULT_CANCELED until confirm succeeds, so leaving through back or the
        // cancel button reports to the widget host that configuration was cancelled.
        setResult(RESULT_CANCELED);
        ListView listView = getListView();
        LayoutInflater inflater = LayoutInflater.from(this);
        listView.addFooterView(inflater.inflate(R.layout.widget_layout_temp_config_footer, null));

        Bundle extras = getIntent().getExtras();
        // getExtras is dereferenced directly, so the activity expects to be launched with extras,
        // as a widget configuration intent carries.
        appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        loadPrefs();

        // Must run after loadPrefs so that it acts on the loaded data source, and before the
        // pressure checkbox is bound below.
        changeEnabledPreferencesAndPreferencesOnDataSource(prefWeatherDataSource);

        Preference locationPref = findPreference("location");
        locationPref.setSummary(prefLocationDescription);
        // The search entry is disabled while the current location is used; the
        // "useCurrentLocation" listener further down toggles it afterwards.
        if (prefUseCurrentLocation) {
            locationPref.setEnabled(false);
        }
        // Opens the search dialog. Returning false leaves the click unconsumed, so the
        // preference's default click handling may still run.
        locationPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                LayoutInflater factory = LayoutInflater.from(ConfigWidgetActivityBase.this);
                final View promptsView = factory.inflate(R.layout.dialog_searchlocation, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(ConfigWidgetActivityBase.this);
                builder.setTitle(R.string.searchdialog_title);
                builder.setView(promptsView);
                PromptListener listener = new PromptListener(promptsView);
                builder.setPositiveButton(R.string.common_search, listener);
                builder.setNegativeButton(R.string.common_cancel, listener);
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                return false;
            }
        });


        // Optional entry. Its listener accepts any change, and the value is read back from the
        // checkbox at confirm rather than from prefShow48Hours.
        CheckBoxPreference show48HoursPref = (CheckBoxPreference) findPreference("show48Hours");
        if (show48HoursPref != null) {
            show48HoursPref.setChecked(prefShow48Hours);
            show48HoursPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return true;
                }
            });
        }

        CheckBoxPreference showBorderPref = (CheckBoxPreference) findPreference("showBorder");
        showBorderPref.setChecked(prefShowBorder);

        TwoStatePreference showDayNumberPref = (CheckBoxPreference) findPreference("showDayNumber");
        if (showDayNumberPref != null) {
            showDayNumberPref.setChecked(prefDayNumber);
        }

        // Units sub-activity, request code 2. The extra names must match the ones read back for
        // code 2 in onActivityResult; the precipitation maximum goes as a double and returns
        // through getDoubleExtra.
        Preference unitsOptionsPref = findPreference("unitsOptions");
        unitsOptionsPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(ConfigWidgetActivityBase.this, ConfigUnitsActivity.class);
                intent.putExtra("useMetrics", prefUseMetrics);
                intent.putExtra("useMM", prefUseMM);
                intent.putExtra("windSpeedUnit", prefUnitWind);
                intent.putExtra("showHour24HFormat", prefHour24H);
                intent.putExtra("showDayFirstFormat", prefDayFirstFormat);
                intent.putExtra("maxPrecipitation", prefMaxPrecip);
                intent.putExtra("maxWindspeed", prefMaxWindspeed);
                intent.putExtra("autoScaleTemp", prefAutoScaleTemp);
                intent.putExtra("customScaleMinTemp", prefCustomMinTemp);
                intent.putExtra("customScaleMaxTemp", prefCustomMaxTemp);
                startActivityForResult(intent, 2);
                return false;
            }
        });

        // Title sub-activity, request code 1. The long-term variant gets only precipitation, model
        // run, altitude and source. Both variants return through code 1, and only for long-term
        // widgets is the LT flag read back.
        Preference titleOptionsPref = findPreference("titleOptions");
        if (titleOptionsPref != null) {
            titleOptionsPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

                public boolean onPreferenceClick(Preference preference) {
                    if (isLongTerm) {
                        Intent intent = new Intent(ConfigWidgetActivityBase.this, ConfigTitleActivityLongTerm.class);
                        intent.putExtra("showPrecipitationLT", prefTitlePrecipitationLT);
                        intent.putExtra("showModelRun", prefShowModelRun);
                        intent.putExtra("showLocationAltitude", prefShowLocationAltitude);
                        intent.putExtra("weather_model", prefWeatherDataSource);
                        startActivityForResult(intent, 1);
                    } else {
                        Intent intent = new Intent(ConfigWidgetActivityBase.this, ConfigTitleActivity.class);
                        intent.putExtra("showPrecipitation", prefTitlePrecipitation);
                        intent.putExtra("showCurrentTemperature", prefTitleTemperature);
                        intent.putExtra("showWindChill", prefFeelLikeTemperature);
                        intent.putExtra("showCurrentPressure", prefTitlePressure);
                        intent.putExtra("showCurrentWind", prefTitleWind);
                        intent.putExtra("showCurrentHumidity", prefTitleHumidity);
                        intent.putExtra("showTitleWindSpeedInBft", prefUnitWindTitleInBft);
                        intent.putExtra("showTitleMoonPhaseIcon", prefTitleMoonPhase);
                        intent.putExtra("showTitleUVIndex", prefTitleUVIndex);
                        intent.putExtra("showTitleSunriseSunset", prefShowSunriseSunsetInTitle);
                        intent.putExtra("showModelRun", prefShowModelRun);
                        intent.putExtra("showLocationAltitude", prefShowLocationAltitude);
                        intent.putExtra("weather_model", prefWeatherDataSource);
                        startActivityForResult(intent, 1);
                    }
                    return false;
                }
            });
        }

        // Symbols sub-activity, request code 7. Unlike the other launchers, this one returns true,
        // marking the click as consumed.
        Preference weatherSymbolOptionsPref = findPreference("weatherSymbolOptions");
        if (weatherSymbolOptionsPref != null) {
            weatherSymbolOptionsPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(ConfigWidgetActivityBase.this, ConfigWeatherSymbolsActivity.class);
                    intent.putExtra("showGrayMoonIcons", prefShowGrayMoonIcons);
                    intent.putExtra("showWeatherSymbols", prefShowWeatherIcons);
                    intent.putExtra("weatherIconTheme", prefWeatherIconTheme);
                    intent.putExtra("weatherIconScale", prefWeatherIconScale);
                    intent.putExtra("weatherIconsTemperature", prefWeatherIconsTemperature);
                    intent.putExtra("isLongTerm", isLongTerm);
                    startActivityForResult(intent, 7);
                    return true;
                }
            });
        }

        // Line sub-activity, request code 6. It receives widths, line styles, point styles and
        // badge settings, and the kind flag under "isLTWidget".
        Preference lineThicknessOptionsPref = findPreference("lineThicknessOptions");
        if (lineThicknessOptionsPref != null) {
            lineThicknessOptionsPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(ConfigWidgetActivityBase.this, ConfigLineThicknessActivity.class);
                    intent.putExtra("tempThickness", prefTempThickness);
                    intent.putExtra("pressureThickness", prefPressureThickness);
                    intent.putExtra("winddirectionThickness", prefWinddirectionThickness);
                    intent.putExtra("windspeedThickness", prefWindspeedThickness);
                    intent.putExtra("humidityThickness", prefHumidityThickness);
                    intent.putExtra("tempLineBadgesSize", prefTempBadgesSize);
                    intent.putExtra("tempLineStyle", prefTempLineStyle);
                    intent.putExtra("pressureLineStyle", prefPressureLineStyle);
                    intent.putExtra("winddirectionLineStyle", prefWinddirectionLineStyle);
                    intent.putExtra("windspeedLineStyle", prefWindspeedLineStyle);
                    intent.putExtra("humidityLineStyle", prefHumidityLineStyle);
                    intent.putExtra("tempLineStylePoint", prefTempLineStylePoint);
                    intent.putExtra("pressureLineStylePoint", prefPressureLineStylePoint);
                    intent.putExtra("winddirectionLineStylePoint", prefWinddirectionLineStylePoint);
                    intent.putExtra("windspeedLineStylePoint", prefWindspeedLineStylePoint);
                    intent.putExtra("humidityLineStylePoint", prefHumidityLineStylePoint);
                    intent.putExtra("tempLineBadges", prefTempBadges);
                    intent.putExtra("tempLineBadgesNoDecimals", prefTempBadgesNoDecimals);
                    intent.putExtra("tempLineBadgesColor", prefTempBadgesColor);
                    intent.putExtra("isLTWidget", isLongTerm);
                    startActivityForResult(intent, 6);
                    return false;
                }
            });
        }

        // Day/night sub-activity, request code 3, which receives both shading flags and both strip
        // colours.
        Preference dayNightOptionsPref = findPreference("dayNightOptions");
        if (dayNightOptionsPref !=  null) {
            dayNightOptionsPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(ConfigWidgetActivityBase.this, ConfigDayNightActivity.class);
                    intent.putExtra("showDayNightShade", prefDayNight);
                    intent.putExtra("showNightStrip", prefNightStrip);
                    intent.putExtra("nightStripColor", prefNightStripColor);
                    intent.putExtra("showDayStrip", prefDayStrip);
                    intent.putExtra("dayStripColor", prefDayStripColor);
                    startActivityForResult(intent, 3);
                    return false;
                }
            });
        }

        // Bound after the data-source rules ran, so its checked state comes from prefShowPressure
        // while its enabled state keeps what those rules set. Its value is read back from the
        // checkbox at confirm.
        CheckBoxPreference showPressurePref = (CheckBoxPreference) findPreference("showPressure");
        showPressurePref.setChecked(prefShowPressure);
        ColorPickerPreference pressureColorPref = (ColorPickerPreference) findPreference("pressureColor");
        pressureColorPref.setEnabled(prefShowPressure);
        // Toggling the checkbox only enables or disables the pressure colour picker;
        // prefShowPressure itself is not updated.
        showPressurePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference pref, Object newValue) {
                if (newValue instanceof Boolean) {
                    Boolean showPressure = (Boolean) newValue;
                    ColorPickerPreference pressureColorPref = (ColorPickerPreference) findPreference("pressureColor");
                    pressureColorPref.setEnabled(showPressure);
                }
                return true;
            }
        });

        // Same pattern as pressure: the humidity picker is enabled only while the checkbox is
        // checked, and confirm reads the checkbox.
        CheckBoxPreference showHumidityPref = (CheckBoxPreference) findPreference("showHumidity");
        showHumidityPref.setChecked(prefShowHumidity);
        ColorPickerPreference humidityColorPref = (ColorPickerPreference) findPreference("humidityColor");
        humidityColorPref.setEnabled(prefShowHumidity);
        showHumidityPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            public boolean onPreferenceChange(Preference pref, Object newValue) {
                if (newValue instanceof Boolean) {
                    Boolean showHumidity = (Boolean) newValue;
                    ColorPickerPreference humidityColorPref = (ColorPickerPreference) findPreference("humidityColor");
                    humidityColorPref.setEnabled(showHumidity);
                }
                return true;
            }
        });

        CheckBoxPreference showWindDirectionsPref = (CheckBoxPreference) findPreference("showWinddirections");
        showWindDirectionsPref.setChecked(prefShowWindDirections);
        showWindDirectionsPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            public boolean onPreferenceChange(Preference pref, Object newValue) {
                return true;
            }
        });

        // The wind speed picker's enabled state is set from the loaded value here only, and the
        // listener below leaves it unchanged.
        CheckBoxPreference showWindspeedPref = (CheckBoxPreference) findPreference("showWindspeed");
        showWindspeedPref.setChecked(prefShowWindSpeed);
        ColorPickerPreference windspeedColorPref = (ColorPickerPreference) findPreference("windspeedColor");
        windspeedColorPref.setEnabled(prefShowWindSpeed);
        showWindspeedPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            public boolean onPreferenceChange(Preference pref, Object newValue) {
                return true;
            }
        });

        // Always unchecked and disabled at start, so both confirm and saveAsDefaultPrefs store
        // false for the wind vane whatever was saved before.
        CheckBoxPreference showWindVanePref = (CheckBoxPreference) findPreference("showWindVane");
        showWindVanePref.setChecked(false);
        showWindVanePref.setEnabled(false);

        // Optional list whose values are decimal strings, for example "2" for CLOUDINESS_CLEAR.
        // The colour picker is enabled for every mode except NO_CLOUDINESS.
        ListPreference numberOfCloudinessPref = (ListPreference) findPreference("showClouds");
        if (numberOfCloudinessPref != null) {
            numberOfCloudinessPref.setValue(prefShowCloudiness + "");
            numberOfCloudinessPref.setSummary(getShowCloudinessSummary());
            enableOrDisableColorPref("cloudinessColor", prefShowCloudiness != NO_CLOUDINESS);
            numberOfCloudinessPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference pref, Object newValue) {
                    String showCloudsStr = (String) newValue;
                    // A non-numeric entry value in the XML would throw NumberFormatException here.
                    int showClouds = Integer.parseInt(showCloudsStr);
                    prefShowCloudiness = showClouds;
                    pref.setSummary(getShowCloudinessSummary());
                    enableOrDisableColorPref("cloudinessColor", prefShowCloudiness != NO_CLOUDINESS);
                    // Switching to a cloudiness mode loads that mode's default color into the
                    // field and the picker.
                    if (prefShowCloudiness != NO_CLOUDINESS) {
                        ColorPickerPreference cloudPref = ((ColorPickerPreference) findPreference("cloudinessColor"));
                        // CLOUDINESS_CLOUDS loads the cloud colour and CLOUDINESS_CLEAR the
                        // clear-sky colour, replacing any colour picked earlier for the other
                        // mode.
                        prefCloudinessColor = prefShowCloudiness == CLOUDINESS_CLOUDS ?
                                getResources().getInteger(R.integer.COLOR_CLOUDINESS_CLOUD) :
                                getResources().getInteger(R.integer.COLOR_CLOUDINESS_CLEAR);
                        cloudPref.setColor(prefCloudinessColor);
                    }
                    return true;
                }
            });
        }

        CheckBoxPreference showGridPref = (CheckBoxPreference) findPreference("showGrid");
        showGridPref.setChecked(prefShowGrid);

        // Each colour listener copies the picked Integer into its field and redraws the list rows
        // so that the swatches show the new value.
        ColorPickerPreference colorPref = (ColorPickerPreference) findPreference("precipColor");
        colorPref.setColor(prefPrecipColor);
        colorPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference pref, Object newValue) {
                Integer select = (Integer) newValue;
                prefPrecipColor = select;
                getListView().invalidateViews();
                return true;
            }
        });

        ColorPickerPreference bgColorPref = (ColorPickerPreference) findPreference("backgroundColor");
        bgColorPref.setColor(prefBackgroundColor);
        bgColorPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference pref, Object newValue) {
                Integer select = (Integer) newValue;
                prefBackgroundColor = select;
                // Changing the background also sets the heading colour to the literal 0xFFFFFF and
                // shows it in the heading picker, overriding any heading choice made earlier.
                prefHeadingColor = 0xFFFFFF;

                ColorPickerPreference hdColorPref = (ColorPickerPreference) findPreference("headingColor");
                hdColorPref.setColor(prefHeadingColor);
                getListView().invalidateViews();
                return true;
            }
        });

        ColorPickerPreference txColorPref = (ColorPickerPreference) findPreference("textColor");
        txColorPref.setColor(prefTextColor);
        txColorPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference pref, Object newValue) {
                Integer select = (Integer) newValue;
                prefTextColor = select;
                getListView().invalidateViews();
                return true;
            }
        });

        // The wind speed colour is independent of the precipitation colour once loaded; only the
        // loadPrefs fallback ties them together.
        ColorPickerPreference wsColorPref = (ColorPickerPreference) findPreference("windspeedColor");
        wsColorPref.setColor(prefWindSpeedColor);
        wsColorPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference pref, Object newValue) {
                Integer select = (Integer) newValue;
                prefWindSpeedColor = select;
                getListView().invalidateViews();
                return true;
            }
        });

        ColorPickerPreference prColorPref = (ColorPickerPreference) findPreference("pressureColor");
        prColorPref.setColor(prefPressureColor);
        prColorPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference pref, Object newValue) {
                Integer select = (Integer) newValue;
                prefPressureColor = select;
                getListView().invalidateViews();
                return true;
            }
        });

        ColorPickerPreference hrColorPref = (ColorPickerPreference) findPreference("humidityColor");
        hrColorPref.setColor(prefHumidityColor);
        hrColorPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference pref, Object newValue) {
                Integer select = (Integer) newValue;
                prefHumidityColor = select;
                getListView().invalidateViews();
                return true;
            }
        });

        // Because the background listener writes prefHeadingColor, a later background change
        // replaces whatever this picker set.
        ColorPickerPreference hdColorPref = (ColorPickerPreference) findPreference("headingColor");
        hdColorPref.setColor(prefHeadingColor);
        hdColorPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference pref, Object newValue) {
                Integer select = (Integer) newValue;
                Log.d(TAG, "colorPref onPreferenceChange:" + select);
                prefHeadingColor = select;
                getListView().invalidateViews();
                return true;
            }
        });

        // Optional picker. When present, it holds the colour for whichever cloudiness mode is
        // active.
        ColorPickerPreference cloudinessColorPref = (ColorPickerPreference) findPreference("cloudinessColor");
        if (cloudinessColorPref != null) {
            cloudinessColorPref.setColor(prefCloudinessColor);
            cloudinessColorPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference pref, Object newValue) {
                    Integer select = (Integer) newValue;
                    prefCloudinessColor = select;
                    getListView().invalidateViews();
                    return true;
                }
            });
        }

        // Offers the fixed styles in R.array.listOfStyles; picking one overwrites the colour
        // fields and pickers without storing anything.
        Preference stylePref = findPreference("chooseStyle");
        stylePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ConfigWidgetActivityBase.this);
                builder.setTitle(ConfigWidgetActivityBase.this.getString(R.string.settings_title_theme));
                builder.setItems(R.array.listOfStyles, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        // headingColor starts at 0 and is set only by indexes 0 to 4. An index
                        // outside that range leaves the other five colours as they were but sets
                        // the heading colour to 0.
                        int headingColor = 0;
                        Resources resources = ConfigWidgetActivityBase.this.getResources();
                        ColorPickerPreference bgColorPref = (ColorPickerPreference) findPreference("backgroundColor");
                        ColorPickerPreference precipColorPref = (ColorPickerPreference) findPreference("precipColor");
                        ColorPickerPreference txColorPref = (ColorPickerPreference) findPreference("textColor");
                        ColorPickerPreference hdColorPref = (ColorPickerPreference) findPreference("headingColor");
                        ColorPickerPreference wsColorPref = (ColorPickerPreference) findPreference("windspeedColor");
                        ColorPickerPreference prColorPref = (ColorPickerPreference) findPreference("pressureColor");
                        ColorPickerPreference hrColorPref = (ColorPickerPreference) findPreference("humidityColor");
                        ColorPickerPreference cloudinessColorPref = (ColorPickerPreference) findPreference("cloudinessColor");

                        // For every style, the humidity colour goes back to its default and the
                        // cloudiness colour follows the active mode, clear-sky colour for
                        // CLOUDINESS_CLEAR and cloud colour otherwise.
                        prefCloudinessColor = prefShowCloudiness == CLOUDINESS_CLEAR ? resources
                                .getInteger(R.integer.COLOR_CLOUDINESS_CLEAR) : resources
                                .getInteger(R.integer.COLOR_CLOUDINESS_CLOUD);
                        prefHumidityColor = resources.getInteger(R.integer.COLOR_HUMIDITY_DEFAULT);

                        // Index n selects the STYLE(n+1) resources; for example, which 2 loads the
                        // STYLE3 colours.
                        if (which == 0) {
                            prefBackgroundColor = resources.getInteger(R.integer.COLOR_BGCOLOR_STYLE1);
                            prefPrecipColor = resources.getInteger(R.integer.COLOR_PRECIPCOLOR_STYLE1);
                            prefTextColor = resources.getInteger(R.integer.COLOR_TEXTCOLOR_STYLE1);
                            headingColor = resources.getInteger(R.integer.COLOR_HEADING_STYLE1);
                            prefWindSpeedColor = resources.getInteger(R.integer.COLOR_WINDSPEEDCOLOR_STYLE1);
                            prefPressureColor = resources.getInteger(R.integer.COLOR_PRESSURE_STYLE1);
                        } else {
                            if (which == 1) {
                                prefBackgroundColor = resources.getInteger(R.integer.COLOR_BGCOLOR_STYLE2);
                                prefPrecipColor = resources.getInteger(R.integer.COLOR_PRECIPCOLOR_STYLE2);
                                prefTextColor = resources.getInteger(R.integer.COLOR_TEXTCOLOR_STYLE2);
                                headingColor = resources.getInteger(R.integer.COLOR_HEADING_STYLE2);
                                prefWindSpeedColor = resources.getInteger(R.integer.COLOR_WINDSPEEDCOLOR_STYLE2);
                                prefPressureColor = resources.getInteger(R.integer.COLOR_PRESSURE_STYLE2);
                            } else {
                                if (which == 2) {
                                    prefBackgroundColor = resources.getInteger(R.integer.COLOR_BGCOLOR_STYLE3);
                                    prefPrecipColor = resources.getInteger(R.integer.COLOR_PRECIPCOLOR_STYLE3);
                                    prefTextColor = resources.getInteger(R.integer.COLOR_TEXTCOLOR_STYLE3);
                                    headingColor = resources.getInteger(R.integer.COLOR_HEADING_STYLE3);
                                    prefWindSpeedColor = resources.getInteger(R.integer.COLOR_WINDSPEEDCOLOR_STYLE3);
                                    prefPressureColor = resources.getInteger(R.integer.COLOR_PRESSURE_STYLE3);
                                } else {
                                    if (which == 3) {
                                        prefBackgroundColor = resources.getInteger(R.integer.COLOR_BGCOLOR_STYLE4);
                                        prefPrecipColor = resources.getInteger(R.integer.COLOR_PRECIPCOLOR_STYLE4);
                                        prefTextColor = resources.getInteger(R.integer.COLOR_TEXTCOLOR_STYLE4);
                                        headingColor = resources.getInteger(R.integer.COLOR_HEADING_STYLE4);
                                        prefWindSpeedColor = resources.getInteger(R.integer.COLOR_WINDSPEEDCOLOR_STYLE4);
                                        prefPressureColor = resources.getInteger(R.integer.COLOR_PRESSURE_STYLE4);
                                    } else {
                                        if (which == 4) {
                                            prefBackgroundColor = resources.getInteger(R.integer.COLOR_BGCOLOR_STYLE5);
                                            prefPrecipColor = resources.getInteger(R.integer.COLOR_PRECIPCOLOR_STYLE5);
                                            prefTextColor = resources.getInteger(R.integer.COLOR_TEXTCOLOR_STYLE5);
                                            headingColor = resources.getInteger(R.integer.COLOR_HEADING_STYLE5);
                                            prefWindSpeedColor = resources.getInteger(R.integer.COLOR_WINDSPEEDCOLOR_STYLE5);
                                            prefPressureColor = resources.getInteger(R.integer.COLOR_PRESSURE_STYLE5);
                                        }
                                    }
                                }
                            }
                        }

                        bgColorPref.setColor(prefBackgroundColor);
                        precipColorPref.setColor(prefPrecipColor);
                        txColorPref.setColor(prefTextColor);
                        hdColorPref.setColor(headingColor);
                        // The local heading value is copied into the field only after the picker
                        // is set, so both always end up equal.
                        prefHeadingColor = headingColor;
                        wsColorPref.setColor(prefWindSpeedColor);
                        prColorPref.setColor(prefPressureColor);
                        hrColorPref.setColor(prefHumidityColor);
                        if (cloudinessColorPref != null) {
                            cloudinessColorPref.setColor(prefCloudinessColor);
                        }

                        getListView().invalidateViews();
                    }
                });
                builder.show();
                return false;
            }
        });

        // Returning true marks the click as handled; the colours change only in memory and pickers
        // until confirm.
        Preference restorePref = findPreference("restoreDefault");
        restorePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                restoreDefaultColorPrefs();
                return true;
            }
        });

        // Mirrors the loaded flag into the checkbox. Confirm and saveAsDefaultPrefs read the
        // checkbox, not prefUseCurrentLocation.
        CheckBoxPreference currentLocationPref = (CheckBoxPreference) findPreference("useCurrentLocation");
        if (prefUseCurrentLocation) {
            currentLocationPref.setChecked(true);
        } else {
            currentLocationPref.setChecked(false);
        }

        // Keeps the search entry usable only while the current location is off; the new value is
        // accepted in every case.
        currentLocationPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference pref, Object newValue) {
                if (newValue instanceof Boolean) {
                    Boolean useCurrentLocation = (Boolean) newValue;
                    Preference locationPref = findPreference("location");

                    if (useCurrentLocation) {
                        locationPref.setEnabled(false);
                    } else {
                        locationPref.setEnabled(true);
                    }
                }
                return true;
            }
        });

        // Advanced sub-activity, request code 4. It also receives the widget kind flags and the
        // data source, which it cannot change, because code 4 reads neither back.
        Preference advancedPref = findPreference("advancedSettings");
        advancedPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(ConfigWidgetActivityBase.this, ConfigAdvancedActivity.class);
                intent.putExtra("updateInterval", prefUpdateInterval);
                intent.putExtra("expandMeteogram", prefExpandMeteogram);
                intent.putExtra("activateClickZones", prefActivateClickZones);
                intent.putExtra("activateForecastDetailClickZones", prefActivateForecastDetailClickZone);
                intent.putExtra("notifyNew", prefNotifyNew);
                intent.putExtra("fixedWidth", prefFixedWidth);
                intent.putExtra("useDefaultLocationAltitude", prefUseDefaultLocationAltitude);
                intent.putExtra("locationAltitude", prefLocationAltitude);
                intent.putExtra("portraitWidth", prefPortraitWidth);
                intent.putExtra("portraitHeight", prefPortraitHeight);
                intent.putExtra("landscapeWidth", prefLandscapeWidth);
                intent.putExtra("landscapeHeight", prefLandscapeHeight);
                intent.putExtra("customRatio", prefCustomRatio);
                intent.putExtra("useCustomRatio", prefUseCustomRatio);
                intent.putExtra("isBigWidget", isBig);
                intent.putExtra("isLTWidget", isLongTerm);
                intent.putExtra("weather_provider", prefWeatherDataSource);
                intent.putExtra("scalingForcePortraitUpdate", prefForcePortraitModeUpdate);

                startActivityForResult(intent, 4);
                return false;
            }
        });

        // Optional entry. Its summary shows the saved-defaults time for this kind, formatted as a
        // short date and time in the default locale.
        Preference savePref = findPreference("saveAsDefaultSettings");
        if (savePref != null) {
            // A saved-defaults time of 0 means no defaults were ever saved for this widget kind.
            // In the app whose package is be.allavik.rainwidget, the summary then shows the
            // only_donate_version text instead of defaultsettings_notfound.
            if (defaultSettingsTime != 0) {
                savePref.setSummary(getString(R.string.defaultsettings) + ": " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault()).format(new Date(defaultSettingsTime)));
            } else {
                savePref.setSummary(getString(getApplicationContext().getPackageName().compareTo("be.allavik.rainwidget") == 0 ? R.string.only_donate_version : R.string.defaultsettings_notfound));
            }

            // After saveAsDefaultPrefs, defaultSettingsTime holds the current time, so the dated
            // summary is the one shown after a save.
            savePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    saveAsDefaultPrefs();
                    Toast.makeText(ConfigWidgetActivityBase.this, ConfigWidgetActivityBase.this.getString(R.string.defaultsettings_saved), Toast.LENGTH_SHORT).show();
                    if (defaultSettingsTime != 0) {
                        preference.setSummary(ConfigWidgetActivityBase.this.getString(R.string.defaultsettings) + ": " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault()).format(new Date(defaultSettingsTime)));
                    } else {
                        preference.setSummary(ConfigWidgetActivityBase.this.getString(R.string.defaultsettings_notfound));
                    }
                    return true;
                }
            });
        }

        // Wired only when the entry exists and is enabled in the XML. The summary text comes from
        // WeatherConstants for the current source, and the chooser returns through request code 5.
        Preference weatherProviderPref = findPreference("chooseWeatherProvider");
        if (weatherProviderPref != null && weatherProviderPref.isEnabled()) {
            weatherProviderPref.setSummary(WeatherConstants.getDataSourceSummary(this, prefWeatherDataSource));
            weatherProviderPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(ConfigWidgetActivityBase.this, ConfigWeatherProviderActivity.class);
                    intent.putExtra("weatherDataSource", prefWeatherDataSource);
                    intent.putExtra("unlockForecastIO", prefBoughtForecastIO);
                    startActivityForResult(intent, 5);
                    return false;
                }
            });
        }

        // Returns false when no app can open the store link, so nothing happens and the click
        // counts as not handled.
        Preference donatePref = findPreference("getDonateVersion");
        if (donatePref != null) {
            donatePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference pfr) {
                    final Intent marketIntent = new Intent(Intent.ACTION_VIEW,	Uri.parse(MARKET_URL_DONATE_VERSION));
                    try {
                        startActivity(marketIntent);
                    } catch (ActivityNotFoundException e) {
                        // No app store on the device: nothing opens.
                        return false;
                    }
                    return true;
                }
            });
        }

        Preference aboutPref = findPreference("about");
        aboutPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(ConfigWidgetActivityBase.this, AboutActivity.class));
                return true;
            }
        });

        // Writes every setting under the widget id, records window size and update time, requests
        // a backup, and then either asks for location permission or reports success and triggers a
        // widget update. Values are committed before the permission branch, so they are stored
        // even if the user denies.
        Button confirmButton = findViewById(R.id.confirmWidgetConfig);
        confirmButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                TwoStatePreference nbrPrecipPref = (CheckBoxPreference) findPreference("show48Hours");
                TwoStatePreference useCurrentLocationPref = (CheckBoxPreference) findPreference("useCurrentLocation");
                TwoStatePreference borderPref = (CheckBoxPreference) findPreference("showBorder");
                TwoStatePreference pressurePref = (CheckBoxPreference) findPreference("showPressure");
                TwoStatePreference humidityPref = (CheckBoxPreference) findPreference("showHumidity");
                TwoStatePreference winddirectionsPref = (CheckBoxPreference) findPreference("showWinddirections");
                TwoStatePreference windspeedPref = (CheckBoxPreference) findPreference("showWindspeed");
                TwoStatePreference windVanePref = (CheckBoxPreference) findPreference("showWindVane");
                TwoStatePreference dayNumberPref = (CheckBoxPreference) findPreference("showDayNumber");
                TwoStatePreference expandMeteogramPref = (CheckBoxPreference) findPreference("expandMeteogram");
                TwoStatePreference showGridPref = (CheckBoxPreference) findPreference("showGrid");
                TwoStatePreference showNumberOfCloudinessPref = (CheckBoxPreference) findPreference("showCloudiness");

                boolean nbrPrecip = false;
                if (nbrPrecipPref != null) {
                    nbrPrecip = nbrPrecipPref.isChecked();
                }
                boolean showDayNumber = true;
                if (dayNumberPref != null) {
                    showDayNumber = dayNumberPref.isChecked();
                }
                // These checkboxes are dereferenced directly and must exist in the XML; only
                // "show48Hours" and "showDayNumber" fall back when missing.
                boolean border = borderPref.isChecked();
                boolean pressure = pressurePref.isChecked();
                boolean humidity = humidityPref.isChecked();
                boolean showWinddirections = winddirectionsPref.isChecked();
                boolean showWindspeed = windspeedPref.isChecked();
                boolean showWindVane = windVanePref.isChecked();
                boolean expandMeteogram = prefExpandMeteogram;
                boolean activateClickZones = prefActivateClickZones;
                boolean activateForecastDetailClickZones = prefActivateForecastDetailClickZone;
                boolean notifyNew = prefNotifyNew;
                boolean showGrid = showGridPref.isChecked();

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ConfigWidgetActivityBase.this);
                SharedPreferences.Editor editor = prefs.edit();

                editor.putBoolean(PREFIX_WEATHER_SYMBOLS_PREF + appWidgetId, prefShowWeatherIcons);
                editor.putBoolean(PREFIX_NUMBER_OF_PRECIP + appWidgetId, nbrPrecip);

                // The location fields are written only here. They hold either the loaded values or
                // the last search result picked in this session.
                editor.putString(PREFIX_LOCATION_PREF + appWidgetId, prefYRLocationString);
                editor.putString(PREFIX_LOCATION_DESCRIPTION_PREF + appWidgetId, prefLocationDescription);
                editor.putString(PREFIX_LOCATION_TITLE_DESCRIPTION_PREF + appWidgetId, prefLocationTitleDescription);
                editor.putFloat(PREFIX_LOCATION_LAT + appWidgetId, prefLatitudeLocation);
                editor.putFloat(PREFIX_LOCATION_LON + appWidgetId, prefLongitudeLocation);
                editor.putFloat(PREFIX_LOCATION_TIMEZONE + appWidgetId, prefUTCOffset);
                editor.putString(PREFIX_TIMEZONE_ID + appWidgetId, prefTimeZoneId);
                editor.putInt(PREFIX_PRECIP_COL + appWidgetId, prefPrecipColor);
                editor.putInt(PREFIX_BACKGROUND_COL + appWidgetId, prefBackgroundColor);
                editor.putInt(PREFIX_TEXT_COL + appWidgetId, prefTextColor);
                editor.putInt(PREFIX_HEADING_COL + appWidgetId, prefHeadingColor);
                editor.putInt(PREFIX_WINDSPEED_COL + appWidgetId, prefWindSpeedColor);
                editor.putInt(PREFIX_PRESSURE_COL + appWidgetId, prefPressureColor);
                editor.putInt(PREFIX_HUMIDITY_COL + appWidgetId, prefHumidityColor);
                editor.putInt(PREFIX_CLOUDINESS_COL + appWidgetId, prefCloudinessColor);

                editor.putBoolean(PREFIX_USE_CURRENT_LOCATION + appWidgetId, useCurrentLocationPref.isChecked());
                editor.putBoolean(PREFIX_CONFIGURED + appWidgetId, true);
                editor.putBoolean(PREFIX_SHOW_BORDER + appWidgetId, border);
                editor.putBoolean(PREFIX_SHOW_MODELRUN + appWidgetId, prefShowModelRun);
                editor.putBoolean(PREFIX_SHOW_PRESSURE + appWidgetId, pressure);
                editor.putBoolean(PREFIX_SHOW_HUMIDITY + appWidgetId, humidity);
                editor.putBoolean(PREFIX_SHOW_WINDDIRECTIONS + appWidgetId, showWinddirections);
                editor.putBoolean(PREFIX_SHOW_WINDSPEED + appWidgetId, showWindspeed);
                editor.putBoolean(PREFIX_SHOW_WINDVANE + appWidgetId, showWindVane);
                editor.putBoolean(PREFIX_SHOW_LOCATION_ALT + appWidgetId, prefShowLocationAltitude);
                editor.putBoolean(PREFIX_USE_DEFAULT_LOCATION_ALT + appWidgetId, prefUseDefaultLocationAltitude);
                editor.putInt(PREFIX_LOCATION_ALT + appWidgetId, prefLocationAltitude);

                editor.putBoolean(PREFIX_USE_METRICS + appWidgetId, prefUseMetrics);
                editor.putBoolean(PREFIX_AUTO_SCALE_TEMP + appWidgetId, prefAutoScaleTemp);
                editor.putInt(PREFIX_CUSTOM_MIN_TEMP + appWidgetId, prefCustomMinTemp);
                editor.putInt(PREFIX_CUSTOM_MAX_TEMP + appWidgetId, prefCustomMaxTemp);
                editor.putInt(PREFIX_PORTRAIT_WIDTH + appWidgetId, prefPortraitWidth);
                editor.putInt(PREFIX_PORTRAIT_HEIGHT + appWidgetId, prefPortraitHeight);
                editor.putInt(PREFIX_LANDSCAPE_WIDTH + appWidgetId, prefLandscapeWidth);
                editor.putInt(PREFIX_LANDSCAPE_HEIGHT + appWidgetId, prefLandscapeHeight);
                editor.putFloat(PREFIX_SCALING_CUSTOMRATIO + appWidgetId, prefCustomRatio);
                editor.putBoolean(PREFIX_SCALING_USECUSTOMRATIO + appWidgetId, prefUseCustomRatio);

                editor.putBoolean(PREFIX_TITLE_PRECIPITATION + appWidgetId, prefTitlePrecipitation);
                editor.putBoolean(PREFIX_TITLE_PRECIPITATION_LT + appWidgetId, prefTitlePrecipitationLT);
                editor.putBoolean(PREFIX_TITLE_CURRENT_TEMPERATURE + appWidgetId, prefTitleTemperature);
                editor.putBoolean(PREFIX_FEEL_LIKE_TEMP + appWidgetId, prefFeelLikeTemperature);
                editor.putBoolean(PREFIX_TITLE_CURRENT_PRESSURE + appWidgetId, prefTitlePressure);
                editor.putBoolean(PREFIX_TITLE_CURRENT_WIND + appWidgetId, prefTitleWind);
                editor.putBoolean(PREFIX_TITLE_CURRENT_HUMIDITY + appWidgetId, prefTitleHumidity);
                editor.putInt(PREFIX_UPDATE_INTERVAL + appWidgetId, prefUpdateInterval);
                editor.putInt(PREFIX_WEATHER_DATA_SOURCE + appWidgetId, prefWeatherDataSource);
                // Shared flag with no widget suffix; writing it here also changes what every other
                // widget reads.
                editor.putBoolean(PREFIX_BOUGHT_FORECASTIO, prefBoughtForecastIO);

                editor.putBoolean(PREFIX_UNIT_USEMM + appWidgetId, prefUseMM);
                editor.putInt(PREFIX_WIND_SPEED_UNIT + appWidgetId, prefUnitWind);
                editor.putBoolean(PREFIX_TITLE_WIND_BFT + appWidgetId, prefUnitWindTitleInBft);
                editor.putBoolean(PREFIX_TITLE_MOONPHASE + appWidgetId, prefTitleMoonPhase);
                editor.putBoolean(PREFIX_TITLE_UVINDEX + appWidgetId, prefTitleUVIndex);
                editor.putBoolean(PREFIX_DAYNUMBER + appWidgetId, showDayNumber);
                editor.putBoolean(PREFIX_HOUR24H + appWidgetId, prefHour24H);
                editor.putBoolean(PREFIX_DAYFORMAT + appWidgetId, prefDayFirstFormat);
                editor.putBoolean(PREFIX_EXPANDMETEOGRAM + appWidgetId, expandMeteogram);
                editor.putBoolean(PREFIX_ACTIVATE_CLICKZONES + appWidgetId, activateClickZones);
                editor.putBoolean(PREFIX_ACTIVATE_FORECAST_DETAIL_CLICKZONE + appWidgetId, activateForecastDetailClickZones);

                editor.putBoolean(PREFIX_NOTIFYNEW + appWidgetId, notifyNew);
                editor.putBoolean(PREFIX_WEATHERICONSTEMPERATURE + appWidgetId, prefWeatherIconsTemperature);
                editor.putBoolean(PREFIX_SHOWGRID + appWidgetId, showGrid);
                editor.putInt(PREFIX_CLOUDINESS + appWidgetId, prefShowCloudiness);
                editor.putInt(PREFIX_FIXEDWIDTH + appWidgetId, prefFixedWidth);

                editor.putBoolean(PREFIX_DAYNIGHT + appWidgetId, prefDayNight);
                editor.putBoolean(PREFIX_NIGHTSTRIP + appWidgetId, prefNightStrip);
                editor.putInt(PREFIX_NIGHTCOLOR + appWidgetId, prefNightStripColor);
                editor.putBoolean(PREFIX_DAYSTRIP + appWidgetId, prefDayStrip);
                editor.putInt(PREFIX_DAYCOLOR + appWidgetId, prefDayStripColor);

                editor.putFloat(PREFIX_TEMP_THICKNESS + appWidgetId, prefTempThickness);
                editor.putFloat(PREFIX_PRESSURE_THICKNESS + appWidgetId, prefPressureThickness);
                editor.putFloat(PREFIX_WINDDIRECTION_THICKNESS + appWidgetId, prefWinddirectionThickness);
                editor.putFloat(PREFIX_WINDSPEED_THICKNESS + appWidgetId, prefWindspeedThickness);
                editor.putFloat(PREFIX_HUMIDITY_THICKNESS + appWidgetId, prefHumidityThickness);
                editor.putFloat(PREFIX_TEMP_BADGES_SIZE + appWidgetId, prefTempBadgesSize);
                editor.putFloat(PREFIX_MAX_PRECIP + appWidgetId, (float) prefMaxPrecip);
                editor.putInt(PREFIX_MAX_WINDSPEED + appWidgetId, prefMaxWindspeed);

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
                editor.putBoolean(PREFIX_SUNRISE_SUNSET_TITLE + appWidgetId, prefShowSunriseSunsetInTitle);

                editor.putBoolean(PREFIX_SHOW_GRAY_MOON_ICONS + appWidgetId, prefShowGrayMoonIcons);
                editor.putInt(PREFIX_WEATHER_ICON_THEME + appWidgetId, prefWeatherIconTheme);
                editor.putFloat(PREFIX_WEATHER_ICON_SCALE + appWidgetId, prefWeatherIconScale);

                editor.putBoolean(PREFIX_FORCEPORTRAITMODEUPDATE + appWidgetId, prefForcePortraitModeUpdate);

                // The whole default display, in pixels, measured at the moment confirm is pressed.
                Display display = ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                windowWidth = display.getWidth();
                windowHeight = display.getHeight();
                editor.putInt(PREFIX_WINDOW_WIDTH, windowWidth);
                editor.putInt(PREFIX_WINDOW_HEIGHT, windowHeight);

                // set(1900, 0, 1) replaces year, month (0 is January) and day but keeps the
                // current time of day. The stored millisecond value is therefore negative, before
                // 1970.
                Calendar calendar = Calendar.getInstance();
                calendar.set(1900, 0, 1);
                editor.putLong(PREFIX_UPDATE_TIME + appWidgetId, calendar.getTimeInMillis());

                // commit is synchronous, so the values are stored before the update broadcast
                // below is sent.
                editor.commit();

                // Asks the backup service to include the changed preferences in its next pass.
                BackupManager backupManager = new  BackupManager(ConfigWidgetActivityBase.this);
                backupManager.dataChanged();

                // Permission is requested only when the current location is on and coarse or fine
                // location is missing, or, on API 29 and above, background location is missing.
                // The activity then stays open with the result still cancelled, and the user has
                // to press confirm again.
                if (useCurrentLocationPref.isChecked() &&
                        ((ContextCompat.checkSelfPermission(ConfigWidgetActivityBase.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) ||
                        (ContextCompat.checkSelfPermission(ConfigWidgetActivityBase.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) ||
                        ((Build.VERSION.SDK_INT >= 29) && (ContextCompat.checkSelfPermission(ConfigWidgetActivityBase.this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED)))) {
                    ActivityCompat.requestPermissions(ConfigWidgetActivityBase.this,
                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                            REQUEST_CODE_PERMISSION_LOCATION);
                } else {
                    // A configuration activity reports success by returning RESULT_OK with the
                    // same widget id; the host then keeps the widget.
                    Intent resultValue = new Intent();
                    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    setResult(RESULT_OK, resultValue);

                    Log.d(TAG, "onClick: isBig = " + isBig);
                    // The provider class is the big one when isBig is set, else the long-term one
                    // when isLongTerm is set, else the plain one. The update broadcast names only
                    // this widget id.
                    Intent intent = new Intent(ConfigWidgetActivityBase.this, isBig ? WeatherWidgetProviderTempBig.class :
                            (isLongTerm ? WeatherWidgetProviderTempLongTerm.class : WeatherWidgetProviderTemp.class));
                    intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
                    sendBroadcast(intent);
                    finish();
                }
            }
        });

        Button backButton = findViewById(R.id.cancelWidgetConfig);
        backButton.setOnClickListener(new View.OnClickListener() {

            // Explicitly cancelled: nothing is written, and the host receives RESULT_CANCELED.
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /*
     * Set Id's for default settings
     */
    private void setDefaultSettingsWidgetId(boolean isBig, boolean isLongTerm) {
        // For example, (true, false) and (true, true) both give 99998, (false, true) gives 99997,
        // and (false, false) gives 99999.
        defaultSettingsWidgetId = isBig ? DEFAULT_SETTINGS_WIDGETID_5DAYWIDGET : (isLongTerm ? DEFAULT_SETTINGS_WIDGETID_LONGTERMWIDGET : DEFAULT_SETTINGS_WIDGETID);
    }

    private void setupActionBar() {
        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(R.string.common_settings);
    }

    /**
     * The framework instantiates activities through a public no-argument constructor, so each
     * subclass needs one that calls this with fixed values. Everything set here is in place before
     * onCreate.
     */
    public ConfigWidgetActivityBase(boolean isBig, boolean isLongTerm, int preferencesXmlId) {
        this.preferencesXmlId = preferencesXmlId;
        this.isBig = isBig;
        this.isLongTerm = isLongTerm;
        setDefaultSettingsWidgetId(isBig, isLongTerm);
    }

    /**
     * 1 maps to the cloudiness text, 2 to the clear text, and 0 or any other integer to the
     * no-cloudiness text.
     */
    public String getShowCloudinessSummary() {
        if (prefShowCloudiness == CLOUDINESS_CLOUDS) {
            return getString(R.string.showCloudiness);
        } else {
            if (prefShowCloudiness == CLOUDINESS_CLEAR) {
                return getString(R.string.showClear);
            } else {
                return getString(R.string.noCloudiness);
            }
        }
    }

    /**
     * Dispatches on request code: 1 title, 2 units, 3 day/night, 4 advanced, 5 provider, 6 lines,
     * 7 symbols. Codes 1 to 7 dereference data, and any other code changes nothing. Results update
     * fields only; storage waits for confirm.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            prefTitlePrecipitation = data.getBooleanExtra("showPrecipitation", false);
            // For short-term widgets the LT flag keeps its loaded value, since only the long-term
            // title screen returns it.
            if (isLongTerm) {
                prefTitlePrecipitationLT = data.getBooleanExtra("showPrecipitationLT", true);
            }
            prefTitleTemperature = data.getBooleanExtra("showCurrentTemperature", false);
            prefFeelLikeTemperature = data.getBooleanExtra("showWindChill", false);
            prefTitlePressure = data.getBooleanExtra("showCurrentPressure", false);
            prefTitleWind = data.getBooleanExtra("showCurrentWind", false);
            prefTitleHumidity = data.getBooleanExtra("showCurrentHumidity", false);
            prefUnitWindTitleInBft = data.getBooleanExtra("showTitleWindSpeedInBft", false);
            prefTitleMoonPhase = data.getBooleanExtra("showTitleMoonPhaseIcon", false);
            prefTitleUVIndex = data.getBooleanExtra("showTitleUVIndex", false);
            prefShowSunriseSunsetInTitle = data.getBooleanExtra("showTitleSunriseSunset", false);
            prefShowModelRun = data.getBooleanExtra("showModelRun", false);
            prefShowLocationAltitude = data.getBooleanExtra("showLocationAltitude", false);
        } else {
            if (requestCode == 2) {
                prefUseMetrics = data.getBooleanExtra("useMetrics", true);
                prefUseMM = data.getBooleanExtra("useMM", true);
                prefUnitWind = data.getIntExtra("windSpeedUnit", 0);
                prefHour24H = data.getBooleanExtra("showHour24HFormat", true);
                prefDayFirstFormat = data.getBooleanExtra("showDayFirstFormat", true);
                // The fallbacks here are the plain resource values defaultMaxPrecipitation and
                // defaultMaxWindspeedMaxMeterPerSecond, with no day factor or unit conversion
                // applied.
                prefMaxPrecip = data.getDoubleExtra("maxPrecipitation", getResources().getInteger(R.integer.defaultMaxPrecipitation));
                prefMaxWindspeed = data.getIntExtra("maxWindspeed", getResources().getInteger(R.integer.defaultMaxWindspeedMaxMeterPerSecond));

                prefAutoScaleTemp = data.getBooleanExtra("autoScaleTemp", true);
                prefCustomMinTemp = data.getIntExtra("customScaleMinTemp", 0);
                prefCustomMaxTemp = data.getIntExtra("customScaleMaxTemp", 28);
            } else {
                if (requestCode == 3) {
                    prefDayNight = data.getBooleanExtra("showDayNightShade", false);
                    prefNightStrip = data.getBooleanExtra("showNightStrip", false);
                    prefNightStripColor = data.getIntExtra("nightStripColor", getResources().getInteger(R.integer.COLOR_DAY_DEFAULT));
                    prefDayStrip = data.getBooleanExtra("showDayStrip", false);
                    prefDayStripColor = data.getIntExtra("dayStripColor", getResources().getInteger(R.integer.COLOR_DAY_DEFAULT));
                } else {
                    if (requestCode == 4) {
                        prefUpdateInterval = data.getIntExtra("updateInterval", 0);
                        prefExpandMeteogram = data.getBooleanExtra("expandMeteogram", false);
                        prefActivateClickZones = data.getBooleanExtra("activateClickZones", false);
                        prefActivateForecastDetailClickZone = data.getBooleanExtra("activateForecastDetailClickZones", false);
                        prefNotifyNew = data.getBooleanExtra("notifyNew", false);
                        prefFixedWidth = data.getIntExtra("fixedWidth", WIDGET_NO_FIXED_WIDTH);
                        prefUseDefaultLocationAltitude = data.getBooleanExtra("useDefaultLocationAltitude", false);
                        prefLocationAltitude = data.getIntExtra("locationAltitude", -1);

                        prefPortraitWidth = data.getIntExtra("portraitWidth", 4);
                        prefPortraitHeight =  data.getIntExtra("portraitHeight", 1);
                        prefLandscapeWidth = data.getIntExtra("landscapeWidth", 4);
                        prefLandscapeHeight = data.getIntExtra("landscapeHeight", 1);
                        prefCustomRatio = data.getFloatExtra("customRatio", (float) 3.5);
                        prefUseCustomRatio = data.getBooleanExtra("useCustomRatio", false);

                        prefForcePortraitModeUpdate = data.getBooleanExtra("scalingForcePortraitUpdate", false);
                    } else {
                        // A new source updates the provider summary and reapplies the pressure
                        // rules at once; for example, returning source 3 unchecks and disables the
                        // pressure checkbox.
                        if (requestCode == 5) {
                            prefWeatherDataSource = data.getIntExtra("weatherDataSource", 0);
                            prefBoughtForecastIO = data.getBooleanExtra("unlockForecastIO", false);

                            Preference weatherProviderPref = findPreference("chooseWeatherProvider");
                            weatherProviderPref.setSummary(WeatherConstants.getDataSourceSummary(this, prefWeatherDataSource));

                            changeEnabledPreferencesAndPreferencesOnDataSource(prefWeatherDataSource);
                        } else {
                            if (requestCode == 6) {
                                // These fallbacks are the same numbers loadPrefs uses (0.25
                                // widths, styles 10 or 30, points 0), so the two lists should
                                // change together.
                                prefTempThickness = data.getFloatExtra("tempThickness", 0.25F);
                                prefPressureThickness = data.getFloatExtra("pressureThickness", 0.25F);
                                prefWinddirectionThickness = data.getFloatExtra("winddirectionThickness", 0.25F);
                                prefWindspeedThickness = data.getFloatExtra("windspeedThickness", 0.25F);
                                prefHumidityThickness = data.getFloatExtra("humidityThickness", 0.25F);
                                prefTempBadgesSize = data.getFloatExtra("tempLineBadgesSize", 0.25F);

                                prefTempLineStyle = data.getIntExtra("tempLineStyle", 10);
                                prefPressureLineStyle = data.getIntExtra("pressureLineStyle", 10);
                                prefWinddirectionLineStyle = data.getIntExtra("winddirectionLineStyle", 30);
                                prefWindspeedLineStyle = data.getIntExtra("windspeedLineStyle", 10);
                                prefHumidityLineStyle = data.getIntExtra("humidityLineStyle", 10);

                                prefTempLineStylePoint = data.getIntExtra("tempLineStylePoint", 0);
                                prefPressureLineStylePoint = data.getIntExtra("pressureLineStylePoint", 0);
                                prefWinddirectionLineStylePoint = data.getIntExtra("winddirectionLineStylePoint", 0);
                                prefWindspeedLineStylePoint = data.getIntExtra("windspeedLineStylePoint", 0);
                                prefHumidityLineStylePoint = data.getIntExtra("humidityLineStylePoint", 0);

                                prefTempBadges = data.getBooleanExtra("tempLineBadges", false);
                                prefTempBadgesNoDecimals = data.getBooleanExtra("tempLineBadgesNoDecimals", false);
                                prefTempBadgesColor = data.getIntExtra("tempLineBadgesColor", 0);

                            } else {
                                // Symbol settings come back under the same extra names they were
                                // sent with from the symbols launcher.
                                if (requestCode == 7) {
                                    prefShowGrayMoonIcons = data.getBooleanExtra("showGrayMoonIcons", false);
                                    prefShowWeatherIcons = data.getBooleanExtra("showWeatherSymbols", true);
                                    prefWeatherIconTheme = data.getIntExtra("weatherIconTheme", 0);
                                    prefWeatherIconScale = data.getFloatExtra("weatherIconScale", 0.3F);
                                    prefWeatherIconsTemperature = data.getBooleanExtra("weatherIconsTemperature", false);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup the action bar.
        setupActionBar();

        // The layout must be set before the XML is added and before initPreferences, which looks
        // up the list view and the confirm and cancel buttons.
        setContentView(R.layout.widget_layout_temp_config);
        addPreferencesFromResource(preferencesXmlId);

        initPreferences();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_LOCATION:
                // Only the first result decides, which is coarse location in the requested order.
                // An empty array, as happens when the request is interrupted, counts as denied.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(),"Great! Permission granted. Hit the Save button to load the widget!" ,Toast.LENGTH_LONG).show();
                } else {
                    // On denial the current-location checkbox is unchecked, so the next confirm
                    // stores false and does not ask for permission again.
                    CheckBoxPreference currentLocationPref = (CheckBoxPreference) findPreference("useCurrentLocation");
                    currentLocationPref.setChecked(false);
                    Toast.makeText(getApplicationContext(),"Disabled the current location feature. Permission was denied." ,Toast.LENGTH_LONG).show();
                }
                break;
        }
    }
}
