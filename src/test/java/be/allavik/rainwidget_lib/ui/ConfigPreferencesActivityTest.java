/*
 * Runs the AndroidX widget configuration flow end to end on a WidgetHost, whose SharedPreferences
 * receive every saved setting under a key followed by the widget id. ConfigPreferencesScreen
 * launches the configure activity, either for a provider class as the host would or for an
 * activity class directly, then navigates it: open enters a sub-screen, back leaves it, and click,
 * change and pickColor act by key. Tests press savePreferences and then check the stored prefs,
 * the activity result and the last APPWIDGET_UPDATE broadcast. The pref and checked helpers read
 * the screen field, so each test reassigns it whenever it opens another screen.
 */
package be.allavik.rainwidget_lib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import be.allavik.rainwidget_lib.R;
import be.allavik.rainwidget_lib.WeatherWidgetProviderTemp;
import be.allavik.rainwidget_lib.WeatherWidgetProviderTempBig;
import be.allavik.rainwidget_lib.WeatherWidgetProviderTempLongTerm;
import be.allavik.rainwidget_lib.start.WidgetHost;
import be.allavik.rainwidget_lib.start.WorkRecordingJobScheduler;

import net.margaritov.preference.colorpicker.androidx.colorpicker.ColorPickerPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The AndroidX settings flow as the host runs it: a widget is added, its configure activity opens,
 * the user goes through the root screen and its sub-screens and saves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WorkRecordingJobScheduler.class)
public class ConfigPreferencesActivityTest {
    /**
     * Created in setUp and stopped in tearDown; tests add widgets to it and run its enqueued work.
     */
    private WidgetHost host;
    /**
     * The host's settings, from which every saved value is read back under a key plus the widget
     * id.
     */
    private SharedPreferences prefs;
    /**
     * The screen that the pref and checked helpers read; reassigned whenever a test opens another
     * activity or a restored copy.
     */
    private ConfigPreferencesScreen screen;

    @Before
    public void setUp() throws Exception {
        host = new WidgetHost();
        prefs = host.settings();
    }

    @After
    public void tearDown() {
        // Runs after each test whether it passed or failed.
        host.stop();
    }

