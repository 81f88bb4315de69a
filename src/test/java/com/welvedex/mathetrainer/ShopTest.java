/*
 * Exercises buying, listing, updating and restoring products against the catalog server and
 * billing service object from the stubs package. Before each test the server is started, its URL
 * stored in settings, and the billing object registered so that binding with the billing intent
 * connects to it; after each test the server is stopped. Catalog loading, price queries and
 * downloads finish asynchronously, so tests poll with waitFor, which idles the main looper and
 * sleeps until a condition holds. A purchase completes only when answerPurchase feeds the pending
 * buy intent back through onActivityResult, and markPaid on the billing object decides whether
 * that answer is a success.
 */
package com.welvedex.mathetrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvebex.vokTrainer.Views.HomeScreen;
import com.ixvebex.vokTrainer.Views.ProductDetailView;
import com.ixvebex.vokTrainer.Views.ProductStarterView;
import com.ixvebex.vokTrainer.Views.TrainingPlanView;
import com.ixvebex.vokTrainer.data.DisplayStyle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** Billing, shop screen, purchases and restore against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    /**
     * MATH + "_demo" names the demo package of the same product.
     */
    private static final String MATH = "mathe_einmaleins";
    private static final String ENGLISH = "englisch_grundwortschatz";

    private stubs.CatalogServer server;
    private stubs.PlayBillingService billing;

    @Before
    public void startStandIns() throws Exception {
        server = new stubs.CatalogServer(new File("stubs/data"));
        server.start(0);
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("serverUrl", server.getUrl()).commit();
        billing = new stubs.PlayBillingService(RuntimeEnvironment.getApplication(), new File("stubs/data/prices.properties"));
        // bindService connects to the given binder only for an intent equal to this one, with the
        // same action and package; anything else finds no service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "stubs.PlayBillingService"), billing);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds of idle plus 25 ms sleep, about 10 s; the condition is tested before
        // the first idle, and the final assertTrue evaluates it again so a timeout fails the test
        // rather than returning quietly.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static MainActivity start() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting for the catalog means every test begins with the server's product list in place.
        waitFor(activity::isCatalogLoaded);
        return activity;
    }

    /** Menu "Wortschätze"; waits until the billing stand-in has listed the SKUs. */
    private static ExpandableListAdapter openShop(MainActivity activity) throws InterruptedException {
        shadowOf(activity).clickMenuItem(3);
        assertTrue(activity.currentView instanceof ProductStarterView);
        // The shop list is read only once the SKUs are listed, so prices and group counts are
        // final.
        waitFor(() -> ((ProductStarterView) activity.currentView).isShopReady());
        return shopList(activity).getExpandableListAdapter();
    }

    private static ExpandableListView shopList(MainActivity activity) {
        return (ExpandableListView) activity.currentView.rootView.findViewById(R.id.expandableListView1);
    }

    private static String groupTitle(MainActivity activity, int group) {
        // Inflating the group view with a null convertView reads the adapter's current state, so
        // titles with counts are correct without a layout pass.
        View view = shopList(activity).getExpandableListAdapter().getGroupView(group, true, null, shopList(activity));
        return ((TextView) view.findViewById(R.id.caption)).getText().toString();
    }

    /** The row the list shows for a child (the empty view when it is filtered out). */
    private static View row(MainActivity activity, int group, int child) {
        return shopList(activity).getExpandableListAdapter().getChildView(group, child, false, null, shopList(activity));
    }

    private static String caption(View row) {
        TextView view = (TextView) row.findViewById(R.id.productCaption);
        // Null means the row has no productCaption, which callers treat as a filtered-out child.
        return view == null ? null : view.getText().toString();
    }

    /** Answers the running purchase flow the way the billing stand-in's buy intent says. */
    private static void answerPurchase(MainActivity activity) {
        // The request is the one the activity passed to startIntentSenderForResult; the saved
        // intent of its PendingIntent carries the result code chosen by the billing object, read
        // with default 0 (Activity.RESULT_CANCELED) if absent, and is returned with the same
        // request code so the activity can match it.
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertNotNull(request);
        Intent result = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        shadowOf(activity).callOnActivityResult(request.requestCode,
                result.getIntExtra(stubs.PlayBillingService.EXTRA_RESULT_CODE, 0), result);
    }

    private static ArrayList<View> homeTiles(MainActivity activity) {
        ArrayList<View> tiles = new ArrayList<View>();
        // Home tiles are the direct children of productsView, in display order.
        ViewGroup layout = (ViewGroup) activity.currentView.rootView.findViewById(R.id.productsView);
        for (int i = 0; i < layout.getChildCount(); i++)
            tiles.add(layout.getChildAt(i));
        return tiles;
    }

    /** Unpaid nothing is bought; once paid, buying stores, downloads and shows it, also after a restart. */
    @Test
    public void buyProduct() throws Exception {
        MainActivity activity = start();
        // Waiting for the price keeps the detail screen from being opened before prices are known,
        // so its buy button shows one.
        waitFor(() -> activity.getPriceText(MATH) != null);
        activity.currentView.rootView.findViewById(R.id.buttonsView1).findViewById(R.id.buttonFrame).performClick();
        View line = ((ViewGroup) activity.currentView.rootView.findViewById(R.id.productsView1)).getChildAt(0);
        ((ViewGroup) line.findViewById(R.id.productsView)).getChildAt(0).performClick();
        assertTrue(activity.currentView instanceof ProductDetailView);
        assertTrue(((TextView) activity.currentView.rootView.findViewById(R.id.buttonBuyProduct)).getText().toString()
                .contains("3,99"));
        activity.currentView.rootView.findViewById(R.id.buttonBuyProduct).performClick();
        assertTrue(activity.currentView instanceof ProductStarterView);
        waitFor(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        answerPurchase(activity);
        // Unpaid, the answered purchase fails: an error reaches debugLog and nothing is bought,
        // downloading or installed.
        waitFor(() -> activity.debugLog.contains("Error purchasing"));
        assertFalse(activity.isProductBought(MATH));
        assertFalse(activity.isDownloading(MATH));
        assertFalse(activity.isInstalled(MATH));

        billing.markPaid(MATH);
        // Group 1, child 0 is the first available product; once paid, its purchase is recorded as
        // soon as the result is delivered, while the install finishes later.
        View offer = row(activity, 1, 0);
        assertEquals("Einmaleins und Teilen", caption(offer));
        offer.performClick();
        answerPurchase(activity);
        assertTrue(activity.isProductBought(MATH));
        waitFor(() -> activity.isInstalled(MATH));
        assertEquals("Geladene Wortschätze (1)", groupTitle(activity, 0));
        assertEquals("Einmaleins und Teilen", caption(row(activity, 0, 0)));

        // A second activity in the same application must read the bought state from storage: MATH
        // is bought, ENGLISH not, and the first home tile shows MATH.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(restarted.isProductBought(MATH));
        assertFalse(restarted.isProductBought(ENGLISH));
        assertEquals("Einmaleins und Teilen", ((TextView) homeTiles(restarted).get(0).findViewById(R.id.textView1)).getText());
    }

    /** The shop's four groups with counts, the category filter, and a tap on each kind of row. */
    @Test
    public void shopScreen() throws Exception {
        MainActivity activity = start();
        billing.markPaid(ENGLISH);
        activity.startDownload(MATH + "_demo", "Test", false, null);
        waitFor(() -> activity.isInstalled(MATH + "_demo"));
        File info = new File(activity.getFilesDir(), MATH + "_demo/product.json");
        // Lowers the installed demo's productVersion from 1.0 to 0.9 so that it appears in the
        // updates group; the replace matches the exact text without spaces, so differently
        // formatted JSON would leave the file unchanged and the update count at 0.
        Files.write(info.toPath(), new String(Files.readAllBytes(info.toPath()), StandardCharsets.UTF_8)
                .replace("\"productVersion\":\"1.0\"", "\"productVersion\":\"0.9\"").getBytes(StandardCharsets.UTF_8));

        openShop(activity);
        // Expected counts: 1 loaded (the demo), 2 available, 1 restorable (ENGLISH is paid but not
        // installed) and 1 update (the lowered demo).
        assertEquals("Geladene Wortschätze (1)", groupTitle(activity, 0));
        assertEquals("Verfügbare Wortschätze (2)", groupTitle(activity, 1));
        assertEquals("Wiederherstellbare Wortschätze (1)", groupTitle(activity, 2));
        assertEquals("Verfügbare Updates (1)", groupTitle(activity, 3));
        assertEquals("3,99 €", ((TextView) row(activity, 1, 0).findViewById(R.id.productPrice)).getText().toString());
        assertEquals("Englisch Grundwortschatz", caption(row(activity, 2, 0)));
        assertEquals("Einmaleins und Teilen", caption(row(activity, 3, 0)));

        // the category filter: "Grundwortschatz" leaves only the English rows
        Spinner filter = (Spinner) activity.currentView.rootView.findViewById(R.id.spinner1);
        assertEquals(3, filter.getAdapter().getCount());
        assertEquals("Grundwortschatz", filter.getAdapter().getItem(2));
        filter.setSelection(2);
        // idleFor runs the main looper 100 ms ahead, so the selection's callbacks and any delayed
        // filtering have finished before rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNull(caption(row(activity, 0, 0)));
        assertNotNull(caption(row(activity, 2, 0)));
        filter.setSelection(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        // update and restore download again; a loaded set opens
        row(activity, 3, 0).performClick();
        // Tapping the update downloads the demo again; the wait ends only when that download is
        // over and no package remains updatable.
        waitFor(() -> !activity.isDownloading(MATH + "_demo") && activity.getUpdatablePackages().isEmpty());
        row(activity, 2, 0).performClick();
        waitFor(() -> activity.isInstalled(ENGLISH));
        assertEquals("Geladene Wortschätze (2)", groupTitle(activity, 0));
        assertTrue(activity.getRestorablePackages().isEmpty());
        // A tap on a loaded row opens the set's training plan.
        row(activity, 0, 0).performClick();
        assertTrue(activity.currentView instanceof TrainingPlanView);
    }

    /** A demo's "Kaufen" on home buys its full product: unpaid nothing, paid it is stored and shown. */
    @Test
    public void demoBuysItsFullProduct() throws Exception {
        MainActivity activity = start();
        activity.startDownload(MATH + "_demo", "Test", false, null);
        waitFor(() -> activity.isInstalled(MATH + "_demo"));
        for (boolean paid : new boolean[] { false, true }) {
            if (paid)
                billing.markPaid(MATH);
            activity.showStartScreen();
            // The long click must be handled, which opens the tile's popup menu; the "buy" item is
            // then invoked through the shadow's listener.
            assertTrue(homeTiles(activity).get(0).performLongClick());
            ShadowActivity.IntentSenderRequest before = shadowOf(activity).getLastIntentSenderRequest();
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.popupmenu_demo_kaufen));
            assertTrue(activity.currentView instanceof ProductStarterView);
            // Comparing against the previous request object makes the second round wait for its
            // own purchase request instead of reusing the first one.
            waitFor(() -> shadowOf(activity).getLastIntentSenderRequest() != before);
            answerPurchase(activity);
            assertEquals(paid, activity.isProductBought(MATH));
        }
        waitFor(() -> activity.isInstalled(MATH));
        activity.showStartScreen();
        // After the paid round the full product installs next to the demo, so home shows two
        // tiles.
        assertEquals(2, homeTiles(activity).size());
    }

    /** A restore tile rebuilt (app paused) while its image still loads gets the image. */
    @Test
    public void restoreTileRebuiltWhileItsImageLoadsShowsIt() throws Exception {
        billing.markPaid(ENGLISH);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // With ENGLISH paid but not installed, home shows a single restore tile; the wait lasts
        // until its image has loaded once.
        waitFor(() -> homeTiles(activity).size() == 1
                && ((ImageView) homeTiles(activity).get(0).findViewById(R.id.imageView1)).getDrawable() != null);
        // the loads started by the rebuilds wait until the pauses are done
        PausedExecutorService loads = new PausedExecutorService();
        // AsyncTasks started from now on queue in the paused executor, so the tile rebuilds
        // triggered by pause, resume and pause all happen before any image load runs.
        ShadowPausedAsyncTask.overrideExecutor(loads);
        controller.pause().resume().pause();
        // runAll executes the queued loads; idle then delivers their results on the main looper,
        // and the tile that exists after the last rebuild must end up with an image.
        loads.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(((ImageView) homeTiles(activity).get(0).findViewById(R.id.imageView1)).getDrawable());
    }

    /** Owned products that the inventory reports show as restore tiles on home at once; a tap downloads them. */
    @Test
    public void ownedProductsRestoreFromHome() throws Exception {
        billing.markPaid(ENGLISH);
        MainActivity activity = start();
        waitFor(() -> activity.isProductBought(ENGLISH));
        assertFalse(activity.isProductBought(MATH));

        assertTrue(activity.currentView instanceof HomeScreen);
        waitFor(() -> homeTiles(activity).size() == 1);
        ArrayList<View> tiles = homeTiles(activity);
        // The tile's tag is its DisplayStyle, whose subtitle holds the product id, and the restore
        // icon is visible.
        assertEquals(ENGLISH, ((DisplayStyle) tiles.get(0).getTag()).subtitle);
        assertEquals(View.VISIBLE, tiles.get(0).findViewById(R.id.recoverImageView1).getVisibility());
        tiles.get(0).performClick();
        waitFor(() -> activity.isInstalled(ENGLISH));
        assertTrue(activity.currentView instanceof HomeScreen);
        // After the install the tile stays on home and its DisplayStyle carries groupIndex -1.
        assertEquals(-1, ((DisplayStyle) homeTiles(activity).get(0).getTag()).groupIndex);
    }
}
