/*
 * Drives MainActivity under Robolectric through opening a set, choosing cards, daily training,
 * evaluation, statistics and the stored state, all against a local catalog server. setUp installs
 * a product by copying its folder into the files dir and writing its catalog entry as
 * product.json. Every test opens the set through openSet, which rebuilds the activity. A second
 * call to openSet therefore checks what the app kept in files and preferences. trainCard walks one
 * card through front page, answer page and rating, and returns its key.
 */
package com.welvedex.mathetrainer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvebex.vokTrainer.Views.ExtraTrainingConfigListView;
import com.ixvebex.vokTrainer.Views.LearningVocabularyView;
import com.ixvebex.vokTrainer.Views.StatisticsView;
import com.ixvebex.vokTrainer.Views.TrainingEvaluationView;
import com.ixvebex.vokTrainer.Views.TrainingPlanEditView;
import com.ixvebex.vokTrainer.Views.TrainingPlanView;
import com.ixvebex.vokTrainer.Views.TrainingView;
import com.ixvebex.vokTrainer.Views.WordPoolCardView;
import com.ixvebex.vokTrainer.Views.WordPoolStartView;
import com.ixvebex.vokTrainer.Views.WordPoolView;
import com.ixvebex.vokTrainer.data.TreeParser;
import com.ixvebex.vokTrainer.download.CardState;
import com.ixvebex.vokTrainer.download.ScreenController;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Daily training area: opening a set, the learning vocabulary, the daily training with its
 * evaluation, the stored last training and the statistics, run through MainActivity on the
 * stand-in's sample product. The product is installed by copying its folder (and its catalog entry
 * as product.json) into the files dir; opening it calls showProduct(path), the tile tap's call.
 */
@RunWith(RobolectricTestRunner.class)
public class TrainingTest {

    /**
     * Started anew for each test in setUp and stopped in tearDown.
     */
    private stubs.CatalogServer server;
    /**
     * The installed product folder in the app's files dir. Tests read units.json and history.json
     * from it, or delete a page from it before opening.
     */
    private File product;
    /**
     * Holds the activity built last by openSet, so that the next call can end that activity before
     * building a new one.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = new stubs.CatalogServer(new File("stubs/data"));
        server.start(0);
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("serverUrl", server.getUrl()).commit();
        // The folder name must equal the productId searched in the catalog below, because both
        // name the same product.
        product = new File(RuntimeEnvironment.getApplication().getFilesDir(), "mathe_einmaleins");
        product.mkdirs();
        // listFiles returns null if stubs/data/mathe_einmaleins is absent, and setup then fails
        // with a NullPointerException. REPLACE_EXISTING lets a copy overwrite a file already
        // present.
        for (File file : new File("stubs/data/mathe_einmaleins").listFiles())
            Files.copy(file.toPath(), new File(product, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Fetches the catalog from the local server over HTTP, read as one UTF-8 JSON array of
        // product entries.
        try (InputStream in = new URL(server.getUrl() + "/catalog?r=3&enc=0").openStream()) {
            JSONArray catalog = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // Only the entry whose productId matches is written, wrapped as a one-element array so
            // that product.json keeps the catalog's array shape. If no entry matches, no
            // product.json is written.
            for (int i = 0; i < catalog.length(); i++)
                if ("mathe_einmaleins".equals(catalog.getJSONObject(i).getString("productId")))
                    Files.write(new File(product, "product.json").toPath(),
                            ("[" + catalog.getJSONObject(i) + "]").getBytes(StandardCharsets.UTF_8));
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // --- helpers

    private static void idle() {
        // Runs every task posted to the main looper so far, so the follow-up work of a click has
        // finished before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app (again) and opens the installed set as the home tile does. */
    private MainActivity openSet() {
        // The previous activity is taken through pause, stop and destroy before a new one is
        // built. Assertions after a reopen therefore see only the new instance and the state it
        // loads.
        if (controller != null)
            controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        idle();
        // Opens the set by its folder path, the same call the home tile makes. The plan screen
        // must be current afterwards.
        activity.showProduct(product.getPath());
        idle();
        assertTrue(activity.currentView instanceof TrainingPlanView);
        return activity;
    }

    private static String text(ScreenController screen, int id) {
        // Throws ClassCastException if the id does not belong to a TextView.
        return ((TextView) screen.rootView.findViewById(id)).getText().toString();
    }

