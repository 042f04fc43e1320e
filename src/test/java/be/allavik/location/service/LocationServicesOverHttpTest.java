/*
 * Runs the GeoNames and Google location clients against the local server that WebApiStandIn
 * starts. Before any test runs, the base-URL system property is set to the server's URL, and it is
 * cleared after all tests. The tests check parsed place lists, zone ids and UTC offsets, point
 * lookups, and the results when nothing matches or no server answers. The property is JVM-wide
 * state that every test shares. The failure test swaps it for a closed port and restores it in a
 * finally block, so later tests still reach the server.
 */
package be.allavik.location.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import be.allavik.location.service.geonames.GeonamesLocationService;
import be.allavik.location.service.geonames.GeonamesLocationWebService;
import be.allavik.location.service.google.geocodeapi.GoogleGeocodeAPI;
import be.allavik.weather.business.geonames.GeonamesLocation;

import java.net.ServerSocket;
import java.util.List;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.WebApiStandIn;

/** The GeoNames and Google clients through their own HTTP path, pointed at the stand-in web APIs. */
public class LocationServicesOverHttpTest {
    /**
     * Key of the system property whose value the tests set as the clients' base URL.
     */
    private static final String BASE_URL = "be.allavik.connection.baseUrl";
    private static WebApiStandIn standIn;

    @BeforeClass
    public static void startStandIn() throws Exception {
        standIn = new WebApiStandIn();
        // start() returns the URL the server answers on. Setting it before the first test means
        // every client call in this class goes to that server.
        System.setProperty(BASE_URL, standIn.start());
    }

    @AfterClass
    public static void stopStandIn() {
        // The property is cleared before the server stops, so no later test class inherits a URL
        // that points to a stopped server.
        System.clearProperty(BASE_URL);
        standIn.stop();
    }

    @Test
    public void placeSearchByNameGivesTheMatchingPlaces() throws Exception {
        List<GeonamesLocation> springfields = new GeonamesLocationWebService().getLocationsBySearchString("Springfield");

        // Both Springfield matches are expected in the order the server returns them:
        // Massachusetts first, Illinois second.
        assertEquals(2, springfields.size());
        GeonamesLocation first = springfields.get(0);
        assertEquals("Springfield", first.getToponymName());
        assertEquals("Springfield", first.getName());
        assertEquals("United States", first.getCountryName());
        assertEquals("Massachusetts", first.getAdminName1());
        assertEquals(42.1015, first.getLatitude(), 1e-4);
        assertEquals(-72.5898, first.getLongitude(), 1e-4);
        assertEquals("America/New_York", first.getTimeZone().getID());
        assertEquals("Illinois", springfields.get(1).getAdminName1());

        // a name with a space, in a half-hour zone
        List<GeonamesLocation> delhi = new GeonamesLocationWebService().getLocationsBySearchString("new delhi");
        assertEquals(1, delhi.size());
        assertEquals("Delhi", delhi.get(0).getAdminName1());
        // 5.5 shows that the offset is kept in fractional hours, not rounded to a whole hour.
        assertEquals(5.5, delhi.get(0).getTimezoneUTCOffset(), 1e-9);
        assertEquals("Asia/Kolkata", delhi.get(0).getTimeZone().getID());
    }

    @Test
    public void aSearchedPlaceTakesTheOffsetOfItsZoneAtTheTimeOfTheSearch() throws Exception {
        // in every season one of the two keeps summer time
        for (String[] place : new String[][] {{"Boston", "America/New_York"}, {"Auckland", "Pacific/Auckland"}}) {
            GeonamesLocation found = new GeonamesLocationWebService().getLocationsBySearchString(place[0]).get(0);
            // The expected offset is the zone's offset now, in hours. For example, New York in
            // summer gives -14400000 ms / 3600000.0 = -4.0. The place name serves as the assertion
            // message.
            assertEquals(place[0], TimeZone.getTimeZone(place[1]).getOffset(System.currentTimeMillis()) / 3600000.0, found.getTimezoneUTCOffset(), 1e-9);
        }
    }

    @Test
    public void timeZoneAndNameOfAPoint() throws Exception {
        assertEquals("Asia/Kathmandu", GeonamesLocationService.getTimeZoneByLocation(27.7, 85.3).getID());
        // This method returns a whole-hour int. Brussels is UTC+1 in winter and UTC+2 in summer,
        // so either value passes.
        int brusselsOffset = GeonamesLocationService.getUTCOffsetForAGivenLocation(50.9, 4.4);
        assertTrue(brusselsOffset == 1 || brusselsOffset == 2);

        assertEquals("Brussels", GoogleGeocodeAPI.getLocationNameForAGivenLocation(50.9, 4.4));
    }

    @Test
    public void unknownNamesAndPointsFindNothing() throws Exception {
        assertTrue(new GeonamesLocationWebService().getLocationsBySearchString("Xyzzyville").isEmpty());
        // mid-Atlantic: Google answers ZERO_RESULTS
        assertNull(GoogleGeocodeAPI.getLocationNameForAGivenLocation(0, -30));

        int closedPort;
        // Binding port 0 lets the OS pick a free port. Closing the socket at once leaves a port
        // where connections are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty(BASE_URL, "http://127.0.0.1:" + closedPort);
        try {
            // When the connection fails, the offset lookup is expected to return -999 rather than
            // throw, and the Google name lookup to return null.
            assertEquals(-999, GeonamesLocationService.getUTCOffsetForAGivenLocation(50.9, 4.4));
            assertNull(GoogleGeocodeAPI.getLocationNameForAGivenLocation(50.9, 4.4));
        } finally {
            // Restores the running server's URL even if an assertion failed, because later tests
            // in this class read the same property.
            System.setProperty(BASE_URL, standIn.getBaseUrl());
        }
    }
}