    // ---------------------------------------------------------------------------------- the jobs

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void configuresANewWidgetAndSavesItForItsProvider() throws Exception {
        // addWidget returns the id the host allocated, and configure launches the configure
        // activity for that provider and id.
        int id = host.addWidget(WeatherWidgetProviderTemp.class);
        screen = ConfigPreferencesScreen.configure(WeatherWidgetProviderTemp.class, id);
        // The plain provider maps to the standard activity; the long-term and big providers map to
        // their own activities in the other tests.
        assertTrue(screen.activity instanceof ConfigPreferencesActivityStandard);
        // Before a place is chosen, the location summary is the no-location text.
        assertEquals(getString(R.string.settings_nolocation), pref("location").getSummary());
        screen.searchPlace("Ghent", "Ghent, Belgium");
        // The search picks the result shown as Ghent, Belgium; the summary becomes Ghent
        // (Belgium), and saving later stores the place path, latitude and time zone.
        assertEquals("Ghent (Belgium)", pref("location").getSummary());

        // a provider, the units, a chart content with its colour, and the cloudiness mode
        screen.open("chooseWeatherProvider");
        screen.change("weatherDataSource", "2");
        screen.back();
        // Going back from the sub-screen updates the root summary to the picked provider's name.
        assertEquals("OpenWeatherMap", pref("chooseWeatherProvider").getSummary());
        screen.open("unitsOptions");
        screen.click("useMetrics");
        screen.back();
        screen.click("showPressure");
        // Turning pressure on enables its colour picker; picking index 3 is saved below as
        // 0xFFFF0000.
        assertTrue(pref("pressureColor").isEnabled());
        screen.pickColor("pressureColor", 3);
        screen.change("showClouds", "1");
        // Cloudiness mode 1 enables the cloudiness colour and saves the cloud colour resource
        // along with it.
        assertTrue(pref("cloudinessColor").isEnabled());

        // Saving sets RESULT_OK with the widget id, finishes the activity and marks CONFIG_OK for
        // this id.
        screen.click("savePreferences");

        Intent result = shadowOf(screen.activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(screen.activity).getResultCode());
        assertEquals(id, result.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(screen.activity.isFinishing());
        assertTrue(prefs.getBoolean("CONFIG_OK" + id, false));
        assertEquals("Belgium/Flanders/Ghent", prefs.getString("LOC" + id, null));
        assertEquals(51.0543f, prefs.getFloat("LAT" + id, 0), 0.0001f);
        assertEquals("Europe/Brussels", prefs.getString("TIMEZONE_ID" + id, null));
        assertEquals(2, prefs.getInt("DATASOURCE" + id, -1));
        assertFalse(prefs.getBoolean("USE_METR" + id, true));
        assertTrue(prefs.getBoolean("PRESSURE" + id, false));
        assertEquals(0xFFFF0000, prefs.getInt("PRESSURECOL" + id, 0));
        assertEquals(1, prefs.getInt("SHOWCLOUDS" + id, -1));
        // the cloudiness mode brings its own colour
        assertEquals(integer(R.integer.COLOR_CLOUDINESS_CLOUD), prefs.getInt("CLOUDINESSCOL" + id, 0));

        // the provider of the kind is asked to redraw this widget
        Intent update = updateBroadcast();
        // The update broadcast must target this provider class and carry this id first.
        assertEquals(WeatherWidgetProviderTemp.class.getName(), update.getComponent().getClassName());
        assertEquals(id, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0]);
        // Running the queued work redraws the widget, after which its texts include the chosen
        // place.
        host.runEnqueuedWork();
        assertTrue(host.texts(id).contains("Ghent"));
    }

    @Test
    public void savesTheSettingsAsDefaultsOfTheKindAndRestoresThem() throws Exception {
        // Configures id 31 without adding it to the host; the long-term provider maps to its own
        // activity.
        screen = ConfigPreferencesScreen.configure(WeatherWidgetProviderTempLongTerm.class, 31);
        assertTrue(screen.activity instanceof ConfigPreferencesActivityLongTerm);
        // Restoring is disabled while the kind has no saved defaults.
        assertFalse(pref("restoreBackToDefaultSettings").isEnabled());
        screen.open("unitsOptions");
        screen.click("useMetrics");
        screen.back();
        screen.click("chooseStyle");
        // chooseStyle opens a list dialog, and picking Green sets the background to the style 5
        // colour, which is saved among the defaults below.
        ConfigPreferencesScreen.chooseItem(ConfigPreferencesScreen.latestDialog(), "Green");
        screen.click("saveAsDefaultSettings");
        assertEquals(getString(R.string.defaultsettings_saved), ShadowToast.getTextOfLatestToast());
        // The save-as-default summary becomes the defaults label, then ': ' and more text.
        assertTrue(pref("saveAsDefaultSettings").getSummary().toString().startsWith(getString(R.string.defaultsettings) + ": "));
        // The defaults are checked under the 99997 suffix; the location is not among them.
        assertFalse(prefs.getBoolean("USE_METR99997", true));
        assertEquals(integer(R.integer.COLOR_BGCOLOR_STYLE5), prefs.getInt("BGCOL99997", 0));
        assertFalse(prefs.contains("LOC99997"));

        // a new long-term widget starts from these defaults; restoring brings them back after changes
        screen = ConfigPreferencesScreen.open(ConfigPreferencesActivityLongTerm.class, 32);
        // Widget 32 opens after the defaults exist, so restore is enabled and the units start
        // non-metric.
        assertTrue(pref("restoreBackToDefaultSettings").isEnabled());
        screen.open("unitsOptions");
        assertFalse(checked("useMetrics"));
        screen.click("useMetrics");
        screen.back();
        screen.open("chooseWeatherProvider");
        screen.change("weatherDataSource", "2");
        screen.back();
        screen.pickColor("backgroundColor", 1);
        // Restore brings back the defaults for units and background colour, but the provider
        // change is not undone, as DATASOURCE32 of 2 below shows.
        screen.click("restoreBackToDefaultSettings");
        assertEquals(getString(R.string.defaultsettings_restored), ShadowToast.getTextOfLatestToast());
        assertEquals(integer(R.integer.COLOR_BGCOLOR_STYLE5), shownColor("backgroundColor"));
        screen.open("unitsOptions");
        assertFalse(checked("useMetrics"));
        screen.back();
        screen.click("savePreferences");
        assertFalse(prefs.getBoolean("USE_METR32", true));
        assertEquals(integer(R.integer.COLOR_BGCOLOR_STYLE5), prefs.getInt("BGCOL32", 0));
        assertEquals(2, prefs.getInt("DATASOURCE32", -1));
        // The last update broadcast comes from widget 32's save and targets the long-term
        // provider.
        assertEquals(WeatherWidgetProviderTempLongTerm.class.getName(),
                updateBroadcast().getComponent().getClassName());
    }

