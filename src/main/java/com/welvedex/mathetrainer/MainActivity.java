/*
 * Runs the whole app from one activity. Screens are ScreenController singletons made by reflection
 * in getScreen and swapped into the content frame by showView, which drives each screen's
 * callbacks in a fixed order. Besides navigation it keeps the product catalog, the installed
 * product folders and the owned SKUs in settings. It also holds the open product's vocabulary with
 * its card progress, history, scores and extra trainings, saved as JSON files in the product
 * folder. trainingMode picks which card source, daily or extra, getHtmlPage, getTrainingIndex and
 * getTrainingCount read.
 */
package com.welvedex.mathetrainer;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvebex.vokTrainer.Views.ExtraTrainingManagerView;
import com.ixvebex.vokTrainer.Views.ExtraTrainingRepeatView;
import com.ixvebex.vokTrainer.Views.FeedbackView;
import com.ixvebex.vokTrainer.Views.HelpTabletView;
import com.ixvebex.vokTrainer.Views.HelpView;
import com.ixvebex.vokTrainer.Views.HomeScreen;
import com.ixvebex.vokTrainer.Views.LanguageSelectionView;
import com.ixvebex.vokTrainer.Views.LearningVocabularyView;
import com.ixvebex.vokTrainer.Views.MessageDialogFragment;
import com.ixvebex.vokTrainer.Views.PrivacyPolicyView;
import com.ixvebex.vokTrainer.Views.ProductStarterView;
import com.ixvebex.vokTrainer.Views.SplashSwipeView;
import com.ixvebex.vokTrainer.Views.StatisticsView;
import com.ixvebex.vokTrainer.Views.TabletView;
import com.ixvebex.vokTrainer.Views.TrainingEvaluationView;
import com.ixvebex.vokTrainer.Views.TrainingPlanView;
import com.ixvebex.vokTrainer.data.CardEntry;
import com.ixvebex.vokTrainer.data.CardProgress;
import com.ixvebex.vokTrainer.data.DisplayStyle;
import com.ixvebex.vokTrainer.data.HighscoreStore;
import com.ixvebex.vokTrainer.data.TrainingHistory;
import com.ixvebex.vokTrainer.data.ExerciseManager;
import com.ixvebex.vokTrainer.data.ExtraTrainingElement;
import com.ixvebex.vokTrainer.data.FormatUtils;
import com.ixvebex.vokTrainer.data.SkuCatalog;
import com.ixvebex.vokTrainer.data.TreeParser;
import com.ixvebex.vokTrainer.data.TreeNode;
import com.ixvebex.vokTrainer.data.VocabTest;
import com.ixvebex.vokTrainer.download.CardState;
import com.ixvebex.vokTrainer.download.ResultListener;
import com.ixvebex.vokTrainer.download.FileDownloadTask;
import com.ixvebex.vokTrainer.download.ScreenController;
import com.ixvebex.vokTrainer.download.ServiceStarterReceiver;
import com.ixvebex.vokTrainer.download.StreamParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The app's only activity: it keeps one instance per screen, shows them in its content area and
 * holds the data the screens share.
 */
public class MainActivity extends Activity {

    // region shell

    private static final String TAG = "VokabelTrainer";
    /**
     * Shared by randomInt; nextInt throws for a bound of 0 or less.
     */
    private static final Random random = new Random();

    /**
     * Keyed by the requested class and filled lazily by getScreen, so each screen class has one
     * instance until onDestroy clears the map.
     */
    private final HashMap<Class<?>, ScreenController> screens = new HashMap<Class<?>, ScreenController>();
    // screen -> the screen that opened it with openView/openScreen
    private final HashMap<ScreenController, ScreenController> openers = new HashMap<ScreenController, ScreenController>();
    // the data each screen was last shown with
    private final HashMap<ScreenController, Object> shownData = new HashMap<ScreenController, Object>();
    /**
     * The screen in the content frame; in this class only showView sets it, and lifecycle, back
     * and menu handling all go to it.
     */
    public ScreenController currentView = null;

    private FrameLayout content;
    private FrameLayout overlay;
    private TextView productCaptionView;
    private TextView formCaptionView;
    private String productCaption = "";
    // the last form caption each screen set (tablet header)
    private final HashMap<ScreenController, String> formCaptions = new HashMap<ScreenController, String>();
    private boolean menuEnabled = true;
    private boolean navigationEnabled = true;
    /**
     * A bit set kept in settings under "flags"; hasFlag tests bits, setFlag sets them, and nothing
     * here clears one.
     */
    private int flags = 0;
    SharedPreferences settings;

    public String debugLog = "";
    public boolean privacyEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Settings load first, because loadOwnedSkus in onStartup and getServerUrl read from them.
        settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
        privacyEnabled = settings.getBoolean("privacyEnabled", false);
        flags = settings.getInt("flags", 0);

        setContentView(R.layout.activity_main);
        content = findViewById(R.id.mainContent);
        overlay = findViewById(R.id.mainOverlay);
        productCaptionView = findViewById(R.id.mainProductCaption);
        formCaptionView = findViewById(R.id.mainFormCaption);
        // Tablets show the caption header and create the two-pane hosts up front, so they can
        // claim their screens before resolveScreen is first asked for one.
        findViewById(R.id.mainHeader).setVisibility(isTablet() ? View.VISIBLE : View.GONE);
        if (isTablet()) {
            getScreen(TabletView.class);
            getScreen(HelpTabletView.class);
        }

