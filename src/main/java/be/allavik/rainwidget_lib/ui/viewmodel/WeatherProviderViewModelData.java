package be.allavik.rainwidget_lib.ui.viewmodel;

/**
 * The data source of a widget (0 met.no, 1 Apple WeatherKit, 2 OpenWeatherMap, 3 NOAA) and
 * whether the subscription that unlocks source 1 was bought.
 */
public class WeatherProviderViewModelData {

    private boolean prefBoughtForecastIO;
    private int prefWeatherDataSource;

    public WeatherProviderViewModelData(boolean prefBoughtForecastIO, int prefWeatherDataSource) {
        this.prefBoughtForecastIO = prefBoughtForecastIO;
        this.prefWeatherDataSource = prefWeatherDataSource;
    }

    public boolean isPrefBoughtForecastIO() {
        return prefBoughtForecastIO;
    }

    public int getPrefWeatherDataSource() {
        return prefWeatherDataSource;
    }

    public void setPrefWeatherDataSource(int prefWeatherDataSource) {
        this.prefWeatherDataSource = prefWeatherDataSource;
    }
}
