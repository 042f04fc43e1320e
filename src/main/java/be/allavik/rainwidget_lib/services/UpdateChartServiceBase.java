/*
 * Builds and pushes the meteogram image of a home-screen app widget as background work queued
 * through JobIntentService. onHandleWork reads the widget's settings from the default shared
 * preferences under keys suffixed with the widget id, picks a forecast service by the stored
 * data-source code, fetches forecasts (with up to five retries, then the per-widget file cache)
 * and converts units. It then calls getChartAsBitmap, which draws precipitation bars, the
 * temperature line and optional pressure, wind, humidity and cloudiness series with AChartEngine
 * before painting icons, wind vanes and badges onto the bitmap. The instance fields carry settings
 * and fetched data between these steps, so the helpers only work after onHandleWork has filled
 * them. The finished RemoteViews get click targets, title texts and the chart, and a notification
 * is posted when a new model run is detected.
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

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import be.allavik.location.service.geonames.GeonamesLocationService;
import be.allavik.location.service.google.geocodeapi.GoogleGeocodeAPI;
import be.allavik.rainwidget_lib.MoonPhaseIconMapper;
import be.allavik.rainwidget_lib.R;
import be.allavik.rainwidget_lib.WeatherIconMapper;
import be.allavik.rainwidget_lib.WeatherIconMapperHelper;
import be.allavik.rainwidget_lib.WeatherWidgetProviderTemp;
import be.allavik.rainwidget_lib.WeatherWidgetProviderTempBig;
import be.allavik.rainwidget_lib.exceptions.ChartBuilderException;
import be.allavik.rainwidget_lib.ui.ConfigLineThicknessActivity;
import be.allavik.rainwidget_lib.ui.ConfigWidgetActivity;
import be.allavik.rainwidget_lib.ui.ConfigWidgetActivityBig;
import be.allavik.rainwidget_lib.ui.DetailsActivity;
import be.allavik.rainwidget_lib.ui.util.TemperatureColorUtils;
import be.allavik.weather.business.MoonPhase;
import be.allavik.weather.business.WeatherForecastLocation;
import be.allavik.weather.business.WindObservation;
import be.allavik.weather.business.util.WeatherForecastUtil;
import be.allavik.weather.business.yr.LongTermForecast;
import be.allavik.weather.business.yr.WeatherForecast;
import be.allavik.weather.business.yr.WeatherForecastModelRun;
import be.allavik.weather.business.yr.WeatherForecastYR;
import be.allavik.weather.exceptions.WeatherServiceOfflineException;
import be.allavik.weather.service.WeatherForecastService;
import be.allavik.weather.service.apple.weatherkit.AppleWeatherKitWeatherService;
import be.allavik.weather.service.noaa.NOAAWeatherService;
import be.allavik.weather.service.openweathermap.OpenWeatherMapWeatherService;
import be.allavik.weather.service.yr.YRForecastLocationService;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Runs one widget update per queued intent. It is also registered as the billing client's purchase
 * listener, but purchase updates are ignored; only the purchase query in setupInAppBilling has an
 * effect.
 */
public class UpdateChartServiceBase extends JobIntentService implements PurchasesUpdatedListener {

	/**
	 * Pause in milliseconds between fetch attempts in the retry loop of onHandleWork: 5 * 1000 = 5
	 * s, so five failed tries hold this work for about 25 s plus the time of the requests
	 * themselves.
	 */
	private static final int WAIT_PERIOD_BETWEEN_CONNECTION_TRIES = 5 * 1000;
	private static final int NUMBER_OF_CONNECTION_TRIES = 5;
	private static final String DEFAULT_YRLOCATIONSTRING = "Belgium/Brussels/Brussels";
	/**
	 * Hours shown on the chart. numberOfPrecip takes one of these two values, chosen by the
	 * NBRPRECIP preference, and the x-axis labels, precipitation bars and icon spacing all follow
	 * it.
	 */
	protected static final int NUMBER_OF_PRECIP_48H = 48;
	protected static final int NUMBER_OF_PRECIP_24H = 24;
	/**
	 * Shared formatters: "00" pads hours, days and minutes to two digits (7 becomes 07), "0.0"
	 * always keeps one decimal, and "0.#" drops a trailing zero (5.0 becomes 5, 2.5 stays 2.5).
	 */
	protected static DecimalFormat decimalHourformat = new DecimalFormat("00");
	protected static DecimalFormat decimalPrecipformat = new DecimalFormat("0.0");
	protected static DecimalFormat decimalWindspeedformat = new DecimalFormat("0.#");
	private static final String TAG = "UpdateChartServiceBase";
	private static final String DEFAULT_TITLELOCATIONSTRING = "Brussels (Belgium)";
	/**
	 * Number of icon slots across the chart for hourly data: the bitmap width minus the right
	 * margin is split into 12 equal slots, whether 24 or 48 hours are shown.
	 */
	private static final int NUMBER_OF_WEATHER_ICONS = 12;

	/**
	 * Fixed temperature-axis bounds that replace the computed ones when autoScaleTemp is false;
	 * onHandleWork gives them the defaults 0 and 28.
	 */
	private int customMinTemp;
	private int customMaxTemp;
	private boolean autoScaleTemp;
	protected int appWidgetId;
	protected int layoutIdWidget;
	private int backgroundColor;
	protected int textColor;
	private int precipBarColor;
	private int windspeedColor;
	private int pressureColor;
	private int humidityColor;
	private int cloudinessColor;
	private int nightStripColor;
	private int dayStripColor;
	private boolean showLocation;
	private String locationTitleDescription;
	/**
	 * Chart length in hours, 24 or 48; set from preferences before the chart is built and used as
	 * the loop bound of every series.
	 */
	protected int numberOfPrecip;
	/**
	 * Offset of the forecast location from UTC in hours, taken from the stored TZ value, the
	 * stored time zone id or, for the current location, the device time zone. It shifts times for
	 * hour labels, night detection and the model-run title.
	 */
	protected float locationUTCOffset;
	/**
	 * Width-to-height ratio of the chart drawing; onHandleWork replaces this default 3.5 with one
	 * derived from the widget's cell counts or with a stored custom ratio.
	 */
	private double chartRatio = 3.5;
	private boolean isBuildBigWidget;

	/**
	 * Data-source code: 0 and unknown values use YRForecastLocationService, 1 uses
	 * AppleWeatherKitWeatherService (only with the stored purchase flag), 2 uses
	 * OpenWeatherMapWeatherService except for the big widget, which gets
	 * YRForecastLocationService, and 3 uses NOAAWeatherService.
	 */
	protected int forecastDataModel;
	/**
	 * Lowest and highest plotted temperature, stored by getChartAsBitmap after unit conversion and
	 * read by the notification text. The feel-like value is computed from the first forecast
	 * before conversion and converted together with the forecasts.
	 */
	private double notificationMinTemp, notificationMaxTemp, currentFeelLikeTemperature;
	//precip values needed to initialize at zero
	private double sumPrecip, sumPrecipMax;
	/**
	 * Upper bound of the wind-speed scale in the chosen wind unit; the scale is labelled at its
	 * quarters.
	 */
	private int maxWindspeedValue;
	private boolean prefNotifyNew;
	/**
	 * Upper bound of the precipitation scale, in mm or inches depending on useMM.
	 */
	private double maxPrecipValue;
	protected boolean useMM;
	protected boolean useMetrics;
    private int windSpeedUnit;
	private int pressureUnit;
	protected int theme;
    private boolean weatherIconsTemperature;
	protected boolean showGrayMoonIcons;
	private int updateInterval;
	private boolean showPrecipitationInTitle;
	private boolean showTemperatureInTitle;
	private boolean showPressureInTitle;
	private boolean showWindInTitle;
	private boolean showHumidityInTitle;
	private boolean showHourIn24HFormat;
	private boolean showDayFirstFormat;
	private boolean unitWindSpeedTitleInBft;
	private boolean showGrid;
	private int fixedWidth;
	/**
	 * When set, a stored custom ratio replaces the cell-based chartRatio, and weather icons are
	 * scaled by chartRatio / 3.5.
	 */
	boolean useCustomRatio;
	private boolean activateClickZones;
	private boolean activateForecastDetailClickZone;
	private boolean expandMeteogram;
	private boolean tempBadges;
	private boolean tempBadgesNoDecimals;
	private int tempBadgesColor;
	private float tempBadgeSize;
	private boolean showCurrentFeelLikeTemperature;
	private float tempThickness;
	private float pressureThickness;
	private float winddirectionThickness;
	private float windspeedThickness;
	private float humidityThickness;
	private int tempLineStyle;
	private int pressureLineStyle;
	private int winddirectionLineStyle;
	private int windspeedLineStyle;
	private int humidityLineStyle;
	private int tempLineStylePoint;
	private int pressureLineStylePoint;
	private int winddirectionLineStylePoint;
	private int windspeedLineStylePoint;
	private int humidityLineStylePoint;
	/**
	 * Icon size setting where 0.3 means natural size; values from 0.2 to 0.4 are snapped to 0.3
	 * when icons are drawn.
	 */
	private float weatherIconScale;
	/**
	 * Views sent to the widget. onHandleWork replaces this object several times during a run, and
	 * refreshWidget sends whatever it holds at the end.
	 */
	protected RemoteViews updateViews;
	/**
	 * Cell counts of the widget in each orientation, default 4 by 1, turned into chartRatio by
	 * calculateChartRatio.
	 */
	int scaleLandscapeHeight;
	int scalePortraitHeight;
	int scaleLandscapeWidth;
	int scalePortraitWidth;
	protected WeatherForecast weatherForecast;
	protected List<WeatherForecastYR> forecasts;
	protected List<LongTermForecast> longTermForecasts;
	protected WeatherForecastLocation forecastLocation;
	protected List<WeatherForecastModelRun> forecastModelRuns;
	/**
	 * True when this run's forecasts came from the file cache; the location line then gets the "
	 * -" marker.
	 */
	private boolean usedCacheForForecasts = false;
	/**
	 * Holds the same list object as forecasts when the cache is used, so the removal of past
	 * entries is visible through it as well.
	 */
	protected List<WeatherForecastYR> forecastsBeforeRemoval;
	/**
	 * Temperature-axis bounds computed by setChartSettings and then printed as the end labels on
	 * the left.
	 */
	private long minPlot;
	private long maxPlot;
	protected Class configurationClass;

	/**
	 * Default constructor
	 */
	public UpdateChartServiceBase() {
	}

	/**
	 * Sets the size flag and configuration class. onHandleWork overwrites isBuildBigWidget from
	 * the intent's ISBIG extra, so the flag given here only lasts until work starts.
	 */
	public UpdateChartServiceBase(boolean isBuildBigWidget, Class configurationClass) {
		this.isBuildBigWidget = isBuildBigWidget;
		this.configurationClass = configurationClass;
	}

	/*
	 * calculates the difference in hours between two consecutive forecasts
	 */
	private long getDifferenceBetweenTimeSteps(WeatherForecastYR source, WeatherForecastYR destination){
		// Counts forward hour by hour, wrapping at 24, from the first hour of day to the second,
		// so the result lies in 0..23 and ignores dates: 22 to 1 gives 3, 5 to 5 gives 0, and a
		// real gap of 25 hours reads as 1. getChartAsBitmap uses it to spot gaps between
		// forecasts.
		long result = 0;
		long firstHour = source.getForecastTime().get(Calendar.HOUR_OF_DAY);
		long secondHour = destination.getForecastTime().get(Calendar.HOUR_OF_DAY);

		while (firstHour != secondHour){
			result ++;
			firstHour = (firstHour + 1)%24;
		}
		return result;
	}

	/**
	 * Returns the step of the forecast series in whole hours from the instants of the first two
	 * entries, e.g. 09:00 and 12:00 give 3. Integer division drops part hours, so a step under an
	 * hour gives 0, which getChartAsBitmap rejects. Needs at least two forecasts.
	 */
	private long getDifferenceBetweenTimeSteps(){
		WeatherForecastYR source = forecasts.get(0);
		WeatherForecastYR destination = forecasts.get(1);

		long firstHour = source.getForecastTime().getTimeInMillis();
		long secondHour = destination.getForecastTime().getTimeInMillis();

		long diff = secondHour - firstHour;
		return diff / (60 * 60 * 1000);
	}

	/**
	 * Maps currVal linearly onto a pixel range with maxVal at startPosition and minVal at
	 * endPosition. With start 0, end 100, min 0, max 20 and value 5: 10 * 15 * (100 / 200) = 75;
	 * the factor 10 cancels out.
	 */
	private int getPositionXAxisWeatherIcon(int startPosition, int endPosition, double minVal, double maxVal, double currVal){
		return startPosition + (int) (10*(maxVal - currVal)*((endPosition - startPosition)/((maxVal -minVal)*10)));
	}

	/**
	 * Reports a new forecast only when the notify preference is on and the source is code 0. It
	 * compares the first cached model run with the first fetched one by day of year and hour; a
	 * missing or empty cache gives false, so the very first fetch never notifies.
	 */
	private boolean isNewForecast(WeatherForecast localWeatherInfo){
		if (!prefNotifyNew) return false;
		if (forecastDataModel != 0) return false;
		List<WeatherForecastModelRun> cachedForecastModels = getForecastModelRunsInCache(appWidgetId);
		List<WeatherForecastModelRun> newForecastsModels = localWeatherInfo.getForecastModelRuns();
		boolean result = false;
		if (cachedForecastModels !=null && cachedForecastModels.size() > 0 && newForecastsModels.size() > 0){
			if (cachedForecastModels.get(0).getDateOfModelRun().get(Calendar.DAY_OF_YEAR) != newForecastsModels.get(0).getDateOfModelRun().get(Calendar.DAY_OF_YEAR)
					|| cachedForecastModels.get(0).getDateOfModelRun().get(Calendar.HOUR_OF_DAY) != newForecastsModels.get(0).getDateOfModelRun().get(Calendar.HOUR_OF_DAY)) {
				// new forecast available
				result = true;
			}
		}

		return result;
	}

	/**
	 * Uses the extremes stored by getChartAsBitmap and sumPrecip rounded to whole units, e.g. "Tn:
	 * 3.2°, Tx: 11.8°, <label>: 4 mm", so it only gives real values after the chart has been built
	 * in the same run.
	 */
	private String getNewForecastNotificationText(){
		return "Tn: " + notificationMinTemp + "°, Tx: " + notificationMaxTemp + "°, " + getString(R.string.notification_precip) + 
				": " + Math.round(sumPrecip) + " " + (useMM ? "mm" : "in");
	}