    @Test
    public void donateEntryAndAboutOpen() throws Exception {
        screen = ConfigPreferencesScreen.configure(WeatherWidgetProviderTempBig.class, 41);
        assertTrue(screen.activity instanceof ConfigPreferencesActivityBig);
        // The donate entry opens the store page of the donate package.
        screen.click("getDonateVersion");
        Intent donate = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, donate.getAction());
        assertEquals("market://details?id=be.allavik.rainwidget.donate", donate.getDataString());
        screen.click("about");
        // The about entry starts AboutActivity by explicit component.
        assertEquals(AboutActivity.class.getName(), shadowOf(screen.activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unlockingThePaidProviderStartsAPurchaseThatTheStandInLeavesUnpaid() {
        // This test opens the standard activity for id 51 without adding a widget to the host.
        screen = ConfigPreferencesScreen.open(ConfigPreferencesActivityStandard.class, 51);
        screen.open("chooseWeatherProvider");
        Preference unlock = pref("unlockForecastIO");
        assertEquals(getString(R.string.unlock_forecastio), unlock.getSummary());
        // The click records no purchase: the entry keeps its summary and stays enabled, and source
        // 1 stays out of the list.
        screen.click("unlockForecastIO");
        assertTrue(unlock.isEnabled());
        assertEquals(getString(R.string.unlock_forecastio), unlock.getSummary());
        assertEquals(-1, ((ListPreference) pref("weatherDataSource")).findIndexOfValue("1"));
        screen.back();
        screen.click("savePreferences");
        // With a fallback of true, this needs BOUGHT_FORECASTIO actually stored as false; the
        // source stays at 0.
        assertFalse(prefs.getBoolean("BOUGHT_FORECASTIO", true));
        assertEquals(0, prefs.getInt("DATASOURCE51", -1));
    }

    @Test
    public void aSubScreenRestoredAfterTheProcessWasKilledShowsAndSavesTheStoredSettings() {
        // Stores a configuration for widget 56 (CONFIG_OK, a latitude and imperial units) before
        // the screen opens.
        prefs.edit().putBoolean("CONFIG_OK56", true).putFloat("LAT56", 50f).putBoolean("USE_METR56", false).apply();
        screen = ConfigPreferencesScreen.open(ConfigPreferencesActivityStandard.class, 56);
        screen.open("unitsOptions");
        // restoredInANewProcess returns a new screen object, which must replace the field because
        // pref and checked read it.
        screen = screen.restoredInANewProcess();
        assertFalse(checked("useMetrics"));
        screen.click("useMM");
        screen.back();
        screen.click("savePreferences");
        assertFalse(prefs.getBoolean("USE_METR56", true));
        // Both flags come out false: the stored metric flag kept through the restore, and the
        // millimetre flag toggled off by the click.
        assertFalse(prefs.getBoolean("UNITMM56", true));
    }

    // ----------------------------------------------------------------------- the screens' rules

    @Test
    public void provider3TurnsOffPressureAndProviders1And3ModelRunAndAltitude() {
        screen = ConfigPreferencesScreen.open(ConfigPreferencesActivityStandard.class, 61);
        screen.open("titleOptions");
        // Title pressure and model run are turned on first, so the provider switch has something
        // to clear.
        screen.click("showCurrentPressure");
        screen.click("showModelRun");
        screen.back();
        screen.click("showPressure");
        screen.open("chooseWeatherProvider");
        screen.change("weatherDataSource", "3");
        screen.back();
        // After the switch to source 3, the root pressure option is disabled and unchecked.
        assertFalse(pref("showPressure").isEnabled());
        assertFalse(checked("showPressure"));
        screen.open("titleOptions");
        // Each title option must be disabled and unchecked; the key is passed as the message so a
        // failure names it.
        for (String key : new String[]{"showCurrentPressure", "showModelRun", "showLocationAltitude"}) {
            assertFalse(key, pref(key).isEnabled());
            assertFalse(key, checked(key));
        }
        screen.back();
        screen.click("savePreferences");
        assertEquals(3, prefs.getInt("DATASOURCE61", -1));
        assertFalse(prefs.getBoolean("PRESSURE61", true));
        assertFalse(prefs.getBoolean("TITLE_PRESSURE61", true));

        // a long-term widget saved with source 1: no model run, no altitude, no fetch on every update
        prefs.edit().putBoolean("CONFIG_OK62", true).putFloat("LAT62", 50f).putInt("DATASOURCE62", 1)
                .putBoolean("SHOWMODEL62", true).putInt("UPDATEINTERVAL62", 0).apply();
        // The long-term activity for 62 opens on stored source 1, with model run on and interval
        // 0.
        screen = ConfigPreferencesScreen.open(ConfigPreferencesActivityLongTerm.class, 62);
        screen.open("titleOptions");
        // The long-term title screen has its own precipitation option.
        assertNotNull(pref("showPrecipitationLT"));
        assertFalse(pref("showModelRun").isEnabled());
        assertFalse(checked("showModelRun"));
        assertFalse(pref("showLocationAltitude").isEnabled());
        screen.back();
        screen.open("advancedSettings");
        assertFalse(pref("locationAltitude").isEnabled());
        // Source 1 offers no interval value 0, and saving stores 1 instead of the stored 0.
        assertEquals(-1, ((ListPreference) pref("updateInterval")).findIndexOfValue("0"));
        screen.back();
        screen.click("savePreferences");
        assertEquals(1, prefs.getInt("UPDATEINTERVAL62", -1));
        // The stored SHOWMODEL stays true although the screen showed model run disabled and
        // unchecked.
        assertTrue(prefs.getBoolean("SHOWMODEL62", false));
    }

    @Test
    public void aUnitChangeConvertsTheValuesShownAndSavesThem() {
        // Stored: inches, maximum precipitation 0.394 in, and the automatic temperature scale off.
        prefs.edit().putBoolean("CONFIG_OK71", true).putFloat("LAT71", 50f).putBoolean("UNITMM71", false)
                .putFloat("MAX_PRECIP71", 0.394f).putBoolean("AUTO_SCALE_TEMP71", false).apply();
        screen = ConfigPreferencesScreen.open(ConfigPreferencesActivityStandard.class, 71);
        screen.open("unitsOptions");
        assertEquals("0.394 in", pref("maxPrecipitation").getSummary());
        // 1 in is typed, then useMM converts it: 1 × 25.4 = 25.4 mm, shown and saved as 25.
        screen.change("maxPrecipitation", "1");
        screen.click("useMM");
        assertEquals("25 mm", pref("maxPrecipitation").getSummary());
        screen.click("useMetrics");
        // Turning metric off shows the custom scale in Fahrenheit; 82 °F matches 28 °C, which is
        // 82.4 °F shown as 82.
        assertEquals("32 °F", pref("customScaleMinTemp").getSummary());
        assertEquals("82 °F", pref("customScaleMaxTemp").getSummary());
        // 79 against a maximum of 82 leaves 3 degrees, below the gap of 4, so the text stays 32.
        screen.change("customScaleMinTemp", "79");
        assertEquals("32", ((EditTextPreference) pref("customScaleMinTemp")).getText());
        screen.click("customScaleMinTemp");
        EditText minField = ShadowDialog.getLatestDialog().findViewById(android.R.id.edit);
        // The bit test looks for the signed flag inside the combined input type; the dialog is
        // then dismissed so later clicks reach the screen.
        assertTrue("a minimum below zero can be typed", (minField.getInputType() & InputType.TYPE_NUMBER_FLAG_SIGNED) != 0);
        ShadowDialog.getLatestDialog().dismiss();
        screen.change("windSpeedUnit", "1");
        // A new wind unit resets the maximum to 20 m/s in that unit: about 44.7 mi/h, shown as 44.
        assertEquals("44 mi/h", pref("maxWindspeed").getSummary());
        screen.change("windSpeedUnit", "4");
        // On Beaufort the reset gives 8; typing 6 snaps to 4, which is saved as MAX_WINDSPEED 4.
        assertEquals("8 Beaufort", pref("maxWindspeed").getSummary());
        screen.change("maxWindspeed", "6");
        assertEquals("4 Beaufort", pref("maxWindspeed").getSummary());
        screen.change("pressureUnit", "1");
        // Pressure unit 1 is summarised as inHg.
        assertEquals("inHg", pref("pressureUnit").getSummary());
        screen.back();
        screen.click("savePreferences");
        assertTrue(prefs.getBoolean("UNITMM71", false));
        assertEquals(25f, prefs.getFloat("MAX_PRECIP71", 0), 0.0001f);
        assertFalse(prefs.getBoolean("USE_METR71", true));
        assertEquals(32, prefs.getInt("CUSTOM_MIN_TEMP71", 0));
        assertEquals(82, prefs.getInt("CUSTOM_MAX_TEMP71", 0));
        assertEquals(4, prefs.getInt("WINDSPEEDUNIT71", -1));
        assertEquals(4, prefs.getInt("MAX_WINDSPEED71", -1));
        assertEquals(1, prefs.getInt("PRESSUREUNIT71", -1));
    }

    @Test
    public void theScalingAndAltitudeDialogsCheckTheirValues() {
        screen = ConfigPreferencesScreen.open(ConfigPreferencesActivityStandard.class, 81);
        screen.open("advancedSettings");
        Preference scaling = pref("scaling");
        assertEquals(getString(R.string.default_settings), scaling.getSummary());
        // The arguments are portrait width, portrait height, landscape width, landscape height,
        // ratio, whether to use the ratio, and the button; an empty width is refused with the
        // dimension error.
        setScaling("", "2", "4", "1", "3.0", false, DialogInterface.BUTTON_POSITIVE);
        assertEquals(getString(R.string.scalingdialog_error_dimension), ShadowToast.getTextOfLatestToast());
        // A width of 25 is refused too, and the summary stays on default.
        setScaling("25", "2", "4", "1", "3.0", false, DialogInterface.BUTTON_POSITIVE);
        assertEquals(getString(R.string.scalingdialog_error_dimension), ShadowToast.getTextOfLatestToast());
        assertEquals(getString(R.string.default_settings), scaling.getSummary());
        // Ratio 5.0 is refused even with the ratio unused, leaving the summary on default.
        setScaling("5", "2", "4", "1", "5.0", false, DialogInterface.BUTTON_POSITIVE);
        assertEquals(getString(R.string.default_settings), scaling.getSummary());
        setScaling("5", "2", "4", "1", "3.0", false, DialogInterface.BUTTON_POSITIVE);
        // A valid 5x2 / 4x1 entry without the ratio shows both sizes, with no space after the
        // portrait colon.
        assertEquals(getString(R.string.common_portrait) + ":5x2 - " + getString(R.string.common_landscape) + ": 4x1", scaling.getSummary());
        // The neutral button puts the summary back to default settings whatever was typed.
        setScaling("5", "2", "4", "1", "4.5", true, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(getString(R.string.default_settings), scaling.getSummary());
        setScaling("4", "1", "4", "1", "4.5", true, DialogInterface.BUTTON_POSITIVE);
        // With the ratio checked and 4.5 typed, the summary shows the ratio alone.
        assertEquals(getString(R.string.custom_ratio) + ": 4.5", scaling.getSummary());

        setAltitude("8000", false);
        // 8000 m is refused with the altitude error.
        assertEquals(getString(R.string.altitudedialog_error_altitude), ShadowToast.getTextOfLatestToast());
        setAltitude("120", false);
        screen.back();
        screen.click("savePreferences");
        // The saved dimensions are those of the last accepted entry: custom ratio on, 4.5,
        // portrait width 4.
        assertTrue(prefs.getBoolean("USECUSTOMRATIO81", false));
        assertEquals(4.5f, prefs.getFloat("DIM_CUSTOMRATIO81", 0), 0.0001f);
        assertEquals(4, prefs.getInt("DIM_PORTRAIT_WIDTH81", 0));
        assertFalse(prefs.getBoolean("DEFAULT_LOC_ALT81", true));
        assertEquals(120, prefs.getInt("LOC_ALT81", 0));

        screen = ConfigPreferencesScreen.open(ConfigPreferencesActivityBig.class, 82);
        screen.open("advancedSettings");
        // The big activity disables scaling.
        assertFalse(pref("scaling").isEnabled());
    }

    @Test
    public void turningAnOptionOffAndOnLeavesItsDependentOptionOff() {
        screen = ConfigPreferencesScreen.open(ConfigPreferencesActivityStandard.class, 91);
        screen.open("weatherSymbolOptions");
        // The dependent option is checked first, then its parent is toggled off and on.
        screen.click("weatherIconsTemperature");
        screen.click("showWeatherSymbols");
        assertFalse(pref("weatherIconsTemperature").isEnabled());
        screen.click("showWeatherSymbols");
        assertTrue(pref("weatherIconsTemperature").isEnabled());
        // Turning the parent back on re-enables the dependent option but leaves it unchecked.
        assertFalse(checked("weatherIconsTemperature"));
        assertTrue(pref("showGrayMoonIcons").isEnabled());
        screen.change("weatherIconTheme", "1");
        // Theme 1 disables the grey-moon option.
        assertFalse(pref("showGrayMoonIcons").isEnabled());
        screen.back();
        screen.open("advancedSettings");
        screen.click("activateClickZones");
        screen.click("activateForecastDetailClickZones");
        screen.click("activateClickZones");
        // Tap zones follow the same rule: the details zone, checked before, is disabled while
        // zones are off and ends up saved false.
        assertFalse(pref("activateForecastDetailClickZones").isEnabled());
        screen.click("activateClickZones");
        screen.back();
        screen.open("lineThicknessOptions");
        screen.click("tempLineBadges");
        screen.click("tempLineBadgesNoDecimals");
        screen.click("tempLineBadges");
        // Temperature badges follow it too, and the no-decimals flag ends up saved false.
        assertFalse(pref("tempLineBadgesColor").isEnabled());
        screen.click("tempLineBadges");
        screen.back();
        screen.click("savePreferences");
        // In the saved values, the parents end on and their dependents off.
        assertTrue(prefs.getBoolean("WEATHERSYBMOLS91", false));
        assertFalse(prefs.getBoolean("WEATHERICONSTEMP91", true));
        assertTrue(prefs.getBoolean("ACTIVATECLICKZONES91", false));
        assertFalse(prefs.getBoolean("ACTIVATEFORECASTDETAILCLICKZONE91", true));
        assertTrue(prefs.getBoolean("TEMP_BADGES91", false));
        assertFalse(prefs.getBoolean("TEMP_BADGES_NO_DECIMALS91", true));

        // a long-term widget puts no symbols on the temperature line
        screen = ConfigPreferencesScreen.open(ConfigPreferencesActivityLongTerm.class, 92);
        screen.open("weatherSymbolOptions");
        // On the long-term activity, the follow-the-temperature option is disabled from the start.
        assertFalse(pref("weatherIconsTemperature").isEnabled());
    }

    // ------------------------------------------------------------------------------- helpers

    private Preference pref(String key) {
        // Looks the key up on whichever screen the field holds now.
        return screen.pref(key);
    }

    private boolean checked(String key) {
        // The cast works only on two-state entries such as checkboxes or switches; any other
        // preference type throws ClassCastException.
        return ((TwoStatePreference) screen.pref(key)).isChecked();
    }

    /** The colour a picker shows: it keeps it under its key. */
    private int shownColor(String key) {
        // The key must belong to a colour picker, whose value is read from prefs under the bare
        // key; the fallback of 1 makes an absent value show up as a mismatch.
        assertTrue(pref(key) instanceof ColorPickerPreference);
        return prefs.getInt(key, 1);
    }

    private void setScaling(String portraitWidth, String portraitHeight, String landscapeWidth, String landscapeHeight,
                            String ratio, boolean useRatio, int button) {
        // Opens the dialog, fills all five fields and the ratio checkbox, presses the given
        // button, then idles so posted work finishes before the caller asserts.
        screen.click("scaling");
        AlertDialog dialog = ConfigPreferencesScreen.latestDialog();
        ((EditText) dialog.findViewById(R.id.portrait_width)).setText(portraitWidth);
        ((EditText) dialog.findViewById(R.id.portrait_height)).setText(portraitHeight);
        ((EditText) dialog.findViewById(R.id.landscape_width)).setText(landscapeWidth);
        ((EditText) dialog.findViewById(R.id.landscape_height)).setText(landscapeHeight);
        ((EditText) dialog.findViewById(R.id.custom_ratio)).setText(ratio);
        ((CheckBox) dialog.findViewById(R.id.use_custom_ratio)).setChecked(useRatio);
        dialog.getButton(button).performClick();
        ConfigPreferencesScreen.idle();
    }

    private void setAltitude(String altitude, boolean useDefault) {
        // Opens the altitude dialog, sets the default checkbox and the typed altitude, presses OK,
        // then idles for the same reason.
        screen.click("locationAltitude");
        AlertDialog dialog = ConfigPreferencesScreen.latestDialog();
        ((CheckBox) dialog.findViewById(R.id.useDefaultLocationAltitudeCheckBox)).setChecked(useDefault);
        ((EditText) dialog.findViewById(R.id.locationAltitudeEditText)).setText(altitude);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ConfigPreferencesScreen.idle();
    }

    private static Intent updateBroadcast() {
        // Keeps the last APPWIDGET_UPDATE among all broadcasts sent so far, so after several saves
        // the latest one wins; fails if none was sent.
        Intent update = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {
                update = intent;
            }
        }
        assertNotNull("no update broadcast", update);
        return update;
    }

    /**
     * Resolves a string resource through the Robolectric application.
     */
    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Reads an integer resource; the tests use it for the colour constants the screens save.
     */
    private static int integer(int id) {
        return RuntimeEnvironment.getApplication().getResources().getInteger(id);
    }
}
