/*
 * Checks the SAX handler that turns an NDFD DWML point forecast into 3-hour WeatherForecastYR
 * steps, converting Fahrenheit, knots, inches and icon links into the app's units and symbols.
 * Each test builds a document with document(), may edit its text, and runs it through parse(),
 * which feeds the handler an in-memory stream. The cases shift the 6-hour precipitation layout
 * against the 3-hour steps, add blocks the handler must pass over, split or empty single values,
 * and finish with inputs that must make the parse throw.
 */
package be.allavik.weather.service.noaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import be.allavik.connection.ConnectionFactory;
import be.allavik.weather.business.yr.WeatherForecastYR;
import be.allavik.weather.service.noaa.be.inet.weather.service.noaa.handlers.NOAAWeatherForecastServiceHandler;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.SAXException;

/** NDFD DWML documents parsed as NOAAWeatherService parses them. */
public class NOAAForecastTest {

    /**
     * The bytes are served through a ConnectionFactory lambda, so the handler reads an input
     * stream as it would from the service. External entities are switched off on the factory
     * before the parser is created.
     */
    private static List<WeatherForecastYR> parse(String document) throws Exception {
        ConnectionFactory connectionFactory = () -> new ByteArrayInputStream(document.getBytes(StandardCharsets.UTF_8));
        SAXParserFactory parserFactory = SAXParserFactory.newInstance();
        parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        SAXParser parser = parserFactory.newSAXParser();
        NOAAWeatherForecastServiceHandler handler = new NOAAWeatherForecastServiceHandler();
        parser.parse(connectionFactory.getData(), handler);
        return handler.getWeatherForecast().getForecasts();
    }

    /**
     * Builds one parameter block with one valueElement child per value. For example, values("x",
     * "a=\"1\"", "value", "5", "6") gives <x a="1"><value>5</value><value>6</value></x>, and with
     * no values the block has no children.
     */
    private static String values(String element, String attributes, String valueElement, String... values) {
        StringBuilder result = new StringBuilder("<" + element + " " + attributes + ">");
        for (String value : values) {
            result.append("<").append(valueElement).append(">").append(value).append("</").append(valueElement).append(">");
        }
        return result.append("</").append(element).append(">").toString();
    }

    /** Four 3-hour steps from 08:00 at UTC-4; the precipitation layout starts at firstPrecipitationStart. */
    private static String document(String firstPrecipitationStart, String... precipitation) {
        // The 3-hour layout lists 08, 11, 14 and 17 local time. The 6-hour precipitation layout
        // has one start, taken from the argument, and one end at 14:00. Every other block has four
        // values keyed to the 3-hour layout.
        String icons = "http://forecast.weather.gov/images/wtf/";
        return "<?xml version=\"1.0\"?><dwml version=\"1.0\"><head><product srsName=\"WGS 1984\"/></head><data>"
                + "<location><location-key>point1</location-key><point latitude=\"38.99\" longitude=\"-77.01\"/></location>"
                + "<time-layout time-coordinate=\"local\" summarization=\"none\"><layout-key>k-p3h-n4-1</layout-key>"
                + "<start-valid-time>2024-05-01T08:00:00-04:00</start-valid-time>"
                + "<start-valid-time>2024-05-01T11:00:00-04:00</start-valid-time>"
                + "<start-valid-time>2024-05-01T14:00:00-04:00</start-valid-time>"
                + "<start-valid-time>2024-05-01T17:00:00-04:00</start-valid-time></time-layout>"
                + "<time-layout time-coordinate=\"local\" summarization=\"none\"><layout-key>k-p6h-n2-2</layout-key>"
                + "<start-valid-time>" + firstPrecipitationStart + "</start-valid-time>"
                + "<end-valid-time>2024-05-01T14:00:00-04:00</end-valid-time></time-layout>"
                + "<parameters applicable-location=\"point1\">"
                + values("temperature", "type=\"hourly\" units=\"Fahrenheit\" time-layout=\"k-p3h-n4-1\"", "value", "50", "59", "68", "66")
                + values("precipitation", "type=\"liquid\" units=\"inches\" time-layout=\"k-p6h-n2-2\"", "value", precipitation)
                + values("wind-speed", "type=\"sustained\" units=\"knots\" time-layout=\"k-p3h-n4-1\"", "value", "10", "12", "8", "6")
                + values("direction", "type=\"wind\" units=\"degrees true\" time-layout=\"k-p3h-n4-1\"", "value", "225", "230", "240", "250")
                + values("cloud-amount", "type=\"total\" units=\"percent\" time-layout=\"k-p3h-n4-1\"", "value", "40", "60", "80", "90")
                + values("conditions-icon", "type=\"forecast-NWS\" time-layout=\"k-p3h-n4-1\"", "icon-link",
                        icons + "sct.jpg", icons + "nbkn.jpg", icons + "ovc.jpg", icons + "ra.jpg")
                + "</parameters></data></dwml>";
    }

