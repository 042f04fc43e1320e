// Stand-in for the colour picker preference library's AndroidX
// net.margaritov.preference.colorpicker.androidx.colorpicker.ColorPickerPreference (no registry
// serves it): shows its colour as a swatch, picks one in a dialog, persists it as an int.
package net.margaritov.preference.colorpicker.androidx.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

public class ColorPickerPreference extends Preference {
    private int color = Color.BLACK;

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows and persists the colour; like setChecked, it does not call the change listener. */
    public void setColor(int color) {
        this.color = color;
        persistInt(color);
        notifyChanged();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, Color.BLACK);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        setColor(getPersistedInt(defaultValue == null ? color : (Integer) defaultValue));
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        ViewGroup frame = (ViewGroup) holder.findViewById(android.R.id.widget_frame);
        if (frame != null) {
            frame.setVisibility(View.VISIBLE);
            frame.removeAllViews();
            frame.addView(ColorPickerDialog.swatch(getContext(), color));
        }
    }

    /** A pick goes to the change listener as an Integer and is kept when the listener accepts it. */
    @Override
    protected void onClick() {
        ColorPickerDialog.show(getContext(), getTitle(), color, picked -> {
            if (callChangeListener(picked)) {
                setColor(picked);
            }
        });
    }
}
