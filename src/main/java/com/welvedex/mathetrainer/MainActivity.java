package com.welvedex.mathetrainer;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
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
import com.ixvebex.vokTrainer.Views.FeedbackView;
import com.ixvebex.vokTrainer.Views.HelpTabletView;
import com.ixvebex.vokTrainer.Views.HelpView;
import com.ixvebex.vokTrainer.Views.HomeScreen;
import com.ixvebex.vokTrainer.Views.MessageDialogFragment;
import com.ixvebex.vokTrainer.Views.PrivacyPolicyView;
import com.ixvebex.vokTrainer.Views.ProductStarterView;
import com.ixvebex.vokTrainer.Views.SplashSwipeView;
import com.ixvebex.vokTrainer.Views.StatisticsView;
import com.ixvebex.vokTrainer.Views.TabletView;
import com.ixvebex.vokTrainer.Views.TrainingPlanView;
import com.ixvebex.vokTrainer.data.CardEntry;
import com.ixvebex.vokTrainer.data.CardProgress;
import com.ixvebex.vokTrainer.data.HighscoreStore;
import com.ixvebex.vokTrainer.data.TrainingHistory;
import com.ixvebex.vokTrainer.data.ExerciseManager;
import com.ixvebex.vokTrainer.data.ExtraTrainingElement;
import com.ixvebex.vokTrainer.data.FormatUtils;
import com.ixvebex.vokTrainer.data.SkuCatalog;
import com.ixvebex.vokTrainer.data.TreeParser;
import com.ixvebex.vokTrainer.data.TreeNode;
import com.ixvebex.vokTrainer.data.VocabTest;
import com.ixvebex.vokTrainer.download.DataHolder;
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
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.HashMap;
import java.util.Random;

/**
 * The app's only activity: it keeps one instance per screen, shows them in its content area and
 * holds the data the screens share.
 */
public class MainActivity extends Activity {

    // region shell

    private static final String TAG = "VokabelTrainer";
    private static final Random random = new Random();

    private final HashMap<Class<?>, ScreenController> screens = new HashMap<Class<?>, ScreenController>();
    // screen -> the screen that opened it with openView/openScreen
    private final HashMap<ScreenController, ScreenController> openers = new HashMap<ScreenController, ScreenController>();
    public ScreenController currentView = null;

    private FrameLayout content;
    private FrameLayout overlay;
    private TextView productCaptionView;
    private TextView formCaptionView;
    private String productCaption = "";
    private boolean menuEnabled = true;
    private boolean navigationEnabled = true;
    private int flags = 0;
    SharedPreferences settings;

    public String debugLog = "";
    public boolean privacyEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
        privacyEnabled = settings.getBoolean("privacyEnabled", false);
        flags = settings.getInt("flags", 0);

        setContentView(R.layout.activity_main);
        content = (FrameLayout) findViewById(R.id.mainContent);
        overlay = (FrameLayout) findViewById(R.id.mainOverlay);
        productCaptionView = (TextView) findViewById(R.id.mainProductCaption);
        formCaptionView = (TextView) findViewById(R.id.mainFormCaption);
        findViewById(R.id.mainHeader).setVisibility(isTablet() ? View.VISIBLE : View.GONE);

