// Stand-in part shared by the two ColorPickerPreference stand-ins (the colour picker preference
// library, which no registry serves): the colour swatch and the colour-choosing dialog.
package net.margaritov.preference.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Builds the picking dialog from plain framework views. The library's ColorPickerDialog is a
 * Dialog subclass that picks with a saturation-value square and a hue bar, and shows an alpha bar
 * only when that is enabled. This stub always offers A, R, G and B sliders and a row of ten fixed
 * colours instead.
 */
public final class ColorPickerDialog {
    /** Told the ARGB colour picked when the dialog is confirmed. */
    public interface OnColorPickedListener {
        void onColorPicked(int color);
    }

    private static final int[] PRESETS = {Color.BLACK, Color.WHITE, Color.GRAY, Color.RED, 0xFFFF8800,
            Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA};
    private static final String[] CHANNELS = {"A", "R", "G", "B"};

    private ColorPickerDialog() {
    }

    /** A 32 dp square of the colour with a grey border, so white and transparent colours show. */
    public static View swatch(Context context, int color) {
        View view = new View(context);
        view.setLayoutParams(new LinearLayout.LayoutParams(dp(context, 32), dp(context, 32)));
        setSwatchColor(view, color);
        return view;
    }

    public static void setSwatchColor(View swatch, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setStroke(dp(swatch.getContext(), 1), Color.GRAY);
        swatch.setBackground(drawable);
    }

    /**
     * A dialog with a preview, a row of fixed colours and A, R, G, B sliders set to the colour;
     * OK hands the colour shown in the preview to the listener.
     */
    public static AlertDialog show(Context context, CharSequence title, int color, final OnColorPickedListener listener) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(context, 16);
        layout.setPadding(padding, padding, padding, 0);
        final View preview = swatch(context, color);
        preview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(context, 40)));
        layout.addView(preview);
        final SeekBar[] channels = new SeekBar[4];
        LinearLayout presets = new LinearLayout(context);
        presets.setPadding(0, padding / 2, 0, padding / 2);
        for (final int preset : PRESETS) {
            View presetView = swatch(context, preset);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(context, 32), 1);
            params.setMargins(2, 0, 2, 0);
            presetView.setLayoutParams(params);
            presetView.setOnClickListener(v -> {
                for (int i = 0; i < 4; i++) {
                    channels[i].setProgress((preset >>> (24 - 8 * i)) & 0xFF);
                }
            });
            presets.addView(presetView);
        }
        layout.addView(presets);
        for (int i = 0; i < 4; i++) {
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            TextView label = new TextView(context);
            label.setText(CHANNELS[i]);
            label.setMinWidth(dp(context, 24));
            row.addView(label);
            channels[i] = new SeekBar(context);
            channels[i].setMax(255);
            channels[i].setProgress((color >>> (24 - 8 * i)) & 0xFF);
            channels[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    setSwatchColor(preview, picked(channels));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            row.addView(channels[i], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            layout.addView(row);
        }
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> listener.onColorPicked(picked(channels)))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private static int picked(SeekBar[] channels) {
        return Color.argb(channels[0].getProgress(), channels[1].getProgress(), channels[2].getProgress(),
                channels[3].getProgress());
    }

    private static int dp(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
