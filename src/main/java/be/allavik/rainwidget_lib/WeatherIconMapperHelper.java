package be.allavik.rainwidget_lib;

/**
 * Creates the weather icon mapper of an icon theme (pref WEATHER_ICON_THEME): 0 default,
 * 1 Climacons black, 2 Climacons white, 3 Google Now, 4 Tick, 5 Flat. The icons are plain
 * placeholders, one shape per symbol group: themes 1 and 2 draw them in black and in white, the
 * others share the coloured set.
 */
public class WeatherIconMapperHelper {

    private static final int CLEAR = 0;
    private static final int CLOUD = 1;
    private static final int RAIN = 2;
    private static final int SNOW = 3;
    private static final int THUNDER = 4;
    private static final int FOG = 5;
    private static final int NONE = 6;

    /** By group: clear (day), cloud, rain, snow, thunder, fog, no symbol; then the clear night icon. */
    private static final int[] COLOUR_ICONS = {R.drawable.weather_sun, R.drawable.weather_cloud,
            R.drawable.weather_rain, R.drawable.weather_snow, R.drawable.weather_thunder,
            R.drawable.weather_fog, R.drawable.weather_none, R.drawable.weather_moon};
    private static final int[] BLACK_ICONS = {R.drawable.weather_black_sun, R.drawable.weather_black_cloud,
            R.drawable.weather_black_rain, R.drawable.weather_black_snow, R.drawable.weather_black_thunder,
            R.drawable.weather_black_fog, R.drawable.weather_black_none, R.drawable.weather_black_moon};
    private static final int[] WHITE_ICONS = {R.drawable.weather_white_sun, R.drawable.weather_white_cloud,
            R.drawable.weather_white_rain, R.drawable.weather_white_snow, R.drawable.weather_white_thunder,
            R.drawable.weather_white_fog, R.drawable.weather_white_none, R.drawable.weather_white_moon};

    public static WeatherIconMapper getWeatherIconMapper(int theme, boolean showGrayMoonIcons) {
        if (theme == 1) {
            return new PlaceholderWeatherIconMapper(BLACK_ICONS, BLACK_ICONS[7]);
        } else if (theme == 2) {
            return new PlaceholderWeatherIconMapper(WHITE_ICONS, WHITE_ICONS[7]);
        }
        return new PlaceholderWeatherIconMapper(COLOUR_ICONS, showGrayMoonIcons ? R.drawable.weather_moon_gray : COLOUR_ICONS[7]);
    }

    /** The group of a symbol: "01d" and "02n" are clear, "09" rain, "16" (NOAA) fog, ... */
    private static int getSymbolGroup(String weatherSymbolVar) {
        if (weatherSymbolVar == null) {
            return NONE;
        }
        int number;
        try {
            number = Integer.parseInt(weatherSymbolVar.replaceFirst("[dn]$", ""));
        } catch (NumberFormatException e) {
            return NONE;
        }
        switch (number) {
            case 1: case 2:
                return CLEAR;
            case 3: case 4:
                return CLOUD;
            case 5: case 7: case 9: case 10: case 12: case 40: case 41: case 42: case 43: case 46: case 47: case 48:
                return RAIN;
            case 8: case 13: case 44: case 45: case 49: case 50:
                return SNOW;
            case 15: case 16:
                return FOG;
            default:
                return number == 6 || number == 11 || number == 14 || (number >= 20 && number <= 34) ? THUNDER : NONE;
        }
    }

    private static class PlaceholderWeatherIconMapper implements WeatherIconMapper {
        private final int[] icons;
        private final int clearNightIcon;

        PlaceholderWeatherIconMapper(int[] icons, int clearNightIcon) {
            this.icons = icons;
            this.clearNightIcon = clearNightIcon;
        }

        @Override
        public Integer getWeatherIcon(String weatherSymbolVar, boolean daySymbols, boolean isNight) {
            int group = getSymbolGroup(weatherSymbolVar);
            boolean night = daySymbols ? weatherSymbolVar != null && weatherSymbolVar.endsWith("n") : isNight;
            return group == CLEAR && night ? clearNightIcon : icons[group];
        }
    }
}
