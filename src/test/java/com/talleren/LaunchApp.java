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
 * item:&lt;list id&gt;=&lt;position&gt;, back, wait:&lt;ms&gt;.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {
    private final AppDriver app = new AppDriver();
    private int shot;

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
                default: throw new IllegalArgumentException("unknown step " + step);
            }
            app.settle();
            show();
        }
    }

    private void show() throws Exception {
        Activity a = app.current();
        View root = a.getWindow().getDecorView();
        System.out.println("=== " + a.getClass().getSimpleName());
        for (String line : app.screenText().split("\n")) System.out.println("  " + line);
        for (android.content.Intent sent : app.external) System.out.println("  (sent to another app: " + sent + ")");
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
