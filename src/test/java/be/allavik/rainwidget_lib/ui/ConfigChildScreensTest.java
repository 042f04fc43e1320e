/*
 * Drives each framework child settings screen through the static helpers. start launches a screen
 * whose launch intent extras are its seed. click, pick, type, slide and pickColor act on a
 * preference by key, and press hits a button of the latest dialog. back ends the screen and
 * returns the intent whose extras the test reads. Each test seeds the intent, changes a few
 * entries, and checks enabled states and summaries along the way before asserting on the
 * handed-back extras. Most result reads use a fallback opposite to the expected value, so a
 * missing extra fails the assertion.
 */
package be.allavik.rainwidget_lib.ui;

import static be.allavik.rainwidget_lib.ui.FrameworkPreferenceScreens.back;
import static be.allavik.rainwidget_lib.ui.FrameworkPreferenceScreens.click;
import static be.allavik.rainwidget_lib.ui.FrameworkPreferenceScreens.pick;
import static be.allavik.rainwidget_lib.ui.FrameworkPreferenceScreens.pickColor;
import static be.allavik.rainwidget_lib.ui.FrameworkPreferenceScreens.press;
import static be.allavik.rainwidget_lib.ui.FrameworkPreferenceScreens.slide;
import static be.allavik.rainwidget_lib.ui.FrameworkPreferenceScreens.start;
import static be.allavik.rainwidget_lib.ui.FrameworkPreferenceScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.ListPreference;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import be.allavik.rainwidget_lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * The child screens of the framework settings flow: each is seeded from its launch extras and
 * hands the values back on Back, under the rules of its AndroidX twin.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigChildScreensTest {

    /**
     * Builds an explicit intent against the Robolectric application; callers chain putExtra on it
     * to seed the screen, and putExtra returns the same Intent object.
     */
    private static Intent intent(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    @Test
    public void aboutShowsTheVersionAndItsEntriesStartTheirIntents() {
        AboutActivity about = start(AboutActivity.class, intent(AboutActivity.class));
        // The version summary must begin with three dot-separated numbers; anything may follow the
        // third one.
        assertTrue(about.findPreference("aboutVersion").getSummary().toString().matches("\\d+\\.\\d+\\.\\d+.*"));

        click(about, "aboutRating");
        // getNextStartedActivity pops the oldest recorded start, so each click is followed by its
        // own read, or the next check would see the previous intent.
        Intent rate = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The store link is built from the running package name, so the check holds for whatever
        // package hosts the screen.
        assertEquals("market://details?id=" + about.getPackageName(), rate.getDataString());

        click(about, "aboutPrivacyPolicy");
        Intent privacy = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertTrue(privacy.getDataString().startsWith("https://"));

        click(about, "aboutMessage");
        // The mail intent arrives wrapped in a chooser; the SENDTO intent itself is read back from
        // the chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
    }

    @Test
    public void titleScreensHandBackTheirFlagsAndFollowTheProvider() {
        // met.no: everything offered, a tap changes the value handed back
        Intent seed = intent(ConfigTitleActivity.class).putExtra("weather_model", 0)
                .putExtra("showCurrentPressure", true).putExtra("showModelRun", true).putExtra("showWindChill", true);
        ConfigTitleActivity title = start(ConfigTitleActivity.class, seed);
        click(title, "showTitleUVIndex");
        // Only the UV index was tapped; showPrecipitation and showCurrentWind were never seeded,
        // so the values checked for them are what the screen hands back on its own.
        Intent result = back(title);
        assertTrue(result.getBooleanExtra("showPrecipitation", false));
        assertTrue(result.getBooleanExtra("showCurrentPressure", false));
        assertTrue(result.getBooleanExtra("showModelRun", false));
        assertTrue(result.getBooleanExtra("showWindChill", false));
        assertTrue(result.getBooleanExtra("showTitleUVIndex", false));
        // The fallback here is true, so this passes only if the screen actually writes false for
        // the wind flag.
        assertFalse(result.getBooleanExtra("showCurrentWind", true));

        // NOAA (3) has no pressure, no model run and no altitude
        title = start(ConfigTitleActivity.class, seed.putExtra("weather_model", 3).putExtra("showLocationAltitude", true));
        assertFalse(title.findPreference("showCurrentPressure").isEnabled());
        assertFalse(title.findPreference("showModelRun").isEnabled());
        assertFalse(title.findPreference("showLocationAltitude").isEnabled());
        // The disabled entries come back false even though the seed set them true.
        result = back(title);
        assertFalse(result.getBooleanExtra("showCurrentPressure", true));
        assertFalse(result.getBooleanExtra("showModelRun", true));
        assertFalse(result.getBooleanExtra("showLocationAltitude", true));

        // long-term: Apple WeatherKit (1) and NOAA (3) have no model run and no altitude
        for (int provider : new int[] {1, 3}) {
            // A fresh intent for each provider, with precipitation seeded off so the tap below
            // must turn it on.
            Intent lt = intent(ConfigTitleActivityLongTerm.class).putExtra("weather_model", provider)
                    .putExtra("showPrecipitationLT", false).putExtra("showModelRun", true).putExtra("showLocationAltitude", true);
            ConfigTitleActivityLongTerm longTerm = start(ConfigTitleActivityLongTerm.class, lt);
            assertFalse(longTerm.findPreference("showModelRun").isEnabled());
            assertFalse(longTerm.findPreference("showLocationAltitude").isEnabled());
            click(longTerm, "showPrecipitationLT");
            result = back(longTerm);
            assertTrue(result.getBooleanExtra("showPrecipitationLT", false));
            assertFalse(result.getBooleanExtra("showModelRun", true));
            assertFalse(result.getBooleanExtra("showLocationAltitude", true));
        }
        // Provider 2 keeps model run and altitude enabled, so the seeded trues pass through;
        // precipitation was not seeded and comes back true.
        ConfigTitleActivityLongTerm longTerm = start(ConfigTitleActivityLongTerm.class, intent(ConfigTitleActivityLongTerm.class)
                .putExtra("weather_model", 2).putExtra("showModelRun", true).putExtra("showLocationAltitude", true));
        result = back(longTerm);
        assertTrue(result.getBooleanExtra("showPrecipitationLT", false));
        assertTrue(result.getBooleanExtra("showModelRun", false));
        assertTrue(result.getBooleanExtra("showLocationAltitude", false));
    }

    @Test
    public void unitsScreenConvertsTheScalesWithTheirUnits() {
        // Seed: metric, millimetres, wind unit 0, automatic temperature scale on, custom scale 0
        // to 28 °C, maximum precipitation 4.0 and maximum wind 20.
        Intent seed = intent(ConfigUnitsActivity.class).putExtra("useMetrics", true).putExtra("useMM", true)
                .putExtra("windSpeedUnit", 0).putExtra("showHour24HFormat", true).putExtra("showDayFirstFormat", false)
                .putExtra("maxPrecipitation", 4.0).putExtra("maxWindspeed", 20).putExtra("autoScaleTemp", true)
                .putExtra("customScaleMinTemp", 0).putExtra("customScaleMaxTemp", 28);
        ConfigUnitsActivity units = start(ConfigUnitsActivity.class, seed);
        // The custom maximum is disabled while the automatic scale is on; the click turns the
        // automatic scale off and enables it.
        assertFalse(units.findPreference("customScaleMaxTemp").isEnabled());
        click(units, "autoScaleTemp");
        assertTrue(units.findPreference("customScaleMaxTemp").isEnabled());
        // at least 4 degrees between minimum and maximum
        type(units, "customScaleMaxTemp", "3");
        // Typing 3 against a minimum of 0 leaves only 3 degrees, so it is refused and the summary
        // keeps the seeded 28 °C; 30 is then accepted.
        assertEquals("28 °C", units.findPreference("customScaleMaxTemp").getSummary().toString());
        type(units, "customScaleMaxTemp", "30");
        // °F: 0 °C is 32 °F, 30 °C is 86 °F
        click(units, "useMetrics");
        // The unit switch converts the stored values, not only the labels: the min and max are
        // handed back below as 32 and 86.
        assertEquals("86 °F", units.findPreference("customScaleMaxTemp").getSummary().toString());
        // inches: 4 mm is 0.2 in
        click(units, "useMM");
        // 4 mm is 4 / 25.4 ≈ 0.157 in, shown with one decimal as 0.2, and the handed-back
        // maxPrecipitation is that same 0.2 rather than the unrounded value.
        assertEquals("0.2 in", units.findPreference("maxPrecipitation").getSummary().toString());
        // a new wind unit resets the maximum to 20 m/s in that unit; Beaufort snaps to 4, 8 or 12
        pick(units, "windSpeedUnit", "3");
        // Unit 3 shows 20 m/s as 20 × 3.6 = 72 km/h.
        assertEquals("72 km/h", units.findPreference("maxWindspeed").getSummary().toString());
        pick(units, "windSpeedUnit", "4");
        // On Beaufort the reset maximum lands on 8 of the 4, 8, 12 steps.
        assertEquals("8 Beaufort", units.findPreference("maxWindspeed").getSummary().toString());
        // A typed 10 is snapped to one of the Beaufort steps; the result below expects 12.
        type(units, "maxWindspeed", "10");

        // Every extra is read with a fallback opposite to the expected value, so an absent key
        // fails.
        Intent result = back(units);
        assertFalse(result.getBooleanExtra("useMetrics", true));
        assertFalse(result.getBooleanExtra("useMM", true));
        assertEquals(4, result.getIntExtra("windSpeedUnit", 0));
        assertEquals(12, result.getIntExtra("maxWindspeed", 0));
        assertEquals(0.2, result.getDoubleExtra("maxPrecipitation", 0), 1e-9);
        assertFalse(result.getBooleanExtra("autoScaleTemp", true));
        // The minimum was never touched, but it is handed back converted too: 0 °C as 32 °F.
        assertEquals(32, result.getIntExtra("customScaleMinTemp", 0));
        assertEquals(86, result.getIntExtra("customScaleMaxTemp", 0));
        // Untouched flags pass through unchanged from the seed.
        assertTrue(result.getBooleanExtra("showHour24HFormat", false));
        assertFalse(result.getBooleanExtra("showDayFirstFormat", true));
    }

    @Test
    public void advancedScreenHandsBackItsValuesAndChecksTheDialogs() {
        // Seed: interval 0, tap zones on, default altitude with -1 as the altitude, a 4x1 widget
        // in both orientations, ratio 3.5, provider 0.
        Intent seed = intent(ConfigAdvancedActivity.class).putExtra("updateInterval", 0).putExtra("fixedWidth", 0)
                .putExtra("activateClickZones", true).putExtra("activateForecastDetailClickZones", true)
                .putExtra("useDefaultLocationAltitude", true).putExtra("locationAltitude", -1)
                .putExtra("portraitWidth", 4).putExtra("portraitHeight", 1).putExtra("landscapeWidth", 4)
                .putExtra("landscapeHeight", 1).putExtra("customRatio", 3.5f).putExtra("weather_provider", 0);
        ConfigAdvancedActivity advanced = start(ConfigAdvancedActivity.class, seed);
        // With interval 0 the summary is the interval description text, not an entry label.
        assertEquals(advanced.getString(R.string.setting_setinterval_description),
                advanced.findPreference("updateInterval").getSummary().toString());

        pick(advanced, "updateInterval", "3");
        pick(advanced, "fixedWidth", "1");
        // notifyNew was not seeded, so one click turns it on, as the result shows.
        click(advanced, "notifyNew");
        // tap zones off: no details zone either
        click(advanced, "activateClickZones");
        assertFalse(advanced.findPreference("activateForecastDetailClickZones").isEnabled());

        // altitude: the default needs no typed value; more than 7000 m is refused, 250 m is taken
        click(advanced, "locationAltitude");
        // The default-altitude checkbox is still checked from the seed, so OK is accepted with no
        // typed value and no toast appears.
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(ShadowToast.getTextOfLatestToast());
        click(advanced, "locationAltitude");
        AlertDialog altitude = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) altitude.findViewById(R.id.useDefaultLocationAltitudeCheckBox)).setChecked(false);
        ((EditText) altitude.findViewById(R.id.locationAltitudeEditText)).setText("7001");
        // 7001 m is refused with the altitude error toast.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(advanced.getString(R.string.altitudedialog_error_altitude), ShadowToast.getTextOfLatestToast());
        click(advanced, "locationAltitude");
        altitude = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) altitude.findViewById(R.id.useDefaultLocationAltitudeCheckBox)).setChecked(false);
        ((EditText) altitude.findViewById(R.id.locationAltitudeEditText)).setText("250");
        // 250 m is accepted; the result later carries useDefaultLocationAltitude false and
        // altitude 250.
        press(DialogInterface.BUTTON_POSITIVE);

        // scaling: a ratio of 5 is refused and nothing changes; 5x2 with ratio 4 is taken
        click(advanced, "scaling");
        AlertDialog scaling = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) scaling.findViewById(R.id.portrait_width)).setText("5");
        ((EditText) scaling.findViewById(R.id.custom_ratio)).setText("5");
        // Only the portrait width and the ratio were changed here; the ratio of 5 makes the dialog
        // refuse the whole entry with the dimension error.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(advanced.getString(R.string.scalingdialog_error_dimension), ShadowToast.getTextOfLatestToast());
        // A refused entry leaves the summary on the default-settings text.
        assertEquals(advanced.getString(R.string.default_settings), advanced.findPreference("scaling").getSummary().toString());
        // an emptied field is refused too
        click(advanced, "scaling");
        ((EditText) ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.portrait_width)).setText("");
        // An emptied width is refused as well, and the summary check shows nothing was taken.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(advanced.getString(R.string.default_settings), advanced.findPreference("scaling").getSummary().toString());
        click(advanced, "scaling");
        scaling = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) scaling.findViewById(R.id.portrait_width)).setText("5");
        ((EditText) scaling.findViewById(R.id.portrait_height)).setText("2");
        ((EditText) scaling.findViewById(R.id.custom_ratio)).setText("4");
        // Portrait 5x2 with ratio 4 is accepted, while landscape keeps the seeded width of 4.
        press(DialogInterface.BUTTON_POSITIVE);

        Intent result = back(advanced);
        assertEquals(3, result.getIntExtra("updateInterval", 0));
        assertEquals(1, result.getIntExtra("fixedWidth", 0));
        assertTrue(result.getBooleanExtra("notifyNew", false));
        assertFalse(result.getBooleanExtra("activateClickZones", true));
        assertFalse(result.getBooleanExtra("activateForecastDetailClickZones", true));
        assertFalse(result.getBooleanExtra("useDefaultLocationAltitude", true));
        assertEquals(250, result.getIntExtra("locationAltitude", 0));
        assertEquals(5, result.getIntExtra("portraitWidth", 0));
        assertEquals(2, result.getIntExtra("portraitHeight", 0));
        assertEquals(4, result.getIntExtra("landscapeWidth", 0));
        // The ratio comes back as the accepted 4, not the seeded 3.5.
        assertEquals(4f, result.getFloatExtra("customRatio", 0), 0);
    }

    @Test
    public void advancedScreenOffersWhatTheProviderAndWidgetKindAllow() {
        // Apple WeatherKit (1): no fetch on every update, no altitude; big widget: no scaling
        ConfigAdvancedActivity advanced = start(ConfigAdvancedActivity.class, intent(ConfigAdvancedActivity.class)
                .putExtra("weather_provider", 1).putExtra("updateInterval", 1).putExtra("isBigWidget", true));
        // With provider 1 and the big-widget flag, the interval list has no entry value 0, and
        // altitude and scaling are disabled.
        ListPreference interval = (ListPreference) advanced.findPreference("updateInterval");
        assertFalse(Arrays.asList(interval.getEntryValues()).contains("0"));
        assertFalse(advanced.findPreference("locationAltitude").isEnabled());
        assertFalse(advanced.findPreference("scaling").isEnabled());

        // long-term widget: its own tap-zone text; met.no offers fetching on every update
        advanced = start(ConfigAdvancedActivity.class, intent(ConfigAdvancedActivity.class).putExtra("isLTWidget", true));
        // Only the long-term flag is set here; no provider or big-widget extra is given.
        assertEquals(advanced.getString(R.string.settings_tapzones_summary_lt),
                advanced.findPreference("activateClickZones").getSummary().toString());
        assertTrue(Arrays.asList(((ListPreference) advanced.findPreference("updateInterval")).getEntryValues()).contains("0"));
        assertTrue(advanced.findPreference("locationAltitude").isEnabled());
        assertTrue(advanced.findPreference("scaling").isEnabled());
    }

    @Test
    public void dayNightScreenHandsBackItsStripsAndColours() {
        // The colours are ARGB ints with alpha in the top byte; the day colour is never touched
        // and must come back as seeded.
        ConfigDayNightActivity dayNight = start(ConfigDayNightActivity.class, intent(ConfigDayNightActivity.class)
                .putExtra("showDayNightShade", true).putExtra("showNightStrip", false).putExtra("nightStripColor", 0x55000088)
                .putExtra("showDayStrip", true).putExtra("dayStripColor", 0x33FFFF00));
        // The night strip starts off, and one click turns it on before its colour is picked.
        click(dayNight, "showNightStrip");
        pickColor(dayNight, "nightStripColor", 0x66112233);
        Intent result = back(dayNight);
        assertTrue(result.getBooleanExtra("showDayNightShade", false));
        assertTrue(result.getBooleanExtra("showNightStrip", false));
        assertEquals(0x66112233, result.getIntExtra("nightStripColor", 0));
        assertTrue(result.getBooleanExtra("showDayStrip", false));
        assertEquals(0x33FFFF00, result.getIntExtra("dayStripColor", 0));
    }

    @Test
    public void lineScreenHandsBackWidthsStylesAndBadges() {
        // Only the temperature thickness, the pressure style and the badge settings are seeded;
        // the other widths and styles are handed back at 0.25 thickness and 30 for the
        // wind-direction style.
        ConfigLineThicknessActivity lines = start(ConfigLineThicknessActivity.class, intent(ConfigLineThicknessActivity.class)
                .putExtra("tempThickness", 0.25f).putExtra("pressureLineStyle", 20).putExtra("tempLineBadges", true)
                .putExtra("tempLineBadgesNoDecimals", true).putExtra("tempLineBadgesColor", 2));
        // Style value 20 is summarised with the dashed description.
        assertEquals(lines.getString(R.string.dashedDescription), lines.findPreference("pressureLineStyle").getSummary().toString());
        // The slider works in hundredths: 50 comes back as thickness 0.5.
        slide(lines, "tempThickness", 50);
        pick(lines, "humidityLineStyle", "40");
        pick(lines, "windspeedLineStylePoint", "3");
        // without badges there is nothing to colour or round
        click(lines, "tempLineBadges");
        assertFalse(lines.findPreference("tempLineBadgesColor").isEnabled());
        Intent result = back(lines);
        assertEquals(0.5f, result.getFloatExtra("tempThickness", 0), 1e-6);
        assertEquals(0.25f, result.getFloatExtra("pressureThickness", 0), 1e-6);
        assertEquals(20, result.getIntExtra("pressureLineStyle", 0));
        assertEquals(40, result.getIntExtra("humidityLineStyle", 0));
        assertEquals(30, result.getIntExtra("winddirectionLineStyle", 0));
        assertEquals(3, result.getIntExtra("windspeedLineStylePoint", 0));
        assertFalse(result.getBooleanExtra("tempLineBadges", true));
        // The no-decimals flag was seeded true but comes back false once badges are off, while the
        // badge colour keeps its seeded 2.
        assertFalse(result.getBooleanExtra("tempLineBadgesNoDecimals", true));
        assertEquals(2, result.getIntExtra("tempLineBadgesColor", 0));
    }

    @Test
    public void providerScreenOffersThePaidSourceOnlyOncePurchased() {
        ConfigWeatherProviderActivity provider = start(ConfigWeatherProviderActivity.class, intent(ConfigWeatherProviderActivity.class)
                .putExtra("weatherDataSource", 0).putExtra("unlockForecastIO", false));
        ListPreference source = (ListPreference) provider.findPreference("weatherDataSource");
        // With unlockForecastIO false, source value 1 is not among the entries, so
        // findIndexOfValue returns -1.
        assertEquals(-1, source.findIndexOfValue("1"));
        // the billing stand-in sells nothing: the unlock entry stays, the paid source stays locked
        click(provider, "unlockForecastIO");
        // The click records no purchase, so the unlock entry stays enabled and source 1 stays out
        // of the list.
        assertTrue(provider.findPreference("unlockForecastIO").isEnabled());
        assertEquals(-1, source.findIndexOfValue("1"));
        pick(provider, "weatherDataSource", "3");
        // The list summary follows the picked entry: value 3 is labelled NOAA.
        assertEquals("NOAA", source.getSummary().toString());
        Intent result = back(provider);
        assertEquals(3, result.getIntExtra("weatherDataSource", 0));
        // The unlock flag is handed back as it came in, false.
        assertFalse(result.getBooleanExtra("unlockForecastIO", true));

        provider = start(ConfigWeatherProviderActivity.class, intent(ConfigWeatherProviderActivity.class)
                .putExtra("weatherDataSource", 0).putExtra("unlockForecastIO", true));
        // Already unlocked: the unlock entry is disabled, and source 1 can be picked and is handed
        // back.
        assertFalse(provider.findPreference("unlockForecastIO").isEnabled());
        pick(provider, "weatherDataSource", "1");
        result = back(provider);
        assertEquals(1, result.getIntExtra("weatherDataSource", 0));
        assertTrue(result.getBooleanExtra("unlockForecastIO", false));
    }

    @Test
    public void symbolsScreenHandsBackItsValues() {
        // Seeded with theme 1, scale 0.3 and symbols that follow the temperature line.
        ConfigWeatherSymbolsActivity symbols = start(ConfigWeatherSymbolsActivity.class, intent(ConfigWeatherSymbolsActivity.class)
                .putExtra("showWeatherSymbols", true).putExtra("weatherIconTheme", 1).putExtra("weatherIconScale", 0.3f)
                .putExtra("weatherIconsTemperature", true).putExtra("isLongTerm", false));
        // the grey moon shows only with the coloured symbols, not the black or white Climacons
        assertFalse(symbols.findPreference("showGrayMoonIcons").isEnabled());
        pick(symbols, "weatherIconTheme", "4");
        // Theme 4 is labelled Tick and re-enables the grey-moon option, which the next click turns
        // on.
        assertEquals("Tick", symbols.findPreference("weatherIconTheme").getSummary().toString());
        click(symbols, "showGrayMoonIcons");
        // The scale slider also works in hundredths: 40 comes back as 0.4.
        slide(symbols, "weatherIconScale", 40);
        // without symbols they cannot follow the temperature line
        click(symbols, "showWeatherSymbols");
        assertFalse(symbols.findPreference("weatherIconsTemperature").isEnabled());
        Intent result = back(symbols);
        assertFalse(result.getBooleanExtra("showWeatherSymbols", true));
        // weatherIconsTemperature was seeded true but comes back false once symbols are off.
        assertFalse(result.getBooleanExtra("weatherIconsTemperature", true));
        assertEquals(4, result.getIntExtra("weatherIconTheme", 0));
        assertEquals(0.4f, result.getFloatExtra("weatherIconScale", 0), 1e-6);
        assertTrue(result.getBooleanExtra("showGrayMoonIcons", false));
        // A fresh launch with only theme 0 has grey moon enabled, and switching to theme 2
        // disables it as theme 1 did.
        symbols = start(ConfigWeatherSymbolsActivity.class, intent(ConfigWeatherSymbolsActivity.class).putExtra("weatherIconTheme", 0));
        assertTrue(symbols.findPreference("showGrayMoonIcons").isEnabled());
        pick(symbols, "weatherIconTheme", "2");
        assertFalse(symbols.findPreference("showGrayMoonIcons").isEnabled());
    }
}
