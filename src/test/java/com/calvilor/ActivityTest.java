/*
 * Robolectric tests of what MahjongParadise does outside play: the player name, the rate prompt,
 * the house banner, the menus, the back-key dialogs, the penalty for leaving, pause and resume,
 * the AdMob banner and the ad wrappers. launch() builds the activity through an ActivityController
 * kept in a field and waits for the welcome view, so a later controller.destroy(), pause() or
 * resume() in the same test acts on that same activity. Results are read back from shared
 * preferences, the shadows' started intents, toasts and latest dialogs, and from fields reached
 * directly or by reflection.
 */
package com.calvilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import com.apperhand.device.android.AndroidSDKProvider;
import com.calvilor_3.R;
import com.google.ads.AdView;
import com.hHjpty.jWOtgn147899.Airpush;
import com.prilarix.admob.mcadmob;
import com.prilarix.airpush.mcairpush;
import com.prilarix.starapp.mcstarapp;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The activity's jobs beside the game and the ranking; the network is off throughout. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityTest {
    /**
     * One day in milliseconds, 86,400,000, used to move stored first-launch times back by whole
     * days.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    /**
     * Set by each launch(); tests that pause, resume or destroy must call launch() first in the
     * same test.
     */
    private ActivityController<MahjongParadise> controller;

    @Before
    public void setUp() {
        // Runs before every test, so each launch below sees no active network on the shadow
        // ConnectivityManager.
        Host.network(false);
    }

    @Test
    public void playerNameComesFromTheAccountThenFromThePicker() {
        // The account is added before launch so startup finds it; the toast and the saved
        // PLAYER_NAME keep only the text before the @.
        Host.account("ann@example.com");
        MahjongParadise activity = launch();
        assertEquals("Welcome : ann", ShadowToast.getTextOfLatestToast());
        assertEquals("ann", prefs().getString("PLAYER_NAME", null));

        // Request code 1 with RESULT_OK: of the two picked accounts the first is used, cut at the
        // @, and it replaces both accountName and the saved PLAYER_NAME.
        activity.onActivityResult(1, Activity.RESULT_OK,
                new Intent().putExtra("accounts", new String[] {"bob@example.com", "cy@example.com"}));
        assertEquals("bob", activity.accountName);
        assertEquals("bob", prefs().getString("PLAYER_NAME", null));
    }

    @Test
    public void ratePromptRateNowOpensTheMarketPage() {
        // Seeds the rater's store with six launches and a first launch three days back, so this
        // launch raises the count to 7 and, with the age, brings up the prompt during setup.
        Host.app().getSharedPreferences("apprater", 0).edit().putLong("launch_count", 6)
                .putLong("date_firstlaunch", System.currentTimeMillis() - 3 * DAY).commit();
        MahjongParadise activity = launch();
        // The prompt must be the first dialog shown, so no other dialog may come up earlier during
        // launch.
        Dialog prompt = ShadowDialog.getShownDialogs().get(0);
        assertEquals("Rate " + Host.app().getString(R.string.app_name), shadowOf(prompt).getTitle());
        // Finds the Rate Now button by its text in the dialog's view tree and clicks it, which
        // runs the market listener.
        press(prompt, R.string.rate_now);
        // The URL carries the app's own package name, so RateDialog.packageName must already hold
        // it when the button is pressed.
        assertEquals("market://details?id=" + Host.app().getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());
        // The listener dismisses the prompt after starting the market activity.
        assertFalse(prompt.isShowing());
    }

    @Test
    public void ratePromptWaitsForSevenLaunchesAndThreeDaysUntilNoThanks() {
        // Drives RateDialog directly on the application context, with no activity launched.
        Context context = Host.app();
        // Seven calls raise the count to 7, but the stored first launch is still recent, so no
        // dialog appears.
        for (int i = 0; i < 7; i++) {
            RateDialog.showRateDialog(context);
        }
        assertNull(ShadowDialog.getLatestDialog());
        SharedPreferences rater = context.getSharedPreferences("apprater", 0);
        // Moves only the first-launch time three days back; the launch count stays at 7.
        rater.edit().putLong("date_firstlaunch", rater.getLong("date_firstlaunch", 0) - 3 * DAY).commit();
        // The eighth call meets both the count and the age, so the prompt shows now.
        RateDialog.showRateDialog(context);
        Dialog prompt = ShadowDialog.getLatestDialog();
        press(prompt, R.string.rate_none);
        // After No Thanks this call shows nothing and does not count: one dialog in total,
        // launch_count still 8.
        RateDialog.showRateDialog(context);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(8, rater.getLong("launch_count", 0));
    }

    @Test
    public void houseBannerCyclesItsFramesAndATapOpensTheMarket() {
        MahjongParadise activity = launch();
        // The house banner is the view with id ad_view; its frame counter is private and read by
        // reflection.
        View banner = activity.findViewById(R.id.ad_view);
        assertEquals(0, (int) ReflectionHelpers.getField(banner, "frameIndex"));
        // Nine seconds of main-looper time move the banner from its first frame to its second.
        Host.idle(9000);
        assertEquals(1, (int) ReflectionHelpers.getField(banner, "frameIndex"));
        // A tap at (10, 10) inside the banner starts a market search for the publisher's name.
        Host.tap(banner, 10, 10);
        assertEquals("market://search?q=Example Publisher",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void menusOpenTheMarketShowTheVersionAndQuit() {
        MahjongParadise activity = launch();
        // Each menu item is clicked through the shadow: More starts an ACTION_VIEW, About shows a
        // dialog with the version, Quit finishes the activity.
        shadowOf(activity).clickMenuItem(R.id.MENU_MORE);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(activity).clickMenuItem(R.id.MENU_ABOUT);
        assertTrue(latestMessage().contains("Version : 1.0"));
        shadowOf(activity).clickMenuItem(R.id.MENU_QUIT);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAfterAGameAsksToQuitAndYesFinishesWithoutPenalty() {
        MahjongParadise activity = launch();
        // Showing the game screen and then the welcome screen with true leaves the activity on the
        // welcome screen after a game has been shown.
        activity.showGameScreen();
        activity.showWelcomeScreen(true);
        // Back on that screen brings up the textExitQuery dialog.
        back(activity);
        assertEquals(Host.app().getString(R.string.textExitQuery), latestMessage());
        yes();
        assertTrue(activity.isFinishing());
        // Destroy runs the shutdown path, which could store a penalty; the read returns the passed
        // default 2000, so no lower score was stored.
        controller.destroy();
        assertEquals(2000, activity.loadIntPref(MahjongParadise.KEY_SCORE_2, 2000));
    }

    @Test
    public void leavingARunningGameCostsThePenalty() {
        MahjongParadise activity = launch();
        // Host.startGame taps Start and waits for the dice, the deal and the first turn, so the
        // game is running when Back is pressed.
        Host.startGame(activity);
        back(activity);
        assertEquals(Host.app().getString(R.string.textStillRunning), latestMessage());
        yes();
        // Girl 2 and dress 1 are stored after the quit is confirmed and before destroy, so the
        // assertions below show what destroy takes from them.
        activity.savePrefInt(MahjongParadise.KEY_GIRL, 2);
        activity.savePrefInt(MahjongParadise.KEY_DRESS, 1);
        controller.destroy();
        // The penalty comes from the score, 2000 down to 1800, while girl and dress stay 2 and 1.
        assertEquals(1800, activity.loadIntPref(MahjongParadise.KEY_SCORE_2, 2000));
        assertEquals(2, activity.loadIntPref(MahjongParadise.KEY_GIRL, 0));
        assertEquals(1, activity.loadIntPref(MahjongParadise.KEY_DRESS, 0));
    }

    @Test
    public void pendingPenaltyTakesADressThenAGirl() {
        // With a pending penalty destroy takes a dress first: girl 2 dress 1 gives "2 0"; with no
        // dress left it takes a girl and resets the dress to 3, "1 3"; at 0 and 0 nothing changes.
        assertEquals("2 0", leaveWithPendingPenalty(2, 1));
        assertEquals("1 3", leaveWithPendingPenalty(2, 0));
        assertEquals("0 0", leaveWithPendingPenalty(0, 0));
    }

    @Test
    public void pauseStopsTheTurnTimersAndResumePostsARedraw() {
        MahjongParadise activity = launch();
        activity.showGameScreen();
        MahjongView view = activity.findViewById(R.id.mahjong_view);
        // After pause a timer tick leaves discardTimerTicks at 0; resume then clears paused and
        // posts drawRunnable on the view's handler.
        controller.pause();
        MahjongView.tickTimer(view, 0);
        assertEquals(0, view.discardTimerTicks);
        controller.resume();
        assertFalse(view.paused);
        assertTrue(view.handler.hasCallbacks(view.drawRunnable));
    }

    @Test
    public void adMobBannerIsRequestedHiddenShownAndRewards() {
        MahjongParadise activity = launch();
        activity.showGameScreen();
        AdView banner = activity.findViewById(R.id.adView);
        // Showing the game screen requests one ad load.
        assertEquals(1, banner.loadCount);
        // hideAdIfVisible makes the banner INVISIBLE; updateAd shows it again and requests a
        // second load.
        activity.hideAdIfVisible();
        assertEquals(View.INVISIBLE, banner.getVisibility());
        activity.updateAd();
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(2, banner.loadCount);

        // With rewardOffered set, a click on the banner shows a toast reporting the score raised
        // to 2500.
        activity.rewardOffered = true;
        banner.performClick();
        assertEquals("Your score is increased to 2500", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void adMobLoadErrorStopsRequestsAndAUsedBannerStaysHiddenForFiveUpdates() {
        MahjongParadise activity = launch();
        activity.showGameScreen();
        AdView banner = activity.findViewById(R.id.adView);
        activity.a(new com.google.ads.a("no fill"));
        activity.a();
        // A click on the banner after the two calls above, then four updates keep it GONE and the
        // fifth shows it again.
        banner.performClick();
        for (int i = 0; i < 4; i++) {
            activity.updateAd();
            assertEquals(View.GONE, banner.getVisibility());
        }
        activity.updateAd();
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Still one load: none of the five updates after the calls above requests another ad.
        assertEquals(1, banner.loadCount);
    }

    @Test
    public void adWrappersDriveTheirSdks() {
        // A plain Activity hosts the wrappers, so they are checked apart from MahjongParadise.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mcadmob admob = new mcadmob();
        // The banner is the first child of getmly(), built with the given unit id and loaded once;
        // the bottom rule is set to TRUE on getlp().
        admob.setadmob(activity, "unit", RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_BOTTOM);
        AdView banner = (AdView) admob.getmly().getChildAt(0);
        assertEquals("unit", banner.unitId);
        assertEquals(1, banner.loadCount);
        assertEquals(RelativeLayout.TRUE, admob.getlp().getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);

        // The Airpush counters are static and outlive a test, so the checks compare against this
        // snapshot; the three calls together start push once, the smart wall twice and the dialog
        // once.
        int push = Airpush.pushStarts, wall = Airpush.smartWallStarts, dialog = Airpush.dialogStarts;
        mcairpush airpush = new mcairpush();
        airpush.setairpush(activity);
        airpush.setairairWall(activity);
        airpush.setairdialog(activity);
        assertEquals(push + 1, Airpush.pushStarts);
        assertEquals(wall + 2, Airpush.smartWallStarts);
        assertEquals(dialog + 1, Airpush.dialogStarts);

        // setStarapp hands the activity to AndroidSDKProvider as its init context.
        new mcstarapp().setStarapp(activity);
        assertEquals(activity, AndroidSDKProvider.initContext);
    }

    /** Leaves a freshly started game right after the computer's win; returns "girl dress". */
    private String leaveWithPendingPenalty(int girl, int dress) {
        MahjongParadise activity = launch();
        activity.showGameScreen();
        activity.savePrefInt(MahjongParadise.KEY_GIRL, girl);
        activity.savePrefInt(MahjongParadise.KEY_DRESS, dress);
        // Sets the flag directly instead of playing a hand to a loss; destroy then applies the
        // penalty to the stored girl and dress.
        activity.hasPendingPenalty = true;
        controller.destroy();
        // Defaults of -1 would show a key missing after destroy.
        return activity.loadIntPref(MahjongParadise.KEY_GIRL, -1) + " "
                + activity.loadIntPref(MahjongParadise.KEY_DRESS, -1);
    }

    private MahjongParadise launch() {
        // The controller is kept so the test can later pause, resume or destroy this activity.
        controller = Robolectric.buildActivity(MahjongParadise.class).setup();
        MahjongParadise activity = controller.get();
        // The welcome view appears only after background work and looper runs, which waitFor
        // alternates for up to 20 seconds.
        Host.waitFor(() -> activity.findViewById(R.id.welcome_view) != null, 20000);
        return activity;
    }

    private static void back(MahjongParadise activity) {
        // Calls onKeyDown directly with a down event only; no key-up is needed for the dialog to
        // appear.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private static void yes() {
        // Clicks the latest alert's positive button, then runs 100 ms of the looper so the work it
        // posts takes effect.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(100);
    }

    /** Clicks the rate prompt's button with that text. */
    private static void press(Dialog prompt, int text) {
        ArrayList<View> found = new ArrayList<>();
        // Searches the dialog's whole view tree for views showing the string resource's text;
        // get(0) throws if no view matches.
        prompt.getWindow().getDecorView().findViewsWithText(found, Host.app().getString(text),
                View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private static SharedPreferences prefs() {
        // The activity's preference file, opened in private mode 0; PLAYER_NAME is read from here.
        return Host.app().getSharedPreferences("MAHJONG_PARADISE_PREF", 0);
    }

    private static String latestMessage() {
        // The message of the latest alert dialog, used for the About, exit and still-running
        // texts.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
