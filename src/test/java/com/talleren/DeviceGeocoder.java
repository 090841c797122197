package com.talleren;

import android.location.Address;
import android.location.Geocoder;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talleren.networking.AbstractApiModel;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's Geocoder, as a device has it: the device's geocoding service answers a position with
 * its address. Here that service is the Google geocoding stand-in of the server replacement
 * (reverse geocoding by latlng); Robolectric's own Geocoder knows no address.
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
		URL url = new URL(AbstractApiModel.GOOGLE_API_BASE_URL + "geocode/json?key=" + AbstractApiModel.PLACE_API_KEY
				+ "&latlng=" + latitude + "," + longitude);
		JsonArray results;
		try (InputStream in = url.openStream()) {
			results = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("results");
		}
		List<Address> found = new ArrayList<>();
		for (int i = 0; results != null && i < results.size() && found.size() < maxResults; i++) {
			JsonObject result = results.get(i).getAsJsonObject();
			JsonObject location = result.getAsJsonObject("geometry").getAsJsonObject("location");
			Address address = new Address(Locale.getDefault());
			address.setAddressLine(0, result.get("formatted_address").getAsString());
			address.setLatitude(location.get("lat").getAsDouble());
			address.setLongitude(location.get("lng").getAsDouble());
			found.add(address);
		}
		return found;
	}
}