	/**
	 * True while the active network is connected or connecting; a null network info, meaning no
	 * active network, counts as offline.
	 */
	private boolean isConnected(){
		Context context = getApplicationContext();
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnectedOrConnecting()){
			return true;
		}
		else{
			return false;
		}
	}

	/**
	 * Picks one of eleven badge drawables, one per whole step: 0.4 and 1 give value 1, 1.2 gives
	 * 2, 10 gives 10 and anything above 10 gives 11. Negative values fall into the first branch;
	 * only NaN, which fails every comparison, reaches the exception.
	 */
	private int getDrawableByUVIndex(double currentUVIndex) {
		if (currentUVIndex <= 1){
			return R.drawable.uv_index_rounded_corner_value_1;
		}
		else if (currentUVIndex <= 2){
			return R.drawable.uv_index_rounded_corner_value_2;
		}
		else if (currentUVIndex <= 3){
			return R.drawable.uv_index_rounded_corner_value_3;
		}
		else if (currentUVIndex <= 4){
			return R.drawable.uv_index_rounded_corner_value_4;
		}
		else if (currentUVIndex <= 5){
			return R.drawable.uv_index_rounded_corner_value_5;
		}
		else if (currentUVIndex <= 6){
			return R.drawable.uv_index_rounded_corner_value_6;
		}
		else if (currentUVIndex <= 7){
			return R.drawable.uv_index_rounded_corner_value_7;
		}
		else if (currentUVIndex <= 8){
			return R.drawable.uv_index_rounded_corner_value_8;
		}
		else if (currentUVIndex <= 9){
			return R.drawable.uv_index_rounded_corner_value_9;
		}
		else if (currentUVIndex <= 10){
			return R.drawable.uv_index_rounded_corner_value_10;
		}
		else if (currentUVIndex > 10){
			return R.drawable.uv_index_rounded_corner_value_11;
		}
		else{
			throw new IllegalArgumentException("Invalid currentUVIndex value");
		}
	}

	/**
	 * Fetches the index from OpenWeatherMapWeatherService only when online and the update is due
	 * or forced, caching each result. Otherwise, or when the fetch throws, it reads the cached
	 * value. A cached 0 means nothing was stored, because saveUVIndexInCache skips 0, so it is
	 * reported as offline and the caller shows N/A.
	 */
	private double getCurrentUVIndex(float latitude, float longitude, boolean isUpdateRequired, boolean ignoreUpdateInterval) throws WeatherServiceOfflineException{
		if (isConnected() && (isUpdateRequired || ignoreUpdateInterval)){
			try{
				double result = new OpenWeatherMapWeatherService().getCurrentUVIndexByLocation(latitude, longitude);
				saveUVIndexInCache(result);
				return result;
			}
			catch (WeatherServiceOfflineException e){
				e.printStackTrace();
			}
		}
		double cached = getUVIndexFromCache();
		if (cached == 0) throw new WeatherServiceOfflineException("Could not get UV index from cache");
		return cached;
	}

	/**
	 * Due when the last stored update time plus the interval is not later than now. Without a
	 * stored time the default is exactly one interval ago, so a new widget is always due, and an
	 * interval of 0 makes every run due. Example: interval 3 h, last update 09:00; now 11:59 gives
	 * false, 12:00 gives true.
	 */
	private boolean needsWidgetUpdate(){
		int updateIntervalHoursInMS = 1000 * 60 * 60 * updateInterval;
		Calendar now = Calendar.getInstance();
		long currentTime = now.getTimeInMillis();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		long lastWidgetUpdate = settings.getLong("UPDATETIME" + appWidgetId, currentTime - updateIntervalHoursInMS);

		return (lastWidgetUpdate + updateIntervalHoursInMS <= now.getTimeInMillis());

	}

	/**
	 * Stores the current time as this widget's last update, the key needsWidgetUpdate reads; apply
	 * writes it in the background.
	 */
	private void registerCurrentUpdateTimeAsPreference(){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		Calendar now = Calendar.getInstance();
		SharedPreferences.Editor prefsEditor = settings.edit();
		prefsEditor.putLong("UPDATETIME" + appWidgetId, now.getTimeInMillis());
		prefsEditor.apply();
	}

	/**
	 * Returns the hour of day of a sunrise or sunset calendar, which the night checks, strips and
	 * title text use as the local hour.
	 */
	private int getLocalSunHour(Calendar sunHour){
		int h = sunHour.get(Calendar.HOUR_OF_DAY);
		int m = sunHour.get(Calendar.MINUTE);
		if (h >= 24) h -= 24;
		else if (h < 0) h += 24;
		return h;
	}

	/**
	 * Looks up the time zone id for the coordinates; any failure yields an empty string, which
	 * onHandleWork treats as not found and then does not store.
	 */
	private String getTimeZoneIdByGeonames(double latitude, double longitude){
		try{
			TimeZone localTimezone = GeonamesLocationService.getTimeZoneByLocation(latitude, longitude);
			return localTimezone.getID();
		}catch (Exception e){
			return "";
		}
	}

	/**
	 * Returns the device's current offset from UTC in milliseconds, daylight saving included;
	 * onHandleWork uses it in current-location mode and converts it to whole hours.
	 */
	private int getUTCOffsetForLocalTimezone(){
		return TimeZone.getDefault().getOffset(System.currentTimeMillis());
	}

	@Deprecated
	private int geLocationUTCOffsetForALocation(double latitude, double longitude){
		// Calls GeonamesLocationService at most once every four hours per widget, keeping the time
		// of the last call under the UTCOffsetCall key. Between calls, and when the service itself
		// returns -999, the result is -999.
		long currTimeInMili = new Date().getTime();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		long prevCallRes = settings.getLong("UTCOffsetCall" + appWidgetId, 28489245000l);
		//4 hours between geonames-calls
		if (currTimeInMili - prevCallRes > (4*60*1000*60)){
			int tempResult = GeonamesLocationService.getUTCOffsetForAGivenLocation(latitude, longitude);
			SharedPreferences.Editor prefsEditor = settings.edit();
			prefsEditor.putLong("UTCOffsetCall" + appWidgetId, currTimeInMili);
			prefsEditor.commit();
			return tempResult != -999 ? tempResult : -999;
		}
		return -999;
	}

	/**
	 * Reverse-geocodes with the platform Geocoder and keeps the first address's locality, else its
	 * sub-admin area. The key string "geocode_api.location_not_found" comes back when nothing
	 * usable is found or an IOException occurs; other exceptions fall back to
	 * getLocationNameByGeocodingAPI. onHandleWork compares the result with this key string.
	 */
	private String getLocationNameByGeocoder(double latitude, double longitude){
		String result = "geocode_api.location_not_found";
		Geocoder geocoder = new Geocoder(this);
		List<Address> cities = null;
		try {
			cities = geocoder.getFromLocation(latitude, longitude, 1);
			if (cities != null && cities.size() > 0){
				//try to fetch the city. If city is missing, look for the subAdmin.
				result = cities.get(0).getLocality();
				if (result == null) result = cities.get(0).getSubAdminArea();
			}
			else result = "geocode_api.location_not_found";

		} catch (IOException e) {
			e.printStackTrace();
		}
		catch (Exception e){
			result = getLocationNameByGeocodingAPI(latitude, longitude);
		}
		//check if we have a valid result. If not, assign it to "unknown".
		if (result == null) result = "geocode_api.location_not_found";
		return result;
	}

	private String getLocationNameByGeocodingAPI(double latitude, double longitude){
		return GoogleGeocodeAPI.getLocationNameForAGivenLocation(latitude, longitude);
	}

	/**
	 * Resets the totals that getChartAsBitmap adds to. The fields live on the service instance, so
	 * without this reset a run would keep adding to the sums of an earlier run, including the
	 * nested rerun in onHandleWork.
	 */
	private void initPrecipValues(){
		sumPrecip = 0.0;
		sumPrecipMax = 0.0;
	}

	/**
	 * Chooses one of eight layouts from three flags: fixedWidth 1 selects the 320dp variants, the
	 * big-widget flag selects the big ones and expandMeteogram selects the "_2" variants. Every
	 * branch returns a resource id.
	 */
	private int getWidgetLayout(){
		if(fixedWidth == 1){
			if(isBuildBigWidget){
				if (expandMeteogram) return R.layout.widget_layout_temp_big_2_fixed320dp;
				else return R.layout.widget_layout_temp_big_fixed320dp;
			}
			else{
				if (expandMeteogram) return R.layout.widget_layout_temp_2_fixed320dp;
				return R.layout.widget_layout_temp_fixed320dp;
			}
		}
		else{
			if(isBuildBigWidget){
				if (expandMeteogram) return R.layout.widget_layout_temp_big_2;
				else return R.layout.widget_layout_temp_big;
			}
			else{
				if (expandMeteogram) return  R.layout.widget_layout_temp_2;
				else return R.layout.widget_layout_temp;
			}
		}
	}

	/**
	 * Subtracts the location offset from each forecast time in place, e.g. 14:00 with an offset of
	 * 2 becomes 12:00. onHandleWork applies it only to code 3 results, so all sources reach the
	 * chart in UTC. The int cast drops any fractional part of the offset.
	 */
	private void expressForecastsInUTC(List<WeatherForecastYR> forecasts){
		for (WeatherForecastYR f : forecasts){
			f.getForecastTime().add(Calendar.HOUR, (0 - (int) locationUTCOffset));
		}
	}

	/**
	 * Converts in place from metric to the chosen units: temperature to Fahrenheit (20 becomes
	 * 68), precipitation to inches by 0.0394 (10 mm becomes 0.394), wind speed from m/s to the
	 * windSpeedUnit code and pressure from hPa by pressureUnit. It runs after caching, so the
	 * cache keeps metric values, and a second call on the same list would convert again.
	 */
	private void convertToNonMetrics(List<WeatherForecastYR> forecasts){
		if (!useMetrics){
			for (WeatherForecastYR forecast : forecasts){
				forecast.setTemperature((forecast.getTemperature() * 1.8) + 32);
			}
			// adjust the feel like temperature since the displayed temperature is modified
			currentFeelLikeTemperature = (currentFeelLikeTemperature * 1.8) + 32;
		}
		if (!useMM){
			for (WeatherForecastYR forecast : forecasts){
				forecast.setPrecip(forecast.getPrecip() * 0.0394);
				forecast.setPrecipMax(forecast.getPrecipMax() * 0.0394);
				forecast.setPrecipMin(forecast.getPrecipMin() * 0.0394);
			}
		}
		if (windSpeedUnit != 0){
			for (WeatherForecastYR forecast : forecasts){
				forecast.setWindSpeed(WindObservation.convertWindSpeedInMeterPerSecondToOtherUnit(forecast.getWindSpeed(), windSpeedUnit));
			}
		}
		if (pressureUnit != 0){
			for (WeatherForecastYR forecast : forecasts){
				forecast.setPressure(convertPressureInhPaToOtherUnit(forecast.getPressure(), pressureUnit));
			}
		}
	}

	/**
	 * Only unit 1 converts, to inches of mercury: 1013 hPa / 33.86 is about 29.92. Any other code
	 * returns the hPa value unchanged.
	 */
	private double convertPressureInhPaToOtherUnit(double valueInhPa, int unit){
		double result = valueInhPa;
		if (unit == 1){
			result = valueInhPa / 33.86;
		}
		return result;
	}

	/**
	 * Writes up to four files into the app cache directory, named by prefix and widget id:
	 * forecasts, location, model runs and long-term forecasts, the last two only when not null.
	 * Each file has its own try block, so a failure is logged and the next file is still written;
	 * closing the object stream also closes the file stream, which is closed directly only when
	 * the object stream was never created.
	 */
	private void saveForecastsInCache(List<WeatherForecastYR> forecasts, List<LongTermForecast> longterm, WeatherForecastLocation locationInfo, List<WeatherForecastModelRun> forecastModelRuns, int appWidgetId){
		File cacheFile;
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try{
			//first cache the regular forecasts
			cacheFile = new File(this.getCacheDir(), "cache_" + appWidgetId);
			fos = new FileOutputStream(cacheFile);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(forecasts);

		} catch(FileNotFoundException fnf){
			fnf.printStackTrace();
		} catch(IOException ioe){
			ioe.printStackTrace();
		} catch(IllegalArgumentException iae){
			iae.printStackTrace();
		} finally{
			if(oos != null){
				try{
					oos.close();
				} catch(IOException e){
					e.printStackTrace();
				}
			}
			else{
				if(fos != null){
					try{
						fos.close();
					} catch(IOException e){
						e.printStackTrace();
					}
				}
			}
		}
		fos = null;
		oos = null;
		try{
			//Then cache the location
			cacheFile = new File(this.getCacheDir(), "cachelocation_" + appWidgetId);
			fos = new FileOutputStream(cacheFile);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(locationInfo);

		} catch(FileNotFoundException fnf){
			fnf.printStackTrace();
		} catch(IOException ioe){
			ioe.printStackTrace();
		} catch(IllegalArgumentException iae){
			iae.printStackTrace();
		} finally{
			if(oos != null){
				try{
					oos.close();
				} catch(IOException e){
					e.printStackTrace();
				}
			}
			else{
				if(fos != null){
					try{
						fos.close();
					} catch(IOException e){
						e.printStackTrace();
					}
				}
			}
		}
		// A null model-run list leaves any earlier cacheforecastmodel_ file in place, and
		// isNewForecast keeps comparing against that older run.
		if (forecastModelRuns != null){
			fos = null;
			oos = null;
			try{
				//Then cache the forecastmodels
				cacheFile = new File(this.getCacheDir(), "cacheforecastmodel_" + appWidgetId);
				fos = new FileOutputStream(cacheFile);
				oos = new ObjectOutputStream(fos);
				oos.writeObject(forecastModelRuns);

			} catch(FileNotFoundException fnf){
				fnf.printStackTrace();
			} catch(IOException ioe){
				ioe.printStackTrace();
			} catch(IllegalArgumentException iae){
				iae.printStackTrace();
			} finally{
				if(oos != null){
					try{
						oos.close();
					} catch(IOException e){
						e.printStackTrace();
					}
				}
				else{
					if(fos != null){
						try{
							fos.close();
						} catch(IOException e){
							e.printStackTrace();
						}
					}
				}
			}
		}
		if (longterm != null){
			fos = null;
			oos = null;
			try{
				//Finally cache the longterm
				cacheFile = new File(this.getCacheDir(), "cachelongterm_" + appWidgetId);
				fos = new FileOutputStream(cacheFile);
				oos = new ObjectOutputStream(fos);
				oos.writeObject(longterm);

			} catch(FileNotFoundException fnf){
				fnf.printStackTrace();
			} catch(IOException ioe){
				ioe.printStackTrace();
			} catch(IllegalArgumentException iae){
				iae.printStackTrace();
			} finally{
				if(oos != null){
					try{
						oos.close();
					} catch(IOException e){
						e.printStackTrace();
					}
				}
				else{
					if(fos != null){
						try{
							fos.close();
						} catch(IOException e){
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * Reads back the list written by saveForecastsInCache; a missing file, a corrupt stream or an
	 * unknown class is logged and gives null, which onHandleWork treats as no cache.
	 */
	private ArrayList<WeatherForecastYR> getForecastsInCache(int appWidgetId){
		ArrayList<WeatherForecastYR> result = null;
		File cacheFile;
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try{
			cacheFile = new File(this.getCacheDir(), "cache_" + appWidgetId);
			fis = new FileInputStream(cacheFile);
			ois = new ObjectInputStream(fis);
			result = (ArrayList<WeatherForecastYR>)ois.readObject();
			ois.close();
		} catch(FileNotFoundException fnf){
			fnf.printStackTrace();
		} catch(StreamCorruptedException e){
			e.printStackTrace();
		} catch(IOException e){
			e.printStackTrace();
		} catch(ClassNotFoundException e){
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Same reading pattern for the cached location; null when the file cannot be read, which the
	 * chart and detail code handle as missing sun times.
	 */
	private WeatherForecastLocation getForecastLocationInCache(int appWidgetId){
		WeatherForecastLocation result = null;
		File cacheFile;
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try{
			cacheFile = new File(this.getCacheDir(), "cachelocation_" + appWidgetId);
			fis = new FileInputStream(cacheFile);
			ois = new ObjectInputStream(fis);
			result = (WeatherForecastLocation)ois.readObject();
			ois.close();

		} catch(FileNotFoundException fnf){
			fnf.printStackTrace();
		} catch(StreamCorruptedException e){
			e.printStackTrace();
		} catch(IOException e){
			e.printStackTrace();
		} catch(ClassNotFoundException e){
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns null when no model runs were cached; isNewForecast then reports no new forecast.
	 */
	private ArrayList<WeatherForecastModelRun> getForecastModelRunsInCache(int appWidgetId){
		ArrayList<WeatherForecastModelRun> result = null;
		File cacheFile;
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try{
			cacheFile = new File(this.getCacheDir(), "cacheforecastmodel_" + appWidgetId);
			fis = new FileInputStream(cacheFile);
			ois = new ObjectInputStream(fis);
			result = (ArrayList<WeatherForecastModelRun>)ois.readObject();
			ois.close();

		} catch(FileNotFoundException fnf){
			fnf.printStackTrace();
		} catch(StreamCorruptedException e){
			e.printStackTrace();
		} catch(IOException e){
			e.printStackTrace();
		} catch(ClassNotFoundException e){
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns null when no long-term list was cached; onHandleWork keeps a null long-term list as
	 * it is.
	 */
	private ArrayList<LongTermForecast> getLongTermForecastsInCache(int appWidgetId){
		ArrayList<LongTermForecast> result = null;
		File cacheFile;
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try{
			cacheFile = new File(this.getCacheDir(), "cachelongterm_" + appWidgetId);
			fis = new FileInputStream(cacheFile);
			ois = new ObjectInputStream(fis);
			result = (ArrayList<LongTermForecast>)ois.readObject();
			ois.close();

		} catch(FileNotFoundException fnf){
			fnf.printStackTrace();
		} catch(StreamCorruptedException e){
			e.printStackTrace();
		} catch(IOException e){
			e.printStackTrace();
		} catch(ClassNotFoundException e){
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Skips 0.0 so a zero index never replaces the last stored value; getCurrentUVIndex relies on
	 * a read of 0 meaning nothing was stored. The double is written autoboxed as a Double.
	 */
	private void saveUVIndexInCache(double UVIndexValue){
		File cacheFile;
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try{
			if (UVIndexValue != 0.0){
				cacheFile = new File(this.getCacheDir(), "cacheuvindex_" + appWidgetId);
				fos = new FileOutputStream(cacheFile);
				oos = new ObjectOutputStream(fos);
				oos.writeObject(UVIndexValue);
			}
		} catch(IOException ioe){
			ioe.printStackTrace();
		} catch(IllegalArgumentException iae){
			iae.printStackTrace();
		} finally{
			if(oos != null){
				try{
					oos.close();
				} catch(IOException e){
					e.printStackTrace();
				}
			}
			else{
				if(fos != null){
					try{
						fos.close();
					} catch(IOException e){
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Returns the stored index, or 0.0 when the file is missing or unreadable; the cast unboxes
	 * the stored Double.
	 */
	private double getUVIndexFromCache(){
		double result = 0.0;
		File cacheFile;
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try{
			cacheFile = new File(this.getCacheDir(), "cacheuvindex_" + appWidgetId);
			fis = new FileInputStream(cacheFile);
			ois = new ObjectInputStream(fis);
			result = (double) ois.readObject();
			ois.close();
		} catch(IOException e){
			e.printStackTrace();
		} catch(ClassNotFoundException e){
			e.printStackTrace();
		}
		return result;
	}

    /**
     * Counts the y scales the renderer needs: two base scales (precipitation, temperature) plus
     * one each for pressure, a wind-direction line without vane, wind speed, humidity and
     * cloudiness codes 1 or 2. Pressure and wind speed on gives 4. getChartAsBitmap sizes the
     * renderer and the type array from this, and setChartSettings assigns scales in the same
     * order.
     */
    private short getNumberOfScales(boolean isShowPressure,
                                    boolean isShowWindDirection,
                                    boolean isShowWindspeed,
                                    int isShowCloudiness,
                                    boolean isShowWindVane,
                                    boolean isShowHumidity){
		short result = 2;
		if (isShowPressure) result++;
		//if winddirection arrow is used, this one appears in the plot space.
		//we consider it as if there's a separate scale for this one.
		if (isShowWindDirection && !isShowWindVane) result++;
		if (isShowWindspeed) result++;
		if (isShowCloudiness == 1 || isShowCloudiness == 2) result++;
		if (isShowHumidity) result++;
		return result;
	}

    /**
     * Builds the in-chart title from the first forecast: the location only in expanded mode, then
     * temperature, pressure, wind, humidity and precipitation when enabled, each helper adding a
     * separator when text already exists. With temperature and precipitation on, it reads like
     * "12.3° | 2-5 mm", the totals being those gathered while the chart was built.
     */
    private String getChartTitle(){
		WeatherForecastYR locationForecast = forecasts.get(0);

		String result = "";
		//only in expanded mode, show the location inside the chart
		if(expandMeteogram && showLocation){
			result = addLocationToTitle("", locationTitleDescription);
		}
		if (showTemperatureInTitle) result = addTemperatureToTitle(result, locationForecast);
		if (showPressureInTitle) result = addPressureToTitle(result, locationForecast);
		if (showWindInTitle) result = addWindToTitle(result, locationForecast);
		if (showHumidityInTitle) result = addHumidityToTitle(result, locationForecast);
		if (showPrecipitationInTitle) result = addPrecipitationToTitle(result, locationForecast);

		return result;
	}
	
    /**
     * Appends the location and a " |" separator when temperature, pressure, wind or precipitation
     * follows.
     */
    private String addLocationToTitle(String result, String locationTitleDescription) {
		result += locationTitleDescription;
		if (showTemperatureInTitle || showPressureInTitle || showWindInTitle || showPrecipitationInTitle){
			result += " |";
		}
		return result;
	}

    /**
     * Metric temperatures keep one decimal (12.34 shows 12.3); Fahrenheit is rounded to whole
     * degrees. When enabled, the feel-like value follows in brackets with one decimal.
     */
    private String addTemperatureToTitle(String currentResult, WeatherForecastYR locationForecast) {
		String result = currentResult;

		if (result.length() != 0) result += " ";
		
		if (useMetrics){
			result += Math.round(locationForecast.getTemperature() * 10.0) / 10.0 + "°";
		}
		else{
			result += Math.round(locationForecast.getTemperature()) + "°";
		}

		if ( showCurrentFeelLikeTemperature ){
			result += " [" + Math.round(currentFeelLikeTemperature * 10.0) / 10.0 + "] ";
		}
		return result;
	}

    /**
     * hPa is shown as stored; inHg is rounded to two decimals, so 29.9213 shows 29.92.
     */
    private String addPressureToTitle(String currentResult, WeatherForecastYR locationForecast) {
		String result = currentResult;
		if (result.length() != 0) result += " ";
		result += (pressureUnit == 0 ? locationForecast.getPressure() : Math.round(locationForecast.getPressure() * 100.0) / 100.0) + " " + (pressureUnit == 0 ? "hPa" : "inHg");
		return result;
	}

    /**
     * Rounds the direction in degrees, turns it into a compass string via WindObservation and
     * localizes each letter, then adds either the Beaufort force or the speed with one decimal and
     * its unit name.
     */
    private String addWindToTitle(String currentResult, WeatherForecastYR locationForecast) {
		String result = currentResult;
		if (result.length() != 0) result += " ";
		String windDirection = WindObservation.getWindDirectionString((int) Math.round(locationForecast.getWindDirection()));
		result += "" + (windToI18N(windDirection)) + " ";
		if (unitWindSpeedTitleInBft){
			result += locationForecast.getWindSpeedBeaufort() + " Bft";
		}
		else{
			result += Math.round(locationForecast.getWindSpeed()*10.0)/10.0 + " " + windSpeedUnitToI18N(windSpeedUnit);
		}
		return result;
	}

    private String addHumidityToTitle(String currentResult, WeatherForecastYR locationForecast) {
		String result = currentResult;
		if (result.length() != 0) result += " ";
		result += Math.round(locationForecast.getHumidity()) + "%";
		return result;
	}

    /**
     * In mm both totals are rounded to whole numbers and shown as a range only when the maximum
     * differs, so sums 1.6 and 4.2 give "2-4 mm"; inches keep one decimal. Both zero shows "-". As
     * the first item it gets the precipitation label, otherwise a " | " separator.
     */
    private String addPrecipitationToTitle(String currentResult, WeatherForecastYR locationForecast) {
		String result = currentResult;

		if (result.length() != 0) result += " | ";
		else result += getString(R.string.chart_title_precip) + ": ";

		if (useMM){
			long tempMax = Math.round(sumPrecipMax);
			long tempSum = Math.round(sumPrecip);
			if (tempSum == 0 && tempMax == 0){
				result += "-";
			}
			else{
				result += tempSum;
				result += tempMax != 0 && tempMax != tempSum ? "-" + tempMax : "";
				result += " mm";
			}
		}
		else{
			if (sumPrecip == 0.0 && sumPrecipMax == 0.0){
				result += "-";
			}
			else{
				result += Math.round(sumPrecip * 10.0) / 10.0;
				result += sumPrecipMax != 0 && sumPrecipMax != sumPrecip ? "-" + Math.round(sumPrecipMax * 10.0) / 10.0 : "";
				result += " in";
			}
		}
		return result;
	}

    /**
     * Translates a compass string letter by letter, using string resources for N, W, Z and O; any
     * other character is dropped.
     */
    private String windToI18N(String windDirectionStringRepresentation) {
		char[] windDirections = windDirectionStringRepresentation.toCharArray();
		StringBuilder translated = new StringBuilder();
		for (char direction : windDirections){
			if (direction == 'N'){
				translated.append(getString(R.string.windDirectionNorth));
			}
			else if (direction == 'W'){
				translated.append(getString(R.string.windDirectionWest));
			}
			else if (direction == 'Z'){
				translated.append(getString(R.string.windDirectionSouth));
			}
			else if (direction == 'O'){
				translated.append(getString(R.string.windDirectionEast));
			}
		}
		return translated.toString();
	}

    /**
     * Codes are 0 m/s, 1 mi/h, 2 knots, 3 km/h and 4 Beaufort; unknown codes show m/s. They are
     * the same windSpeedUnit codes used in convertToNonMetrics.
     */
    private String windSpeedUnitToI18N(int unit) {
		if (unit == 0){
			return "m/s";
		}
		else if (unit == 1){
			return "mi/h";
		}
		else if (unit == 2){
			return "knots";
		}
		else if (unit == 3){
			return "km/h";
		}
		else if (unit == 4){
			return "Bft";
		}
		else{
			return"m/s";
		}
	}

    /**
     * Decodes the arrow drawable, makes a mutable ARGB_8888 copy so a Canvas can draw on it, and
     * fills it with the wind-speed colour in SRC_ATOP mode, which paints only where the arrow
     * already has pixels and keeps its transparent parts.
     */
    private Bitmap getColoredWindVaneBitmap() {
		Bitmap result = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_2).copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint();
		paint.setColor(windspeedColor);
		PorterDuffXfermode pdXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);
		paint.setXfermode(pdXfermode);
		canvas.drawRect(0f, 0f, (float) result.getWidth(), (float) result.getHeight(), paint);
		return result;
	}

    /**
     * Draws the background drawable, with or without border and tinted with the background colour,
     * into a bitmap of previewWitdh by previewWitdh / chartRatio (1080 and 3.5 give 1080 x 308)
     * and sets it on the backgroundChart view.
     */
    private void setupWidgetColors(RemoteViews theViews, int previewWitdh, boolean isShowBorder){

		int backgroundBorderResId = isShowBorder ? R.drawable.background : R.drawable.background_noborder;
		GradientDrawable backgroundBorder = (GradientDrawable) this.getResources().getDrawable(backgroundBorderResId);

		backgroundBorder.setColor(backgroundColor);

		Bitmap mutableBitmap = Bitmap.createBitmap(previewWitdh, (int) (previewWitdh / chartRatio), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mutableBitmap );
		backgroundBorder.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		backgroundBorder.draw(canvas);

		theViews.setImageViewBitmap(R.id.backgroundChart, mutableBitmap);
	}

	/**
	 * Fills the viewType text. Without the model run it shows the hour count with the short hour
	 * notation when showTime is set, else nothing; with it, "Update dd/mm hh:mm" (or mm/dd) of the
	 * first model run in local time, followed by " | " and the hour count when showTime is set.
	 */
	private void setupWidgetTitle(RemoteViews theViews, int numberOfHours, List<WeatherForecastModelRun> forecastModelRuns, boolean showModelRun, boolean showTime){
		if (!showModelRun){
			if (showTime){
				theViews.setTextViewText(R.id.viewType, "" + numberOfHours + getResources().getText(R.string.common_shorthournotation));
			}
			else{
				theViews.setTextViewText(R.id.viewType, "");
			}
		}
		else{
			// The offset is added in minutes to the model run's own calendar, changing that object
			// in place; with offset 2, a 06:00 run shows 08:00. The cache file was written earlier
			// in the run and keeps the unshifted time.
			Calendar dateOfModelRun = forecastModelRuns.get(0).getDateOfModelRun();
			//express the model run in the local time of the location
			dateOfModelRun.add(Calendar.MINUTE, (int) Math.floor(locationUTCOffset * 60f));
			String dayAndMonth = showDayFirstFormat
					? decimalHourformat.format(dateOfModelRun.get(Calendar.DAY_OF_MONTH)) + "/" + decimalHourformat.format(dateOfModelRun.get(Calendar.MONTH) + 1)
					: decimalHourformat.format(dateOfModelRun.get(Calendar.MONTH) + 1) + "/" + decimalHourformat.format(dateOfModelRun.get(Calendar.DAY_OF_MONTH));
			String modelRunTime = dayAndMonth + " " + decimalHourformat.format(dateOfModelRun.get(Calendar.HOUR_OF_DAY)) + ":" + decimalHourformat.format(dateOfModelRun.get(Calendar.MINUTE));
			String hours = " | " + numberOfHours + getResources().getText(R.string.common_shorthournotation);
			theViews.setTextViewText(R.id.viewType, "Update " + modelRunTime + (showTime ? hours : ""));
		}
	}

	/**
	 * Divides width cells by height cells, then subtracts 0.5 in portrait or adds 0.5 in landscape
	 * and clamps at 1: 4 by 1 gives 3.5 in portrait and 4.5 in landscape; 2 by 2 in portrait gives
	 * 0.5, clamped to 1.
	 */
	private double calculateChartRatio(int firstDimension, int secondDimension, boolean isPortraitMode){
		double tempRatio = (double) firstDimension/secondDimension;
		if (isPortraitMode){
			tempRatio -= 0.5;
		}
		else{
			tempRatio += 0.5;
		}
		if (tempRatio < 1) tempRatio = 1;
		return tempRatio;
	}

	/**
	 * Sets the renderer's axes: scale 0 precipitation, 1 temperature, then in order pressure,
	 * wind-direction line, wind speed, humidity and cloudiness, matching getNumberOfScales and the
	 * series built in getChartAsBitmap. It also adds the title, the hour labels and the
	 * temperature labels, and stores minPlot and maxPlot.
	 */
	private void setChartSettings(XYMultipleSeriesRenderer multipleRenderer, double minTemp, double maxTemp, double startPressureRangeValue, double stopPressureRangeValue, boolean showPressure, boolean showWindDirection, boolean showWindspeed, int showCloudiness, boolean showWindVane, boolean showHumidity) {
		// The temperature axis runs from the rounded minimum minus 1 to the rounded maximum plus
		// 1, then widens one degree at a time, top first and then bottom, until the span divides
		// by 4 so the quarter labels fall on whole degrees. Example: 3.4 to 17.6 gives 2..19 (span
		// 17), then 2..20, 1..20 and 1..21 (span 20).
		double roundedMaxTemp = Math.round(maxTemp);
		double roundedMinTemp = Math.round(minTemp);
		minPlot = Math.round((roundedMinTemp)) - 1;
		maxPlot = Math.round((roundedMaxTemp)) + 1;
		boolean tempFlip = true;//alternately widen the top and the bottom of the scale
		long tempDifference = calculateDifference(maxPlot, minPlot);
		while (tempDifference % 4 != 0){
			if(tempFlip){
				maxPlot++;
			}
			else{
				minPlot--;
			}
			tempFlip = !tempFlip;
			tempDifference = calculateDifference(maxPlot, minPlot);
		}
		// Custom bounds replace the widened ones, so their span need not divide by 4; the quarter
		// labels are then rounded when printed. The defaults 0 and 28 give quarter labels at 21,
		// 14 and 7.
		if(autoScaleTemp == false){
			minPlot = customMinTemp;
			maxPlot = customMaxTemp;
		}
		multipleRenderer.setYAxisMin(minPlot, 1);
		multipleRenderer.setYAxisMax(maxPlot, 1);
		multipleRenderer.setYAxisAlign(Paint.Align.RIGHT, 0);
		multipleRenderer.setYAxisAlign(Paint.Align.LEFT, 1);
		multipleRenderer.setYLabelsAlign(Paint.Align.RIGHT, 1);
		// The next free scale index; each enabled optional scale takes it and moves it on, so a
		// scale's index depends on which earlier ones are enabled.
		int localScaleIndex = 2;
		String pressureScaleSuffix = "";
		if (showPressure){
			multipleRenderer.setYAxisMin(startPressureRangeValue, 2);
			multipleRenderer.setYAxisMax(stopPressureRangeValue, 2);
			multipleRenderer.setYAxisAlign(Paint.Align.RIGHT, 2);
			// The pressure labels are padded with five spaces when a wind-direction line or wind
			// speed also puts labels on the right side.
			if (showWindDirection && !showWindVane || showWindspeed){
				pressureScaleSuffix = "     ";
			}
			// Pressure is labelled only at its two ends: whole hPa, or inHg with two decimals.
			multipleRenderer.addYTextLabel(startPressureRangeValue, (pressureUnit == 0 ? (int) startPressureRangeValue : Math.round(startPressureRangeValue * 100.0) / 100.0) + pressureScaleSuffix, 2);
			multipleRenderer.addYTextLabel(stopPressureRangeValue, (pressureUnit == 0 ? (int) stopPressureRangeValue : Math.round(stopPressureRangeValue * 100.0) / 100.0) + pressureScaleSuffix, 2);
			multipleRenderer.setYLabelsAlign(Paint.Align.RIGHT, 2);
			multipleRenderer.setYLabelsColor(2,  Color.argb(150, Color.red(textColor), Color.green(textColor), Color.blue(textColor)));
			localScaleIndex = 3;
		}

		// A wind-direction line gets a 0..360 degree scale with compass labels every 90 degrees;
		// with the vane option the directions are drawn as arrows instead and no scale is set.
		if (showWindDirection && !showWindVane){
			multipleRenderer.setYAxisMin(
					0,
					localScaleIndex);
			multipleRenderer.setYAxisMax(360, localScaleIndex);
			multipleRenderer.setYAxisAlign(Paint.Align.RIGHT, localScaleIndex);
			multipleRenderer.addYTextLabel(
					0,
					getString(R.string.windDirectionNorth),
					localScaleIndex);
			multipleRenderer.addYTextLabel(
					90,
					getString(R.string.windDirectionEast),
					localScaleIndex);
			multipleRenderer.addYTextLabel(
					180,
					getString(R.string.windDirectionSouth),
					localScaleIndex);
			multipleRenderer.addYTextLabel(
					270,
					getString(R.string.windDirectionWest),
					localScaleIndex);
			multipleRenderer.addYTextLabel(
					360,
					getString(R.string.windDirectionNorth),
					localScaleIndex);
			multipleRenderer.setYLabelsAlign(Paint.Align.RIGHT, localScaleIndex);
			multipleRenderer.setYLabelsColor(
					localScaleIndex,
					Color.argb(200, Color.red(textColor), Color.green(textColor),
							Color.blue(textColor)));
			localScaleIndex++;
		}
		// Wind speed runs from 0 to maxWindspeedValue with five labels at quarters, so 20 gives 0,
		// 5, 10, 15 and 20. The labels are left out only when pressure and a wind-direction line
		// are both shown.
		if (showWindspeed){
			double windspeedLength = maxWindspeedValue / 4.0;
			multipleRenderer.setYAxisMin(0.0,  localScaleIndex);
			multipleRenderer.setYAxisMax(maxWindspeedValue, localScaleIndex);
			multipleRenderer.setYAxisAlign(Paint.Align.RIGHT, localScaleIndex);
			if (!showPressure || !showWindDirection || showWindVane){
				pressureScaleSuffix = "";
				if (showWindDirection && !showWindVane){
					pressureScaleSuffix = "     ";
				}
				for(int i = 0; i < 5; i++){
					multipleRenderer.addYTextLabel((0 + i*windspeedLength), decimalWindspeedformat.format(0 + i*windspeedLength) + pressureScaleSuffix, localScaleIndex);
				}
			}
			multipleRenderer.setYLabelsAlign(Paint.Align.RIGHT, localScaleIndex);
			multipleRenderer.setYLabelsColor(localScaleIndex, Color.argb(200, Color.red(windspeedColor), Color.green(windspeedColor), Color.blue(windspeedColor)));
			localScaleIndex++;
		}
		// Humidity and cloudiness both get fixed 0..100 percent scales without labels.
		if (showHumidity){
			multipleRenderer.setYAxisMin(0, localScaleIndex);
			//percentage
			multipleRenderer.setYAxisMax(100,  localScaleIndex);
			localScaleIndex++;
		}
		if (showCloudiness == 2 || showCloudiness == 1){
			//percentage
			multipleRenderer.setYAxisMin(0, localScaleIndex);
			multipleRenderer.setYAxisMax(100, localScaleIndex);
			multipleRenderer.setYAxisAlign(Paint.Align.RIGHT, localScaleIndex);
			localScaleIndex++;
		}
		// setChartSettings runs after all series are built, so the precipitation totals in the
		// title are complete here.
		multipleRenderer.setChartTitle(getChartTitle());
		multipleRenderer.setXLabels(0);
		multipleRenderer.setYLabels(0);
		multipleRenderer.setLabelsColor(textColor);
		multipleRenderer.setXLabelsColor(textColor);
		multipleRenderer.setYLabelsColor(0, textColor);
		multipleRenderer.setYLabelsColor(1, textColor);
		multipleRenderer.setShowGrid(showGrid);
		multipleRenderer.setGridColor(Color.rgb(81, 87, 81));
		multipleRenderer.setShowCustomTextGrid(showGrid);
		multipleRenderer.setApplyBackgroundColor(true);
		multipleRenderer.setBackgroundColor(0);
		multipleRenderer.setMarginsColor(Color.argb(0, 0xFF, 0, 0));// make transparent
		// Hour labels start at the first forecast's hour shifted to local time and wrapped into
		// 0..23, so 22 UTC with offset 2 starts at 0; fractional offsets are floored.
		int currHour = forecasts.get(0).getForecastTime().get(Calendar.HOUR_OF_DAY) + (int) Math.floor(locationUTCOffset);
		if (currHour >= 24) currHour -= 24;
		else if (currHour < 0) currHour += 24;
		// Labels appear every 4 hours on 48-hour charts and every 2 hours on 24-hour charts, at x
		// = hourLabel + 1, and the last position gets an empty label. In 12-hour mode 13 shows
		// "1p", 12 shows "12p" and 0 shows "0a". On 24-hour charts the skipped hours get empty
		// labels.
		int step = numberOfPrecip == NUMBER_OF_PRECIP_48H ? 4 : 2;
		for(int hourLabel = 0; hourLabel <= numberOfPrecip; hourLabel++){
			if (currHour == 24) currHour = 0;
			if(hourLabel % step == 0){
				if(hourLabel == numberOfPrecip){
					multipleRenderer.addXTextLabel(hourLabel + 1, "");
				}
				else{
					multipleRenderer.addXTextLabel(hourLabel + 1,
							(showHourIn24HFormat ? decimalHourformat.format(currHour) : currHour > 12 ? currHour - 12 + "" : currHour + "") + (showHourIn24HFormat ? "" : currHour >= 12 ? "p" : "a"));
				}
			}
			else{
				if (numberOfPrecip == NUMBER_OF_PRECIP_24H){
					multipleRenderer.addXTextLabel(hourLabel + 1, "");
				}
			}
			currHour++;
		}
		// Temperature labels on the left: both ends, three quarter marks rounded to whole degrees,
		// and an empty label at 0 when the range crosses zero. For 1..21 the quarter step is 5,
		// giving 16, 11 and 6.
		multipleRenderer.addYTextLabel((int) minPlot, (int) minPlot + "°",1);//left side
		multipleRenderer.addYTextLabel((int) maxPlot, (int) maxPlot + "°",1);
		double quarterStep = Math.round((double) calculateDifference(maxPlot, minPlot)/4 * 100.0)/100.0;
		if (maxPlot > 0 && minPlot < 0) multipleRenderer.addYTextLabel(0, "", 1);
		for (int indexer = 1; indexer <= 3; indexer++){
			double labelTemperature = maxPlot - (indexer * quarterStep);
			multipleRenderer.addYTextLabel(labelTemperature, Math.round(labelTemperature) + "°", 1);
		}
		Log.d(TAG, "maxPrecipValue " + maxPrecipValue);
		multipleRenderer.setYAxisMax(maxPrecipValue, 0);
		multipleRenderer.setYLabelsAlign(Paint.Align.RIGHT, 0);

		// Only when no other right-side scale is shown does the precipitation scale start at 0,
		// with labels at 0 and at its maximum.
		if (!showWindDirection && !showPressure && !showWindspeed){
			multipleRenderer.setYAxisAlign(Paint.Align.RIGHT, 0);
			multipleRenderer.setYAxisMin(0, 0);//start at zero for precip when no other scale is shown
			multipleRenderer.addYTextLabel(maxPrecipValue, decimalWindspeedformat.format(maxPrecipValue) + "", 0);
			multipleRenderer.addYTextLabel(0, "0", 0);
		}

		multipleRenderer.setShowLegend(false);

	}

	/**
	 * Returns temp1 - temp2 for temp1 >= temp2 case by case: both negative, -2 and -10, gives 10 -
	 * 2 = 8; mixed signs, 3 and -5, gives 3 + 5 = 8; both non-negative gives the plain difference.
	 */
	private long calculateDifference(long temp1, long temp2){
		long result = 0;

		if(temp1 < 0){
			result = Math.abs(temp2) - Math.abs(temp1);
		}
		else if(temp1 >= 0){
			if(temp2 < 0){
				result = temp1 + Math.abs(temp2);
			}
			else{
				result = temp1 - temp2;
			}
		}
		return result;
	}

    /**
     * Builds the dataset and renderer, draws the chart to a bitmap through the combined chart
     * view, and paints wind vanes, weather icons and temperature badges onto it. It expects
     * forecasts in display units and the colour, style and ratio fields set by onHandleWork. It
     * throws InsufficientForecastsException when the list is too short or has gaps, and
     * ChartBuilderException when the view yields no bitmap.
     */
    private Bitmap getChartAsBitmap(Context applicationContext,
                                    int previewWidth,
                                    int previewHeight,
                                    boolean showWeatherIcons,
                                    boolean isShowPressure,
                                    boolean isShowWindDirection,
                                    boolean isShowWindspeed,
                                    int isShowCloudiness,
                                    boolean isShowNight,
                                    boolean isShowDay,
                                    boolean isShowWindVane,
                                    boolean isShowHumidity,
                                    boolean isHideCloudinessAtNight) throws ChartBuilderException, InsufficientForecastsException{
		// Data source 1 must supply at least one forecast per hour slot; shorter lists are
		// rejected before any drawing.
		if (forecastDataModel == 1 && forecasts.size() < numberOfPrecip){
			throw new InsufficientForecastsException();
		}
		// Margins and text sizes scale with the preview size; for 720 x 1280: top margin 30, right
		// margin 45, label size 24, badge text 20 and title 26, or 24 in expanded mode.
		final int weatherIconMarginTopPortrait = (int) Math.round(0.0234375 * previewHeight);
		final int rightMarginWeatherIcons = (int) Math.round(previewWidth* 0.0625d);
		final int rightWeathericonleftside = (int) Math.round(previewHeight * 0.01875d);
		int fontSizeBadges = (int) Math.round(previewHeight  * 0.015625);
		int chartTitleTextSize = expandMeteogram ? rightWeathericonleftside : (int) Math.round(previewHeight * 0.0203125);
		short numberOfScales = getNumberOfScales(
				isShowPressure,
				isShowWindDirection,
				isShowWindspeed,
				isShowCloudiness,
				isShowWindVane,
				isShowHumidity
		);
		XYMultipleSeriesRenderer multipleRenderer = new XYMultipleSeriesRenderer(
				numberOfScales);
		// One type per series, in the order the series are added. The two precipitation bar series
		// share scale 0, so there is one series more than there are scales and each later series
		// sits at array index scale index + 1.
		String[] scaleTypes=new String[numberOfScales+1];
		scaleTypes[0] = "Bar";
		scaleTypes[1] = "Bar";
		scaleTypes[2] = "Temperature";

		multipleRenderer.setChartTitleTextSize(chartTitleTextSize);
		multipleRenderer.setLabelsTextSize(rightWeathericonleftside);
		multipleRenderer.setMargins(new int[] { weatherIconMarginTopPortrait, rightMarginWeatherIcons, 0, 0 });

		XYMultipleSeriesDataset theDataset = new XYMultipleSeriesDataset();

		// Step between forecasts in hours; 0 means the first two entries are less than an hour
		// apart, which the slot arithmetic below cannot use.
		int difference = (int) getDifferenceBetweenTimeSteps();

		if (difference == 0) throw new InsufficientForecastsException();
		//start precip calculation

		double minTemperature = forecasts.get(0).getTemperature();
		// Extremes start from the first forecast and are updated by the temperature loop; the
		// pressure range likewise starts from the first pressure.
		double maxTemperature = minTemperature;

		double minPressure = forecasts.get(0).getPressure();
		double maxPressure = minPressure;

		CategorySeries precipSeries = new CategorySeries("Neerslag");

		int indexForecast = 0;
		double precipValue = 0;
		int loopEndShift = 0;

		// When the list holds no more than numberOfPrecip / difference entries, loopEndShift moves the
		// loop end. Example: hourly data, 24 slots and exactly 24 entries gives 24/1 - 24 - 1 =
		// -1, so x runs 0..23 and entry 24 is never read. With 25 or more entries loopEndShift stays 0
		// and x runs 0..24. Every series loop below uses the same bound, so all series have the
		// same length.
		if (difference != 0 && numberOfPrecip / difference >= forecasts.size()){
			loopEndShift = numberOfPrecip/difference - forecasts.size() - 1;
		}
		// Each forecast's amount covers difference hours and is split into that many equal hourly
		// bars, so 6 mm over 3 hours gives three 2 mm bars, and every hourly slot adds to
		// sumPrecip. The index moves to the next forecast after each block of difference slots.
		for (int x = 0; x<= numberOfPrecip + loopEndShift; x+=1){
			precipValue = forecasts.get(indexForecast).getPrecip() / difference;
			precipSeries.add(
					precipValue);
			sumPrecip += precipValue;
			if (difference != 0 && (x + 1) % difference == 0){
				indexForecast++;
				// While the chart still needs data, the next forecast must exist and follow within
				// difference + 1 clock hours of the previous one; otherwise the chart is abandoned
				// with InsufficientForecastsException, which onHandleWork answers with at most one
				// forced refetch.
				if (indexForecast * difference < numberOfPrecip){
					if (indexForecast >= forecasts.size() || getDifferenceBetweenTimeSteps(forecasts.get(indexForecast - 1), forecasts.get(indexForecast)) > difference + 1){
						throw new InsufficientForecastsException();
					}
				}
			}
		}
		theDataset.addSeries(precipSeries.toXYSeries());

		CategorySeries precipSeriesMult = new CategorySeries(
				"Max Neerslag");
		indexForecast = 0;
		// The maximum-precipitation bars use the same splitting and loop bound, so their length
		// matches the main series, and they sum into sumPrecipMax.
		for (int x = 0; x<= numberOfPrecip + loopEndShift; x+=1){
			double tempForecastPrecipMax = forecasts.get(indexForecast).getPrecipMax() / difference;
			precipSeriesMult.add(
					tempForecastPrecipMax);
			sumPrecipMax += tempForecastPrecipMax;
			if ((x + 1) % difference == 0){
				indexForecast++;
			}
		}
		theDataset.addSeries(precipSeriesMult.toXYSeries());

		SimpleSeriesRenderer precipRenderer = new SimpleSeriesRenderer();
		precipRenderer.setColor(precipBarColor);
		multipleRenderer.addSeriesRenderer(precipRenderer);
		multipleRenderer.setZoomButtonsVisible(false);

		SimpleSeriesRenderer precipRendererMult = new SimpleSeriesRenderer();
		// The maximum bars use the precipitation colour at alpha 80 of 255 and share scale 0 with
		// the main bars.
		precipRendererMult.setColor(Color.argb(80, Color.red(precipBarColor), Color.green(precipBarColor), Color.blue(precipBarColor)));
		multipleRenderer.addSeriesRenderer(precipRendererMult);

		//end precip calculation
		//start temp calculation
		XYSeries tempSeries = new XYSeries("Temp.", 1);

		int freezingPoint = 0;
		// freezingPoint is the freezing point in the display unit (0 °C or 32 °F, since values are already
		// converted). The line is red when any point lies above it and blue otherwise.
		if (!useMetrics) freezingPoint = 32;
		indexForecast = 0;
		int maxTempIndex = 0;
		int minTempIndex = 0;
		boolean maxFound = false;
		boolean minFound = false;
		boolean highTemp = false;
		// Temperature is sampled only at x multiples of difference, one point per forecast, on
		// scale 1. After the loop, minFound and maxFound are true only when the final x was a
		// sample that set a new minimum or maximum; this later moves that badge left.
		for (int x = 0; x<= numberOfPrecip + loopEndShift; x+=1){
			if ((x % difference) == 0){
				double tempValue = forecasts.get(indexForecast).getTemperature();
				if (tempValue > freezingPoint) highTemp = true;
				tempSeries.add(x, tempValue);
				if (tempValue < minTemperature){
					minFound 			= true;
					minTemperature 	= tempValue;
					minTempIndex	 = indexForecast;
				}
				else{
					minFound = false;
				}

				if (tempValue > maxTemperature){
					maxFound 			= true;
					maxTemperature 		=  tempValue;
					maxTempIndex 		=  indexForecast;
				}
				else{
					maxFound = false;
				}
				indexForecast++;
			}
			else{//when no tempseries is added, we continue as if we found no new min/max
				minFound = false;
				maxFound = false;
			}
		}
		theDataset.addSeries(tempSeries);

		// The notification keeps the real extremes, stored before custom bounds may replace them.
		notificationMinTemp = minTemperature;
		notificationMaxTemp = maxTemperature;
		XYSeriesRenderer tempRenderer = new XYSeriesRenderer();
		// The renderer receives the extremes in Celsius, converted back from Fahrenheit when
		// needed: 68 becomes (68 - 32) / 1.8 = 20.
		tempRenderer.setMinTemperatureCelsius(useMetrics ? minTemperature : (minTemperature - 32)/1.8);
		tempRenderer.setMaxTemperatureCelsius(useMetrics ? maxTemperature : (maxTemperature - 32)/1.8);
		if(autoScaleTemp == false){
			minTemperature = customMinTemp;
			maxTemperature = customMaxTemp;
		}
		if (tempLineStylePoint != 0){
			tempRenderer.setPointStyle(ConfigLineThicknessActivity.getPointStyle(tempLineStylePoint));
			tempRenderer.setPointStrokeWidth((tempThickness / 0.25f) * 4);
		}
		tempRenderer.setLongTermMode(false);
		if (highTemp){
			tempRenderer.setColor(Color.rgb(230, 55, 41));
		}
		else{
			tempRenderer.setColor(Color.rgb(33, 113, 246));
		}
		if (tempLineStyle != 99){
			tempRenderer.setLineWidth((tempThickness / 0.25f) * 3);
		}
		else{
			tempRenderer.setLineWidth(0);
		}
		tempRenderer.setStroke(ConfigLineThicknessActivity.getStroke(tempLineStyle));
		multipleRenderer.addSeriesRenderer(tempRenderer);
		//end temp calculation
		//start pressure calculation

		int localScaleIndex;
		// Optional series follow the scale order of setChartSettings. Pressure also tracks its
		// range for the two end labels, starting from the first forecast's pressure.
		if (isShowPressure){
			indexForecast = 0;
			XYSeries pressureSeries =
					new XYSeries("Pres.", 2);
			for (int x = 0; x<= numberOfPrecip + loopEndShift; x+=1){
				if(x % difference == 0){
					double pressure = forecasts.get(indexForecast++).getPressure();
					pressureSeries.add(
							x,
							pressure
					);
					if (pressure < minPressure){
						minPressure = pressure;
					}
					if (pressure > maxPressure){
						maxPressure = pressure;
					}
				}
			}
			theDataset.addSeries(pressureSeries);
			XYSeriesRenderer pressureRenderer = new XYSeriesRenderer();
			pressureRenderer.setColor(pressureColor);
			pressureRenderer.setLineWidth((pressureThickness / 0.25f) * 2);
			pressureRenderer.setStroke(ConfigLineThicknessActivity.getStroke(pressureLineStyle));
			if (pressureLineStylePoint != 0){
				pressureRenderer.setPointStyle(ConfigLineThicknessActivity.getPointStyle(pressureLineStylePoint));
				pressureRenderer.setPointStrokeWidth((pressureThickness / 0.25f) * 3);
			}
			multipleRenderer.addSeriesRenderer(pressureRenderer);
			scaleTypes[3] = "Cubic";
			localScaleIndex = 3;
		}
		else{
			localScaleIndex = 2;
		}

		// The wind-direction series is always created, even when not shown, because the wind-speed
		// renderer attaches it and the vane arrows read their angles from it. It joins the dataset
		// only as a line, that is without the vane option.
		indexForecast = 0;
		XYSeries windDirSeries =
				new XYSeries("Wind.", localScaleIndex);
		if (isShowWindDirection){
			for (int x = 0; x<= numberOfPrecip + loopEndShift; x+=1){
				if(x % difference == 0){
					windDirSeries.add(
							x,
							forecasts.get(indexForecast++).getWindDirection()
					);
				}
			}
			if (isShowWindDirection && !isShowWindVane){
				theDataset.addSeries(windDirSeries);
				XYSeriesRenderer windDirRenderer =
						new XYSeriesRenderer();
				windDirRenderer.setColor(textColor);
				windDirRenderer.setStroke(ConfigLineThicknessActivity.getStroke(winddirectionLineStyle));
				windDirRenderer.setLineWidth((winddirectionThickness / 0.25f) * 2);
				if (winddirectionLineStylePoint != 0){
					windDirRenderer.setPointStyle(ConfigLineThicknessActivity.getPointStyle(winddirectionLineStylePoint));
					windDirRenderer.setPointStrokeWidth((winddirectionThickness / 0.25f) * 3);
				}
				multipleRenderer.addSeriesRenderer(windDirRenderer);
				localScaleIndex++;
				scaleTypes[localScaleIndex] = "Cubic";
			}
		}
		if (isShowWindspeed){
			indexForecast = 0;
			// Wind speed takes the current scale index: the scale after a direction line, or,
			// without that line, the index the direction line would have used.
			XYSeries windSpeedSeries =
					new XYSeries("Speed", localScaleIndex);
			for (int x = 0; x<= numberOfPrecip + loopEndShift; x+=1){
				if(x % difference == 0){
					windSpeedSeries.add(
							x,
							forecasts.get(indexForecast++).getWindSpeed()
					);
				}
			}
			theDataset.addSeries(windSpeedSeries);
			XYSeriesRenderer windSpeedRenderer =
					new XYSeriesRenderer();
			windSpeedRenderer.setColor(windspeedColor);
			windSpeedRenderer.setLineWidth((windspeedThickness / 0.25f) * 2);
			windSpeedRenderer.setStroke(ConfigLineThicknessActivity.getStroke(windspeedLineStyle));
			if (windspeedLineStylePoint != 0){
				windSpeedRenderer.setPointStyle(ConfigLineThicknessActivity.getPointStyle(windspeedLineStylePoint));
				windSpeedRenderer.setPointStrokeWidth((windspeedThickness / 0.25f) * 3);
			}
			windSpeedRenderer.setAttachedSeries(windDirSeries);
			multipleRenderer.addSeriesRenderer(windSpeedRenderer);
			localScaleIndex++;
			scaleTypes[localScaleIndex] = "Cubic";
		}

		if (isShowHumidity){
			indexForecast = 0;
			XYSeries humiditySeries =
					new XYSeries("Humidity", localScaleIndex);
			for (int x = 0; x<= numberOfPrecip + loopEndShift; x+=1){
				if(x % difference == 0){
					double currentHumidity = forecasts.get(indexForecast++).getHumidity();
					humiditySeries.add(
							x,
							currentHumidity
					);
				}
			}
			theDataset.addSeries(humiditySeries);
			XYSeriesRenderer humidityRenderer = new XYSeriesRenderer();
			humidityRenderer.setColor(humidityColor);
			humidityRenderer.setLineWidth((humidityThickness / 0.25f) * 2);
			humidityRenderer.setStroke(ConfigLineThicknessActivity.getStroke(humidityLineStyle));
			if (humidityLineStylePoint != 0){
				humidityRenderer.setPointStyle(ConfigLineThicknessActivity.getPointStyle(humidityLineStylePoint));
				humidityRenderer.setPointStrokeWidth((humidityThickness / 0.25f) * 3);
			}
			multipleRenderer.addSeriesRenderer(humidityRenderer);
			localScaleIndex++;
			scaleTypes[localScaleIndex] = "Cubic";
		}

		// Cloudiness code 1 plots the cover in percent and code 2 plots 100 minus it.
		if (isShowCloudiness == 1 || isShowCloudiness == 2){
			indexForecast = 0;
			XYSeries cloudinessSeries =
					new XYSeries("Cloudiness", localScaleIndex);
			boolean isCloudy = false;
			for (int x = 0; x<= numberOfPrecip + loopEndShift; x++){
				if(x % difference == 0){
					double currentCloudiness = isShowCloudiness == 2 ? 100 - forecasts.get(indexForecast++).getCloudiness() : forecasts.get(indexForecast++).getCloudiness();

					//set the value at zero when it's night and the setting is enabled
					if (isHideCloudinessAtNight && forecasts.size() > indexForecast){
						// The night check reads the forecast after the one just plotted, since
						// indexForecast was already advanced, and zeroes the value when its local
						// hour is at or before sunrise or after sunset. Missing sun times throw
						// NullPointerException, which is caught and leaves the value.
						Calendar time = forecasts.get(indexForecast).getForecastTime();
						int localHour = (time.get(Calendar.HOUR_OF_DAY) + (int) locationUTCOffset + 24)%24;
						try{
							if (localHour <= getLocalSunHour(forecastLocation.getSunRise())
									|| localHour > getLocalSunHour(forecastLocation.getSunSet())){
								currentCloudiness = 0;
							}
						}catch (NullPointerException e){
							// sun rise or sun set not available
							e.printStackTrace();
						}
					}
					cloudinessSeries.add(
							x,
							currentCloudiness
					);
					// The fill is added only when some plotted value is above 0, so an all-zero
					// series draws no filled area.
					if (!isCloudy){
						if (currentCloudiness > 0) isCloudy = true;
					}
				}
			}
			theDataset.addSeries(cloudinessSeries);
			XYSeriesRenderer cloudinessRenderer = new XYSeriesRenderer();
			if (isCloudy){
				XYSeriesRenderer.FillOutsideLine r =
						new XYSeriesRenderer.FillOutsideLine(
								XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_ALL);
				r.setColor(cloudinessColor);
				cloudinessRenderer.addFillOutsideLine(r);
			}
			cloudinessRenderer.setColor(Color.rgb(Color.red(cloudinessColor), Color.green(cloudinessColor), Color.blue(cloudinessColor)));
			multipleRenderer.addSeriesRenderer(cloudinessRenderer);
			localScaleIndex++;
			scaleTypes[localScaleIndex] = "Cubic";
		}

		// Day and night strips get local sunrise and sunset hours plus minute fractions, so 20:45
		// gives hour 20 and fraction 0.75.
		if ((isShowNight || isShowDay) && forecastLocation != null && forecastLocation.getSunSet() != null){
			multipleRenderer.setShowNightStrip(isShowNight);
			multipleRenderer.setShowDayStrip(isShowDay);
			int sunsetHour = getLocalSunHour(forecastLocation.getSunSet());
			int sunriseHour = getLocalSunHour(forecastLocation.getSunRise());
			multipleRenderer.setSunsetHour(sunsetHour);
			multipleRenderer.setSunsetMinuteFraction((double)forecastLocation.getSunSet().get(Calendar.MINUTE)/60);
			multipleRenderer.setSunriseHour(sunriseHour);
			multipleRenderer.setSunriseMinuteFraction((double)forecastLocation.getSunRise().get(Calendar.MINUTE)/60);

			Paint nightPaint = new Paint();
			nightPaint.setColor(nightStripColor);
			multipleRenderer.setNightStripPaint(nightPaint);
			Paint dayPaint = new Paint();
			dayPaint.setColor(dayStripColor);
			multipleRenderer.setDayStripPaint(dayPaint);
		}

		setChartSettings(multipleRenderer,
				minTemperature,
				maxTemperature,
				minPressure,
				maxPressure,
				isShowPressure,
				isShowWindDirection,
				isShowWindspeed,
				isShowCloudiness,
				isShowWindVane,
				isShowHumidity
		);
		// The view is laid out at width min(previewWidth, previewHeight) and height that width /
		// chartRatio (720 and 3.5 give 720 x 206), rendered into its drawing cache and copied out
		// with toBitmap.
		GraphicalView chartView = ChartFactory.getCombinedXYChartView(applicationContext,
				theDataset, multipleRenderer, scaleTypes);
		chartView.setDrawingCacheEnabled(true);
		int previewSize = Math.min(previewWidth, previewHeight);
		chartView.layout(0, 0, previewSize,  (int) Math.round(previewSize/chartRatio));
		chartView.setDrawingCacheQuality(GraphicalView.DRAWING_CACHE_QUALITY_HIGH);

		chartView.buildDrawingCache(true);

		Bitmap cachedBitmap = chartView.toBitmap();
		if(cachedBitmap == null){
			throw new ChartBuilderException();
		}
		Canvas canvas = new Canvas(cachedBitmap);

		// Vane arrows read the wind-speed renderer's drawn points, which sits at position 4 with
		// pressure and 3 without, since the two precipitation series and temperature come first
		// and no direction line is added in vane mode.
		if(isShowWindVane){
			int scaleIndexForWindvane = isShowPressure ? 4 : 3;
			SimpleSeriesRenderer seriesRenderer = multipleRenderer.getSeriesRendererAt(scaleIndexForWindvane);
			XYSeries windDirectionPoints = seriesRenderer.getAttachedSeries();
			List<Float> seriesPoints = seriesRenderer.getDrawnPoints();

			//change the color of the bitmap
			Bitmap arrowImage = getColoredWindVaneBitmap();

			int imageWidth = arrowImage.getWidth();
			int imageHeight = arrowImage.getHeight();
			int pointCount = 0;
			// Drawn points alternate x and y. Each x gets an arrow, except with hourly data where
			// only pointCount multiples of 8 do, i.e. points 0, 4, 8 and so on. The arrow is
			// rotated by the direction minus 180 degrees and centred on the point.
			for (Float seriesPoint : seriesPoints){
				//the points alternate between x and y coordinates
				if (pointCount % 2 != 0){
					pointCount++;
					continue;
				}
				//with hourly forecasts, only every fourth point gets an arrow
				if (pointCount != 0 && pointCount % 8 != 0 && difference == 1){
					pointCount++;
					continue;
				}
				Matrix matrix = new Matrix();
				float draai = (float) windDirectionPoints.getY(pointCount/2) - 180;
				matrix.postRotate(draai);
				Bitmap rotatedImage = Bitmap.createBitmap(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(),	matrix, true);
				float x = seriesPoint - (imageWidth/2);
				pointCount++;
				canvas.drawBitmap(rotatedImage, x, seriesPoints.get(pointCount) - (imageHeight/2), null);//translate to x,y
			}
		}

		// Icons and badges both need the temperature points, so this block runs when either is on;
		// the icon loop itself checks showWeatherIcons.
		if (showWeatherIcons || tempBadges){
			int space;
			int divider;
			final float remainingSpaceWeatherIconsWidth = cachedBitmap.getWidth() - rightMarginWeatherIcons;
			// Hourly data uses 12 equal slots, stepping x by 2 on 24-hour charts and by 4 on
			// 48-hour charts, so both show 12 icons. Otherwise there is one icon per forecast,
			// spaced difference hours apart: a 3-hour step on 24 hours gives 8 icons, each 3/24 of
			// the remaining width apart.
			if(difference == 1){
				space = Math.round(remainingSpaceWeatherIconsWidth / NUMBER_OF_WEATHER_ICONS);
				divider = numberOfPrecip ==  NUMBER_OF_PRECIP_48H ? 3 : 1;
			}
			else{
				space =  Math.round(difference * (remainingSpaceWeatherIconsWidth / numberOfPrecip));
				divider = 0;
			}
			int spacingWidth = 0;

			WeatherIconMapper weatherIconMapper = WeatherIconMapperHelper.getWeatherIconMapper(theme, showGrayMoonIcons);
			int hoursCovered = 0;
			// Drawn points of the temperature renderer (series 2), alternating x and y; get(1 + x
			// * 2) is the y of point x.
			List<Float> pivotPoints = multipleRenderer.getSeriesRendererAt(2).getDrawnPoints();

			// hoursCovered advances by difference per icon, so at most numberOfPrecip / difference icons
			// are drawn. x indexes the forecast list directly.
			for(int x = 0; showWeatherIcons && x<numberOfPrecip && hoursCovered<numberOfPrecip; x+=divider + 1){
				int iconLeft = rightMarginWeatherIcons + spacingWidth;

				WeatherForecastYR currentForecast = forecasts.get(x);
				boolean isPreNight = false;
				// A night icon is chosen when the local hour is before sunrise or at or after
				// sunset; without sun times the day icon stays.
				int localHour = (currentForecast.getForecastTime().get(Calendar.HOUR_OF_DAY) + (int) locationUTCOffset + 24)%24;
				try{
					if (localHour < getLocalSunHour(forecastLocation.getSunRise())
							|| localHour >= getLocalSunHour(forecastLocation.getSunSet())){
						isPreNight = true;
					}
				}catch (NullPointerException e){
					// sun rise or sun set not available
					e.printStackTrace();
				}

				int resourceId = weatherIconMapper.getWeatherIcon(currentForecast.getWeatherSymbolVar(), false, isPreNight);

				Bitmap weatherIcon = BitmapFactory.decodeResource(this.getResources(), resourceId);
				double scaleFactor;
				// With a custom ratio, icons scale with it relative to the default 3.5, so a ratio
				// of 7 doubles them.
				if (useCustomRatio){
					scaleFactor = chartRatio / 3.5;
				}
				else{
					scaleFactor = 1d;
				}
				int iconWidth = (int) Math.round(weatherIcon.getWidth() * scaleFactor);
				int iconHeight = (int) Math.round(weatherIcon.getHeight() * scaleFactor);

				// The scale setting is applied relative to 0.3, with 0.2 to 0.4 treated as 0.3, so
				// 0.6 doubles an icon and 0.3 keeps it. Each side is at least 1 pixel because
				// createScaledBitmap rejects a zero size.
				if(weatherIconScale >= 0.2f && weatherIconScale <= 0.4f){
					weatherIconScale = 0.3f;
				}

				int weatherIconWidth = Math.max((int) ( (double) iconWidth * (weatherIconScale / 0.3f) ), 1); // the minimum of 1 px is needed because if the width = 0
				int weatherIconHeight =  Math.max((int) ( (double) iconHeight * (weatherIconScale / 0.3f) ), 1);

				weatherIcon = Bitmap.createScaledBitmap(weatherIcon, weatherIconWidth , weatherIconHeight , false);

				// Icons sit at the top margin or, with weatherIconsTemperature, just above the
				// temperature point: top = point y minus 0.75 of the icon height.
				canvas.drawBitmap(
						weatherIcon,
						iconLeft,
						weatherIconsTemperature?pivotPoints.get(1+x*2).intValue()-(int)(weatherIconHeight*0.75):weatherIconMarginTopPortrait,
						null);
				spacingWidth += space;
				hoursCovered+=difference;
			}
			if (tempBadges){
				Paint tempPaintLight = new Paint();
				tempPaintLight.setColor(Color.rgb(255, 255, 255));
				tempPaintLight.setAntiAlias(true);
				tempPaintLight.setTextSize(fontSizeBadges);
				tempPaintLight.setTextAlign(Paint.Align.CENTER);
				Paint tempPaintDark = new Paint();
				tempPaintDark.setColor(textColor);
				tempPaintDark.setAntiAlias(true);
				tempPaintDark.setTextSize(fontSizeBadges);
				tempPaintDark.setTextAlign(Paint.Align.CENTER);
				tempPaintDark.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
				String minTempTxt;
				String maxTempTxt;
				// Badge text keeps the stored decimals in metric and is rounded to whole numbers
				// in Fahrenheit or with the no-decimals option. Both badges are sized from the
				// longer of the two texts.
				double minTemp = forecasts.get(minTempIndex).getTemperature();
				double maxTemp = forecasts.get(maxTempIndex).getTemperature();
				String minTempString = tempBadgesNoDecimals || !useMetrics ? String.valueOf(Math.round(forecasts.get(minTempIndex).getTemperature())) : (""+forecasts.get(minTempIndex).getTemperature());
				String maxTempString = tempBadgesNoDecimals || !useMetrics ? String.valueOf(Math.round(forecasts.get(maxTempIndex).getTemperature())) : (""+forecasts.get(maxTempIndex).getTemperature());
				int l = Math.max(minTempString.length(), maxTempString.length());
				minTempTxt = minTempString;
				maxTempTxt = maxTempString;
				//the badge size is based on the longest text
				String longestTempTxt = minTempString.length() > maxTempString.length() ? minTempString : maxTempString;
				Rect bounds = new Rect();
				tempPaintLight.getTextBounds(longestTempTxt, 0, l, bounds);
				// The shift applies only when the extreme is the final plotted point, as recorded
				// by the temperature loop.
				int minBadgeShift = minFound ? fontSizeBadges : 0;
				int maxBadgeShift = maxFound ? fontSizeBadges : 0;
				int i = 0;
				// Badge radius is the text width times tempBadgeSize / 0.25 * 0.75, so the default
				// 0.25 gives three quarters of the text width.
				float factorBadge = this.tempBadgeSize / 0.25f * 0.75f;
				int k = 0;
				// k walks the x entries of the drawn points and i counts points, so i equals the
				// forecast index of each plotted temperature.
				for (Float pivotPoint : pivotPoints){
					if (k%2 !=0){
						k++;
						continue;
					}
					// Colour codes: 0 gives a red maximum and blue minimum, 1 blue below 0 and red
					// otherwise, 2 a heatmap colour from TemperatureColorUtils, and 3 no circle at
					// all. Codes 2 and 3 use bold text in the text colour, the others white text;
					// every circle uses alpha 170.
					if (i == maxTempIndex){
						Paint paint = new Paint();
						if (tempBadgesColor == 1){
							if(maxTemp < 0){
								paint.setColor(Color.argb(170, 37, 120, 205));
							}
							else{
								paint.setColor(Color.argb(170, 230, 55, 41));
							}
						}
						else if (tempBadgesColor == 0){
							paint.setColor(Color.argb(170, 230, 55, 41));
						}
						else if (tempBadgesColor == 2){
							double normalizedMax = TemperatureColorUtils.getNormalizedValueForTemperature(maxTemp, useMetrics);
							paint.setColor(TemperatureColorUtils.getHeatmapColor(normalizedMax, 170));
						}
						paint.setAntiAlias(true);

						if (tempBadgesColor != 3){
							canvas.drawCircle(pivotPoint - maxBadgeShift, pivotPoints.get(k + 1), bounds.width() * factorBadge, paint);
						}
						canvas.drawText(maxTempTxt,
								pivotPoint - maxBadgeShift,
								pivotPoints.get(k+1) + bounds.height()/2,
								this.tempBadgesColor != 2 && this.tempBadgesColor != 3 ? tempPaintLight : tempPaintDark);
					}
					if (i == minTempIndex){
						Paint paint = new Paint();
						if (tempBadgesColor == 1){
							if(minTemp < 0){
								paint.setColor(Color.argb(170, 37, 120, 205));
							}
							else{
								paint.setColor(Color.argb(170, 230, 55, 41));
							}
						}
						else if (tempBadgesColor == 0){
							paint.setColor(Color.argb(170, 37, 120, 205));

						}
						else if (tempBadgesColor == 2){
							double normalizedMin = TemperatureColorUtils.getNormalizedValueForTemperature(minTemp, useMetrics);
							paint.setColor(TemperatureColorUtils.getHeatmapColor(normalizedMin,170));
						}
						paint.setAntiAlias(true);
						if (tempBadgesColor != 3){
							canvas.drawCircle(pivotPoint - minBadgeShift, pivotPoints.get(k + 1), bounds.width() * factorBadge, paint);
						}
						canvas.drawText(minTempTxt,
								pivotPoint - minBadgeShift,
								pivotPoints.get(k+1) + bounds.height()/2,
								this.tempBadgesColor != 2 && this.tempBadgesColor != 3 ? tempPaintLight : tempPaintDark);
					}
					i++;
					k++;

				}
			}
		}
		return cachedBitmap;
	}

	/**
	 * Queues work under the fixed job id 1, and always for this base class; JobIntentService
	 * expects one job id per service class.
	 */
	public static void enqueueWork(Context context, Intent intent){
		JobIntentService.enqueueWork(context, UpdateChartServiceBase.class, 1, intent);
	}

    /**
     * Runs one full update for the intent's appWidgetId: reads settings, fetches or loads
     * forecasts, builds the RemoteViews, pushes them and may post a notification. The fields
     * filled here are read by every helper, so the helpers depend on this order.
     */
    @SuppressLint("UnspecifiedImmutableFlag")
    @Override
	protected void onHandleWork(Intent intent) {
		boolean newForecast = false;
		Log.d(TAG, "onHandleWork: arriving in onHandleWork...");
		// The size flag comes from the intent each time, overriding the constructor value.
		isBuildBigWidget = intent.getBooleanExtra("ISBIG", false);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

		Bundle extras = intent.getExtras();
		appWidgetId = extras.getInt("appWidgetId");
		String timeZoneId = "";
		float longitude = 4.351908f;
		float latitude = 50.855595f;

		int headingColor;
		expandMeteogram = settings.getBoolean("EXPANDMETEOGRAM" + appWidgetId, false);
        weatherIconsTemperature = settings.getBoolean("WEATHERICONSTEMP" + appWidgetId, false);
		// Current-location mode takes coordinates from the intent extras; otherwise the stored
		// per-widget LAT and LON values or the defaults are used.
		boolean isActiveMode = extras.getBoolean("useCurrentLocation");
		latitude = settings.getFloat("LAT" + appWidgetId, latitude);
		longitude = settings.getFloat("LON" + appWidgetId, longitude);

		latitude = isActiveMode ? (float) extras.getDouble("currentLatitude") : latitude;
		longitude = isActiveMode ? (float) extras.getDouble("currentLongitude") : longitude;
		//check if the timezone has been mapped to the instance
		timeZoneId = settings.getString("TIMEZONE_ID" + appWidgetId, "");
		// For a fixed location the time zone id is looked up once and stored; current-location
		// mode uses the device time zone instead.
		if (timeZoneId.compareTo("") == 0 && !isActiveMode){
			String tempTimeZoneId = getTimeZoneIdByGeonames(latitude, longitude);
			if (tempTimeZoneId.compareTo("") != 0){
				//save the time zone in preferences
				SharedPreferences.Editor prefsEditor = settings.edit();
				prefsEditor.putString("TIMEZONE_ID" + appWidgetId, tempTimeZoneId);
				prefsEditor.commit();
			}
		}
		//enables the forecast data model
		forecastDataModel = settings.getInt("DATASOURCE" + appWidgetId, 0);
		// Data source 1 is allowed only with the stored purchase flag; without it, both the
		// widget's and the global DATASOURCE are reset to 0 and committed. The flag itself is
		// refreshed asynchronously by setupInAppBilling later in this run.
		if (forecastDataModel == 1 && !settings.getBoolean("BOUGHT_FORECASTIO", false)){
			//without the subscription, the data source is set back to yr and the new preferences are stored.
			forecastDataModel = 0;
			SharedPreferences.Editor prefsEditor = settings.edit();
			prefsEditor.putInt("DATASOURCE" + appWidgetId, 0);
			prefsEditor.putInt("DATASOURCE", 0);
			prefsEditor.commit();
		}
		String locationString = settings.getString("LOC" + appWidgetId, DEFAULT_YRLOCATIONSTRING);
		locationTitleDescription = settings.getString("LOCTITLEDESCR" + appWidgetId, DEFAULT_TITLELOCATIONSTRING);
		boolean weatherIconsVisibility = settings.getBoolean("WEATHERSYBMOLS" + appWidgetId, true);
		boolean isShowBorder = settings.getBoolean("BORDER" + appWidgetId, false);
		// Model-run titles exist only for sources other than 1 and 2.
		boolean showModelRun = forecastDataModel != 1 && forecastDataModel != 2
				&& settings.getBoolean("SHOWMODEL" + appWidgetId, false);

		boolean isShowPressure = settings.getBoolean("PRESSURE" + appWidgetId, false);
		int isShowCLouds = settings.getInt("SHOWCLOUDS" + appWidgetId, 0);
		boolean isShowWindDirection = settings.getBoolean("WINDDIRECTIONS" + appWidgetId, false);
		boolean isShowWindSPeed = settings.getBoolean("WINDSPEED" + appWidgetId, false);
		boolean isShowWindVane = settings.getBoolean("WINDVANE" + appWidgetId, false);
		boolean isShowHumidity = settings.getBoolean("HUMIDITY" + appWidgetId, false);
		boolean isShowMoonPhase = settings.getBoolean("TITLE_MOON_PHASE" + appWidgetId, false);
		boolean isShowUVIndex = settings.getBoolean("TITLE_UVINDEX" + appWidgetId, false);
		boolean isShowSunTitle = settings.getBoolean("SUN_TITLE" + appWidgetId, false);
		boolean isShowDayNight = settings.getBoolean("DAYNIGHT" + appWidgetId, false);
        boolean isHideCloudinessDuringNight = settings.getBoolean("HIDECLOUDINESSDURINGNIGHT" + appWidgetId, false);
		boolean isShowNight = isShowDayNight && settings.getBoolean("NIGHTSTRIP" + appWidgetId, false);
		boolean isShowDay = isShowDayNight && settings.getBoolean("DAYSTRIP" + appWidgetId, false);
		boolean isShowAltitude;
		if (forecastDataModel == 1 || forecastDataModel == 2){
			isShowAltitude = false;
		}
		else{
			isShowAltitude = settings.getBoolean("LOCATION_ALT" + appWidgetId, false);
		}
		showLocation = settings.getBoolean("LOCATION_NAME" + appWidgetId, true);
		boolean showTime = settings.getBoolean("WIDGET_TYPE" + appWidgetId, true);

		useCustomRatio = settings.getBoolean("USECUSTOMRATIO" + appWidgetId, false);
		useMetrics = settings.getBoolean("USE_METR" + appWidgetId, true);
		autoScaleTemp = settings.getBoolean("AUTO_SCALE_TEMP" + appWidgetId, true);
		this.customMinTemp = settings.getInt("CUSTOM_MIN_TEMP" + appWidgetId, 0);
		this.customMaxTemp = settings.getInt("CUSTOM_MAX_TEMP" + appWidgetId, 28);
		useMM = settings.getBoolean("UNITMM" + appWidgetId, true);
		windSpeedUnit = settings.getInt("WINDSPEEDUNIT" + appWidgetId, 0);
		pressureUnit = settings.getInt("PRESSUREUNIT" + appWidgetId, 0);
		updateInterval = settings.getInt("UPDATEINTERVAL" + appWidgetId, 0);
		showPrecipitationInTitle = settings.getBoolean("TITLE_PRECIPITATION" + appWidgetId, true);
		showTemperatureInTitle = settings.getBoolean("TITLE_TEMPERATURE" + appWidgetId, false);
		showPressureInTitle = settings.getBoolean("TITLE_PRESSURE" + appWidgetId, false);
		showWindInTitle = settings.getBoolean("TITLE_WIND" + appWidgetId, false);
		showHumidityInTitle = settings.getBoolean("TITLE_HUMIDITY" + appWidgetId, false);
		this.unitWindSpeedTitleInBft = settings.getBoolean("UNITTITLEWINDBFT" + appWidgetId, false);
		showHourIn24HFormat = settings.getBoolean("HOUR24H" + appWidgetId, true);
		showDayFirstFormat = settings.getBoolean("DAYFORMAT" + appWidgetId, true);
		showGrid = settings.getBoolean("SHOWGRID" + appWidgetId, true);
		this.fixedWidth = settings.getInt("FIXEDWIDTH" + appWidgetId, 0);
		prefNotifyNew = settings.getBoolean("NOTIFYNEW" + appWidgetId, false);
		activateClickZones= settings.getBoolean("ACTIVATECLICKZONES" + appWidgetId, false);
		activateForecastDetailClickZone= settings.getBoolean("ACTIVATEFORECASTDETAILCLICKZONE" + appWidgetId, false);
		// The default scale maxima come from resources in mm, multiplied by 0.0394 for inches; the
		// wind default is 20 m/s converted to the chosen unit.
		maxPrecipValue = settings.getFloat("MAX_PRECIP" + appWidgetId, useMM ? getResources().getInteger(R.integer.defaultMaxPrecipitation) : (float)(getResources().getInteger(R.integer.defaultMaxPrecipitation) * 0.0394));
		maxWindspeedValue = settings.getInt("MAX_WINDSPEED" + appWidgetId, (int) WindObservation.convertWindSpeedInMeterPerSecondToOtherUnit(20.0, windSpeedUnit));
		tempThickness 			= settings.getFloat("TEMP_THICKNESSV2" + appWidgetId, 0.25f);
		pressureThickness 		= settings.getFloat("PRESSURE_THICKNESSV2" + appWidgetId, 0.25f);
		winddirectionThickness 	= settings.getFloat("WINDDIRECTION_THICKNESSV2" + appWidgetId, 0.25f);
		windspeedThickness 		= settings.getFloat("WINDSPEED_THICKNESSV2" + appWidgetId, 0.25f);
		humidityThickness 		= settings.getFloat("HUMIDITY_THICKNESSV2" + appWidgetId, 0.25f);
		tempLineStyle			= settings.getInt("TEMP_LINE_STYLE" + appWidgetId, 10);
		pressureLineStyle		= settings.getInt("PRESSURE_LINE_STYLE" + appWidgetId, 10);
		winddirectionLineStyle	= settings.getInt("WINDDIRECTION_LINE_STYLE" + appWidgetId, 30);
		windspeedLineStyle		= settings.getInt("WINDSPEED_LINE_STYLE" + appWidgetId, 10);
		humidityLineStyle		= settings.getInt("HUMIDITY_LINE_STYLE" + appWidgetId, 10);
		tempLineStylePoint			= settings.getInt("TEMP_LINE_STYLE_POINT" + appWidgetId, 0);
		pressureLineStylePoint		= settings.getInt("PRESSURE_LINE_STYLE_POINT" + appWidgetId, 0);
		winddirectionLineStylePoint	= settings.getInt("WINDDIRECTION_LINE_STYLE_POINT" + appWidgetId, 0);
		windspeedLineStylePoint		= settings.getInt("WINDSPEED_LINE_STYLE_POINT" + appWidgetId, 0);
		humidityLineStylePoint		= settings.getInt("HUMIDITY_LINE_STYLE_POINT" + appWidgetId, 0);
		tempBadges = settings.getBoolean("TEMP_BADGES" + appWidgetId, false);
		tempBadgesNoDecimals = settings.getBoolean("TEMP_BADGES_NO_DECIMALS" + appWidgetId, false);
		tempBadgesColor = settings.getInt("TEMP_BADGES_COLOR" + appWidgetId, 0);
		tempBadgeSize =  settings.getFloat("TEMP_BADGES_SIZEV2" + appWidgetId, 0.25f);
		showGrayMoonIcons = settings.getBoolean("SHOW_GRAY_MOON_ICONS" + appWidgetId, false);
		theme = settings.getInt("WEATHER_ICON_THEME" + appWidgetId, 0);
		weatherIconScale = settings.getFloat("WEATHER_ICON_SCALEV2" + appWidgetId, 0.3f);
		scalePortraitWidth = settings.getInt("DIM_PORTRAIT_WIDTH" + appWidgetId, 4);
		scalePortraitHeight = settings.getInt("DIM_PORTRAIT_HEIGHT" + appWidgetId, 1);
		scaleLandscapeWidth = settings.getInt("DIM_LANDSCAPE_WIDTH" + appWidgetId, 4);
		scaleLandscapeHeight = settings.getInt("DIM_LANDSCAPE_HEIGHT" + appWidgetId, 1);

		// The stored PORTRAIT_MODE flag forces the portrait ratio even in landscape.
		boolean isPortrait =  getResources().getConfiguration().orientation ==  Configuration.ORIENTATION_PORTRAIT || settings.getBoolean("PORTRAIT_MODE" + appWidgetId, false);
		if (isPortrait){
			chartRatio = calculateChartRatio(scalePortraitWidth, scalePortraitHeight, true);
		}
		else{
			chartRatio = calculateChartRatio(scaleLandscapeWidth, scaleLandscapeHeight, false);
		}
		// A custom ratio overrides the cell-based one, with 3.5 as default.
		if (useCustomRatio){
			chartRatio = settings.getFloat("DIM_CUSTOMRATIO" + appWidgetId, 3.5f);
		}

		layoutIdWidget = getWidgetLayout();
		// A zero layout id ends the work without touching the widget.
		if(layoutIdWidget == 0){
			return;
		}
		updateViews = new RemoteViews(
				getApplicationContext().getPackageName(),
				layoutIdWidget);
		// In the normal layout the title shows "Updating..." and is pushed at once; the expanded
		// layout is only pushed at the end.
		if(!expandMeteogram) updateViews.setTextViewText(R.id.chartImageTitleTextView, "Updating...");


		AppWidgetManager manager = AppWidgetManager.getInstance(getApplicationContext());
		if(!expandMeteogram){
			manager.updateAppWidget(appWidgetId, updateViews);
		}

		boolean nbrPrecip = settings.getBoolean("NBRPRECIP" + appWidgetId, false);
		if (!nbrPrecip){
			numberOfPrecip = NUMBER_OF_PRECIP_24H;
		}
		else{
			numberOfPrecip = NUMBER_OF_PRECIP_48H;
		}

		this.locationUTCOffset = settings.getFloat("TZ" + appWidgetId, 0f);
		//recalculate the timezone in case it was changed
		timeZoneId = settings.getString("TIMEZONE_ID" + appWidgetId, "");
		// A stored time zone id wins over the TZ value: its current offset in milliseconds,
		// integer-divided by 3,600,000, gives whole hours, so 7,200,000 gives 2.
		if (timeZoneId.compareTo("") != 0){
			locationUTCOffset = Math.round((TimeZone.getTimeZone(timeZoneId).getOffset(System.currentTimeMillis())) / (60 * 60 * 1000));
		}
		Resources resources = getResources();

		precipBarColor = settings.getInt("PRECIPCOL" + appWidgetId, resources.getInteger(R.integer.COLOR_PRECIP_DEFAULT));
		backgroundColor = settings.getInt("BGCOL" + appWidgetId, resources.getInteger(R.integer.COLOR_BACKGROUND_DEFAULT));
		textColor = settings.getInt("TXCOL" + appWidgetId, resources.getInteger(R.integer.COLOR_TEXT_DEFAULT));

		//the windspeed color defaults to the precip bar color.
		windspeedColor = settings.getInt("WINDSPEEDCOL" + appWidgetId, precipBarColor);
		pressureColor = settings.getInt("PRESSURECOL" + appWidgetId, resources.getInteger(R.integer.COLOR_PRESSURE_DEFAULT));
		humidityColor = settings.getInt("HUMIDITYCOL" + appWidgetId, resources.getInteger(R.integer.COLOR_HUMIDITY_DEFAULT));
		cloudinessColor = settings.getInt("CLOUDINESSCOL" + appWidgetId, resources.getInteger(R.integer.COLOR_CLOUDINESS_CLEAR));
		nightStripColor = settings.getInt("NIGHTCOLOR" + appWidgetId, resources.getInteger(R.integer.COLOR_NIGHT_DEFAULT));
		dayStripColor = settings.getInt("DAYCOLOR" + appWidgetId, resources.getInteger(R.integer.COLOR_DAY_DEFAULT));
		headingColor = settings.getInt("HDCOL" + appWidgetId, resources.getInteger(R.integer.COLOR_HEADING_DEFAULT));

		// The totals must be reset before getChartAsBitmap adds to them.
		initPrecipValues();
		boolean defaultLocAndAlt = settings.getBoolean("DEFAULT_LOC_ALT" + appWidgetId, true);
		int altValue = settings.getInt("LOC_ALT" + appWidgetId, -1);

		// With no location string and an empty title description, the title falls back to the
		// default name or the current-location label.
		if((locationString == null || locationString.equalsIgnoreCase(""))
				&& locationTitleDescription.compareTo("") == 0){
			if(!isActiveMode){
				locationTitleDescription = DEFAULT_TITLELOCATIONSTRING;
			}else{
				locationTitleDescription = resources.getString(R.string.widget_chart_currentLocation);
			}
		}

		// Starts an asynchronous purchase check; its result only changes the purchase flag for
		// later runs.
		setupInAppBilling();

		//select the forecast service
		WeatherForecastService weatherForecastService;
		if (forecastDataModel == 0){
			weatherForecastService = new YRForecastLocationService();
		}
		else if (forecastDataModel == 1){
			weatherForecastService = new AppleWeatherKitWeatherService();
		}else if (forecastDataModel == 2){
			if (!isBuildBigWidget){
				weatherForecastService = new OpenWeatherMapWeatherService();
			}
			else{//skip openweathermap for big widget
				weatherForecastService = new YRForecastLocationService();
			}
		}else if (forecastDataModel == 3){
			weatherForecastService = new NOAAWeatherService();
		}else{
			weatherForecastService = new YRForecastLocationService();
		}
		// A fetch happens only when online and the update is due or forced with
		// IGNORE_UPDATE_INTERVAL. Otherwise the forecast fields are cleared; since the retry loop
		// below also needs a due or forced update, that path goes straight to the cache.
		boolean isUpdateRequired = needsWidgetUpdate();
		Log.d(TAG, "onHandleIntent: IGNORE_UPDATE_INTERVAL" + intent.getBooleanExtra("IGNORE_UPDATE_INTERVAL", false));

		if (!isConnected() || (!isUpdateRequired && !intent.getBooleanExtra("IGNORE_UPDATE_INTERVAL", false))){
			forecasts = null;
			longTermForecasts = null;
			forecastLocation = null;
			forecastModelRuns = null;			
		}
		else{
			if(isActiveMode){
				// In current-location mode the offset comes from the device time zone in whole
				// hours, and the reverse-geocoded name gets a " *" marker, or the current-location
				// label when the geocoder's not-found key comes back. Both are committed, and
				// later runs read them as their starting values.
				int tempOffset = getUTCOffsetForLocalTimezone();
				//only assign the new offset if it's a reliable value
				locationUTCOffset = tempOffset != -999
						? Math.round(tempOffset / (60 * 60 * 1000))
						: locationUTCOffset;
				double activeModeLatitude = extras.getDouble("currentLatitude");
				double activeModeLongitude = extras.getDouble("currentLongitude");
				weatherForecast = defaultLocAndAlt ?
						weatherForecastService.getWeatherForecast((float) activeModeLatitude, (float) activeModeLongitude, locationUTCOffset) :
						weatherForecastService.getWeatherForecast((float) activeModeLatitude, (float) activeModeLongitude, altValue, locationUTCOffset);
				//always perform a reverse geocoding lookup
				String locDescr = getLocationNameByGeocoder(extras.getDouble("currentLatitude"), extras.getDouble("currentLongitude"));
				locationTitleDescription = locDescr.compareTo("geocode_api.location_not_found") != 0 ? locDescr + " *" : resources.getString(R.string.widget_chart_currentLocation);

				SharedPreferences.Editor prefsEditorWidgetSettings = settings.edit();
				prefsEditorWidgetSettings.putString("LOCTITLEDESCR" + appWidgetId, locationTitleDescription);
				prefsEditorWidgetSettings.putFloat("TZ" + appWidgetId, locationUTCOffset);
				prefsEditorWidgetSettings.commit();
			}
			else{//passive mode
				weatherForecast = defaultLocAndAlt ?
						weatherForecastService.getWeatherForecast(latitude, longitude, locationUTCOffset) :
						weatherForecastService.getWeatherForecast(latitude, longitude, altValue, locationUTCOffset);
			}
			// OpenWeatherMap answers a failed request with null: an empty result, as the others give
			if (weatherForecast == null) weatherForecast = new WeatherForecast();
			//NOAA forecasts are shifted to UTC
			if(forecastDataModel == 3 && weatherForecast.getForecasts() != null){
				expressForecastsInUTC(weatherForecast.getForecasts());
			}
			// All four parts come from the same response; any of them may be null, and only
			// forecasts decide whether the fetch counts as successful.
			forecasts = weatherForecast.getForecasts();
			longTermForecasts = weatherForecast.getLongTermForecasts();
			forecastLocation = weatherForecast.getForecastLocation();
			forecastModelRuns = weatherForecast.getForecastModelRuns();
		}
		usedCacheForForecasts = false;

		//when no forecasts are available, retry a few times and fall back on the cache
		if (forecasts == null || forecasts.size() == 0){
			updateViews = new RemoteViews(
					getApplicationContext().getPackageName(),
					layoutIdWidget);
			manager = AppWidgetManager.getInstance(getApplicationContext());
			int i = 0;
			// Retries up to five times, five seconds apart, while online and due or forced,
			// showing the attempt number in the title; in current-location mode each retry also
			// refreshes the offset after the fetch.
			while(isConnected() && (isUpdateRequired || intent.getBooleanExtra("IGNORE_UPDATE_INTERVAL", false)) && i < NUMBER_OF_CONNECTION_TRIES && (forecasts == null || forecasts.size() == 0)){
				String errorString = getResources().getString(R.string.widget_chart_errorconnection);
				if(!expandMeteogram) updateViews.setTextViewText(R.id.chartImageTitleTextView, errorString + " (" + (i + 1) + ")");
				manager.updateAppWidget(appWidgetId, updateViews);
				SystemClock.sleep(WAIT_PERIOD_BETWEEN_CONNECTION_TRIES);
				if (isActiveMode){
					double activeModeLatitude = extras.getDouble("currentLatitude");
					double activeModeLongitude = extras.getDouble("currentLongitude");
					weatherForecast = defaultLocAndAlt ?
							weatherForecastService.getWeatherForecast((float) activeModeLatitude, (float) activeModeLongitude, this.locationUTCOffset) :
							weatherForecastService.getWeatherForecast((float) activeModeLatitude, (float) activeModeLongitude, altValue, this.locationUTCOffset);
					int tempOffset = getUTCOffsetForLocalTimezone();
					//only assign the new offset if it's a reliable value. If not, the previous value stays.
					locationUTCOffset = tempOffset != -999
							? Math.round(tempOffset / (60 * 60 * 1000))
							: locationUTCOffset;
				}
				else{
					weatherForecast = defaultLocAndAlt ?
							weatherForecastService.getWeatherForecast(latitude, longitude, locationUTCOffset) :
							weatherForecastService.getWeatherForecast(latitude, longitude, altValue, locationUTCOffset);
				}
				if (weatherForecast == null) weatherForecast = new WeatherForecast();
				//NOAA forecasts are shifted to UTC
				if (forecastDataModel == 3 && weatherForecast.getForecasts() != null){
					expressForecastsInUTC(weatherForecast.getForecasts());
				}
				forecasts = weatherForecast.getForecasts();
				longTermForecasts = weatherForecast.getLongTermForecasts();
				forecastLocation = weatherForecast.getForecastLocation();
				forecastModelRuns = weatherForecast.getForecastModelRuns();
				i++;
			}
			// After failed fetches, or when no fetch was due, all four parts are loaded from the
			// cache; with no cached forecasts, or none left after trimming, the work ends without
			// drawing.
			if (forecasts == null || forecasts.size() == 0){
				forecasts = getForecastsInCache(appWidgetId);
				longTermForecasts = getLongTermForecastsInCache(appWidgetId);
				forecastLocation = getForecastLocationInCache(appWidgetId);
				forecastModelRuns = getForecastModelRunsInCache(appWidgetId);
				if (forecasts == null || forecasts.size() <= 0) return;
				usedCacheForForecasts = true;

				forecastsBeforeRemoval = forecasts;

				//drop the cached forecasts that lie before the current hour (GMT)
				Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				Calendar forecastTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				forecastTime.setTimeInMillis(forecasts.get(0).getForecastTime().getTimeInMillis());
				// Drops leading entries that lie before the current hour: before now with another GMT
				// hour, or an hour or more ago. The first entry in the current hour or later stays.
				// At 11:20 GMT, a cache starting at 08:00 loses 08, 09 and 10; one starting at
				// yesterday's 11:00 loses the whole of yesterday. A cache that lies wholly in the
				// past is no usable cache either.
				while (forecastTime.get(Calendar.HOUR_OF_DAY) != now.get(Calendar.HOUR_OF_DAY) || now.getTimeInMillis() - forecastTime.getTimeInMillis() >= 60 * 60 * 1000){
					if (forecastTime.before(now)){
						forecasts.remove(0);
						if (forecasts.size() == 0) return;
						forecastTime.setTimeInMillis(forecasts.get(0).getForecastTime().getTimeInMillis());
					}else{
						break;
					}
				}
			}
			else{
				// A successful retry is handled like a first-time success: notification check,
				// cache write, then the update time.
				newForecast = isNewForecast(weatherForecast);
				saveForecastsInCache(forecasts, longTermForecasts, weatherForecast.getForecastLocation(), weatherForecast.getForecastModelRuns(), appWidgetId);
				registerCurrentUpdateTimeAsPreference();
			}
		}
		else{
			// Order matters here. isNewForecast compares against the model run still in the cache,
			// so it must run before saveForecastsInCache overwrites it. The cache stores the
			// forecasts before unit conversion. The update time is recorded only after a fresh fetch
			// (here or in the retries above).
			newForecast = isNewForecast(weatherForecast);
			saveForecastsInCache(forecasts, longTermForecasts, weatherForecast.getForecastLocation(), weatherForecast.getForecastModelRuns(), appWidgetId);
			registerCurrentUpdateTimeAsPreference();
		}

		// The 10-degree check reads the first temperature before convertToNonMetrics, so it
		// compares in Celsius; the feel-like value is also computed before conversion and then
		// converted with the forecasts.
		showCurrentFeelLikeTemperature = settings.getBoolean("FEELLIKE_TEMP" + appWidgetId, false) && forecasts.get(0).getTemperature() <= 10;//only show when needed, below 10 °C

		currentFeelLikeTemperature = WeatherForecastUtil.calculateFeelLikeTemperature(forecasts.get(0));

		// From here on the forecasts, the title and the detail intent use display units.
		convertToNonMetrics(forecasts);


		WindowManager w = ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
		Display d = w.getDefaultDisplay();
		// Stored WINDOW_WIDTH and WINDOW_HEIGHT values, shared by all widgets, override the
		// display size used to size the chart.
		int canvasHeight = d.getHeight();
		int canvasWidth = d.getWidth();
		canvasWidth = settings.getInt("WINDOW_WIDTH", canvasWidth);
		canvasHeight = settings.getInt("WINDOW_HEIGHT", canvasHeight);


		// WIDGETTYPE 0 opens ConfigWidgetActivity; any other value opens ConfigWidgetActivityBig.
		int widgetTypeNr = intent.getIntExtra("WIDGETTYPE", 0);
		Intent configIntent = new Intent(getApplicationContext(),
					widgetTypeNr == 0 ? ConfigWidgetActivity.class : ConfigWidgetActivityBig.class);
		configIntent.putExtra("appWidgetId", appWidgetId);
		Log.d(TAG, "onHandleWork: configIntent = " + widgetTypeNr);
		Intent forecastDetailIntent = new Intent(getApplicationContext(), DetailsActivity.class);
		forecastDetailIntent.putExtra("appWidgetId", appWidgetId);
		// The detail screen receives the forecasts already converted to display units, plus the
		// unit settings and local sun times; missing sun times are only logged.
		forecastDetailIntent.putExtra("forecast", (Serializable) forecasts);
		forecastDetailIntent.putExtra("utcOffset", (int) Math.floor(locationUTCOffset));
		try{
			forecastDetailIntent.putExtra("sunriseHour", getLocalSunHour(forecastLocation.getSunRise()));
			forecastDetailIntent.putExtra("sunsetHour", getLocalSunHour(forecastLocation.getSunSet()));
			forecastDetailIntent.putExtra("sunriseMinute", forecastLocation.getSunRise().get(Calendar.MINUTE));
			forecastDetailIntent.putExtra("sunsetMinute", forecastLocation.getSunSet().get(Calendar.MINUTE));
		} catch(Exception e){
			e.printStackTrace();
		}
		forecastDetailIntent.putExtra("useMM", useMM);
		forecastDetailIntent.putExtra("useMetrics", useMetrics);
		forecastDetailIntent.putExtra("windspeedUnit", windSpeedUnit);
		forecastDetailIntent.putExtra("pressureUnit", pressureUnit);
		forecastDetailIntent.putExtra("theme", theme);
		forecastDetailIntent.putExtra("show24H", showHourIn24HFormat);
		forecastDetailIntent.putExtra("isLongTermWidget", false);
		forecastDetailIntent.putExtra("forecastLocation", locationTitleDescription);


		// A fresh RemoteViews replaces the status texts pushed earlier.
		updateViews = new RemoteViews(
				getApplicationContext().getPackageName(),
				layoutIdWidget);
		// With click zones, toggle and refresh broadcast to the matching widget provider, the
		// config zone opens the config screen, the details zone opens the detail screen or falls
		// back to the config screen, and the chart itself gets a dummy broadcast. Every pending
		// intent uses the widget id as request code, so widgets do not share them, and API 31 and
		// later need an explicit mutability flag.
		if(activateClickZones){
			updateViews.setViewVisibility(R.id.toggle_24h, View.VISIBLE);
			updateViews.setViewVisibility(R.id.refresh_zone, View.VISIBLE);
			updateViews.setViewVisibility(R.id.config_zone, View.VISIBLE);
			updateViews.setViewVisibility(R.id.details_zone, View.VISIBLE);
			Intent toggle = new Intent(getApplicationContext(), this.isBuildBigWidget ? WeatherWidgetProviderTempBig.class : WeatherWidgetProviderTemp.class);
			toggle.setAction("TOGGLE_24H");
			toggle.putExtra("toggleAppWidgetId", appWidgetId);
			toggle.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			PendingIntent togglePendingIntent = null;
			if (Build.VERSION.SDK_INT >= 31) {
				togglePendingIntent = PendingIntent.getBroadcast(getApplicationContext(), appWidgetId, toggle, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			} else {
				togglePendingIntent = PendingIntent.getBroadcast(getApplicationContext(), appWidgetId, toggle, PendingIntent.FLAG_UPDATE_CURRENT);
			}
			if(null != togglePendingIntent)	updateViews.setOnClickPendingIntent(R.id.toggle_24h, togglePendingIntent);
			Intent refresh = new Intent(getApplicationContext(), this.isBuildBigWidget ? WeatherWidgetProviderTempBig.class : WeatherWidgetProviderTemp.class);
			refresh.setAction("REFRESH");
			refresh.putExtra("toggleAppWidgetId", appWidgetId);
			refresh.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


			PendingIntent refreshPendingIntent = null;
			if (Build.VERSION.SDK_INT >= 31) {
				refreshPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), appWidgetId, refresh, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			} else {
				refreshPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), appWidgetId, refresh, PendingIntent.FLAG_UPDATE_CURRENT);

			}

			if(null != refreshPendingIntent) updateViews.setOnClickPendingIntent(R.id.refresh_zone, refreshPendingIntent);

			PendingIntent configPendingIntent = null;
			if (Build.VERSION.SDK_INT >= 31) {
				configPendingIntent = PendingIntent.getActivity(getApplicationContext(), appWidgetId, configIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			} else {
				configPendingIntent = PendingIntent.getActivity(getApplicationContext(), appWidgetId, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			}
			updateViews.setOnClickPendingIntent(R.id.config_zone,  configPendingIntent);
			if(activateForecastDetailClickZone){
				try{
					PendingIntent forecastDetailsPendingIntent = null;
					if (Build.VERSION.SDK_INT >= 31) {
						forecastDetailsPendingIntent = PendingIntent.getActivity(getApplicationContext(), appWidgetId, forecastDetailIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					} else {
						forecastDetailsPendingIntent = PendingIntent.getActivity(getApplicationContext(), appWidgetId, forecastDetailIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					}
					updateViews.setOnClickPendingIntent(R.id.details_zone, forecastDetailsPendingIntent);
				}catch (IllegalArgumentException iae){
					Log.e(TAG, "Catching IAE while trying to register the forecast-detail intent");
					iae.printStackTrace();
				}
			}
			else{
				updateViews.setOnClickPendingIntent(R.id.details_zone, configPendingIntent);
			}
			//dummy receiver for clicks on the meteogram itself
			Intent meteogram = new Intent(getApplicationContext(), this.isBuildBigWidget ? WeatherWidgetProviderTempBig.class : WeatherWidgetProviderTemp.class);
			meteogram.setAction("meteogram_dummy");

			PendingIntent meteogramPendingIntent = null;
			if (Build.VERSION.SDK_INT >= 31) {
				meteogramPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), appWidgetId, meteogram, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			} else {
				meteogramPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), appWidgetId, meteogram, PendingIntent.FLAG_UPDATE_CURRENT);
			}
			updateViews.setOnClickPendingIntent(R.id.widget_chart, meteogramPendingIntent);
		}
		else{
			// Without click zones the whole chart opens the config screen and the four zones are
			// hidden.
			PendingIntent configPendingIntent = null;
			if (Build.VERSION.SDK_INT >= 31) {
				configPendingIntent = PendingIntent.getActivity(getApplicationContext(), appWidgetId, configIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			} else {
				configPendingIntent = PendingIntent.getActivity(getApplicationContext(), appWidgetId, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			}
			updateViews.setOnClickPendingIntent(R.id.widget_chart,  configPendingIntent);
			updateViews.setViewVisibility(R.id.toggle_24h, View.GONE);
			updateViews.setViewVisibility(R.id.refresh_zone, View.GONE);
			updateViews.setViewVisibility(R.id.config_zone, View.GONE);
			updateViews.setViewVisibility(R.id.details_zone, View.GONE);
		}
		// A ChartBuilderException is only logged, and the widget is still pushed, without a new
		// chart image.
		try{
			Bitmap  widgetChartBitmap = getChartAsBitmap(
					getApplicationContext(),
					canvasWidth,
					canvasHeight,
					weatherIconsVisibility,
					isShowPressure,
					isShowWindDirection,
					isShowWindSPeed,
					isShowCLouds,
					isShowNight,
					isShowDay,
					isShowWindVane,
					isShowHumidity,
					isHideCloudinessDuringNight
		);
			updateViews.setImageViewBitmap(R.id.chartImageView, widgetChartBitmap);
		} catch(InsufficientForecastsException e){
			//when the forecasts are not sufficient to fill a plot, re-order an update.
			Log.d(TAG, "onHandleIntent: InsufficientForecastsException");
			Log.d(TAG, "onHandleIntent: forecasts.size() " + forecasts.size());
			for (int i = 0; i < forecasts.size(); i++){
				Log.d(TAG, "onHandleIntent: " + i + " " + forecasts.get(i).getTemperature() + " " + forecasts.get(i).getForecastTime().get(Calendar.HOUR_OF_DAY));
			}
			// An insufficient list triggers one forced refetch: when this run was already due or
			// forced it gives up, otherwise it reruns itself with IGNORE_UPDATE_INTERVAL set, so
			// the nested run cannot recurse again.
			if (isUpdateRequired || intent.getBooleanExtra("IGNORE_UPDATE_INTERVAL", false)){
				return;
			}
			intent.putExtra("IGNORE_UPDATE_INTERVAL", true);
			this.onHandleWork(intent);
			// The nested run has drawn and pushed the widget; going on would shift its times again.
			return;
		} catch(ChartBuilderException e){
			Log.d(TAG, "onHandleIntent: ChartBuilderException - something went wrong while building the chart canvas");
		}
		if (!expandMeteogram){
			if (showLocation){
				updateViews.setTextViewText(R.id.chartImageTitleTextView, locationTitleDescription);
			}
			else{
				updateViews.setTextViewText(R.id.chartImageTitleTextView, "");
			}
			updateViews.setTextColor(R.id.chartImageTitleTextView, textColor);
			updateViews.setTextColor(R.id.chartImageTitleLocationTextView, textColor);
			updateViews.setTextColor(R.id.viewType, textColor);
			//mark forecasts coming from the cache
			String cacheSuffix = usedCacheForForecasts ? " -" : "";
			// Altitude comes from the first forecast in metres; the cache marker " -" is appended
			// either way.
			if (isShowAltitude){
				updateViews.setTextViewText(R.id.chartImageTitleLocationTextView, " (" + forecasts.get(0).getAltitude() + "m)" + cacheSuffix);
			}
			else{
				updateViews.setTextViewText(R.id.chartImageTitleLocationTextView, "" + cacheSuffix);
			}
			updateViews.setInt(R.id.widgetTitle, "setBackgroundColor", headingColor);
			// The moon icon depends on the phase for the current date and on the hemisphere,
			// southern when the latitude is below 0.
			if (isShowMoonPhase){
				updateViews.setViewVisibility(R.id.moonPhaseIcon, View.VISIBLE);
				updateViews.setImageViewResource(R.id.moonPhaseIcon,
						MoonPhaseIconMapper.getMoonPhaseIcon(MoonPhase.phase(MoonPhase.calendarToJD(Calendar.getInstance())),
								isActiveMode ? extras.getDouble("currentLatitude") < 0.0 : latitude < 0.0f));
			}
			else{
				updateViews.setViewVisibility(R.id.moonPhaseIcon, View.GONE);
			}
			// The UV badge shows the index as a whole number on a matching drawable; when neither
			// a fetch nor the cache gives a value it shows N/A on the first drawable.
			if (isShowUVIndex){
				updateViews.setViewVisibility(R.id.uvIndexTextView, View.VISIBLE);
				try {
					double currentUVIndex = getCurrentUVIndex(latitude, longitude,
							isUpdateRequired,
							intent.getBooleanExtra("IGNORE_UPDATE_INTERVAL", false)
					);
					updateViews.setInt(R.id.uvIndexTextView, "setBackgroundResource",  getDrawableByUVIndex(currentUVIndex));
					updateViews.setTextViewText(R.id.uvIndexTextView, "" + (int)currentUVIndex);
				} catch (WeatherServiceOfflineException e) {
					e.printStackTrace();
					updateViews.setInt(R.id.uvIndexTextView, "setBackgroundResource",  R.drawable.uv_index_rounded_corner_value_1);
					updateViews.setTextViewText(R.id.uvIndexTextView, "N/A");
				}
			}
			else{
				updateViews.setViewVisibility(R.id.uvIndexTextView, View.GONE);
			}
			if (isShowSunTitle && forecastLocation != null && forecastLocation.getSunRise() != null){
				updateViews.setViewVisibility(R.id.sunriseTitle, View.VISIBLE);
				int sunriseHour = getLocalSunHour(forecastLocation.getSunRise());
				int sunsetHour = getLocalSunHour(forecastLocation.getSunSet());
				// In 12-hour mode hours up to 12 get "am" and later ones "pm", and 12 is
				// subtracted from hours of 12 and above: 18:05 shows 06:05pm and 07:10 shows
				// 07:10am.
				String sunriseSuffix = (!showHourIn24HFormat && sunriseHour <= 12) ? "am" : !showHourIn24HFormat ? "pm" : "";
				String sunsetSuffix = (!showHourIn24HFormat && sunsetHour <= 12) ? "am" : !showHourIn24HFormat ? "pm" : "";
				String tempStringrepresentation = "(" + decimalHourformat.format(!showHourIn24HFormat && sunriseHour >= 12 ? sunriseHour - 12 : sunriseHour) + ":" + decimalHourformat.format(forecastLocation.getSunRise().get(Calendar.MINUTE)) + sunriseSuffix + "-" + decimalHourformat.format(!showHourIn24HFormat && sunsetHour >= 12 ? sunsetHour - 12 : sunsetHour) + ":" + decimalHourformat.format(forecastLocation.getSunSet().get(Calendar.MINUTE)) + sunsetSuffix + ")";
				updateViews.setTextViewText(R.id.sunriseTitle, tempStringrepresentation);
				updateViews.setTextColor(R.id.sunriseTitle, textColor);
			}
			else{
				updateViews.setViewVisibility(R.id.sunriseTitle, View.GONE);
			}
		}
		// Background drawing is retried once after an OutOfMemoryError; a second one ends the work
		// without pushing the widget.
		try {
			setupWidgetColors(updateViews, canvasWidth, isShowBorder);
		} catch (OutOfMemoryError e){
			Log.e(TAG, "Catching a OutOfMemoryError while handling 'setupWidgetColors'. Retrying");
			try{
				setupWidgetColors(updateViews, canvasWidth, isShowBorder);
			} catch (OutOfMemoryError e2){
				Log.e(TAG, "Catching OutOfMemoryError, once again, while handling 'setupWidgetColors'. Returning now.");
				return;
			}
		}
		//when layout not big and title bar showing should be updated
		if (!expandMeteogram){
			// The model-run title is set only when at least one model run exists.
			if (forecastModelRuns != null && forecastModelRuns.size() != 0){
				setupWidgetTitle(
						updateViews,
						numberOfPrecip,
						forecastModelRuns,
						showModelRun,
						showTime
				);
			}
		}

		refreshWidget();
		// The notification id is the widget id plus 1111, so each widget keeps one notification
		// that a later new forecast replaces; the channel is created on Android 8.0 and later,
		// where notifications require one.
		if (newForecast){
			NotificationManager notiMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			int notificationNumber = appWidgetId + 1111;
			String notificationChannelId = "channel-meteogramwidget-01";
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationChannel notificationChannel = new NotificationChannel(notificationChannelId, "meteogramwidget", NotificationManager.IMPORTANCE_DEFAULT);
				notiMgr.createNotificationChannel(notificationChannel);
			}
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this, notificationChannelId)
					.setSmallIcon(R.drawable.raindrop2_donate)
					.setContentTitle(getString(R.string.notification_new) + " " + locationTitleDescription)
					.setContentText(getNewForecastNotificationText());
			notiMgr.notify(notificationNumber, builder.build());
		}
	}

	/**
	 * Connects a billing client and, on a successful setup (response code 0), queries
	 * subscriptions. If any purchase's JSON contains the product id string, BOUGHT_FORECASTIO is
	 * set true, otherwise false; a failed setup or query leaves the flag as it was.
	 */
	private void setupInAppBilling(){
		final BillingClient billingClient =
				BillingClient.newBuilder(this)
						.enablePendingPurchases()
						.setListener(this)
						.build();
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				Log.d(TAG, "onBillingSetupFinished: ");
				int responseCode = billingResult.getResponseCode();
				if (responseCode != 0){
					return;
				}
				QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType("subs").build();
				billingClient.queryPurchasesAsync(
						params,
						new PurchasesResponseListener() {
							@Override
							public void onQueryPurchasesResponse(BillingResult billingResult, List < Purchase > list) {
								if (billingResult.getResponseCode() != 0){
									Log.d(TAG, "onBillingSetupFinished: queried purchases, but no OK response code.");
									return;
								}
								Log.d(TAG, "onBillingSetupFinished: checking purchased items");
								for (int q = 0; q < list.size(); q++){
									Purchase currPur = list.get(q);
									String jsonString = currPur.getOriginalJson();
									if (jsonString.contains("weather_provider_forecastio_sub_months3".toLowerCase())){
										Log.d(TAG, "onBillingSetupFinished: found purchase");
										SharedPreferences.Editor prefsEditor = androidx.preference.PreferenceManager.getDefaultSharedPreferences(UpdateChartServiceBase.this).edit();
										prefsEditor.putBoolean("BOUGHT_FORECASTIO", true);
										prefsEditor.apply();
										return;
									}
								}
								Log.d(TAG, "onBillingSetupFinished: no purchases found...");
								SharedPreferences.Editor prefsEditor = androidx.preference.PreferenceManager.getDefaultSharedPreferences(UpdateChartServiceBase.this).edit();
								prefsEditor.putBoolean("BOUGHT_FORECASTIO", false);
								prefsEditor.apply();
							}
						}
				);
			}
			@Override
			public void onBillingServiceDisconnected() {

			}
		});

	}

	/**
	 * Pushes the current updateViews to the widget; onHandleWork calls it once, after all views
	 * are set.
	 */
	protected void refreshWidget(){
		AppWidgetManager.getInstance(
				getApplicationContext()).updateAppWidget(
				appWidgetId,
				updateViews);
	}

	/**
	 * Purchase updates are not handled; only the query in setupInAppBilling changes the purchase
	 * flag.
	 */
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

	}

	/**
	 * Shifts forecast and long-term times in place by the whole-hour offset, the reverse of
	 * expressForecastsInUTC; calling it twice shifts twice.
	 */
	protected void modifyForecastTimeToLocalTime(){
		for (int i = 0; i < forecasts.size(); i++){
			forecasts.get(i).getForecastTime().add(Calendar.HOUR, (int) locationUTCOffset);
		}
		if (longTermForecasts != null){
			for (int i = 0; i < longTermForecasts.size(); i++){
				longTermForecasts.get(i).getCal().add(Calendar.HOUR, (int) locationUTCOffset);
			}
		}
	}
}
