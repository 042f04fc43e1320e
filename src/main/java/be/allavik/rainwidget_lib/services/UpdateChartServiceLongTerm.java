/*
 * Builds the long-term meteogram image for one home-screen widget and pushes it to the widget,
 * once for each enqueued work item. onHandleWork reads that widget's settings from the default
 * shared preferences, keyed by widget id. When the device is online and the update interval has
 * passed, it downloads a forecast; it retries if that fails and otherwise falls back to serialized
 * cache files kept per widget. It then shifts times to the location's offset, converts units and
 * reshapes the list into 6-hour steps. getChartAsBitmap builds a combined AChartEngine chart, with
 * setChartSettings setting its scales and labels, and then draws weather icons, temperature badges
 * and wind vanes onto the rendered bitmap. The finished RemoteViews get click zones, colours and a
 * title before AppWidgetManager receives them, and an optional notification reports a new model
 * run.
 */
package be.allavik.rainwidget_lib.services;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.JobIntentService;

import be.allavik.location.service.geonames.GeonamesLocationService;
import be.allavik.location.service.google.geocodeapi.GoogleGeocodeAPI;
import be.allavik.rainwidget_lib.R;
import be.allavik.rainwidget_lib.WeatherIconMapper;
import be.allavik.rainwidget_lib.WeatherIconMapperHelper;
import be.allavik.rainwidget_lib.WeatherWidgetProviderTempLongTerm;
import be.allavik.rainwidget_lib.exceptions.ChartBuilderException;
import be.allavik.rainwidget_lib.ui.ConfigLineThicknessActivity;
import be.allavik.rainwidget_lib.ui.ConfigWidgetActivityLongTerm;
import be.allavik.rainwidget_lib.ui.DetailsActivity;
import be.allavik.rainwidget_lib.ui.util.TemperatureColorUtils;
import be.allavik.weather.business.WeatherForecastLocation;
import be.allavik.weather.business.WindObservation;
import be.allavik.weather.business.yr.WeatherForecast;
import be.allavik.weather.business.yr.WeatherForecastModelRun;
import be.allavik.weather.business.yr.WeatherForecastYR;
import be.allavik.weather.service.WeatherForecastService;
import be.allavik.weather.service.yr.YRForecastLocationService;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class UpdateChartServiceLongTerm extends JobIntentService
{
    protected static final int NUMBER_OF_PRECIP_48H = 48;
    protected static final int NUMBER_OF_PRECIP_24H = 24;
    /**
     * Id of the widget being drawn. It is read from the intent extras and appended to every
     * preference key and cache file name used in this class.
     */
    protected int appWidgetId;
    /**
     * Layout resource chosen by getWidgetLayout from fixedWidth and expandMeteogram, so both of
     * those must be read before it is called.
     */
    protected int layoutIdWidget;
    /**
     * Location details from the download or the cache file. This can be null when the location
     * cache file could not be read, which the sunrise and sunset extras survive by catching
     * exceptions.
     */
    protected WeatherForecastLocation forecastLocation;
    /**
     * Entries drawn in the chart. They are changed in place during a run: times are shifted, units
     * converted, leading entries removed and the precipitation of re-added entries replaced.
     */
    protected List<WeatherForecastYR> forecasts;
    /**
     * Model runs of the forecast. The date of the last entry drives isNewForecast and the update
     * time shown in the title.
     */
    protected List<WeatherForecastModelRun> forecastModelRuns;
    protected WeatherForecast weatherForecast;
    /**
     * Views built during a run. A fresh RemoteViews replaces them before the final render, so the
     * earlier "Updating..." or error text and click bindings are not reused.
     */
    protected RemoteViews updateViews;
    protected int textColor;
    protected Class configurationClass;
    /**
     * Number of entries drawn, at most 32. Every series loop, the icon loop and the x-axis labels
     * run over this count.
     */
    protected int numberOfPrecip;


    private static final String TAG = "UpdChrtServiceLT";

    /**
     * Maximum number of further download attempts after the first one returned nothing; each
     * attempt waits 3 seconds first.
     */
    private static final int NUMBER_OF_CONNECTION_TRIES = 5;
    private static final int WAIT_PERIOD_BETWEEN_CONNECTION_TRIES = 5000;

    /**
     * Value that setChartSettings multiplies by 3 to get the top of the precipitation scale. It is
     * the user's value, or a resource default that is converted to inches when mm are off.
     */
    private double maxPrecipValue;
    /**
     * Top of the wind speed scale, in the chosen wind speed unit, cut into quarters for the
     * labels.
     */
    private int maxWindspeedValue;
    /**
     * When true, the larger layout is used, the title text views are left unwritten and the
     * location is moved into the chart title instead.
     */
    private boolean expandMeteogram;
    /**
     * Sum of precipitation over the drawn entries, added up in getChartAsBitmap. initPrecipValues
     * zeroes it at the start of each run; it feeds the chart title and the notification text.
     */
    private double sumPrecip;
    private double sumPrecipMax;
    private int precipBarColor;
    private int backgroundColor;
    private int windspeedColor;
    private int pressureColor;
    private int humidityColor;
    private int cloudinessColor;
    private int tempLineStyle;
    private int pressureLineStyle;
    private int winddirectionLineStyle;
    private int windspeedLineStyle;
    private int humidityLineStyle;
    private float tempThickness;
    private float pressureThickness;
    private float winddirectionThickness;
    private float windspeedThickness;
    private float humidityThickness;
    private int tempLineStylePoint;
    private int pressureLineStylePoint;
    private int winddirectionLineStylePoint;
    private int windspeedLineStylePoint;
    private int humidityLineStylePoint;
    private int theme;
    /**
     * Icon scale preference. Values from 0.2 to 0.4 are snapped to 0.3 when drawing, which makes
     * the scale factor exactly 1.
     */
    private float weatherIconScale;
    private boolean useMetrics;
    private boolean useMM;
    private int windSpeedUnit;
    private int pressureUnit;
    private boolean autoScaleTemp;
    private int customMinTemp;
    private int customMaxTemp;
    private int updateInterval;
    private boolean showDayNumber;
    private boolean showHourIn24HFormat;
    private boolean showDayFirstFormat;
    private boolean showGrid;
    private int fixedWidth;
    private boolean activateClickZones;
    private boolean activateForecastDetailClickZone;
    private boolean prefNotifyNew;

    /**
     * Lowest and highest drawn temperatures, in the display unit. getChartAsBitmap stores them for
     * the notification text.
     */
    private double notificationMinTemp;
    private double notificationMaxTemp;

    /**
     * Offset of the location from UTC in hours. It is read from preferences, replaced by the
     * device offset when the current location is used, and applied to forecast and model run
     * times.
     */
    private float locationUTCOffset;
    /**
     * Title text of the widget. It falls back to a default or the current-location string, and is
     * rewritten from the geocoder when the current location is used.
     */
    private String locationTitleDescription;
    private boolean showLocation;
    private boolean showPrecipitationInTitleLongTerm;

    /**
     * Width divided by height of the chart bitmap and the background bitmap. Each run recomputes
     * it from the cell sizes, or takes the custom ratio.
     */
    private double chartRatio=3.5d;
    /**
     * Set once the cache file supplied the forecasts; the title then gets a trailing " -".
     */
    private boolean usedCacheForForecasts = false;

    /**
     * Widget size in cells for each orientation, turned into chartRatio by calculateChartRatio
     * unless useCustomRatio is set.
     */
    int scaleLandscapeHeight;
    int scalePortraitHeight;
    int scaleLandscapeWidth;
    int scalePortraitWidth;
    boolean useCustomRatio;

    /**
     * Badge settings: whether to circle the extreme temperatures, whether to round them, a colour
     * mode from 0 to 3, and a size factor relative to 0.25.
     */
    private boolean tempBadges;
    private boolean tempBadgesNoDecimals;
    private int tempBadgesColor;
    private float tempBadgeSize;

    private static final int NUMBER_OF_WEATHER_ICONS=12;

    /**
     * Two-digit pattern, so 5 becomes "05"; used for the day, month, hour and minute of the model
     * run in the title.
     */
    protected static DecimalFormat decimalHourformat = new DecimalFormat("00");
    protected static DecimalFormat decimalPrecipformat = new DecimalFormat("0.0");
    /**
     * Optional single decimal for the wind speed labels, so 7.5 stays "7.5" and 7.0 becomes "7".
     */
    protected static DecimalFormat decimalWindspeedformat = new DecimalFormat("0.#");

    /**
     * Fallbacks used when the widget has no stored location or title.
     */
    private static final String DEFAULT_YRLOCATIONSTRING = "Belgium/Brussels/Brussels";
    private static final String DEFAULT_TITLELOCATIONSTRING = "Brussels (Belgium)";


    /**
     * Queues an intent for this service under a fixed job id. JobIntentService runs onHandleWork
     * for each queued intent on a background thread, one at a time, which is why the retry loop
     * may block with sleeps.
     */
    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, UpdateChartServiceLongTerm.class, 72132, intent);
    }


    /**
     * Runs one full update for the widget whose id is in the intent extras. It loads the settings,
     * gets forecasts (download, retries, then cache), reshapes and converts them, binds the click
     * zones, renders the chart and background, sets the title texts and may post a notification.
     * An early return leaves the widget showing whatever was last pushed, such as "Updating..." or
     * an error text.
     */
    @SuppressLint("UnspecifiedImmutableFlag")
    @Override
    protected void onHandleWork(Intent intent) {

        // All settings below are per widget: each key is a name followed by appWidgetId, so every
        // widget instance keeps its own values.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        Bundle extras = intent.getExtras();
        appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
        expandMeteogram = sharedPref.getBoolean("EXPANDMETEOGRAM" + appWidgetId, false);
        fixedWidth = sharedPref.getInt("FIXEDWIDTH" + appWidgetId, 0);
        // Must come after expandMeteogram and fixedWidth are read, because getWidgetLayout reads
        // both fields.
        layoutIdWidget = getWidgetLayout();
        String defaultLocation = sharedPref.getString("LOC" + appWidgetId, DEFAULT_YRLOCATIONSTRING );
        locationTitleDescription = sharedPref.getString("LOCTITLEDESCR" + appWidgetId, DEFAULT_TITLELOCATIONSTRING );
        boolean showWeatherIcons = sharedPref.getBoolean("WEATHERSYBMOLS" + appWidgetId, true);
        float defaultLatitude = sharedPref.getFloat("LAT" + appWidgetId, 50.855595f);
        float defaultLongitude = sharedPref.getFloat("LON" + appWidgetId, 4.351908f);
        boolean showChartBorder = sharedPref.getBoolean("BORDER" + appWidgetId, false);
        boolean showModel = sharedPref.getBoolean("SHOWMODEL" + appWidgetId, false);
        boolean showPressure = sharedPref.getBoolean("PRESSURE" + appWidgetId, false);
        int showCloudiness = sharedPref.getInt("SHOWCLOUDS" + appWidgetId, 0);
        boolean showWindDirection = sharedPref.getBoolean("WINDDIRECTIONS" + appWidgetId, false);
        boolean showWindSpeed = sharedPref.getBoolean("WINDSPEED" + appWidgetId, false);
        boolean showWindVane = sharedPref.getBoolean("WINDVANE" + appWidgetId, false);
        boolean showHumidity = sharedPref.getBoolean("HUMIDITY" + appWidgetId, false);
        boolean showAltitude = sharedPref.getBoolean("LOCATION_ALT" + appWidgetId, false);
        showLocation = sharedPref.getBoolean("LOCATION_NAME" + appWidgetId, true);
        boolean showWidgetType = sharedPref.getBoolean("WIDGET_TYPE" + appWidgetId, true);
        useCustomRatio = sharedPref.getBoolean("USECUSTOMRATIO" + appWidgetId, false);
        useMetrics = sharedPref.getBoolean("USE_METR" + appWidgetId, true);
        autoScaleTemp = sharedPref.getBoolean("AUTO_SCALE_TEMP" + appWidgetId, true);
        customMinTemp = sharedPref.getInt("CUSTOM_MIN_TEMP" + appWidgetId, 0);
        customMaxTemp = sharedPref.getInt("CUSTOM_MAX_TEMP" + appWidgetId, 28);
        useMM = sharedPref.getBoolean("UNITMM" + appWidgetId, true);
        windSpeedUnit = sharedPref.getInt("WINDSPEEDUNIT" + appWidgetId, 0);
        pressureUnit = sharedPref.getInt("PRESSUREUNIT" + appWidgetId, 0);
        updateInterval = sharedPref.getInt("UPDATEINTERVAL" + appWidgetId, 0);
        showPrecipitationInTitleLongTerm = sharedPref.getBoolean("TITLE_PRECIPITATION_LT" + appWidgetId, true);
        showDayNumber = sharedPref.getBoolean("DAYNUMBER" + appWidgetId, true);
        showHourIn24HFormat = sharedPref.getBoolean("HOUR24H" + appWidgetId, true);
        showDayFirstFormat = sharedPref.getBoolean("DAYFORMAT" + appWidgetId, true);
        showGrid = sharedPref.getBoolean("SHOWGRID" + appWidgetId, true);
        prefNotifyNew = sharedPref.getBoolean("NOTIFYNEW" + appWidgetId, false);
        activateClickZones = sharedPref.getBoolean("ACTIVATECLICKZONES" + appWidgetId, false);
        activateForecastDetailClickZone = sharedPref.getBoolean("ACTIVATEFORECASTDETAILCLICKZONE" + appWidgetId, false);
        float defaultMaxPrecip;
        if(useMM) {
            // Default precipitation top in mm, three times the resource value; setChartSettings
            // multiplies it by 3 again for the axis.
            defaultMaxPrecip = this.getResources().getInteger(R.integer.defaultMaxPrecipitation) * 3.0f;
        } else {
            // Same default converted to inches with the 0.0394 mm-to-inch factor used throughout
            // this class.
            defaultMaxPrecip = (float) (this.getResources().getInteger(R.integer.defaultMaxPrecipitation) * 0.0394) * 3.0f;
        }
        maxPrecipValue = sharedPref.getFloat("MAX_PRECIP" + appWidgetId, defaultMaxPrecip);
        // Default wind scale top: 20 m/s converted to the chosen unit and truncated to an int.
        maxWindspeedValue = sharedPref.getInt("MAX_WINDSPEED" + appWidgetId, (int)WindObservation.convertWindSpeedInMeterPerSecondToOtherUnit(20.0, windSpeedUnit));

        // Thicknesses are read as multiples of 0.25. For example, 0.5 doubles the temperature line
        // width from 3 to 6 in getChartAsBitmap.
        tempThickness = sharedPref.getFloat("TEMP_THICKNESSV2" + appWidgetId, 0.25f);
        pressureThickness = sharedPref.getFloat("PRESSURE_THICKNESSV2" + appWidgetId, 0.25f);
        winddirectionThickness = sharedPref.getFloat("WINDDIRECTION_THICKNESSV2" + appWidgetId, 0.25f);
        windspeedThickness = sharedPref.getFloat("WINDSPEED_THICKNESSV2" + appWidgetId, 0.25f);
        humidityThickness = sharedPref.getFloat("HUMIDITY_THICKNESSV2" + appWidgetId, 0.25f);
        // A temperature line style of 99 gives the temperature line a width of 0 in
        // getChartAsBitmap; other values go to ConfigLineThicknessActivity.getStroke.
        tempLineStyle = sharedPref.getInt("TEMP_LINE_STYLE" + appWidgetId, 10);
        pressureLineStyle = sharedPref.getInt("PRESSURE_LINE_STYLE" + appWidgetId, 10);
        winddirectionLineStyle = sharedPref.getInt("WINDDIRECTION_LINE_STYLE" + appWidgetId, 30);
        windspeedLineStyle = sharedPref.getInt("WINDSPEED_LINE_STYLE" + appWidgetId, 10);
        humidityLineStyle = sharedPref.getInt("HUMIDITY_LINE_STYLE" + appWidgetId, 10);
        tempBadges = sharedPref.getBoolean("TEMP_BADGES" + appWidgetId, false);
        tempBadgesNoDecimals = sharedPref.getBoolean("TEMP_BADGES_NO_DECIMALS" + appWidgetId, false);
        tempBadgesColor = sharedPref.getInt("TEMP_BADGES_COLOR" + appWidgetId, 0);
        tempBadgeSize = sharedPref.getFloat("TEMP_BADGES_SIZEV2" + appWidgetId, 0.25f);

        tempLineStylePoint = sharedPref.getInt("TEMP_LINE_STYLE_POINT" + appWidgetId, 0);
        pressureLineStylePoint = sharedPref.getInt("PRESSURE_LINE_STYLE_POINT" + appWidgetId, 0);
        winddirectionLineStylePoint = sharedPref.getInt("WINDDIRECTION_LINE_STYLE_POINT" + appWidgetId, 0);
        windspeedLineStylePoint = sharedPref.getInt("WINDSPEED_LINE_STYLE_POINT" + appWidgetId, 0);
        humidityLineStylePoint = sharedPref.getInt("HUMIDITY_LINE_STYLE_POINT" + appWidgetId, 0);

        theme = sharedPref.getInt("WEATHER_ICON_THEME" + appWidgetId, 0);
        weatherIconScale = sharedPref.getFloat("WEATHER_ICON_SCALEV2" + appWidgetId, 0.3f);
        scalePortraitWidth =  sharedPref.getInt("DIM_PORTRAIT_WIDTH" + appWidgetId, 4);
        scalePortraitHeight =  sharedPref.getInt("DIM_PORTRAIT_HEIGHT" + appWidgetId, 1);
        scaleLandscapeWidth =  sharedPref.getInt("DIM_LANDSCAPE_WIDTH" + appWidgetId, 4);
        scaleLandscapeHeight =  sharedPref.getInt("DIM_LANDSCAPE_HEIGHT" + appWidgetId, 1);

        // The portrait cell sizes apply when the device is in portrait or the widget is forced
        // into portrait mode. For example, 4x1 portrait gives a ratio of 3.5 and 4x1 landscape
        // gives 4.5.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT || sharedPref.getBoolean("PORTRAIT_MODE" + appWidgetId, false) ) {
            chartRatio = calculateChartRatio(scalePortraitWidth, scalePortraitHeight, true);
        } else {
            chartRatio = calculateChartRatio(scaleLandscapeWidth, scaleLandscapeHeight, false);
        }

        // A custom ratio replaces the computed one completely.
        if(useCustomRatio) {
            chartRatio = sharedPref.getFloat("DIM_CUSTOMRATIO" + appWidgetId, 3.5f);
        }


        // When not expanded, "Updating..." is pushed right away so the user sees progress during
        // the download.
        updateViews = new RemoteViews(this.getApplicationContext().getPackageName(), layoutIdWidget);
        if(!expandMeteogram) {
            updateViews.setTextViewText(R.id.chartImageTitleTextView, "Updating...");
            AppWidgetManager.getInstance(this.getApplicationContext()).updateAppWidget(appWidgetId, updateViews);
        }

        locationUTCOffset = sharedPref.getFloat("TZ" + appWidgetId, 0.00f);
        Resources res = getResources();
        precipBarColor = sharedPref.getInt("PRECIPCOL" + appWidgetId, res.getInteger(R.integer.COLOR_PRECIP_DEFAULT));
        backgroundColor = sharedPref.getInt("BGCOL" + appWidgetId, res.getInteger(R.integer.COLOR_BACKGROUND_DEFAULT));
        textColor = sharedPref.getInt("TXCOL" + appWidgetId, res.getInteger(R.integer.COLOR_TEXT_DEFAULT));
        // Wind speed falls back to the precipitation bar colour when no colour of its own is
        // stored.
        windspeedColor  = sharedPref.getInt("WINDSPEEDCOL" + appWidgetId, precipBarColor);
        pressureColor  = sharedPref.getInt("PRESSURECOL" + appWidgetId, res.getInteger(R.integer.COLOR_PRESSURE_DEFAULT));
        humidityColor  = sharedPref.getInt("HUMIDITYCOL" + appWidgetId, res.getInteger(R.integer.COLOR_HUMIDITY_DEFAULT));
        cloudinessColor  = sharedPref.getInt("CLOUDINESSCOL" + appWidgetId, res.getInteger(R.integer.COLOR_CLOUDINESS_CLEAR));
        int headingColor = sharedPref.getInt("HDCOL" + appWidgetId, res.getInteger(R.integer.COLOR_HEADING_DEFAULT));

        // The sums are fields added up inside getChartAsBitmap, so they must be zeroed before each
        // run.
        initPrecipValues();

        // When set, the coordinates come from the currentLatitude and currentLongitude extras
        // instead of the stored LAT and LON.
        boolean currentLocationEnabled = extras.getBoolean("useCurrentLocation");

        boolean defaultAltitude = sharedPref.getBoolean("DEFAULT_LOC_ALT" + appWidgetId, true);
        int defaultLocationAltitude = sharedPref.getInt("LOC_ALT" + appWidgetId, -1);
        // With no stored location string, or an empty one together with an empty title, the title
        // falls back to the default name or the localized current-location text.
        if(defaultLocation == null || (defaultLocation.equalsIgnoreCase("") && locationTitleDescription.compareTo("") == 0  ) ) {
            if(! currentLocationEnabled) {
                locationTitleDescription = DEFAULT_TITLELOCATIONSTRING;
            } else {
                locationTitleDescription = res.getString(R.string.widget_chart_currentLocation);
            }
        }

        WeatherForecastService weatherService = new YRForecastLocationService();
        // When false, or when offline, no download happens: the forecasts are set to null below
        // and the cache path is taken.
        boolean needsUpdate = needsWidgetUpdate();

        if(isConnected() && needsUpdate) {
            if (currentLocationEnabled) {
                int utcOffset = getUTCOffsetForLocalTimezone();
                // The device offset in milliseconds is cut to whole hours, for example 7200000
                // gives 2.0. A value of -999 keeps the stored offset.
                locationUTCOffset = utcOffset == -999 ? locationUTCOffset : (float) Math.round(utcOffset / 3600000);
                // The altitude overloads pass the stored LOC_ALT only when the default altitude is
                // switched off.
                if (defaultAltitude) {
                    weatherForecast = weatherService.getWeatherForecast((float) extras.getDouble("currentLatitude"), (float) extras.getDouble("currentLongitude"), locationUTCOffset);
                } else {
                    weatherForecast = weatherService.getWeatherForecast((float) extras.getDouble("currentLatitude"), (float) extras.getDouble("currentLongitude"), defaultLocationAltitude, locationUTCOffset);
                }
                String locationName = getLocationNameByGeocoder(extras.getDouble("currentLatitude"), extras.getDouble("currentLongitude"));
                // A geocoded name gets a trailing " *" to mark the current location. The not-found
                // string from getLocationNameByGeocoder gives the localized current-location text
                // instead. Title and offset are then saved for later runs.
                locationTitleDescription = locationName.compareTo("geocode_api.location_not_found") != 0 ? locationName + " *" : res.getString(R.string.widget_chart_currentLocation);
                SharedPreferences.Editor ed = sharedPref.edit();
                ed.putString("LOCTITLEDESCR" + appWidgetId, locationTitleDescription);
                ed.putFloat("TZ" + appWidgetId, locationUTCOffset);
                ed.commit();
            } else {
                if (defaultAltitude) {
                    weatherForecast = weatherService.getWeatherForecast(defaultLatitude, defaultLongitude, locationUTCOffset);
                } else {
                    weatherForecast = weatherService.getWeatherForecast(defaultLatitude, defaultLongitude, defaultLocationAltitude, locationUTCOffset);
                }
            }
            this.forecasts = weatherForecast.getForecasts();
            this.forecastLocation = weatherForecast.getForecastLocation();
            this.forecastModelRuns = weatherForecast.getForecastModelRuns();
        } else {
            this.forecasts = null;
            this.forecastLocation = null;
            this.forecastModelRuns = null;
        }

        boolean newForecast = false;
        // An empty or missing list leads to retries and then the cache; a filled list goes
        // straight to caching in the else branch below.
        if (this.forecasts == null || this.forecasts.size() == 0) {
            // Error messages are shown on the standard layout, whatever layout the widget
            // otherwise uses.
            updateViews = new RemoteViews(this.getApplicationContext().getPackageName(), R.layout.widget_layout_temp);

            AppWidgetManager manager = AppWidgetManager.getInstance(this.getApplicationContext());

            // Runs only while online and an update is due, at most 5 times. Success is checked at
            // the top of each pass, so a filled list from the previous attempt ends the loop. The
            // title shows the attempt number, from (1) to (5).
            for (int i = 0; this.isConnected() && needsUpdate && i < NUMBER_OF_CONNECTION_TRIES; i++) {
                if(this.forecasts != null && this.forecasts.size() != 0 ) {
                    break;
                }

                String errorConnection = getResources().getString(R.string.widget_chart_errorconnection);

                if (!expandMeteogram) {
                    updateViews.setTextViewText(R.id.chartImageTitleTextView, errorConnection + " (" + (i + 1) + ")");
                }
                manager.updateAppWidget(appWidgetId, updateViews);

                // Waits 3 seconds before each new attempt, so 5 failures block this worker for
                // about 15 seconds.
                SystemClock.sleep(3000L);

                if (currentLocationEnabled) {
                    int utcOffset = getUTCOffsetForLocalTimezone();
                    locationUTCOffset = utcOffset == -999 ? locationUTCOffset : (float) Math.round(utcOffset / 3600000);
                    if (defaultAltitude) {
                        weatherForecast = weatherService.getWeatherForecast((float) extras.getDouble("currentLatitude"), (float) extras.getDouble("currentLongitude"), locationUTCOffset);
                    } else {
                        weatherForecast = weatherService.getWeatherForecast((float) extras.getDouble("currentLatitude"), (float) extras.getDouble("currentLongitude"), defaultLocationAltitude, locationUTCOffset);
                    }
                } else {
                    if (defaultAltitude) {
                        weatherForecast = weatherService.getWeatherForecast(defaultLatitude, defaultLongitude, locationUTCOffset);
                    } else {
                        weatherForecast = weatherService.getWeatherForecast(defaultLatitude, defaultLongitude, defaultLocationAltitude, locationUTCOffset);
                    }
                }
                this.forecasts = weatherForecast.getForecasts();
                this.forecastLocation = weatherForecast.getForecastLocation();
                this.forecastModelRuns = weatherForecast.getForecastModelRuns();
            }
            // Still nothing after the retries, or no download was due: the forecasts come from the
            // three cache files of this widget.
            if (this.forecasts == null || this.forecasts.size() == 0) {
                ArrayList<WeatherForecastYR> cachedForecasts = this.getForecastsInCache(appWidgetId);
                WeatherForecastLocation forecastLoc = this.getForecastLocationInCache(appWidgetId);
                ArrayList<WeatherForecastModelRun> cachedModelRuns = this.getForecastModelRunsInCache(appWidgetId);
                if (cachedForecasts != null && cachedForecasts.size() > 0) {
                    this.forecasts = cachedForecasts;
                    this.forecastLocation = forecastLoc;
                    this.forecastModelRuns = cachedModelRuns;
                    usedCacheForForecasts = true;

                    // Cached entries are dropped from the front until the first one lies in the
                    // current GMT hour or is no longer in the past. Example with hourly entries
                    // starting 06:00 and now 09:30 GMT: 06, 07 and 08 are removed and the list
                    // starts at 09; yesterday's 09 would go too. A cache wholly in the past ends
                    // the run as a missing one does.
                    Calendar currentGMT = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                    // Tracks the first cached entry; the loop below keeps moving it forward after
                    // each removal.
                    Calendar oldestForecast = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                    oldestForecast.setTimeInMillis(this.forecasts.get(0).getForecastTime().getTimeInMillis());
                    while ((!(oldestForecast.get(Calendar.HOUR_OF_DAY) == currentGMT.get(Calendar.HOUR_OF_DAY))
                            || currentGMT.getTimeInMillis() - oldestForecast.getTimeInMillis() >= 3600000L)
                            && oldestForecast.before(currentGMT)) {
                        this.forecasts.remove(0);
                        if (this.forecasts.isEmpty()) return;
                        oldestForecast.setTimeInMillis(this.forecasts.get(0).getForecastTime().getTimeInMillis());
                    }
                } else {
                    // No cache either, so the run ends with the widget still showing the last
                    // pushed text.
                    return;
                }
            } else {
                // isNewForecast must run before saveForecastsInCache, because it compares against
                // the model runs still in the cache from the previous download.
                newForecast = isNewForecast(this.weatherForecast);
                // Saving happens before the time shift and unit conversion below. The file
                // therefore holds the service's own times and metric values, which a later run
                // shifts and converts again.
                saveForecastsInCache(this.forecasts, this.weatherForecast.getForecastLocation(), this.forecastModelRuns, appWidgetId);
                // Only a fresh download resets the update timer, so a run that used the cache
                // leaves the next run due.
                registerCurrentUpdateTimeAsPreference();
            }
        } else {
            newForecast = isNewForecast(this.weatherForecast);
            saveForecastsInCache(this.forecasts, this.weatherForecast.getForecastLocation(), this.forecastModelRuns, appWidgetId);
            registerCurrentUpdateTimeAsPreference();
        }

        // The shift must come before the 6-hour reshaping, because that reshaping matches local
        // hours of the day.
        modifyForecastTimeToLocalTime();
        convertToNonMetrics(this.forecasts);

        Display display = ((WindowManager) this.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Window size comes from global keys, not per-widget ones, with the display size as the
        // fallback.
        int windowWidth = sharedPref.getInt("WINDOW_WIDTH", display.getWidth());
        int windowHeight = sharedPref.getInt("WINDOW_HEIGHT", display.getHeight());

        List<WeatherForecastYR> removedForecasts = new ArrayList<WeatherForecastYR>();
        // Only 6-hour time steps are shown, so the leading forecasts with another time step are removed.
        while(getDifferenceBetweenTimeSteps(forecasts.get(0), forecasts.get(1)) != 6) {
            removedForecasts.add(forecasts.get(0));
            forecasts.remove(0);
        }
        // Up to 4 of the removed forecasts are added back at 6-hour steps, each carrying the summed precipitation of the removed forecasts it covers.
        addRemovedForecastsAsLongTermForecasts(removedForecasts, forecasts);

        // Caps the drawn entries at 32, which is eight days when every step is six hours.
        this.numberOfPrecip= forecasts.size() > 32 ? 32 : forecasts.size();

        Intent configIntent = new Intent(this.getApplicationContext(), ConfigWidgetActivityLongTerm.class);
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);


        Intent detailIntent = new Intent(this.getApplicationContext(), DetailsActivity.class);
        detailIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The detail screen gets the already shifted and converted list, so the offset passed is
        // 0.
        detailIntent.putExtra("forecast", (Serializable) forecasts);
        detailIntent.putExtra("utcOffset", 0);
        // The sun times are read from forecastLocation, which may be null after a cache read. Any
        // exception only skips the remaining sunrise and sunset extras.
        try {
            detailIntent.putExtra("sunriseHour", getLocalSunHour(forecastLocation.getSunRise()));
            detailIntent.putExtra("sunsetHour", getLocalSunHour(forecastLocation.getSunSet()));
            detailIntent.putExtra("sunriseMinute", forecastLocation.getSunRise().get(Calendar.MINUTE));
            detailIntent.putExtra("sunsetMinute", forecastLocation.getSunSet().get(Calendar.MINUTE));
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        detailIntent.putExtra("useMM", useMM);
        detailIntent.putExtra("useMetrics", useMetrics);
        detailIntent.putExtra("windspeedUnit", windSpeedUnit);
        detailIntent.putExtra("pressureUnit", pressureUnit);
        detailIntent.putExtra("theme", theme);
        detailIntent.putExtra("show24H", showHourIn24HFormat);
        detailIntent.putExtra("isLongTermWidget", true);
        detailIntent.putExtra("forecastLocation", locationTitleDescription);

        updateViews = new RemoteViews(this.getApplicationContext().getPackageName(), layoutIdWidget);

        // With click zones on, the chart gets separate zones for refresh, config and details.
        // Without them, the whole chart opens the config screen.
        if(activateClickZones) {
            updateViews.setViewVisibility(R.id.toggle_24h, View.VISIBLE);
            updateViews.setViewVisibility(R.id.refresh_zone, View.VISIBLE);
            updateViews.setViewVisibility(R.id.config_zone, View.VISIBLE);

            // The toggle and refresh zones send the same REFRESH broadcast with the widget id
            // under toggleAppWidgetId. With the same component, action and request code they
            // resolve to one pending intent.
            Intent intentUp = new Intent(this.getApplicationContext(), WeatherWidgetProviderTempLongTerm.class);
            intentUp.setAction("REFRESH");
            intentUp.putExtra("toggleAppWidgetId", appWidgetId);
            intentUp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntentUp;
            // From API 31 a pending intent must state its mutability, so FLAG_IMMUTABLE is added
            // there.
            if(android.os.Build.VERSION.SDK_INT >= 31) {
                pendingIntentUp = PendingIntent.getBroadcast(this.getApplicationContext(), appWidgetId, intentUp, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntentUp = PendingIntent.getBroadcast(this.getApplicationContext(), appWidgetId, intentUp, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            if (pendingIntentUp != null) {
                updateViews.setOnClickPendingIntent(R.id.toggle_24h, pendingIntentUp);
            }

            Intent intentDown = new Intent(this.getApplicationContext(), WeatherWidgetProviderTempLongTerm.class);
            intentDown.setAction("REFRESH");
            intentDown.putExtra("toggleAppWidgetId", appWidgetId);
            intentDown.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntentDown;
            if(android.os.Build.VERSION.SDK_INT >= 31) {
                pendingIntentDown = PendingIntent.getBroadcast(this.getApplicationContext(), appWidgetId, intentDown, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntentDown = PendingIntent.getBroadcast(this.getApplicationContext(), appWidgetId, intentDown, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            if (pendingIntentDown != null) {
                updateViews.setOnClickPendingIntent(R.id.refresh_zone, pendingIntentDown);
            }

            PendingIntent configPendingIntent;
            if(android.os.Build.VERSION.SDK_INT >= 31) {
                configPendingIntent = PendingIntent.getActivity(this.getApplicationContext(), appWidgetId, configIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                configPendingIntent = PendingIntent.getActivity(this.getApplicationContext(), appWidgetId, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            updateViews.setOnClickPendingIntent(R.id.config_zone, configPendingIntent);

            // The details zone opens DetailsActivity with the forecast list. If creating that
            // pending intent throws IllegalArgumentException, the zone falls back to the config
            // activity.
            if(activateForecastDetailClickZone) {
                try {
                    PendingIntent detailPendingIntent;
                    if(android.os.Build.VERSION.SDK_INT >= 31) {
                        detailPendingIntent = PendingIntent.getActivity(this.getApplicationContext(), appWidgetId, detailIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    } else {
                        detailPendingIntent = PendingIntent.getActivity(this.getApplicationContext(), appWidgetId, detailIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }
                    updateViews.setOnClickPendingIntent(R.id.details_zone, detailPendingIntent);
                } catch(IllegalArgumentException iae){
                    Log.e(TAG, "Catching IAE while trying to register the forecast-detail intent; setting to config activity instead");
                    iae.printStackTrace();
                    updateViews.setOnClickPendingIntent(R.id.details_zone, configPendingIntent);
                }
            } else {
                updateViews.setOnClickPendingIntent(R.id.details_zone, configPendingIntent);
            }

            // The chart itself is bound to a broadcast with the action meteogram_dummy, so only
            // the zones carry the refresh, config and detail actions.
            Intent dummyIntent = new Intent(getApplicationContext(), WeatherWidgetProviderTempLongTerm.class);
            dummyIntent.setAction("meteogram_dummy");
            PendingIntent dummyPendingIntent;
            if(android.os.Build.VERSION.SDK_INT >= 31) {
                dummyPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), appWidgetId, dummyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                dummyPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), appWidgetId, dummyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            updateViews.setOnClickPendingIntent(R.id.widget_chart, dummyPendingIntent);

        } else {
            // Without zones, a tap anywhere on the chart opens the config screen, and the three
            // zone views are hidden.
            PendingIntent configPendingIntent;
            if(android.os.Build.VERSION.SDK_INT >= 31) {
                configPendingIntent = PendingIntent.getActivity(this.getApplicationContext(), appWidgetId, configIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                configPendingIntent = PendingIntent.getActivity(this.getApplicationContext(), appWidgetId, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            updateViews.setOnClickPendingIntent(R.id.widget_chart, configPendingIntent);
            updateViews.setViewVisibility(R.id.toggle_24h, View.GONE);
            updateViews.setViewVisibility(R.id.refresh_zone, View.GONE);
            updateViews.setViewVisibility(R.id.config_zone, View.GONE);
        }


        try {
            // Renders the chart with the fields set above; this also fills sumPrecip and the
            // min/max temperatures used later by the title and the notification.
            updateViews.setImageViewBitmap(R.id.chartImageView, getChartAsBitmap(getApplicationContext(), windowWidth, windowHeight, showWeatherIcons, showPressure, showWindDirection, showWindSpeed, showCloudiness, showWindVane, showHumidity));
        } catch (ChartBuilderException e) {
            // in this case we want also to ignore update
            Log.d(TAG, "onHandleIntent: ChartBuilderException");
            return;
        }

        if(!expandMeteogram) {
            if (showLocation) {
                updateViews.setTextViewText(R.id.chartImageTitleTextView, locationTitleDescription);
            } else {
                updateViews.setTextViewText(R.id.chartImageTitleTextView, "");
            }
            // A cached forecast adds " -" after the altitude, or stands alone when altitude is
            // hidden. The altitude is that of the first drawn entry, in metres.
            String altMsg = "";
            String oldDataMsg = "";
            if(usedCacheForForecasts) {
                oldDataMsg = " -";
            }
            if (showAltitude) {
                altMsg = " (" + this.forecasts.get(0).getAltitude() + "m)" + oldDataMsg;
                updateViews.setTextViewText(R.id.chartImageTitleLocationTextView, altMsg);
            } else {
                updateViews.setTextViewText(R.id.chartImageTitleLocationTextView, "" + oldDataMsg);
            }
            updateViews.setTextColor(R.id.chartImageTitleTextView, textColor);
            updateViews.setTextColor(R.id.chartImageTitleLocationTextView, textColor);
            updateViews.setTextColor(R.id.viewType, textColor);
            updateViews.setInt(R.id.widgetTitle, "setBackgroundColor", headingColor);
        }

        // The background bitmap is as wide as the window. On OutOfMemoryError it is tried once
        // more, and a second failure ends the run without pushing.
        try
        {
            setupWidgetColors(updateViews, windowWidth, showChartBorder);
        } catch(OutOfMemoryError oome) {
            Log.e(TAG, "Catching a OutOfMemoryError while handling 'setupWidgetColors'. Retrying");
            try {
                setupWidgetColors(updateViews, windowWidth, showChartBorder);
            } catch(OutOfMemoryError oome2) {
                Log.e(TAG, "Catching OutOfMemoryError, once again, while handling 'setupWidgetColors'. Returning now.");
                return;
            }
        }

        // The title line needs at least one model run, since setupWidgetTitle reads the last one.
        if(!expandMeteogram) {
            if(this.forecastModelRuns != null && this.forecastModelRuns.size() != 0 ) {
                setupWidgetTitle(updateViews, numberOfPrecip, this.forecastModelRuns, showModel, showWidgetType);
            }
        }
        this.refreshWidget();

        // The notification comes after the chart because its text uses the min/max temperatures
        // and sumPrecip computed there. Its id is appWidgetId plus 2222, so each widget has one
        // notification that later ones replace.
        if (newForecast) {
            final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            int requestCode = appWidgetId + 2222;
            // Notification channels exist from Android O; creating one that already exists does
            // not add a second.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("channel-meteogramwidget-01",
                        "meteogramwidget",
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "channel-meteogramwidget-01")
                    .setSmallIcon(R.drawable.raindrop2_donate)
                    .setContentTitle(getString(R.string.notification_new) + " " + locationTitleDescription)
                    .setContentText(getNewForecastNotificationText());

            notificationManager.notify(requestCode, mBuilder.build());
        }
    }


    /**
     * Pushes the current updateViews to this widget, replacing its whole content.
     */
    protected void refreshWidget() {
        AppWidgetManager manager = AppWidgetManager.getInstance(this.getApplicationContext());
        manager.updateAppWidget(appWidgetId, updateViews);
    }

    private long getDifferenceBetweenTimeSteps() {
        long timeForecast1 = forecasts.get(0).getForecastTime().getTimeInMillis();
        long timeForecast2 = forecasts.get(1).getForecastTime().getTimeInMillis();
        return (timeForecast2 - timeForecast1) / (1000 * 60 * 60);
    }

    /**
     * Whole hours from the first forecast time to the second, truncated; 06:00 to 12:00 gives 6.
     */
    private long getDifferenceBetweenTimeSteps(WeatherForecastYR foreCast1, WeatherForecastYR foreCast2) {
        long timeForecast1 = foreCast1.getForecastTime().getTimeInMillis();
        long timeForecast2 = foreCast2.getForecastTime().getTimeInMillis();
        return (timeForecast2 - timeForecast1) / (1000 * 60 * 60);
    }

    /**
     * Puts back up to 4 of the removed leading entries at 6-hour steps before the first kept
     * entry. Each gets the summed precipitation of itself and every later removed entry since the
     * previous pick. Example: removed hourly 05:00 to 11:00 and first kept 12:00. The target hour
     * is 6, so 11 down to 06 are summed and 06:00 is inserted with that sum. The target then
     * becomes 0, and 05:00 matches nothing. The precipitation of the picked entries is overwritten
     * in place.
     */
    private void addRemovedForecastsAsLongTermForecasts(List<WeatherForecastYR> removedForecasts, List<WeatherForecastYR> forecasts) {
        // Target hour is 6 hours before the first kept entry, wrapped into 0 to 23, so 03:00 gives
        // 21.
        int hourNextTimeStep = forecasts.get(0).getForecastTime().get(Calendar.HOUR_OF_DAY) - 6;
        hourNextTimeStep = hourNextTimeStep < 0 ? 24 + hourNextTimeStep : hourNextTimeStep;
        int numberOfForecastsAdded = 0;
        double precipitation = 0;
        for(int i = removedForecasts.size() - 1; i >= 0 && numberOfForecastsAdded < 4; i--) {
            WeatherForecastYR forecast = removedForecasts.get(i);
            precipitation += forecast.getPrecip();
            if(forecast.getForecastTime().get(Calendar.HOUR_OF_DAY) == hourNextTimeStep) {
                forecast.setPrecip(precipitation);
                forecasts.add(0, forecast);
                numberOfForecastsAdded++;
                // Steps the target back 6 hours with wrap-around: 6 gives 0, 0 gives 18 and 18
                // gives 12.
                hourNextTimeStep = hourNextTimeStep - 6 < 0 ?
                        24 - (6 - hourNextTimeStep) :
                        hourNextTimeStep - 6;
                precipitation = 0;
            }
        }
    }

    /**
     * Hour of day of a sun time, kept within 0 to 23.
     */
    private int getLocalSunHour(Calendar sunTime) {
        int hour = sunTime.get(Calendar.HOUR_OF_DAY);
        int minutes = sunTime.get(Calendar.MINUTE);
        if (hour >= 24) {
            hour = hour - 24;
        } else if (hour < 0) {
            hour = hour + 24;
        }
        return hour;
    }

    /**
     * True only when notifications are on, a cache with model runs exists, the new forecast has
     * model runs, and the last run differs in day of year or hour. For example, cached day 64 at
     * 00 against new day 64 at 12 gives true.
     */
    private boolean isNewForecast(WeatherForecast newForecast) {
        if(!prefNotifyNew) {
            return false;
        }
        List<WeatherForecastModelRun> forecastModelRunsInCache = getForecastModelRunsInCache(appWidgetId);
        List<WeatherForecastModelRun> newForecastModelRuns = newForecast.getForecastModelRuns();
        return (forecastModelRunsInCache != null && forecastModelRunsInCache.size() > 0
                && newForecastModelRuns.size() > 0
                && (forecastModelRunsInCache.get(forecastModelRunsInCache.size() - 1).getDateOfModelRun().get(Calendar.DAY_OF_YEAR) !=
                newForecastModelRuns.get(newForecastModelRuns.size() - 1).getDateOfModelRun().get(Calendar.DAY_OF_YEAR)
                || forecastModelRunsInCache.get(forecastModelRunsInCache.size() - 1).getDateOfModelRun().get(Calendar.HOUR_OF_DAY) !=
                newForecastModelRuns.get(newForecastModelRuns.size() - 1).getDateOfModelRun().get(Calendar.HOUR_OF_DAY)
        ));
    }

    /**
     * Text such as "Tn: 3.4°, Tx: 11.6°, " followed by the precipitation label and the sum rounded
     * to a whole number with mm or in. The values are already in the display units.
     */
    private String getNewForecastNotificationText() {
        return "Tn: " + notificationMinTemp + "°, Tx: " + notificationMaxTemp + "°, " + getString(R.string.notification_precip) + ": " + Math.round(sumPrecip) + " " + (useMM ? "mm" : "in");
    }

    /**
     * Stores the current time in milliseconds under UPDATETIME plus the widget id;
     * needsWidgetUpdate reads it back.
     */
    private void registerCurrentUpdateTimeAsPreference() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final Calendar cal = Calendar.getInstance();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("UPDATETIME" + appWidgetId, cal.getTimeInMillis());
        editor.commit();
    }

    /**
     * Due when the last update plus the interval in hours is not after now. With a 3-hour interval
     * and a last update at 10:00, it is due from 13:00. With no stored time, the default is now
     * minus the interval, so it is due; an interval of 0 is always due.
     */
    private boolean needsWidgetUpdate() {
        boolean needsUpdate = false;
        long timeBetweenTwoUpdates = updateInterval * 60 * 60 * 1000;
        final Calendar cal = Calendar.getInstance();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        long timeLastUpdate = prefs.getLong("UPDATETIME" + appWidgetId, cal.getTimeInMillis() - timeBetweenTwoUpdates);
        needsUpdate = timeLastUpdate + timeBetweenTwoUpdates <= cal.getTimeInMillis();
        return needsUpdate;
    }

    /**
     * Picks one of four layouts: the fixed 320dp layouts when fixedWidth is 1, and the "_2"
     * layouts when the meteogram is expanded.
     */
    private int getWidgetLayout() {
        if(fixedWidth == 1) {
            return expandMeteogram ? R.layout.widget_layout_temp_2_fixed320dp : R.layout.widget_layout_temp_fixed320dp;
        } else {
            return expandMeteogram ? R.layout.widget_layout_temp_2 : R.layout.widget_layout_temp;
        }
    }

    /**
     * Cell width over cell height, minus 0.5 in portrait and plus 0.5 in landscape, never below 1.
     * For example, 4x1 portrait gives 3.5 and 1x2 portrait gives 0 before the floor, so 1.
     */
    private double calculateChartRatio(int scaleWidth, int scaleHeigth, boolean portrait) {
        // width/height
        double newScale = ((double)scaleWidth / (double)scaleHeigth) + (portrait ? -0.5d : 0.5d);
        // keep a certain size..
        if(newScale < 1. ){
            newScale = 1.;
        }
        return newScale;
    }

    /**
     * Day label with three cases. With showWeekDay it is the weekday abbreviation plus the date;
     * otherwise, with showDayNumber, the date alone; otherwise the weekday alone. The date is
     * day/month when showDayFirstFormat is set, else month/day, so 5 March is "5/3" or "3/5".
     */
    private String getDateDescriptionForForecast(Calendar datePart, boolean showWeekDay) {
        DateFormat dateFormat = new SimpleDateFormat("EEE");
        dateFormat.setTimeZone(new SimpleTimeZone(2, "UTC"));

        String restDesc;
        if (showDayFirstFormat) {
            restDesc = datePart.get(Calendar.DAY_OF_MONTH) + "/"
                    + (datePart.get(Calendar.MONTH) + 1);
        } else {
            restDesc = (datePart.get(Calendar.MONTH) + 1) + "/"
                    + datePart.get(Calendar.DAY_OF_MONTH);
        }

        if (showWeekDay) {
            return dateFormat.format(datePart.getTime()) + " " + restDesc;
        } else if (showDayNumber) {
            return restDesc;
        }

        return dateFormat.format(datePart.getTime());
    }

    /**
     * Index among the first four entries whose hour is closest to midnight, counting hours of 12
     * and above as 24 minus the hour. Hours 12, 18, 0 and 6 give distances 12, 6, 0 and 6, so the
     * result is 2. On ties the earlier index wins, and the list needs at least four entries.
     */
    private int calcMidnightIndex(List<WeatherForecastYR> forecast) {
        int indx = 0, dif = 24;
        for (int i = 0; i < 4; i++) {
            int hour = forecast.get(i).getForecastTime().get(Calendar.HOUR_OF_DAY);
            if (hour >= 12) {
                hour = 24 - hour;
            }
            if (hour < dif) {
                dif = hour;
                indx = i;
            }
        }
        return indx;
    }

    /**
     * Converts the measurements in the forecasts to the non-metric system if the user wants so.
     *
     * @param forecastList containing weather forecasts. All measurements are expected to be in the metric system
     */
    private void convertToNonMetrics(List<WeatherForecastYR> forecastList) {

        //Temperature
        if (!useMetrics) {
            for (WeatherForecastYR forecast : forecastList) {
                // Celsius to Fahrenheit, so 10 gives 50 and -5 gives 23. The change is made in
                // place, so it must run once per list, which is why it follows the cache write.
                forecast.setTemperature(forecast.getTemperature() * 1.8 + 32);
            }
        }
        //between mm and inches; 0,0394 is the factor between mm and inches
        if (!useMM) {
            for (WeatherForecastYR forecast : forecastList) {
                // Nominal, maximum and minimum precipitation all use the same factor, so 10 mm
                // gives 0.394 in.
                forecast.setPrecip(forecast.getPrecip() * 0.0394);
                forecast.setPrecipMax(forecast.getPrecipMax() * 0.0394);
                forecast.setPrecipMin(forecast.getPrecipMin() * 0.0394);
            }
        }
        //speedunit windspeed
        if (windSpeedUnit != 0) {
            for (WeatherForecastYR forecast : forecastList) {
                // Unit 0 keeps the service's m/s; other unit codes go to WindObservation.
                forecast.setWindSpeed(WindObservation.convertWindSpeedInMeterPerSecondToOtherUnit(forecast.getWindSpeed(), windSpeedUnit));
            }
        }
        //pressure unit
        if (pressureUnit != 0) {
            for (WeatherForecastYR forecast : forecastList) {
                forecast.setPressure(convertPressureInhPaToOtherUnit(forecast.getPressure(), pressureUnit));
            }
        }
    }

    /**
     * Converts a pressure in hectopascal to inch mercury when the preferred unit is 1.
     *
     * @param pressureInHPa the pressure in hectopascal.
     * @param preferredUnit a code representing the preferred output unit
     * @return the converted pressure for unit 1, the parameter pressureInHPa otherwise
     */
    private double convertPressureInhPaToOtherUnit(double pressureInHPa, int preferredUnit) {
        // Unit 1 divides by 33.86, so 1013.25 hPa gives about 29.92. Any other code returns the
        // value unchanged.
        double result = pressureInHPa;
        if(preferredUnit == 1) {
            result = pressureInHPa/ 33.86;
        }
        return result;
    }

    /**
     * Add precipitation data to the title of the chart.
     */
    private String addPrecipitationToTitle(String title) {
        // Appends the localized precipitation label and the sum. In mm it is rounded to a whole
        // number, and "-" is shown when that rounds to 0, so 0.4 mm shows "-" and 5.6 mm shows "6
        // mm". In inches it is rounded to one decimal, and "-" appears only for an exact 0, so
        // 0.04 in shows "0.0 in".
        String titleUpdated = title;
        titleUpdated = titleUpdated + this.getString(R.string.chart_title_precip) + ": ";
        if (useMM) {
            if (Math.round(sumPrecip) == 0) {
                titleUpdated = titleUpdated + "-";
            } else {
                titleUpdated = titleUpdated + Math.round(sumPrecip);
                titleUpdated = titleUpdated + " mm";
            }
        } else {
            if (sumPrecip == 0) {
                titleUpdated = titleUpdated + "-";
            } else {
                titleUpdated = titleUpdated + Math.round(10 * sumPrecip) / 10.0;
                titleUpdated = titleUpdated + " in";
            }
        }
        return titleUpdated;
    }

    /**
     * Zeroes the sums that getChartAsBitmap adds to; the service's fields would otherwise carry
     * values over from an earlier run.
     */
    private void initPrecipValues() {
        this.sumPrecip = 0.0;
        this.sumPrecipMax = 0.0;

    }

    /**
     * Sets up the scales, labels, colours and title of the chart. Scale 0 is precipitation and
     * scale 1 is temperature. Pressure, wind direction (without vane), wind speed and humidity
     * then take scales 2 upward, in that order, matching the scale indexes of the series built in
     * getChartAsBitmap. It must run after the series are added, because the title reads sumPrecip.
     */
    private void setChartSettings(XYMultipleSeriesRenderer chart, double minTemp, double maxTemp, double minPressure, double maxPressure, boolean showPressure, boolean showWindDirection, boolean showWindSpeed, boolean showWindVane, boolean showHumidity) {

        long minTempRound, maxTempRound;
        // Widens the range by one degree on each side, then adds degrees alternately above and
        // below until the span divides by 4. Example: 3.4 to 11.6 gives 2 to 13, a span of 11. The
        // top then becomes 14 and the span 12, so the labels fall at 14, 11, 8, 5 and 2.
        minTempRound = Math.round(minTemp) - 1;
        maxTempRound = Math.round(maxTemp) + 1;
        long labelDifInDegrees = calculateDifference(maxTempRound, minTempRound);


        boolean min = true;
        while (!(labelDifInDegrees % 4 == 0)) {
            if (min) {
                maxTempRound += 1;
                min = false;
            } else {
                minTempRound -= 1;
                min = true;
            }
            labelDifInDegrees = calculateDifference(maxTempRound, minTempRound);
        }

        // Fixed scale settings replace the computed range, and the step below then follows from
        // them.
        if(!autoScaleTemp) {
          minTempRound = customMinTemp;
          maxTempRound = customMaxTemp;
        }

        chart.setYAxisMin(minTempRound, 1);
        chart.setYAxisMax(maxTempRound, 1);

        chart.setYAxisAlign(Align.RIGHT, 0);
        chart.setYAxisAlign(Align.LEFT, 1);

        chart.setYLabelsAlign(Align.RIGHT, 1);

        int scaleLoc = 2;
        // Pressure shows labels only at its lowest and highest values: whole numbers for hPa, two
        // decimals for other units.
        if (showPressure) {

            chart.setYAxisMin(minPressure, scaleLoc);
            chart.setYAxisMax(maxPressure, scaleLoc);
            chart.setYAxisAlign(Align.RIGHT, scaleLoc);

            String spaceAfter = "";
            // Five trailing spaces push the pressure labels aside when wind direction labels
            // (without vane) or wind speed labels also sit on the right.
            if(showWindDirection && ! showWindVane || showWindSpeed) {
                spaceAfter = "     ";
            }
            chart.addYTextLabel(minPressure, "" + (pressureUnit == 0 ? (int) minPressure : (Math.round(minPressure * 100) / 100.0)) + spaceAfter, scaleLoc);
            chart.addYTextLabel(maxPressure, "" + (pressureUnit == 0 ? (int) maxPressure : (Math.round(maxPressure * 100) / 100.0)) + spaceAfter, scaleLoc);

            chart.setYLabelsAlign(Align.RIGHT, scaleLoc);
            chart.setYLabelsColor(scaleLoc, Color.argb(150, Color.red(textColor), Color.green(textColor), Color.blue(textColor)));

            scaleLoc++;
        }

        // Wind direction uses a fixed 0 to 360 scale, labelled with the four compass letters from
        // the string resources, north at both ends.
        if(showWindDirection && ! showWindVane) {
            chart.setYAxisMin((double) 0, scaleLoc);
            chart.setYAxisMax((double) 360, scaleLoc);
            chart.setYAxisAlign(Align.RIGHT, scaleLoc);

            chart.addYTextLabel((double) 0, this.getString(R.string.windDirectionNorth), scaleLoc);
            chart.addYTextLabel((double) 90, this.getString(R.string.windDirectionEast), scaleLoc);
            chart.addYTextLabel((double) 180, this.getString(R.string.windDirectionSouth), scaleLoc);
            chart.addYTextLabel((double) 270, this.getString(R.string.windDirectionWest), scaleLoc);
            chart.addYTextLabel((double) 360, this.getString(R.string.windDirectionNorth), scaleLoc);

            chart.setYLabelsAlign(Align.RIGHT, scaleLoc);
            chart.setYLabelsColor(scaleLoc, Color.argb(200, Color.red(textColor), Color.green(textColor), Color.blue(textColor)));
            scaleLoc++;
        }

        // Five labels at quarters of the top value, so a top of 20 gives 0, 5, 10, 15 and 20. They
        // are left out when pressure and wind direction are both shown.
        if(showWindSpeed) {
            double maxWind = (double) maxWindspeedValue;
            double multiplier = maxWind / (double) 4;
            chart.setYAxisMin((double) 0, scaleLoc);
            chart.setYAxisMax(maxWind, scaleLoc);
            chart.setYAxisAlign(Align.RIGHT, scaleLoc);

            if(!(showPressure&&showWindDirection)) {
                String spaceAfter = "";
                if (showWindDirection && ! showWindVane) {
                    spaceAfter = "     ";
                }
                for(int i=0; i<5; i++) {
                    double speed = 0+i*multiplier;
                    chart.addYTextLabel(speed, decimalWindspeedformat.format(speed) + spaceAfter, scaleLoc);
                }
            }

            chart.setYLabelsAlign(Align.RIGHT, scaleLoc);
            chart.setYLabelsColor(scaleLoc, Color.argb(200, Color.red(windspeedColor), Color.green(windspeedColor), Color.blue(windspeedColor)));

            scaleLoc++;
        }

        // Humidity gets a fixed 0 to 100 range and no labels.
        if(showHumidity) {
            chart.setYAxisMin((double) 0, scaleLoc);
            chart.setYAxisMax((double) 100, scaleLoc);
        }

        String title = getChartTitle();


        chart.setChartTitle(title);

        // Zero automatic labels on both axes; only the custom text labels added here are drawn.
        chart.setXLabels(0);
        chart.setYLabels(0);
        chart.setLabelsColor(textColor);
        chart.setXLabelsColor(textColor);
        chart.setYLabelsColor(0, textColor);
        chart.setYLabelsColor(1, textColor);
        chart.setShowGrid(showGrid);
        chart.setGridColor(Color.rgb(81, 87, 81)); // x grid color
        chart.setShowCustomTextGrid(showGrid); // show-hide y grid color

        // Chart background and margins are fully transparent, so the background bitmap set by
        // setupWidgetColors shows through.
        chart.setApplyBackgroundColor(true);

        chart.setBackgroundColor(0);

        chart.setMarginsColor(Color.argb(0, 255, 000, 000));

        // Day labels start at the entry nearest midnight and follow every 4 entries, which is one
        // day when steps are 6 hours.
        int midnightIdx = calcMidnightIndex(this.forecasts);

        // A day label is placed every 4 time steps, starting near the first midnight.
        boolean firstDay = true;

        // The label loop starts at 1, so a midnight at index 0 moves to the next day at index 4.
        if (midnightIdx == 0) {
            midnightIdx = 4;
        }
        int pad = 0;
        // When the entry nearest midnight lies before it, such as 18:00, the date is taken from
        // the following entry.
        if ((forecasts.get(midnightIdx).getForecastTime().get(Calendar.HOUR_OF_DAY)) > 12) {
            pad = 1;
        }
        // Labels are placed at x = i + 1, but only when another entry follows; only the first
        // label also gets the weekday.
        for (int i = 1; i < numberOfPrecip; i++) {
            if (i == midnightIdx && i+1 < numberOfPrecip) {
                chart.addXTextLabel(i+1, getDateDescriptionForForecast(this.forecasts.get(i + pad).getForecastTime(), firstDay));
                midnightIdx = midnightIdx + 4;
                firstDay = false;
            }
        }


        chart.setPanEnabled(true);
        chart.addYTextLabel((int) minTempRound, (int)minTempRound + "°", 1);
        chart.addYTextLabel((int) maxTempRound, (int)maxTempRound + "°", 1);

        // Quarter of the label span, rounded to two decimals; the intermediate labels below are
        // rounded to whole degrees.
        double step = (Math.round(calculateDifference(maxTempRound, minTempRound) / 4d * 100) / 100d);

        // When the range crosses zero, an empty label is added at 0 on the temperature scale.
        if (maxTempRound > 0 && minTempRound < 0) {
            chart.addYTextLabel((double) 0, "", 1);
        }

        // intermediate labels at the quarter points of the scale, rounded to the nearest degree
        for (int i = 1; i <= 3; i++) {
            double currentTemp = (double) maxTempRound - i * step;
            chart.addYTextLabel(currentTemp, Math.round(currentTemp) + "°", 1);
        }

        // The precipitation scale top is three times maxPrecipValue.
        chart.setYAxisMax(this.maxPrecipValue * 3, 0);
        chart.setYLabelsAlign(Align.RIGHT);
        chart.setShowLegend(false);
    }

    /**
     * Builds the chart bitmap. The margins and text sizes are fractions of the window size: a
     * height of 1280 gives a top space of 30, a bottom space of 24, symbol spacing of 20 and a
     * right space of 26, and a width of 720 gives a left space of 45. After setChartSettings, the
     * chart is rendered offscreen. The icons, badges and vanes are then drawn onto it using the
     * points the renderers report. A null bitmap throws ChartBuilderException.
     */
    private Bitmap getChartAsBitmap(Context context, int maxwidth, int maxheight, boolean showWeatherIcons, boolean showPressure, boolean showWindDirection, boolean showWindSpeed, int showCloudiness, boolean showWindVane, boolean showHumidity) throws ChartBuilderException {

        double height_part = 0.0234375d;
        int spaceTop = (int) Math.round(maxheight * height_part);
        double width_part = 0.0625d;
        int spaceLeft = (int) Math.round(maxwidth * width_part);
        height_part = 0.01875d;
        int spaceBottom = (int) Math.round(maxheight * height_part);
        height_part = 0.015625d;
        int spaceBetweenWeatherSymbols = (int) Math.round(maxheight * height_part);
        height_part = 0.0203125d;
        // The right space also sets the title text size. In expanded mode the bottom space is used
        // instead.
        int spaceRight = expandMeteogram ? spaceBottom : (int) Math.round(maxheight * height_part);

        // The array of chart types has one more entry than the number of scales, because the two
        // precipitation series share scale 0. Its length therefore equals the number of series.
        short numberOfScales = getNumberOfScales(showPressure, showWindDirection, showWindSpeed, showCloudiness, showWindVane, showHumidity);
        XYMultipleSeriesRenderer chart = new XYMultipleSeriesRenderer(numberOfScales);
		/*
		 * Chart type per series: 0-1 precipitation bars, 2 temperature,
		 * then one entry per additional line that is shown.
		 */
        String[] weatherChartTypes = new String[numberOfScales + 1];
        weatherChartTypes[0] = "Bar";
        weatherChartTypes[1] = "Bar";
        weatherChartTypes[2] = "Temperature";

        chart.setChartTitleTextSize(spaceRight);
        chart.setLabelsTextSize(spaceBottom);
        chart.setMargins(new int[]{spaceTop, spaceLeft, 0, 0});

        // Min and max start from the first entry, so the index of an extreme stays 0 when the
        // first entry holds it.
        double minTemp = this.forecasts.get(0).getTemperature();
        double maxTemp = minTemp;
        double minPressure = this.forecasts.get(0).getPressure();
        double maxPressure = minPressure;
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();

        CategorySeries precipSerie = new CategorySeries("Neerslag");

        // Only the drawn entries count toward sumPrecip, which is why the title and the
        // notification show the total for the visible span.
        for (int i = 0; i < numberOfPrecip; i++) {
            double precip = this.forecasts.get(i).getPrecip();
            precipSerie.add(precip);
            sumPrecip += precip;
        }

        dataset.addSeries(precipSerie.toXYSeries());
        SimpleSeriesRenderer precipitationRenderer = new SimpleSeriesRenderer();
        precipitationRenderer.setColor(precipBarColor);
        chart.addSeriesRenderer(precipitationRenderer);
        chart.setZoomButtonsVisible(false);

        CategorySeries precipMaxSerie = new CategorySeries("Max Neerslag");

        for (int i = 0; i < numberOfPrecip; i++) {
            double precip = this.forecasts.get(i).getPrecipMax();
            precipMaxSerie.add(precip);
            sumPrecipMax += precip;
        }

        dataset.addSeries(precipMaxSerie.toXYSeries());
        SimpleSeriesRenderer precipitationMaxRenderer = new SimpleSeriesRenderer();
        // Maximum precipitation bars use the bar colour at alpha 80, so they appear as a lighter
        // band behind the nominal bars.
        precipitationMaxRenderer.setColor(Color.argb(80,Color.red(precipBarColor),Color.green(precipBarColor),Color.blue(precipBarColor)));
        chart.addSeriesRenderer(precipitationMaxRenderer);

        XYSeries temperatureSerie = new XYSeries("Temp.",1);
        boolean temperaturesHasSignChange = false;
        boolean minTempChanged = false;
        boolean maxTempChanged = false;
        // The freezing point in the display unit. Any temperature above it turns the line red;
        // otherwise the line is blue.
        int zeroTemp = useMetrics ? 0 : 32;
        double temperature;
        int indxMinTemp = 0;
        int indxMaxTemp = 0;
        for (int i = 0; i < numberOfPrecip; i++) {
            temperature = this.forecasts.get(i).getTemperature();
            if(temperature > zeroTemp) {
                temperaturesHasSignChange = true;
            }
            temperatureSerie.add(i, temperature);
            // The changed flags are rewritten for every entry, so after the loop they are true
            // only when the last drawn entry set a new extreme. The badges then shift that label
            // left.
            if (temperature < minTemp) {
                minTemp = temperature;
                minTempChanged = true;
                indxMinTemp = i;
            } else {
                minTempChanged = false;
            }
            if (temperature > maxTemp) {
                maxTemp = temperature;
                maxTempChanged = true;
                indxMaxTemp = i;
            } else {
                maxTempChanged = false;
            }
        }
        dataset.addSeries(temperatureSerie);
        this.notificationMinTemp = minTemp;
        this.notificationMaxTemp = maxTemp;

        XYSeriesRenderer temperatureRenderer = new XYSeriesRenderer();
        // The renderer receives the extremes in Celsius whatever the display unit, so 50 °F gives
        // 10. This happens before the custom scale replaces minTemp and maxTemp.
        temperatureRenderer.setMinTemperatureCelsius(useMetrics ? minTemp : (minTemp - 32.) / 1.8);
        temperatureRenderer.setMaxTemperatureCelsius(useMetrics ? maxTemp : (maxTemp - 32.) / 1.8);
        if(!autoScaleTemp) {
           minTemp = customMinTemp;
           maxTemp = customMaxTemp;
        }
        if(tempLineStylePoint != 0) {
            temperatureRenderer.setPointStyle(ConfigLineThicknessActivity.getPointStyle(tempLineStylePoint));
            // Point stroke is 4 times the thickness multiple, so 0.5 gives 8.
            temperatureRenderer.setPointStrokeWidth(4f * (tempThickness / 0.25f));
        }
        temperatureRenderer.setLongTermMode(true);
        if (temperaturesHasSignChange) {
            temperatureRenderer.setColor(Color.rgb(230, 55, 41));
        } else {
            temperatureRenderer.setColor(Color.rgb(33, 113, 246));
        }
        if(tempLineStyle != 99) {
            temperatureRenderer.setLineWidth(3 * (tempThickness / 0.25f) );
        } else {
            temperatureRenderer.setLineWidth(0);
        }
        temperatureRenderer.setStroke(ConfigLineThicknessActivity.getStroke(tempLineStyle));
        chart.addSeriesRenderer(temperatureRenderer);

        int scaleIndx;
        // With pressure on scale 2, the following series start at scale 3, otherwise at 2.
        // Pressure is series 3, and weatherChartTypes is filled to match.
        if (showPressure) {
            XYSeries pressureSerie = new XYSeries("Pres.",2);
            for (int i = 0; i < numberOfPrecip; i++) {
                double pressure = this.forecasts.get(i).getPressure();
                pressureSerie.add(i, pressure);
                if (pressure < minPressure) {
                    minPressure = pressure;
                }
                if(pressure > maxPressure) {
                    maxPressure = pressure;
                }
            }
            dataset.addSeries(pressureSerie);
            XYSeriesRenderer pressureRenderer = new XYSeriesRenderer();
            pressureRenderer.setColor(pressureColor);
            pressureRenderer.setLineWidth(2 * (pressureThickness / 0.25f));
            pressureRenderer.setStroke(ConfigLineThicknessActivity.getStroke(pressureLineStyle));
            if(pressureLineStylePoint != 0) {
                pressureRenderer.setPointStyle(ConfigLineThicknessActivity.getPointStyle(pressureLineStylePoint));
                pressureRenderer.setPointStrokeWidth(3f * (pressureThickness / 0.25f));
            }
            chart.addSeriesRenderer(pressureRenderer);
            weatherChartTypes[3] = "Cubic";
            scaleIndx = 3;
        } else {
            scaleIndx = 2;
        }
        // Created even when direction is hidden, because the wind speed renderer carries it for
        // the vane drawing.
        XYSeries winddirectionSerie = new XYSeries("Wind.", scaleIndx);
        if(showWindDirection){
            for (int i = 0; i < numberOfPrecip; i++) {
                winddirectionSerie.add(i, this.forecasts.get(i).getWindDirection());
            }
            // With the vane on, direction is not a line; its values only rotate the vane bitmaps.
            if(showWindDirection && ! showWindVane) {
                dataset.addSeries(winddirectionSerie);
            }

            if(showWindDirection && ! showWindVane) {
                XYSeriesRenderer winddirectionRenderer = new XYSeriesRenderer();
                winddirectionRenderer.setColor(textColor);
                winddirectionRenderer.setStroke(ConfigLineThicknessActivity.getStroke(winddirectionLineStyle));
                winddirectionRenderer.setLineWidth(2 * (winddirectionThickness / 0.25f));
                if (winddirectionLineStylePoint != 0) {
                    winddirectionRenderer.setPointStyle(ConfigLineThicknessActivity.getPointStyle(winddirectionLineStylePoint));
                    winddirectionRenderer.setPointStrokeWidth(3f * (winddirectionThickness / 0.25f));
                }
                chart.addSeriesRenderer(winddirectionRenderer);
                // After the increment, scaleIndx equals the series index just added, so it also
                // marks its slot in weatherChartTypes.
                scaleIndx++;
                weatherChartTypes[scaleIndx] = "Cubic";
            }
        }

        if(showWindSpeed){
            XYSeries windspeedSerie = new XYSeries("Speed", scaleIndx);
            for (int i = 0; i < numberOfPrecip; i++) {
                windspeedSerie.add(i, this.forecasts.get(i).getWindSpeed());
            }
            dataset.addSeries(windspeedSerie);

            XYSeriesRenderer windspeedRenderer = new XYSeriesRenderer();
            windspeedRenderer.setColor(windspeedColor);
            windspeedRenderer.setLineWidth(2 * (windspeedThickness / 0.25f));
            windspeedRenderer.setStroke(ConfigLineThicknessActivity.getStroke(windspeedLineStyle));
            if(windspeedLineStylePoint != 0) {
                windspeedRenderer.setPointStyle(ConfigLineThicknessActivity.getPointStyle(windspeedLineStylePoint));
                windspeedRenderer.setPointStrokeWidth(3f * (windspeedThickness / 0.25f));
            }
            // The direction series rides on the wind speed renderer; the vane drawing below reads
            // it back from there.
            windspeedRenderer.setAttachedSeries(winddirectionSerie);
            chart.addSeriesRenderer(windspeedRenderer);
            scaleIndx++;
            weatherChartTypes[scaleIndx] = "Cubic";
        }
        if(showHumidity) {
            XYSeries humiditySerie = new XYSeries("Humidity", scaleIndx);
            for (int i = 0; i < numberOfPrecip; i++) {
                humiditySerie.add(i, this.forecasts.get(i).getHumidity());
            }
            dataset.addSeries(humiditySerie);

            XYSeriesRenderer humidityRenderer = new XYSeriesRenderer();
            humidityRenderer.setColor(humidityColor);
            humidityRenderer.setLineWidth(2 * (humidityThickness / 0.25f));
            humidityRenderer.setStroke(ConfigLineThicknessActivity.getStroke(humidityLineStyle));
            if(humidityLineStylePoint != 0) {
                humidityRenderer.setPointStyle(ConfigLineThicknessActivity.getPointStyle(humidityLineStylePoint));
                humidityRenderer.setPointStrokeWidth(3f * (humidityThickness / 0.25f));
            }

            chart.addSeriesRenderer(humidityRenderer);
            scaleIndx++;
            weatherChartTypes[scaleIndx] = "Cubic";
        }
        // 1: show cloudiness, 2: show clear sky (inverted cloudiness)
        if(showCloudiness == 1 || showCloudiness == 2) {
            XYSeries cloudinessSerie = new XYSeries("Cloudiness", scaleIndx);
            int fcIdx = 0;
            boolean clouds = false;
            for (int i = 0; i < numberOfPrecip; i++) {
                double cloudiness = showCloudiness == 2 ? 100 - this.forecasts.get(fcIdx++).getCloudiness() : this.forecasts.get(fcIdx++).getCloudiness();
                cloudinessSerie.add(i, cloudiness);
                if(! clouds && cloudiness > 0.) {
                    clouds = true;
                }
            }
            dataset.addSeries(cloudinessSerie);
            XYSeriesRenderer cloudinessRenderer = new XYSeriesRenderer();
            // The area outside the line is filled only when some value is above 0.
            if(clouds) {
                XYSeriesRenderer.FillOutsideLine fillOutsideLine = new XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_ALL);
                fillOutsideLine.setColor(this.cloudinessColor);
                cloudinessRenderer.addFillOutsideLine(fillOutsideLine);
            }
            cloudinessRenderer.setColor(Color.rgb(Color.red(this.cloudinessColor), Color.green(this.cloudinessColor), Color.blue(this.cloudinessColor)));
            chart.addSeriesRenderer(cloudinessRenderer);
            // Its type slot is one past scaleIndx, because no increment follows this series.
            weatherChartTypes[scaleIndx + 1] = "Cubic";
        }

        setChartSettings(chart, minTemp, maxTemp, minPressure, maxPressure, showPressure, showWindDirection, showWindSpeed, showWindVane, showHumidity);
        GraphicalView weatherChartView = ChartFactory.getCombinedXYChartView(context, dataset, chart, weatherChartTypes);
        weatherChartView.setDrawingCacheEnabled(true);
        // The smaller window side becomes the bitmap width and the height follows the ratio, so
        // 720 at 3.5 gives 206.
        int width = Math.min(maxwidth, maxheight);

        int height = (int) Math.round(width / this.chartRatio);
        weatherChartView.layout(0, 0, width, height);
        weatherChartView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        weatherChartView.buildDrawingCache(true);
        Bitmap b = weatherChartView.toBitmap();
        if (b == null) {
            throw new ChartBuilderException();
        }
        Canvas canvas = new Canvas(b);

        if((showWeatherIcons) || tempBadges) {

            float plotWidth = b.getWidth() - spaceLeft;
            // Horizontal space per entry, rounded: (720 - 45) / 32 gives 21.
            float dist = Math.round(plotWidth / numberOfPrecip);

            WeatherIconMapper appIconMapper = WeatherIconMapperHelper.getWeatherIconMapper(theme, false);

            WeatherForecastYR fc = this.forecasts.get(0);
            boolean daySymbols = false;

            int currentIdx;
            int startOfCurrentDay = calcMidnightIndex(this.forecasts);

            currentIdx = startOfCurrentDay;

            boolean firstComplete = true;
            // One icon per day, taken from 2 entries after the entry nearest midnight, stepping by
            // 4. On the first pass, an icon 2 entries before that point is also drawn when it
            // exists. The loop stops when the next icon's entry would fall past numberOfPrecip.
            while (showWeatherIcons && currentIdx + 2 < numberOfPrecip) {

                // on the first pass, also draw the icon of the day part before the first midnight
                if ((firstComplete) && startOfCurrentDay >= 2 && currentIdx - 2 >= 0) {

                    Bitmap icon = BitmapFactory.decodeResource(this.getResources(), appIconMapper.getWeatherIcon(this.forecasts.get(currentIdx - 2).getWeatherSymbolVar(), daySymbols, false).intValue());
                    // With a custom ratio, the icons scale by 3.5 over the ratio, so a ratio of 7
                    // halves them.
                    double chartRatioModifier = useCustomRatio ? 3.5d / chartRatio : 1d;
                    int scaledWidth = (int) Math.round(icon.getWidth() * chartRatioModifier);
                    int scaledHeight = (int) Math.round(icon.getHeight() * chartRatioModifier);
                    if(weatherIconScale >= 0.2f && weatherIconScale <= 0.4f) {
                        weatherIconScale = 0.3f;
                    }
                    icon = Bitmap.createScaledBitmap(icon, (int) ((double) scaledWidth * (weatherIconScale/0.3f)), (int) ((double) scaledHeight * (weatherIconScale/0.3f)), false);
                    canvas.drawBitmap(icon, spaceLeft + (currentIdx - 2) * dist, spaceTop, null);

                }

                firstComplete = false;

                Bitmap icon = BitmapFactory.decodeResource(this.getResources(), appIconMapper.getWeatherIcon(this.forecasts.get(currentIdx + 2).getWeatherSymbolVar(), daySymbols, false).intValue());
                double chartRatioModifier = useCustomRatio ? 3.5d / chartRatio : 1d;
                int scaledWidth = (int) Math.round(icon.getWidth() * chartRatioModifier);
                int scaledHeight = (int) Math.round(icon.getHeight() * chartRatioModifier);
                if(weatherIconScale >= 0.2f && weatherIconScale <= 0.4f) {
                    weatherIconScale = 0.3f;
                }
                icon = Bitmap.createScaledBitmap(icon, Math.max((int) ((double) scaledWidth * (weatherIconScale/0.3f)), 1), Math.max((int) ((double) scaledHeight * (weatherIconScale/0.3f)), 1), false);

                canvas.drawBitmap(icon, spaceLeft + (currentIdx + 2) * dist, spaceTop, null);

                currentIdx = currentIdx + 4;
            }


            // Drawn points of the temperature renderer, stored as x,y pairs in order, so the point
            // for entry n sits at positions 2n and 2n+1.
            List<Float> coords2 = chart.getSeriesRendererAt(2).getDrawnPoints();

            if(tempBadges) {
                Paint badgeTextPaint = new Paint();
                badgeTextPaint.setColor(Color.rgb(255, 255, 255));
                badgeTextPaint.setAntiAlias(true);
                badgeTextPaint.setTextSize((float) spaceBetweenWeatherSymbols );
                badgeTextPaint.setTextAlign(Paint.Align.CENTER);
                Paint badgeBoldTextPaint = new Paint();
                badgeBoldTextPaint.setColor(textColor);
                badgeBoldTextPaint.setAntiAlias(true);
                badgeBoldTextPaint.setTextSize((float) spaceBetweenWeatherSymbols );
                badgeBoldTextPaint.setTextAlign(Paint.Align.CENTER);
                badgeBoldTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

                double tempCircleMinTemp = this.forecasts.get(indxMinTemp).getTemperature();
                double tempCircleMaxTemp = this.forecasts.get(indxMaxTemp).getTemperature();

                String minTempText = tempBadgesNoDecimals || !useMetrics? "" + Math.round(this.forecasts.get(indxMinTemp).getTemperature()) : "" + this.forecasts.get(indxMinTemp).getTemperature();
                String maxTempText = tempBadgesNoDecimals || !useMetrics? "" + Math.round(this.forecasts.get(indxMaxTemp).getTemperature()) : "" + this.forecasts.get(indxMaxTemp).getTemperature();
                int size = Math.max(minTempText.length(), maxTempText.length());
                String longerTempText = minTempText.length() > maxTempText.length() ? minTempText : maxTempText;
                Rect bounds = new Rect();
                badgeTextPaint.getTextBounds(longerTempText, 0, size, bounds);
                // Extremes found at the last drawn entry are shifted left by the symbol spacing.
                int lowestNumberXOffset = minTempChanged ? spaceBetweenWeatherSymbols : 0;
                int highestNumberXOffset = maxTempChanged ? spaceBetweenWeatherSymbols : 0;
                // Circle radius is the width of the longer text times 0.75 at size 0.25, and grows
                // in step with the size.
                float radiusFactor = (tempBadgeSize / 0.25f) * 0.75f;
                int iteration = 0;
                int indx = 0;
                for (Float coordinate : coords2) {
                    if (iteration % 2 == 0) {
                        if(indx == indxMaxTemp) {
                            Paint cirlePaint = new Paint();
                            // Colour modes: 0 is red for the maximum and blue for the minimum; 1
                            // chooses by sign; 2 uses the heatmap colour for the temperature; 3
                            // draws no circle, only bold text in the text colour.
                            if(tempBadgesColor == 1) {
                                if(tempCircleMaxTemp < 0) {
                                    cirlePaint.setColor(Color.argb(170, 0x25,0x78,0xCD ));
                                } else {
                                    cirlePaint.setColor(Color.argb(170, 230, 55, 41));
                                }
                            } else if (tempBadgesColor == 0) {
                                cirlePaint.setColor(Color.argb(170, 230, 55, 41));
                            } else if(tempBadgesColor == 2) {
                                cirlePaint.setColor(TemperatureColorUtils.getHeatmapColor(TemperatureColorUtils.getNormalizedValueForTemperature(tempCircleMaxTemp, useMetrics), 170));
                            }
                            cirlePaint.setAntiAlias(true);
                            if(tempBadgesColor != 3) {
                                canvas.drawCircle(coordinate - highestNumberXOffset, coords2.get(iteration + 1), bounds.width() * radiusFactor, cirlePaint);
                            }
                            // Half the text height is added to the baseline so the number sits
                            // centred on the point.
                            canvas.drawText(maxTempText, coordinate - highestNumberXOffset, coords2.get(iteration + 1) + bounds.height() / 2, tempBadgesColor==2||tempBadgesColor==3? badgeBoldTextPaint : badgeTextPaint);
                        }
                        if(indx == indxMinTemp) {
                            Paint cirlePaint2 = new Paint();
                            if(tempBadgesColor == 1) {
                                if(tempCircleMinTemp < 0) {
                                    cirlePaint2.setColor(Color.argb(170, 0x25,0x78,0xCD ));
                                } else {
                                    cirlePaint2.setColor(Color.argb(170, 230, 55, 41));
                                }
                            } else if (tempBadgesColor == 0) {
                                cirlePaint2.setColor(Color.argb(170, 0x25,0x78,0xCD ));
                            } else if (tempBadgesColor == 2) {
                                cirlePaint2.setColor(TemperatureColorUtils.getHeatmapColor(TemperatureColorUtils.getNormalizedValueForTemperature(tempCircleMinTemp, useMetrics), 170));
                            }
                            cirlePaint2.setAntiAlias(true);
                            if(tempBadgesColor != 3) {
                                canvas.drawCircle(coordinate - lowestNumberXOffset, coords2.get(iteration + 1), bounds.width() * radiusFactor, cirlePaint2);
                            }
                            canvas.drawText(minTempText, coordinate - lowestNumberXOffset, coords2.get(iteration + 1) + bounds.height() / 2, tempBadgesColor==2||tempBadgesColor==3? badgeBoldTextPaint : badgeTextPaint);
                        }
                        indx++;
                    }
                    iteration++;
                }
            }
        }


        if(showWindVane) {
            // With the vane on, direction has no series, so the wind speed renderer is series 4
            // with pressure and 3 without.
            SimpleSeriesRenderer windvaneRenderer = chart.getSeriesRendererAt(showPressure?4:3);

            XYSeries serie = windvaneRenderer.getAttachedSeries();
            List<Float> coords = windvaneRenderer.getDrawnPoints();
            Bitmap vane = getColoredWindVaneBitmap();
            int windVaneWidth = vane.getWidth();
            int windVaneHeight = vane.getHeight();

            int iteration = 0;
            int serieNo = 0;
            for (Float coordinate : coords) {
                // Each coordinate, x or y, advances serieNo, so serieNo / 2 is the point index.
                // The test keeps every second point: serieNo 0 gives point 0 and serieNo 4 gives
                // point 2.
                if ((iteration % 2 == 0) && (serieNo == 0 || (serieNo % 4 == 0))) {
                    double angle = serie.getY(serieNo/2);

                    Matrix matrix = new Matrix();
                    // The vane turns by the direction minus 180 degrees, so 270 gives 90, and is
                    // centred on the point.
                    matrix.postRotate((float)angle-180);

                    Bitmap rotated = Bitmap.createBitmap(vane, 0, 0, vane.getWidth(), vane.getHeight(),
                            matrix, true);
                    canvas.drawBitmap(rotated, coordinate - windVaneWidth / 2,
                            coords.get(iteration + 1) - windVaneHeight / 2, null);
                }
                serieNo++;
                iteration++;
            }
        }

        return b;
    }

    /**
     * Span from min to max, split by sign. All three branches equal max minus min: -2 to 13 gives
     * 15, and -8 to -3 gives 5.
     */
    private long calculateDifference(long maxTempRounded, long minTempRounded) {
        long difference = 0;
        if (maxTempRounded < 0) {
            difference = Math.abs(minTempRounded) - Math.abs(maxTempRounded);
        } else if (maxTempRounded >= 0) {
            if (minTempRounded < 0) {
                difference = maxTempRounded + Math.abs(minTempRounded);
            } else {
                difference = maxTempRounded - minTempRounded;
            }
        }
        return difference;
    }

    private Bitmap getColoredWindVaneBitmap() {
        // A mutable copy is needed because the canvas below draws into the bitmap.
        Bitmap vane = BitmapFactory.decodeResource(this.getResources(), R.drawable.arrow_2).copy(Bitmap.Config.ARGB_8888, true);

        Canvas c = new Canvas(vane);
        Paint p = new Paint();
        p.setColor(windspeedColor);
        // SRC_ATOP paints only where the arrow is opaque, recolouring it with the wind speed
        // colour while its shape and alpha stay.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        c.drawRect(0, 0, vane.getWidth(), vane.getHeight(), p);
        return vane;
    }

    /**
     * Two base scales (precipitation and temperature) plus one for each extra line shown. Wind
     * direction counts only without the vane. Pressure, wind speed and cloudiness give 5.
     */
    private short getNumberOfScales(boolean showPressure, boolean showWindDirection, boolean showWindSpeed, int showCloudiness, boolean showWindVane, boolean showHumidity)
    {

        short number = 2;
        number = showPressure ? ++number : number;
        number = (showWindDirection && ! showWindVane) ? ++number : number;
        number = showWindSpeed ? ++number : number;
        number = showCloudiness == 1 || showCloudiness == 2 ? ++number : number;
        number = showHumidity ? ++number : number;

        return number;
    }

    /***
     * Checks if there is an Internet connection available.
     * @return True if there is an Internet connection available.
     */
    private boolean isConnected() {
        ConnectivityManager mgr = (ConnectivityManager) this.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null, which counts as offline.
        NetworkInfo activeInfo = mgr.getActiveNetworkInfo();
        if (activeInfo == null) {
            return false;
        }
        return activeInfo.isConnectedOrConnecting();
    }

    @Deprecated
    private int geLocationUTCOffsetForALocation(double latitude, double longitude) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        int delta = -999;
        long now = new Date().getTime();
        long then = sharedPref.getLong("UTCOffsetCall" + appWidgetId, 28489245000L);

        long elapsed = now - then;
        // only retrieve the TimeZone from Geonames when we haven't done this in the previous 4 hours
        if (elapsed > 4 * 60 * 1000 * 60) {
            delta = GeonamesLocationService.getUTCOffsetForAGivenLocation(latitude, longitude);
            SharedPreferences.Editor ed = sharedPref.edit();
            ed.putLong("UTCOffsetCall" + appWidgetId, now);
            ed.commit();
        }
        return delta;
    }

    /**
     * Reverse geocoding: the locality, otherwise the sub-admin area. An IOException gives the
     * not-found marker, and other exceptions fall back to the Google geocoding API. A null result
     * also becomes the marker that onHandleWork checks for.
     */
    private String getLocationNameByGeocoder(double latitude, double longitude) {

        String locationName;

        Geocoder geocoder = new Geocoder(this);
        List<Address> geoCodedLocationList;
        try {
            geoCodedLocationList = geocoder.getFromLocation(latitude, longitude, 1);
            if (geoCodedLocationList != null && geoCodedLocationList.size() > 0) {
                locationName = geoCodedLocationList.get(0).getLocality();
                if (locationName == null) {
                    locationName = geoCodedLocationList.get(0).getSubAdminArea();
                }
            } else {
                locationName = "geocode_api.location_not_found";
            }
        } catch (IOException io) {
            io.printStackTrace();
            locationName = "geocode_api.location_not_found";
        } catch (Exception e) {
            locationName = getLocationNameByGeocodingAPI(latitude, longitude);
        }
        return locationName == null ? "geocode_api.location_not_found" : locationName;

    }

    private String getLocationNameByGeocodingAPI(double latitude, double longitude) {
        return GoogleGeocodeAPI.getLocationNameForAGivenLocation(latitude, longitude);

    }

    /**
     * Offset of the device's default time zone at this moment, in milliseconds, including daylight
     * saving.
     */
    private int getUTCOffsetForLocalTimezone() {
        TimeZone tz = TimeZone.getDefault();
        return tz.getOffset(System.currentTimeMillis());
    }

    /**
     * Draws the rounded background drawable, with or without border, filled with backgroundColor,
     * into a bitmap of the window width by width / chartRatio. It is set behind the chart image.
     */
    private void setupWidgetColors(RemoteViews updateViews, int maxwidth, boolean showChartBorder) {
        GradientDrawable drawable = (GradientDrawable) this.getResources().getDrawable(showChartBorder ? R.drawable.background : R.drawable.background_noborder);
        drawable.setColor(backgroundColor);

        Bitmap bitmap = Bitmap.createBitmap(maxwidth, (int) (maxwidth / this.chartRatio), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        updateViews.setImageViewBitmap(R.id.backgroundChart, bitmap);


    }

    /**
     * Without showModel the view shows only the long-term tag, or nothing. With it, the last model
     * run's time is shifted by the offset in minutes (5.5 hours gives 330) and shown as, for
     * example, "Update 05/03 12:00". This shift changes that Calendar in place.
     */
    private void setupWidgetTitle(RemoteViews updateViews, int size, List<WeatherForecastModelRun> forecastModelRuns, boolean showModel, boolean showChartType) {

        if(!showModel) {
            if (showChartType) {
                updateViews.setTextViewText(R.id.viewType, this.getString(R.string.common_short_longterm));
            } else {
                updateViews.setTextViewText(R.id.viewType,"" );
            }
        } else {
            Calendar cal = forecastModelRuns.get(forecastModelRuns.size() - 1).getDateOfModelRun();
            cal.add(Calendar.MINUTE, (int) Math.floor(this.locationUTCOffset * 60));
            String currentDate = showDayFirstFormat ?
                    decimalHourformat.format(cal.get(Calendar.DAY_OF_MONTH)) + "/" + decimalHourformat.format(cal.get(Calendar.MONTH) + 1)
                    : decimalHourformat.format(cal.get(Calendar.MONTH) + 1) + "/" + decimalHourformat.format(cal.get(Calendar.DAY_OF_MONTH));
            String currentTime = decimalHourformat.format(cal.get(Calendar.HOUR_OF_DAY)) + ":" + decimalHourformat.format(cal.get(Calendar.MINUTE));


            updateViews.setTextViewText(R.id.viewType, "Update " + currentDate + " " + currentTime + (showChartType ? " | " + this.getString(R.string.common_short_longterm) : ""));

        }


    }

    /**
     * In expanded mode the location leads the chart title, joined by " | " when precipitation
     * follows; otherwise the title carries only the precipitation text, or nothing.
     */
    private String getChartTitle() {
        String title = "";

        if(expandMeteogram) {
            if(this.showLocation) {
                title = title + this.locationTitleDescription;
                if (showPrecipitationInTitleLongTerm) {
                    title = title + " | ";
                }
            }
        }

        if (showPrecipitationInTitleLongTerm) {
            title = addPrecipitationToTitle(title);
        }

        return title;
    }

    /**
     * Writes three serialized files per widget to the app cache directory: the forecast list, the
     * location and, when not null, the model runs. Each write is separate, so one failing does not
     * stop the others; errors are only printed. A list that is not Serializable fails in
     * writeObject and leaves that file unusable for the readers.
     */
    private void saveForecastsInCache(List<WeatherForecastYR> forecasts,
                                      WeatherForecastLocation forecastLocation,  List<WeatherForecastModelRun> forecastModelRuns, int appWidgetId) {
        Closeable out = null; // ensure that the streams are closed at the end
        FileOutputStream fos = null;

        try {
            File f = new File(this.getCacheDir(), "cache_" + appWidgetId);
            fos = new FileOutputStream(f);
            out = new ObjectOutputStream(fos);
            ObjectOutputStream oos = (ObjectOutputStream) out;
            oos.writeObject(forecasts);
        } catch (FileNotFoundException fnf) {
            fnf.printStackTrace();
        } catch (IOException io) {
            io.printStackTrace();
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        } finally {
            try {
                // Closing the object stream also closes the file stream under it; the file stream
                // is closed directly only when the object stream was never created.
                if (out != null) {
                    out.close();
                } else if (fos != null) {
                    fos.close();
                }
            } catch (IOException io) {
                io.printStackTrace();
            }
        }
        Closeable out2 = null; // ensure that the streams are closed at the end
        FileOutputStream fos2 = null;

        try {
            File f = new File(this.getCacheDir(), "cachelocation_" + appWidgetId);
            fos2 = new FileOutputStream(f);
            out2 = new ObjectOutputStream(fos2);
            ObjectOutputStream oos = (ObjectOutputStream) out2;
            oos.writeObject(forecastLocation);
        } catch (FileNotFoundException fnf) {
            fnf.printStackTrace();
        } catch (IOException io) {
            io.printStackTrace();
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        } finally {
            try {
                if (out2 != null) {
                    out2.close();
                } else if (fos2 != null) {
                    fos2.close();
                }
            } catch (IOException io) {
                io.printStackTrace();
            }
        }
        // Without model runs, no model file is written, and any file from an earlier run stays in
        // place.
        if(forecastModelRuns != null) {
            File f = new File(this.getCacheDir(), "cacheforecastmodel_" + appWidgetId);
            FileOutputStream fos3 = null;
            Closeable out3 = null; // ensure that the streams are closed at the end

            try {
                fos3 = new FileOutputStream(f);
                out3 = new ObjectOutputStream(fos3);
                ObjectOutputStream oos = (ObjectOutputStream) out3;
                oos.writeObject(forecastModelRuns);
            } catch (FileNotFoundException fnf) {
                fnf.printStackTrace();
            } catch (IOException io) {
                io.printStackTrace();
            } catch (IllegalArgumentException iae) {
                iae.printStackTrace();
            } finally {
                try {
                    if (out3 != null) {
                        out3.close();
                    } else if (fos3 != null) {
                        fos3.close();
                    }
                } catch (IOException io) {
                    io.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the location file written by saveForecastsInCache. Any listed failure is printed and
     * gives null.
     */
    private WeatherForecastLocation getForecastLocationInCache(int appWidgetId) {
        WeatherForecastLocation forecastLocation = null;
        try {
            File f = new File(this.getCacheDir(), "cachelocation_" + appWidgetId);
            FileInputStream fis = new FileInputStream(f);
            ObjectInputStream ois = new ObjectInputStream(fis);
            forecastLocation = (WeatherForecastLocation) ois.readObject();
            ois.close();
        } catch (FileNotFoundException fnf) {
            fnf.printStackTrace();
        } catch (StreamCorruptedException sce) {
            sce.printStackTrace();
        } catch (IOException io) {
            io.printStackTrace();
        } catch (ClassNotFoundException cnfe) {
            cnfe.printStackTrace();
        }
        return forecastLocation;
    }

    /**
     * Reads the model run file; a missing or unreadable file gives null, which isNewForecast
     * treats as having no previous run.
     */
    private ArrayList<WeatherForecastModelRun> getForecastModelRunsInCache(int appWidgetId) {
        ArrayList<WeatherForecastModelRun> forecastsInCache = null;
        try {
            File f = new File(this.getCacheDir(), "cacheforecastmodel_" + appWidgetId);
            FileInputStream fis = new FileInputStream(f);
            ObjectInputStream ois = new ObjectInputStream(fis);
            forecastsInCache = (ArrayList<WeatherForecastModelRun>) ois.readObject();
            ois.close();
        } catch (FileNotFoundException fnf) {
            fnf.printStackTrace();
        } catch (StreamCorruptedException sce) {
            sce.printStackTrace();
        } catch (IOException io) {
            io.printStackTrace();
        } catch (ClassNotFoundException cnfe) {
            cnfe.printStackTrace();
        }
        return forecastsInCache;
    }

    /**
     * Reads the forecast file. Null means there is no usable cache, and onHandleWork then ends the
     * run.
     */
    private ArrayList<WeatherForecastYR> getForecastsInCache(int appWidgetId) {
        ArrayList<WeatherForecastYR> forecastsInCache = null;
        try {
            File f = new File(this.getCacheDir(), "cache_" + appWidgetId);
            FileInputStream fis = new FileInputStream(f);
            ObjectInputStream ois = new ObjectInputStream(fis);
            forecastsInCache = (ArrayList<WeatherForecastYR>) ois.readObject();
            ois.close();
        } catch (FileNotFoundException fnf) {
            fnf.printStackTrace();
        } catch (StreamCorruptedException sce) {
            sce.printStackTrace();
        } catch (IOException io) {
            io.printStackTrace();
        } catch (ClassNotFoundException cnfe) {
            cnfe.printStackTrace();
        }
        return forecastsInCache;
    }

    /**
     * Shifts each forecast's own Calendar by the integer part of locationUTCOffset in hours, so an
     * offset of 2 moves 12:00 to 14:00. The change is in place and must happen once per run.
     */
    private void modifyForecastTimeToLocalTime() {
        for(int i = 0; i < forecasts.size(); i++) {
            forecasts.get(i).getForecastTime().add(Calendar.HOUR, (int)locationUTCOffset);
        }
    }
}
