/*
 * Tests the extra trainings through MainActivity with no reachable service, on a sample product
 * copied from stubs/data/mathe_einmaleins into the app's files directory. The flow tests open the
 * manager with menu item 2 and drive it by button tiles, list rows, popups, dialogs and the
 * calendar. They restart the activity to check what was stored in the product folder. The rule
 * tests build ExtraTrainingElement objects with chosen try counts and call them directly. Every
 * click or menu action is followed by idling the main looper for 20 ms, so the screen change
 * posted by the app has happened before the next assertion.
 */
package com.welvedex.mathetrainer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ixvebex.vokTrainer.Views.CalendarPageView;
import com.ixvebex.vokTrainer.Views.ExtraTrainingConfigListView;
import com.ixvebex.vokTrainer.Views.ExtraTrainingConfigView;
import com.ixvebex.vokTrainer.Views.ExtraTrainingManagerView;
import com.ixvebex.vokTrainer.Views.ExtraTrainingRepeatView;
import com.ixvebex.vokTrainer.Views.ExtraTrainingResultView;
import com.ixvebex.vokTrainer.Views.ExtraTrainingView;
import com.ixvebex.vokTrainer.Views.TabletView;
import com.ixvebex.vokTrainer.Views.TrainingEvaluationView;
import com.ixvebex.vokTrainer.Views.TrainingPlanView;
import com.ixvebex.vokTrainer.data.RecordEntry;
import com.ixvebex.vokTrainer.data.ExtraTrainingElement;
import com.ixvebex.vokTrainer.data.FormatUtils;
import com.ixvebex.vokTrainer.download.TimeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Extra trainings run through MainActivity on the sample product, plus their rules. */
@RunWith(RobolectricTestRunner.class)
public class ExtraTest {

    /** No download service here: the app's requests go to a closed port on this machine. */
    @Before
    public void noService() {
        // commit writes synchronously, so the activity built in open already uses this unreachable
        // URL.
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("serverUrl", "http://127.0.0.1:9/svc").commit();
    }

    /**
     * Kept so restart can take the same activity through pause, stop and destroy.
     */
    private ActivityController<MainActivity> controller;

    // ---- helpers

