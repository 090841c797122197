package com.talleren.fragment.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talleren.R;
import com.talleren.passenger.PassengerMenuActivity;
import com.talleren.utils.AppPreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import stubserver.StubServer;

/**
 * Job "manage favourite locations": a passenger opens My locations from the menu, renames a saved
 * location and removes another one, against the server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class FavouriteLocationsFragmentTest {

	private static final String API = "http://127.0.0.1:8080/talleren/api/";
	private String sessionKey;

	@Before
	public void signIn() throws Exception {
		// the server's seed state, without the trips and data that earlier tests of this JVM left
		StubServer.ensureStarted().reset();
		JsonObject user = call("POST", "user/login.json", "{\"email\":\"passenger@talleren.test\",\"password\":\"passenger123\"}");
		sessionKey = user.get("apiSessionKey").getAsString();
		// A fresh account state: the favourites of earlier runs go.
		for (com.google.gson.JsonElement f : JsonParser.parseString(raw("GET", "favourites/0/100.json?searchText=", null)).getAsJsonArray())
			raw("DELETE", "favourites/" + f.getAsJsonObject().get("favouriteLocationsId").getAsString() + ".json", null);
		call("POST", "favourites.json", "{\"favouriteNickname\":\"Home\",\"favouriteAddress\":\"Rue 12, Cocody\",\"favouriteLatitude\":5.35,\"favouriteLongitude\":-3.98}");
		call("POST", "favourites.json", "{\"favouriteNickname\":\"Work\",\"favouriteAddress\":\"Plateau, Abidjan\",\"favouriteLatitude\":5.32,\"favouriteLongitude\":-4.02}");
		AppPreferenceManager prefs = new AppPreferenceManager(RuntimeEnvironment.getApplication());
		prefs.setUserData(user.toString());
		prefs.setSessionKey(sessionKey);
		prefs.setUserRole(user.get("userRole").getAsString());
		prefs.setUserId(user.get("userId").getAsString());
	}

	@Test
	public void renameAndRemoveAFavourite() throws Exception {
		PassengerMenuActivity activity = Robolectric.buildActivity(PassengerMenuActivity.class).setup().get();
		activity.onMenuSelected(3);
		settle();
		ListView list = (ListView) activity.findViewById(R.id.lv_locations);
		assertEquals(2, list.getAdapter().getCount());

		View home = rowNamed(list, "Home");
		home.findViewById(R.id.ibtn_edit).performClick();
		settle();
		android.app.Dialog rename = ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.et_nickname)).setText("Home sweet home");
		rename.findViewById(R.id.btn_update).performClick();
		settle();
		list = (ListView) activity.findViewById(R.id.lv_locations);
		assertTrue(rowNamed(list, "Home sweet home") != null);
		assertTrue(favourites().contains("Home sweet home"));

		rowNamed(list, "Work").findViewById(R.id.ibtn_delete).performClick();
		settle();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_okay).performClick();
		settle();
		list = (ListView) activity.findViewById(R.id.lv_locations);
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(!favourites().contains("Work"));
	}

	private View rowNamed(ListView list, String nickname) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (nickname.equals(((TextView) row.findViewById(R.id.txt_nickname)).getText().toString()))
				return row;
		}
		return null;
	}

	/** Lets the API tasks run on their threads and their results arrive on the main looper. */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	private String favourites() throws Exception {
		return raw("GET", "favourites/0/100.json?searchText=", null);
	}

	private JsonObject call(String method, String path, String body) throws Exception {
		return JsonParser.parseString(raw(method, path, body)).getAsJsonObject();
	}

	private String raw(String method, String path, String body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(API + path).openConnection();
		connection.setRequestMethod(method);
		connection.setRequestProperty("Content-Type", "application/json");
		if (sessionKey != null)
			connection.setRequestProperty("x-api-key", sessionKey);
		if (body != null) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