    private static View button(MainActivity activity, int index) {
        // Takes the index-th child of buttonsView1 and its buttonFrame. In these tests index 0
        // starts the training and index 1 is the evaluation's hard-card repeat.
        ViewGroup buttons = activity.currentView.rootView.findViewById(R.id.buttonsView1);
        return buttons.getChildAt(index).findViewById(R.id.buttonFrame);
    }

    private static ListView list(ScreenController screen) {
        return screen.rootView.findViewById(R.id.vocabularyListView);
    }

    private static void clickRow(ListView list, int row) {
        // The row view is built through the adapter with no view to reuse. row is passed as both
        // position and id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        idle();
    }

    /** Menu "Lernwortschatz bearbeiten", rows toggled, "Speichern und zurück". */
    private static void chooseRows(MainActivity activity, int... rows) {
        // The menu item with id 10 leads to LearningVocabularyView, as the assert below checks.
        // Rows are clicked in the given order, and that order matters, because clicking a unit row
        // after one of its pages clears the unit.
        shadowOf(activity).clickMenuItem(10);
        idle();
        assertTrue(activity.currentView instanceof LearningVocabularyView);
        for (int row : rows)
            clickRow(list(activity.currentView), row);
        activity.currentView.rootView.findViewById(R.id.buttonCaption).performClick();
        idle();
        assertTrue(activity.currentView instanceof TrainingPlanView);
    }

    private static String page(ScreenController screen) {
        // The shadow records the last URL loaded, so the check compares URLs and never looks at
        // rendered content.
        return shadowOf((WebView) screen.rootView.findViewById(R.id.webView1)).getLastLoadedUrl();
    }

    /** One card: front page, tap, answer step, tap, rating. Returns the card's id. */
    private static String trainCard(MainActivity activity, int rating) {
        assertTrue(activity.currentView instanceof WordPoolStartView);
        // the card's pages as its datapool entries name them
        String card = activity.getCardKey(-1);
        assertEquals("file://" + activity.getHtmlPath() + activity.getHtmlPage(-1), page(activity.currentView));
        String answer = "file://" + activity.getHtmlPath() + activity.getHtmlFile(-1);
        // Strips the scheme to get a file path; the assertion message is the full URL.
        assertTrue(answer, new java.io.File(answer.substring("file://".length())).exists());
        // A tap on the front card moves to TrainingView, which shows the answer page with the
        // rating buttons still GONE.
        activity.currentView.rootView.findViewById(R.id.cardContainerA).performClick();
        idle();
        assertTrue(activity.currentView instanceof TrainingView);
        assertEquals(answer, page(activity.currentView));
        assertEquals(View.GONE, activity.currentView.rootView.findViewById(R.id.evalButtonsContainer).getVisibility());
        // A tap on the overlay moves to WordPoolCardView, which keeps the same page and offers the
        // ratings.
        activity.currentView.rootView.findViewById(R.id.webViewOverlay).performClick();
        idle();
        assertTrue(activity.currentView instanceof WordPoolCardView);
        assertEquals(answer, page(activity.currentView));
        // A rating of 1 to 5 picks buttons[rating - 1]; a rating of 0 or 6 throws
        // ArrayIndexOutOfBoundsException.
        int[] buttons = { R.id.panel_eval_butt1, R.id.panel_eval_butt2, R.id.panel_eval_butt3,
                R.id.panel_eval_butt4, R.id.panel_eval_butt5 };
        activity.currentView.rootView.findViewById(buttons[rating - 1]).performClick();
        idle();
        // The key was read before rating, because the rating click moves on to the next card.
        return card;
    }

    private static void startTraining(MainActivity activity) {
        button(activity, 0).performClick();
        idle();
    }

    private static CardState state(MainActivity activity, String id) {
        // The card's tag must hold a CardState; anything else throws ClassCastException.
        return (CardState) activity.findCard(id).tag;
    }

    // --- flows

