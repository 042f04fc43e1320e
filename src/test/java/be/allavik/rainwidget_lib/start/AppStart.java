/*
 * Walks the widget library through a scripted session and prints one numbered line per step.
 * WidgetHost adds, taps, updates and draws the widgets, while ConfigPreferencesScreen and
 * FrameworkPreferenceScreens drive and draw the settings screens. The widget ids kept in fields
 * link the steps, so each add step must run before the taps that use its id. The step counter
 * numbers both the printed lines and the picture files.
 */
package be.allavik.rainwidget_lib.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import be.allavik.rainwidget_lib.R;
import be.allavik.rainwidget_lib.WeatherWidgetProviderTemp;
import be.allavik.rainwidget_lib.WeatherWidgetProviderTempBig;
import be.allavik.rainwidget_lib.WeatherWidgetProviderTempLongTerm;
import be.allavik.rainwidget_lib.ui.ConfigPreferencesScreen;
import be.allavik.rainwidget_lib.ui.ConfigWidgetActivityBig;
import be.allavik.rainwidget_lib.ui.DetailsActivity;
import be.allavik.rainwidget_lib.ui.FrameworkPreferenceScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;

/**
 * The start: the app runs under Robolectric with the stand-in web APIs on 127.0.0.1, and this
 * class plays only the host's part. It adds one widget of each kind, opens the configure screen
 * that each names and saves it, runs the update work they enqueue, writes each widget's picture to
 * target/start/, then taps the zones and writes what each shows, one line of text per step. Run
 * it with
 * mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 * (its name does not end in Test, so mvn test leaves it out). One step is one small method.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = WidgetHost.DEVICE, shadows = WorkRecordingJobScheduler.class)
public class AppStart {
    /**
     * Created at the start of each run; it owns the local web APIs and the recorded job queue.
     */
    private WidgetHost host;
    /**
     * Counts the lines printed so far; say raises it before printing, so the first line is 1.
     */
    private int step;
    /**
     * Widget ids that the host returns when adding, used again by the tap steps.
     */
    private int standard;
    private int big;
    private int longTerm;

    @Test
    public void start() throws Exception {
        host = new WidgetHost();
        // The finally stops the web APIs and clears their address property even when a step
        // throws.
        try {
            say("stand-in web APIs answer on " + host.webApisUrl());
            addStandardWidget();
            addBigWidget();
            addLongTermWidget();
            // The taps come after all three adds, because the tap zones exist only once configure
            // has switched them on and saved.
            tapToggle24h();
            tapRefresh();
            tapLongTermRefresh();
            tapDetails();
            tapSettings();
            restyleBigWidget();
        } finally {
            host.stop();
        }
    }

    private void addStandardWidget() throws Exception {
        standard = host.addWidget(WeatherWidgetProviderTemp.class);
        configure(WeatherWidgetProviderTemp.class, standard, "Ghent", "Ghent, Belgium", true);
        // Saving makes the provider redraw, which enqueues work; draining that queue here lets the
        // picture show fetched forecasts instead of the initial layout.
        host.runEnqueuedWork();
        picture(standard, "standard widget added", "standard");
    }

    private void addBigWidget() throws Exception {
        big = host.addWidget(WeatherWidgetProviderTempBig.class);
        configure(WeatherWidgetProviderTempBig.class, big, "Amsterdam", "Amsterdam, Netherlands", false);
        host.runEnqueuedWork();
        picture(big, "big widget added", "big");
    }

    private void addLongTermWidget() throws Exception {
        longTerm = host.addWidget(WeatherWidgetProviderTempLongTerm.class);
        configure(WeatherWidgetProviderTempLongTerm.class, longTerm, "Lyon", "Lyon, France", false);
        host.runEnqueuedWork();
        picture(longTerm, "long-term widget added", "longterm");
    }

    /**
     * The host opens the configure activity that the provider's XML names; a place is searched,
     * the screen (and, when asked, each sub-screen) is written to target/start/, then Save.
     */
    private void configure(Class<? extends AppWidgetProvider> provider, int widgetId, String query, String place,
                           boolean subScreens) throws Exception {
        // The search and the clicks below happen on the configure activity the host opened for
        // this widget id.
        ConfigPreferencesScreen screen = ConfigPreferencesScreen.configure(provider, widgetId);
        screen.searchPlace(query, place);
        settingsPicture(screen, "the host opens " + screen.activity.getClass().getSimpleName() + " for the new widget (id "
                + widgetId + "), " + place + " is searched and picked", "configure-" + widgetId);
        // With subScreens false the array is empty, so the loop is skipped; only the standard
        // widget gets its sub-screens drawn.
        for (String entry : subScreens ? new String[] {"chooseWeatherProvider", "unitsOptions", "titleOptions",
                "lineThicknessOptions", "weatherSymbolOptions", "advancedSettings"} : new String[0]) {
            // The title is read before the entry is opened, so the caption names it as the main
            // screen lists it.
            CharSequence title = screen.pref(entry).getTitle();
            screen.open(entry);
            settingsPicture(screen, "its sub-screen " + title, "configure-" + widgetId + "-" + entry);
            screen.back();
        }
        // Advanced settings is opened again even if the loop visited it, because each visit ended
        // with back.
        screen.open("advancedSettings");
        screen.click("activateClickZones");
        screen.click("activateForecastDetailClickZones");
        screen.back();
        say("the tap zones are turned on in its advanced settings (toggle 24/48 h, refresh, details, settings)");
        // The zones are switched on before Save, so the saved settings include them.
        screen.click("savePreferences");
        // A missing widget-id extra prints -1 instead of an id.
        say("Save: result " + (shadowOf(screen.activity).getResultCode() == Activity.RESULT_OK ? "OK" : "canceled")
                + " for widget " + shadowOf(screen.activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)
                + ", and " + provider.getSimpleName() + " is asked to redraw it");
    }

    private void settingsPicture(ConfigPreferencesScreen screen, String what, String name) throws Exception {
        File png = FrameworkPreferenceScreens.writePng(screen.activity, "start", String.format("%02d-%s", step + 1, name));
        say(what + ": " + png.getPath());
    }

    private void tapToggle24h() throws Exception {
        // tap idles the main looper, so the click broadcast is delivered before the enqueued work
        // is drained.
        host.tap(standard, R.id.toggle_24h);
        host.runEnqueuedWork();
        picture(standard, "tap on the toggle zone of the standard widget", "standard-toggled");
    }

    private void tapRefresh() throws Exception {
        host.tap(big, R.id.refresh_zone);
        host.runEnqueuedWork();
        picture(big, "tap on the refresh zone of the big widget", "big-refreshed");
    }

    private void tapLongTermRefresh() throws Exception {
        host.tap(longTerm, R.id.refresh_zone);
        host.runEnqueuedWork();
        picture(longTerm, "tap on the refresh zone of the long-term widget", "longterm-refreshed");
    }

    private void tapDetails() throws Exception {
        host.tap(standard, R.id.details_zone);
        // The host's record of started activities is read here; tapSettings and restyleBigWidget
        // each read it again after their own tap.
        Intent details = host.startedActivity();
        say("tap on the details zone of the standard widget opens " + activity(details) + " with "
                + ((List<?>) details.getSerializableExtra("forecast")).size() + " forecasts for "
                + details.getStringExtra("forecastLocation"));
        showDetails(details);
    }

    /** The details screen that the tap opened, drawn at the display's size to target/start/. */
    private void showDetails(Intent details) throws Exception {
        // setup takes the activity through create, start and resume, so the list is bound before
        // it is read.
        Activity screen = Robolectric.buildActivity(DetailsActivity.class, details).setup().get();
        File png = FrameworkPreferenceScreens.writePng(screen, "start", String.format("%02d-details", step + 1));
        String firstCard = "";
        // findViewById returns the first match in the hierarchy, so these six fields come from the
        // first forecast card in the list.
        for (int id : new int[] {R.id.forecastDate, R.id.forecastHour, R.id.forecastTemperature, R.id.forecastTemperatureUnit, R.id.forecastWind, R.id.forecastPressure}) {
            // Each value is added with a leading space, so the line reads "the first: <date>
            // <hour> …".
            firstCard += " " + ((TextView) screen.findViewById(id)).getText();
        }
        say("the details screen shows " + ((RecyclerView) screen.findViewById(R.id.forecastRecyclerView)).getAdapter().getItemCount()
                + " cards for " + ((TextView) screen.findViewById(R.id.toolbar_summary)).getText() + ", the first:" + firstCard + ": " + png.getPath());
    }

    private void tapSettings() throws Exception {
        // The config zone starts an activity instead of sending a broadcast, so the intent is read
        // back rather than work drained.
        host.tap(big, R.id.config_zone);
        Intent settings = host.startedActivity();
        say("tap on the settings zone of the big widget opens " + activity(settings)
                + " for widget " + settings.getIntExtra("appWidgetId", -1));
    }

    /**
     * The settings zone opens the big widget's settings screen; a style is picked there and
     * confirmed, and the widget is redrawn with its colours.
     */
    private void restyleBigWidget() throws Exception {
        // The zone is tapped again because the intent from tapSettings has already been taken from
        // the host's record.
        host.tap(big, R.id.config_zone);
        ConfigWidgetActivityBig screen = Robolectric.buildActivity(ConfigWidgetActivityBig.class, host.startedActivity()).setup().get();
        FrameworkPreferenceScreens.click(screen, "chooseStyle");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        // Scrolling to the precipitation colour brings the colours the style set into the drawn
        // picture.
        FrameworkPreferenceScreens.scrollTo(screen, "precipColor");
        File png = FrameworkPreferenceScreens.writePng(screen, "start", String.format("%02d-settings", step + 1));
        // Index 2 of listOfStyles must match the list position clicked in the dialog, so that the
        // named style is the one picked.
        say("style " + screen.getResources().getStringArray(R.array.listOfStyles)[2] + " picked in the settings of the big widget: "
                + png.getPath() + " shows its colours");
        screen.findViewById(R.id.confirmWidgetConfig).performClick();
        // Idling lets the work posted by Confirm run, which includes the redraw broadcast, before
        // the queue is drained.
        ShadowLooper.idleMainLooper();
        host.runEnqueuedWork();
        picture(big, "Confirm closes the settings and the big widget is redrawn", "big-restyled");
    }

    private static String activity(Intent intent) {
        // A null intent, meaning no activity was started, prints "nothing".
        return intent == null ? "nothing" : intent.getComponent().getShortClassName();
    }

    private void picture(int widgetId, String what, String name) throws Exception {
        File png = host.writePng(widgetId, "start", String.format("%02d-%s", step + 1, name));
        // The texts are printed as a list, for example "[a, b]", in layout order.
        say(what + " (id " + widgetId + "): " + png.getPath() + " shows " + host.texts(widgetId));
    }

    private void say(String line) {
        // The "[start]" prefix marks these lines in the build output.
        System.out.println("[start] " + (++step) + ". " + line);
    }
}
