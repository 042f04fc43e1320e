/*
 * Part of the stand-in web APIs (see WebApiStandIn): stands in for the place databases behind
 * GeoNames (search, time zone) and Google's reverse geocoding. The places are the few dozen towns
 * of the data file standin/gazetteer.txt on the class path (stubs/resources), searched by name or
 * by distance.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class Gazetteer {
    static final class Town {
        final String name;
        final String countryName;
        final String adminName1;
        final double latitude;
        final double longitude;
        final String timeZoneId;

        Town(String[] fields) {
            name = fields[0];
            countryName = fields[2];
            adminName1 = fields[3];
            latitude = Double.parseDouble(fields[4]);
            longitude = Double.parseDouble(fields[5]);
            timeZoneId = fields[6];
        }
    }

    private final List<Town> towns = new ArrayList<>();

    Gazetteer() throws IOException {
        InputStream in = Gazetteer.class.getResourceAsStream("/standin/gazetteer.txt");
        if (in == null) {
            throw new IOException("standin/gazetteer.txt is not on the class path");
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.isEmpty() && !line.startsWith("#")) {
                    towns.add(new Town(line.split("\\|")));
                }
            }
        }
    }

    /** Lower case without accents, so that "liege" finds "Liège". */
    private static String fold(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }

    /** Towns whose name matches the query: whole names first, then names starting with it, then names containing it. */
    List<Town> search(String query, int maxRows) {
        String q = fold(query);
        List<Town> found = new ArrayList<>();
        for (int rank = 0; rank < 3 && !q.isEmpty(); rank++) {
            for (Town town : towns) {
                String name = fold(town.name);
                boolean match = rank == 0 ? name.equals(q) : rank == 1 ? name.startsWith(q) && !name.equals(q) : name.contains(q) && !name.startsWith(q);
                if (match && found.size() < maxRows) {
                    found.add(town);
                }
            }
        }
        return found;
    }

    Town nearest(double latitude, double longitude) {
        Town nearest = null;
        for (Town town : towns) {
            if (nearest == null || distanceKm(town, latitude, longitude) < distanceKm(nearest, latitude, longitude)) {
                nearest = town;
            }
        }
        return nearest;
    }

    /** Great-circle distance in kilometres. */
    static double distanceKm(Town town, double latitude, double longitude) {
        double p1 = Math.toRadians(town.latitude);
        double p2 = Math.toRadians(latitude);
        double a = Math.sin((p2 - p1) / 2) * Math.sin((p2 - p1) / 2)
                + Math.cos(p1) * Math.cos(p2) * Math.sin(Math.toRadians(longitude - town.longitude) / 2) * Math.sin(Math.toRadians(longitude - town.longitude) / 2);
        return 6371 * 2 * Math.asin(Math.min(1, Math.sqrt(a)));
    }
}