    /** The tile's set opens with its cards, units and a training plan with numbers. */
    @Test
    public void openingASetShowsItsTrainingPlan() {
        MainActivity activity = openSet();
        // The sample set has 12 cards in 3 units, and the first card's type is m01.
        assertEquals(12, activity.getCardCount());
        assertEquals("m01", activity.getCard(0).type);
        assertEquals(3, activity.getUnitCount());
        assertEquals("Einmaleins mit 2 und 3", activity.getUnitCaption(0));
        ScreenController plan = activity.currentView;
        assertEquals("Einmaleins und Teilen", text(plan, R.id.appProductCaption));
        assertEquals("Trainingsplan", text(plan, R.id.appFormCaption));
        // nothing chosen yet: no open cards, start dimmed
        assertEquals("0", text(plan, R.id.textViewNumCards));
        // The total after the slash counts the open cards, so with nothing chosen it reads /0.
        assertEquals("/0", text(plan, R.id.textView5));
        assertEquals("Offene Karten heute: 0", text(plan, R.id.wordpoolitemtexttrans));
        assertFalse(button(activity, 0).isEnabled());
    }

    /** Phone: units and pages are chosen, the open cards follow, the choice is kept. */
    @Test
    public void learningVocabularyChoiceIsCountedAndKept() {
        MainActivity activity = openSet();
        shadowOf(activity).clickMenuItem(10);
        idle();
        ListView rows = list(activity.currentView);
        assertEquals(9, rows.getCount()); // 3 units, 6 pages
        // A unit caption shows "(chosen of total)" cards; unit 1 has 4 cards, none of them chosen
        // yet.
        assertEquals("Einmaleins mit 2 und 3 (0 von 4)", rows.getItemAtPosition(0));
        assertEquals("    Zweierreihe (2)", rows.getItemAtPosition(1));
        // A unit row selects all its pages. After rows 0 and 5, unit 1 reads 4 of 4, its page row
        // 2 is checked, and row 4, the other page of unit 2, is not.
        clickRow(rows, 0); // whole unit 1
        clickRow(rows, 5); // page "Fünferreihe" of unit 2
        assertEquals("Einmaleins mit 2 und 3 (4 von 4)", rows.getItemAtPosition(0));
        assertTrue(rows.isItemChecked(2) && rows.isItemChecked(5) && !rows.isItemChecked(4));
        activity.currentView.rootView.findViewById(R.id.buttonCaption).performClick();
        idle();
        assertTrue(activity.currentView instanceof TrainingPlanView);
        // 4 cards of unit 1 plus the 2 cards of Fünferreihe give 6 open cards, which also enables
        // start.
        assertEquals("Offene Karten heute: 6", text(activity.currentView, R.id.wordpoolitemtexttrans));
        assertEquals("/6", text(activity.currentView, R.id.textView5));
        assertTrue(button(activity, 0).isEnabled());

        // A rebuilt activity still counts 6, so the choice was kept outside the activity.
        activity = openSet();
        assertEquals("Offene Karten heute: 6", text(activity.currentView, R.id.wordpoolitemtexttrans));
    }

    /** Tablet: the word pool beside the learning vocabulary in the overlay. */
    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h768dp")
    public void tabletEditsLearningVocabularyInTheOverlay() {
        MainActivity activity = openSet();
        shadowOf(activity).clickMenuItem(10);
        idle();
        ScreenController pool = activity.getScreen(WordPoolView.class);
        ScreenController chosen = activity.getScreen(LearningVocabularyView.class);
        // A non-null parent means the edit overlay is attached; after back it has none.
        assertNotNull(activity.getScreen(TrainingPlanEditView.class).rootView.getParent());
        assertEquals(9, list(pool).getCount());
        assertEquals(0, list(chosen).getCount());
        assertEquals(View.GONE, pool.rootView.findViewById(R.id.buttonCaption).getVisibility());
        assertEquals("the panes share the width", pool.rootView.getWidth(), chosen.rootView.getWidth());
        // A single page row added from the pool shows in the chosen list as two rows, its unit
        // caption and the page. The open count updates at once, without a save step.
        clickRow(list(pool), 4); // unit 2, page "Viererreihe"
        assertEquals(2, list(chosen).getCount());
        assertEquals("    Viererreihe (2)", list(chosen).getItemAtPosition(1));
        assertEquals("Offene Karten heute: 2", text(activity.currentView, R.id.wordpoolitemtexttrans));
        // Row 1 of the chosen list is the page itself; clicking it removes the page and empties
        // the list.
        clickRow(list(chosen), 1); // removed again
        assertEquals(0, list(chosen).getCount());
        assertEquals("Offene Karten heute: 0", text(activity.currentView, R.id.wordpoolitemtexttrans));
        activity.onBackPressed(); // closes the overlay, the plan stays
        assertNull(activity.getScreen(TrainingPlanEditView.class).rootView.getParent());
        assertTrue(activity.currentView instanceof TrainingPlanView);
    }