        onStartup();
        scheduleReminder();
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
        settings.edit().putBoolean("privacyEnabled", privacyEnabled).putInt("flags", flags).apply();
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
        for (ScreenController screen : screens.values()) {
            screen.onDestroy();
            screen.release();
        }
        screens.clear();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ((ProductStarterView) getScreen(ProductStarterView.class)).handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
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
                screen = (ScreenController) screenClass.getConstructor(MainActivity.class).newInstance(this);
            } catch (Exception e) {
                throw new IllegalArgumentException(screenClass.getName(), e);
            }
            screen.currentClass = screenClass;
            screens.put(screenClass, screen);
        }
        return screen;
    }

    public ScreenController getController(Class<?> screenClass) {
        return getScreen(screenClass);
    }

    public ScreenController getCurrentScreen() {
        return currentView;
    }

    public ScreenController getActiveScreen() {
        return getCurrentScreen();
    }

    /** On tablets some screens are shown inside their two-pane or tablet twin. */
    private Class<?> resolveScreen(Class<?> screenClass) {
        if (isTablet()) {
            if (screenClass == ExtraTrainingManagerView.class)
                return TabletView.class;
            if (screenClass == HelpView.class)
                return HelpTabletView.class;
        }
        return screenClass;
    }

    public void showView(Class<?> screenClass, Object data, boolean animated) {
        // A two-pane screen in front may take the screen into one of its panes.
        if (currentView != null && currentView.acceptsClass(screenClass)
                && currentView.acceptsInstance(screenClass, data)) {
            refreshMenu();
            return;
        }
        ScreenController screen = getScreen(resolveScreen(screenClass));
        if (screen != currentView) {
            if (currentView != null) {
                currentView.onHide();
                currentView.onActiveChanged(false);
            }
            hideContentOverlay();
            View view = screen.createView();
            if (view.getParent() != null)
                ((ViewGroup) view.getParent()).removeView(view);
            content.removeAllViews();
            content.addView(view);
            currentView = screen;
        }
        screen.onRefresh(data);
        screen.onDataChanged(screenClass, 0);
        screen.refresh();
        screen.onPrepare();
        screen.onDataReady(data);
        screen.onActiveChanged(true);
        updateHeader();
        refreshMenu();
    }

    public void showScreen(Class<?> screenClass, Object data, boolean animated) {
        showView(screenClass, data, animated);
    }

    /** Opens a screen from another one; closing it returns to the opener. */
    public void openView(ScreenController from, Class<?> screenClass, Object data) {
        ScreenController screen = getScreen(resolveScreen(screenClass));
        if (screen != from)
            openers.put(screen, from);
        showView(screenClass, data, false);
    }

    public void openScreen(ScreenController from, Class<?> screenClass, Object data) {
        openView(from, screenClass, data);
    }

    public void showScreen(ScreenController from, Class<?> screenClass, Object data) {
        openView(from, screenClass, data);
    }

    public void showStartScreen() {
        openers.clear();
        showView(HomeScreen.class, null, false);
    }

    /** Back to the opener, which hears of the closed screen with its lastTime value. */
    private void returnToOpener() {
        ScreenController closed = currentView;
        ScreenController opener = openers.remove(closed);
        if (opener == null) {
            showStartScreen();
            return;
        }
        showView(opener.currentClass, null, false);
        opener.onDataChanged(closed.currentClass, closed.lastTime);
    }

    public void closeCalendar() {
        returnToOpener();
    }

    public void exitApp() {
        finish();
    }

    public boolean isTablet() {
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public boolean isTabletMode() {
        return isTablet();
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
        return Math.min(getScreenWidth(), getScreenHeight());
    }

    public boolean isHighResolution() {
        return getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_XHIGH;
    }

    public int getCaptionHeight() {
        return getScreenHeight() / 12;
    }

    public int getEvalButtonsHeight() {
        return getScreenHeight() / 8;
    }

    // Captions

    public void setFormCaption(String caption) {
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
        if (isTablet())
            setProductCaption(currentView != null && currentView.showsCaption() ? productCaption : "");
    }

    public String getLocalizedString(int id) {
        return getString(id);
    }

    public String getLabel(int id) {
        return getLocalizedString(id);
    }

    public String getResString(int id) {
        return getLocalizedString(id);
    }

    public String getStringById(int id) {
        return getLocalizedString(id);
    }

    public String getResourceText(int id) {
        return getLocalizedString(id);
    }

    public String getCaptionText(int id) {
        return getLocalizedString(id);
    }

    public String getLocalizedText(int id) {
        return getLocalizedString(id);
    }

    // Menu

    private static final Class<?>[] MENU_SCREENS = { HomeScreen.class, TrainingPlanView.class,
            ExtraTrainingManagerView.class, ProductStarterView.class, StatisticsView.class, HelpView.class,
            PrivacyPolicyView.class, FeedbackView.class, SplashSwipeView.class };
    private static final int[] MENU_TITLES = { R.string.form_caption_home, R.string.form_caption_tagestraining0,
            R.string.form_caption_extratraining_manager, R.string.form_caption_wortschaetze,
            R.string.form_caption_statistik, R.string.form_caption_hilfe, R.string.form_caption_Datenschutz,
            R.string.form_caption_feedback, R.string.menu_intro };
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
        int menuId = currentView == null ? 0 : currentView.getMenuId();
        for (int i = 0; i < MENU_SCREENS.length; i++)
            menu.findItem(i).setEnabled(menuEnabled && navigationEnabled);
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
        if (id >= 0 && id < MENU_SCREENS.length) {
            openers.clear();
            showView(MENU_SCREENS[id], null, false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void refreshMenu() {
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
            openView(currentView, com.ixvebex.vokTrainer.Views.LearningVocabularyView.class, null);
    }

    // Overlay over the content (tablets)

    public void ShowContentOverlay(View view) {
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
    public void showConfirmation(String message, DataHolder listener) {
        MessageDialogFragment.showDialog(getFragmentManager(), message, new String[] { "Ja", "Nein" }, listener);
    }

    public void showConfirmDialog(String message, DataHolder listener) {
        showConfirmation(message, listener);
    }

    /** Shows a notice when there is one; true when nothing stands in the way. */
    public boolean showNotice(String notice) {
        if (notice == null || notice.isEmpty())
            return true;
        showMessage(notice);
        return false;
    }

    public void setupSpinner(View root, int spinnerId, int arrayId, boolean enabled) {
        // TODO([extra])
    }

    public void applyTint(Drawable drawable) {
        if (drawable != null)
            drawable.setTint(getResources().getColor(R.color.default_font_color, getTheme()));
    }

    public void notifyRowChanged(ScreenController from, int type, int subType) {
        for (ScreenController screen : screens.values()) {
            if (screen != from)
                screen.onRowChanged(type, subType);
        }
    }

    // Logging

    public void trackEvent(String event, String category) {
        Log.i(TAG, "event " + category + ": " + event);
    }

    public void trackPage(String page, String category) {
        Log.i(TAG, "page " + category + ": " + page);
    }

    public void trackPurchase(String sku, String category, boolean success, String price) {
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
        catalog = new VocabTest(this, true);
    }

    public void onCatalogLoaded(VocabTest loaded) {
        catalogPending = false;
        products.clear();
        for (int i = 0; ; i++) {
            CardEntry entry = new CardEntry();
            if (!loaded.readProductInfo(i, entry))
                break;
            products.add(entry);
        }
        if (!products.isEmpty() && currentView instanceof HomeScreen)
            currentView.refresh();
    }

    public boolean isCatalogLoaded() {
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
        String[] names = getFilesDir().list();
        if (names == null)
            return;
        Arrays.sort(names);
        for (String name : names) {
            File file = new File(getFilesDir(), name + "/product.json");
            TreeParser parser = new TreeParser();
            try (InputStream in = new FileInputStream(file)) {
                parser.loadJson(in, true);
            } catch (IOException e) {
                continue;
            }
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
    public void startDownload(String productId, String reason, boolean update, DataHolder listener) {
        trackEvent(reason, productId);
        ((ProductStarterView) getScreen(ProductStarterView.class)).requestDownload(productId);
    }

    public void selectProduct(String productId, boolean show) {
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
        reloadProducts();
    }

    /** Opens the installed product in that folder and shows its training plan. */
    public void showProduct(String path) {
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

    /** Shows the shop; the purchase flow starts as soon as its billing lists the SKU. */
    public void buyProduct(String productId) {
        if (productId == null || isProductBought(productId))
            return;
        pendingPurchase = productId;
        if (getShop().getItemStateCode(productId) >= 0)
            onInventoryQueried();
        else
            showView(ProductStarterView.class, null, false);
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
        if (ownedSkus.addSku(sku))
            saveOwnedSkus();
    }

    public void registerRefund(String sku) {
        ownedSkus.removeSku(sku);
        saveOwnedSkus();
    }

    public void onInventoryQueried() {
        int index = getShop().getItemStateCode(pendingPurchase);
        if (index >= 0) {
            pendingPurchase = null;
            getShop().startItemPurchase(index);
        }
    }

    public void onPurchasesUpdated() {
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
        ids.removeAll(getInstalledProducts());
        return ids;
    }

    public boolean isPackageQueued(String fileName) {
        return queuedPackages.contains(fileName);
    }

    public void queuePackage(String fileName) {
        if (!queuedPackages.contains(fileName))
            queuedPackages.add(fileName);
    }

    /**
     * Downloads the package into the app's files and unpacks it to <filesDir>/<productId>/. A full
     * product is only downloaded once it is bought; demos are free.
     */
    public void downloadPackage(String url, String serial, final String fileName) {
        String productId = fileName.substring(0, fileName.length() - ".pkg".length());
        if (!productId.endsWith("_demo") && !isProductBought(productId))
            return;
        queuePackage(fileName);
        new FileDownloadTask(url, "", fileName, getFilesDir(), serial, new DataHolder() {
            @Override
            public void putLabel(long result, String text) {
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
                    file.getParentFile().mkdirs();
                    if (entry.isDirectory())
                        continue;
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        for (int n; (n = zip.read(buffer)) > 0; )
                            out.write(buffer, 0, n);
                    }
                }
            } catch (IOException e) {
                DataHolder.logError("package " + fileName + ": " + e);
            }
        }
        pkg.delete();
        queuedPackages.remove(fileName);
        reloadProducts();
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
     * Loads the vocabulary of the product folder and the saved state beside it: card progress,
     * the last training, the unit scores and the extra trainings.
     */
    boolean openProduct(String path) {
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
        progress = new CardProgress(this);
        progress.initCards();
        loadState(progress, "progress.json");
        history = new TrainingHistory();
        loadState(history, "history.json");
        highscores = new HighscoreStore();
        loadState(highscores, "highscores.json");
        exercises = new ExerciseManager(this);
        loadState(exercises, "trainings.json");
        return true;
    }

    /** Reads a state file of the open product; a missing file leaves the parser as it is. */
    void loadState(StreamParser parser, String name) {
        File file = new File(productPath, name);
        if (!file.exists())
            return;
        try (InputStream in = new FileInputStream(file)) {
            parser.parse(this, in);
        } catch (Exception e) {
            DataHolder.logError("state " + name + ": " + e);
        }
    }

    /** Writes a state file of the open product. */
    void saveState(String json, String name) {
        if (productPath == null || json == null)
            return;
        try (FileOutputStream out = new FileOutputStream(new File(productPath, name))) {
            out.write(json.getBytes("UTF-8"));
        } catch (IOException e) {
            DataHolder.logError("state " + name + ": " + e);
        }
    }

    // endregion

    // region training

    public int trainingMode = 0;
    public int dailyTrainingMode = 1;
    public int extraTrainingMode = 2;
    public int requestedSet = 0;
    public int currentSet = 0;

    // TODO([training])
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

    public int getCurrentDate() {
        return 0;
    }

    public int getTotalCardCount() {
        return getCardCount();
    }

    public int getMaxDistractorLength(VocabTest test) {
        return 0;
    }

    public void collectCards(ArrayList<TreeNode> nodes, int flag) {
    }

    public boolean computeProgress(float[] values, boolean all, ArrayList<TreeNode> nodes) {
        return false;
    }

    public void countCards(int[] counts, ArrayList<TreeNode> nodes) {
    }

    public int getOpenCardCount() {
        return 0;
    }

    public boolean hasOpenCards(boolean all) {
        return false;
    }

    public boolean isTrainingAvailable(int unit, int count) {
        return false;
    }

    public boolean isDailyTrainingDone() {
        return false;
    }

    public int getProgressPercent() {
        return 0;
    }

    public void initDailyTraining() {
    }

    public String getHtmlPage(int index) {
        return null;
    }

    public String getHtmlPath() {
        return "";
    }

    public String getHtmlFile(int index) {
        return null;
    }

    public String getContentPath() {
        return "";
    }

    public void setCurrentPage(String page) {
    }

    public boolean fileExists(String path) {
        return new java.io.File(path).exists();
    }

    public void nextTrainingCard() {
    }

    public int getTrainingIndex() {
        return 0;
    }

    public int getTrainingCount() {
        return 0;
    }

    public void rateCard(int level) {
    }

    public void repeatCard() {
    }

    public int getCurrentCardId() {
        return -1;
    }

    public String getCardKey(int index) {
        return null;
    }

    public void loadCard(String key) {
    }

    public void reloadTraining() {
    }

    public void finishTraining() {
    }

    public void updateTrainingStats() {
    }

    public void getTrainingLevels(float[] levels, boolean all, ArrayList<TreeNode> nodes) {
    }

    public int getHardCardCount() {
        return 0;
    }

    public void setHardCardsOnly(boolean hardOnly) {
    }

    public int getUnitCount() {
        return vocabulary == null ? 0 : vocabulary.getGroupCount();
    }

    public String getUnitCaption(int unit) {
        return getUnitName(unit);
    }

    public void getUnitCounts(int unit, int[] counts) {
    }

    public void getUnitLevels(int unit, float[] levels, boolean all) {
    }

    // endregion

    // region extra training

    public int currentPool = 0;
    public int previousPool = 0;

    // TODO([extra])
    public ExerciseManager getExtraTrainingManager() {
        return null;
    }

    public ExtraTrainingElement getCurrentTraining() {
        return null;
    }

    public void selectTraining(ExtraTrainingElement training) {
    }

    public int getSelectedTrainingIndex() {
        return -1;
    }

    public void insertTraining(ExtraTrainingElement training, int position) {
    }

    public void saveTrainings() {
    }

    public void storeTraining(ExtraTrainingElement training) {
    }

    public void setEditedTraining(ExtraTrainingElement training) {
    }

    public void beginTraining(ExtraTrainingElement training) {
    }

    public void startExtraTraining(ExtraTrainingElement training) {
    }

    public boolean prepareExtraTraining() {
        return false;
    }

    public ExtraTrainingElement getExtraTrainingElement() {
        return null;
    }

    public int getExerciseIndex() {
        return 0;
    }

    public int getExerciseCount() {
        return 0;
    }

    public void advanceExercise() {
    }

    public int getTrainingOrigin() {
        return 0;
    }

    public void initExtraTraining() {
    }

    public void updateExtraTraining() {
    }

    public void markCardsForRepeat() {
    }

    public void markCardsLearned() {
    }

    public void saveProgress() {
    }

    public void fillScoreValues(float[] values, boolean relative) {
    }

    public String getStartGameText() {
        return "";
    }

    public String getStartNotice(ExtraTrainingElement training) {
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
        training.setSelection(ids);
    }

    // endregion
}
