/*
 * Builds a yr forecast with sunrise and sunset for one location by chaining two services. The
 * public getWeatherForecast methods first store connection factories for the forecast and sunrise
 * URLs in fields. The private method then reads the sun data, hands it to the XML forecast parser
 * and copies sunrise and sunset onto the result. Because the fields are shared, each public call
 * replaces the factories of the previous one.
 */
package be.allavik.weather.service.yr;

import be.allavik.connection.ConnectionFactory;
import be.allavik.connection.HttpUrlConnectionFactory;
import be.allavik.location.business.sunrise.SunMoonData;
import be.allavik.location.service.sunrise.YRSunrise30Service;
import be.allavik.weather.business.WeatherForecastLocation;
import be.allavik.weather.business.yr.WeatherForecast;
import be.allavik.weather.service.WeatherForecastService;

/**
 * Class that parses the YR.no Weather forecast data and sun rise / sun set data for a 
 * specific forecast location.
 * 
 */
public class YRForecastLocationService implements WeatherForecastService {
	/**
	 * Holds the factory for the current request; each public getWeatherForecast or a setter sets
	 * it, and only the private getWeatherForecast reads it.
	 */
	private ConnectionFactory sunMoonAPIConnectionFactory;
	private ConnectionFactory yrAPIConnectionFactory;

	@Override
	public WeatherForecast getWeatherForecast(float latitude, float longitude, float utcOffset) {
		this.yrAPIConnectionFactory = new HttpUrlConnectionFactory(YRUrlAPI.buildForecastUrl(latitude, longitude));
		this.sunMoonAPIConnectionFactory = new HttpUrlConnectionFactory(YRUrlAPI.buildSunMoonAPI30Url(latitude, longitude, utcOffset));
		return getWeatherForecast();
	}
	
	/**
	 * Fetch sun/moon data and forecast data and put the collected data into a weatherForecast object
	 * 
	 * @return - weatherForecast
	 */
	private WeatherForecast getWeatherForecast() {
		YRSunrise30Service yrSunMoonAPIService = new YRSunrise30Service();
		yrSunMoonAPIService.setConnectionFactory(this.sunMoonAPIConnectionFactory);
		// Sun data is fetched first because the forecast parser needs it. A failed forecast parse
		// still returns an empty forecast, so sunrise and sunset are attached either way.
		SunMoonData sunMoonData = yrSunMoonAPIService.retrieveSunMoonData();
		
		YRDetailedWeatherForecastService yrDtoWS = new YRDetailedWeatherForecastService();
		yrDtoWS.setConnectionFactory(this.yrAPIConnectionFactory);
		WeatherForecast weatherForecast = yrDtoWS.getWeatherForecast(sunMoonData);
				
		WeatherForecastLocation forecastLocation = new WeatherForecastLocation();
		forecastLocation.setSunRise(sunMoonData.getSunrise());
		forecastLocation.setSunSet(sunMoonData.getSunset());
		weatherForecast.setForecastLocation(forecastLocation); 
		return weatherForecast;
	}
	
	public void setSunMoonAPI(ConnectionFactory sunMoonAPIConnectionFactory) {
		this.sunMoonAPIConnectionFactory = sunMoonAPIConnectionFactory;
	}
	
	public void setYRAPI(ConnectionFactory yrAPIConnectionFactory) {
		this.yrAPIConnectionFactory = yrAPIConnectionFactory;
	}

	@Override
	public WeatherForecast getWeatherForecast(float latitude, float longitude, int altitude, float utcOffset) {
		// Same as the three-argument version, except that altitude is added to the forecast URL.
		this.yrAPIConnectionFactory = new HttpUrlConnectionFactory(YRUrlAPI.buildForecastUrl(latitude, longitude, altitude));
		this.sunMoonAPIConnectionFactory = new HttpUrlConnectionFactory(YRUrlAPI.buildSunMoonAPI30Url(latitude, longitude, utcOffset));
		return getWeatherForecast();
	}
}
