package com.talleren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Runs the app as its user does, on Robolectric: starts the launcher activity, follows each
 * activity that the app starts (and the results that activities hand back), answers the
 * permission request, types, clicks and reads what the screen or its dialog shows. Time passes on
 * the main looper's clock while the app's background work (HTTP calls to the server replacement)
 * runs on real threads. Used by the job tests and by LaunchApp.
 */
public class AppDriver {

	/** Real time given to background threads for each step of the main looper's clock. */
	private static final long STEP_MS = 100;

	public final StubServer server = StubServer.ensureStarted();
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<Intent> startIntents = new ArrayList<>();
	/** Intents that the app started for other apps (share sheet, browser, dialer, maps), in order. */
	public final List<Intent> external = new ArrayList<>();
	private ShadowActivity.PermissionsRequest answered;

	/** Starts the manifest's MAIN/LAUNCHER activity and answers the permission request with Allow. */
	public Activity launch() {
		Application app = RuntimeEnvironment.getApplication();
		start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		answerPermissions(true);
		return current();
	}

	public Activity current() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Creates, starts and resumes the activity of the intent, as the system does. */
	public Activity start(Intent intent) {
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			if (!stack.isEmpty()) {
				stack.get(stack.size() - 1).pause();
			}
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
			stack.add(controller);
			startIntents.add(intent);
			controller.setup();
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Grants (or denies) what the front activity asked for, then hands it the answer. */
	public void answerPermissions(boolean allow) {
		idle();
		ShadowActivity.PermissionsRequest request = shadowOf(current()).getLastRequestedPermission();
		if (request == null || request == answered) {
			return;
		}
		answered = request;
		int[] results = new int[request.requestedPermissions.length];
		Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		if (allow) {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
		}
		current().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		idle();
	}

	/** Runs what is due on the main looper now, then follows started or finished activities. */
	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		follow();
	}

	/** Lets ms of the app's clock pass, with real time for the background threads in between. */
	public void pass(long ms) {
		for (long t = 0; t < ms; t += STEP_MS) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(STEP_MS, ms - t)));
			follow();
			sleep(5);
		}
	}

	/** Lets time pass until the condition holds; fails after maxMs of the app's clock. */
	public void waitFor(String what, long maxMs, BooleanSupplier condition) {
		for (long t = 0; !condition.getAsBoolean(); t += STEP_MS) {
			if (t > maxMs) {
				throw new AssertionError("timed out waiting for " + what + "; screen: " + screenText());
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
			follow();
			sleep(20);
		}
	}

	/** Lets the app's clock run on while a progress dialog shows (a request under way), up to 30 s. */
	public void settle() {
		pass(500);
		for (long t = 0; dialog() instanceof android.app.ProgressDialog && t < 30000; t += STEP_MS) {
			pass(STEP_MS);
			sleep(20);
		}
	}

	/** Waits until the front activity is of the given class. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T waitForActivity(Class<T> cls, long maxMs) {
		waitFor(cls.getSimpleName(), maxMs, () -> cls.isInstance(current()));
		return (T) current();
	}

	/** Waits until the screen or its dialog shows the text. */
	public void waitForText(String text, long maxMs) {
		waitFor("'" + text + "'", maxMs, () -> screenText().contains(text));
	}

	/**
	 * Starts the activities that the front one started, and drops finished ones, handing a result
	 * back to the activity that asked for it.
	 */
	private void follow() {
		for (boolean changed = true; changed; ) {
			changed = false;
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent() != null && isOurs(next)) {
				start(next);
				changed = true;
			} else if (next != null && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
				external.add(next);
				changed = true;
			}
			for (int i = stack.size() - 1; i >= 0; i--) {
				ActivityController<? extends Activity> controller = stack.get(i);
				if (controller.get().isFinishing() || controller.get().isDestroyed()) {
					Activity finished = controller.get();
					boolean top = i == stack.size() - 1;
					stack.remove(i);
					Intent intent = startIntents.remove(i);
					if (!finished.isDestroyed()) {
						controller.pause().stop().destroy();
					}
					if (top && !stack.isEmpty()) {
						Activity previous = current();
						ShadowActivity shadow = shadowOf(finished);
						shadowOf(previous).receiveResult(intent, shadow.getResultCode(), shadow.getResultIntent());
						stack.get(stack.size() - 1).resume();
					}
					changed = true;
				}
			}
		}
	}

	private static boolean isOurs(Intent intent) {
		try {
			Class.forName(intent.getComponent().getClassName());
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/** The dialog in front, if one shows. */
	public Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** The view with this id name, in the dialog in front or else on the screen. */
	public View view(String idName) {
		Activity activity = current();
		int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
		Dialog dialog = dialog();
		View v = dialog != null ? dialog.findViewById(id) : null;
		if (v == null) {
			v = activity.findViewById(id);
		}
		if (v == null) {
			throw new AssertionError("no view #" + idName + "; screen: " + screenText());
		}
		return v;
	}

	public void click(String idName) {
		View v = view(idName);
		if (!v.isShown() || !v.isEnabled()) {
			throw new AssertionError("#" + idName + " can't be clicked now; screen: " + screenText());
		}
		v.performClick();
		idle();
	}

	/** Clicks the shown view (in the dialog in front, else on the screen) whose text is this. */
	public void clickText(String text) {
		View v = findText(dialog() != null ? dialog().getWindow().getDecorView() : current().getWindow().getDecorView(), text);
		if (v == null && dialog() != null) {
			v = findText(current().getWindow().getDecorView(), text);
		}
		if (v == null) {
			throw new AssertionError("nothing shows '" + text + "'; screen: " + screenText());
		}
		v.performClick();
		idle();
	}

	private static View findText(View v, String text) {
		if (!v.isShown()) {
			return null;
		}
		if (v instanceof TextView && ((TextView) v).getText().toString().trim().equalsIgnoreCase(text)) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public void type(String idName, String text) {
		((EditText) view(idName)).setText(text);
		idle();
	}

	/** Taps the row at this position of a list (ListView, GridView, Spinner's list). */
	public void clickItem(String idName, int position) {
		AdapterView<?> list = (AdapterView<?>) view(idName);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		idle();
	}

	public void back() {
		current().onBackPressed();
		idle();
	}

	/** Every text that the screen and its dialog show, one per line. */
	public String screenText() {
		StringBuilder out = new StringBuilder();
		if (current() != null) {
			texts(current().getWindow().getDecorView(), out);
		}
		if (dialog() != null) {
			texts(dialog().getWindow().getDecorView(), out);
		}
		CharSequence toast = ShadowToast.getTextOfLatestToast();
		if (toast != null) {
			out.append("toast: ").append(toast).append('\n');
		}
		return out.toString();
	}

	private static void texts(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence shown = ((TextView) v).getText();
			if (shown.length() == 0) {
				shown = ((TextView) v).getHint();
			}
			if (shown != null && shown.length() > 0) {
				out.append(shown).append('\n');
			}
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/** Logs in from the login screen and waits for the screen that follows. */
	public Activity login(String email, String password) {
		waitForActivity(LoginActivity.class, 20000);
		type("et_mail_id_login", email);
		type("et_password_login", password);
		click("btn_login");
		waitFor("the screen after login", 20000, () -> !(current() instanceof LoginActivity));
		return current();
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
