/*
 * Tests the ranking features of MahjongParadise against a local ScoreServer that each test starts
 * and empties. Each test seeds the board with plain HTTP upload requests, launches the activity,
 * then drives the start-up dialog, the score menu and the welcome screen's rank button. Results
 * are read from saved gold, dialog messages, toasts and the top list's rows. Background uploads
 * and queries are awaited by polling with Host.waitFor, which also runs the main looper.
 */
package com.calvilor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import com.calvilor_3.R;
import java.net.URL;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import scoreserver.ScoreServer;

/** The ranking jobs against the score server stand-in: gold sync, upload, rank, top list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RankingTest {
    /**
     * Replaced in topListTellsEachFailureApart after a stop, so the finally block leaves a running
     * server behind.
     */
    private ScoreServer server;

    @Before
    public void setUp() throws Exception {
        server = ScoreServer.start();
        // Empties the board so scores seeded by an earlier test cannot change ranks here.
        server.clear();
        Host.network(true);
        Host.account("ann@example.com");
    }

    @Test
    public void startUpSyncsGoldAndOffersUpload() throws Exception {
        // Ann's 900 is taken as the saved gold; zed's 1500 puts ann second, so the offer reads 900
        // and rank 2.
        board("ann", 900);
        board("zed", 1500);
        MahjongParadise activity = Host.launch();
        assertEquals(900, activity.loadIntPref(MahjongParadise.KEY_GOLD_COIN, 0));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.rank_msg_0) + 900 + text(R.string.rank_msg_1) + 2
                + text(R.string.rank_msg_2), shadowOf(offer).getMessage().toString());
    }

    @Test
    public void menuScoreToastsUploadsThenShowsRank() throws Exception {
        board("zed", 1500);
        MahjongParadise activity = Host.launch();
        // Dismisses the start-up upload offer so the menu's own dialogs become the latest ones.
        press(AlertDialog.BUTTON_NEGATIVE);
        shadowOf(activity).clickMenuItem(R.id.MENU_SCORE);
        // Ann is not on the board yet, so gold stays 0 and the menu only toasts.
        assertEquals(text(R.string.no_score), ShadowToast.getTextOfLatestToast());

        activity.savePrefInt(MahjongParadise.KEY_GOLD_COIN, 700);
        shadowOf(activity).clickMenuItem(R.id.MENU_SCORE);
        synchronized (server) {
            // While the server is busy, Yes returns at once: the upload waits off the UI thread.
            press(AlertDialog.BUTTON_POSITIVE);
        }
        toast(R.string.err_upload_success);

        shadowOf(activity).clickMenuItem(R.id.MENU_SCORE);
        // After the upload, 700 still ranks below zed's 1500, so rank 2; the message now ends with
        // rank_msg_3 instead of rank_msg_2.
        assertEquals(text(R.string.rank_msg_0) + 700 + text(R.string.rank_msg_1) + 2
                + text(R.string.rank_msg_3), latestMessage());
        assertEquals(700, new RankClient(activity).queryScore("ann"));

        // A name with a space and an ampersand reaches the server whole.
        RankClient client = new RankClient(activity);
        // An upload returns 1 when the server accepts it.
        assertEquals(1, client.uploadScore("ann lee&co", 300));
        assertEquals(300, client.queryScore("ann lee&co"));
        assertEquals(700, client.queryScore("ann"));
    }

    @Test
    public void rankButtonListsTheBoardInScoreOrder() throws Exception {
        board("bob", 300);
        board("zed", 1500);
        board("cat", 800);
        TopRankActivity top = topRank(rankButton(Host.launch()));
        assertEquals("Top 200", top.getTitle().toString());
        // Three seeded names give three rows; they are checked highest score first, numbered from
        // 1.
        assertEquals(3, top.getListAdapter().getCount());
        String[] rows = {"1 zed 1500", "2 cat 800", "3 bob 300"};
        for (int i = 0; i < rows.length; i++) {
            View row = top.getListAdapter().getView(i, null, top.getListView());
            assertEquals(rows[i], cell(row, R.id.textView2) + " " + cell(row, R.id.textView4) + " "
                    + cell(row, R.id.textView6));
        }
    }

    @Test
    public void topListTellsEachFailureApart() throws Exception {
        Intent intent = rankButton(Host.launch());
        assertEquals(text(R.string.err_empty_rank), emptyText(topRank(intent)));
        // The copy carries a Top number of 0 while the original intent keeps its extras for the
        // later cases.
        assertEquals(text(R.string.err_server_result_fail),
                emptyText(topRank(new Intent(intent).putExtra("Top number", 0))));
        // With the server stopped the request times out; with the network off it fails before any
        // request.
        server.stop();
        try {
            assertEquals(text(R.string.err_time_out), emptyText(topRank(intent)));
        } finally {
            server = ScoreServer.start();
        }
        Host.network(false);
        assertEquals(text(R.string.err_connection_fail), emptyText(topRank(intent)));
    }

    @Test
    public void lostConnectionShowsItsMessageInEachScoreStep() throws Exception {
        Host.network(false);
        MahjongParadise activity = Host.launch();
        String fail = text(R.string.err_connection_fail);
        assertEquals(fail, latestMessage());

        Host.network(true);
        activity.savePrefInt(MahjongParadise.KEY_GOLD_COIN, 700);
        shadowOf(activity).clickMenuItem(R.id.MENU_SCORE);
        Host.network(false);
        // The network drops after the dialog opens, so the upload itself fails and toasts the
        // error.
        press(AlertDialog.BUTTON_POSITIVE);
        toast(R.string.err_connection_fail);

        shadowOf(activity).clickMenuItem(R.id.MENU_SCORE);
        // The next menu press still shows the submit_already title, with the connection failure as
        // its message.
        assertEquals(text(R.string.submit_already),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(fail, latestMessage());
    }

    /** Puts a name and score on the board as the game's upload request does. */
    private static void board(String name, int score) throws Exception {
        // Name and score are appended unencoded, so only names without reserved URL characters are
        // seeded this way.
        new URL("http://127.0.0.1/TopRank/uploadScore.asp?name=" + name + "&score=" + score
                + "&package=" + Host.app().getPackageName()).openStream().close();
    }

    private static Intent rankButton(MahjongParadise activity) {
        View welcome = activity.findViewById(R.id.welcome_view);
        android.graphics.Rect rank = ReflectionHelpers.getField(welcome, "rankRect");
        Host.tap(welcome, rank.centerX(), rank.centerY());
        // Robolectric records the started intent without launching it, so topRank builds the
        // activity from it.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static TopRankActivity topRank(Intent intent) {
        TopRankActivity top = Robolectric.buildActivity(TopRankActivity.class, intent).setup().get();
        // The list layout becomes visible on failures too, which lets emptyText read the error
        // message afterwards.
        Host.waitFor(() -> top.listLayout.getVisibility() == View.VISIBLE, 20000);
        return top;
    }

    private static String emptyText(TopRankActivity top) {
        return cell(top.findViewById(android.R.id.content), R.id.empty);
    }

    private static String cell(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String text(int id) {
        return Host.app().getString(id);
    }

    private static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Waits for the toast that an upload posts back to the UI thread. */
    private static void toast(int id) {
        // Polls because the toast is posted from a background thread some time after the button
        // press.
        Host.waitFor(() -> text(id).equals(ShadowToast.getTextOfLatestToast()), 20000);
    }

    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Runs the looper briefly so work posted by the click handler takes effect before the next
        // assertion.
        Host.idle(100);
    }
}
