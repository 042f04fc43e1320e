/*
 * Drives each widget kind end to end through WidgetHost. A test adds a widget, stores its place
 * and options in the host's shared preferences under keys that end in the widget id, and runs the
 * enqueued work or an update. It then inspects the views the widget shows. assertChartDrawn counts
 * chart pixels in the two temperature-line colours. detailsForecasts taps the details zone and
 * reads the forecast list handed to the details screen, and stepHours measures the spacing of that
 * list. The other widget tests import these static helpers. Any subscription is cancelled after
 * each test, so no paid state carries over.
 */
package be.allavik.rainwidget_lib.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import be.allavik.rainwidget_lib.R;
import be.allavik.rainwidget_lib.WeatherWidgetProviderTemp;
import be.allavik.rainwidget_lib.WeatherWidgetProviderTempBig;
import be.allavik.rainwidget_lib.WeatherWidgetProviderTempLongTerm;
import be.allavik.rainwidget_lib.start.WidgetHost;
import be.allavik.rainwidget_lib.start.WorkRecordingJobScheduler;
import be.allavik.weather.business.yr.WeatherForecastYR;

import com.android.billingclient.api.PaidAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * The widgets' main job: each kind draws its chart for a place from the stand-in web APIs, through
 * its provider, its update service and the chart stand-in; the paid source stays behind its
 * subscription.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = WidgetHost.DEVICE, shadows = WorkRecordingJobScheduler.class)
public class WidgetChartsTest {
    /**
     * The two colours of the temperature line. assertChartDrawn compares each pixel with them
     * after forcing full alpha.
     */
    static final int TEMPERATURE_RED = Color.rgb(230, 55, 41);
    static final int TEMPERATURE_BLUE = Color.rgb(33, 113, 246);
    private WidgetHost host;

    @Before
    public void startHost() throws Exception {
        host = new WidgetHost();
    }

    @After
    public void stopHost() {
        host.stop();
        // Cancels any subscription a test made, so the next test starts unpaid.
        PaidAccount.cancel();
    }

    /** A configured widget for a place; the settings screens store the place like this. */
    static void place(WidgetHost host, int id, String title, float latitude, float longitude) {
        // Each key is a setting name followed by the widget id, for example LAT7 for widget 7.
        // commit() writes synchronously, so the next update reads these values.
        host.settings().edit().putString("LOC" + id, title).putString("LOCTITLEDESCR" + id, title)
                .putFloat("LAT" + id, latitude).putFloat("LON" + id, longitude).commit();
    }

    static void placeInOslo(WidgetHost host, int id) {
        place(host, id, "Oslo (Norway)", 59.9127f, 10.7461f);
    }

    static void tapZonesOn(WidgetHost host, int id) throws Exception {
        // Turns on both the general click zones and the details zone, then updates once so the
        // views reflect them.
        host.settings().edit().putBoolean("ACTIVATECLICKZONES" + id, true).putBoolean("ACTIVATEFORECASTDETAILCLICKZONE" + id, true).commit();
        host.update(id);
    }

    /** The forecasts that the details zone hands to the details screen. */
    @SuppressWarnings("unchecked")
    static List<WeatherForecastYR> detailsForecasts(WidgetHost host, int id) {
        // Taps first, then reads the activity the tap started. The cast assumes the "forecast"
        // extra is a serialised List.
        host.tap(id, R.id.details_zone);
        return (List<WeatherForecastYR>) host.startedActivity().getSerializableExtra("forecast");
    }

    static long stepHours(List<WeatherForecastYR> forecasts, int index) {
        // Whole hours between the forecasts at index and index + 1. For example, 12:00 to 15:00 is
        // 10800000 ms / 3600000 = 3. Integer division drops any partial hour, and index + 1 must
        // be inside the list.
        return (forecasts.get(index + 1).getForecastTime().getTimeInMillis() - forecasts.get(index).getForecastTime().getTimeInMillis()) / 3600000;
    }

    static String text(WidgetHost host, int id, int viewId) {
        return ((TextView) host.view(id, viewId)).getText().toString();
    }

    /** The chart bitmap holds the temperature line, in one of its two colours. */
    static void assertChartDrawn(WidgetHost host, int id) {
        // Unwraps ImageView to BitmapDrawable to Bitmap. It throws ClassCastException if the view
        // holds another kind of drawable.
        Bitmap chart = ((BitmapDrawable) ((ImageView) host.view(id, R.id.chartImageView)).getDrawable()).getBitmap();
        // On this host's device configuration, the chart is expected to be 720 pixels wide.
        assertEquals(720, chart.getWidth());
        int linePixels = 0;
        for (int x = 0; x < chart.getWidth(); x++) {
            for (int y = 0; y < chart.getHeight(); y++) {
                // ORing in 0xFF000000 forces full alpha, so only the pixel's RGB is compared with
                // the line colours.
                int pixel = chart.getPixel(x, y) | 0xFF000000;
                if (pixel == TEMPERATURE_RED || pixel == TEMPERATURE_BLUE) {
                    linePixels++;
                }
            }
        }
        // Requiring more than 200 matching pixels rules out a chart with just a few stray pixels
        // in those colours.
        assertTrue("temperature line pixels: " + linePixels, linePixels > 200);
    }

