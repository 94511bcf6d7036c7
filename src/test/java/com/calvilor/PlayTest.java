/*
 * Robolectric tests that play hands on MahjongView through its own fields and touch handling.
 * deal() launches offline, taps Start and waits for the deal; each test then overwrites hands, the
 * next wall draws or the last discard, and either waits on the view's threads with Host.waitFor,
 * runs the looper with Host.idle, or taps screen points computed from MahjongView's layout
 * constants. Seat 0 is the computer and seat 1 the player; each of 24 slots holds a tile code from
 * 0 to 33 or -1, with a state byte beside it. The helpers count tiles, count slots in a state,
 * press panel buttons and move on to the next hand.
 */
package com.calvilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.media.SoundPool;
import android.view.View;
import com.calvilor_3.R;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** A hand played through the view: the deal, touches, the action panel and the computer's turns. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayTest {
    /** Honours and suit tiles three apart: no pair, no chow, no pong for either seat. */
    static final int[] PLAIN = {0, 1, 2, 3, 4, 5, 6, 7, 10, 13, 16, 19, 22};
    /** Waits on East (tile 0) to pair it: three runs of bamboo and one of characters. */
    static final int[] WINNER = {0, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18};
    /** A computer's hand that neither wins nor feeds the player's hands below. */
    static final int[] FAR = {1, 2, 3, 4, 5, 6, 21, 23, 25, 27, 29, 31, 33};
    /** The computer's hand, sharing no tile with the player's. */
    static final int[] OTHER = {3, 5, 8, 11, 14, 17, 20, 23, 25, 26, 28, 29, 31};

    /**
     * The game view from the launch in deal(), shared by every helper and test in this class.
     */
    MahjongView view;

    @Before
    public void deal() {
        Host.network(false);
        MahjongParadise activity = Host.launch();
        View welcome = activity.findViewById(R.id.welcome_view);
        Rect start = ReflectionHelpers.getField(welcome, "startRect");
        Host.tap(welcome, start.centerX(), start.centerY());
        view = activity.findViewById(R.id.mahjong_view);
        // The dice thread deals; the first turn waits in the view's handler until the looper runs.
        Host.waitFor(() -> view.dealComplete && !view.diceRolling, 20000);
    }

    /**
     * Counts held tiles: any negative code is an empty slot.
     */
    static int count(byte[] tiles) {
        int n = 0;
        for (byte tile : tiles) {
            if (tile >= 0) n++;
        }
        return n;
    }

    /** Gives a seat these 13 tiles. */
    void hand(int seat, int[] tiles) {
        // Fills all 24 slots: the given tiles get state 0 and the rest -1 with state 4, so melds
        // and leftovers from the deal are wiped before sortHand orders the seat.
        for (int slot = 0; slot < 24; slot++) {
            view.handTiles[seat][slot] = (byte) (slot < tiles.length ? tiles[slot] : -1);
            view.tileStates[seat][slot] = (byte) (slot < tiles.length ? 0 : 4);
        }
        view.sortHand(seat);
    }

    /** The next tiles drawn from the front of the wall, the computer's first. */
    void draws(int... tiles) {
        // Writes over the wall from drawIndex on, so these are the next tiles drawn; the tiles
        // they replace are not moved, so the counts of each kind can change.
        for (int i = 0; i < tiles.length; i++) {
            view.wall[view.drawIndex + i] = (byte) tiles[i];
        }
    }

    /** The computer has just discarded this tile and seat 1 is to answer. */
    void discarded(int tile) {
        // Counts the tile as seen and sets discardPending, so the view offers the player the
        // action panel on its next pass; the tests idle 400 ms for it.
        view.lastTile = tile;
        view.tileCounts[tile]++;
        view.lastDiscardSeat = 0;
        view.currentSeat = 1;
        view.discardPending = true;
    }

    /** The player has just discarded this tile and the computer is to answer. */
    void discardedByPlayer(int tile) {
        // Unlike discarded(), this sets no pending flag; the tests idle 1500 ms for the computer's
        // answer.
        view.lastTile = tile;
        view.tileCounts[tile]++;
        view.lastDiscardSeat = 1;
        view.currentSeat = 0;
    }

    void press(int button) {
        // Fails with a message instead of tapping nothing when the panel or that button is hidden,
        // since a hidden button's rectangle is empty.
        assertTrue("panel shown", view.actionPanel.active);
        Rect rect = Host.button(view, button);
        assertFalse("button " + button + " shown", rect.isEmpty());
        Host.tap(view, rect.centerX(), rect.centerY());
    }

    void tapColumn(int column) {
        // Centre of a concealed column: claimOffset shifts the concealed tiles right past any
        // melds, e.g. column 2 with no melds is HAND_X + 2 × 26 + 13 = HAND_X + 65.
        Host.tap(view, MahjongView.HAND_X + view.claimOffset + column * MahjongView.TILE_WIDTH
                + MahjongView.TILE_WIDTH / 2, MahjongView.HAND_TOP + MahjongView.TILE_HEIGHT / 2);
    }

    int slots(int seat, int state) {
        // Counts slots of one seat in one state; the tests use 1 for a chow or pong, 2 for a kong
        // on a discard and 3 for a concealed kong.
        int n = 0;
        for (int slot = 0; slot < 24; slot++) {
            if (view.tileStates[seat][slot] == state) n++;
        }
        return n;
    }

    /** Ends the hand as the wall runs out, then Continue deals the next with the other dealer. */
    void nextHand() {
        // Moves drawIndex to 65, after which the hand ends with no winner; the tap at (10, 10)
        // comes before Continue, and the wait covers the dice and the deal of the next hand.
        view.drawIndex = 65;
        Host.waitFor(() -> view.handFinished, 10000);
        Host.tap(view, 10, 10);
        Rect r = ReflectionHelpers.getField(view, "buttonRect");
        Host.tap(view, r.centerX(), r.centerY());
        Host.waitFor(() -> !view.handFinished && view.awaitingDiscard && !view.diceRolling, 20000);
    }

    /** Taps the centre of a tile as drawn in a hand without melds. */
    void tapDrawnTile(int column) {
        // Same point as tapColumn but without claimOffset, so it only hits the intended tile when
        // the player holds no melds.
        Host.tap(view, MahjongView.HAND_X + column * MahjongView.TILE_WIDTH + MahjongView.TILE_WIDTH / 2,
                MahjongView.HAND_TOP + MahjongView.TILE_HEIGHT / 2);
    }

    @Test
    public void dealBuildsTheWallAndBothHands() {
        // Every one of the 34 kinds appears four times, 136 tiles in all; a -1 left in the wall
        // would throw on the array index.
        int[] kinds = new int[34];
        for (byte tile : view.wall) kinds[tile]++;
        int[] four = new int[34];
        Arrays.fill(four, 4);
        assertTrue(Arrays.equals(four, kinds));
        // Thirteen tiles to each seat from the front gives 26; wallBackIndex is the last of the
        // 136 slots.
        assertEquals(26, view.drawIndex);
        assertEquals(135, view.wallBackIndex);
        assertEquals(13, count(view.handTiles[0]));
        assertEquals(13, count(view.handTiles[1]));
        assertEquals(0, view.currentSeat);
        assertEquals(2, (int) ReflectionHelpers.getField(view, "gameState"));
    }

    @Test
    public void discardByTouchAndTheComputerAnswers() {
        // PLAIN hands give neither seat a claim, so the turns pass with no panel: the computer
        // draws 33 and discards, then the player draws 25 and holds 14.
        hand(0, PLAIN);
        hand(1, PLAIN);
        draws(33, 25);
        Host.waitFor(() -> view.awaitingDiscard && view.currentSeat == 1, 10000);
        assertEquals(14, count(view.handTiles[1]));
        int tile = view.handTiles[1][0];
        int seen = view.tileCounts[tile];

        // Column 0 holds the lowest tile after sorting; the tap discards it, counts it as seen and
        // passes the turn to seat 0.
        tapColumn(0);
        assertEquals(13, count(view.handTiles[1]));
        assertEquals(seen + 1, view.tileCounts[tile]);
        assertEquals(0, view.currentSeat);

        // The computer draws and discards in its turn, ending back at 13 tiles.
        Host.waitFor(() -> view.currentSeat == 1 && view.lastDiscardSeat == 0, 10000);
        assertEquals(13, count(view.handTiles[0]));
    }

    @Test
    public void touchOutsideTheHandChangesNothing() {
        hand(0, PLAIN);
        hand(1, PLAIN);
        draws(33, 25);
        Host.waitFor(() -> view.awaitingDiscard && view.currentSeat == 1, 10000);
        byte[] before = view.handTiles[1].clone();
        // x = 5 and three tile heights above the hand lie outside every column, so the hand, the
        // raised column (-1) and the turn stay as they were.
        Host.tap(view, 5, MahjongView.HAND_TOP - MahjongView.TILE_HEIGHT * 3);
        assertTrue(Arrays.equals(before, view.handTiles[1]));
        assertEquals(-1, view.raisedColumn);
        assertEquals(1, view.currentSeat);
    }

    @Test
    public void pongTakenThroughThePanel() {
        // The pair of 3s meets the discarded 3; button 3 takes the pong, leaving three slots in
        // state 1 and the player to discard.
        hand(1, new int[] {0, 1, 2, 3, 3, 5, 6, 7, 10, 13, 16, 19, 22});
        discarded(3);
        Host.idle(400);
        press(3);
        assertEquals(3, slots(1, 1));
        assertTrue(view.awaitingDiscard);
        // The shadow SoundPool records that the pong sound was played.
        SoundPool pool = ReflectionHelpers.getField(view.soundPlayer, "pool");
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.pong));
    }

    @Test
    public void chowChosenInTheSelector() {
        // Holding 8, 10 and 11, the discarded 9 makes 8-9-10 or 9-10-11, so the selector opens;
        // the first option is 8-9-10, which sorts 8 into slot 0.
        hand(1, new int[] {0, 1, 2, 3, 4, 5, 6, 8, 10, 11, 16, 19, 22});
        discarded(9);
        Host.idle(400);
        press(2);
        assertTrue(view.chowSelector.redrawPending);
        Rect[] options = ReflectionHelpers.getField(view.chowSelector, "hitRects");
        Host.tap(view, options[0].centerX(), options[0].centerY());
        assertEquals(3, slots(1, 1));
        assertEquals(8, view.handTiles[1][0]);
        assertTrue(view.awaitingDiscard);
    }

    @Test
    public void concealedKongDrawsAReplacement() {
        // The computer draws 33, the player draws the fourth 4 and is offered a kong; the
        // replacement 30 is the third front draw, so drawIndex goes from 26 to 29 and the player
        // holds 15 tiles with 4 in state 3.
        hand(0, OTHER);
        hand(1, new int[] {0, 1, 2, 4, 4, 4, 6, 7, 10, 13, 16, 19, 22});
        draws(33, 4, 30);
        Host.waitFor(() -> view.actionPanel.active && view.currentSeat == 1, 10000);
        press(4);
        assertEquals(4, slots(1, 3));
        assertEquals(29, view.drawIndex);
        assertEquals(15, count(view.handTiles[1]));
        assertTrue(Arrays.toString(view.handTiles[1]).contains("30"));
    }

    @Test
    public void selfDrawnWinEndsTheHand() {
        // The computer draws 32, the player draws East to pair the one in WINNER; button 0 ends
        // the hand as winType 1 with gameState back to 0.
        hand(0, FAR);
        hand(1, WINNER);
        draws(32, 0);
        Host.waitFor(() -> view.actionPanel.active && view.currentSeat == 1, 10000);
        press(0);
        assertTrue(view.handFinished);
        assertEquals(1, (int) ReflectionHelpers.getField(view, "winType"));
        assertEquals(0, (int) ReflectionHelpers.getField(view, "gameState"));
    }

    @Test
    public void winOnADiscardEndsTheHand() {
        // The same hand completed by the computer's discarded East ends as winType 2.
        hand(1, WINNER);
        discarded(0);
        Host.idle(400);
        press(0);
        assertTrue(view.handFinished);
        assertEquals(2, (int) ReflectionHelpers.getField(view, "winType"));
    }

    @Test
    public void emptyWallEndsTheHandDrawn() {
        // Only drawIndex changes, so the hand ends with winType 0 and no winner.
        hand(0, FAR);
        view.drawIndex = 65;
        Host.waitFor(() -> view.handFinished, 10000);
        assertEquals(0, (int) ReflectionHelpers.getField(view, "winType"));
        assertEquals(0, (int) ReflectionHelpers.getField(view, "gameState"));
    }

    /**
     * Puts 14 tiles in seat 1 and calls the private checkWinningHand with seat 1, true and false
     * through reflection.
     */
    boolean wins(int... tiles) {
        hand(1, tiles);
        return ReflectionHelpers.callInstanceMethod(view, "checkWinningHand",
                ReflectionHelpers.ClassParameter.from(int.class, 1),
                ReflectionHelpers.ClassParameter.from(boolean.class, true),
                ReflectionHelpers.ClassParameter.from(boolean.class, false));
    }

    @Test
    public void winCheckTakesSetsAndOnePairOrThirteenOrphans() {
        // Cases in order: pair plus four runs; triplet, pair and three runs; no pair; a partition
        // that needs a 14-15-16 run, refused across 15 and 16; 0 to 7, 15, 16, 24, 25 and 33 with
        // a second 33; the same with 32 for the pair, refused.
        assertTrue(wins(0, 0, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18));
        assertTrue(wins(4, 4, 4, 9, 9, 25, 26, 27, 27, 28, 29, 31, 32, 33));
        assertFalse(wins(0, 33, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18));
        assertFalse(wins(0, 0, 14, 15, 16, 10, 11, 12, 13, 14, 15, 17, 18, 19));
        assertTrue(wins(0, 1, 2, 3, 4, 5, 6, 7, 15, 16, 24, 25, 33, 33));
        assertFalse(wins(0, 1, 2, 3, 4, 5, 6, 7, 15, 16, 24, 25, 32, 33));
    }

    @Test
    public void kongCheckNeedsFourOfAKind() {
        // Four 4s allow a kong; three 4s and a 5 do not.
        hand(1, new int[] {4, 4, 4, 4, 6, 7, 10, 13, 16, 19, 22, 25, 28, 31});
        assertTrue(ReflectionHelpers.callInstanceMethod(view, "canDeclareKong",
                ReflectionHelpers.ClassParameter.from(int.class, 1)));
        hand(1, new int[] {4, 4, 4, 5, 6, 7, 10, 13, 16, 19, 22, 25, 28, 31});
        assertFalse(ReflectionHelpers.callInstanceMethod(view, "canDeclareKong",
                ReflectionHelpers.ClassParameter.from(int.class, 1)));
    }

    @Test
    public void noChowAcrossTwoSuits() {
        // The discarded 16 would only run with 14 and 15, which the view refuses across 15 and 16,
        // so the chow button stays hidden.
        hand(1, new int[] {0, 1, 2, 3, 4, 5, 6, 10, 14, 15, 19, 28, 31});
        discarded(16);
        Host.idle(400);
        assertTrue(Host.button(view, 2).isEmpty());
    }

    @Test
    public void handIsHitTestedWithTheBigTileWidth() {
        hand(0, PLAIN);
        hand(1, PLAIN);
        draws(33, 25);
        Host.waitFor(() -> view.awaitingDiscard && view.currentSeat == 1, 10000);
        // A touch two pixels below HAND_TOP at 12 × 26 + 13 = 325 pixels past the concealed start
        // raises column 12, so hit-testing uses the 26-pixel tile width.
        Host.touch(view, android.view.MotionEvent.ACTION_DOWN, MahjongView.HAND_X + view.claimOffset
                + 12 * MahjongView.TILE_WIDTH + MahjongView.TILE_WIDTH / 2, MahjongView.HAND_TOP + 2);
        assertEquals(12, view.raisedColumn);
        assertEquals(26, MahjongView.TILE_WIDTH);
    }

    @Test
    public void idlePlayerDiscardsWhenTheTimeRunsOut() {
        // Setting roundIndex before the draws makes the player's timer run at this opponent's
        // limit.
        view.roundIndex = 4;
        hand(0, PLAIN);
        hand(1, PLAIN);
        draws(33, 25);
        Host.waitFor(() -> view.awaitingDiscard && view.currentSeat == 1, 10000);
        // Opponent 5 allows three seconds, counted by the view's timer on its own thread; then the
        // drawn tile goes.
        Host.waitFor(() -> view.tileCounts[25] == 1, 8000);
        assertEquals(13, count(view.handTiles[1]));
    }

    @Test
    public void winOnAKongsReplacementTileIsScored() {
        hand(0, FAR);
        // The computer draws 32, the player draws the fourth 4 and takes the kong; the replacement
        // East pairs the lone East, so the press ends the hand at once.
        hand(1, new int[] {0, 4, 4, 4, 7, 8, 9, 10, 11, 12, 13, 14, 15});
        draws(32, 4, 0);
        Host.waitFor(() -> view.actionPanel.active && view.currentSeat == 1, 10000);
        press(4);
        assertTrue(view.handFinished);
        // After the tap at (10, 10) the test requires bit 0x4000 in fanFlags[3].
        Host.tap(view, 10, 10);
        int[] fans = ReflectionHelpers.getField(view, "fanFlags");
        assertEquals(0x4000, fans[3] & 0x4000);
    }

    @Test
    public void handDealtByThePlayerOpensThePlayersTurn() {
        hand(0, FAR);
        // Only the computer's hand is set; after the next deal the player is dealer, holds 14
        // tiles and discards first.
        nextHand();
        assertEquals(1, view.dealerSeat);
        assertEquals(14, count(view.handTiles[1]));
        tapDrawnTile(0);
        assertEquals(13, count(view.handTiles[1]));
        assertEquals(0, view.currentSeat);
    }

    @Test
    public void afterAHandWithAMeldATapDiscardsTheTileShown() {
        hand(0, FAR);
        // The first hand has a pong, so claimOffset is set; after nextHand the column reached by
        // tapDrawnTile(2) must discard the tile in slot 2.
        hand(1, new int[] {0, 1, 2, 3, 3, 5, 6, 7, 10, 13, 16, 19, 22});
        discarded(3);
        Host.idle(400);
        press(3);
        tapColumn(0);
        nextHand();
        int tile = view.handTiles[1][2];
        int seen = view.tileCounts[tile];
        tapDrawnTile(2);
        assertEquals(seen + 1, view.tileCounts[tile]);
    }

    @Test
    public void computerDeclaresAnHonourQuadAsAKong() {
        // The computer holds four East and draws 33, then must declare them, putting 4 slots in
        // state 3.
        hand(0, new int[] {0, 0, 0, 0, 7, 10, 13, 16, 19, 22, 25, 28, 31});
        hand(1, new int[] {1, 2, 3, 4, 5, 6, 8, 11, 14, 17, 20, 23, 26});
        // The computer draws 33 and the kong's replacement 32; the player then draws a fifth East,
        // on which a draw loop that left the quad concealed stops, so the test fails, not hangs.
        draws(33, 32, 0);
        Host.waitFor(() -> view.awaitingDiscard && view.currentSeat == 1, 10000);
        assertEquals(4, slots(0, 3));
        // Hand size is bounded, so repeated replacements or draws did not pile up in the
        // computer's hand.
        assertTrue(count(view.handTiles[0]) <= 18);
    }

    @Test
    public void computerDiscardsTheTileItsRunPassForces() {
        // The lone dragon 5 scores 3; the run pass forces 10 from 8 9 9 10 10 10 11, leaving two runs.
        hand(0, new int[] {0, 0, 0, 1, 1, 1, 5, 8, 9, 9, 10, 10, 10});
        hand(1, PLAIN);
        // The computer draws 11, the player 25; the computer's discard is lastTile when the
        // player's turn arrives.
        draws(11, 25);
        Host.waitFor(() -> view.awaitingDiscard && view.currentSeat == 1, 10000);
        assertEquals(10, view.lastTile);
    }

    @Test
    public void releasingOnAnotherTileAfterAMeldDiscardsIt() {
        hand(0, FAR);
        hand(1, new int[] {0, 1, 2, 3, 3, 5, 6, 7, 10, 13, 16, 19, 22});
        discarded(3);
        Host.idle(400);
        // After the pong the concealed tiles are 0, 1, 2, 5, 6, 7, 10, ...; down on column 2 and
        // up on column 6 discards 10, the tile under the release.
        press(3);
        int seen = view.tileCounts[10];
        int y = MahjongView.HAND_TOP + MahjongView.TILE_HEIGHT / 2;
        int x = MahjongView.HAND_X + view.claimOffset + MahjongView.TILE_WIDTH / 2;
        Host.touch(view, android.view.MotionEvent.ACTION_DOWN, x + 2 * MahjongView.TILE_WIDTH, y);
        Host.touch(view, android.view.MotionEvent.ACTION_UP, x + 6 * MahjongView.TILE_WIDTH, y);
        assertEquals(seen + 1, view.tileCounts[10]);
        assertEquals(0, view.currentSeat);
    }

    @Test
    public void computerKongsANineThatKeepsItsSevenEightNineRun() {
        // 7-8-9 and three 9s of bamboo: the discarded 9 makes a kong and leaves the run whole.
        hand(0, new int[] {1, 2, 3, 4, 5, 6, 12, 13, 14, 15, 15, 15, 33});
        // The computer has three 15s and a run to 15; the player's discarded 15 becomes an exposed
        // kong, 4 slots in state 2.
        discardedByPlayer(15);
        Host.idle(1500);
        assertEquals(4, slots(0, 2));
    }

    @Test
    public void computerChowsFromThreeThreesAndAFive() {
        // 3-3-3 and 5 of bamboo take the discarded 4 as 3-4-5, leaving a pair of 3s.
        hand(0, new int[] {1, 2, 3, 4, 5, 6, 9, 9, 9, 11, 21, 25, 29});
        // The discarded 10 with 9 and 11 makes a chow in state 1, sorted to slots 0 to 2 as 9, 10,
        // 11.
        discardedByPlayer(10);
        Host.idle(1500);
        assertEquals("[9, 10, 11]", Arrays.toString(Arrays.copyOf(view.handTiles[0], 3)));
        assertEquals(3, slots(0, 1));
    }

    @Test
    public void computerChowsFromFourThreesAndAFive() {
        // 3-3-3-3 and 5 of bamboo take the discarded 4 as 3-4-5, leaving three 3s.
        hand(0, new int[] {1, 2, 3, 4, 5, 6, 9, 9, 9, 9, 11, 25, 29});
        // As above but with four 9s in hand; the chow still takes 9, 10, 11 and leaves three 9s.
        discardedByPlayer(10);
        Host.idle(1500);
        assertEquals("[9, 10, 11]", Arrays.toString(Arrays.copyOf(view.handTiles[0], 3)));
        assertEquals(3, slots(0, 1));
    }
}
