package com.welvedex.mathetrainer;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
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
import com.ixvebex.vokTrainer.data.TreeNode;
import com.ixvebex.vokTrainer.data.VocabTest;
import com.ixvebex.vokTrainer.download.DataHolder;
import com.ixvebex.vokTrainer.download.ScreenController;
import com.ixvebex.vokTrainer.download.ServiceStarterReceiver;
import com.ixvebex.vokTrainer.download.StreamParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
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
        // TODO([catalog]) load the catalog and the installed products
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
        for (ScreenController screen : screens.values()) {
            screen.onDestroy();
            screen.release();
        }
        screens.clear();
        super.onDestroy();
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
            boolean fresh = screen.rootView == null;
            View view = screen.createView();
            if (view.getParent() != null)
                ((ViewGroup) view.getParent()).removeView(view);
            content.removeAllViews();
            content.addView(view);
            currentView = screen;
            if (!fresh)
                screen.resetTimer();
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

    /** Shows a notice when there is one; true when it was shown (the caller holds its step back). */
    public boolean showNotice(String notice) {
        if (notice == null || notice.isEmpty())
            return false;
        showMessage(notice);
        return true;
    }

    /** Fills the spinner from a string array (-1: none, the spinner is hidden) and enables it. */
    public void setupSpinner(View root, int spinnerId, int arrayId, boolean enabled) {
        Spinner spinner = root == null ? null : (Spinner) root.findViewById(spinnerId);
        if (spinner == null)
            return;
        if (arrayId != -1)
            spinner.setAdapter(ArrayAdapter.createFromResource(this, arrayId, R.layout.simple_spinner_item));
        spinner.setVisibility(spinner.getAdapter() == null ? View.GONE : View.VISIBLE);
        spinner.setEnabled(enabled);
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

    // TODO([catalog])
    public void loadCatalog() {
    }

    public void onCatalogLoaded(VocabTest catalog) {
    }

    public boolean isCatalogLoaded() {
        return false;
    }

    public int getCatalogEntryCount() {
        return 0;
    }

    public int getProductCount() {
        return 0;
    }

    public CardEntry getProduct(int index) {
        return null;
    }

    public CardEntry findProduct(String productId) {
        return null;
    }

    public void reloadProducts() {
    }

    public String getProductPath(int index) {
        return null;
    }

    public String getProductVersion(int index) {
        return null;
    }

    public Bitmap loadProductImage(String path, String version, boolean large) {
        return null;
    }

    public boolean isDemo(int index) {
        return false;
    }

    public boolean hasUpdate(int index) {
        return false;
    }

    public boolean isDownloading(String productId) {
        return false;
    }

    public boolean isInstalled(String productId) {
        return false;
    }

    public ArrayList<String> getInstalledProducts() {
        return new ArrayList<String>();
    }

    public void downloadProduct(String productId, boolean update) {
    }

    public void startDownload(String productId, String reason, boolean update, DataHolder listener) {
    }

    public void selectProduct(String productId, boolean show) {
    }

    public void deleteProduct(String productId) {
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
    }

    public String getServerUrl() {
        return null;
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

    // TODO([shop])
    public boolean hasShopProducts(boolean onlyAvailable) {
        return false;
    }

    public ArrayList<String> getShopProductIds() {
        return new ArrayList<String>();
    }

    public CardEntry getShopProduct(String productId) {
        return null;
    }

    public int getShopEntryCount() {
        return 0;
    }

    public boolean isShopEnabled() {
        return false;
    }

    public boolean isShopAvailable() {
        return false;
    }

    public void buyProduct(String productId) {
    }

    public boolean isPurchased(int index) {
        return false;
    }

    public boolean isProductBought(String productId) {
        return false;
    }

    public boolean isProductLicensed(String productId) {
        return false;
    }

    public boolean isProductActivated(String productId) {
        return false;
    }

    public String getPriceText(String productId) {
        return "";
    }

    public String getBillingKey() {
        return PublicKeyHolder.getPublicKey();
    }

    public void collectSkus(ArrayList<String> skus) {
    }

    public String getSkuCategory(String sku) {
        return "";
    }

    public String getCategoryLabel(String category) {
        return category;
    }

    public String getCardCountForSku(String sku) {
        return "0";
    }

    public String getImageUrl(String productId) {
        return null;
    }

    public void storePurchase(String sku) {
    }

    public void registerPurchase(String sku) {
    }

    public void registerRefund(String sku) {
    }

    public void onInventoryQueried() {
    }

    public void onPurchasesUpdated() {
    }

    public void prepareProductScreen() {
    }

    public int getLocalDatabaseCount() {
        return 0;
    }

    public String getLocalDatabaseName(int index) {
        return null;
    }

    public String getLocalImageName(int index) {
        return null;
    }

    public CardEntry getLocalEntry(int index) {
        return null;
    }

    public boolean isUserDatabase(int index) {
        return false;
    }

    public boolean canCreateUserDatabase() {
        return false;
    }

    public Bitmap loadImage(String name, String image, boolean large) {
        return null;
    }

    public void openDatabase(String name) {
    }

    public CardEntry getPackageEntry(String packageId) {
        return null;
    }

    public ArrayList<String> getUpdatablePackages() {
        return new ArrayList<String>();
    }

    public ArrayList<String> getRestorablePackages() {
        return new ArrayList<String>();
    }

    public boolean isPackageQueued(String fileName) {
        return false;
    }

    public void queuePackage(String fileName) {
    }

    public void downloadPackage(String url, String serial, String fileName) {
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
        if (currentView instanceof ExtraTrainingRepeatView)
            return; // the extra run's start screen shares WordPoolStartView's check
    }

    public String getHtmlPage(int index) {
        if (index < 0 && trainingMode == extraTrainingMode)
            return getExtraTrainingPage();
        return null;
    }

    public String getHtmlPath() {
        return productPath == null ? "" : productPath + File.separator;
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

    // the training selected in the manager, which the configuration edits
    private ExtraTrainingElement currentTraining = null;
    // the training being run, its place in the manager and the run's position
    private ExtraTrainingElement exercise = null;
    private int exerciseOrigin = -1;
    private int exerciseIndex = 0;
    private int exerciseCount = 0;

    /** The extra trainings of the open product; the first use makes one training per unit. */
    public ExerciseManager getExtraTrainingManager() {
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
        exerciseOrigin = exercises == null ? -1 : exercises.indexOf(training);
        if (training != null) {
            training.started = true;
            training.shuffleItems();
        }
        trainingMode = extraTrainingMode;
        currentPool++;
        saveTrainings();
    }

    /** Runs the cards of the last daily training; its screens lead back to the training plan. */
    public boolean prepareExtraTraining() {
        if (exercises == null || history == null || history.getLastTrainingList().isEmpty())
            return false;
        exercises.initSpecial(new ArrayList<String>(history.getLastTrainingList()));
        startExtraTraining(exercises.getEntry(ExerciseManager.NO_INDEX));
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
        if (currentPool != previousPool)
            updateExtraTraining();
    }

    public void updateExtraTraining() {
        previousPool = currentPool;
        exerciseIndex = 0;
        exerciseCount = exercise == null ? 0 : exercise.itemList.size();
    }

    /** The run's card: the front of the training's queue. */
    private String getExerciseCard() {
        return exercise == null || exercise.itemList.isEmpty() ? null : exercise.itemList.get(0);
    }

    /** The front page of the run's card, in the product folder. */
    String getExtraTrainingPage() {
        String card = getExerciseCard();
        return card == null ? null : card + "_q.html";
    }

    /** The card goes to the end of the queue and comes again in this run. */
    public void markCardsForRepeat() {
        String card = getExerciseCard();
        if (card != null) {
            exercise.markCorrect(card);
            exerciseCount++;
        }
    }

    /** The card leaves the queue. */
    public void markCardsLearned() {
        String card = getExerciseCard();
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
        return getLocalizedString(exerciseOrigin == ExerciseManager.NO_INDEX ? R.string.form_caption_tagestraining0
                : R.string.form_caption_extratraining_manager);
    }

    /** What keeps the training from starting: no cards or no target date. */
    public String getStartNotice(ExtraTrainingElement training) {
        if (training == null || training.selection.isEmpty())
            return FormatUtils.format2(getLocalizedString(R.string.form_extratrainingconfig_label_karten), "0");
        if (training.targetDate == null)
            return getLocalizedString(R.string.form_extratrainingconfig_hint_datum);
        return null;
    }

    /** Whether a page of the unit carries the flag (the card selection shows it). */
    public boolean hasUnitFlag(int unit, int flag) {
        return vocabulary != null && vocabulary.hasFlagAnywhere(unit, flag);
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