    @Test
    public void standardWidgetDrawsTheMetNoChartOfItsPlace() throws Exception {
        int id = host.addWidget(WeatherWidgetProviderTemp.class);
        placeInOslo(host, id);
        // The work enqueued when the widget was added runs only now, after Oslo was stored, so the
        // update draws Oslo.
        host.runEnqueuedWork();

        assertChartDrawn(host, id);
        assertEquals("Oslo (Norway)", text(host, id, R.id.chartImageTitleTextView));
        assertEquals("24h", text(host, id, R.id.viewType));
        // The update stores the place's zone id under TIMEZONE_ID followed by the widget id.
        assertEquals("Europe/Oslo", host.settings().getString("TIMEZONE_ID" + id, ""));
        tapZonesOn(host, id);
        // With the default source, the details list is hourly at its start.
        assertEquals(1, stepHours(detailsForecasts(host, id), 0));
    }

    @Test
    public void standardWidgetDrawsFromOpenWeatherMapAndFromNoaa() throws Exception {
        // Data sources 2 and 3. Each iteration adds a new widget, so the two runs use different
        // ids.
        for (int source : new int[] {2, 3}) {
            int id = host.addWidget(WeatherWidgetProviderTemp.class);
            place(host, id, "Denver (United States)", 39.7392f, -104.9903f);
            host.settings().edit().putInt("DATASOURCE" + id, source).commit();
            // tapZonesOn already runs an update, so no separate runEnqueuedWork is needed here.
            tapZonesOn(host, id);

            assertChartDrawn(host, id);
            assertEquals("both answer in 3-hour steps", 3, stepHours(detailsForecasts(host, id), 0));
        }
    }

    @Test
    public void bigWidgetAddsFiveDaysUnderTheChart() throws Exception {
        int id = host.addWidget(WeatherWidgetProviderTempBig.class);
        // No place is stored, so the update draws the widget's default place.
        host.runEnqueuedWork();

        assertChartDrawn(host, id);
        int[] dates = {R.id.forecastDateDay1, R.id.forecastDateDay2, R.id.forecastDateDay3, R.id.forecastDateDay4, R.id.forecastDateDay5};
        int[] icons = {R.id.forecastImageDay1, R.id.forecastImageDay2, R.id.forecastImageDay3, R.id.forecastImageDay4, R.id.forecastImageDay5};
        for (int i = 0; i < dates.length; i++) {
            // Each date label is one word, a space and two digits, for example "Mon 05".
            assertTrue(text(host, id, dates[i]), text(host, id, dates[i]).matches("\\S+ \\d\\d"));
            assertNotNull(((ImageView) host.view(id, icons[i])).getDrawable());
        }
        // Minimum and maximum in whole degrees, for example "-3° | 7°".
        assertTrue(text(host, id, R.id.forecastTemperatureDay3).matches("-?\\d+° \\| -?\\d+°"));
        // One decimal with either a point or a comma, for example "2.5 mm" or "2,5 mm".
        assertTrue(text(host, id, R.id.forecastPrecipDay5).matches("\\d+[.,]\\d mm"));
    }

    @Test
    public void longTermWidgetDrawsSixHourSteps() throws Exception {
        int id = host.addWidget(WeatherWidgetProviderTempLongTerm.class);
        placeInOslo(host, id);
        tapZonesOn(host, id);

        assertChartDrawn(host, id);
        // The long-term widget labels its period "8 days", and its details list is six-hourly from
        // the start.
        assertEquals("8 days", text(host, id, R.id.viewType));
        assertEquals(6, stepHours(detailsForecasts(host, id), 0));
    }

    @Test
    public void weatherKitFallsBackToMetNoWhileUnpaid() throws Exception {
        int id = host.addWidget(WeatherWidgetProviderTemp.class);
        // Source 1 needs the subscription. Without it, the update is expected to reset the source
        // to 0 and draw from there.
        host.settings().edit().putInt("DATASOURCE" + id, 1).commit();
        tapZonesOn(host, id);

        assertChartDrawn(host, id);
        assertEquals(0, host.settings().getInt("DATASOURCE" + id, -1));
        List<WeatherForecastYR> forecasts = detailsForecasts(host, id);
        // Checks the last step, size() - 2 to size() - 1, where this source is expected to space
        // its forecasts six hours apart even though it starts hourly.
        assertEquals("met.no ends in 6-hour steps", 6, stepHours(forecasts, forecasts.size() - 2));
        // The default is true, so the assertion passes only if the billing check wrote false.
        assertFalse(host.settings().getBoolean("BOUGHT_FORECASTIO", true));
    }

    @Test
    public void weatherKitDrawsOnceTheSubscriptionIsPaid() throws Exception {
        // The subscription must exist before the widget is added, so that the billing check run by
        // the first work finds it.
        PaidAccount.subscribe("weather_provider_forecastio_sub_months3");
        int id = host.addWidget(WeatherWidgetProviderTemp.class);
        host.runEnqueuedWork();
        assertTrue("the billing check found the subscription", host.settings().getBoolean("BOUGHT_FORECASTIO", false));

        host.settings().edit().putInt("DATASOURCE" + id, 1).commit();
        tapZonesOn(host, id);

        assertChartDrawn(host, id);
        assertEquals(1, host.settings().getInt("DATASOURCE" + id, -1));
        // The toggle enqueues work, and running it redraws the chart for 48 hours.
        host.tap(id, R.id.toggle_24h);
        host.runEnqueuedWork();
        assertEquals("48h", text(host, id, R.id.viewType));
        List<WeatherForecastYR> forecasts = detailsForecasts(host, id);
        assertEquals("WeatherKit is hourly to its end", 1, stepHours(forecasts, forecasts.size() - 2));
    }
}
