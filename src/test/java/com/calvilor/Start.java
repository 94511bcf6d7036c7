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
    }
}