        onStartup();
        scheduleReminder();
        // The catalog request from onStartup answers later through onCatalogLoaded, so the start
        // screen first shows without the catalog.
        showStartScreen();
    }

    /** Loads what the screens need before the first one shows. */
    private void onStartup() {
        loadOwnedSkus();
        reloadProducts();
        loadCatalog();
    }

    /** The reminder broadcast goes to ServiceStarterReceiver once a day. */
    private void scheduleReminder() {
        AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, ServiceStarterReceiver.class);
        PendingIntent pending = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        // First fires one day from now, then daily; the repeat is inexact, so the system may shift
        // it.
        alarms.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                AlarmManager.INTERVAL_DAY, pending);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (currentView != null)
            currentView.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (currentView != null)
            currentView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // State is written on pause because Android may kill the process afterwards without
        // calling onStop or onDestroy.
        saveSettings();
        saveTrainings();
        if (currentView != null)
            currentView.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (currentView != null)
            currentView.onStop();
    }

    @Override
    protected void onDestroy() {
        // Screens hand their state back when released (the privacy switch), so settings are
        // saved afterwards.
        for (ScreenController screen : screens.values()) {
            screen.onDestroy();
            screen.release();
        }
        screens.clear();
        saveSettings();
        super.onDestroy();
    }

    private void saveSettings() {
        settings.edit().putBoolean("privacyEnabled", privacyEnabled).putInt("flags", flags).apply();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ((ProductStarterView) getScreen(ProductStarterView.class)).handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back works in this order: the overlay closes first, a locked screen swallows the key, an
        // opened screen returns to its opener, any other screen goes home, and only home lets the
        // activity close.
        if (overlay.getVisibility() == View.VISIBLE) {
            // back closes the content overlay first; the screen resets its menu state
            hideContentOverlay();
            if (currentView != null)
                currentView.onCreateMenu();
            return;
        }
        if (currentView == null || currentView.isLocked())
            return;
        if (openers.containsKey(currentView))
            returnToOpener();
        else if (!(currentView instanceof HomeScreen))
            showStartScreen();
        else
            super.onBackPressed();
    }

    /** The one instance of a screen class, made on first use. */
    public ScreenController getScreen(Class<?> screenClass) {
        ScreenController screen = screens.get(screenClass);
        if (screen == null) {
            try {
                // Each screen class needs a public constructor taking MainActivity; any failure, a
                // missing constructor included, becomes an IllegalArgumentException carrying the
                // class name.
                screen = (ScreenController) screenClass.getConstructor(MainActivity.class).newInstance(this);
            } catch (Exception e) {
                throw new IllegalArgumentException(screenClass.getName(), e);
            }
            // currentClass starts as the class itself; a host that claims the screen points it
            // elsewhere, and resolveScreen follows that.
            screen.currentClass = screenClass;
            screens.put(screenClass, screen);
        }
        return screen;
    }

    public ScreenController getCurrentScreen() {
        return currentView;
    }

    /**
     * A screen whose currentClass names another screen is shown inside that one (on tablets the
     * two-pane TabletView and HelpTabletView claim their screens when they are made); the host gets
     * its say through acceptsClass/acceptsInstance first.
     */
    private ScreenController resolveScreen(Class<?> screenClass, Object data) {
        ScreenController screen = getScreen(screenClass);
        if (screen.currentClass == screenClass)
            return screen;
        ScreenController host = getScreen(screen.currentClass);
        // The host is returned even when acceptsClass refuses, so the request then simply shows
        // the host as it is.
        if (host.acceptsClass(screenClass))
            host.acceptsInstance(screenClass, data);
        return host;
    }

    public void showView(Class<?> screenClass, Object data, boolean animated) {
        ScreenController screen = resolveScreen(screenClass, data);
        // Showing the current screen again skips teardown and the view swap, but still runs all
        // the refresh calls below.
        if (screen != currentView) {
            if (currentView != null) {
                // The screen left stops its work and hands its state back (privacy switch); it
                // is built up again by resetTimer when it returns.
                currentView.onHide();
                currentView.onRelease();
                currentView.onActiveChanged(false);
            }
            hideContentOverlay();
            currentView = screen;
            // Restores the caption this screen last set, so the tablet header follows the screen
            // in front.
            setFormCaption(formCaptions.get(screen));
            // Checked before createView: a screen without a root view is built for the first time
            // and needs no resetTimer.
            boolean fresh = screen.rootView == null;
            View view = screen.createView();
            // A view can have only one parent, so a view still held by a tablet host or the
            // overlay is detached before it is added here.
            if (view.getParent() != null)
                ((ViewGroup) view.getParent()).removeView(view);
            content.removeAllViews();
            content.addView(view);
            if (!fresh)
                screen.resetTimer();
        }
        // These calls run on every showView, in this fixed order, with this call's data; shownData
        // keeps the data for returnToOpener.
        shownData.put(screen, data);
        screen.onRefresh(data);
        screen.onDataChanged(screenClass, 0);
        screen.refresh();
        screen.onPrepare();
        screen.onDataReady(data);
        screen.onActiveChanged(true);
        updateHeader();
        screen.onCreateMenu();
        refreshMenu();
    }

    /**
     * Opens a screen from another one; closing it returns to the opener. The language selection
     * never waits for a choice, so it is no opener to return to.
     */
    public void openView(ScreenController from, Class<?> screenClass, Object data) {
        ScreenController screen = getScreen(screenClass);
        // No opener is recorded for a host-shown screen, for a screen opening itself or for
        // anything opened from the language selection; without an entry, back goes home instead.
        if (screen.currentClass == screenClass && screen != from && !(from instanceof LanguageSelectionView))
            openers.put(screen, from);
        showView(screenClass, data, false);
    }

    public void showStartScreen() {
        // Going home forgets every opener chain, so back from home leaves the app.
        openers.clear();
        showView(HomeScreen.class, null, false);
    }

    /**
     * Back to the opener, which hears of the closed screen with its lastTime value. A product list
     * comes back with the DisplayStyle it was shown with; other screens keep their state (an edited
     * training its unsaved card choice) and get no data.
     */
    private void returnToOpener() {
        ScreenController closed = currentView;
        // remove uses each opener entry once; a closed screen without an opener falls back to
        // home.
        ScreenController opener = openers.remove(closed);
        if (opener == null) {
            showStartScreen();
            return;
        }
        Object data = shownData.get(opener);
        showView(opener.currentClass, data instanceof DisplayStyle ? data : null, false);
        // Runs after showView, so the opener is already current and refreshed when it learns which
        // screen closed and that screen's lastTime.
        opener.onDataChanged(closed.currentClass, closed.lastTime);
    }

    public void closeCalendar() {
        returnToOpener();
    }

    public void exitApp() {
        finish();
    }

    public boolean isTablet() {
        // 600dp smallest width is the usual Android tablet threshold, and smallest width does not
        // change with rotation.
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public int resolveLayoutId(int layoutId) {
        return layoutId;
    }

    public int getScreenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    public int getScreenHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    /** The shorter screen side. */
    public int getScreenSize() {
        // Example: a 1080x1920 pixel display gives 1080 in either orientation.
        return Math.min(getScreenWidth(), getScreenHeight());
    }

    public boolean isHighResolution() {
        return getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_XHIGH;
    }

    public int getCaptionHeight() {
        // Integer division: a 1920-pixel-high screen gives 160 here and 240 for the evaluation
        // buttons.
        return getScreenHeight() / 12;
    }

    public int getEvalButtonsHeight() {
        return getScreenHeight() / 8;
    }

    // Captions

    public void setFormCaption(String caption) {
        // Stored under the current screen, so the owning screen must be in front when it calls
        // this; onCatalogLoaded restores the previous caption for that reason.
        formCaptions.put(currentView, caption);
        if (formCaptionView != null)
            formCaptionView.setText(caption);
    }

    public void setProductCaption(String caption) {
        if (productCaptionView != null)
            productCaptionView.setText(caption);
    }

    public String getProductCaption() {
        return productCaption;
    }

    public void updateHeader() {
        // Phones have no header, so nothing is set there; a screen that does not show the caption
        // gets an empty one.
        if (isTablet())
            setProductCaption(currentView != null && currentView.showsCaption() ? productCaption : "");
    }

    public String getLocalizedString(int id) {
        return getString(id);
    }

    // Menu

    private static final Class<?>[] MENU_SCREENS = { HomeScreen.class, TrainingPlanView.class,
            ExtraTrainingManagerView.class, ProductStarterView.class, StatisticsView.class, HelpView.class,
            PrivacyPolicyView.class, FeedbackView.class, SplashSwipeView.class, LanguageSelectionView.class };
    /**
     * Indexed in step with MENU_SCREENS and NEEDS_SET; the three arrays must keep the same length
     * and order, since item ids are their indexes.
     */
    private static final int[] MENU_TITLES = { R.string.form_caption_home, R.string.form_caption_tagestraining0,
            R.string.form_caption_extratraining_manager, R.string.form_caption_wortschaetze,
            R.string.form_caption_statistik, R.string.form_caption_hilfe, R.string.form_caption_Datenschutz,
            R.string.form_caption_feedback, R.string.menu_intro, R.string.pageLangSelectHeaderCaption };
    // daily training, extra training and statistics work on the open vocabulary set
    private static final boolean[] NEEDS_SET = { false, true, true, false, true, false, false, false, false, false };
    /**
     * The edit item takes the id after the last screen, so it never clashes with a MENU_SCREENS
     * index.
     */
    private static final int MENU_EDIT = MENU_SCREENS.length;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        for (int i = 0; i < MENU_SCREENS.length; i++)
            menu.add(Menu.NONE, i, i, MENU_TITLES[i]);
        menu.add(Menu.NONE, MENU_EDIT, MENU_EDIT, R.string.form_trainingsplan_label_deinLernwortschatzBearbeiten)
                .setCheckable(true);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The edit item shows on the training plan or when the screen reports menu id 4, and it is
        // checked only for 4.
        int menuId = currentView == null ? 0 : currentView.getMenuId();
        for (int i = 0; i < MENU_SCREENS.length; i++)
            menu.findItem(i).setEnabled(menuEnabled && navigationEnabled && (vocabulary != null || !NEEDS_SET[i]));
        MenuItem edit = menu.findItem(MENU_EDIT);
        edit.setVisible(currentView instanceof TrainingPlanView || menuId == 4);
        edit.setChecked(menuId == 4);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == MENU_EDIT) {
            // Phones open the learning vocabulary as a screen, tablets toggle the overlay.
            if (currentView != null && !currentView.isSelectable())
                currentView.isFullscreen();
            return true;
        }
        // The vocabulary condition is checked again on selection; a menu jump clears the openers,
        // so back from it goes home.
        if (id >= 0 && id < MENU_SCREENS.length && (vocabulary != null || !NEEDS_SET[id])) {
            openers.clear();
            showView(MENU_SCREENS[id], null, false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void refreshMenu() {
        // Android then calls onPrepareOptionsMenu again before the menu shows.
        invalidateOptionsMenu();
    }

    public void toggleMenu() {
        menuEnabled = !menuEnabled;
        refreshMenu();
    }

    public boolean isMenuEnabled() {
        return menuEnabled;
    }

    public void setNavigationEnabled(boolean enabled) {
        navigationEnabled = enabled;
        refreshMenu();
    }

    /** The settings of the training plan: its learning vocabulary. */
    public void onEinstellungenClick(View view) {
        if (currentView != null)
            openView(currentView, LearningVocabularyView.class, null);
    }

    // Overlay over the content (tablets)

    public void showContentOverlay(View view) {
        // A view can have only one parent, so it is detached first; the overlay holds one view at
        // a time.
        if (view.getParent() != null)
            ((ViewGroup) view.getParent()).removeView(view);
        overlay.removeAllViews();
        overlay.addView(view);
        overlay.setVisibility(View.VISIBLE);
    }

    public void hideContentOverlay() {
        overlay.removeAllViews();
        overlay.setVisibility(View.GONE);
    }

    // Dialogs

    public void showMessage(String message) {
        MessageDialogFragment.showDialog(getFragmentManager(), message, null, null);
    }

    public void showInfo(String message) {
        showMessage(message);
    }

    public void showToast(String message) {
        MessageDialogFragment.showToast(this, message);
    }

    /** Yes is reported as 0, no as 1. */
    public void showConfirmation(String message, ResultListener listener) {
        MessageDialogFragment.showDialog(getFragmentManager(), message, new String[] { "Ja", "Nein" }, listener);
    }

    /** Shows a notice when there is one; true when it was shown (the caller holds its step back). */
    public boolean showNotice(String notice) {
        if (notice == null || notice.isEmpty())
            return false;
        showMessage(notice);
        return true;
    }

    /** Fills the spinner from a string array (-1: none, the spinner is hidden) and enables it. */
    public void setupSpinner(View root, int spinnerId, int arrayId, boolean enabled) {
        // A null root or a missing id makes the call do nothing.
        Spinner spinner = root == null ? null : root.findViewById(spinnerId);
        if (spinner == null)
            return;
        if (arrayId != -1)
            spinner.setAdapter(ArrayAdapter.createFromResource(this, arrayId, R.layout.simple_spinner_item));
        // With arrayId -1, an adapter set earlier stays, so a spinner that had one remains
        // visible.
        spinner.setVisibility(spinner.getAdapter() == null ? View.GONE : View.VISIBLE);
        spinner.setEnabled(enabled);
    }

    public void applyTint(Drawable drawable) {
        if (drawable != null)
            drawable.setTint(getResources().getColor(R.color.default_font_color, getTheme()));
    }

    public void notifyRowChanged(ScreenController from, int type, int subType) {
        // Every screen created so far except the sender hears of the change; screens not yet made
        // miss it.
        for (ScreenController screen : screens.values()) {
            if (screen != from)
                screen.onRowChanged(type, subType);
        }
    }

    // Logging (the usage statistics; the privacy switch stops them)

    public void trackEvent(String event, String category) {
        // Events only go to logcat, and only while privacyEnabled is false.
        if (!privacyEnabled)
            Log.i(TAG, "event " + category + ": " + event);
    }

    public void trackPage(String page, String category) {
        if (!privacyEnabled)
            Log.i(TAG, "page " + category + ": " + page);
    }

    public void trackPurchase(String sku, String category, boolean success, String price) {
        if (!privacyEnabled)
            Log.i(TAG, "purchase " + category + ": " + sku + " " + success + " " + price);
    }

    public void writeLog(String message) {
        Log.d(TAG, message);
    }

    public void setDebugInfo(String text) {
        View view = currentView == null || currentView.rootView == null ? null
                : currentView.rootView.findViewById(R.id.debugtextView);
        if (view instanceof TextView)
            ((TextView) view).setText(text);
    }

    public boolean hasFlag(int flag) {
        // Example: flags 5 (binary 101) has flag 4 but not flag 2.
        return (flags & flag) != 0;
    }

    public void setFlag(int flag) {
        flags |= flag;
    }

    public boolean isBusy() {
        return false;
    }

    public static int randomInt(int bound) {
        return random.nextInt(bound);
    }

    // endregion

    // region catalog

    public boolean isVirtualClient = false;

    private static final String DEFAULT_SERVER_URL = "https://downloads.example/VTDLSRV/PackageDownloadService.svc";

    // The catalog of the download service and the installed products (folders <filesDir>/<productId>)
    private VocabTest catalog;
    private boolean catalogPending = false;
    private final ArrayList<CardEntry> products = new ArrayList<CardEntry>();
    private final ArrayList<CardEntry> installed = new ArrayList<CardEntry>();
    // file names (<productId>.pkg) of the packages being downloaded
    private final ArrayList<String> queuedPackages = new ArrayList<String>();

    /** Requests the catalog; its reply arrives in onCatalogLoaded. */
    public void loadCatalog() {
        if (catalogPending)
            return;
        catalogPending = true;
        // catalogPending stays true until onCatalogLoaded runs; until then further calls return at
        // once.
        catalog = new VocabTest(this, true);
    }

    public void onCatalogLoaded(VocabTest loaded) {
        // The product list is rebuilt from scratch on every reply.
        catalogPending = false;
        products.clear();
        // Reads entries by index until readProductInfo returns false; each index gets a fresh
        // CardEntry, so no fields carry over.
        for (int i = 0; ; i++) {
            CardEntry entry = new CardEntry();
            if (!loaded.readProductInfo(i, entry))
                break;
            products.add(entry);
        }
        if (!products.isEmpty() && currentView instanceof HomeScreen)
            currentView.refresh();
        // The shop learns its SKUs and prices once the catalog is complete (its onPrepare).
        if (!products.isEmpty() && currentView != getShop()) {
            String caption = formCaptions.get(currentView);
            // createView runs first, so the shop has its views before onPrepare, even if it was
            // never shown.
            getShop().createView();
            getShop().onPrepare();
            // the shop set its caption while another screen is shown (tablet header)
            setFormCaption(caption);
        }
    }

    public boolean isCatalogLoaded() {
        // An empty catalog reads as not loaded, also after a reply with no products.
        return !products.isEmpty();
    }

    public int getCatalogEntryCount() {
        return products.size();
    }

    /** The catalog's entries (the installed products: getLocalDatabaseCount/getLocalEntry). */
    public int getProductCount() {
        return products.size();
    }

    public CardEntry getProduct(int index) {
        return index >= 0 && index < products.size() ? products.get(index) : null;
    }

    public CardEntry findProduct(String productId) {
        for (CardEntry entry : products) {
            if (entry.productId != null && entry.productId.equals(productId))
                return entry;
        }
        return null;
    }

    /** Reads the installed products from their product.json files. */
    public void reloadProducts() {
        installed.clear();
        // list returns null on an I/O error; then nothing counts as installed.
        String[] names = getFilesDir().list();
        if (names == null)
            return;
        // Sorting makes the local indexes alphabetical by folder name and stable between reloads;
        // getLocalEntry and the index-based methods rely on that order.
        Arrays.sort(names);
        for (String name : names) {
            // Every name in filesDir is tried; a name without a readable product.json, such as a
            // plain file or a .pkg download, is skipped through the IOException.
            File file = new File(getFilesDir(), name + "/product.json");
            TreeParser parser = new TreeParser();
            try (InputStream in = new FileInputStream(file)) {
                parser.loadJson(in, true);
            } catch (IOException e) {
                continue;
            }
            // product.json holds an array, and only its first element describes the product.
            TreeNode node = parser.findNode("[0]", null);
            if (node == null)
                continue;
            CardEntry entry = new CardEntry();
            entry.productId = name;
            entry.title = parser.getValue("productName", node);
            entry.cardCount = parser.getValue("cardsCount", node);
            entry.productVersion = parser.getValue("productVersion", node);
            entry.packageType = parser.getValue("packageType", node);
            entry.category = parser.getValue("groupIdentifier", node);
            entry.imageUrl = parser.getValue("productImage", node);
            // demo becomes the text "true" or "false" from the folder name's _demo suffix; isDemo
            // and collectSkus compare it with "true".
            entry.demo = String.valueOf(name.endsWith("_demo"));
            installed.add(entry);
        }
    }

    public String getProductPath(int index) {
        CardEntry entry = getLocalEntry(index);
        return entry == null ? null : new File(getFilesDir(), entry.productId).getPath();
    }

    public String getProductVersion(int index) {
        CardEntry entry = getLocalEntry(index);
        return entry == null ? null : entry.productVersion;
    }

    /** The image of the product folder. */
    public Bitmap loadProductImage(String path, String version, boolean large) {
        return path == null ? null : BitmapFactory.decodeFile(new File(path, "image.png").getPath());
    }

    public boolean isDemo(int index) {
        CardEntry entry = getLocalEntry(index);
        return entry != null && "true".equals(entry.demo);
    }

    /** True when the catalog holds a newer version of the installed product. */
    public boolean hasUpdate(int index) {
        CardEntry entry = getLocalEntry(index);
        CardEntry offered = entry == null ? null : findProduct(entry.productId);
        if (offered == null || offered.productVersion == null)
            return false;
        // Compares dotted versions part by part as integers, padding missing parts with 0.
        // Example: catalog 1.10 against installed 1.9 gives 1-1=0, then 10-9=1, so true; 1.0
        // against 1 gives only zeros, so false.
        String[] newer = offered.productVersion.split("\\.");
        String[] older = (entry.productVersion == null ? "0" : entry.productVersion).split("\\.");
        for (int i = 0; i < Math.max(newer.length, older.length); i++) {
            int diff = FormatUtils.parseInt(i < newer.length ? newer[i] : "0", 0)
                    - FormatUtils.parseInt(i < older.length ? older[i] : "0", 0);
            if (diff != 0)
                return diff > 0;
        }
        return false;
    }

    public boolean isDownloading(String productId) {
        // Matches the names queuePackage records: the product id plus ".pkg".
        return isPackageQueued(productId + ".pkg");
    }

    public boolean isInstalled(String productId) {
        return getInstalledProducts().contains(productId);
    }

    public ArrayList<String> getInstalledProducts() {
        ArrayList<String> ids = new ArrayList<String>();
        for (CardEntry entry : installed)
            ids.add(entry.productId);
        return ids;
    }

    public void downloadProduct(String productId, boolean update) {
        startDownload(productId, "Download", update, null);
    }

    /** /prepare, then /download of the package (ProductStarterView.requestDownload). */
    public void startDownload(String productId, String reason, boolean update, ResultListener listener) {
        // reason is logged as the event, with the product id as its category.
        trackEvent(reason, productId);
        ((ProductStarterView) getScreen(ProductStarterView.class)).requestDownload(productId);
    }

    public void selectProduct(String productId, boolean show) {
        // Nothing happens unless show is set and the product is installed.
        if (show && isInstalled(productId))
            showProduct(new File(getFilesDir(), productId).getPath());
    }

    public void deleteProduct(String productId) {
        File dir = new File(getFilesDir(), productId);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files)
                file.delete();
        }
        dir.delete();
        // The installed list is then read again from what is left on disk.
        reloadProducts();
    }

    /** Opens the installed product in that folder and shows its training plan. */
    public void showProduct(String path) {
        // openProduct returns false for a missing or unreadable vocabulary.xml or one without
        // items; the message then shows and the previously open product stays open.
        if (openProduct(path))
            showView(TrainingPlanView.class, null, false);
        else
            showMessage(getLocalizedString(R.string.form_myproductroot_popup_text_leererWortschatz));
    }

    public boolean canCreateProduct() {
        return false;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void forceSync() {
        if (!isCatalogLoaded())
            loadCatalog();
    }

    /** The download service's address (setting "serverUrl"); every service request starts with it. */
    public String getServerUrl() {
        // A stored setting wins; the default applies only when none is saved.
        return settings.getString("serverUrl", DEFAULT_SERVER_URL);
    }

    public boolean isAllowedProduct(String productId) {
        return true;
    }

    public boolean isUserMode(boolean b) {
        return false;
    }

    // endregion

    // region shop

    public boolean shopMode = false;

    // SKUs bought, kept in the settings in SkuCatalog's "csv.encoded" form
    private final SkuCatalog ownedSkus = new SkuCatalog();
    // SKU whose purchase starts once the shop's billing knows it (buyProduct)
    private String pendingPurchase;

    private void loadOwnedSkus() {
        // A missing setting passes null to loadCsv.
        ownedSkus.loadCsv(settings.getString("ownedSkus", null));
    }

    private void saveOwnedSkus() {
        settings.edit().putString("ownedSkus", ownedSkus.toCsv()).apply();
    }

    private ProductStarterView getShop() {
        return (ProductStarterView) getScreen(ProductStarterView.class);
    }

    /** With onlyAvailable, only the owned products that are not installed count. */
    public boolean hasShopProducts(boolean onlyAvailable) {
        // Example: with A and B owned and A installed, onlyAvailable gives true because B can be
        // restored; without it, owning anything gives true.
        return onlyAvailable ? !getRestorablePackages().isEmpty() : ownedSkus.size() > 0;
    }

    /** The owned products, for HomeScreen's restore tiles (it skips installed ones). */
    public ArrayList<String> getShopProductIds() {
        ArrayList<String> ids = new ArrayList<String>();
        for (int i = 0; i < ownedSkus.size(); i++)
            ids.add(ownedSkus.skuAt(i));
        return ids;
    }

    public CardEntry getShopProduct(String productId) {
        return findProduct(productId);
    }

    public int getShopEntryCount() {
        ArrayList<String> skus = new ArrayList<String>();
        collectSkus(skus);
        return skus.size();
    }

    public boolean isShopEnabled() {
        return true;
    }

    public boolean isShopAvailable() {
        return true;
    }

    /**
     * Shows the shop; the purchase flow starts as soon as its billing lists the SKU. A demo's SKU
     * is its full product's id.
     */
    public void buyProduct(String productId) {
        // Example: "set1_demo" becomes SKU "set1"; an SKU already owned returns without opening
        // the shop.
        if (productId != null && productId.endsWith("_demo"))
            productId = productId.substring(0, productId.length() - "_demo".length());
        if (productId == null || isProductBought(productId))
            return;
        // Kept for onInventoryQueried, which starts the purchase once the shop lists the SKU.
        pendingPurchase = productId;
        showView(ProductStarterView.class, null, false);
        // When the shop already knows the SKU, the purchase starts now instead of waiting for the
        // next inventory.
        if (getShop().getItemStateCode(productId) >= 0)
            onInventoryQueried();
    }

    public boolean isPurchased(int index) {
        return isUserDatabase(index);
    }

    public boolean isProductBought(String productId) {
        return ownedSkus.containsSku(productId);
    }

    public boolean isProductLicensed(String productId) {
        return false;
    }

    public boolean isProductActivated(String productId) {
        return false;
    }

    public String getPriceText(String productId) {
        return getShop().getItemPrice(productId);
    }

    public String getBillingKey() {
        return PublicKeyHolder.getPublicKey();
    }

    /** The SKUs are the ids of the catalog's full products. */
    public void collectSkus(ArrayList<String> skus) {
        for (CardEntry entry : products) {
            // Demo entries are skipped, so every SKU is a full product's id.
            if (!"true".equals(entry.demo))
                skus.add(entry.productId);
        }
    }

    public String getSkuCategory(String sku) {
        CardEntry entry = findProduct(sku);
        return entry == null ? null : entry.category;
    }

    /** A category is a group identifier; its label is the group's name. */
    public String getCategoryLabel(String category) {
        for (CardEntry entry : products) {
            // The first product of the category that has a group name gives the label; otherwise
            // the category itself is returned. category must not be null.
            if (category.equals(entry.category) && entry.groupName != null)
                return entry.groupName;
        }
        return category;
    }

    public String getCardCountForSku(String sku) {
        CardEntry entry = findProduct(sku);
        return entry == null ? "0" : entry.cardCount;
    }

    public String getImageUrl(String productId) {
        CardEntry entry = findProduct(productId);
        return entry == null ? null : entry.imageUrl;
    }

    public void storePurchase(String sku) {
        registerPurchase(sku);
    }

    public void registerPurchase(String sku) {
        // Settings are written only when addSku returns true.
        if (ownedSkus.addSku(sku))
            saveOwnedSkus();
    }

    public void registerRefund(String sku) {
        ownedSkus.removeSku(sku);
        saveOwnedSkus();
    }

    public void onInventoryQueried() {
        // A negative index leaves the purchase pending for a later call.
        int index = getShop().getItemStateCode(pendingPurchase);
        if (index >= 0) {
            // Cleared before starting, so another inventory report does not start the same
            // purchase twice.
            pendingPurchase = null;
            getShop().startItemPurchase(index);
        }
    }

    /** The inventory reported what is owned: the screen in front shows it (home its restore tiles). */
    public void onPurchasesUpdated() {
        if (currentView != null)
            currentView.refresh();
    }

    public void prepareProductScreen() {
        reloadProducts();
    }

    public int getLocalDatabaseCount() {
        return installed.size();
    }

    public String getLocalDatabaseName(int index) {
        CardEntry entry = getLocalEntry(index);
        return entry == null ? null : entry.productId;
    }

    public String getLocalImageName(int index) {
        CardEntry entry = getLocalEntry(index);
        return entry == null ? null : entry.imageUrl;
    }

    public CardEntry getLocalEntry(int index) {
        return index >= 0 && index < installed.size() ? installed.get(index) : null;
    }

    public boolean isUserDatabase(int index) {
        return false;
    }

    public boolean canCreateUserDatabase() {
        return false;
    }

    public Bitmap loadImage(String name, String image, boolean large) {
        return name == null || image == null ? null
                : BitmapFactory.decodeFile(new File(new File(getFilesDir(), name), image).getPath());
    }

    public void openDatabase(String name) {
        showProduct(new File(getFilesDir(), name).getPath());
    }

    public CardEntry getPackageEntry(String packageId) {
        return findProduct(packageId);
    }

    public ArrayList<String> getUpdatablePackages() {
        ArrayList<String> ids = new ArrayList<String>();
        for (int i = 0; i < installed.size(); i++) {
            if (hasUpdate(i))
                ids.add(installed.get(i).productId);
        }
        return ids;
    }

    /** Owned products that are not installed. */
    public ArrayList<String> getRestorablePackages() {
        ArrayList<String> ids = getShopProductIds();
        // removeAll drops every installed id, leaving owned products that have no folder.
        ids.removeAll(getInstalledProducts());
        return ids;
    }

    public boolean isPackageQueued(String fileName) {
        return queuedPackages.contains(fileName);
    }

    public void queuePackage(String fileName) {
        // Kept free of duplicates, so the single entry that onPackageDownloaded removes ends the
        // queued state.
        if (!queuedPackages.contains(fileName))
            queuedPackages.add(fileName);
    }

    /**
     * Downloads the package into the app's files and unpacks it to <filesDir>/<productId>/. A full
     * product is only downloaded once it is bought; demos are free.
     */
    public void downloadPackage(String url, String serial, final String fileName) {
        // fileName must end in ".pkg"; "set1.pkg" gives "set1", and a name shorter than the suffix
        // throws.
        String productId = fileName.substring(0, fileName.length() - ".pkg".length());
        // Demos download without a purchase; any other product that is not bought returns here
        // before being queued.
        if (!productId.endsWith("_demo") && !isProductBought(productId))
            return;
        queuePackage(fileName);
        new FileDownloadTask(url, "", fileName, getFilesDir(), serial, new ResultListener() {
            @Override
            public void putLabel(long result, String text) {
                // Only result 1 counts as success; any other value deletes the package without
                // unpacking it.
                onPackageDownloaded(result == 1, fileName);
            }
        }).execute();
    }

    private void onPackageDownloaded(boolean success, String fileName) {
        File pkg = new File(getFilesDir(), fileName);
        if (success) {
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(pkg))) {
                byte[] buffer = new byte[8192];
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    File file = new File(getFilesDir(), entry.getName());
                    // Parent folders are created for every entry, so nested files need no
                    // directory entries of their own.
                    file.getParentFile().mkdirs();
                    if (entry.isDirectory())
                        continue;
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        // Copies the current entry until read returns -1 at its end.
                        for (int n; (n = zip.read(buffer)) > 0; )
                            out.write(buffer, 0, n);
                    }
                }
            } catch (IOException e) {
                // A broken package is logged, and files unpacked before the error stay.
                ResultListener.logError("package " + fileName + ": " + e);
            }
        }
        // Success or not, the package file is deleted and dequeued, and the installed list is read
        // again.
        pkg.delete();
        queuedPackages.remove(fileName);
        reloadProducts();
        // Home is refreshed; the shop gets resetTimer instead.
        if (currentView instanceof HomeScreen)
            currentView.refresh();
        else if (currentView instanceof ProductStarterView)
            currentView.resetTimer();
    }

    // endregion

    // region open product

    VocabTest vocabulary;
    String productPath;
    CardProgress progress;
    TrainingHistory history;
    HighscoreStore highscores;
    ExerciseManager exercises;

    /**
     * Loads the vocabulary of the product folder and the saved state beside it: the learning
     * vocabulary, card progress, the last training, the unit scores and the extra trainings.
     */
    boolean openProduct(String path) {
        // The vocabulary is loaded separately and replaces the open one only once it has items, so
        // a failed open leaves the current product intact.
        VocabTest test = new VocabTest(this, false);
        try (InputStream in = new FileInputStream(new File(path, "vocabulary.xml"))) {
            test.loadXml(in);
        } catch (IOException e) {
            return false;
        }
        if (test.getItemCount() == 0)
            return false;
        vocabulary = test;
        productPath = path;
        String title = test.getBookName();
        productCaption = title != null ? title : new File(path).getName();
        // A newly opened product starts outside any training.
        trainingMode = 0;
        // units.json, written by saveLearningVocabulary, is applied to the vocabulary itself.
        loadState(test, "units.json");
        progress = new CardProgress(this);
        progress.initCards();
        loadState(progress, "progress.json");
        history = new TrainingHistory();
        loadState(history, "history.json");
        highscores = new HighscoreStore();
        highscores.unitCount = test.getGroupCount();
        // The score store is sized to the vocabulary's unit count before the saved scores are
        // read.
        highscores.resizeUnits(highscores.unitCount);
        loadState(highscores, "highscores.json");
        exercises = new ExerciseManager(this);
        loadState(exercises, "trainings.json");
        return true;
    }

    /** Reads a state file of the open product; a missing file leaves the parser as it is. */
    void loadState(StreamParser parser, String name) {
        // Paths are relative to productPath, so this only works while a product is open.
        File file = new File(productPath, name);
        if (!file.exists())
            return;
        try (InputStream in = new FileInputStream(file)) {
            parser.parse(this, in);
        } catch (Exception e) {
            ResultListener.logError("state " + name + ": " + e);
        }
    }

    /** Writes a state file of the open product. */
    void saveState(String json, String name) {
        if (productPath == null || json == null)
            return;
        try (FileOutputStream out = new FileOutputStream(new File(productPath, name))) {
            // The stream truncates the file, so the whole state is rewritten.
            out.write(json.getBytes("UTF-8"));
        } catch (IOException e) {
            ResultListener.logError("state " + name + ": " + e);
        }
    }

    // endregion

    // region training

    public int trainingMode = 0;
    public int dailyTrainingMode = 1;
    public int extraTrainingMode = 2;
    // requestedSet moves on with every card of the daily training; the card screen loads the card
    // when its currentSet lags behind.
    public int requestedSet = 0;
    public int currentSet = 0;

    // The running daily training is the card list of progress; trainingIndex is its current card.
    private int trainingIndex = 0;
    private boolean hardCardsOnly = false;
    private String currentPage = null;
    // Levels 2..5 of the finished training as shares and as counts, and its hard cards.
    private final float[] trainingShares = new float[4];
    private final float[] trainingCounts = new float[4];
    private int hardCardCount = 0;

    public VocabTest getVocabulary() {
        return vocabulary;
    }

    public int getCardCount() {
        return vocabulary == null ? 0 : vocabulary.getItemCount();
    }

    public TreeNode getCard(int index) {
        return vocabulary == null ? null : vocabulary.getItem(index);
    }

    public int indexOfCard(String id) {
        return vocabulary == null ? -1 : vocabulary.indexOfItemId(id);
    }

    public TreeNode findCard(String id) {
        return vocabulary == null ? null : vocabulary.findItemById(id);
    }

    /** The day the due dates are compared with, in days ahead of today (CardState.isDue). */
    public int getCurrentDate() {
        return 0;
    }

    public int getTotalCardCount() {
        return getCardCount();
    }

    /** Distractors longer than this many characters do not fit a line of the screen. */
    public int getMaxDistractorLength(VocabTest test) {
        // Example: a 360dp wide screen allows 36 characters.
        return getResources().getConfiguration().screenWidthDp / 10;
    }

    /** The cards of the pages that carry the flag (1: learning vocabulary). */
    public void collectCards(ArrayList<TreeNode> nodes, int flag) {
        nodes.clear();
        if (vocabulary != null)
            vocabulary.collectByFlag(nodes, flag);
    }

    public boolean computeProgress(float[] values, boolean relative, ArrayList<TreeNode> nodes) {
        CardProgress.fillLevelShares(nodes, values, relative);
        // Returns false for an empty list; the values are filled either way.
        return nodes.size() != 0;
    }

    /** counts[0]: cards learned (above level 1), counts[1]: all cards. */
    public void countCards(int[] counts, ArrayList<TreeNode> nodes) {
        CardProgress.countLearned(nodes, counts);
    }

    /** The cards of the learning vocabulary, or of the whole set, as a progress list. */
    private CardProgress cardList(boolean all) {
        ArrayList<TreeNode> nodes = new ArrayList<TreeNode>();
        // Group -1 stands for all units.
        if (all && vocabulary != null)
            vocabulary.collectItemsOfGroup(-1, nodes);
        else
            collectCards(nodes, 1);
        CardProgress list = new CardProgress(this);
        list.buildDueList(nodes, false);
        return list;
    }

    /** Cards of the learning vocabulary due today. */
    public int getOpenCardCount() {
        return cardList(false).countMatching();
    }

    public boolean hasOpenCards(boolean all) {
        return cardList(all).countMatching() > 0;
    }

    /** The learning vocabulary of the unit (-1: all units) holds at least count cards. */
    public boolean isTrainingAvailable(int unit, int count) {
        return vocabulary != null && vocabulary.countFlagged(unit, 1) >= count;
    }

    /** Nothing of the learning vocabulary is due any more and some of it was trained today. */
    public boolean isDailyTrainingDone() {
        if (hasOpenCards(false))
            return false;
        ArrayList<TreeNode> nodes = new ArrayList<TreeNode>();
        collectCards(nodes, 1);
        for (TreeNode node : nodes) {
            // Only cards that already carry a CardState tag are checked; untouched cards are
            // skipped.
            if (node.tag != null && CardState.isOnDate(((CardState) node.tag).lastDate, getCurrentDate()))
                return true;
        }
        return false;
    }

    /** Learned share of the learning vocabulary in percent. */
    public int getProgressPercent() {
        ArrayList<TreeNode> nodes = new ArrayList<TreeNode>();
        collectCards(nodes, 1);
        int[] counts = new int[2];
        countCards(counts, nodes);
        // Integer percent, rounded down: 7 learned of 9 gives 77, and an empty learning vocabulary
        // gives 0.
        return counts[1] == 0 ? 0 : counts[0] * 100 / counts[1];
    }

    /**
     * Starts a daily training: the due cards of the learning vocabulary, or with setHardCardsOnly
     * the cards of the last training up to level 2, which start again with a fresh state.
     */
    public void initDailyTraining() {
        if (currentView instanceof ExtraTrainingRepeatView)
            return; // the extra run's start screen shares WordPoolStartView's check
        trainingMode = dailyTrainingMode;
        trainingIndex = 0;
        // requestedSet moves on even when no cards follow, so the card screen reloads.
        requestedSet++;
        // Without an open product, only the mode and the counters change.
        if (vocabulary == null)
            return;
        ArrayList<TreeNode> cards = new ArrayList<TreeNode>();
        if (hardCardsOnly) {
            // The flag is used once; the next training takes due cards again unless it is set
            // anew.
            hardCardsOnly = false;
            ArrayList<TreeNode> last = new ArrayList<TreeNode>();
            for (String id : history.getLastTrainingList()) {
                TreeNode card = findCard(id);
                if (card != null)
                    last.add(card);
            }
            // Only the cards of the last list whose lapses is 0 after this call are kept.
            progress.buildDueList(last, true);
            for (TreeNode card : last) {
                if (((CardState) card.tag).lapses == 0)
                    cards.add(card);
            }
        } else {
            vocabulary.selectMatches(getCardCount(), progress, null);
            cards.addAll(vocabulary.getMatches());
        }
        // The chosen cards become progress's card list, which trainingIndex walks.
        progress.buildDueList(cards, false);
    }

    private TreeNode getTrainingCard(int index) {
        // A negative index stands for the current card.
        return progress == null ? null : progress.getCard(index < 0 ? trainingIndex : index);
    }

    /** The front page of the training card (-1: the current one). */
    public String getHtmlPage(int index) {
        // For the current card, an extra run reads from its own queue instead of progress.
        if (index < 0 && trainingMode == extraTrainingMode)
            return getExtraTrainingPage();
        TreeNode card = getTrainingCard(index);
        return card == null ? null : vocabulary.getNodeText(card);
    }

    /** The product folder that holds the card pages. */
    public String getHtmlPath() {
        return productPath == null ? "" : productPath + File.separator;
    }

    /** The answer page of the training card (-1: the current one). */
    public String getHtmlFile(int index) {
        if (index < 0 && trainingMode == extraTrainingMode)
            return getExerciseCard() == null ? null : vocabulary.getAnswerText(findCard(getExerciseCard()));
        TreeNode card = getTrainingCard(index);
        return card == null ? null : vocabulary.getAnswerText(card);
    }

    public String getContentPath() {
        return getHtmlPath();
    }

    public void setCurrentPage(String page) {
        currentPage = page;
    }

    public boolean fileExists(String path) {
        return new File(path).exists();
    }

    public void nextTrainingCard() {
        // Both move together, so each card step also tells the card screen to load the next card.
        trainingIndex++;
        requestedSet++;
    }

    /** The current card of the running training (daily or extra). */
    public int getTrainingIndex() {
        return trainingMode == extraTrainingMode ? exerciseIndex : trainingIndex;
    }

    public int getTrainingCount() {
        if (trainingMode == extraTrainingMode)
            return exerciseCount;
        return progress == null ? 0 : progress.size();
    }

    /** Rates the current card 1-5; ReviewScheduler sets its next date. */
    public void rateCard(int level) {
        // Saved only when setLevel reports a change.
        if (progress != null && progress.setLevel(trainingIndex, level))
            saveState(progress.toJson(), "progress.json");
    }

    /** The current card was not known: level 1, and it comes again at the end of the training. */
    public void repeatCard() {
        rateCard(1);
        // When the card moved to the end, the index steps back, so nextTrainingCard lands on the
        // card that took its place. Example: card 3 moves, the index becomes 2, and the next step
        // shows position 3 again.
        if (progress != null && progress.moveToEnd(trainingIndex))
            trainingIndex--;
    }

    public int getCurrentCardId() {
        TreeNode card = getTrainingCard(-1);
        // Gives the card's position in the vocabulary, found by the id held in type, or -1.
        return card == null ? -1 : indexOfCard(card.type);
    }

    /** The id of the training card (-1: the current one). */
    public String getCardKey(int index) {
        TreeNode card = getTrainingCard(index);
        return card == null ? null : card.type;
    }

    /** Makes the card with that id the current card of the training. */
    public void loadCard(String key) {
        // The last match wins; an unknown or null key leaves trainingIndex unchanged.
        for (int i = 0; key != null && i < getTrainingCount(); i++) {
            TreeNode card = progress.getCard(i);
            if (card != null && key.equals(card.type))
                trainingIndex = i;
        }
    }

    public void reloadTraining() {
        // Marks the requested card as loaded, so currentSet no longer lags behind.
        currentSet = requestedSet;
    }

    /** Ends the daily training: its cards become the last training list, the state is saved. */
    public void finishTraining() {
        // Only a running daily training finishes; the mode is reset next, so a second call returns
        // here.
        if (trainingMode != dailyTrainingMode || progress == null)
            return;
        trainingMode = 0;
        ArrayList<String> ids = new ArrayList<String>();
        // The trained ids become the list that setHardCardsOnly and prepareExtraTraining read next
        // time.
        progress.exportNames(ids);
        history.setLastTrainingList(ids);
        saveState(history.toJson(), "history.json");
        saveState(progress.toJson(), "progress.json");
        saveState(highscores.toJson(), "highscores.json");
        // The evaluation shows the numbers of this training, also when it was shown before.
        getScreen(TrainingEvaluationView.class).resetTimer();
    }

    public void updateTrainingStats() {
        if (progress == null)
            return;
        // Both four-value arrays are filled from the finished training, and getTrainingLevels
        // copies them out later.
        progress.fillLevelShares(trainingShares, true, null);
        progress.fillLevelShares(trainingCounts, false, null);
        hardCardCount = progress.countDue();
    }

    /** Levels 2..5 of the last training, as shares or counts; or of the given cards. */
    public void getTrainingLevels(float[] levels, boolean relative, ArrayList<TreeNode> nodes) {
        if (nodes != null)
            CardProgress.fillLevelShares(nodes, levels, relative);
        else
            System.arraycopy(relative ? trainingShares : trainingCounts, 0, levels, 0, 4);
    }

    /** Cards of the last training up to level 2. */
    public int getHardCardCount() {
        return hardCardCount;
    }

    public void setHardCardsOnly(boolean hardOnly) {
        hardCardsOnly = hardOnly;
    }

    /** Saves the learning vocabulary (pages with flag 1) of the open product. */
    public void saveLearningVocabulary() {
        if (vocabulary == null)
            return;
        String json = vocabulary.buildUnitJson();
        // Writes "[]" when buildUnitJson gives nothing, so the file still holds valid JSON.
        saveState(json == null ? "[]" : json, "units.json");
    }

    public int getUnitCount() {
        return vocabulary == null ? 0 : vocabulary.getGroupCount();
    }

    public String getUnitCaption(int unit) {
        return getUnitName(unit);
    }

    private ArrayList<TreeNode> unitCards(int unit) {
        ArrayList<TreeNode> nodes = new ArrayList<TreeNode>();
        if (vocabulary != null)
            vocabulary.collectItemsOfGroup(unit, nodes);
        return nodes;
    }

    /** counts[0]: learned cards of the unit (-1: all units), counts[1]: its cards. */
    public void getUnitCounts(int unit, int[] counts) {
        CardProgress.countLearned(unitCards(unit), counts);
    }

    public void getUnitLevels(int unit, float[] levels, boolean relative) {
        CardProgress.fillLevelShares(unitCards(unit), levels, relative);
    }

    // endregion

    // region extra training

    public int currentPool = 0;
    public int previousPool = 0;

    // the training selected in the manager, which the configuration edits
    private ExtraTrainingElement currentTraining = null;
    // the training being run, its place in the manager and the run's position
    private ExtraTrainingElement exercise = null;
    private int exerciseOrigin = -1;
    private int exerciseIndex = 0;
    private int exerciseCount = 0;

    /** The extra trainings of the open product; the first use makes one training per unit. */
    public ExerciseManager getExtraTrainingManager() {
        // Made on demand; an existing manager that is empty and has no trainings.json yet is
        // filled from the units and saved, so the import runs once.
        if (exercises == null)
            exercises = new ExerciseManager(this);
        else if (exercises.size() == 0 && productPath != null && !new File(productPath, "trainings.json").exists()) {
            exercises.importFromActivity();
            saveTrainings();
        }
        return exercises;
    }

    public ExtraTrainingElement getCurrentTraining() {
        return currentTraining;
    }

    public void selectTraining(ExtraTrainingElement training) {
        currentTraining = training;
        saveTrainings();
    }

    public int getSelectedTrainingIndex() {
        return exercises == null ? -1 : exercises.indexOf(currentTraining);
    }

    public void insertTraining(ExtraTrainingElement training, int position) {
        getExtraTrainingManager().insert(training, position);
        saveTrainings();
    }

    public void saveTrainings() {
        if (exercises != null)
            saveState(exercises.toJson(), "trainings.json");
    }

    /** The pages marked in the card selection become the training's cards. */
    public void storeTraining(ExtraTrainingElement training) {
        storeSelection(training);
        saveTrainings();
    }

    /** The card selection shows the edited training's cards. */
    public void setEditedTraining(ExtraTrainingElement training) {
        currentTraining = training;
        // Flag 2 marks the card selection: it is cleared on all pages, then set for the training's
        // cards.
        clearFlagAll(2);
        if (vocabulary != null && training != null)
            vocabulary.applyMarks(training.getItemIds());
    }

    public void beginTraining(ExtraTrainingElement training) {
        startExtraTraining(training);
    }

    /** Runs the training's open cards; the start screen sets the run up (updateExtraTraining). */
    public void startExtraTraining(ExtraTrainingElement training) {
        exercise = training;
        // The origin is the training's index in the manager or -1; getStartGameText compares it
        // with SPECIAL_INDEX.
        exerciseOrigin = exercises == null ? -1 : exercises.indexOf(training);
        if (training != null) {
            training.started = true;
            training.shuffleItems();
        }
        trainingMode = extraTrainingMode;
        // currentPool moves on, so initExtraTraining sees a difference from previousPool and sets
        // the run up once.
        currentPool++;
        saveTrainings();
    }

    /** Runs the cards of the last daily training; its screens lead back to the training plan. */
    public boolean prepareExtraTraining() {
        if (exercises == null || history == null || history.getLastTrainingList().isEmpty())
            return false;
        // The history's list is copied, so the special training works on its own list.
        exercises.initSpecial(new ArrayList<String>(history.getLastTrainingList()));
        startExtraTraining(exercises.getEntry(ExerciseManager.SPECIAL_INDEX));
        return true;
    }

    public ExtraTrainingElement getExtraTrainingElement() {
        return exercise;
    }

    public int getExerciseIndex() {
        return exerciseIndex;
    }

    /** The cards of the run: its open cards plus one more for each card put back. */
    public int getExerciseCount() {
        return exerciseCount;
    }

    public void advanceExercise() {
        exerciseIndex++;
    }

    public int getTrainingOrigin() {
        return exerciseOrigin;
    }

    public void initExtraTraining() {
        trainingMode = extraTrainingMode;
        // Entering the start screen again during the same run keeps its position; only a new run
        // resets it.
        if (currentPool != previousPool)
            updateExtraTraining();
    }

    public void updateExtraTraining() {
        previousPool = currentPool;
        exerciseIndex = 0;
        // Example: a queue of 12 cards gives exerciseCount 12, and each card put back adds one.
        exerciseCount = exercise == null ? 0 : exercise.itemList.size();
    }

    /** The run's card: the front of the training's queue. */
    private String getExerciseCard() {
        return exercise == null || exercise.itemList.isEmpty() ? null : exercise.itemList.get(0);
    }

    /** The front page of the run's card, in the product folder. */
    String getExtraTrainingPage() {
        String card = getExerciseCard();
        return card == null ? null : vocabulary.getNodeText(findCard(card));
    }

    /** The card goes to the end of the queue and comes again in this run. */
    public void markCardsForRepeat() {
        String card = getExerciseCard();
        if (card != null) {
            // The count grows by one, so the run's length includes the extra showing.
            exercise.markCorrect(card);
            exerciseCount++;
        }
    }

    /** The card leaves the queue. */
    public void markCardsLearned() {
        String card = getExerciseCard();
        // exerciseCount stays as it is, since the card was already counted.
        if (card != null)
            exercise.discardItem(card);
    }

    public void saveProgress() {
        saveTrainings();
    }

    /** Cards by their tries: [3] one, [2] two, [1] three, [0] more. */
    public void fillScoreValues(float[] values, boolean relative) {
        if (exercise != null)
            exercise.fillBuckets(values, relative);
        else
            for (int i = 0; i < 4; i++)
                values[i] = 0;
    }

    public String getStartGameText() {
        return getLocalizedString(exerciseOrigin == ExerciseManager.SPECIAL_INDEX ? R.string.form_caption_tagestraining0
                : R.string.form_caption_extratraining_manager);
    }

    /** What keeps the training from starting: no cards or no target date. */
    public String getStartNotice(ExtraTrainingElement training) {
        // The first failing check wins: no training or an empty selection gives the card-count
        // label with 0.
        if (training == null || training.selection.isEmpty())
            return FormatUtils.format(getLocalizedString(R.string.form_extratrainingconfig_label_karten), "0");
        if (training.targetDate == null)
            return getLocalizedString(R.string.form_extratrainingconfig_hint_datum);
        return null;
    }

    public void collectUnitItems(int unit, ArrayList<TreeNode> nodes) {
        if (vocabulary != null)
            vocabulary.collectGroupItems(unit, nodes);
    }

    public String getUnitName(int unit) {
        return vocabulary == null ? null : vocabulary.getGroupName(unit);
    }

    public void clearFlagAll(int flag) {
        if (vocabulary != null)
            vocabulary.clearFlagAll(flag);
    }

    public void updateFlags(int unit, int page, int flag) {
        if (vocabulary != null)
            vocabulary.updateFlags(unit, page, flag);
    }

    /** The pages marked with flag 2 become the training's selection. */
    public void storeSelection(ExtraTrainingElement training) {
        ArrayList<String> ids = new ArrayList<String>();
        if (vocabulary != null)
            vocabulary.collectNames(ids);
        // The training's selection is replaced by the collected ids, even when none are collected.
        training.setSelection(ids);
    }

    // endregion
}
