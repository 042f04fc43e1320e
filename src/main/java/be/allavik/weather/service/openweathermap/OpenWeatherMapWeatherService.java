/*
 * Fetches a point forecast and a current UV index over HTTP from OpenWeatherMap and maps the
 * forecast onto the yr-based forecast types used elsewhere. getWeatherForecast builds the forecast
 * URL, parses the JSON reply and turns each entry into a WeatherForecastYR through the converter
 * and getWeatherSymbol. It then asks the yr sunrise service for the same location's sunrise and
 * sunset. Each call opens its own connections and keeps no state between calls.
 */
package be.allavik.weather.service.openweathermap;

import be.allavik.connection.HttpUrlConnectionFactory;
import be.allavik.location.business.sunrise.SunMoonData;
import be.allavik.location.service.sunrise.YRSunrise30Service;
import be.allavik.weather.business.WeatherForecastLocation;
import be.allavik.weather.business.WindObservation;
import be.allavik.weather.business.yr.WeatherForecast;
import be.allavik.weather.business.yr.WeatherForecastModelRun;
import be.allavik.weather.business.yr.WeatherForecastYR;
import be.allavik.weather.exceptions.WeatherServiceOfflineException;
import be.allavik.weather.service.WeatherForecastService;
import be.allavik.weather.service.yr.YRUrlAPI;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class OpenWeatherMapWeatherService implements WeatherForecastService {
	/**
	 * Each element of the "list" array becomes one WeatherForecastYR, in the order given, read
	 * from its main, wind, clouds, rain, weather and sys members.
	 */
	private WeatherForecast convertOpenWeatherMapDataIntoWeatherForecast(JsonObject jsonObject) {
		WeatherForecast weatherForecast = new WeatherForecast();
		List<WeatherForecastYR> forecasts = new ArrayList<WeatherForecastYR>();
		
		for(JsonValue forecastElement : jsonObject.get("list").asArray()) {
			WeatherForecastYR forecast = new WeatherForecastYR(); 
			JsonObject forecastObject = forecastElement.asObject();
			// dt is in seconds, so multiplying by 1000 gives milliseconds, e.g. 1500 becomes
			// 1500000.
			forecast.setForecastTime(forecastObject.get("dt").asLong() * 1000L);
			// Kelvin to Celsius
			forecast.setTemperature(forecastObject.get("main").asObject().get("temp").asDouble() - 273.15);
			forecast.setPressure(forecastObject.get("main").asObject().get("pressure").asDouble());
			forecast.setWindDirection(forecastObject.get("wind").asObject().get("deg").asDouble());
			forecast.setWindSpeed(forecastObject.get("wind").asObject().get("speed").asDouble());
			forecast.setWindSpeedBeaufort(WindObservation.convertWindSpeedInMeterPerSecondToBeaufortScale(forecastObject.get("wind").asObject().get("speed").asDouble()));
			forecast.setCloudiness(forecastObject.get("clouds").asObject().get("all").asDouble());
			// Entries without a "rain" member keep the precipitation a new WeatherForecastYR
			// starts with; when present, the "3h" amount is stored.
			if(forecastObject.get("rain") != null) {
				forecast.setPrecip(forecastObject.get("rain").asObject().get("3h").asDouble());
			}
			// Only the first condition in the "weather" array is used, paired with the day or
			// night flag "pod" from "sys".
			forecast.setWeatherSymbolVar(getWeatherSymbol(forecastObject.get("weather").asArray().get(0).asObject().get("id").asInt(), forecastObject.get("sys").asObject().get("pod").asString()));
			forecasts.add(forecast);
		}
		
		weatherForecast.setForecasts(forecasts);
		// A single model run is recorded, stamped with the current time in GMT rather than a time
		// from the reply, with an empty first argument.
		weatherForecast.addForecastModelRun(new WeatherForecastModelRun("", Calendar.getInstance(TimeZone.getTimeZone("GMT"))));
		return weatherForecast;
	}
	
	/**
	 * Sunrise and sunset come from the sunrise 3.0 URL for the current date and the given UTC
	 * offset; other sun and moon data is dropped.
	 */
	private WeatherForecastLocation getWeatherForecastLocation(float latitude, float longitude, float utcOffset) {	
		WeatherForecastLocation weatherForecastLocation = new WeatherForecastLocation();
		YRSunrise30Service yrSunRiseService = new YRSunrise30Service();
		yrSunRiseService.setConnectionFactory(new HttpUrlConnectionFactory(YRUrlAPI.buildSunMoonAPI30Url(latitude, longitude, utcOffset)));
		SunMoonData sunMoonData = yrSunRiseService.retrieveSunMoonData();
		weatherForecastLocation.setSunRise(sunMoonData.getSunrise());
		weatherForecastLocation.setSunSet(sunMoonData.getSunset());
		return weatherForecastLocation;
	}
	
	// Maps an OpenWeatherMap condition id and part of day ("d" / "n") to a yr.no weather symbol
	private String getWeatherSymbol(int weatherId, String pod) {
		// Ranges are tested in order and the first match returns; only shower and clear or partly
		// cloudy ids get a "d" or "n" suffix. For example, 803 with pod "n" gives "03n". If pod is
		// neither "d" nor "n", such a branch returns nothing and control falls to the final "04".
		if(weatherId >= 200 && weatherId <= 299) {
			return "11"; // 11 Thunder (200 - 299)
		} else if(weatherId >= 300 && weatherId <= 399) {
			return "09"; // 09 Light rain (300 - 399)
		} else if(weatherId == 500) {
			return "09"; // 09 light rain (500)
		} else if(weatherId == 501) {
			return "09"; // 09 moderate rain (501)
		} else if(weatherId >= 502 && weatherId <= 504) {
			return "10"; // 10 heavy rain (502503504)
		} else if(weatherId == 511) {
			return "12"; // 12 sleet (511)
		} else if(weatherId >= 520 && weatherId <= 531) {
			// 05 Rain showers (520 - 531)
			if(pod.compareTo("d") == 0) {
				return "05d";
			} else if(pod.compareTo("n") == 0) {
				return "05n";
			}
		} else if(weatherId == 600) {
			return "13"; // 13 light snow (600)
		} else if(weatherId == 601) {
			return "13"; // 13 snow (601)
		} else if(weatherId >= 602 && weatherId <= 604) {
			return "13"; // 13 heavy snow (602, 603, : 604)
		} else if(weatherId == 611) {
			return "12"; // 12 sleet (611)
		} else if(weatherId == 612) {
			// 07 Sleet showers (612)
			if(pod.compareTo("d") == 0) {
				return "07d";
			} else if(pod.compareTo("n") == 0) {
				return "07n";
			}
		} else if(weatherId == 615 || weatherId == 616) {
			return "12"; // 12 sleet (615, 616)
		} else if(weatherId >= 620 && weatherId <= 631) {
			// 08 Snow showers (620 - 631)
			if(pod.compareTo("d") == 0) {
				return "08d";
			} else if(pod.compareTo("n") == 0) {
				return "08n";
			}
		} else if(weatherId >= 701 && weatherId <= 781) {
			return "04"; // 04 mist (701 - 741, ) // 781 = tornado
		} else if(weatherId == 800) {
			// 01 Sun (800)
			if(pod.compareTo("d") == 0) {
				return "01d";
			} else if(pod.compareTo("n") == 0) {
				return "01n";
			}
		} else if(weatherId == 801) {
			// 02 Sun and a few clouds (801)
			if(pod.compareTo("d") == 0) {
				return "02d";
			} else if(pod.compareTo("n") == 0) {
				return "02n";
			}
		} else if(weatherId >= 802 && weatherId <= 803) {
			// 03 Sun and clouds (802 , 803)
			if(pod.compareTo("d") == 0) {
				return "03d";
			} else if(pod.compareTo("n") == 0) {
				return "03n";
			}
		} else if(weatherId == 804) {
			return "04"; // 04 overcast (804)
		}
		
		// Ids outside every range, such as 505 or 900, end here as "04".
		return "04";
	}
	
	/**
	 * Any failure while reading, parsing or fetching sunrise data is printed and null is returned,
	 * so callers must check for null. The sunrise request is made only after the forecast JSON has
	 * converted.
	 */
	@Override
	public WeatherForecast getWeatherForecast(float latitude, float longitude, float utcOffset) {
		HttpUrlConnectionFactory connectionFactory = new HttpUrlConnectionFactory(OpenWeatherMapUrlAPI.buildForecastUrl(latitude, longitude));
		
		try {
			WeatherForecast weatherForecast = convertOpenWeatherMapDataIntoWeatherForecast(JsonObject.readFrom(new InputStreamReader(connectionFactory.getData())));
			weatherForecast.setForecastLocation(getWeatherForecastLocation(latitude, longitude, utcOffset));
			return weatherForecast;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Altitude is ignored; the call delegates to the three-argument version.
	 */
	@Override
	public WeatherForecast getWeatherForecast(float latitude, float longitude, int altitude, float utcOffset) {
		return getWeatherForecast(latitude, longitude, utcOffset);
	}

	/**
	 * Reads the "value" member of the reply as text and parses it as a double, so a value of 7.32
	 * gives 7.32. A parse failure throws WeatherServiceOfflineException with the casting message,
	 * and any other failure throws it with the general message.
	 */
	public double getCurrentUVIndexByLocation(float latitude, float longitude) throws WeatherServiceOfflineException {
		HttpUrlConnectionFactory connectionFactory = new HttpUrlConnectionFactory(OpenWeatherMapUrlAPI.buildCurrentUVIndexUrl(latitude, longitude));
		
		try {
			JsonObject jsonObject = JsonObject.readFrom(new InputStreamReader(connectionFactory.getData()));
			try {
				return Double.parseDouble(jsonObject.get("value").toString());
			} catch(NumberFormatException e) {
				throw new WeatherServiceOfflineException("Could not retrieve the current UV index - Casting error");
			}
		} catch(WeatherServiceOfflineException e) {
			throw e;
		} catch(Exception e) {
			throw new WeatherServiceOfflineException("Could not retrieve the current UV index");
		}
	}
}
