package be.allavik.rainwidget_lib.ui;

import be.allavik.rainwidget_lib.R;

/**
 * Configure activity of the big widget, opened by the host when such a widget is added
 * (android:configure in its appwidget-provider XML).
 */
public class ConfigPreferencesActivityBig extends ConfigPreferencesActivity {
    public ConfigPreferencesActivityBig() {
        super(true, false, R.xml.widget_preferences_big);
    }
}
