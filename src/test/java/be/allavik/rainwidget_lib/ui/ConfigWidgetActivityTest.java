/*
 * Robolectric tests of the framework-preference widget settings activities, run against a
 * WidgetHost that each test creates and stops. Tests seed the shared preferences the host exposes,
 * open a settings activity with a widget id, change rows, tap Confirm or Cancel, and then read the
 * stored values back under keys built as a name plus the widget id. Child screens go through
 * openChild and backTo, which must be called in pairs because the first only peeks at the
 * started-for-result record and the second consumes it. Location searches reuse
 * ConfigPreferencesScreen.dialogAfter to wait for the background search's chooser.
 */
package be.allavik.rainwidget_lib.ui;

import static be.allavik.rainwidget_lib.ui.FrameworkPreferenceScreens.back;
import static be.allavik.rainwidget_lib.ui.FrameworkPreferenceScreens.click;
import static be.allavik.rainwidget_lib.ui.FrameworkPreferenceScreens.idle;
import static be.allavik.rainwidget_lib.ui.FrameworkPreferenceScreens.pick;
import static be.allavik.rainwidget_lib.ui.FrameworkPreferenceScreens.pickColor;
import static be.allavik.rainwidget_lib.ui.FrameworkPreferenceScreens.press;
import static be.allavik.rainwidget_lib.ui.FrameworkPreferenceScreens.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.preference.CheckBoxPreference;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import be.allavik.rainwidget_lib.R;
import be.allavik.rainwidget_lib.WeatherWidgetProviderTemp;
import be.allavik.rainwidget_lib.WeatherWidgetProviderTempBig;
import be.allavik.rainwidget_lib.start.WidgetHost;
import be.allavik.rainwidget_lib.start.WorkRecordingJobScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/**
 * The framework settings flow: a widget's settings zone opens its settings screen, which edits the
 * widget's keys, directly and through its child screens, and redraws the widget on Confirm.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = WidgetHost.DEVICE, shadows = WorkRecordingJobScheduler.class)
public class ConfigWidgetActivityTest {
    /**
     * A new host per test, built in startHost and stopped in stopHost, so no widget, preference or
     * pending work carries over between tests.
     */
    private WidgetHost host;
    /**
     * The host's preference store, shared by every screen under test; widget keys are a name plus
     * the id, so "LAT" with id 5 is "LAT5".
     */
    private SharedPreferences prefs;

    @Before
    public void startHost() throws Exception {
        // the host starts the stand-in web APIs and points be.allavik.connection.baseUrl at them
        host = new WidgetHost();
        prefs = host.settings();
    }

    /**
     * JUnit runs this even when the test body throws, so a failed test still stops its host.
     */
    @After
    public void stopHost() {
        host.stop();
    }

    /**
     * Builds an explicit intent to kind that carries only the widget id, so a screen can be opened
     * for an id the host never added.
     */
    private <T extends ConfigWidgetActivityBase> T open(Class<T> kind, int widgetId) {
        return start(kind, new Intent(host.app, kind).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
    }

    /**
     * The cast makes a test fail with ClassCastException if the row is not a check box, and a
     * missing key fails with a NullPointerException.
     */
    private static boolean checked(ConfigWidgetActivityBase screen, String key) {
        return ((CheckBoxPreference) screen.findPreference(key)).isChecked();
    }

    /** Confirm: the screen closes with RESULT_OK and the widget id. */
    private static void confirm(ConfigWidgetActivityBase screen, int widgetId) {
        // The checks run after idle; the -1 default makes a missing id extra fail, because every
        // id used here is positive.
        screen.findViewById(R.id.confirmWidgetConfig).performClick();
        idle();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(widgetId, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    /** Opens the child screen behind a row as the screen starts it, and returns the child. */
    private static <T extends Activity> T openChild(ConfigWidgetActivityBase screen, String key, Class<T> child) {
        click(screen, key);
        // peek leaves the record in place so that backTo can consume it later with
        // getNextStartedActivityForResult.
        ShadowActivity.IntentForResult started = shadowOf(screen).peekNextStartedActivityForResult();
        // Fails the test when the row started some other activity or none; with a null record the
        // dereference itself throws.
        assertEquals(child.getName(), started.intent.getComponent().getClassName());
        return start(child, started.intent);
    }

    /** Back on the child; its result goes to the screen that started it. */
    private static void backTo(ConfigWidgetActivityBase screen, Activity child) {
        // back returns the result intent the child set when it closed.
        Intent result = back(child);
        // Consumes the record left by openChild; without the pairing the next openChild would peek
        // this old record and fail its class check.
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        // Robolectric matches the started intent to its request code, so the result reaches the
        // screen's result handler as if the child had finished with RESULT_OK.
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, result);
    }

    /** The location search: types the text, searches, and returns the dialog that follows. */
    private static Dialog search(ConfigWidgetActivityBase screen, String text) throws InterruptedException {
        click(screen, "location");
        // Read right after the click, the latest dialog is the search dialog; dialogAfter then
        // polls up to ten seconds for a different AlertDialog.
        Dialog searchDialog = ShadowDialog.getLatestDialog();
        ((EditText) searchDialog.findViewById(R.id.searchLocation)).setText(text);
        press(DialogInterface.BUTTON_POSITIVE);
        return ConfigPreferencesScreen.dialogAfter(searchDialog);
    }

    @Test
    public void editAWidgetFromItsSettingsZone() throws Exception {
        int id = host.addWidget(WeatherWidgetProviderTemp.class);
        host.runEnqueuedWork();
        // commit writes synchronously, so the screen opened below already sees this place and
        // these flags.
        prefs.edit().putFloat("LAT" + id, 51.2194f).putString("LOCDESCR" + id, "Antwerp (Belgium)")
                .putBoolean("PRESSURE" + id, true).putBoolean("SHOWGRID" + id, false).commit();

        // without tap zones the whole chart is the settings zone
        host.tap(id, R.id.widget_chart);
        // The intent the tap launched opens the screen, so this also checks that the chart tap
        // targets ConfigWidgetActivity.
        ConfigWidgetActivity screen = start(ConfigWidgetActivity.class, host.startedActivity());
        assertEquals("Antwerp (Belgium)", screen.findPreference("location").getSummary().toString());
        assertTrue(checked(screen, "showPressure"));
        assertTrue(screen.findPreference("pressureColor").isEnabled());
        assertFalse(checked(screen, "showGrid"));

        AlertDialog places = (AlertDialog) search(screen, "Leuven");
        assertEquals("Leuven, Belgium", places.getListView().getAdapter().getItem(0).toString());
        // Position 0 is the first offered place; a null view is enough for the list's click
        // listener.
        places.getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals("Leuven (Belgium)", screen.findPreference("location").getSummary().toString());

        click(screen, "showHumidity");
        assertTrue(screen.findPreference("humidityColor").isEnabled());
        pickColor(screen, "precipColor", 0xFF112233);
        pickColor(screen, "textColor", 0xFFFFEE00);
        confirm(screen, id);

        // Each field of the chosen place is written under its own key with the id suffix, only
        // after Confirm.
        assertEquals("Belgium/Flanders/Leuven", prefs.getString("LOC" + id, null));
        assertEquals("Leuven (Belgium)", prefs.getString("LOCDESCR" + id, null));
        assertEquals("Leuven", prefs.getString("LOCTITLEDESCR" + id, null));
        assertEquals(50.8798f, prefs.getFloat("LAT" + id, 0), 1e-4);
        assertEquals(4.7005f, prefs.getFloat("LON" + id, 0), 1e-4);
        assertEquals("Europe/Brussels", prefs.getString("TIMEZONE_ID" + id, null));
        assertTrue(prefs.getBoolean("HUMIDITY" + id, false));
        assertTrue(prefs.getBoolean("PRESSURE" + id, false));
        assertFalse(prefs.getBoolean("SHOWGRID" + id, true));
        assertEquals(0xFF112233, prefs.getInt("PRECIPCOL" + id, 0));
        assertEquals(0xFFFFEE00, prefs.getInt("TXCOL" + id, 0));
        assertTrue(prefs.getBoolean("CONFIG_OK" + id, false));
        Calendar updated = Calendar.getInstance();
        // Only the year of the stored update time is checked.
        updated.setTimeInMillis(prefs.getLong("UPDATETIME" + id, 0));
        assertEquals(1900, updated.get(Calendar.YEAR));

        // the provider was asked to redraw this widget: its new place shows in its new text colour
        assertTrue(host.pendingWork() > 0);
        host.runEnqueuedWork();
        TextView place = (TextView) host.view(id, R.id.chartImageTitleTextView);
        assertEquals("Leuven", place.getText().toString());
        assertEquals(0xFFFFEE00, place.getCurrentTextColor());
    }

    @Test
    public void childScreensHandTheirValuesToTheWidgetKeys() {
        // Id 5 is never added to the host; the screen is opened directly with that id.
        int id = 5;
        // Seeded false and checked again at the end, so picking a data source does not change it.
        prefs.edit().putBoolean("BOUGHT_FORECASTIO", false).commit();
        ConfigWidgetActivity screen = open(ConfigWidgetActivity.class, id);

        // Each child is opened and returned before the next one, as the openChild and backTo
        // pairing needs.
        ConfigTitleActivity title = openChild(screen, "titleOptions", ConfigTitleActivity.class);
        click(title, "showCurrentTemperature");
        backTo(screen, title);
        ConfigUnitsActivity units = openChild(screen, "unitsOptions", ConfigUnitsActivity.class);
        click(units, "useMM");
        backTo(screen, units);
        ConfigWeatherSymbolsActivity symbols = openChild(screen, "weatherSymbolOptions", ConfigWeatherSymbolsActivity.class);
        pick(symbols, "weatherIconTheme", "2");
        backTo(screen, symbols);
        ConfigLineThicknessActivity lines = openChild(screen, "lineThicknessOptions", ConfigLineThicknessActivity.class);
        pick(lines, "tempLineStyle", "20");
        backTo(screen, lines);
        ConfigDayNightActivity dayNight = openChild(screen, "dayNightOptions", ConfigDayNightActivity.class);
        click(dayNight, "showDayNightShade");
        backTo(screen, dayNight);
        ConfigAdvancedActivity advanced = openChild(screen, "advancedSettings", ConfigAdvancedActivity.class);
        click(advanced, "expandMeteogram");
        backTo(screen, advanced);
        ConfigWeatherProviderActivity provider = openChild(screen, "chooseWeatherProvider", ConfigWeatherProviderActivity.class);
        pick(provider, "weatherDataSource", "2");
        backTo(screen, provider);
        // The summary updates from the returned result before Confirm is tapped.
        assertEquals("OpenWeatherMap", screen.findPreference("chooseWeatherProvider").getSummary().toString());
        confirm(screen, id);

        assertTrue(prefs.getBoolean("TITLE_TEMPERATURE" + id, false));
        assertTrue(prefs.getBoolean("TITLE_PRECIPITATION" + id, false));
        // Clicking useMM flips the stored unit from its default, which is true.
        assertFalse(prefs.getBoolean("UNITMM" + id, true));
        // 4 mm is 0.2 in
        assertEquals(0.2f, prefs.getFloat("MAX_PRECIP" + id, 0), 1e-6);
        assertEquals(2, prefs.getInt("WEATHER_ICON_THEME" + id, 0));
        assertEquals(20, prefs.getInt("TEMP_LINE_STYLE" + id, 0));
        assertEquals(30, prefs.getInt("WINDDIRECTION_LINE_STYLE" + id, 0));
        assertTrue(prefs.getBoolean("DAYNIGHT" + id, false));
        assertTrue(prefs.getBoolean("EXPANDMETEOGRAM" + id, false));
        assertEquals(2, prefs.getInt("DATASOURCE" + id, 0));
        assertFalse(prefs.getBoolean("BOUGHT_FORECASTIO", true));

        // the long-term widget has its own title screen and shows day numbers
        ConfigWidgetActivityLongTerm longTerm = open(ConfigWidgetActivityLongTerm.class, 6);
        ConfigTitleActivityLongTerm titleLT = openChild(longTerm, "titleOptions", ConfigTitleActivityLongTerm.class);
        click(titleLT, "showPrecipitationLT");
        click(titleLT, "showModelRun");
        backTo(longTerm, titleLT);
        click(longTerm, "showDayNumber");
        confirm(longTerm, 6);
        // Clicking the long-term precipitation row turns it off, so its default is on.
        assertFalse(prefs.getBoolean("TITLE_PRECIPITATION_LT6", true));
        assertTrue(prefs.getBoolean("SHOWMODEL6", false));
        assertFalse(prefs.getBoolean("DAYNUMBER6", true));
        // three days of rain fit the long-term precipitation scale
        assertEquals(3 * host.app.getResources().getInteger(R.integer.defaultMaxPrecipitation), prefs.getFloat("MAX_PRECIP6", 0), 1e-6);
    }

    @Test
    public void savedDefaultsAreWhereANewWidgetOfThatKindStarts() throws Exception {
        ConfigWidgetActivityBig screen = open(ConfigWidgetActivityBig.class, 40);
        // Before saving, the row's summary is the only_donate_version text.
        assertEquals(screen.getString(R.string.only_donate_version), screen.findPreference("saveAsDefaultSettings").getSummary().toString());
        click(screen, "showBorder");
        pickColor(screen, "backgroundColor", 0xCC204060);
        click(screen, "saveAsDefaultSettings");
        assertEquals(screen.getString(R.string.defaultsettings_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.findPreference("saveAsDefaultSettings").getSummary().toString().startsWith(screen.getString(R.string.defaultsettings) + ": "));
        // Saved defaults go under the 99998 suffix without the location keys, and widget 40's own
        // keys are not written because it was never confirmed.
        assertTrue(prefs.getBoolean("BORDER99998", false));
        assertFalse(prefs.contains("LAT99998"));
        assertFalse(prefs.contains("BORDER40"));

        // a new big widget starts from them, at the built-in place; a standard widget does not
        int big = host.addWidget(WeatherWidgetProviderTempBig.class);
        // The newly added big widget opens with the saved border already checked.
        ConfigWidgetActivityBig newBig = open(ConfigWidgetActivityBig.class, big);
        assertTrue(checked(newBig, "showBorder"));
        confirm(newBig, big);
        assertTrue(prefs.getBoolean("BORDER" + big, false));
        assertEquals(0xCC204060, prefs.getInt("BGCOL" + big, 0));
        // The latitude is not taken from the saved defaults, which hold none.
        assertEquals(50.855595f, prefs.getFloat("LAT" + big, 0), 1e-6);
        // A standard widget, id 41, does not read the big widget's defaults.
        assertFalse(checked(open(ConfigWidgetActivity.class, 41), "showBorder"));
    }

    @Test
    public void colourStylesAndDefaults() {
        Resources res = host.app.getResources();
        ConfigWidgetActivity screen = open(ConfigWidgetActivity.class, 9);
        click(screen, "chooseStyle");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        idle();
        confirm(screen, 9);
        assertEquals(res.getInteger(R.integer.COLOR_BGCOLOR_STYLE3), prefs.getInt("BGCOL9", 0));
        assertEquals(res.getInteger(R.integer.COLOR_PRECIPCOLOR_STYLE3), prefs.getInt("PRECIPCOL9", 0));
        assertEquals(res.getInteger(R.integer.COLOR_TEXTCOLOR_STYLE3), prefs.getInt("TXCOL9", 0));
        assertEquals(res.getInteger(R.integer.COLOR_HEADING_STYLE3), prefs.getInt("HDCOL9", 0));
        assertEquals(res.getInteger(R.integer.COLOR_WINDSPEEDCOLOR_STYLE3), prefs.getInt("WINDSPEEDCOL9", 0));
        assertEquals(res.getInteger(R.integer.COLOR_PRESSURE_STYLE3), prefs.getInt("PRESSURECOL9", 0));

        // a background colour makes the title bar transparent
        screen = open(ConfigWidgetActivity.class, 9);
        pickColor(screen, "headingColor", 0xFF445566);
        pickColor(screen, "backgroundColor", 0xFF000000);
        confirm(screen, 9);
        assertEquals(0xFF000000, prefs.getInt("BGCOL9", 0));
        // The picked heading colour is replaced by white with zero alpha once a background colour
        // is picked.
        assertEquals(0x00FFFFFF, prefs.getInt("HDCOL9", 0));

        screen = open(ConfigWidgetActivity.class, 9);
        // Restoring defaults also resets the wind-speed colour, which is checked against the
        // precipitation default.
        click(screen, "restoreDefault");
        confirm(screen, 9);
        assertEquals(res.getInteger(R.integer.COLOR_BACKGROUND_DEFAULT), prefs.getInt("BGCOL9", 0));
        assertEquals(res.getInteger(R.integer.COLOR_HEADING_DEFAULT), prefs.getInt("HDCOL9", 0));
        assertEquals(res.getInteger(R.integer.COLOR_PRECIP_DEFAULT), prefs.getInt("WINDSPEEDCOL9", 0));
        assertEquals(res.getInteger(R.integer.COLOR_PRESSURE_DEFAULT), prefs.getInt("PRESSURECOL9", 0));
    }

    @Test
    public void currentLocationNeedsTheLocationPermissions() {
        ConfigWidgetActivity screen = open(ConfigWidgetActivity.class, 12);
        click(screen, "useCurrentLocation");
        assertFalse(screen.findPreference("location").isEnabled());
        // Tapped directly, not through confirm, because this screen must stay open.
        screen.findViewById(R.id.confirmWidgetConfig).performClick();
        // asked for, the screen stays open; a refusal takes the current location back
        assertTrue(shadowOf(screen).getLastRequestedPermission().requestedPermissions.length > 0);
        assertFalse(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        // Feeds a refusal back under the screen's own request code, which unchecks current
        // location.
        screen.onRequestPermissionsResult(ConfigWidgetActivityBase.REQUEST_CODE_PERMISSION_LOCATION,
                new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(checked(screen, "useCurrentLocation"));

        // granted, Confirm closes the screen with the current location on
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        click(screen, "useCurrentLocation");
        confirm(screen, 12);
        assertTrue(prefs.getBoolean("USECURRENTLOC12", false));
    }

    @Test
    public void rulesOfTheSettingsScreen() throws Exception {
        // a paying user on NOAA (3): no pressure there; back on Apple WeatherKit (1) it returns
        prefs.edit().putBoolean("BOUGHT_FORECASTIO", true).putFloat("LAT3", 50f).putInt("DATASOURCE3", 3)
                .putBoolean("PRESSURE3", false).putBoolean("TITLE_PRESSURE3", true).commit();
        ConfigWidgetActivity screen = open(ConfigWidgetActivity.class, 3);
        // Source 3 disables the pressure row on opening.
        assertFalse(screen.findPreference("showPressure").isEnabled());
        ConfigWeatherProviderActivity provider = openChild(screen, "chooseWeatherProvider", ConfigWeatherProviderActivity.class);
        pick(provider, "weatherDataSource", "1");
        backTo(screen, provider);
        assertTrue(screen.findPreference("showPressure").isEnabled());
        click(screen, "showPressure");

        // the cloudiness mode brings its own colour
        pick(screen, "showClouds", "1");
        assertTrue(screen.findPreference("cloudinessColor").isEnabled());
        assertEquals(screen.getString(R.string.showCloudiness), screen.findPreference("showClouds").getSummary().toString());

        // fewer than 3 characters are not searched
        click(screen, "location");
        Dialog searchDialog = ShadowDialog.getLatestDialog();
        ((EditText) searchDialog.findViewById(R.id.searchLocation)).setText("Le");
        // The two-character query is refused with a toast and no chooser; the search dialog
        // remains the latest dialog.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(screen.getString(R.string.searchdialog_error_location), ShadowToast.getTextOfLatestToast());
        assertSame(searchDialog, ShadowDialog.getLatestDialog());

        click(screen, "getDonateVersion");
        // getNextStartedActivity consumes each start, so the about check reads the next start, not
        // the donate one.
        Intent donate = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, donate.getAction());
        assertEquals("market://details?id=be.allavik.rainwidget.donate", donate.getDataString());
        click(screen, "about");
        assertEquals(AboutActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        confirm(screen, 3);
        assertEquals(1, prefs.getInt("DATASOURCE3", 0));
        assertTrue(prefs.getBoolean("PRESSURE3", false));
        // Turning pressure on through the row clears the title pressure flag that was seeded on.
        assertFalse(prefs.getBoolean("TITLE_PRESSURE3", true));
        // the paid source is never fetched on every update
        assertEquals(1, prefs.getInt("UPDATEINTERVAL3", 0));
        assertEquals(1, prefs.getInt("SHOWCLOUDS3", 0));
        // Cloud mode 1 stores its colour from the COLOR_CLOUDINESS_CLOUD resource.
        assertEquals(host.app.getResources().getInteger(R.integer.COLOR_CLOUDINESS_CLOUD), prefs.getInt("CLOUDINESSCOL3", 0));

        // Cancel writes nothing
        screen = open(ConfigWidgetActivity.class, 3);
        // The border click toggles the row on the screen only; after Cancel the stored key is
        // still absent, so the default false is read.
        click(screen, "showBorder");
        screen.findViewById(R.id.cancelWidgetConfig).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertFalse(prefs.getBoolean("BORDER3", true));
    }
}
