package com.calvilor;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import com.calvilor_3.R;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** The host's part: the network, the account, the main looper, touches and pictures. */
final class Host {
    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static void network(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED) : null);
    }

    static void account(String name) {
        shadowOf(AccountManager.get(app())).addAccount(new Account(name, "com.google"));
    }

    /** Runs the main looper for ms of its clock. */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets background threads and the main looper run until the condition holds. */
    static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle(20);
        }
    }

    /** Creates the activity and waits for the welcome screen. */
    static MahjongParadise launch() {
        MahjongParadise activity = Robolectric.buildActivity(MahjongParadise.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.welcome_view) != null, 20000);
        return activity;
    }

    static void touch(View view, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static void tap(View view, int x, int y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    /** The rectangle of an action panel button (0 hu, 1 draw, 2 eat, 3 pong, 4 gong, 5 pass); empty when hidden. */
    static android.graphics.Rect button(MahjongView view, int button) {
        android.graphics.Rect[] rects = ReflectionHelpers.getField(view.actionPanel, "tileRects");
        return rects[button];
    }

    /** Presses Start on the welcome screen, then waits for the dice, the deal and the first turn. */
    static MahjongView startGame(MahjongParadise activity) {
        View welcome = activity.findViewById(R.id.welcome_view);
        android.graphics.Rect start = ReflectionHelpers.getField(welcome, "startRect");
        tap(welcome, start.centerX(), start.centerY());
        MahjongView view = activity.findViewById(R.id.mahjong_view);
        waitFor(() -> view.dealComplete && !view.diceRolling, 20000);
        idle(1000);
        return view;
    }

    static File picture(Bitmap bitmap, String name) throws IOException {
        File file = new File("target", name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The view as drawn by its own draw method on a bitmap of its size. */
    static Bitmap draw(View view, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
