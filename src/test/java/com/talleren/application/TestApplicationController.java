package com.talleren.application;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;

import com.talleren.socket.SocketHelper;

import java.io.File;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * The host's part of a device, for the app's real ApplicationController on Robolectric (which
 * picks this class by its name): a native library directory for Fresco's SoLoader, a signing
 * certificate on the installed package, mounted external storage (trip CSVs) and the server
 * replacement of stubs/server.
 */
public class TestApplicationController extends ApplicationController {

	@Override
	public void onCreate() {
		File libraries = new File("target/native-libs");
		libraries.mkdirs();
		getApplicationInfo().nativeLibraryDir = libraries.getAbsolutePath();
		PackageInfo installed = shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName());
		installed.signatures = new Signature[] {new Signature("3082")};
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StubServer.ensureStarted();
		forgetEarlierSocket();
		// GcmUtils keeps the first context it is given: a fresh process reads this install's GCM token
		ReflectionHelpers.setStaticField(com.talleren.gcm.GcmUtils.class, "gcmUtils", null);
		// nor a trip under way or fake locations, which an earlier test's app may have left set
		CURRENT_TOUR_ID = null;
		IS_FAKE_LOCATION = false;
		super.onCreate();
	}

	/**
	 * A fresh process has no websocket yet; an earlier test's app left its SocketHelper (connected
	 * with that test's session) in the static singleton, so it is closed and dropped.
	 */
	private static void forgetEarlierSocket() {
		SocketHelper earlier = ReflectionHelpers.getStaticField(SocketHelper.class, "chatHelper");
		if (earlier != null) {
			ReflectionHelpers.setStaticField(SocketHelper.class, "chatHelper", null);
			if (earlier.getWebSocketClient() != null) {
				earlier.getWebSocketClient().disconnect();
			}
		}
	}
}
