package be.allavik.rainwidget_lib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;

import be.allavik.rainwidget_lib.R;
import be.allavik.rainwidget_lib.start.WidgetHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives the AndroidX settings screens of one widget as a user does: the configure activity that
 * the host opens, taps on the entries of the shown screen, their dialogs, Up.
 */
public class ConfigPreferencesScreen {
    public final ConfigPreferencesActivity activity;
    private final ActivityController<? extends ConfigPreferencesActivity> controller;

    private ConfigPreferencesScreen(ActivityController<? extends ConfigPreferencesActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** Opens the configure activity as the host does when a widget is added. */
    public static ConfigPreferencesScreen open(Class<? extends ConfigPreferencesActivity> kind, int widgetId) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        ConfigPreferencesScreen screen = new ConfigPreferencesScreen(Robolectric.buildActivity(kind, intent).setup());
        idle();
        return screen;
    }

    /** The screen as the system brings it back after killing the process: its saved state, a new view model. */
    public ConfigPreferencesScreen restoredInANewProcess() {
        Bundle saved = new Bundle();
        controller.pause().stop().saveInstanceState(saved).destroy();
        ConfigPreferencesScreen screen = new ConfigPreferencesScreen(Robolectric.buildActivity(activity.getClass(), activity.getIntent()).setup(saved));
        idle();
        return screen;
    }

    /** Opens the configure activity that the provider's appwidget-provider XML names. */
    public static ConfigPreferencesScreen configure(Class<? extends AppWidgetProvider> provider, int widgetId) throws Exception {
        String configure = WidgetHost.providerInfo(provider).getAttributeValue("http://schemas.android.com/apk/res/android", "configure");
        return open(Class.forName(configure).asSubclass(ConfigPreferencesActivity.class), widgetId);
    }

    /** The screen shown: the root or a sub-screen. */
    public PreferenceFragmentCompat shown() {
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    public Preference pref(String key) {
        Preference preference = shown().findPreference(key);
        assertNotNull(key, preference);
        return preference;
    }

    public void click(String key) {
        pref(key).performClick();
        idle();
    }

    /** Taps an entry of the root screen that opens a sub-screen. */
    public void open(String key) {
        click(key);
        assertTrue(key, !(shown() instanceof ConfigPreferencesFragment));
    }

    /** Up, back to the root screen. */
    public void back() {
        activity.onSupportNavigateUp();
        idle();
    }

    /** What a list, text or seek-bar preference's own dialog or bar does with a new value. */
    public void change(String key, Object value) {
        Preference preference = pref(key);
        if (preference.callChangeListener(value)) {
            if (preference instanceof ListPreference) {
                ((ListPreference) preference).setValue((String) value);
            } else if (preference instanceof EditTextPreference) {
                ((EditTextPreference) preference).setText((String) value);
            } else {
                ((SeekBarPreference) preference).setValue((Integer) value);
            }
        }
        idle();
    }

    /** Searches a place through the location entry (the GeoNames web API) and picks one. */
    public void searchPlace(String query, String choice) throws InterruptedException {
        click("location");
        AlertDialog search = latestDialog();
        ((EditText) search.findViewById(R.id.searchLocation)).setText(query);
        search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        chooseItem(dialogAfter(search), choice);
    }

    /** The dialog that follows a search dialog: the search runs on a background thread, its result opens the chooser. */
    static AlertDialog dialogAfter(Dialog search) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (ShadowDialog.getLatestDialog() == search || !(ShadowDialog.getLatestDialog() instanceof AlertDialog)) {
            assertTrue("no places offered", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            idle();
        }
        return latestDialog();
    }

    /** Opens a colour picker and confirms one of its fixed colours. */
    public void pickColor(String key, int preset) {
        assertTrue(key, pref(key).isEnabled());
        click(key);
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(pref(key).getTitle(), shadowOf(dialog).getTitle());
        ViewGroup presets = (ViewGroup) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(1);
        presets.getChildAt(preset).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    public static AlertDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog);
        return (AlertDialog) dialog;
    }

    public static void chooseItem(AlertDialog dialog, String text) {
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(text + " not offered");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
