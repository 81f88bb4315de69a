/*
 * Drives MainActivity under Robolectric through its top-level navigation: each test builds the
 * activity with start() and then moves between screens by menu index with menu(), which clicks the
 * item and drains the main looper so that assertions read a settled currentView and its rootView.
 * Tests that need an open set call openSample, which copies product files into the app's files
 * directory and hands the path to showProduct. The @Before method runs ahead of every test body,
 * so each activity a test builds starts with the server URL preference already committed. Further
 * tests cover the confirmation dialog across recreation, the reminder chain from alarm to
 * notification, and tablet qualifiers.
 */
package com.welvedex.mathetrainer;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ixvebex.vokTrainer.Views.FeedbackView;
import com.ixvebex.vokTrainer.Views.HelpTabletView;
import com.ixvebex.vokTrainer.Views.HelpView;
import com.ixvebex.vokTrainer.Views.HomeScreen;
import com.ixvebex.vokTrainer.Views.PrivacyPolicyView;
import com.ixvebex.vokTrainer.Views.ProductStarterView;
import com.ixvebex.vokTrainer.Views.SplashSwipeView;
import com.ixvebex.vokTrainer.Views.StatisticsView;
import com.ixvebex.vokTrainer.Views.TabletView;
import com.ixvebex.vokTrainer.Views.TrainingPlanView;
import com.ixvebex.vokTrainer.Views.ExtraTrainingManagerView;
import com.ixvebex.vokTrainer.download.ResultListener;
import com.ixvebex.vokTrainer.download.ReminderService;
import com.ixvebex.vokTrainer.download.ServiceStarterReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The activity's frame: start, menu, dialogs, info screens, intro, reminder and tablet mode. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    /** No download service here: the app's requests go to a closed port on this machine. */
    @Before
    public void noService() {
        // commit() writes synchronously, so the preference is already stored when the test body
        // builds its first activity.
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                .putString("serverUrl", "http://127.0.0.1:9/svc").commit();
    }

    private MainActivity start() {
        // setup() runs create, start, postCreate, resume and makes the activity visible; the
        // idle() that follows runs whatever those callbacks posted to the paused main looper.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void menu(MainActivity activity, int item) {
        // The int is passed as the menu item id; the expected array in the first test fixes the
        // mapping, e.g. 0 is HomeScreen, 4 StatisticsView and 8 SplashSwipeView.
        shadowOf(activity).clickMenuItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        // The cast assumes the id names a TextView in that layout; a missing id gives a
        // NullPointerException instead of a failed assertion.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Installs a sample product of the stand-in as the download would and opens it. */
    static void openSample(MainActivity activity) throws java.io.IOException {
        // The source path is relative to the working directory, and listFiles() returns null if it
        // is absent; Files.copy throws if a target file already exists, so this runs at most once
        // per test.
        java.io.File to = new java.io.File(activity.getFilesDir(), "mathe_einmaleins");
        to.mkdirs();
        for (java.io.File f : new java.io.File("stubs/data/mathe_einmaleins").listFiles())
            java.nio.file.Files.copy(f.toPath(), new java.io.File(to, f.getName()).toPath());
        activity.showProduct(to.getPath());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsHomeAndTheMenuReachesEveryScreen() throws Exception {
        MainActivity activity = start();
        assertTrue(activity.currentView instanceof HomeScreen);
        assertEquals("Startseite", text(activity.currentView.rootView, R.id.appFormCaption));
        // Statistics is requested before any set is open, and the assertion requires that the
        // shell stays on home.
        menu(activity, 4);
        assertTrue("statistics need an open set", activity.currentView instanceof HomeScreen);

        openSample(activity);

        Class<?>[] expected = { HomeScreen.class, TrainingPlanView.class, ExtraTrainingManagerView.class,
                ProductStarterView.class, StatisticsView.class, HelpView.class, PrivacyPolicyView.class,
                FeedbackView.class, SplashSwipeView.class };
        // Walks from index 8 down to 0, so the last step lands back on home; each step checks the
        // exact screen class and that its rootView is the single first child of mainContent,
        // meaning screens replace one another there.
        for (int i = expected.length - 1; i >= 0; i--) {
            menu(activity, i);
            assertSame(expected[i], activity.currentView.getClass());
            assertSame(activity.currentView.rootView,
                    ((android.view.ViewGroup) activity.findViewById(R.id.mainContent)).getChildAt(0));
        }
    }

    @Test
    public void backLeavesToHomeThenCloses() {
        MainActivity activity = start();
        // From the feedback screen (7) the first back press returns to home without finishing;
        // only the second, pressed on home, finishes the activity.
        menu(activity, 7);
        activity.onBackPressed();
        assertTrue(activity.currentView instanceof HomeScreen);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void helpShowsTopicsWithTheirTexts() {
        MainActivity activity = start();
        menu(activity, 5);
        ExpandableListView list = activity.currentView.rootView.findViewById(R.id.expandableListView1);
        // getChildView with a null convertView inflates a fresh row, so the caption is checked
        // without the list having laid out.
        assertEquals(5, list.getExpandableListAdapter().getGroupCount());
        list.expandGroup(0);
        View child = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
        assertTrue(((TextView) child.findViewById(R.id.caption)).getText().length() > 0);
    }

    @Test
    public void privacyChoiceSurvivesARestart() {
        // A controller is kept so that the first instance can be paused, stopped and destroyed
        // before the second starts; the toggled value must therefore come from storage, not from
        // the instance.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        menu(first.get(), 6);
        Switch toggle = first.get().currentView.rootView.findViewById(R.id.DatenschutzAnAus);
        boolean before = toggle.isChecked();
        toggle.performClick();
        menu(first.get(), 0);
        menu(first.get(), 6);
        assertEquals(!before, toggle.isChecked());
        first.pause().stop().destroy();

        MainActivity second = start();
        menu(second, 6);
        toggle = second.currentView.rootView.findViewById(R.id.DatenschutzAnAus);
        assertEquals(!before, toggle.isChecked());
    }

    /** With the privacy switch on, a statistics page and a download track nothing; off, they do. */
    @Test
    public void privacySwitchStopsTheTracking() throws Exception {
        MainActivity activity = start();
        openSample(activity);
        // One round with the switch on and one with it off; performClick is used only when the
        // current state differs, so the loop works whatever state earlier tests stored.
        for (boolean on : new boolean[] { true, false }) {
            menu(activity, 6);
            Switch toggle = activity.currentView.rootView.findViewById(R.id.DatenschutzAnAus);
            if (toggle.isChecked() != on)
                toggle.performClick();
            // Clearing the log makes each round count only the messages produced by its own
            // statistics page and download.
            ShadowLog.clear();
            menu(activity, 4);
            ((ExpandableListView) activity.currentView.rootView.findViewById(R.id.statisticslistView1)).expandGroup(1);
            // Expanding group 1 of the statistics list and starting a download are the two actions
            // that, with tracking allowed, each leave one line; so on gives 0 matches and off
            // gives 2.
            activity.startDownload("mathe_einmaleins_demo", "TestwortschatzDownload", false, null);
            List<String> tracked = new ArrayList<String>();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VokabelTrainer"))
                if (item.msg.startsWith("page ") || item.msg.startsWith("event "))
                    tracked.add(item.msg);
            // The collected messages are the assertion text, so a failure shows what was actually
            // logged.
            assertEquals(tracked.toString(), on ? 0 : 2, tracked.size());
        }
    }

    @Test
    public void feedbackTextsCarryLinks() {
        MainActivity activity = start();
        menu(activity, 7);
        TextView linked = activity.currentView.rootView.findViewById(R.id.textView2);
        // The cast to Spanned fails if the text is a plain string; at least one URLSpan over the
        // whole length shows that the text was set with links.
        assertTrue(((Spanned) linked.getText()).getSpans(0, linked.length(), URLSpan.class).length > 0);
    }

    /** Also after a configuration change that makes the activity anew (night mode). */
    @Test
    public void confirmationReportsYesToTheCaller() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final List<Long> answers = new ArrayList<Long>();
        // The listener is registered on the first instance; the answer must still reach it after
        // the activity is recreated.
        controller.get().showConfirmation("Löschen?", new ResultListener() {
            @Override
            public void putLabel(long id, String text) {
                answers.add(id);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        Configuration night = new Configuration(controller.get().getResources().getConfiguration());
        night.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
        // Changing uiMode to night recreates the activity through the controller, so the dialog
        // found afterwards has to have been shown again or kept across the recreation.
        controller.configurationChange(night);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Löschen?", shadowOf((AlertDialog) dialog).getMessage().toString());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, answers.size());
        // The positive button reports id 0 exactly once.
        assertEquals(0L, (long) answers.get(0));
    }

    private static void swipe(View view, float fromX, float toX) {
        // Both events share the down time t; the UP comes 50 ms later at toX with no MOVE events
        // between, so the view sees a purely horizontal movement, e.g. 200 to 20 is 180 px to the
        // left.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, 10, 0));
    }

    @Test
    public void introSwipesPagesAndItsButtonsLeadOn() {
        MainActivity activity = start();
        menu(activity, 8);
        View root = activity.currentView.rootView;
        ViewFlipper flipper = root.findViewById(R.id.viewFlipper1);
        // The gesture starts on a button inside the flipper's page; a leftward swipe there still
        // advances the flipper to child 1, and the reverse swipe returns it to 0.
        swipe(root.findViewById(R.id.buttonGotoProductStarter1), 200, 20);
        assertEquals(1, flipper.getDisplayedChild());
        swipe(root.findViewById(R.id.buttonGotoProductStarter1), 20, 200);
        assertEquals(0, flipper.getDisplayedChild());

        root.findViewById(R.id.buttonGotoProductStarter1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.currentView instanceof ProductStarterView);

        menu(activity, 8);
        // Equal start and end x make this a tap without movement on the close image, which must
        // lead to TrainingPlanView.
        swipe(activity.currentView.rootView.findViewById(R.id.imageCloseButt), 10, 10);
        assertTrue(activity.currentView instanceof TrainingPlanView);
    }

    @Test
    public void reminderBroadcastPostsTheNotification() {
        Application app = RuntimeEnvironment.getApplication();
        start();
        // the activity schedules the reminder; the alarm's broadcast reaches ServiceStarterReceiver
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The activity scheduled an alarm during start; its PendingIntent's saved intent is the
        // broadcast, which is sent here by hand instead of advancing the clock.
        Intent broadcast = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(ServiceStarterReceiver.class.getName(), broadcast.getComponent().getClassName());
        app.sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ReminderService.class.getName(), service.getComponent().getClassName());

        // startCommand(0, 1) delivers the intent to the service; the loop then allows up to 100
        // rounds of 20 ms (about 2 s) for a notification to be posted, idling the main looper
        // between checks, and then requires exactly one.
        Robolectric.buildIntentService(ReminderService.class, service).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        for (int i = 0; i < 100 && posted.isEmpty(); i++) {
            SystemClock.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            posted = shadowOf(nm).getAllNotifications();
        }
        assertEquals(1, posted.size());
        assertEquals("Die Notification hat funktioniert.",
                posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h768dp")
    public void tabletShowsCaptionsInTheActivityAndTwoPaneScreens() throws Exception {
        MainActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainHeader).getVisibility());
        assertEquals("Startseite", ((TextView) activity.findViewById(R.id.mainFormCaption)).getText().toString());
        assertEquals(View.GONE, activity.currentView.rootView.findViewById(R.id.appHeaderPhone).getVisibility());

        menu(activity, 5);
        assertTrue(activity.currentView instanceof HelpTabletView);
        ListView topics = activity.currentView.rootView.findViewById(R.id.viewHelpListView);
        // Clicks position 1 with id 1, the second topic, which must fill the topic text pane
        // beside the list.
        topics.performItemClick(topics.getChildAt(1), 1, 1);
        assertTrue(text(activity.currentView.rootView, R.id.helpTopicText).length() > 0);
        menu(activity, 8);
        assertEquals("the intro has no caption of its own", "",
                ((TextView) activity.findViewById(R.id.mainFormCaption)).getText().toString());

        // With a set open, menu item 2 yields TabletView in this configuration where the phone
        // layout gives ExtraTrainingManagerView.
        openSample(activity);
        menu(activity, 2);
        assertTrue(activity.currentView instanceof TabletView);
    }
}