    @Test
    public void ndfdDocumentGivesThreeHourForecasts() throws Exception {
        // Two 6-hour amounts starting at 08:00 cover the four steps exactly: 0.10 in over 08-14
        // and 0.20 in over 14-20.
        List<WeatherForecastYR> forecasts = parse(document("2024-05-01T08:00:00-04:00", "0.10", "0.20"));

        assertEquals(4, forecasts.size());
        WeatherForecastYR first = forecasts.get(0);
        // the local digits of the timestamp, offset ignored
        assertEquals(8, first.getForecastTime().get(Calendar.HOUR_OF_DAY));
        assertEquals(0, first.getForecastTime().get(Calendar.MINUTE));
        // 50 °F converts as (50 - 32) * 5 / 9 = 10 °C.
        assertEquals(10.0, first.getTemperature(), 1e-9);
        // 10 knots is about 5.14 m/s, kept as 5.1, which lies in Beaufort force 3.
        assertEquals(5.1, first.getWindSpeed(), 1e-9);
        assertEquals(3, first.getWindSpeedBeaufort());
        assertEquals(225.0, first.getWindDirection(), 1e-9);
        assertEquals(40.0, first.getCloudiness(), 1e-9);
        // The icon file name picks the symbol: sct gives the day symbol "02d", while the
        // n-prefixed nbkn gives the night symbol "03n".
        assertEquals("02d", first.getWeatherSymbolVar());
        assertEquals(17, forecasts.get(3).getForecastTime().get(Calendar.HOUR_OF_DAY));
        // 66 °F is 18.888... °C, kept at one decimal.
        assertEquals(18.9, forecasts.get(3).getTemperature(), 1e-9);
        assertEquals("03n", forecasts.get(1).getWeatherSymbolVar());
        assertEquals("04", forecasts.get(2).getWeatherSymbolVar());
        assertEquals("10", forecasts.get(3).getWeatherSymbolVar());
        // each 6-hour amount is halved over two 3-hour steps
        assertEquals(1.27, first.getPrecip(), 1e-9);
        // 0.10 in is 2.54 mm, so the 08:00 and 11:00 steps get 1.27 each. 0.20 in is 5.08 mm, so
        // the 14:00 and 17:00 steps get 2.54 each.
        assertEquals(1.27, forecasts.get(1).getPrecip(), 1e-9);
        assertEquals(2.54, forecasts.get(2).getPrecip(), 1e-9);
        assertEquals(2.54, forecasts.get(3).getPrecip(), 1e-9);
    }

    @Test
    public void precipitationPeriodsStartingBeforeTheFirstStep() throws Exception {
        // six hours earlier: the first amount lies wholly before the forecast and is skipped
        List<WeatherForecastYR> forecasts = parse(document("2024-05-01T02:00:00-04:00", "0.50", "0.10", "0.20"));
        // The skipped 0.50 is not pushed onto later steps, so the 08-14 amount still lands on
        // 08:00 and 11:00.
        assertEquals(1.27, forecasts.get(0).getPrecip(), 1e-9);
        assertEquals(1.27, forecasts.get(1).getPrecip(), 1e-9);
        assertEquals(2.54, forecasts.get(3).getPrecip(), 1e-9);

        // three hours earlier: the first amount fills only the first step
        forecasts = parse(document("2024-05-01T05:00:00-04:00", "0.10", "0.20"));
        assertEquals(1.27, forecasts.get(0).getPrecip(), 1e-9);
        // The periods now run 05-11 and 11-17, so the 11:00 and 14:00 steps each get half of 0.20
        // in.
        assertEquals(2.54, forecasts.get(1).getPrecip(), 1e-9);
        assertEquals(2.54, forecasts.get(2).getPrecip(), 1e-9);
        assertEquals(0.0, forecasts.get(3).getPrecip(), 1e-9);
    }

