package be.allavik.rainwidget_lib.ui;

import be.allavik.rainwidget_lib.R;

/**
 * Settings screen of the big widget (with the five-day row); opened from its settings tap zone.
 */
public class ConfigWidgetActivityBig extends ConfigWidgetActivityBase {

    public ConfigWidgetActivityBig() {
        super(true, false, R.xml.widget_config_preferences_big);
    }
}