    /** Starts the app, installs the sample product (test setup) and opens it as a tile tap does. */
    private MainActivity open() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = controller.get();
        File dir = new File(a.getFilesDir(), "mathe_einmaleins");
        // The copy is made only when the folder is missing. After restart the folder exists, so
        // files the app wrote, such as trainings.json, are kept. Files.copy would also throw on
        // existing target files.
        if (!dir.exists()) {
            dir.mkdirs();
            for (File f : new File("stubs/data/mathe_einmaleins").listFiles())
                Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
        }
        // Opening by folder path is what a tile tap does; the idle below lets that screen appear.
        a.showProduct(dir.getPath());
        idle();
        return a;
    }

    /** The app is closed and started again. */
    private MainActivity restart() throws Exception {
        // Only what the app wrote to files survives: open builds a new activity over the same
        // files directory.
        controller.pause().stop().destroy();
        return open();
    }

    private static void idle() {
        // idleFor advances the looper clock by 20 ms and runs every task due by then, including
        // delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static View root(MainActivity a) {
        return a.currentView.rootView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The tile button i of a screen's button panel. */
    private static View button(View root, int i) {
        // Children of buttonsView1 are the tiles in panel order, and each tile's buttonFrame takes
        // the click.
        return ((ViewGroup) root.findViewById(R.id.buttonsView1)).getChildAt(i).findViewById(R.id.buttonFrame);
    }

    private static void click(View v) {
        v.performClick();
        idle();
    }

    private static void menu(MainActivity a, int item) {
        shadowOf(a).clickMenuItem(item);
        idle();
    }

    private static ListView managerList(MainActivity a) {
        return (ListView) a.getScreen(ExtraTrainingManagerView.class).rootView.findViewById(R.id.listView1);
    }

    private static View row(ListView list, int i) {
        // The adapter builds a new row view from the current data, so the texts are right even
        // when the ListView hasn't laid out its rows.
        return list.getAdapter().getView(i, null, list);
    }

    /** Name and date, cards, open cards of a manager row. */
    private static String rowText(ListView list, int i) {
        View r = row(list, i);
        // The three texts are joined with " | ", the form the tests' expected strings use.
        return text(r, R.id.textView1) + " | " + text(r, R.id.textView2) + " | " + text(r, R.id.textView3);
    }

    private static String date(int days, MainActivity a) {
        // The date is counted from now and formatted by the app's own FormatUtils, so expected
        // texts match the app's format.
        return FormatUtils.formatDate(TimeUtils.daysFromNowMillis(days), a);
    }

    private static void answer(MainActivity a, int button) {
        // The repeat view shows the question; tapping the card container turns it to the
        // ExtraTrainingView with the answer page.
        assertTrue(a.currentView instanceof ExtraTrainingRepeatView);
        click(root(a).findViewById(R.id.cardContainerA));
        assertTrue(a.currentView instanceof ExtraTrainingView);
        // the card's answer page, as its datapool names it
        String answer = a.getHtmlFile(-1);
        assertTrue(answer, new File(a.getHtmlPath() + answer).exists());
        // The web view must have loaded exactly that answer page from the product folder.
        assertEquals("file://" + a.getHtmlPath() + answer, page(a));
        // the card counter is the run's
        assertEquals("Karte " + (a.getExerciseIndex() + 1) + " von " + a.getExerciseCount(),
                text(root(a), R.id.progressTextView1));
        // The rating button decides whether the card leaves the queue or goes back into it.
        click(root(a).findViewById(button));
    }

    private static String page(MainActivity a) {
        // The shadow records the last URL given to the web view, which tells which card page is
        // shown.
        return shadowOf((android.webkit.WebView) root(a).findViewById(R.id.webView1)).getLastLoadedUrl();
    }

    // ---- the flows

    /** Create (due tomorrow), list, select, delete after a confirmation; kept across a restart. */
    @Test
    public void managesExtraTrainings() throws Exception {
        MainActivity a = open();
        menu(a, 2);
        assertTrue(a.currentView instanceof ExtraTrainingManagerView);
        // the first use makes one training per unit of the product
        assertEquals(3, managerList(a).getAdapter().getCount());
        assertEquals("Einmaleins mit 2 und 3 – fällig am " + date(30, a) + " | 4 von 12 Karten ausgewählt | 4 offene Karten",
                rowText(managerList(a), 0));

        // Button 0 makes a new training and opens its configuration; after back, it is first in
        // the list, due tomorrow and without cards.
        click(button(root(a), 0));
        assertTrue(a.currentView instanceof ExtraTrainingConfigView);
        a.onBackPressed();
        idle();
        assertTrue(a.currentView instanceof ExtraTrainingManagerView);
        ListView list = managerList(a);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Neues Extratraining – fällig am " + date(1, a) + " | 0 von 12 Karten ausgewählt | 0 offene Karten",
                rowText(list, 0));
        // The new training is the selected one, at index 0.
        assertEquals(0, a.getSelectedTrainingIndex());

        // delete the second row: "Nein" keeps it, "Ja" deletes it
        for (int yes = 0; yes < 2; yes++) {
            click(row(list, 1).findViewById(R.id.imageViewPopup));
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            // Item 0 of a row's popup is the delete action, which asks for a confirmation.
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
            idle();
            Dialog d = ShadowDialog.getLatestDialog();
            click(((AlertDialog) d).getButton(yes == 0 ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE));
            assertEquals(yes == 0 ? 4 : 3, list.getAdapter().getCount());
        }
        // Row 1 was "Einmaleins mit 2 und 3" after the new training went to the top; deleting it
        // moves "Einmaleins mit 4 und 5" up.
        assertTrue(rowText(list, 1).startsWith("Einmaleins mit 4 und 5"));

        a = restart();
        menu(a, 2);
        list = managerList(a);
        assertEquals(3, list.getAdapter().getCount());
        assertTrue(rowText(list, 0).startsWith("Neues Extratraining – fällig am " + date(1, a)));
        assertTrue(rowText(list, 1).startsWith("Einmaleins mit 4 und 5"));
        // Clicking row 1 opens its configuration and makes index 1 the selected training.
        list.performItemClick(row(list, 1), 1, 1);
        idle();
        assertTrue(a.currentView instanceof ExtraTrainingConfigView);
        assertEquals("Einmaleins mit 4 und 5", text(root(a), R.id.titleEdit));
        assertEquals(1, a.getSelectedTrainingIndex());
    }

    /** Name, target date through the calendar, shuffle, cards; Start only with cards and a date. */
    @Test
    public void configuresExtraTraining() throws Exception {
        MainActivity a = open();
        menu(a, 2);
        click(button(root(a), 0));
        View config = root(a);
        View start = button(config, 0);
        // Start stays disabled while no cards are chosen.
        assertFalse(start.isEnabled());
        assertEquals("0 Karten ausgewählt", text(config, R.id.textView02));

        ((EditText) config.findViewById(R.id.titleEdit)).setText("Klassenarbeit");
        // switch2 is turned on here and is found checked again after the restart.
        click(config.findViewById(R.id.switch2));

        click(config.findViewById(R.id.extraTrainingDateString));
        assertTrue(a.currentView instanceof CalendarPageView);
        ((CalendarView) root(a).findViewById(R.id.calendarView1)).setDate(TimeUtils.daysFromNowMillis(10));
        click(root(a).findViewById(R.id.button1));
        assertTrue(a.currentView instanceof ExtraTrainingConfigView);
        assertEquals(date(10, a), text(config, R.id.extraTrainingDateString));

        click(button(config, 1));
        assertTrue(a.currentView instanceof ExtraTrainingConfigListView);
        ListView units = (ListView) root(a).findViewById(R.id.vocabularyListView);
        // Checking position 6 chooses four cards, as the count below shows.
        units.performItemClick(null, 6, 6);
        idle();
        assertTrue(units.isItemChecked(6));
        // Once the choice changed, the button's caption reads "Speichern und zurück".
        assertEquals("Speichern und zurück", text(root(a), R.id.buttonCaption));
        click(root(a).findViewById(R.id.buttonCaption));
        assertTrue(a.currentView instanceof ExtraTrainingConfigView);
        assertEquals("4 Karten ausgewählt", text(config, R.id.textView02));
        assertTrue(start.isEnabled());

        a = restart();
        menu(a, 2);
        // After the restart, name, date and cards are read back from storage; all four chosen
        // cards are still open.
        assertEquals("Klassenarbeit – fällig am " + date(10, a) + " | 4 von 12 Karten ausgewählt | 4 offene Karten",
                rowText(managerList(a), 0));
        managerList(a).performItemClick(row(managerList(a), 0), 0, 0);
        idle();
        config = root(a);
        assertTrue(((android.widget.Switch) config.findViewById(R.id.switch2)).isChecked());
        assertTrue(button(config, 0).isEnabled());
        // the card selection shows the stored cards
        click(button(config, 1));
        assertTrue(((ListView) root(a).findViewById(R.id.vocabularyListView)).isItemChecked(6));
    }

    /** An emptied card choice leaves no open cards, also after a restart. */
    @Test
    public void emptiedChoiceEmptiesTheQueue() throws Exception {
        MainActivity a = open();
        menu(a, 2);
        managerList(a).performItemClick(row(managerList(a), 0), 0, 0);
        idle();
        View config = root(a);
        click(button(config, 1));
        ListView units = (ListView) root(a).findViewById(R.id.vocabularyListView);
        // Every checked position is unchecked, so no card is chosen.
        for (int i = 0; i < units.getCount(); i++) {
            if (units.isItemChecked(i)) {
                units.performItemClick(null, i, i);
                idle();
            }
        }
        click(root(a).findViewById(R.id.buttonCaption));
        assertEquals("0 Karten ausgewählt", text(config, R.id.textView02));
        a.onBackPressed();
        idle();
        // Only the card counts are checked, since title and date were not touched.
        assertTrue(rowText(managerList(a), 0).endsWith("| 0 von 12 Karten ausgewählt | 0 offene Karten"));

        a = restart();
        menu(a, 2);
        assertTrue(rowText(managerList(a), 0).endsWith("| 0 von 12 Karten ausgewählt | 0 offene Karten"));
    }

    /** Start, question page, learned / repeat, results with bars, total and feedback; repeat restarts. */
    @Test
    public void runsExtraTraining() throws Exception {
        MainActivity a = open();
        menu(a, 2);
        managerList(a).performItemClick(row(managerList(a), 0), 0, 0);
        idle();
        click(button(root(a), 0));
        // cards m01..m04 in order (no shuffle): m02 needs three tries, m04 two; m03's pages are
        // named otherwise
        String dir = "file://" + new File(a.getFilesDir(), "mathe_einmaleins").getPath() + "/";
        // The rating index maps 1 to panel_eval_butt5 through 5 to panel_eval_butt1; index 0 is
        // unused. Ratings 1 and 2 let a card leave the queue, and 3 to 5 send it to the end.
        // Traced: m01 and m03 go at the first try, m04 at the second and m02 at the third.
        String[] expected = { "m01_q", "m02_q", "dreierreihe_3x4", "m04_q", "m02_q", "m04_q", "m02_q" };
        int[] rating = { 1, 3, 2, 4, 5, 1, 2 };
        for (int i = 0; i < expected.length; i++) {
            assertEquals(dir + expected[i] + ".html", page(a));
            answer(a, new int[] { 0, R.id.panel_eval_butt5, R.id.panel_eval_butt4, R.id.panel_eval_butt3,
                    R.id.panel_eval_butt2, R.id.panel_eval_butt1 }[rating[i]]);
        }
        assertTrue(a.currentView instanceof ExtraTrainingResultView);
        View result = root(a);
        assertEquals("4", text(result, R.id.textViewNumCards));
        // The bars count cards by tries: 2 at the first, 1 at the second, 1 at the third, 0 at the
        // fourth.
        assertEquals("2", text(result, R.id.cCustomProgressText1));
        assertEquals("1", text(result, R.id.cCustomProgressText2));
        assertEquals("1", text(result, R.id.cCustomProgressText3));
        assertEquals("0", text(result, R.id.cCustomProgressText4));
        // Three of four cards known at the first or second try give this feedback.
        assertEquals("Gut gemacht! Die meisten Karten sitzen.", text(result, R.id.textViewFeedback));

        a = restart();
        menu(a, 2);
        // The emptied queue is stored, so after the restart the row shows no open cards.
        assertTrue(rowText(managerList(a), 0).endsWith("| 0 offene Karten"));
        managerList(a).performItemClick(row(managerList(a), 0), 0, 0);
        idle();
        // With nothing open, button 1 offers to restart the training.
        assertEquals("Extratraining neu starten", text(button(root(a), 1), R.id.textView1));
        click(button(root(a), 0));
        // an empty queue starts a new round over all cards
        assertEquals(dir + "m01_q.html", page(a));
        for (int i = 0; i < 4; i++)
            answer(a, R.id.panel_eval_butt5);
        result = root(a);
        assertEquals("4", text(result, R.id.cCustomProgressText1));
        assertEquals("Perfekt! Alle Karten gewusst.", text(result, R.id.textViewFeedback));

        // Button 0 of the result starts the training again, with all four cards back in the queue.
        click(button(result, 0));
        assertTrue(a.currentView instanceof ExtraTrainingRepeatView);
        assertEquals(dir + "m01_q.html", page(a));
        assertEquals(4, a.getExtraTrainingElement().itemList.size());
        // Back from the repeat view leads to the manager, not to the result.
        a.onBackPressed();
        idle();
        assertTrue(a.currentView instanceof ExtraTrainingManagerView);
    }

    /** Tablets: manager and configuration side by side, kept in step. */
    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h768dp")
    public void tabletShowsManagerAndConfiguration() throws Exception {
        MainActivity a = open();
        menu(a, 2);
        // On tablets the manager and the configuration share one TabletView, and the configuration
        // shows row 0 at first.
        assertTrue(a.currentView instanceof TabletView);
        View config = a.getScreen(ExtraTrainingConfigView.class).rootView;
        ListView list = managerList(a);
        assertTrue(config.isShown() && list.isShown());
        assertEquals("Einmaleins mit 2 und 3", text(config, R.id.titleEdit));

        list.performItemClick(row(list, 1), 1, 1);
        idle();
        assertTrue(a.currentView instanceof TabletView);
        assertTrue(config.isShown() && list.isShown());
        // Clicking a row changes the right pane in place and keeps both panes shown.
        assertEquals("Einmaleins mit 4 und 5", text(config, R.id.titleEdit));

        // a new training shows in both panes; its date picked on the right shows on the left
        click(button(a.getScreen(ExtraTrainingManagerView.class).rootView, 0));
        assertTrue(a.currentView instanceof TabletView);
        // A new training starts with an empty title and is due tomorrow.
        assertEquals("", text(config, R.id.titleEdit));
        assertEquals(date(1, a), text(config, R.id.extraTrainingDateString));
        click(config.findViewById(R.id.extraTrainingDateString));
        assertTrue(a.currentView instanceof CalendarPageView);
        ((CalendarView) root(a).findViewById(R.id.calendarView1)).setDate(TimeUtils.daysFromNowMillis(5));
        click(root(a).findViewById(R.id.button1));
        // After the calendar, the tablet layout returns with both panes, and the manager row shows
        // the date chosen in the configuration.
        assertTrue(a.currentView instanceof TabletView);
        assertTrue(config.isShown() && list.isShown());
        assertEquals(4, list.getAdapter().getCount());
        assertTrue(rowText(list, 0).startsWith("Neues Extratraining – fällig am " + date(5, a)));

        a = restart();
        menu(a, 2);
        assertTrue(rowText(managerList(a), 0).startsWith("Neues Extratraining – fällig am " + date(5, a)));
        // After the restart, the new training is still first and selected, and its stored date
        // shows in both panes.
        assertEquals(date(5, a), text(a.getScreen(ExtraTrainingConfigView.class).rootView, R.id.extraTrainingDateString));
    }

    // ---- the rules

    /** An element whose cards were answered after the given numbers of tries (0: not yet). */
    private static ExtraTrainingElement tried(int... tries) {
        // Card names are "m0" plus the 1-based position, so the tries list must have at most nine
        // entries to match the sample's m01 to m09.
        ExtraTrainingElement e = new ExtraTrainingElement();
        for (int i = 0; i < tries.length; i++) {
            RecordEntry r = new RecordEntry();
            r.text = "m0" + (i + 1);
            r.value = tries[i];
            e.selection.add(r);
        }
        return e;
    }

    /** The queue: learned cards leave it, repeated ones go to its end; each try counts. */
    @Test
    public void queueAndBuckets() {
        ExtraTrainingElement e = tried(0, 0, 0);
        // An arbitrary date string, used only to check that reset keeps it.
        e.targetDate = "1.1.30";
        // restartItems fills the queue from the selection in order: m01, m02, m03.
        e.restartItems();
        // markCorrect counts a try and moves the card to the end, while discardItem counts a try
        // and removes it. Traced: [m02, m03, m01], then [m03, m01], then [m01, m03].
        e.markCorrect("m01");
        e.discardItem("m02");
        e.markCorrect("m03");
        assertEquals(Arrays.asList("m01", "m03"), e.itemList);
        e.discardItem("m01");
        assertEquals(Arrays.asList("m03"), e.itemList);
        assertTrue(e.isUsable());
        e.discardItem("m03");
        assertFalse(e.isUsable());
        // The tries end up as m01 = 2, m02 = 1, m03 = 2. fillBuckets returns the three answered
        // cards and puts the cards with one try at index 3 and those with two at index 2.
        float[] b = new float[4];
        assertEquals(3, e.fillBuckets(b, false));
        assertArrayEquals(new float[] { 0, 0, 2, 1 }, b, 0f);
        // relative to all chosen cards, unanswered ones count in none
        tried(0, 1, 4, 4).fillBuckets(b, true);
        assertArrayEquals(new float[] { 0.5f, 0, 0, 0.25f }, b, 0f);
        // a restart opens every card again and keeps the cards and the date
        e.started = true;
        // reset fills the queue with all selected cards again, clears started, and keeps the
        // selection and the date.
        e.reset();
        assertEquals(Arrays.asList("m01", "m02", "m03"), e.itemList);
        assertEquals("1.1.30", e.targetDate);
        assertFalse(e.started);
        assertTrue(e.hasUnlearnedItems());
    }

    /** Feedback by the share of cards known at the first or second try; bands are half-open. */
    @Test
    public void feedbackBands() throws Exception {
        MainActivity a = open();
        // Each case is {cards known at the first or second try, cards needing three or four}. For
        // example, {2, 5} gives 2/7, about 0.29, and {3, 7} gives exactly 0.3, which lands in the
        // next band, so 0.3 belongs to the upper band. 9/10 and 10/10 show the top two bands.
        int[][] cases = { { 2, 5 }, { 3, 7 }, { 0, 1 }, { 9, 1 }, { 1, 0 } };
        String[] expected = { "Aller Anfang ist schwer. Übe die Karten noch einmal.",
                "Ein Anfang ist gemacht. Mit etwas Übung wird es besser.",
                "Das war noch nichts. Bleib dran und wiederhole die Karten.",
                "Hervorragend! Fast alles gewusst.", "Perfekt! Alle Karten gewusst." };
        for (int c = 0; c < cases.length; c++) {
            int[] tries = new int[cases[c][0] + cases[c][1]];
            for (int i = 0; i < tries.length; i++)
                tries[i] = i < cases[c][0] ? (i % 2) + 1 : 3 + (i % 2);
            a.startExtraTraining(tried(tries));
            a.showView(TrainingPlanView.class, null, false);
            a.showView(ExtraTrainingResultView.class, null, false);
            assertEquals(expected[c], text(root(a), R.id.textViewFeedback));
            // The card count shown equals the number of cards in the case.
            assertEquals(String.valueOf(tries.length), text(root(a), R.id.textViewNumCards));
        }
    }

    /** Target date: a past date shows red; leaving the calendar without a pick keeps the date. */
    @Test
    public void targetDate() throws Exception {
        MainActivity a = open();
        menu(a, 2);
        click(button(root(a), 0));
        View config = root(a);
        // With 3 a date is picked; with 0 the calendar is left by back. Both rounds must show the
        // date of 3 days, so back keeps the earlier pick.
        for (int days : new int[] { 3, 0 }) {
            click(config.findViewById(R.id.extraTrainingDateString));
            if (days != 0) {
                ((CalendarView) root(a).findViewById(R.id.calendarView1)).setDate(TimeUtils.daysFromNowMillis(days));
                click(root(a).findViewById(R.id.button1));
            } else {
                a.onBackPressed();
                idle();
            }
            assertEquals(date(3, a), text(config, R.id.extraTrainingDateString));
        }
        // Setting yesterday's date directly and going back to the manager colors row 0's title,
        // but not row 1's, whose date lies ahead.
        a.getCurrentTraining().targetDate = date(-1, a);
        a.onBackPressed();
        idle();
        assertEquals(0xFFFF614D, ((TextView) row(managerList(a), 0).findViewById(R.id.textView1)).getCurrentTextColor());
        assertNotEquals(0xFFFF614D, ((TextView) row(managerList(a), 1).findViewById(R.id.textView1)).getCurrentTextColor());
        // a training without cards has a start notice, a complete one none
        assertNotNull(a.getStartNotice(a.getCurrentTraining()));
        assertNull(a.getStartNotice(a.getExtraTrainingManager().getEntry(1)));
    }

    /** Stored cards the product no longer has are dropped; an older plain "Selection" list is read. */
    @Test
    public void storedTrainingsMeetTheProduct() throws Exception {
        MainActivity a = open();
        // The stored list uses plain strings for Selection and names x99, which the product
        // doesn't have. After loading, m05 and m06 remain, two chosen cards, and of ItemList only
        // m06 is open.
        Files.write(new File(a.getFilesDir(), "mathe_einmaleins/trainings.json").toPath(),
                ("[{\"TargetDate\":\"" + date(2, a) + "\",\"TitleNew\":\"Alt\",\"Started\":true,"
                        + "\"Selection\":[\"m05\",\"x99\",\"m06\"],\"ItemList\":[\"x99\",\"m06\"]}]").getBytes("UTF-8"));
        a = restart();
        menu(a, 2);
        // A stored trainings file replaces the per-unit trainings of a first use, so only this one
        // row exists.
        assertEquals(1, managerList(a).getAdapter().getCount());
        assertEquals("Alt – fällig am " + date(2, a) + " | 2 von 12 Karten ausgewählt | 1 offene Karten",
                rowText(managerList(a), 0));
    }

    /** "Tages-Extratraining": the last daily training's cards, back to the training plan. */
    @Test
    public void dailyExtraTraining() throws Exception {
        MainActivity a = open();
        a.showView(TrainingEvaluationView.class, null, false);
        // No daily training has been recorded yet, so button 0 leaves the evaluation screen where
        // it is.
        click(button(root(a), 0));
        assertTrue(a.currentView instanceof TrainingEvaluationView);

        // With m03 and m08 as the last daily cards, m03's page comes first. Rated with
        // panel_eval_butt2 it returns after m08, and it is learned at the second try.
        a.history.setLastTrainingList(new ArrayList<String>(Arrays.asList("m03", "m08")));
        click(button(root(a), 0));
        String dir = "file://" + new File(a.getFilesDir(), "mathe_einmaleins").getPath() + "/";
        assertEquals(dir + "dreierreihe_3x4.html", page(a));
        answer(a, R.id.panel_eval_butt2);
        answer(a, R.id.panel_eval_butt5);
        assertEquals(dir + "dreierreihe_3x4.html", page(a));
        answer(a, R.id.panel_eval_butt5);
        assertTrue(a.currentView instanceof ExtraTrainingResultView);
        // One card was known at the first try (m08) and one at the second (m03).
        assertEquals("1", text(root(a), R.id.cCustomProgressText1));
        assertEquals("1", text(root(a), R.id.cCustomProgressText2));
        a.onBackPressed();
        idle();
        // Back from this result leads to the training plan, and the manager still has its three
        // trainings.
        assertTrue(a.currentView instanceof TrainingPlanView);
        // it is no entry of the manager
        assertEquals(3, a.getExtraTrainingManager().size());
    }
}
