package com.calvilor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import com.calvilor_3.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import scoreserver.ScoreServer;

/**
 * Starts the app in its host, Robolectric: mvn test -Dtest=Start. Saves pictures of the welcome
 * screen and of the game view after the deal under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        ScoreServer.start();
        Host.network(true);
        Host.account("player@example.com");
        MahjongParadise activity = Host.launch();
        View welcome = activity.findViewById(R.id.welcome_view).getRootView();
        System.out.println("Welcome screen: " + Host.picture(
                Host.draw(welcome, welcome.getWidth(), welcome.getHeight()), "welcome.png").getAbsolutePath());
        MahjongView view = Host.startGame(activity);
        Bitmap game = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.onDraw(new Canvas(game));
        System.out.println("Game view: " + Host.picture(game, "game.png").getAbsolutePath());

        // Plays the hand by touch: hu when offered, else draw or pass; the drawn tile is discarded.
        long end = System.currentTimeMillis() + 300000;
        while (!view.handFinished && System.currentTimeMillis() < end) {
            if (view.actionPanel.active) {
                int button = !Host.button(view, 0).isEmpty() ? 0 : !Host.button(view, 1).isEmpty() ? 1 : 5;
                Host.tap(view, Host.button(view, button).centerX(), Host.button(view, button).centerY());
            } else if (view.awaitingDiscard && view.currentSeat == 1) {
                int last = view.handSize - 1;
                Host.tap(view, MahjongView.HAND_X + view.claimOffset + last * MahjongView.TILE_WIDTH
                        + MahjongView.TILE_WIDTH * 3 / 4, MahjongView.HAND_TOP + MahjongView.TILE_HEIGHT / 2);
            }
            Host.idle(100);
        }
        Host.tap(view, 10, 10);
        view.onDraw(new Canvas(game));
        System.out.println("Hand over: " + Host.picture(game, "result.png").getAbsolutePath());
    }
}
