/*
 * Runs MainActivity under Robolectric against a local catalog server that each test rebuilds from
 * stubs/data and whose URL goes into the "settings" preferences before any activity starts. The
 * tests cover several cases: loading the catalog (plain and "csv.encoded"), browsing to a product,
 * fetching and installing its demo, opening and deleting that demo, and the failure cases of an
 * unreachable service, an unreadable reply and refused downloads. Background network work only
 * shows up after the main looper runs its posted tasks, so the helpers waitFor and settle
 * alternate idling the looper with short sleeps. find and homeTiles search only the current
 * screen's view tree.
 */
package com.welvedex.mathetrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ixvebex.vokTrainer.Views.HomeScreen;
import com.ixvebex.vokTrainer.Views.ProductDetailView;
import com.ixvebex.vokTrainer.Views.ProductSelectionView;
import com.ixvebex.vokTrainer.Views.ProductTypeSelectionView;
import com.ixvebex.vokTrainer.Views.TrainingPlanView;
import com.ixvebex.vokTrainer.data.DisplayStyle;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Catalog, product screens, demo download and install against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {

    /**
     * Created and started in startServer and stopped in stopServer for every test;
     * serviceDownShowsDebugTextAndReloads stops it early and uses a second server.
     */
    private stubs.CatalogServer server;

    @Before
    public void startServer() throws Exception {
        server = new stubs.CatalogServer(new File("stubs/data"));
        // getUrl is read only after start, so the preference holds the address the server actually
        // listens on.
        server.start(0);
        setServerUrl(server.getUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void setServerUrl(String url) {
        // commit writes synchronously, so an activity built right after this call already reads
        // the new URL.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("serverUrl", url).commit();
    }

    /**
     * Polls up to 400 times with 25 ms sleeps, about 10 seconds, idling the main looper each round
     * so callbacks posted by background loads run. If the condition still fails at the end, the
     * final assertTrue fails the test.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * A fixed wait of 20 rounds, about half a second, for work that has no condition to wait on.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    private static MainActivity start() throws InterruptedException {
        // setup takes the activity through create, start and resume; settle then lets the first
        // catalog request's callbacks run.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /**
     * Depth-first and including the view itself, so the predicate also sees the root.
     */
    private static void collect(View view, Predicate<View> test, ArrayList<View> found) {
        if (test.test(view))
            found.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), test, found);
    }

    private static ArrayList<View> find(MainActivity activity, Predicate<View> test) {
        ArrayList<View> found = new ArrayList<View>();
        // Only the current screen's root view is searched, so views of a previous screen never
        // match.
        collect(activity.currentView.rootView, test, found);
        return found;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The product tiles of the home screen. */
    private static ArrayList<View> homeTiles(MainActivity activity) {
        // Tags with a negative selectedIndex are excluded, such as the group entry clicked in
        // browseTryOpenAndDeleteDemo. The list is therefore empty until a product is installed.
        return find(activity, v -> v.getTag() instanceof DisplayStyle && ((DisplayStyle) v.getTag()).selectedIndex >= 0);
    }

    private static boolean debugShown(MainActivity activity) {
        // The debug text stays hidden after a good load and shows when the catalog could not be
        // read, as the failure tests assert.
        return activity.currentView.rootView.findViewById(R.id.debugtextView).getVisibility() == View.VISIBLE;
    }

    private static void clickPopup(int itemId) {
        // Takes the most recently shown popup, so it must follow the long click that opened it.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().findItem(itemId);
        // A hidden item fails the test here instead of being triggered through the listener
        // regardless.
        assertTrue(item.isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
    }

    /** The catalog's entries are counted from the service's reply, plain and "csv.encoded". */
    @Test
    public void catalogLoadsFromService() throws Exception {
        MainActivity activity = start();
        // The count comes from the service's reply; the local data holds four entries.
        waitFor(() -> activity.getCatalogEntryCount() == 4);
        assertTrue(activity.currentView instanceof HomeScreen);
        assertFalse(debugShown(activity));
        // The debug text is filled even while hidden.
        assertTrue(text(activity.currentView.rootView, R.id.debugtextView).contains("Katalogeinträge = 4"));

        // Only activities started afterwards get the encoded reply. The title check proves it was
        // decoded, not just counted.
        server.setEncoded(true);
        MainActivity encoded = start();
        waitFor(() -> encoded.getCatalogEntryCount() == 4);
        assertEquals("Einmaleins und Teilen", encoded.findProduct("mathe_einmaleins").title);
    }

    /** On tablets the header keeps the start screen's caption while the shop prepares its prices. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "sw600dp-w1024dp-h768dp")
    public void tabletHeaderKeepsTheStartCaptionWhenTheCatalogArrives() throws Exception {
        MainActivity activity = start();
        waitFor(() -> activity.getCatalogEntryCount() == 4);
        // The caption must stay "Startseite" after the catalog arrives.
        assertEquals("Startseite", ((TextView) activity.findViewById(R.id.mainFormCaption)).getText().toString());
    }

    /** Browse, try the demo, open it from its tile and delete it. */
    @Test
    public void browseTryOpenAndDeleteDemo() throws Exception {
        MainActivity activity = start();
        waitFor(() -> activity.isCatalogLoaded());
        // Nothing is installed yet, so no product tiles are shown on home.
        assertTrue(homeTiles(activity).isEmpty());

        // "Alle Wortschätze": the math products of type "2" in lines with images
        find(activity, v -> v.getTag() instanceof DisplayStyle && ((DisplayStyle) v.getTag()).groupIndex == 0).get(0).performClick();
        // The group tile with groupIndex 0 leads to a product list; only one product of that group
        // is in the data.
        assertTrue(activity.currentView instanceof ProductSelectionView);
        ArrayList<View> tiles = find(activity, v -> v.getTag() instanceof DisplayStyle);
        assertEquals(1, tiles.size());
        assertEquals("Mathematik", text(activity.currentView.rootView, R.id.rowCaption1));
        assertEquals("Einmaleins und Teilen", text(tiles.get(0), R.id.textView1));
        // The tile image loads in the background and is waited for.
        waitFor(() -> ((ImageView) tiles.get(0).findViewById(R.id.imageView1)).getDrawable() != null);

        // the product: title, counts, price and the units of its table of contents
        tiles.get(0).performClick();
        assertTrue(activity.currentView instanceof ProductDetailView);
        View detail = activity.currentView.rootView;
        assertEquals("Einmaleins und Teilen", text(detail, R.id.productCaption));
        assertTrue(text(detail, R.id.productInfoA).contains("12"));
        ListView units = (ListView) detail.findViewById(R.id.productDetailsView1);
        // The adapter with the product's units arrives in the background; three units are
        // expected.
        waitFor(() -> units.getAdapter() != null && units.getAdapter().getCount() == 3);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.include3).getVisibility());

        // "Test": the demo comes through /prepare + /download and shows on home with the demo sign
        detail.findViewById(R.id.buttonTestProduct).performClick();
        // The test button returns home at once, while preparing and downloading go on in the
        // background until the tile appears.
        assertTrue(activity.currentView instanceof HomeScreen);
        waitFor(() -> homeTiles(activity).size() == 1);
        View tile = homeTiles(activity).get(0);
        assertEquals("Einmaleins und Teilen", text(tile, R.id.textView1));
        assertNotNull(((ImageView) tile.findViewById(R.id.demoimageView1)).getDrawable());
        assertNotNull(((ImageView) tile.findViewById(R.id.imageView1)).getDrawable());
        File folder = new File(activity.getFilesDir(), "mathe_einmaleins_demo");
        assertTrue(new File(folder, "vocabulary.xml").isFile());
        // After installing, the product is an unpacked folder with vocabulary.xml, and no .pkg
        // file is left next to it.
        assertFalse(new File(activity.getFilesDir(), "mathe_einmaleins_demo.pkg").exists());

        // the demo popup: open ...
        assertTrue(tile.performLongClick());
        clickPopup(R.id.popupmenu_demo_selektieren);
        assertTrue(activity.currentView instanceof TrainingPlanView);
        // Opening the demo leads to its training plan with the demo's four cards.
        assertEquals(4, activity.getCardCount());

        // ... and delete
        activity.showStartScreen();
        // homeTiles is queried again after showStartScreen, because the home screen's views were
        // shown anew.
        assertTrue(homeTiles(activity).get(0).performLongClick());
        clickPopup(R.id.popupmenu_demo_loeschen);
        assertTrue(homeTiles(activity).isEmpty());
        assertFalse(folder.exists());
        // Deleting removes the tile, the folder and the installed state together.
        assertFalse(activity.isInstalled("mathe_einmaleins_demo"));
    }

    /** Language selection lists the first language's type "0" products; a type tile opens that type. */
    @Test
    public void languageAndTypeSelection() throws Exception {
        MainActivity activity = start();
        waitFor(() -> activity.isCatalogLoaded());
        // Menu item 9 opens the language selection, which here is a ProductSelectionView.
        shadowOf(activity).clickMenuItem(9);
        // One idle lets the posted menu action run before the screen is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.currentView instanceof ProductSelectionView);
        ArrayList<View> tiles = find(activity, v -> v.getTag() instanceof DisplayStyle);
        assertEquals(1, tiles.size());
        assertEquals("Englisch Grundwortschatz", text(tiles.get(0), R.id.textView1));

        // a type "0" detail has the general texts; back shows the same list, back again leads home
        tiles.get(0).performClick();
        assertTrue(activity.currentView instanceof ProductDetailView);
        View detail = activity.currentView.rootView;
        assertEquals("Die Vollversion mit allen Karten kaufen:", text(detail, R.id.textViewBuyProduct1));
        assertEquals("Die Demo mit ausgewählten Lektionen kostenlos testen:", text(detail, R.id.textViewTestProduct1));
        assertEquals("Kostenlos testen", text(detail, R.id.buttonTestProduct));
        // The first back returns to the same product list, the second one to home.
        activity.onBackPressed();
        assertTrue(activity.currentView instanceof ProductSelectionView);
        assertEquals("Englisch Grundwortschatz", text(find(activity, v -> v.getTag() instanceof DisplayStyle).get(0), R.id.textView1));
        activity.onBackPressed();
        assertTrue(activity.currentView instanceof HomeScreen);

        shadowOf(activity).clickMenuItem(9);
        shadowOf(Looper.getMainLooper()).idle();
        DisplayStyle english = new DisplayStyle();
        english.caption = "en";
        // The type selection is opened directly with a DisplayStyle whose caption is "en", as a
        // language tile would pass it.
        activity.openView(activity.currentView, ProductTypeSelectionView.class, english);
        // Two type tiles exist for this language.
        assertEquals(2, find(activity, v -> v.getTag() instanceof DisplayStyle).size());
        // The tile whose hint is "0" leads to the type "0" products.
        find(activity, v -> v.getTag() instanceof DisplayStyle && "0".equals(((DisplayStyle) v.getTag()).hint)).get(0).performClick();
        assertTrue(activity.currentView instanceof ProductSelectionView);
        assertEquals("Englisch", text(activity.currentView.rootView, R.id.rowCaption1));
    }

    /** Without the service the debug text shows; the home screen tries again and then gets it. */
    @Test
    public void serviceDownShowsDebugTextAndReloads() throws Exception {
        // Appending "x" to the URL and stopping the server makes every request fail. The second
        // server reads the same data but is not started until later.
        setServerUrl(server.getUrl() + "x");
        server.stop();
        stubs.CatalogServer later = new stubs.CatalogServer(new File("stubs/data"));
        MainActivity activity = start();
        // start has already settled, and nothing could load, so the count stays 0.
        assertEquals(0, activity.getCatalogEntryCount());
        assertTrue(debugShown(activity));

        later.start(0);
        try {
            setServerUrl(later.getUrl());
            // Menu item 0 reloads the catalog from the home screen with the new URL.
            shadowOf(activity).clickMenuItem(0);
            waitFor(() -> activity.getCatalogEntryCount() == 4);
            assertFalse(debugShown(activity));
        } finally {
            // The finally block stops the second server even when an assertion fails; @After stops
            // the first one again.
            later.stop();
        }
    }

    /** A reply that is neither JSON nor a readable "csv.encoded" payload leaves an empty catalog. */
    @Test
    public void badCatalogPayloadLeavesCatalogEmpty() throws Exception {
        // A plain JDK server on loopback; port 0 lets the system pick a free port, which is read
        // back from getAddress below.
        HttpServer garbage = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        AtomicInteger requests = new AtomicInteger();
        garbage.createContext("/", exchange -> {
            // The counter lets the test wait until the app has really asked, so an empty catalog
            // isn't judged before the reply came.
            requests.incrementAndGet();
            // Every path answers 200 with the "csv.encoded" prefix followed by a payload the app
            // cannot read.
            byte[] body = "csv.encodedAAAA".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        garbage.start();
        try {
            setServerUrl("http://127.0.0.1:" + garbage.getAddress().getPort());
            MainActivity activity = start();
            waitFor(() -> requests.get() > 0);
            // After the request, settle gives the app time to read and reject the reply.
            settle();
            assertEquals(0, activity.getCatalogEntryCount());
            assertFalse(activity.isCatalogLoaded());
            assertTrue(debugShown(activity));
        } finally {
            // stop(0) closes the server without a grace period.
            garbage.stop(0);
        }
    }

    /** Unknown packages and unpaid full products are not installed; nothing stays queued. */
    @Test
    public void downloadRefusesUnknownAndUnpaidPackages() throws Exception {
        MainActivity activity = start();
        waitFor(() -> activity.isCatalogLoaded());
        // "unbekannt_demo" isn't in the catalog; two settle rounds, about one second, give any
        // queued work time to run.
        activity.startDownload("unbekannt_demo", "Test", false, null);
        settle();
        settle();
        assertFalse(activity.isDownloading("unbekannt_demo"));
        assertFalse(activity.isInstalled("unbekannt_demo"));
        assertFalse(new File(activity.getFilesDir(), "unbekannt_demo.pkg").exists());

        // The full product without "_demo" isn't paid for, so the download must end without
        // installing it or staying queued.
        activity.startDownload("mathe_einmaleins", "Test", false, null);
        settle();
        assertFalse(activity.isDownloading("mathe_einmaleins"));
        assertFalse(activity.isInstalled("mathe_einmaleins"));
    }
}
