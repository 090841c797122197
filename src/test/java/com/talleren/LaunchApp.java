package com.talleren;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a user does (the manifest's MAIN/LAUNCHER activity, SplashActivity) on its
 * host, Robolectric, with the server replacement running; prints what each screen shows and saves
 * target/launch/screen-N.png after each step. Surefire's default includes don't match this name,
 * so `mvn test` skips it. Run:
 *   mvn -q test -Dtest=LaunchApp
 *   mvn -q test -Dtest=LaunchApp -Dlaunch.steps="type:et_mail_id_login=passenger@talleren.test;type:et_password_login=passenger123;click:btn_login"
 * Steps, separated by ';': type:&lt;id&gt;=&lt;text&gt;, click:&lt;id&gt;, text:&lt;shown text to click&gt;,
 * item:&lt;list id&gt;=&lt;position&gt;, back, wait:&lt;ms&gt;, long:&lt;id&gt; (long press), select:&lt;spinner id&gt;=&lt;position&gt;,
 * date:&lt;date picker id&gt;=&lt;days from today&gt;, at:&lt;lat&gt;,&lt;lng&gt;
 * (device location), place:&lt;text&gt; (pick the first suggestion in the place search),
 * suggest:&lt;id&gt;=&lt;text&gt; (types into an address field and picks its first suggestion),
 * driver:&lt;on|off|accept|onTheWay|waiting|start|end|track|changePickup|changeDestination|...&gt; (the seeded driver's device, see OtherDevice),
 * passenger:&lt;credits|cash|later|rental|airport|favourite|cancel&gt; (the seeded passenger's device books a Taxi from Plateau to Cocody,
 * now or in two hours, a rental in 10 minutes, an airport pickup in 3 hours, or saves a favourite),
 * driver:acceptLater (accepts the first upcoming job; it turns live when due), clock:&lt;minutes&gt; (the device's clock moves on), row:&lt;list id&gt;=&lt;data row&gt; (also pull-to-refresh lists),
 * inrow:&lt;list id&gt;=&lt;data row&gt;,&lt;id&gt; (a view in a shown row, e.g. its button), duty:&lt;driver e-mail&gt; (that
 * seeded driver's device goes on duty; later driver: steps are its own), pull:&lt;list id&gt; (pull to refresh), open:&lt;activity class&gt;=&lt;boolean extra&gt;,
 * gps:&lt;on|off&gt; (the device's GPS switch), mileage:&lt;digits&gt; (typed into a mileage dialog, then OK).
 * listener:&lt;class&gt; (runs a click handler that no shown view holds), call:&lt;method&gt;=&lt;field&gt;,... (the front
 * activity's method with its fields' values), dialog:&lt;class&gt;[=&lt;text&gt;] (built on the front activity and shown),
 * scan:&lt;number&gt;/&lt;month&gt;/&lt;year&gt;/&lt;cvv&gt; (card.io's result for the scan asked for).
 * push (delivers the server's pushes to the app as Google's service would), tap:&lt;text&gt; (taps the notification
 * showing it), mail (starts the SMTP server of mail.properties the first time, then prints the mails it got),
 * network:&lt;on|off&gt; (the device's network), home (leaves the app with Home), rotate (the device turns), drop (the server loses its
 * websocket connections, as on a lost network), passenger:cancel (cancels the passenger's latest booking),
 * seek:&lt;id&gt;=&lt;progress&gt; (a seek bar), version:&lt;latest&gt;/&lt;minimum&gt; (the server's app version thresholds),
 * restart (closes the app and starts it again), sms:&lt;e-mail&gt; (types the code the server texted to that user).
 * The app's services run as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {
    private final AppDriver app = new AppDriver().runServices();
    private int shot;
    private OtherDevice driver;
    /** The last intent the app sent to another app or device (for scan:). */
    private android.content.Intent lastSent;

    @Test
    public void launch() throws Exception {
        app.launch();
        show();
        app.pass(3000);
        app.settle();
        show();
        for (String step : System.getProperty("launch.steps", "").split(";")) {
            if (step.trim().isEmpty()) continue;
            String[] kv = step.trim().split(":", 2);
            String arg = kv.length > 1 ? kv[1] : "";
            System.out.println("> " + step.trim());
            switch (kv[0]) {
                case "click": app.click(arg); break;
                case "text": app.clickText(arg); break;
                case "type": app.type(arg.split("=", 2)[0], arg.split("=", 2)[1]); break;
                case "item": app.clickItem(arg.split("=", 2)[0], Integer.parseInt(arg.split("=", 2)[1])); break;
                case "back": app.back(); break;
                case "wait": app.pass(Long.parseLong(arg)); break;
                case "long": app.longClick(arg); break;
                case "select": app.select(arg.split("=", 2)[0], Integer.parseInt(arg.split("=", 2)[1])); break;
                case "date": app.pickDate(arg.split("=", 2)[0], Integer.parseInt(arg.split("=", 2)[1])); break;
                case "at": app.deviceAt(Double.parseDouble(arg.split(",")[0]), Double.parseDouble(arg.split(",")[1])); break;
                case "place": app.pickPlace(arg); break;
                case "suggest": app.pickSuggestion(arg.split("=", 2)[0], arg.split("=", 2)[1]); break;
                case "driver": driver(arg); break;
                case "passenger": passenger(arg); break;
                case "row": app.clickRow(arg.split("=", 2)[0], Integer.parseInt(arg.split("=", 2)[1])); break;
                case "inrow": app.clickInRow(arg.split("=", 2)[0], Integer.parseInt(arg.split("=", 2)[1].split(",")[0]), arg.split(",", 2)[1]); break;
                case "duty": (driver = OtherDevice.login(arg, "driver123")).duty(true); break;
                case "pull": app.pullDown(arg); break;
                case "open": open(arg.split("=", 2)[0], arg.split("=", 2)[1]); break;
                case "gps": gps(arg.equals("on")); break;
                case "mileage": mileage(arg); break;
                case "listener": app.runListener(arg); break;
                case "call": call(arg.split("=", 2)[0], arg.contains("=") ? arg.split("=", 2)[1].split(",") : new String[0]); break;
                case "dialog": dialog(arg.split("=", 2)[0], arg.contains("=") ? arg.split("=", 2)[1] : null); break;
                case "scan": scan(arg.split("/")); break;
                case "push": System.out.println("  (pushes delivered: " + app.deliverPushes() + ")"); break;
                case "tap": app.tapNotification(arg); break;
                case "network": app.network(arg.equals("on")); break;
                case "home": app.home(); break;
                case "rotate": app.rotate(); break;
                case "drop": app.server.dropSockets(); break;
                case "mail": mail(); break;
                case "seek": ((android.widget.SeekBar) app.view(arg.split("=", 2)[0])).setProgress(Integer.parseInt(arg.split("=", 2)[1])); break;
                case "version": app.server.setAppVersion("driver", arg.split("/")[0], arg.split("/")[1]); break;
                case "restart": app.restart(); app.pass(3000); break;
                case "sms": app.type("et_phone_verif_code", app.server.verificationCode(arg)); break;
                case "clock": org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMinutes(Long.parseLong(arg))); app.pass(1000); break;
                default: throw new IllegalArgumentException("unknown step " + step);
            }
            app.settle();
            show();
        }
    }

    /**
     * The seeded driver's own device: "on"/"off" duty, "track" (uploads a GPS track of the current
     * trip), "changePickup"/"changeDestination" (proposes one, at Riviera), "acceptLater" (the first
     * upcoming job, then due ones turn live), or a trip step (accept, onTheWay, waiting, start, end, collect, ...).
     */
    private void driver(String step) {
        if (driver == null) driver = OtherDevice.driver();
        if (step.equals("on") || step.equals("off")) driver.duty(step.equals("on"));
        else if (step.equals("track")) driver.uploadCsv(driver.currentTourId(), "0,5.3197,-4.0167\n300,5.34,-4.0\n600,5.36,-3.97\n");
        else if (step.startsWith("change")) driver.changePickupDestination(step.equals("changePickup"), "Riviera, Cocody", 5.37, -3.95);
        else if (step.equals("acceptLater")) {
            driver.acceptUpcoming();
            app.server.tick(System.currentTimeMillis());
        }
        else driver.step(step);
        app.pass(1000);
    }

    /** The seeded passenger's own device: books a Taxi now ("credits"/"cash"), later ("later"), a rental or an airport pickup ("rental"/"airport"), or saves a favourite ("favourite"). */
    private void passenger(String what) {
        OtherDevice passenger = OtherDevice.passenger();
        if (what.equals("later")) passenger.bookTaxiLater();
        else if (what.equals("rental") || what.equals("airport")) passenger.bookAhead(what.equals("rental"), what.equals("rental") ? 10 : 180);
        else if (what.equals("favourite")) passenger.saveFavourite("Home", "Rue 12, Cocody", 5.36, -3.97);
        else if (what.equals("cancel")) passenger.cancelTrip();
        else passenger.bookTaxi(what.equals("cash"));
        app.pass(1000);
    }

    /** Starts an activity of the app (class name) with a true boolean extra, as a notification would. */
    private void open(String activity, String extra) throws ClassNotFoundException {
        app.start(new android.content.Intent(app.current(), Class.forName(activity)).putExtra(extra, true));
    }

    private void gps(boolean on) {
        android.location.LocationManager manager = (android.location.LocationManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.LOCATION_SERVICE);
        org.robolectric.Shadows.shadowOf(manager).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, on);
        app.idle();
    }

    /** Types the digits, one a box, into the driver's mileage dialog and taps OK. */
    private void mileage(String digits) {
        String[] boxes = {"one", "two", "three", "four", "five", "six"};
        for (int i = 0; i < boxes.length; i++) app.type("et_km_reading_" + boxes[i], i < digits.length() ? digits.substring(i, i + 1) : "");
        app.click("btn_ok");
    }

    /** Calls the front activity's method with the values of its fields of these names (texts as numbers), as its code would. */
    private void call(String method, String[] fields) throws ReflectiveOperationException {
        Object[] args = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            for (Class<?> c = app.current().getClass(); args[i] == null && c != null; c = c.getSuperclass()) {
                for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                    if (f.getName().equals(fields[i])) {
                        f.setAccessible(true);
                        Object value = f.get(app.current());
                        args[i] = value instanceof String ? Double.valueOf((String) value) : value;
                    }
                }
            }
        }
        app.call(method, args);
    }

    /** Builds the dialog class on the front activity (with the text argument, if given) and shows it. */
    private void dialog(String cls, String text) throws ReflectiveOperationException {
        Class<?> dialog = Class.forName(cls);
        android.app.Dialog shown = (android.app.Dialog) (text == null ? dialog.getConstructor(Activity.class).newInstance(app.current())
                : dialog.getConstructor(Activity.class, String.class).newInstance(app.current(), text));
        shown.show();
        app.idle();
    }

    /** The SMTP server that mail.properties points the app at; started by the first "mail" step. */
    private com.icegreen.greenmail.util.GreenMail smtp;

    /** Starts the local SMTP server (first time), else prints each mail it received with its attachment. */
    private void mail() {
        if (smtp == null) {
            smtp = new com.icegreen.greenmail.util.GreenMail(new com.icegreen.greenmail.util.ServerSetup(3025, "127.0.0.1", "smtp"));
            smtp.setUser("logs@talleren.test", "logs", "logs");
            smtp.start();
            return;
        }
        app.pass(2000);
        for (jakarta.mail.internet.MimeMessage m : smtp.getReceivedMessages()) {
            System.out.println("  (mail received:\n" + com.icegreen.greenmail.util.GreenMailUtil.getWholeMessage(m) + ")");
        }
    }

    /** Hands card.io's result for the last scan the app asked for: number/month/year/cvv. */
    private void scan(String[] card) {
        app.answer(lastSent, io.card.payment.CardIOActivity.RESULT_CARD_INFO,
                new android.content.Intent().putExtra(io.card.payment.CardIOActivity.EXTRA_SCAN_RESULT, new io.card.payment.CreditCard(
                        card[0], Integer.parseInt(card[1]), Integer.parseInt(card[2]), card[3], null, null)));
    }

    private void show() throws Exception {
        Activity a = app.current();
        if (a == null) {
            System.out.println("=== (the app has closed)");
            for (android.content.Intent sent : app.external) System.out.println("  (sent to another app: " + sent + ")");
            app.external.clear();
            return;
        }
        View root = a.getWindow().getDecorView();
        System.out.println("=== " + a.getClass().getSimpleName());
        for (String line : app.screenText().split("\n")) System.out.println("  " + line);
        for (android.content.Intent sent : app.external) System.out.println("  (sent to another app: " + sent + ")");
        if (!app.external.isEmpty()) lastSent = app.external.get(app.external.size() - 1);
        app.external.clear();
        View shown = app.dialog() != null ? app.dialog().getWindow().getDecorView() : root;
        File png = new File("target/launch/screen-" + (shot++) + ".png");
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        root.draw(canvas);
        if (shown != root) {
            canvas.translate((root.getWidth() - shown.getWidth()) / 2f, (root.getHeight() - shown.getHeight()) / 2f);
            shown.draw(canvas);
        }
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("    screenshot: " + png.getCanonicalPath());
    }
}
