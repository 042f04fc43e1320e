/*
 * Checks what each tap zone over the chart triggers, using WidgetHost to add widgets, tap view ids
 * and read the activity a tap started. The private addWidget runs the work enqueued by adding, so
 * each widget is drawn before it is tapped. tapZonesOn and text come from WidgetChartsTest. With
 * the zones off, the whole chart opens the settings. With them on, the toggle alternates 24 and 48
 * hours, refresh fetches even when not due, details opens the details screen, and config opens the
 * settings screen of the widget's own kind.
 */
package be.allavik.rainwidget_lib.services;

import static be.allavik.rainwidget_lib.services.WidgetChartsTest.tapZonesOn;
import static be.allavik.rainwidget_lib.services.WidgetChartsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import be.allavik.rainwidget_lib.R;
import be.allavik.rainwidget_lib.WeatherWidgetProviderTemp;
import be.allavik.rainwidget_lib.WeatherWidgetProviderTempBig;
import be.allavik.rainwidget_lib.WeatherWidgetProviderTempLongTerm;
import be.allavik.rainwidget_lib.start.WidgetHost;
import be.allavik.rainwidget_lib.start.WorkRecordingJobScheduler;
import be.allavik.rainwidget_lib.ui.ConfigWidgetActivity;
import be.allavik.rainwidget_lib.ui.ConfigWidgetActivityBig;
import be.allavik.rainwidget_lib.ui.ConfigWidgetActivityLongTerm;
import be.allavik.rainwidget_lib.ui.DetailsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * The tap zones over the chart: toggle 24/48 h, refresh, details and settings, as the update
 * services set them and the providers answer them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = WidgetHost.DEVICE, shadows = WorkRecordingJobScheduler.class)
public class WidgetTapZonesTest {
    private WidgetHost host;

    @Before
    public void startHost() throws Exception {
        host = new WidgetHost();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    private int addWidget(Class<? extends android.appwidget.AppWidgetProvider> provider) throws Exception {
        int id = host.addWidget(provider);
        host.runEnqueuedWork();
        return id;
    }

    private String startedActivity() {
        Intent intent = host.startedActivity();
        // Returns null when no activity was started, so a test can assert that a tap did nothing.
        // Otherwise it returns the class name of the started component.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void withoutZonesTheWholeChartOpensTheSettings() throws Exception {
        int id = addWidget(WeatherWidgetProviderTemp.class);

        // With the zones off, all four zones must be GONE, so a tap lands on the chart itself.
        for (int zone : new int[] {R.id.toggle_24h, R.id.refresh_zone, R.id.details_zone, R.id.config_zone}) {
            assertEquals(View.GONE, host.view(id, zone).getVisibility());
        }
        host.tap(id, R.id.widget_chart);
        Intent settings = host.startedActivity();
        assertEquals(ConfigWidgetActivity.class.getName(), settings.getComponent().getClassName());
        // The widget id travels as the appWidgetId extra, so the settings screen edits this
        // widget. The default -1 makes the check fail if the extra is missing.
        assertEquals(id, settings.getIntExtra("appWidgetId", -1));
    }

    @Test
    public void toggleZoneSwitchesBetween24And48Hours() throws Exception {
        int id = addWidget(WeatherWidgetProviderTempBig.class);
        tapZonesOn(host, id);

        host.tap(id, R.id.toggle_24h);
        host.runEnqueuedWork();
        assertEquals("48h", text(host, id, R.id.viewType));
        // The 48-hour state is stored under NBRPRECIP followed by the id. The default false means
        // the toggle must have written true.
        assertTrue(host.settings().getBoolean("NBRPRECIP" + id, false));
        // A non-empty first day label shows that the redraw kept the big layout.
        assertTrue("still the big layout", text(host, id, R.id.forecastDateDay1).length() > 0);

        // A second tap switches back, so the toggle alternates rather than always setting 48
        // hours.
        host.tap(id, R.id.toggle_24h);
        host.runEnqueuedWork();
        assertEquals("24h", text(host, id, R.id.viewType));
    }

    @Test
    public void refreshZoneFetchesBeforeTheUpdateIntervalHasPassed() throws Exception {
        for (Class<? extends android.appwidget.AppWidgetProvider> provider : new Class[] {WeatherWidgetProviderTemp.class, WeatherWidgetProviderTempLongTerm.class}) {
            int id = host.addWidget(provider);
            // A 3-hour interval means the widget is not due again right after its first fetch.
            host.settings().edit().putInt("UPDATEINTERVAL" + id, 3).commit();
            tapZonesOn(host, id);
            // The update inside tapZonesOn made the first fetch. This second update falls within
            // the interval, so the title shows the cache mark " -".
            host.update(id);
            assertEquals(provider.getSimpleName() + " not due: the cache", " -", text(host, id, R.id.chartImageTitleLocationTextView));

            host.tap(id, R.id.refresh_zone);
            host.runEnqueuedWork();
            // An empty location text marks a fresh fetch, so the refresh zone bypassed the
            // interval for both widget kinds.
            assertEquals(provider.getSimpleName() + " fetched anew", "", text(host, id, R.id.chartImageTitleLocationTextView));
        }
    }

    @Test
    public void detailsZoneOpensTheForecastDetailsOrTheSettings() throws Exception {
        int id = addWidget(WeatherWidgetProviderTemp.class);
        tapZonesOn(host, id);

        host.tap(id, R.id.details_zone);
        Intent details = host.startedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("Brussels (Belgium)", details.getStringExtra("forecastLocation"));
        // At least 24 forecasts, enough for the 24-hour view.
        assertTrue(((List<?>) details.getSerializableExtra("forecast")).size() >= 24);
        // The default true makes the check fail if the extra is missing, so the standard widget
        // must send false.
        assertFalse(details.getBooleanExtra("isLongTermWidget", true));

        // Turns off only the details zone, so that zone falls back to opening the settings.
        host.settings().edit().putBoolean("ACTIVATEFORECASTDETAILCLICKZONE" + id, false).commit();
        // The update resets the zone's action before the tap.
        host.update(id);
        host.tap(id, R.id.details_zone);
        assertEquals(ConfigWidgetActivity.class.getName(), startedActivity());
    }

    @Test
    public void settingsZoneOpensTheSettingsOfTheWidgetKind() throws Exception {
        int big = addWidget(WeatherWidgetProviderTempBig.class);
        int longTerm = addWidget(WeatherWidgetProviderTempLongTerm.class);
        tapZonesOn(host, big);
        tapZonesOn(host, longTerm);

        host.tap(big, R.id.config_zone);
        assertEquals(ConfigWidgetActivityBig.class.getName(), startedActivity());
        host.tap(longTerm, R.id.config_zone);
        Intent settings = host.startedActivity();
        assertEquals(ConfigWidgetActivityLongTerm.class.getName(), settings.getComponent().getClassName());
        assertEquals(longTerm, settings.getIntExtra("appWidgetId", -1));

        host.tap(big, R.id.widget_chart);
        assertNull("a tap between the zones does nothing", startedActivity());
        // No work is queued either, so the tap neither opened a screen nor started an update.
        assertEquals(0, host.pendingWork());
    }
}