    /** Front page, answer, rating of every card, evaluation; the progress survives a restart. */
    @Test
    public void dailyTrainingRatesEveryCardAndKeepsTheProgress() {
        MainActivity activity = openSet();
        chooseRows(activity, 0); // unit 1: m01..m04
        startTraining(activity);
        // The ratings 5, 1, 2, 4 cover four cards. m02, rated 1, is queued again, so five cards
        // are rated in all.
        assertEquals("m01", trainCard(activity, 5));
        assertEquals("m02", trainCard(activity, 1)); // not known: comes again at the end
        // The total stays 4 although m02 runs twice, so the counter counts distinct cards.
        assertEquals("Karte 2 von 4", text(activity.getScreen(WordPoolCardView.class), R.id.progressTextView1));
        assertEquals("m03", trainCard(activity, 2));
        assertEquals("m04", trainCard(activity, 4));
        assertEquals("m02", trainCard(activity, 3));
        assertTrue(activity.currentView instanceof TrainingEvaluationView);
        ScreenController evaluation = activity.currentView;
        // The final ratings of m01 5, m02 3, m03 2 and m04 4 put one card on each of four levels,
        // so every text reads 1.
        for (int id : new int[] { R.id.cCustomProgressText1, R.id.cCustomProgressText2, R.id.cCustomProgressText3,
                R.id.cCustomProgressText4 })
            assertEquals("1", text(evaluation, id));
        // textView2 shows the number of cards trained, 4 distinct cards and not 5 reviews.
        assertEquals("4", text(evaluation, R.id.textView2));
        assertTrue(button(activity, 1).isEnabled()); // one hard card (m03)

        activity = openSet();
        // lapses matches the card's last rating: m01 was rated 5, and m02 last 3 on its second
        // run.
        assertEquals(5, state(activity, "m01").lapses);
        assertEquals(3, state(activity, "m02").lapses);
        // A first rating of 5 makes m01 due on day 1, one day ahead of today.
        assertEquals(CardState.formatDate(1), state(activity, "m01").nextDate);
        // nothing open today: the plan shows the learned share
        assertEquals("Offene Karten heute: 0", text(activity.currentView, R.id.wordpoolitemtexttrans));
        // With nothing open, the number field shows the learned share, 100.
        assertEquals("100", text(activity.currentView, R.id.textViewNumCards));
        assertFalse(button(activity, 0).isEnabled());
        // The info dialog appears when the set is opened with every card done for today.
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Super! Du hast alle Karten für heute geschafft.",
                shadowOf((AlertDialog) info).getMessage().toString());
    }

    /** The finished training becomes the last training list, kept on disk. */
    @Test
    public void finishedTrainingIsStoredAsLastTrainingList() {
        MainActivity activity = openSet();
        chooseRows(activity, 5); // page "Fünferreihe": m07, m08
        startTraining(activity);
        trainCard(activity, 4);
        trainCard(activity, 5);
        assertTrue(activity.currentView instanceof TrainingEvaluationView);
        // history.json exists as soon as the evaluation is shown.
        assertTrue(new File(product, "history.json").exists());

        activity = openSet();
        // The list read back after a rebuild keeps the cards in the order they were trained.
        assertEquals(Arrays.asList("m07", "m08"), activity.history.getLastTrainingList());
    }

    /** Statistics overall and per unit from the progress. */
    @Test
    public void statisticsCountLearnedCardsOverallAndPerUnit() {
        MainActivity activity = openSet();
        chooseRows(activity, 1); // page "Zweierreihe": m01, m02
        startTraining(activity);
        trainCard(activity, 5);
        // m02, rated 1, comes back and is then rated 2, so both cards of the page end up learned.
        trainCard(activity, 1);
        trainCard(activity, 2);

        activity = openSet();
        shadowOf(activity).clickMenuItem(4);
        idle();
        assertTrue(activity.currentView instanceof StatisticsView);
        ExpandableListView groups = activity.currentView.rootView.findViewById(R.id.statisticslistView1);
        // Four groups: one overall plus one for each of the 3 units.
        assertEquals(4, groups.getExpandableListAdapter().getGroupCount());
        View overall = groups.getExpandableListAdapter().getGroupView(0, false, null, groups);
        assertEquals("2 von 12 Karten gelernt",
                ((TextView) overall.findViewById(R.id.panel_stat_caption2)).getText().toString());
        View unit1 = groups.getExpandableListAdapter().getGroupView(1, false, null, groups);
        assertEquals("Einmaleins mit 2 und 3", ((TextView) unit1.findViewById(R.id.panel_stat_caption1)).getText().toString());
        assertEquals("2 von 4 Karten gelernt", ((TextView) unit1.findViewById(R.id.panel_stat_caption2)).getText().toString());
        float[] levels = new float[4];
        // levels receives the shares of the unit's 4 cards per level. m02 at level 2 fills slot 0
        // and m01 at level 5 fills slot 3, each 1 of 4 cards, or 0.25.
        activity.getUnitLevels(0, levels, true);
        assertEquals(0.25f, levels[0], 1e-6); // m02 at level 2
        assertEquals(0.25f, levels[3], 1e-6); // m01 at level 5
        activity.getUnitLevels(1, levels, false);
        // Unit 2 was never trained, so all four shares are zero.
        assertEquals(0f, levels[0] + levels[1] + levels[2] + levels[3], 0);
    }

    // --- rules

    /** "Schwere Karten nochmal": only cards up to level 2 run again, with a fresh state. */
    @Test
    public void hardCardsRepeatOnlyCardsUpToLevelTwo() {
        MainActivity activity = openSet();
        chooseRows(activity, 0);
        startTraining(activity);
        trainCard(activity, 3);
        trainCard(activity, 2);
        trainCard(activity, 5);
        trainCard(activity, 2);
        // Ratings 3, 2, 5, 2 leave m02 and m04 at level 2, the only cards counted as hard.
        assertEquals(2, activity.getHardCardCount());
        // The evaluation's second button starts a new training with just those two cards.
        button(activity, 1).performClick();
        idle();
        assertEquals(2, activity.getTrainingCount());
        assertEquals("m02", trainCard(activity, 4));
        assertEquals("m04", trainCard(activity, 5));
        ScreenController evaluation = activity.currentView;
        assertTrue(evaluation instanceof TrainingEvaluationView);
        // the evaluation shows this training, not the one before
        assertEquals("2", text(evaluation, R.id.textView2));
        // This training rated m02 4 and m04 5, so one card counts in the third progress field.
        assertEquals("1", text(evaluation, R.id.cCustomProgressText3));
        assertFalse(button(activity, 1).isEnabled());
        // m01 was not in the repeat, so its lapses stays at its earlier rating of 3.
        assertEquals(3, state(activity, "m01").lapses);
    }

    /** Due dates: rated cards are due again after their interval, counted in days ahead of today. */
    @Test
    public void ratedCardsAreDueAfterTheirInterval() {
        MainActivity activity = openSet();
        chooseRows(activity, 1);
        // Today is day 0; due dates are counted in days ahead of it.
        assertEquals(0, activity.getCurrentDate());
        startTraining(activity);
        // Only m01 is rated before the rebuild, which shows that its state was saved without
        // finishing the training.
        trainCard(activity, 4);
        // progress is saved with every rating: a restart keeps the first card and its due date
        activity = openSet();
        CardState first = state(activity, "m01");
        assertEquals(4, first.lapses);
        // Its due date, day 1, is not due today but is due on day 1.
        assertFalse(CardState.isDue(first.nextDate, activity.getCurrentDate()));
        assertTrue(CardState.isDue(first.nextDate, 1));
        // m02, still unrated, is the one open card.
        assertEquals("Offene Karten heute: 1", text(activity.currentView, R.id.wordpoolitemtexttrans));
        assertFalse(activity.isDailyTrainingDone());
        // the second successful review moves the card six days ahead
        activity.initDailyTraining();
        activity.loadCard("m01");
        activity.rateCard(5);
        assertEquals(CardState.formatDate(6), state(activity, "m01").nextDate);
        assertEquals(50, activity.getProgressPercent());
    }

    /** Flags: a unit row clears all pages when one is set; an empty choice is kept as empty. */
    @Test
    public void unitRowTogglesAllPagesAndEmptyChoiceIsKept() {
        MainActivity activity = openSet();
        // Row 4 sets a page of unit 2; row 3, the unit itself, then finds a page set and clears
        // all its pages.
        chooseRows(activity, 4, 3); // page of unit 2, then unit 2 itself: clears it
        assertEquals("Offene Karten heute: 0", text(activity.currentView, R.id.wordpoolitemtexttrans));
        // Unit 2 chosen as a whole holds 4 cards.
        chooseRows(activity, 3); // unit 2 set as a whole
        assertEquals("Offene Karten heute: 4", text(activity.currentView, R.id.wordpoolitemtexttrans));
        chooseRows(activity, 3); // and cleared again
        activity = openSet();
        assertFalse(activity.isTrainingAvailable(-1, 1));
        // An empty choice is written as the literal [] and is not left out of units.json.
        assertEquals("[]", new String(readAll(new File(product, "units.json")), StandardCharsets.UTF_8));
    }

    /** The extra-training list toggles flag 2 only and returns to its opener. */
    @Test
    public void extraTrainingListTogglesItsOwnSelection() {
        MainActivity activity = openSet();
        chooseRows(activity, 1);
        ScreenController plan = activity.currentView;
        // Opened over the plan with no extra argument; saving must return to this same plan screen
        // instance.
        activity.openView(plan, ExtraTrainingConfigListView.class, null);
        idle();
        ScreenController extra = activity.currentView;
        assertEquals("Karten für das Extratraining", text(extra, R.id.appFormCaption));
        assertEquals("Speichern und zurück", text(extra, R.id.buttonCaption));
        assertFalse(list(extra).isItemChecked(1)); // the learning vocabulary is not its selection
        // Row 3 is unit 2. Its 4 cards get flag 2, while flag 1, the learning vocabulary, stays at
        // Zweierreihe's 2 cards.
        clickRow(list(extra), 3);
        assertEquals(4, activity.getVocabulary().countFlagged(-1, 2));
        assertEquals(2, activity.getVocabulary().countFlagged(-1, 1));
        extra.rootView.findViewById(R.id.buttonCaption).performClick();
        idle();
        assertTrue(activity.currentView == plan);
    }

    /** A card whose front page is missing is reported, not shown. */
    @Test
    public void missingCardPageIsReported() {
        // delete returns false if the page is absent, so the test fails early instead of passing
        // without the case.
        assertTrue(new File(product, "m01_q.html").delete());
        MainActivity activity = openSet();
        chooseRows(activity, 1);
        startTraining(activity);
        // The training stays on the start screen and names the missing file in an alert instead of
        // loading it.
        assertTrue(activity.currentView instanceof WordPoolStartView);
        assertEquals("m01_q.html nicht gefunden.",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    /** Stored JSON: large numbers, streams that report no bytes yet, objects with many keys. */
    @Test
    public void jsonStoreReadsLargeNumbersLateStreamsAndManyKeys() throws Exception {
        TreeParser parser = new TreeParser();
        // 1700000000000 is beyond int range; the value must come back as the exact digit string.
        assertTrue(parser.loadJsonString("{\"t\":1700000000000}", true));
        assertEquals("1700000000000", parser.getValue("object/t", null));

        // available() returns 0 as the stream's only change, so the parse must not rely on
        // available to know how many bytes are left.
        InputStream late = new java.io.FilterInputStream(
                new java.io.ByteArrayInputStream("[{\"x\":\"m01\"}]".getBytes(StandardCharsets.UTF_8))) {
            @Override
            public int available() {
                return 0; // as a network stream before its first read
            }
        };
        assertTrue(parser.loadJson(late, true));
        assertEquals("m01", parser.getValue("[0]/x", null));

        StringBuilder many = new StringBuilder("{");
        // 200000 keys, k0 to k199999, with no comma before the first.
        for (int i = 0; i < 200000; i++)
            many.append(i == 0 ? "" : ",").append("\"k").append(i).append("\":").append(i);
        assertTrue(parser.loadJsonString(many.append('}').toString(), true));
        assertEquals("199999", parser.getValue("object/k199999", null));
    }

    /**
     * Wraps IOException in AssertionError so that a test can call this without declaring the
     * exception, and a read failure fails the test.
     */
    private static byte[] readAll(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
