package com.talleren;

import android.content.ContentResolver;
import android.provider.Settings;

import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's Settings.System, as a device has it: a key that Android moved to Settings.Secure (such
 * as location_providers_allowed, which the LocationManager shadow's provider switches keep) is read
 * from the secure table; Robolectric's own System table doesn't forward them.
 */
@Implements(Settings.System.class)
public class MovedToSecureSettings extends ShadowSettings.ShadowSystem {

	@Implementation
	protected static String getStringForUser(ContentResolver resolver, String name, int userHandle) {
		Set<String> moved = ReflectionHelpers.getStaticField(Settings.System.class, "MOVED_TO_SECURE");
		return moved.contains(name) ? Settings.Secure.getString(resolver, name) : ShadowSettings.ShadowSystem.getStringForUser(resolver, name, userHandle);
	}
}
