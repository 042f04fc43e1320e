/*
 * Parses a yr.no forecast XML stream with a SAX parser and returns the forecast that the handler
 * builds from it, with the sunrise data passed to that handler. The connection factory must be set
 * before getWeatherForecast is called.
 */
package be.allavik.weather.service.yr;

import be.allavik.connection.ConnectionFactory;
import be.allavik.location.business.sunrise.SunMoonData;
import be.allavik.weather.business.yr.WeatherForecast;
import be.allavik.weather.service.yr.handlers.YRDetailedWeatherForecastServiceHandler;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class YRDetailedWeatherForecastService {
	private ConnectionFactory connectionFactory;
	
	/**
	 * This method gets the yr.no XML from the given connection, parses it and returns 
	 * the whole weatherForecast.
	 * 
	 * @param sunMoonData
	 * @return - the whole weatherForecast
	 */
	public WeatherForecast getWeatherForecast(SunMoonData sunMoonData) {
		// Starting with an empty forecast means every failure below returns this empty object,
		// never null.
		WeatherForecast weatherForecast = new WeatherForecast();
		
		try {		
			// These checks throw a plain Exception that the last catch handles, so a missing
			// factory or missing sun data also yields the empty forecast.
			if(connectionFactory == null) {
				throw new Exception("ConnectionFactory may not be null.");
			}
			if(sunMoonData == null) {
				throw new Exception("sunMoonData may not be null.");
			}
	
			SAXParser saxParser = SAXParserFactory.newInstance().newSAXParser();
			YRDetailedWeatherForecastServiceHandler yrDetailedWeatherForecastServiceHandler = new YRDetailedWeatherForecastServiceHandler(sunMoonData);
			// The handler receives SAX events straight from the connection's stream and builds its
			// forecast as it goes.
			saxParser.parse(connectionFactory.getData(), yrDetailedWeatherForecastServiceHandler);
			weatherForecast = yrDetailedWeatherForecastServiceHandler.getWeatherForecast();
			
		} catch(ParserConfigurationException e) {
			e.printStackTrace();
		} catch(SAXException e) {
			e.printStackTrace();
		} catch(IOException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return weatherForecast;
	}
	
	public void setConnectionFactory(ConnectionFactory connectionFactory) {
		this.connectionFactory = connectionFactory;
	}
}
