/*
 * Exercises the update rules both through WidgetHost and by running UpdateChartServiceBase
 * directly on the test thread. Tests seed per-widget preferences, run work or updates, and then
 * read the drawn views, the serialised cache files in the app's cache directory, the posted
 * notifications and the service's own forecast list. The cache files are read and written with
 * Java serialisation, so a test can shorten or age the stored forecasts or model run to steer the
 * next update. NamingGeocoder shadows the platform Geocoder for the whole class. Its static record
 * of the last position asked is reset before each test, and any subscription is cancelled after
 * each test.
 */
package be.allavik.rainwidget_lib.services;

import static be.allavik.rainwidget_lib.services.WidgetChartsTest.assertChartDrawn;
import static be.allavik.rainwidget_lib.services.WidgetChartsTest.place;
import static be.allavik.rainwidget_lib.services.WidgetChartsTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;

import be.allavik.rainwidget_lib.R;
import be.allavik.rainwidget_lib.WeatherWidgetProviderTemp;
import be.allavik.rainwidget_lib.WeatherWidgetProviderTempBig;
import be.allavik.rainwidget_lib.start.WidgetHost;
import be.allavik.rainwidget_lib.start.WorkRecordingJobScheduler;
import be.allavik.weather.business.util.WeatherForecastUtil;
import be.allavik.weather.business.yr.LongTermForecast;
import be.allavik.weather.business.yr.WeatherForecastModelRun;
import be.allavik.weather.business.yr.WeatherForecastYR;

import com.android.billingclient.api.PaidAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The rules the widget updates rest on: update interval and forced retry, the cache when the web
 * APIs are down, the new-forecast notification, the current location, units and the title extras.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = WidgetHost.DEVICE, shadows = {WorkRecordingJobScheduler.class, WidgetUpdateRulesTest.NamingGeocoder.class})
public class WidgetUpdateRulesTest {
    private WidgetHost host;

