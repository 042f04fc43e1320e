// Stand-in for the slider preference library's net.jayschwa.android.preference.SliderPreference
// (framework dialog preference; no registry serves it): a value from 0 to 1 set with a seek bar
// in a dialog, persisted as a float.
package net.jayschwa.android.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

public class SliderPreference extends DialogPreference {
    private static final int STEPS = 100;

    private float value;
    private SeekBar seekBar;

    public SliderPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows and persists the value; it does not call the change listener. */
    public void setValue(float value) {
        this.value = value;
        persistFloat(value);
        notifyChanged();
    }

    public float getValue() {
        return value;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getFloat(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        setValue(restorePersistedValue ? getPersistedFloat(value) : (Float) defaultValue);
    }

    @Override
    protected View onCreateDialogView() {
        seekBar = new SeekBar(getContext());
        seekBar.setMax(STEPS);
        seekBar.setProgress(Math.round(value * STEPS));
        FrameLayout layout = new FrameLayout(getContext());
        int padding = Math.round(16 * getContext().getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(seekBar);
        return layout;
    }

    /** OK hands the slider's value to the change listener as a Float and keeps it when accepted. */
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            float picked = seekBar.getProgress() / (float) STEPS;
            if (callChangeListener(picked)) {
                setValue(picked);
            }
        }
    }
}
