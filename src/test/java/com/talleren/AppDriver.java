package com.talleren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSpinner;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.location.places.ui.PlaceAutocompleteActivity;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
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
	/** The screen left with Home (see home()), or null. */
	private ActivityController<? extends Activity> inBackground;
	/** The device's network while it is off (see network()). */
	private android.net.NetworkInfo network;
	/** The app's services that run (see runServices), by class name. */
	private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	private boolean runServices;
	private int startId;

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
		// the request is over, as when the system hands its answer back: the activity may ask again
		org.robolectric.util.ReflectionHelpers.setField(Activity.class, current(), "mHasCurrentPermissionsRequest", false);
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

	/**
	 * Lets a long stretch of the app's clock pass at once (hours of a rental, say): the main looper's
	 * timers due on the way run in order, without real time for background threads in between.
	 */
	public void jump(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		follow();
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

	/**
	 * Lets the app's clock run until none of the app's requests is under way (its background tasks
	 * done and their answers handed to the screens), as a screen's loading without a progress dialog
	 * (a silent check) is over; fails after maxMs of the app's clock.
	 */
	public void quiet(long maxMs) {
		java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
		waitFor("the app's requests", maxMs,
				() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle());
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

	/** Waits until the text view of this id shows a text of its own (not its hint), such as an address that the app looks up. */
	public void waitForTextIn(String idName, long maxMs) {
		waitFor("a text in #" + idName, maxMs, () -> ((TextView) view(idName)).getText().length() > 0);
	}

	/**
	 * Starts the activities that the front one started, and drops finished ones, handing a result
	 * back to the activity that asked for it.
	 */
	private void follow() {
		for (boolean changed = true; changed; ) {
			changed = false;
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent() != null && !isDevice(next) && isOurs(next)) {
				if (!toFront(next)) {
					start(next);
				}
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
						if (top) {
							controller.pause();
						}
						// one below the front was paused when the front one started
						controller.stop().destroy();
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
			changed |= runServices && followServices();
		}
	}

	/**
	 * Hands the intent to the running instance of an activity that the manifest keeps single
	 * (launchMode singleTask, or singleTop while in front) through onNewIntent, closing the ones above
	 * it, as the system does; false when there is none.
	 */
	private boolean toFront(Intent intent) {
		int mode;
		try {
			mode = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (stack.get(i).get().getClass().getName().equals(intent.getComponent().getClassName())
					&& (mode == ActivityInfo.LAUNCH_SINGLE_TASK || mode == ActivityInfo.LAUNCH_SINGLE_TOP && i == stack.size() - 1)) {
				boolean front = i == stack.size() - 1;
				while (stack.size() > i + 1) {
					ActivityController<? extends Activity> above = stack.remove(stack.size() - 1);
					startIntents.remove(startIntents.size() - 1);
					if (stack.size() == i + 1) {
						above.pause();
					}
					above.get().finish();
					above.stop().destroy();
				}
				ActivityController<? extends Activity> single = stack.get(i);
				if (single == inBackground) {
					// left with Home: it comes back to the front
					single.restart();
					inBackground = null;
				} else if (front) {
					single.pause();
				}
				single.newIntent(intent).resume();
				return true;
			}
		}
		return false;
	}

	/**
	 * From now on also runs the app's services as the system does: creates the one that the app
	 * starts and gives it each start command, destroys it when the app stops it or it stops itself.
	 */
	public AppDriver runServices() {
		runServices = true;
		return this;
	}

	private boolean followServices() {
		boolean changed = false;
		Application app = RuntimeEnvironment.getApplication();
		for (Intent stopped; (stopped = shadowOf(app).getNextStoppedService()) != null; changed = true) {
			ServiceController<? extends Service> service = stopped.getComponent() == null ? null : services.remove(stopped.getComponent().getClassName());
			if (service != null) {
				service.destroy();
			}
		}
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; changed = true) {
			if (started.getComponent() != null && isOurs(started)) {
				String name = started.getComponent().getClassName();
				if (!services.containsKey(name)) {
					try {
						services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started).create());
					} catch (ClassNotFoundException e) {
						throw new IllegalStateException(e);
					}
				}
				services.get(name).withIntent(started).startCommand(0, ++startId);
			}
		}
		for (String name : new ArrayList<>(services.keySet())) {
			if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
				services.remove(name).destroy();
				changed = true;
			}
		}
		return changed;
	}

	/** Screens that drive a device (card.io's camera scanner): the host answers them, see answer(). */
	private static boolean isDevice(Intent intent) {
		return intent.getComponent().getClassName().startsWith("io.card.payment.");
	}

	/**
	 * Hands the result of an intent that the app sent to another app or a device (one of external)
	 * back to the front activity, as that app or device would when done.
	 */
	public void answer(Intent sent, int resultCode, Intent data) {
		shadowOf(current()).receiveResult(sent, resultCode, data);
		idle();
	}

	/**
	 * Runs the click listener class of this simple name that the front activity (or a superclass)
	 * or one of its fragments declares, as a tap on a view holding it would; for handlers that no
	 * shown view holds.
	 */
	public void runListener(String className) {
		List<Object> owners = new ArrayList<>(Arrays.asList(current()));
		if (current() instanceof FragmentActivity) {
			owners.addAll(((FragmentActivity) current()).getSupportFragmentManager().getFragments());
		}
		for (Object owner : owners) {
			for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
				for (Class<?> inner : c.getDeclaredClasses()) {
					if (inner.getSimpleName().equals(className) && View.OnClickListener.class.isAssignableFrom(inner)) {
						try {
							Constructor<?> make = inner.getDeclaredConstructor(c);
							make.setAccessible(true);
							((View.OnClickListener) make.newInstance(owner)).onClick(new View(current()));
						} catch (ReflectiveOperationException e) {
							throw new IllegalStateException(e);
						}
						idle();
						return;
					}
				}
			}
		}
		throw new AssertionError("no " + className + " in " + owners);
	}

	/** Calls the front activity's own method (any access) of this name and argument count, as its code would. */
	public Object call(String method, Object... args) {
		for (Class<?> c = current().getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(method) && m.getParameterCount() == args.length) {
					try {
						m.setAccessible(true);
						Object result = m.invoke(current(), args);
						idle();
						return result;
					} catch (ReflectiveOperationException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}
		throw new AssertionError("no method " + method + " in " + current());
	}

	private static boolean isOurs(Intent intent) {
		try {
			Class.forName(intent.getComponent().getClassName());
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/** The dialog in front of the front activity, if one shows (the newest still showing, once one above it closed). */
	public Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog dialog = shown.get(i);
			if (dialog.isShowing() && (dialog.getOwnerActivity() == null || dialog.getOwnerActivity() == current())) {
				return dialog;
			}
		}
		return null;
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
		usable(idName, "clicked").performClick();
		idle();
	}

	/** The view, when its user can act on it now (shown and enabled); fails otherwise. */
	private View usable(String idName, String action) {
		View v = view(idName);
		if (!v.isShown() || !v.isEnabled()) {
			throw new AssertionError("#" + idName + " can't be " + action + " now; screen: " + screenText());
		}
		return v;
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
		((EditText) usable(idName, "typed into")).setText(text);
		idle();
	}

	/** Taps the row at this position of a list (ListView, GridView, Spinner's list). */
	public void clickItem(String idName, int position) {
		tap((AdapterView<?>) view(idName), position);
	}

	private void tap(AdapterView<?> list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		idle();
	}

	/** Selects the entry at this position of a spinner (its value, as a user's pick would). */
	public void select(String idName, int position) {
		((AbsSpinner) view(idName)).setSelection(position);
		idle();
	}

	/** Sets a date picker to today plus this many days, as a user's pick would. */
	public void pickDate(String idName, int daysFromToday) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, daysFromToday);
		((DatePicker) view(idName)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		idle();
	}

	/** Long-presses the view (e.g. a car type tab for the fare calculator). */
	public void longClick(String idName) {
		View v = view(idName);
		if (!v.isShown() || !v.performLongClick()) {
			throw new AssertionError("#" + idName + " took no long press; screen: " + screenText());
		}
		idle();
	}

	/**
	 * Gives the device's location providers a fix here, as the device's GPS would (last known
	 * location and an update to the listeners).
	 */
	public void deviceAt(double latitude, double longitude) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			Location fix = new Location(provider);
			fix.setLatitude(latitude);
			fix.setLongitude(longitude);
			fix.setAccuracy(5);
			fix.setTime(System.currentTimeMillis());
			fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(manager).setProviderEnabled(provider, true);
			shadowOf(manager).simulateLocation(fix);
		}
		idle();
	}

	/**
	 * In the place search screen (the Places autocomplete stand-in, views without ids): types the
	 * text and picks the first suggestion, then waits until the screen has handed its result back.
	 */
	public void pickPlace(String text) {
		waitForActivity(PlaceAutocompleteActivity.class, 5000);
		Activity search = current();
		EditText field = first(search.getWindow().getDecorView(), EditText.class);
		field.setText(text);
		ListView list = first(search.getWindow().getDecorView(), ListView.class);
		waitFor("suggestions for '" + text + "'", 10000, () -> list.getAdapter().getCount() > 0);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		waitFor("the picked place", 10000, () -> current() != search);
	}

	/**
	 * In an address field with suggestions (an AutoCompleteTextView): types the text, taps the first
	 * suggestion once it shows and waits until the field holds the picked place.
	 */
	public void pickSuggestion(String idName, String text) {
		android.widget.AutoCompleteTextView field = (android.widget.AutoCompleteTextView) view(idName);
		field.requestFocus();
		type(idName, text);
		waitFor("suggestions for '" + text + "'", 10000, () -> field.getAdapter() != null && field.getAdapter().getCount() > 0);
		field.getOnItemClickListener().onItemClick(null, null, 0, 0);
		waitFor("the picked place", 10000, () -> !field.getText().toString().equals(text));
	}

	private static <T extends View> T first(View v, Class<T> cls) {
		if (cls.isInstance(v)) {
			return cls.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = first(((ViewGroup) v).getChildAt(i), cls);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The list of this id: the view itself or, in a wrapper such as a pull-to-refresh list, the list inside. */
	private AdapterView<?> list(String idName) {
		View v = view(idName);
		AdapterView<?> list = v instanceof AdapterView ? (AdapterView<?>) v : first(v, AdapterView.class);
		if (list == null) {
			throw new AssertionError("#" + idName + " holds no list; screen: " + screenText());
		}
		return list;
	}

	private static int headers(AdapterView<?> list) {
		return list instanceof ListView ? ((ListView) list).getHeaderViewsCount() : 0;
	}

	/** Taps the data row at this index of a list, header rows (such as a pull-to-refresh list's) not counted. */
	public void clickRow(String idName, int row) {
		AdapterView<?> list = list(idName);
		tap(list, row + headers(list));
	}

	/** Scrolls the row into view, then clicks the view of this id in it (a row's own button). */
	public void clickInRow(String listIdName, int row, String idName) {
		AdapterView<?> list = list(listIdName);
		int position = row + headers(list);
		for (int i = 0; i < 100 && (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()); i++) {
			((AbsListView) list).scrollListBy((position < list.getFirstVisiblePosition() ? -1 : 1) * list.getHeight() / 2);
			pass(STEP_MS);
		}
		View rowView = list.getChildAt(position - list.getFirstVisiblePosition());
		View v = rowView == null ? null : rowView.findViewById(current().getResources().getIdentifier(idName, "id", current().getPackageName()));
		if (v == null || !v.isShown()) {
			throw new AssertionError("row " + row + " of #" + listIdName + " shows no #" + idName + "; screen: " + screenText());
		}
		v.performClick();
		idle();
	}

	/** Scrolls the list a screen at a time to its last row, as a finger does (a paged list then asks for its next page). */
	public void scrollToEnd(String idName) {
		AbsListView list = (AbsListView) list(idName);
		for (int i = 0; i < 100 && list.getLastVisiblePosition() < list.getAdapter().getCount() - 1; i++) {
			list.scrollListBy(list.getHeight());
			pass(STEP_MS);
		}
	}

	/** Pulls the list down from its top and lets go, as a finger does to refresh a pull-to-refresh list. */
	public void pullDown(String idName) {
		View v = view(idName);
		float x = v.getWidth() / 2f, y = 5;
		long down = SystemClock.uptimeMillis();
		float[] path = {y, y + 40, y + 120, y + 400, y + 800};
		for (int i = 0; i <= path.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == path.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent e = MotionEvent.obtain(down, down + i * 50L, action, x, path[Math.min(i, path.length - 1)], 0);
			v.dispatchTouchEvent(e);
			e.recycle();
			idle();
		}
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

	/**
	 * The user leaves the app with the Home button: its front screen is paused and stopped while the
	 * app runs on in the background, until a notification's tap brings it back (tapNotification).
	 */
	public void home() {
		inBackground = stack.get(stack.size() - 1);
		inBackground.pause().stop();
		idle();
	}

	/** The device turns: the front screen is destroyed and made again from its saved state. */
	public void rotate() {
		stack.get(stack.size() - 1).recreate();
		idle();
	}

	/**
	 * Takes the device off its network or back on, as the system does: the active network goes or
	 * comes back (Robolectric's ConnectivityManager shadow) and CONNECTIVITY_ACTION is broadcast.
	 */
	public void network(boolean on) {
		Application app = RuntimeEnvironment.getApplication();
		android.net.ConnectivityManager manager = (android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager.getActiveNetworkInfo() != null) {
			network = manager.getActiveNetworkInfo();
		}
		shadowOf(manager).setActiveNetworkInfo(on ? network : null);
		app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(android.net.ConnectivityManager.EXTRA_NO_CONNECTIVITY, !on));
		idle();
	}

	/** The user leaves the front screen for another app (such as the system settings) and comes back to it. */
	public void leaveAndReturn() {
		stack.get(stack.size() - 1).pause().stop().restart().resume();
		idle();
	}

	/**
	 * Closes every screen of the app, as when its task is swiped away, and starts it again from the
	 * launcher; what the app stored (session, role, database) stays.
	 */
	public Activity restart() {
		close();
		return launch();
	}

	/** Closes every screen of the app, as when its task is swiped away; what the app stored stays. */
	public void close() {
		for (boolean top = true; !stack.isEmpty(); top = false) {
			ActivityController<? extends Activity> closed = stack.remove(stack.size() - 1);
			startIntents.remove(startIntents.size() - 1);
			if (!closed.get().isDestroyed()) {
				closed.get().finish();
				(top ? closed.pause() : closed).stop().destroy();
			}
		}
	}

	/**
	 * Delivers the push messages that the server queued for this install's GCM token as Google's
	 * service does: each one an ordered broadcast of the GCM RECEIVE action carrying its data as
	 * extras, sent with the SEND permission that the app's receiver requires of its sender (here the
	 * host's context, which holds it as Google's service does). The app's services run from now on
	 * (runServices), as the receiver hands the message to one. Returns how many came.
	 */
	public int deliverPushes() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
		runServices();
		List<Map<String, String>> pushes;
		try {
			pushes = server.takePushes(com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(app).register());
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		for (Map<String, String> data : pushes) {
			Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).setPackage(app.getPackageName());
			for (Map.Entry<String, String> extra : data.entrySet()) {
				push.putExtra(extra.getKey(), extra.getValue());
			}
			app.sendOrderedBroadcast(push, "com.google.android.c2dm.permission.SEND");
			idle();
		}
		return pushes.size();
	}

	/**
	 * Taps the app's notification in the status bar that shows this text, once it shows (up to 10 s
	 * of the app's clock): its content intent is started.
	 */
	public void tapNotification(String text) {
		android.app.NotificationManager manager = (android.app.NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		android.app.Notification[] tapped = new android.app.Notification[1];
		waitFor("a notification '" + text + "'", 10000, () -> {
			for (android.app.Notification shown : shadowOf(manager).getAllNotifications()) {
				if (String.valueOf(shown.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)).contains(text)) {
					tapped[0] = shown;
				}
			}
			return tapped[0] != null;
		});
		try {
			tapped[0].contentIntent.send();
		} catch (android.app.PendingIntent.CanceledException e) {
			throw new IllegalStateException(e);
		}
		idle();
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
