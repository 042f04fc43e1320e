package be.allavik.rainwidget_lib.ui;

import be.allavik.rainwidget_lib.R;

/**
 * Settings screen of the standard widget (24 or 48 hours); opened from its settings tap zone.
 */
public class ConfigWidgetActivity extends ConfigWidgetActivityBase {

    public ConfigWidgetActivity() {
        super(false, false, R.xml.widget_config_preferences);
    }
}
