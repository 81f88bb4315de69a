/*
 * Starts a local catalog server over the stubs/data folder and stores its URL in the app's
 * "settings" preferences. It registers a billing service object as the target of the billing bind
 * intent, then launches MainActivity under Robolectric. After letting the main looper run for
 * about two seconds, it renders the decor view into target/start.png and prints every visible
 * non-empty text, indented by view depth. The server is stopped in a finally block, so a failed
 * launch or drawing step still releases it.
 */
package com.welvedex.mathetrainer;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/**
 * The host's part of a start: runs the stand-ins of stubs/ (catalog service on loopback, Play
 * billing as the bound service), points the app at them,
 * starts MainActivity under Robolectric, writes the window to target/start.png and prints the
 * texts of the visible views. Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        stubs.CatalogServer server = new stubs.CatalogServer(new File("stubs/data"));
        // Port 0 lets the server take any free port; getUrl reports the port actually bound, so
        // the URL can only be read after this call.
        server.start(0);
        try {
            // commit writes synchronously, and the preference is set before the activity is built,
            // so the app sees the local server's URL from its first start.
            RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                    .putString("serverUrl", server.getUrl()).commit();
            // Play billing: the app binds this intent (BillingHelper.startSetup)
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                    new ComponentName("com.android.vending", "stubs.PlayBillingService"),
                    new stubs.PlayBillingService(RuntimeEnvironment.getApplication(), new File("stubs/data/prices.properties")));
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Twenty rounds of idling with 100 ms pauses, about two seconds in all, give work done
            // off the main thread time to post its results; each idle then runs whatever has been
            // posted so far.
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            View root = activity.getWindow().getDecorView();
            // Math.max(1, ...) keeps the bitmap at least 1x1, because createBitmap rejects a zero
            // width or height, which a view without a layout pass reports.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                    Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The result of mkdirs is ignored; it is false when target already exists, and the
            // stream below fails if the folder still cannot be made.
            new File("target").mkdirs();
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            printTexts(root, "");
        } finally {
            server.stop();
        }
    }

    /**
     * A depth-first walk. A view that is not VISIBLE returns before its children, so a hidden
     * subtree prints nothing. Each level adds one space, so a text two levels below the root
     * prints with two leading spaces.
     */
    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i), indent + " ");
    }
}