    @Test
    public void dewPointBlockAndThirdLayoutLeaveTheOtherValues() throws Exception {
        // This block has the same element name and layout as the hourly temperature, and differs
        // only in its type attribute.
        String dewPoint = values("temperature", "type=\"dew point\" units=\"Fahrenheit\" time-layout=\"k-p3h-n4-1\"", "value", "41", "50", "59", "54");
        // A 24-hourly layout with one period makes three layouts in all, and no parameter refers
        // to it.
        String dailyLayout = "<time-layout time-coordinate=\"local\" summarization=\"24hourly\"><layout-key>k-p24h-n1-3</layout-key>"
                + "<start-valid-time>2024-05-01T08:00:00-04:00</start-valid-time><end-valid-time>2024-05-02T08:00:00-04:00</end-valid-time></time-layout>";
        List<WeatherForecastYR> forecasts = parse(document("2024-05-01T08:00:00-04:00", "0.10", "0.20")
                .replace("<precipitation", dewPoint + "<precipitation").replace("<parameters", dailyLayout + "<parameters"));

        assertEquals(4, forecasts.size());
        // These equal the values from the unedited document, so neither insertion shifted
        // precipitation, wind or cloud values.
        assertEquals(1.27, forecasts.get(0).getPrecip(), 1e-9);
        assertEquals(5.1, forecasts.get(0).getWindSpeed(), 1e-9);
        assertEquals(250.0, forecasts.get(3).getWindDirection(), 1e-9);
        assertEquals(90.0, forecasts.get(3).getCloudiness(), 1e-9);
    }

    @Test
    public void valuesInChunksAndEmptyValuesKeepTheirSteps() throws Exception {
        // The CDATA section splits 59 into two character chunks. Two values become nil, and the
        // second is followed by a newline.
        List<WeatherForecastYR> forecasts = parse(document("2024-05-01T08:00:00-04:00", "0.10", "0.20")
                .replace("<value>59</value>", "<value>5<![CDATA[9]]></value>")
                .replace("<value>0.10</value>", "<value xsi:nil=\"true\"/>")
                .replace("<value>230</value>", "<value xsi:nil=\"true\"/>\n"));

        // The chunks are joined before conversion: 59 °F gives 15 °C.
        assertEquals(15.0, forecasts.get(1).getTemperature(), 1e-9);
        // The nil amount gives 0, yet it still occupies the 08-14 period, so the 14:00 step keeps
        // its 2.54 from the next amount.
        assertEquals(0.0, forecasts.get(1).getPrecip(), 1e-9);
        assertEquals(2.54, forecasts.get(2).getPrecip(), 1e-9);
        // The nil direction becomes 0, and the newline after it is not read as a value, so the
        // 14:00 step keeps 240.
        assertEquals(0.0, forecasts.get(1).getWindDirection(), 1e-9);
        assertEquals(240.0, forecasts.get(2).getWindDirection(), 1e-9);
    }

    @Test
    public void errorDocumentAndSurplusValuesFailTheParse() throws Exception {
        try {
            // An NDFD error reply is not DWML, and the handler reports it as a SAXException
            // carrying the reply's text.
            parse("<error><h2>ERROR</h2><pre>Point with latitude 50.85 longitude 4.35 is not on an NDFD grid</pre></error>");
            fail("an NDFD error document must not parse");
        } catch (SAXException e) {
            assertTrue(e.getMessage().contains("NDFD grid"));
        }
        try {
            // The third 6-hour amount would start at 20:00, after the last 3-hour step at 17:00,
            // and the handler then throws IndexOutOfBoundsException.
            parse(document("2024-05-01T08:00:00-04:00", "0.10", "0.20", "0.30"));
            fail("more values than steps must not parse");
        } catch (IndexOutOfBoundsException e) {
            // NOAAWeatherService then keeps its empty forecast
        }
    }
}
