/*
 * Each query runs as a PendingResult: it sends an HTTP GET to a local place server rather than
 * calling Play services, then fills a prediction or place buffer from the Google-style JSON
 * answer. For several place ids, each id is a separate request. The first failed request stops the
 * rest and leaves that buffer empty.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' GeoDataApi: asks the place web services of the server
 * replacement (http://&lt;talleren.server.host&gt;:8080/maps/api/place/..., Google's JSON) on a
 * background thread. The client, bounds and filter are not needed for that and not used. A failed
 * request gives a failed Status (NETWORK_ERROR when the server can't be read, ERROR for an answer
 * other than OK or ZERO_RESULTS).
 */
public class GeoDataApi {

    GeoDataApi() {
    }

    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client, String query,
            LatLngBounds bounds, AutocompleteFilter filter) {
        return new PendingResult<>(() -> {
            List<AutocompletePrediction> predictions = new ArrayList<>();
            Status status = fetch("autocomplete/json?input=" + encode(query), answer -> {
                JSONArray list = answer.optJSONArray("predictions");
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject prediction = list.getJSONObject(i);
                    JSONObject formatting = prediction.optJSONObject("structured_formatting");
                    String description = prediction.getString("description");
                    predictions.add(new AutocompletePrediction(prediction.getString("place_id"), description,
                            formatting != null ? formatting.optString("main_text", description) : description,
                            formatting != null ? formatting.optString("secondary_text") : ""));
                }
            });
            return new AutocompletePredictionBuffer(status, status.isSuccess() ? predictions : new ArrayList<>());
        });
    }

    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
        return new PendingResult<>(() -> {
            List<Place> places = new ArrayList<>();
            Status status = new Status(CommonStatusCodes.SUCCESS);
            for (int i = 0; i < placeIds.length && status.isSuccess(); i++) {
                status = fetch("details/json?place_id=" + encode(placeIds[i]), answer -> {
                    JSONObject result = answer.getJSONObject("result");
                    JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
                    String address = result.getString("formatted_address");
                    LatLng latLng = new LatLng(location.getDouble("lat"), location.getDouble("lng"));
                    places.add(new Place() {
                        @Override
                        public CharSequence getAddress() {
                            return address;
                        }

                        @Override
                        public LatLng getLatLng() {
                            return latLng;
                        }
                    });
                });
            }
            return new PlaceBuffer(status, status.isSuccess() ? places : new ArrayList<>());
        });
    }

    private interface Reader {
        void read(JSONObject answer) throws JSONException;
    }

    /**
     * GETs a place web service (path and query, without the key) and hands an OK or ZERO_RESULTS
     * answer to the reader.
     */
    private static Status fetch(String pathAndQuery, Reader reader) {
        String body;
        try {
            URL url = new URL("http://" + System.getProperty("talleren.server.host", "127.0.0.1") + ":8080/maps/api/place/"
                    + pathAndQuery + "&key=local");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return new Status(CommonStatusCodes.NETWORK_ERROR, e.toString());
        }
        try {
            JSONObject answer = new JSONObject(body);
            String status = answer.optString("status");
            if (!"OK".equals(status) && !"ZERO_RESULTS".equals(status)) {
                String message = answer.optString("error_message");
                return new Status(CommonStatusCodes.ERROR, message.isEmpty() ? status : status + ": " + message);
            }
            reader.read(answer);
            return new Status(CommonStatusCodes.SUCCESS);
        } catch (JSONException e) {
            return new Status(CommonStatusCodes.ERROR, e.toString());
        }
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
