package be.allavik.location.service.sunrise;

import be.allavik.connection.ConnectionFactory;
import be.allavik.location.business.sunrise.SunMoonData;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.TimeZone;

/** Reads sunrise and sunset from the met.no sunrise 3.0 "sun" document. */
public class YRSunrise30Service {
    private ConnectionFactory connectionFactory;

    public void setConnectionFactory(ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    /**
     * Never null. Each time is a Calendar in the fixed zone of the document's offset, so its
     * fields hold the local digits ("2024-05-01T06:23+02:00" gives 06:23 in GMT+02:00). Where the
     * sun neither rises nor sets (polar day or night) the missing time is taken from solar noon:
     * on a polar day sunrise 00:00 and sunset 23:59, on a polar night both at solar noon, so that
     * no hour lies between them. When the document cannot be had or read, both are null.
     */
    public SunMoonData retrieveSunMoonData() {
        try (InputStream data = connectionFactory.getData()) {
            JsonObject properties = JsonObject.readFrom(new InputStreamReader(data, "UTF-8")).get("properties").asObject();
            JsonObject solarNoon = properties.get("solarnoon").asObject();
            String noon = solarNoon.get("time").asString();
            boolean polarDay = solarNoon.get("visible").asBoolean();
            String sunrise = getTime(properties, "sunrise", polarDay ? noon.substring(0, 11) + "00:00" + noon.substring(16) : noon);
            String sunset = getTime(properties, "sunset", polarDay ? noon.substring(0, 11) + "23:59" + noon.substring(16) : noon);
            return new SunMoonData(getTimeFromString(sunrise), getTimeFromString(sunset));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new SunMoonData(null, null);
    }

    private String getTime(JsonObject properties, String event, String whenMissing) {
        JsonValue entry = properties.get(event);
        JsonValue time = entry != null && entry.isObject() ? entry.asObject().get("time") : null;
        return time != null && time.isString() ? time.asString() : whenMissing;
    }

    /** Fixed positions yyyy-MM-ddTHH:mm followed by the offset, e.g. "+02:00" ("Z" is GMT). */
    private Calendar getTimeFromString(String time) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT" + time.substring(16)));
        calendar.clear();
        calendar.set(Integer.parseInt(time.substring(0, 4)), Integer.parseInt(time.substring(5, 7)) - 1,
                Integer.parseInt(time.substring(8, 10)), Integer.parseInt(time.substring(11, 13)),
                Integer.parseInt(time.substring(14, 16)));
        return calendar;
    }
}
