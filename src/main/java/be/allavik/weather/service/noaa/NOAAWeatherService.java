/*
 * Builds a forecast for a coordinate from NOAA's XML time series and YR sunrise and sunset data,
 * both fetched over HTTP. getWeatherForecast first stores two connection factories in fields, and
 * callAPIAndBuildWeatherForecast then reads them. It gets the sun data first, then parses the
 * forecast stream with a SAX handler that fills a WeatherForecast. Parse and I/O failures are
 * caught, so the caller still gets a forecast object instead of an exception. In either case the
 * sunrise, the sunset and a dummy model run are attached.
 */
package be.allavik.weather.service.noaa;

import be.allavik.connection.ConnectionFactory;
import be.allavik.connection.HttpUrlConnectionFactory;
import be.allavik.location.business.sunrise.SunMoonData;
import be.allavik.location.service.sunrise.YRSunrise30Service;
import be.allavik.weather.business.WeatherForecastLocation;
import be.allavik.weather.business.yr.WeatherForecast;
import be.allavik.weather.business.yr.WeatherForecastModelRun;
import be.allavik.weather.service.WeatherForecastService;
import be.allavik.weather.service.noaa.be.inet.weather.service.noaa.handlers.NOAAWeatherForecastServiceHandler;
import be.allavik.weather.service.yr.YRUrlAPI;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * The Class NOAAWeatherService.
 */
public class NOAAWeatherService implements WeatherForecastService {

    private ConnectionFactory NOAAAPIConnectionFactory;

    private ConnectionFactory sunMoonAPIConnectionFactory;

    /**
     * Requires both factory fields to be set beforehand, as getWeatherForecast does.
     */
    private WeatherForecast callAPIAndBuildWeatherForecast() {

        // first validate configuration
        if (NOAAAPIConnectionFactory == null || sunMoonAPIConnectionFactory == null) {
            throw new NullPointerException("Cannot call API because invalid URL configuration.");
        }
        // This empty forecast is what is returned when parsing fails, because the handler's
        // forecast only replaces it at the end of a complete parse.
        WeatherForecast weatherForecast = new WeatherForecast();

        YRSunrise30Service sunriseService30 = new YRSunrise30Service();
        sunriseService30.setConnectionFactory(sunMoonAPIConnectionFactory);
        // The sun data is fetched outside the try block, so anything it throws is not caught here.
        SunMoonData sunMoonData = sunriseService30.retrieveSunMoonData();
        try {

            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            // do not resolve external entities of the received document
            try {
                parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) {
                // feature not supported by this parser
            }
            SAXParser parser = parserFactory.newSAXParser();

            NOAAWeatherForecastServiceHandler handler = new NOAAWeatherForecastServiceHandler();

            // The forecast request is made here, after the sun data has already been fetched.
            InputStream inputStream = NOAAAPIConnectionFactory.getData();

            // Parse the XML Document.
            parser.parse(inputStream, handler);

            weatherForecast = handler.getWeatherForecast();

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            // After a "pre" start tag, the handler throws a SAXException carrying the element's
            // text. Only messages that mention the NDFD grid are printed; every other SAXException
            // is dropped without a trace.
            if (e.getMessage().contains("NDFD grid")) {
                e.printStackTrace();
            }
            // ignore
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
        	e.printStackTrace();
        }

        // The location is built from the sun data whatever the outcome of the parse.
        WeatherForecastLocation forecastLocation = new WeatherForecastLocation();
        forecastLocation.setSunRise(sunMoonData.getSunrise());
        forecastLocation.setSunSet(sunMoonData.getSunset());
        weatherForecast.setForecastLocation(forecastLocation);

        weatherForecast.addForecastModelRun(WeatherForecastModelRun.getDummyForecastModelRun());
        return weatherForecast;
    }

    /*
     * (non-Javadoc)
     * @see be.allavik.weather.service.WeatherForecastService#getWeatherForecast(float, float, float)
     */
    @Override
    public WeatherForecast getWeatherForecast(float lattitude, float longitude, float utcOffset) {
        // build the URLs for the forecast and the sunrise and sunset APIs
        NOAAAPIConnectionFactory = new HttpUrlConnectionFactory(NOAAUrlAPI.buildForecastUrl(lattitude, longitude));
        // Sets both fields again on each call, replacing the factories from any earlier call on
        // this instance.
        sunMoonAPIConnectionFactory = new HttpUrlConnectionFactory(YRUrlAPI.buildSunMoonAPI30Url(lattitude, longitude, utcOffset));

        return callAPIAndBuildWeatherForecast();
    }

    /*
     * (non-Javadoc)
     * @see be.allavik.weather.service.WeatherForecastService#getWeatherForecast(float, float, int, float)
     */
    @Override
    public WeatherForecast getWeatherForecast(float lattitude, float longitude, int altitude, float utcOffset) {

        // altitude is not used; this overload gives the same result as the
        // three-argument one.
        return getWeatherForecast(lattitude, longitude, utcOffset);
    }
}
