package com.talleren.application;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.io.File;

import stubserver.StubServer;

/**
 * The host's part of a device, for the app's real ApplicationController on Robolectric (which
 * picks this class by its name): a native library directory for Fresco's SoLoader, a signing
 * certificate on the installed package, and the server replacement of stubs/server.
 */
public class TestApplicationController extends ApplicationController {

	@Override
	public void onCreate() {
		File libraries = new File("target/native-libs");
		libraries.mkdirs();
		getApplicationInfo().nativeLibraryDir = libraries.getAbsolutePath();
		PackageInfo installed = shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName());
		installed.signatures = new Signature[] {new Signature("3082")};
		StubServer.ensureStarted();
		super.onCreate();
	}
}
