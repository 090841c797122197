/*
 * Builds a directions reply by hand with two routes, the first of them having two legs. It checks
 * that DirectionsJSONParser.parse joins every step polyline of every leg of a route into one list
 * of points per route. step wraps an encoded polyline in a minimal step object, and assertPoint
 * reads a point map's string values back as doubles.
 */
package com.talleren.model;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;

/** The route lines the booking screens draw from a directions reply. */
@RunWith(RobolectricTestRunner.class)
public class DirectionsJSONParserTest {

    /**
     * The step object holds only polyline.points, the one field this test gives the parser.
     */
    private static String step(String points) {
        return "{\"polyline\":{\"points\":\"" + points + "\"}}";
    }

    /**
     * Each point is a map whose "lat" and "lng" values are decimal strings, compared here within
     * 1e-9.
     */
    private static void assertPoint(double lat, double lng, HashMap<String, String> point) {
        assertEquals(lat, Double.parseDouble(point.get("lat")), 1e-9);
        assertEquals(lng, Double.parseDouble(point.get("lng")), 1e-9);
    }

    @Test
    public void decodesEveryStepOfEveryLegIntoOneLinePerRoute() throws Exception {
        // The polyline format's own example: (38.5,-120.2) (40.7,-120.95) (43.252,-126.453)
        String example = "_p~iF~ps|U_ulLnnqC_mqNvxq`@";
        String json = "{\"status\":\"OK\",\"routes\":["
                + "{\"legs\":[{\"steps\":[" + step("_p~iF~ps|U") + "," + step(example) + "]},"
                + "{\"steps\":[" + step("??") + "]}]},"
                + "{\"legs\":[{\"steps\":[" + step("_ulLnnqC") + "]}]}]}";

        // The parser takes the whole reply object, with status and routes.
        List<List<HashMap<String, String>>> routes = new DirectionsJSONParser().parse(new JSONObject(json));

        assertEquals(2, routes.size());
        List<HashMap<String, String>> first = routes.get(0);
        // 5 points = 1 from the first step + 3 from the example step + 1 from the second leg's
        // single step.
        assertEquals(5, first.size());
        assertPoint(38.5, -120.2, first.get(0));
        // each step's line starts again from 0,0
        assertPoint(38.5, -120.2, first.get(1));
        assertPoint(40.7, -120.95, first.get(2));
        assertPoint(43.252, -126.453, first.get(3));
        // The assertion expects the second leg's step to decode to 0,0.
        assertPoint(0, 0, first.get(4));
        assertEquals(1, routes.get(1).size());
        // The second route, with one leg of one step, gives a single point.
        assertPoint(2.2, -0.75, routes.get(1).get(0));
    }
}
