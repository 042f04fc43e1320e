package be.allavik.rainwidget_lib;

/**
 * Gives the drawable of a met.no legacy weather symbol ("01d", "04", "05n", ... "50", and "16"
 * from NOAA) for one icon theme. The drawables are bitmaps: the widget services decode them.
 */
public interface WeatherIconMapper {

    /**
     * @param weatherSymbolVar two-digit symbol with an optional d/n suffix; null or an unknown
     *                         symbol gives the "no symbol" icon
     * @param daySymbols       true: the symbol's own suffix chooses the day or night icon;
     *                         false: isNight chooses it
     * @param isNight          whether the step lies between sunset and sunrise
     */
    Integer getWeatherIcon(String weatherSymbolVar, boolean daySymbols, boolean isNight);
}