    /** The device's geocoder: it names every position Namur and keeps the position it was asked. */
    @Implements(Geocoder.class)
    public static class NamingGeocoder {
        /**
         * Static because Robolectric creates the shadow instances itself, so a test cannot hold
         * one. It stays null until the first lookup.
         */
        static double[] asked;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Records the position before answering, so a test can check which fix was geocoded.
            asked = new double[] {latitude, longitude};
            Address address = new Address(Locale.getDefault());
            // Only the locality is set, so any place name the widget shows must come from it.
            address.setLocality("Namur");
            return Collections.singletonList(address);
        }
    }

    @Before
    public void startHost() throws Exception {
        host = new WidgetHost();
        // Reset so that a position recorded in an earlier test cannot satisfy the current-location
        // check.
        NamingGeocoder.asked = null;
    }

    @After
    public void stopHost() {
        host.stop();
        PaidAccount.cancel();
    }

    private File cacheFile(String name, int id) {
        // A cache file's name is a prefix followed by the widget id, for example cache_7 for
        // widget 7.
        return new File(host.app.getCacheDir(), name + id);
    }

    @SuppressWarnings("unchecked")
    private <T> T readCache(String name, int id) throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(cacheFile(name, id)))) {
            // An unchecked cast to the caller's type, so a wrong type only fails where the value
            // is used.
            return (T) in.readObject();
        }
    }

    private void writeCache(String name, int id, Object value) throws Exception {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(cacheFile(name, id)))) {
            // Overwrites the whole file, so the next update reads exactly this value.
            out.writeObject(value);
        }
    }

    /** One update run on this thread, to look into the service afterwards. */
    private UpdateChartServiceBase runService(int id) {
        // Builds and creates the service directly, not through the scheduler, so the test keeps
        // the instance and can read its fields afterwards.
        UpdateChartServiceBase service = Robolectric.buildService(UpdateChartServiceBase.class).create().get();
        // Calls onHandleWork on this thread, with the widget id in the appWidgetId extra.
        service.onHandleWork(new Intent().putExtra("appWidgetId", id));
        // Runs the tasks the update posted to the main looper, so the views are final before the
        // test reads them.
        ShadowLooper.idleMainLooper();
        return service;
    }

    /** The title the service draws inside the chart. */
    private static String chartTitle(UpdateChartServiceBase service) throws Exception {
        // The method is looked up by name and opened with setAccessible, so renaming getChartTitle
        // or changing its parameters breaks these tests only at run time.
        Method getChartTitle = UpdateChartServiceBase.class.getDeclaredMethod("getChartTitle");
        getChartTitle.setAccessible(true);
        return (String) getChartTitle.invoke(service);
    }

    private String cacheMark(int id) {
        // In these tests the location line reads "" after a fetch and " -" when drawn from the
        // cache. It shows the altitude when one is set.
        return text(host, id, R.id.chartImageTitleLocationTextView);
    }

    @Test
    public void updateIntervalDecidesBetweenFetchAndCache() throws Exception {
        int id = host.addWidget(WeatherWidgetProviderTemp.class);
        // An update interval of 3 hours for this widget. It is compared with the time stored under
        // UPDATETIME followed by the id.
        host.settings().edit().putInt("UPDATEINTERVAL" + id, 3).commit();
        host.runEnqueuedWork();
        assertEquals("the first update fetches", "", cacheMark(id));

        // Backdates the last update by 2 hours. Since 2 < 3, the update must use the cache.
        host.settings().edit().putLong("UPDATETIME" + id, System.currentTimeMillis() - 2 * 3600000L).commit();
        host.update(id);
        assertEquals("2 of 3 hours: the cache", " -", cacheMark(id));

        long fourHoursAgo = System.currentTimeMillis() - 4 * 3600000L;
        // Backdates by 4 hours. Since 4 > 3, the update fetches and is expected to move UPDATETIME
        // past this value.
        host.settings().edit().putLong("UPDATETIME" + id, fourHoursAgo).commit();
        host.update(id);
        assertEquals("4 of 3 hours: a fetch", "", cacheMark(id));
        assertTrue(host.settings().getLong("UPDATETIME" + id, 0) > fourHoursAgo);
    }

    @Test
    public void aCacheTooShortForTheChartIsReplacedByAForcedFetch() throws Exception {
        int id = host.addWidget(WeatherWidgetProviderTempBig.class);
        place(host, id, "Sydney (Australia)", -33.8688f, 151.2093f);
        // SHOWMODEL adds the model-run time to the texts, so the final comparison also covers that
        // time.
        host.settings().edit().putInt("UPDATEINTERVAL" + id, 3).putBoolean("SHOWMODEL" + id, true).commit();
        host.runEnqueuedWork();
        // A snapshot of every text after the fetch, to compare with the forced re-fetch.
        List<String> fetched = host.texts(id);
        List<WeatherForecastYR> cached = readCache("cache_", id);
        // Keeps only the first 3 forecasts, too few for the big chart, so the next update must
        // fetch even though the 3-hour interval has not passed.
        writeCache("cache_", id, new ArrayList<>(cached.subList(0, 3)));

        host.update(id);

        assertChartDrawn(host, id);
        assertEquals("fetched with IGNORE_UPDATE_INTERVAL", "", cacheMark(id));
        // The cache has its full fetched length again, so the forced fetch replaced the shortened
        // list.
        assertEquals(cached.size(), ((List<?>) readCache("cache_", id)).size());
        assertEquals("model-run time and days shifted once (UTC+10/11)", fetched, host.texts(id));
    }

    @Test
    public void openWeatherMapDownFallsBackToTheCache() throws Exception {
        int id = host.addWidget(WeatherWidgetProviderTemp.class);
        place(host, id, "Denver (United States)", 39.7392f, -104.9903f);
        host.settings().edit().putInt("DATASOURCE" + id, 2).commit();
        host.runEnqueuedWork();

        // With the web APIs stopped every fetch fails, so the update must draw from the cache the
        // first run wrote.
        host.stopWebApis();
        host.update(id);

        assertChartDrawn(host, id);
        assertEquals("Denver (United States)", text(host, id, R.id.chartImageTitleTextView));
        // The cache mark confirms that the chart came from the cache rather than from a fetch.
        assertEquals(" -", cacheMark(id));
    }

    @Test
    public void aNewModelRunIsNotified() throws Exception {
        int id = host.addWidget(WeatherWidgetProviderTemp.class);
        host.settings().edit().putBoolean("NOTIFYNEW" + id, true).commit();
        host.runEnqueuedWork();
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under the widget id plus 1111. The first run has no stored
        // model run to compare with, so nothing is posted.
        assertNull("no earlier run to compare with", shadowOf(notifications).getNotification(id + 1111));

        Calendar yesterday = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        // Seeds the stored model run with a time one day back, so the fetched run is newer and the
        // update must notify.
        writeCache("cacheforecastmodel_", id, new ArrayList<>(Collections.singletonList(new WeatherForecastModelRun("met", yesterday))));
        host.update(id);

        Notification notification = shadowOf(notifications).getNotification(id + 1111);
        assertEquals("New forecast for Brussels (Belgium)", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(notification.extras.getString(Notification.EXTRA_TEXT),
                notification.extras.getString(Notification.EXTRA_TEXT).matches("Tn: -?[\\d.]+°, Tx: -?[\\d.]+°, Precipitation: \\d+ mm"));
    }

    @Test
    public void currentLocationIsTheDevicesFixNamedByTheGeocoder() throws Exception {
        int id = host.addWidget(WeatherWidgetProviderTemp.class);
        host.settings().edit().putBoolean("USECURRENTLOC" + id, true).commit();
        host.runEnqueuedWork();
        // Without the location permissions, the update keeps the stored place instead of a fix.
        assertEquals("no fix yet: the stored place", "Brussels (Belgium)", text(host, id, R.id.chartImageTitleTextView));

        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(50.4669);
        fix.setLongitude(4.8675);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Enables GPS and sets this fix as its last known location, which the update is expected
        // to read.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        host.update(id);

        // The geocoder was asked for exactly the fix's coordinates, within 1e-6 degrees.
        assertArrayEquals(new double[] {50.4669, 4.8675}, NamingGeocoder.asked, 1e-6);
        // The geocoded locality plus " *" becomes the chart title and is also stored as the
        // widget's title.
        assertEquals("Namur *", text(host, id, R.id.chartImageTitleTextView));
        assertEquals("Namur *", host.settings().getString("LOCTITLEDESCR" + id, ""));
        // For a current location, the stored TZ is the device zone's offset in whole hours.
        // getOffset in ms / 3600000 is integer division, so 7200000 gives 2, and a half-hour zone
        // drops its half hour.
        assertEquals(Math.round(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000), host.settings().getFloat("TZ" + id, -99), 0);
        assertChartDrawn(host, id);
    }

    @Test
    public void imperialUnitsReachTheChartAndItsTitle() throws Exception {
        int id = host.addWidget(WeatherWidgetProviderTemp.class);
        // USE_METR and UNITMM set to false switch temperature and precipitation to imperial units.
        // WINDSPEEDUNIT 3 and PRESSUREUNIT 1 give the km/h and inHg that the title shows.
        host.settings().edit().putBoolean("USE_METR" + id, false).putBoolean("UNITMM" + id, false).putInt("WINDSPEEDUNIT" + id, 3)
                .putInt("PRESSUREUNIT" + id, 1).putBoolean("TITLE_TEMPERATURE" + id, true).putBoolean("TITLE_PRESSURE" + id, true)
                .putBoolean("TITLE_WIND" + id, true).commit();

        UpdateChartServiceBase service = runService(id);

        // The cache keeps the source's metric values while service.forecasts holds the converted
        // ones, so each assertion below checks one conversion.
        WeatherForecastYR metric = ((List<WeatherForecastYR>) readCache("cache_", id)).get(0);
        WeatherForecastYR shown = service.forecasts.get(0);
        // Celsius to Fahrenheit, for example 10 * 1.8 + 32 = 50.
        assertEquals(metric.getTemperature() * 1.8 + 32, shown.getTemperature(), 1e-9);
        // Millimetres to inches with the factor 0.0394, for example 2 mm gives 0.0788.
        assertEquals(metric.getPrecipMax() * 0.0394, shown.getPrecipMax(), 1e-9);
        // The cached speed times 3.6 gives the km/h shown, within 0.01.
        assertEquals(metric.getWindSpeed() * 3.6, shown.getWindSpeed(), 0.01);
        // Pressure divided by 33.86 gives inHg, for example 1013 / 33.86 ≈ 29.92.
        assertEquals(metric.getPressure() / 33.86, shown.getPressure(), 1e-9);
        String title = chartTitle(service);
        // The title starts with the rounded temperature and the pressure rounded to two decimals,
        // for example 29.9187 becomes "29.92 inHg".
        assertTrue(title, title.startsWith(Math.round(shown.getTemperature()) + "° " + Math.round(shown.getPressure() * 100.0) / 100.0 + " inHg "));
        // Wind in km/h, then a bar and the precipitation: "-", one value, or a range in inches.
        assertTrue(title, title.matches(".* [\\d.]+ km/h \\| (-|[\\d.]+(-[\\d.]+)? in)"));
        assertChartDrawn(host, id);

        int beaufort = host.addWidget(WeatherWidgetProviderTemp.class);
        // A second widget with WINDSPEEDUNIT 4 and precipitation off. Its title is only direction
        // letters and a Beaufort number, for example "NW 3.0 Bft".
        host.settings().edit().putInt("WINDSPEEDUNIT" + beaufort, 4).putBoolean("TITLE_WIND" + beaufort, true)
                .putBoolean("TITLE_PRECIPITATION" + beaufort, false).commit();
        assertTrue(chartTitle(runService(beaufort)).matches("[NESW]+ \\d+\\.0 Bft"));
    }

    /** The precipitation sum of the big widget's first two days, as shown in the given unit. */
    private double shownPrecipitationOfTwoDays(int id, String unit) {
        double sum = 0;
        for (int viewId : new int[] {R.id.forecastPrecipDay1, R.id.forecastPrecipDay2}) {
            assertTrue(text(host, id, viewId), text(host, id, viewId).endsWith(unit));
            // Strips the unit and turns a comma decimal separator into a point before parsing.
            sum += Double.parseDouble(text(host, id, viewId).replace(unit, "").replace(',', '.'));
        }
        return sum;
    }

    @Test
    public void weatherKitDaysUnderTheBigChartFollowTheUnits() throws Exception {
        PaidAccount.subscribe("weather_provider_forecastio_sub_months3");
        int id = host.addWidget(WeatherWidgetProviderTempBig.class);
        host.runEnqueuedWork();
        // The place and source are set after the first work, so the next update fetches source 1
        // for Boston.
        place(host, id, "Boston (United States)", 42.3584f, -71.0598f);
        host.settings().edit().putInt("DATASOURCE" + id, 1).putBoolean("USE_METR" + id, false).putBoolean("UNITMM" + id, false).commit();
        host.update(id);

        // the cache keeps the source's units: hours in mm, days in °C
        List<WeatherForecastYR> hours = readCache("cache_", id);
        List<LongTermForecast> days = readCache("cachelongterm_", id);
        double rain = 0;
        for (WeatherForecastYR hour : hours) {
            long time = hour.getForecastTime().getTimeInMillis();
            // Sums the hourly precipitation from the start of days.get(1) up to, but not
            // including, the start of days.get(3), which covers the two days shown first under the
            // chart.
            if (time >= days.get(1).getCal().getTimeInMillis() && time < days.get(3).getCal().getTimeInMillis()) {
                rain += hour.getPrecip();
            }
        }
        // Splits text such as "30° | 45°" into "30" and "45". The trailing "°" match leaves an
        // empty last element, which split drops.
        String[] temperatures = text(host, id, R.id.forecastTemperatureDay1).split("° \\| |°");
        // The shown minimum in °F, within 0.5 to allow for rounding to whole degrees.
        assertEquals(days.get(1).getMinTemperature() * 1.8 + 32, Double.parseDouble(temperatures[0]), 0.5);
        assertEquals(days.get(1).getMaxTemperature() * 1.8 + 32, Double.parseDouble(temperatures[1]), 0.5);
        // rain / 25.4 converts mm to inches. The 0.12 tolerance allows for the two shown days each
        // being rounded.
        assertEquals(rain / 25.4, shownPrecipitationOfTwoDays(id, " in"), 0.12);

        // the next run draws the days from the cache
        host.settings().edit().putBoolean("USE_METR" + id, true).putBoolean("UNITMM" + id, true).commit();
        host.update(id);
        temperatures = text(host, id, R.id.forecastTemperatureDay1).split("° \\| |°");
        assertEquals(days.get(1).getMaxTemperature(), Double.parseDouble(temperatures[1]), 0.5);
        // Back in millimetres, the sum of the two shown days must match the hourly rain within 0.4
        // mm.
        assertEquals(rain, shownPrecipitationOfTwoDays(id, " mm"), 0.4);
    }

    @Test
    public void titleBarAndChartTitleShowTheChosenExtras() throws Exception {
        int id = host.addWidget(WeatherWidgetProviderTemp.class);
        // 3000 m up the air is below 10 °C all year, when the feels-like temperature is shown
        host.settings().edit().putBoolean("DEFAULT_LOC_ALT" + id, false).putInt("LOC_ALT" + id, 3000)
                .putBoolean("TITLE_UVINDEX" + id, true).putBoolean("TITLE_MOON_PHASE" + id, true).putBoolean("SUN_TITLE" + id, true)
                .putBoolean("SHOWMODEL" + id, true).putBoolean("LOCATION_ALT" + id, true)
                .putBoolean("TITLE_TEMPERATURE" + id, true).putBoolean("FEELLIKE_TEMP" + id, true).commit();

        UpdateChartServiceBase service = runService(id);

        // With an altitude set and LOCATION_ALT on, the location line shows the altitude in metres
        // after a fetch.
        assertEquals(" (3000m)", cacheMark(id));
        // SHOWMODEL puts an update time before the period label, in the form "Update dd/dd dd:dd |
        // 24h".
        assertTrue(text(host, id, R.id.viewType), text(host, id, R.id.viewType).matches("Update \\d\\d/\\d\\d \\d\\d:\\d\\d \\| 24h"));
        // Sunrise and sunset as two times in parentheses, for example "(06:12-21:40)".
        assertTrue(text(host, id, R.id.sunriseTitle).matches("\\(\\d\\d:\\d\\d-\\d\\d:\\d\\d\\)"));
        assertTrue(text(host, id, R.id.uvIndexTextView).matches("\\d+"));
        assertEquals(View.VISIBLE, host.view(id, R.id.moonPhaseIcon).getVisibility());
        assertTrue(((ImageView) host.view(id, R.id.moonPhaseIcon)).getDrawable() != null);
        // The feels-like value is computed from the first forecast and rounded to one decimal. The
        // title is expected to print it in brackets after the temperature.
        double feelsLike = Math.round(WeatherForecastUtil.calculateFeelLikeTemperature(service.forecasts.get(0)) * 10.0) / 10.0;
        assertTrue(chartTitle(service), chartTitle(service).contains("° [" + feelsLike + "] "));
    }
}
