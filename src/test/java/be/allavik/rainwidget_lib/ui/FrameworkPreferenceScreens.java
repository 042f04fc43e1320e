package be.allavik.rainwidget_lib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SeekBar;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives framework preference screens as a user does: rows of getListView(), their dialogs, the
 * Back key, and draws them.
 */
public final class FrameworkPreferenceScreens {

    private FrameworkPreferenceScreens() {
    }

    public static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int row(PreferenceActivity screen, String key) {
        ListAdapter adapter = screen.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                return i;
            }
        }
        fail("no row " + key);
        return -1;
    }

    /** Taps the row that shows the preference with this key. */
    public static void click(PreferenceActivity screen, String key) {
        int row = row(screen, key);
        screen.getListView().performItemClick(null, row, screen.getListView().getAdapter().getItemId(row));
        idle();
    }

    /** Scrolls the list so that this preference's row is at the top. */
    public static void scrollTo(PreferenceActivity screen, String key) {
        screen.getListView().setSelection(row(screen, key));
        idle();
    }

    /** Taps a list preference's row and picks the entry with this value in its dialog. */
    static void pick(PreferenceActivity screen, String key, String value) {
        click(screen, key);
        android.preference.ListPreference pref = (android.preference.ListPreference) screen.findPreference(key);
        int index = pref.findIndexOfValue(value);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        idle();
    }

    /** Taps an edit-text preference's row, types the text and confirms. */
    static void type(PreferenceActivity screen, String key, String text) {
        click(screen, key);
        ((android.preference.EditTextPreference) screen.findPreference(key)).getEditText().setText(text);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** Taps a colour picker's row and picks this ARGB colour with the A, R, G, B sliders. */
    static void pickColor(PreferenceActivity screen, String key, int argb) {
        click(screen, key);
        List<SeekBar> channels = new ArrayList<>();
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), channels);
        for (int i = 0; i < 4; i++) {
            channels.get(i).setProgress((argb >>> (24 - 8 * i)) & 0xFF);
        }
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** Taps a slider's row, moves its seek bar to this step and confirms. */
    static void slide(PreferenceActivity screen, String key, int progress) {
        click(screen, key);
        List<SeekBar> bars = new ArrayList<>();
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), bars);
        bars.get(0).setProgress(progress);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    private static void collect(View view, List<SeekBar> bars) {
        if (view instanceof SeekBar) {
            bars.add((SeekBar) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), bars);
            }
        }
    }

    /** Presses a button of the dialog on top (framework or AppCompat). */
    static void press(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        idle();
    }

    /** Presses Back and returns what the screen hands back. */
    static Intent back(Activity screen) {
        screen.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return shadowOf(screen).getResultIntent();
    }

    /** Writes the screen as the display shows it to target/&lt;folder&gt;/&lt;name&gt;.png. */
    public static File writePng(Activity screen, String folder, String name) throws IOException {
        View view = screen.getWindow().getDecorView();
        DisplayMetrics display = screen.getResources().getDisplayMetrics();
        view.measure(View.MeasureSpec.makeMeasureSpec(display.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(display.heightPixels, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, display.widthPixels, display.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(display.widthPixels, display.heightPixels, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/" + folder, name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
