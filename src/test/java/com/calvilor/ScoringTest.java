package com.calvilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import com.calvilor_3.R;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * Scoring, the result screens and the opponent ladder, driven as the game drives them: the deal
 * from the Start button, a hand laid into the view's arrays, the hu button on the action panel or
 * the computer's own turn, then taps on the board, continue and OK.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScoringTest {
    private static final int[] NONE = {};
    private static final int WEST = 2;
    /** A hand without a special pattern: West pung melded, 2-3-4 bamboo, 4-4 and 5-6-7 characters, 6-6 dots. */
    private static final int[] CHICKEN = {8, 9, 10, 19, 19, 20, 21, 22, 30, 30};

    private MahjongParadise activity;
    private MahjongView view;

    private void start() {
        activity = Host.launch();
        view = Host.startGame(activity);
    }

    /** Lays out a seat: melded sets first in meldState, then the concealed tiles, then empty slots. */
    private void seat(int seat, int[] melded, int meldState, int... concealed) {
        int slot = 0;
        for (int tile : melded) {
            view.handTiles[seat][slot] = (byte) tile;
            view.tileStates[seat][slot++] = (byte) meldState;
        }
        for (int tile : concealed) {
            view.handTiles[seat][slot] = (byte) tile;
            view.tileStates[seat][slot++] = 0;
        }
        for (; slot < 24; slot++) {
            view.handTiles[seat][slot] = -1;
            view.tileStates[seat][slot] = 4;
        }
        view.handSize = concealed.length;
        view.claimed = meldState == 1 || meldState == 2;
        // mid-hand: no first-turn fans, no tile seen four times
        view.drawIndex = 40;
        Arrays.fill(view.tileCounts, 0);
        view.handFinished = false;
        view.humanTurn = false;
        view.stopTimer(0);
        view.actionPanel.setActive(false);
    }

    /** The human wins with tile: drawn from the wall, or on the computer's discard; hu, then a tap scores it. */
    private void humanWins(int tile, boolean selfDrawn) {
        view.currentSeat = 1;
        if (selfDrawn) {
            view.wall[view.drawIndex] = (byte) tile;
            view.advanceTurn();
        } else {
            view.gameState = 2;
            view.lastTile = tile;
            view.lastDiscardSeat = 0;
            view.runComputerTurn();
        }
        Rect hu = ((Rect[]) ReflectionHelpers.getField(view.actionPanel, "tileRects"))[0];
        Host.tap(view, hu.centerX(), hu.centerY());
        Host.tap(view, 1, 1);
    }

    /** The computer wins on the human's discard of tile in its own turn; a tap scores it. */
    private void computerWins(int tile) {
        view.gameState = 2;
        view.currentSeat = 0;
        view.lastTile = tile;
        view.lastDiscardSeat = 1;
        view.runComputerTurn();
        Host.tap(view, 1, 1);
    }

    /** The winner takes, with the chicken hand, the other seat's 6 of dots. */
    private void chickenWonBy(int winner) {
        seat(winner, new int[] {WEST, WEST, WEST}, 1, CHICKEN);
        if (winner == 1) {
            humanWins(30, false);
        } else {
            computerWins(30);
        }
    }

    /** Puts the ladder at an opponent (round) and a dealer streak. */
    private void ladder(int round, int streak) {
        view.roundIndex = round;
        ReflectionHelpers.setField(view, "dealerCounter", streak);
    }

    private int[] flags() {
        return ReflectionHelpers.getField(view, "fanFlags");
    }

    private int fans() {
        return ReflectionHelpers.getField(view, "handFans");
    }

    private int[] points() {
        return ReflectionHelpers.getField(view, "pointsLeft");
    }

    /** The seats' points in the view and as saved. */
    private void assertPoints(int computer, int human) {
        assertEquals("[" + computer + ", " + human + "]", Arrays.toString(points()));
        assertEquals(computer, pref(MahjongParadise.KEY_SCORE_1));
        assertEquals(human, pref(MahjongParadise.KEY_SCORE_2));
    }

    private void tapContinue() {
        Rect r = ReflectionHelpers.getField(view, "buttonRect");
        Host.tap(view, r.centerX(), r.centerY());
    }

    private void tapOk() {
        Rect r = ReflectionHelpers.getField(view, "okButtonRect");
        Host.tap(view, r.centerX(), r.centerY());
    }

    /** OK on the last message: waits for the next deal. */
    private void nextHand() {
        tapOk();
        Host.waitFor(() -> !view.handFinished && !view.diceRolling, 20000);
        Host.idle(1000);
    }

    private int pref(int key) {
        return activity.loadIntPref(key, -1);
    }

    /** The view as drawn shows image, centred as the result screens centre it. */
    private void assertShows(String what, Bitmap image) {
        Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.onDraw(new Canvas(shown));
        int left = (MahjongParadise.screenWidth - image.getWidth()) / 2;
        int top = (MahjongParadise.screenHeight - image.getHeight()) / 2;
        for (int[] p : new int[][] {{image.getWidth() / 8, image.getHeight() / 2}, {image.getWidth() * 7 / 8, image.getHeight() / 3}}) {
            int a = shown.getPixel(left + p[0], top + p[1]);
            int b = image.getPixel(p[0], p[1]);
            assertTrue(what + " shown", Math.abs(Color.red(a) - Color.red(b)) < 12
                    && Math.abs(Color.green(a) - Color.green(b)) < 12 && Math.abs(Color.blue(a) - Color.blue(b)) < 12);
        }
    }

    @Test
    public void wonAndLostHandsShowTheBoardMoveThePointsBothWaysAndSaveThem() {
        start();
        chickenWonBy(1);
        // Chicken Hand (scoreTable[49] = 8) and Dealer (scoreTable[83] = 1): 100 + 9 * 50 moves 550
        assertEquals("[0, 0, 0, 8192, 0, 2048]", Arrays.toString(flags()));
        assertEquals(9, fans());
        assertShows("score board", activity.scoreBoard);
        assertPoints(1450, 2550);
        assertEquals(1, pref(MahjongParadise.KEY_DRESS));
        tapContinue();
        assertShows("won message", activity.wonMessage);
        nextHand();

        chickenWonBy(0);
        assertEquals(9, fans());
        assertShows("score board", activity.scoreBoard);
        assertPoints(2000, 2000);
        assertEquals(0, pref(MahjongParadise.KEY_DRESS));
        tapContinue();
        assertShows("lost message", activity.lostMessage);
    }

    @Test
    public void knownHandsScoreTheFansOfTheTable() {
        start();
        seat(1, new int[] {WEST, WEST, WEST, 9, 9, 9, 22, 22, 22}, 1, 19, 19, 30, 30);
        humanWins(30, false);
        // All Pungs (51: 8) and Dealer (83: 1)
        assertEquals("[0, 0, 0, 2048, 0, 2048]", Arrays.toString(flags()));
        assertEquals(9, fans());

        seat(1, new int[] {8, 9, 10}, 1, 7, 7, 7, 11, 11, 11, 13, 14, 15, 12);
        humanWins(12, false);
        // Pure One Suit (30: 24), Terminal Pung (73: 1), 2 Hidden Pungs (70: 2), Dealer (83: 1)
        assertEquals("[0, 1, 0, 0, 288, 2048]", Arrays.toString(flags()));
        assertEquals(28, fans());

        seat(1, NONE, 0, WEST, WEST, WEST, 8, 9, 10, 19, 19, 20, 21, 22, 30, 30);
        humanWins(30, true);
        // Hidden Self Drawn (58: 6), Hidden Hand (61: 2), 2 Hidden Pungs (70: 2), Self Drawn (82: 1), Dealer (83: 1)
        assertEquals("[0, 0, 0, 18, 256, 6144]", Arrays.toString(flags()));
        assertEquals(12, fans());
    }

    @Test
    public void theStreakRollsTheLadderForwardAndBack() {
        start();
        ladder(1, 3);
        chickenWonBy(1);
        // a fourth win beats the opponent: the next one, streak 0
        assertEquals(2, pref(MahjongParadise.KEY_GIRL));
        assertEquals(0, pref(MahjongParadise.KEY_DRESS));
        tapContinue();
        nextHand();
        Bitmap[] shown = ReflectionHelpers.getField(view, "girlBitmaps");
        assertTrue("next opponent", shown[0].sameAs(BitmapFactory.decodeResource(activity.getResources(), R.drawable.girl_2_0_0)));

        chickenWonBy(0);
        // a loss at streak 0 goes back a round to streak 3
        assertEquals(1, pref(MahjongParadise.KEY_GIRL));
        assertEquals(3, pref(MahjongParadise.KEY_DRESS));
        tapContinue();
        nextHand();

        ladder(0, 0);
        chickenWonBy(0);
        // nothing below the first opponent at streak 0
        assertEquals(0, pref(MahjongParadise.KEY_GIRL));
        assertEquals(0, pref(MahjongParadise.KEY_DRESS));
    }

    @Test
    public void lowPointsOfferTheBannerRewardThenSupportIsAskedOnce() {
        start();
        points()[1] = 1200;
        ladder(0, 1);
        view.supportPromptCounter = 2;
        chickenWonBy(0);
        tapContinue();
        assertShows("lost message", activity.lostMessage);
        tapOk();
        assertShows("earn chip message", activity.earnChipMessage);
        assertTrue("reward on offer", activity.rewardOffered);
        activity.b();
        assertEquals(650 + 500, points()[1]);
        tapOk();
        assertShows("support message", activity.supportMessage);
        // OK leaves the support prompt for the next deal, and the reward is off offer
        nextHand();
        assertFalse(activity.rewardOffered);
    }

    @Test
    public void gameOverResetsTheLadderAndFinishes() {
        start();
        points()[1] = 300;
        ladder(2, 1);
        chickenWonBy(0);
        assertEquals(-250, pref(MahjongParadise.KEY_SCORE_2));
        tapContinue();
        assertShows("game over message", activity.gameOverMessage);
        tapOk();
        assertTrue(activity.isFinishing());
        // Leaving after the game is over costs no penalty.
        activity.onDestroy();
        assertEquals(2000, pref(MahjongParadise.KEY_SCORE_1));
        assertEquals(2000, pref(MahjongParadise.KEY_SCORE_2));
        assertEquals(0, pref(MahjongParadise.KEY_GIRL));
        assertEquals(0, pref(MahjongParadise.KEY_DRESS));
    }

    @Test
    public void beatingTheFifthOpponentCreditsTheGoldOnce() {
        start();
        ladder(4, 3);
        chickenWonBy(1);
        tapContinue();
        assertShows("won message", activity.wonMessage);
        tapOk();
        assertShows("champion message", activity.championMessage);
        // 2550 points: 2550 / 1000 + 1 coins
        assertEquals(3, pref(MahjongParadise.KEY_GOLD_COIN));
        tapOk();
        assertEquals(3, pref(MahjongParadise.KEY_GOLD_COIN));
        assertEquals(0, pref(MahjongParadise.KEY_GIRL));
        assertEquals(2000, pref(MahjongParadise.KEY_SCORE_2));
        assertTrue("welcome screen", activity.findViewById(R.id.welcome_view) != null);
    }

    @Test
    public void aPayingDealersStreakIsPaidAsTheBoardShowsIt() {
        start();
        // the computer, dealing, has won three hands running
        view.dealerRepeats = 3;
        chickenWonBy(1);
        // Chicken Hand 8, Dealer 1 + (3 - 1): 100 + 11 * 50 moves 650
        assertEquals(11, fans());
        assertPoints(1350, 2650);
    }

    @Test
    public void runsOfPungsAndPairsStayInOneSuit() {
        start();
        seat(1, NONE, 0, 14, 14, 14, 15, 15, 15, 16, 16, 16, 20, 21, 22, 30);
        humanWins(30, false);
        // 8-8-8 and 9-9-9 bamboo with 1-1-1 characters: no 3 Shifted Pungs (25)
        assertEquals(0, flags()[1] & 0x20);

        seat(1, NONE, 0, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13, 14, 14, 15);
        humanWins(15, false);
        // pairs of 3 to 9 bamboo: 7 Shifted Pairs (10)
        assertEquals(0x20, flags()[0] & 0x20);

        seat(1, NONE, 0, 13, 13, 14, 14, 15, 15, 16, 16, 17, 17, 18, 18, 19);
        humanWins(19, false);
        // pairs of 7 to 9 bamboo and 1 to 4 characters: Seven Pairs only
        assertEquals(0, flags()[0]);
        assertEquals(8, flags()[5] & 8);
    }

    @Test
    public void fansAreFoundInEverySuitAndWithHonourPairs() {
        start();
        seat(1, new int[] {WEST, WEST, WEST}, 1, 20, 20, 20, 29, 29, 29, 8, 9, 10, 32);
        humanWins(32, false);
        // 5-5-5 characters and 5-5-5 dots: Double Pung (69)
        assertEquals(0x200, flags()[4] & 0x200);

        seat(1, new int[] {8, 9, 10}, 1, 20, 20, 20, 29, 29, 29, 11, 12, 13, 32);
        humanWins(32, false);
        // the same two pungs as the hand's only pungs: Double Pung too
        assertEquals(0x200, flags()[4] & 0x200);

        seat(1, new int[] {15, 15, 15, 15}, 3, 14, 14, 14, 13, 13, 13, 12, 12, 12, 11);
        humanWins(11, false);
        // bamboo only, with a hidden kong of nines: 36 + 24 + 21 + 18 + 10 = 109, Suit Sum 100+ (14)
        assertEquals(2, flags()[0] & 2);

        seat(1, NONE, 0, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 5);
        humanWins(5, false);
        // six bamboo pairs and a dragon pair: Seven Pairs
        assertEquals(8, flags()[5] & 8);
    }

    @Test
    public void allTerminalsKeepsThreeHiddenPungs() {
        start();
        seat(1, new int[] {7, 7, 7}, 1, 15, 15, 15, 16, 16, 16, 24, 24, 24, 25);
        humanWins(25, false);
        // All Terminals (15: 64), 3 Hidden Pungs (35: 16), Single Wait (76: 1), Dealer (83: 1)
        assertEquals("[0, 32768, 2048, 0, 4, 2048]", Arrays.toString(flags()));
        assertEquals(82, fans());
    }

    @Test
    public void aPairTakenBeforeTwoPungsOrTwoRunsIsRecordedAsThatPair() {
        start();
        seat(1, NONE, 0, 13, 13, 14, 14, 14, 15, 15, 15, 22, 23, 24, 31, 32);
        humanWins(33, false);
        // a pair of 7s, 8-8-8 and 9-9-9 bamboo, two 7-8-9 runs: all sets of ranks 7 to 9 (word 1 bit 8)
        assertEquals(8, flags()[1] & 8);

        seat(1, NONE, 0, 10, 10, 10, 10, 11, 11, 12, 12, 19, 20, 21, 28, 29);
        humanWins(30, false);
        // four 4s, two 5s, two 6s of bamboo: a pair of 4s, ended by -1, and two 4-5-6 runs
        byte[][] melds = ReflectionHelpers.getField(view, "meldTiles");
        assertEquals("[10, 10, -1, -1]", Arrays.toString(melds[0]));
    }
}
