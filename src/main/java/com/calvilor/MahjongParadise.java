/*
 * Runs a mahjong game screen flow. It decodes and scales all artwork once, then swaps between a
 * welcome layout and a game layout, and the views on those layouts read the public bitmap fields
 * through the activity passed to setGame. Scores, girl and dress choice, gold, play count, player
 * name and the submitted flag are kept as strings in one private SharedPreferences file, with KEY_
 * constants indexing PREF_KEYS. Banner ad state lives in counters shared by updateAd,
 * hideAdIfVisible and the a() and b() callbacks. onDestroy charges a penalty while gameRunning is
 * set and then ends the process, so no field outlives one session.
 */
package com.calvilor;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.ads.AdView;
import com.calvilor_3.R;

public class MahjongParadise extends Activity implements com.google.ads.b {

    /**
     * Taken from the display metrics in onCreate before any bitmap is decoded; fitToScreen crops
     * and stretches full-screen images to exactly this size.
     */
    public static int screenWidth;
    public static int screenHeight;

    /** Private load the action bitmaps from system */
    public Bitmap[] downButtons;
    /**
     * Indexed the same way as downButtons by the resource each slot is loaded from: 0 hu, 1 draw,
     * 2 eat, 3 pong, 4 gong, 5 pass.
     */
    public Bitmap[] upButtons;
    public Bitmap   selectMajongImage;
    /** Private load the win/lost message bitmaps from system */
    public Bitmap   wonMessage;
    public Bitmap   lostMessage;
    public Bitmap   supportMessage;
    public Bitmap   gameOverMessage;
    public Bitmap   championMessage;
    public Bitmap   earnChipMessage;
    public Bitmap   okButton;

    public Bitmap   majongBig;
    public Bitmap   majongSmall;
    public Bitmap   pickerImage;
    public Bitmap   dashImage;
    public Bitmap   endImage;
    /** Private load the dice images from system */
    public Bitmap   diceImages[];
    /** Private load the digit images from system */
    public Bitmap   digitImages[];
    /** Private load the action images from system */
    public Bitmap   actionImages[];
    /** Private load the game start messages & buttons from system */
    public Bitmap   welcomeBitmap;
    public Bitmap   startUpButton;
    public Bitmap   startDownButton;
    public Bitmap   billboardUp;
    public Bitmap   billboardDown;
    public Bitmap   girlImages[];
    /** Private load the resources from system */
    public Bitmap   backgroundBitmap;
    /**
     * A mutable RGB_565 copy of the composed and fitted background, taken in loadBitmaps after any
     * fitting, so it can be drawn on while backgroundBitmap stays unchanged.
     */
    public Bitmap   backgroundCopy;
    public Bitmap   tableBitmap;
    public Bitmap   scoreBoard;
    public Bitmap   poolBorder;
    public Bitmap   continueUp;

    /** Player name derived from the account */
    public String   accountName;

    /** Application constants */
    private static String BUNDLE_KEY_VIEW = "mahjong-view";

    /** Settings keys */
    public static int KEY_SCORE_1        = 0;
    public static int KEY_SCORE_2        = 1;
    public static int KEY_SCORE_3        = 2;
    public static int KEY_SCORE_4        = 3;
    public static int KEY_GIRL           = 4;
    public static int KEY_DRESS          = 5;
    public static int KEY_GOLD_COIN      = 6; 
    public static int KEY_PLAY_COUNT     = 7;
    public static int KEY_PLAYER_NAME    = 8;
    public static int KEY_SCORE_SUBMITTED = 9;

    /**
     * Positions must match the KEY_ constants, since each constant is used as an index here, and
     * each string is the stored key name. Changing a spelling, such as the one at index 9, means
     * values saved under the old name are no longer found.
     */
    public static final String[] PREF_KEYS = {
        "SCORE_1", "SCORE_2", "SCORE_3", "SCORE_4", "GIRL", "DRESS",
        "GOLD_COIN", "PLAY_COUNT", "PLAYER_NAME", "SCORE_SUBMITED"};

    /** Views for game screen */
    private WelcomeView         welcomeView;
    private MahjongView         mahjongView;
    private MyAdView            welcomeAdView;

    /**
     * Cleared once the rank addresses have been rewritten and gold has been queried, so only the
     * first welcome screen in a process makes that query.
     */
    boolean                     needsKeyRefresh = true;
    /**
     * Passed as the upload flag by startupTask and rankDoneTask. showWelcomeScreen clears it when
     * it offers the upload, so later welcome screens shown by those tasks skip the offer.
     */
    boolean                     autoSubmit = true;

    /**
     * Set by showGameScreen and cleared by showWelcomeScreen and at game over, so it holds while
     * a game is up. onDestroy charges the quit penalty and Back warns while it is set.
     */
    boolean gameRunning = false;

    private static final String MARKET_APP_URL =
        "market://search?q=Example Publisher";

    final int defaultMode = 1;
    /**
     * Set by fitToScreen to the smaller of screen size divided by image size on each axis, and
     * read by scaleBitmap and scaleToTile. It stays 1.0 when no full-screen image needed fitting.
     */
    public double scale = 1.0;
    /**
     * Set when either the welcome image or the composed background did not already match the
     * screen, and it gates every later scaling pass, including the one in loadGirlImages.
     */
    public boolean needsScaling = false;
    /**
     * Makes updateAd show the banner even after b() hid it, and makes b() add bonus points through
     * the game view.
     */
    public boolean rewardOffered = false;
    /**
     * When set, the quit penalty in onDestroy also steps the saved girl and dress back by one.
     */
    public boolean hasPendingPenalty = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen size must be known before loadBitmaps runs, since every fit and scale factor
        // is derived from it.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        // Window features have to be requested before setContentView, which is why this comes
        // ahead of the loading layout.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE); 

        // Makes the hardware volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        /** Check previous player name */
        SharedPreferences pref =
            getSharedPreferences("MAHJONG_PARADISE_PREF", MODE_PRIVATE);
        // A non-empty saved name is reused, and an empty one means the account lookup below runs
        // again on this start.
        String value = pref.getString(PREF_KEYS[KEY_PLAYER_NAME], "");
        if(!value.equals(""))
            accountName = new String(value);
        else
            accountName = new String("");
        /** Check for account of Android device. */
        if(accountName.equals("") && Integer.valueOf(Build.VERSION.SDK).intValue() >= 5) {
            String temp_name = "";

            AccountManager manager =
                AccountManager.get(new ContextHolder(this).context);
            Account[] accounts =
                manager.getAccountsByType("com.google");
            /** ensure we have at least 1 account */
            if(accounts != null && accounts.length > 0) {
                // Only the first Google account is used, trimmed to the text before '@':
                // "abc@host" gives "abc". If '@' is missing or comes first, the whole name is
                // kept. With no accounts an empty name is saved, which makes the next start try
                // again.
                Account account = accounts[0];
                int i = account.name.indexOf('@');
                if(i > 0) {
                    temp_name = account.name.substring(0, i);
                }
                else {
                    temp_name = account.name;
                }
            }
            accountName = temp_name;
            savePref(KEY_PLAYER_NAME, accountName);
        }

        // The greeting is shown only when some name was found or saved.
        if(accountName.length() > 0)
            Toast.makeText(this, "Welcome : " + accountName,
                    Toast.LENGTH_SHORT).show();

        // The loading layout is shown first, on a first start and on a start from saved state alike.
        // Posting the startup work lets this callback return and the layout draw before the slow
        // bitmap decoding starts.
        setContentView(R.layout.loading);
        handler.post(new RankingStartTask(this));
    }

    /**
     * Order matters because scale is overwritten by each fitToScreen call. The start and billboard
     * buttons are scaled with the factor from the welcome image, and everything scaled later uses
     * the factor from the composed background. Each scale call recycles its input, so no bitmap
     * may be scaled twice.
     */
    public final void loadBitmaps() {
        // Loads the welcome screen
        welcomeBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.welcome);
        // Fitting is needed only if either dimension differs, and fitting also sets scale for the
        // buttons scaled just below.
        if(welcomeBitmap.getWidth() != screenWidth ||
           welcomeBitmap.getHeight() != screenHeight) {
            welcomeBitmap = fitToScreen(welcomeBitmap);
            needsScaling = true;
        }

        // Loads the start buttons
        startUpButton = BitmapFactory.decodeResource(getResources(),
                R.drawable.start_up);
        startDownButton = BitmapFactory.decodeResource(getResources(),
                R.drawable.start_down);
        billboardUp = BitmapFactory.decodeResource(getResources(),
                R.drawable.billboard_up);;
        billboardDown = BitmapFactory.decodeResource(getResources(),
                R.drawable.billboard_down);;
        if(needsScaling) {
            startUpButton = scaleBitmap(startUpButton);
            startDownButton = scaleBitmap(startDownButton);
            billboardUp = scaleBitmap(billboardUp);
            billboardDown = scaleBitmap(billboardDown);
        }

        //Loads the background table
        backgroundBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.background);
        tableBitmap  = BitmapFactory.decodeResource(getResources(),
                R.drawable.table);

        // The table is drawn flush with the bottom of the background, at top = background height
        // minus table height. For example, a 800-pixel background and a 300-pixel table put the
        // table at y = 500.
        Bitmap newscreen = Bitmap.createBitmap(backgroundBitmap.getWidth(),
                backgroundBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas screen = new Canvas(newscreen);
        int top = backgroundBitmap.getHeight() - tableBitmap.getHeight();
        screen.drawBitmap(backgroundBitmap, 0, 0, null);
        screen.drawBitmap(tableBitmap, 0, top, null);
        backgroundBitmap = newscreen;

        // The composed image is checked on its own, so needsScaling can become true here even when
        // the welcome image already matched the screen.
        if(backgroundBitmap.getWidth() != screenWidth ||
           backgroundBitmap.getHeight() != screenHeight) {
            backgroundBitmap = fitToScreen(backgroundBitmap);
            needsScaling = true;
        }

        scoreBoard = BitmapFactory.decodeResource(getResources(), 
                R.drawable.score_board);
        poolBorder = BitmapFactory.decodeResource(getResources(), 
                R.drawable.pool_border);
        continueUp = BitmapFactory.decodeResource(getResources(),
                R.drawable.continue_up);

        // Load the win/lose/support text.
        wonMessage = BitmapFactory.decodeResource(getResources(),
                R.drawable.won_message);
        lostMessage = BitmapFactory.decodeResource(getResources(),
                R.drawable.lost_message);
        supportMessage = BitmapFactory.decodeResource(getResources(),
                R.drawable.support_message);
        gameOverMessage = BitmapFactory.decodeResource(getResources(),
                R.drawable.gameover_message);
        championMessage = BitmapFactory.decodeResource(getResources(),
                R.drawable.champion_message);
        earnChipMessage = BitmapFactory.decodeResource(getResources(),
                R.drawable.earnchip_message);
        okButton = BitmapFactory.decodeResource(getResources(),
                R.drawable.ok_up);

        // Load big/small Majong tile
        majongBig = BitmapFactory.decodeResource(getResources(),
                R.drawable.majong_big); 
        majongSmall = BitmapFactory.decodeResource(getResources(),
                R.drawable.majong_small);
        // First of the consecutive dice image resource ids
        int firstDiceImage = R.drawable.dice_1;
        // Slot i holds the die face decoded from the resource id i places after dice_1.
        diceImages = new Bitmap[6];
        for(int i = 0; i < 6; ++i) {
            diceImages[i] = BitmapFactory.decodeResource(getResources(),
                    firstDiceImage + i);
        }

        // Loads the picker image
        endImage = BitmapFactory.decodeResource(getResources(),
                R.drawable.end);
        pickerImage = BitmapFactory.decodeResource(getResources(),
                R.drawable.picker);
        // First of the consecutive digit image resource ids
        int firstDigitImage = R.drawable.digit_0;
        // digitImages[d] is decoded from the id d places after digit_0, so slot d shows the digit
        // d as long as the ids follow that order.
        digitImages = new Bitmap[10];
        for(int i = 0; i < 10; ++i) {
            digitImages[i] = BitmapFactory.decodeResource(getResources(),
                    firstDigitImage + i);
        }
        dashImage = BitmapFactory.decodeResource(getResources(),
                R.drawable.dash);

        // Loads the action images
        int firstActionImage = R.drawable.action_discard;
        actionImages = new Bitmap[7];
        for(int i = 0; i < 7; ++i) {
            actionImages[i] = BitmapFactory.decodeResource(getResources(), 
                    firstActionImage + i);
        }


        // Loads the girl images
        int firstGirlImage = R.drawable.girl_0_0_0;
        // These three match what loadGirlImages(0, 0) would load, which is the first girl's first
        // dress.
        girlImages = new Bitmap[3];
        for(int i = 0; i < 3; ++i) {
            girlImages[i] = BitmapFactory.decodeResource(getResources(),
                    firstGirlImage + i);
        }

        if(needsScaling) {
            scoreBoard = scaleBitmap(scoreBoard);
            continueUp = scaleBitmap(continueUp);
            wonMessage = scaleBitmap(wonMessage);
            lostMessage = scaleBitmap(lostMessage);
            supportMessage = scaleBitmap(supportMessage);
            gameOverMessage = scaleBitmap(gameOverMessage);
            championMessage = scaleBitmap(championMessage);
            earnChipMessage = scaleBitmap(earnChipMessage);
            okButton = scaleBitmap(okButton);

            poolBorder = scaleBitmap(poolBorder);
            // The two tile images use scaleToTile, which rounds their size to fixed multiples
            // instead of truncating as scaleBitmap does.
            majongBig = scaleToTile(majongBig);
            majongSmall = scaleToTile(majongSmall);
            for(int i = 0; i < 6; ++i) {
                diceImages[i] = scaleBitmap(diceImages[i]);
            }
            endImage = scaleBitmap(endImage);
            pickerImage = scaleBitmap(pickerImage);
            dashImage = scaleBitmap(dashImage);
            for(int i = 0; i < 10; ++i) {
                digitImages[i] = scaleBitmap(digitImages[i]);
            }
            for(int i = 0; i < 7; ++i) {
                actionImages[i] = scaleBitmap(actionImages[i]);
            }
            for(int i = 0; i < 3; ++i) {
                girlImages[i] = scaleBitmap(girlImages[i]);
            }
        }

        // RGB_565 drops alpha and uses two bytes per pixel. The copy is made after fitting, so it
        // always has the screen size whenever a fit happened.
        backgroundCopy = backgroundBitmap.copy(Bitmap.Config.RGB_565, true);
        selectMajongImage = BitmapFactory.decodeResource(getResources(),
                R.drawable.select_majong);

        if(needsScaling) {
            // Decoded after the background copy is taken, so it gets its own scaling check.
            selectMajongImage = scaleBitmap(selectMajongImage);
        }

        // Load up & down buttons
        downButtons = new Bitmap[6];
        upButtons = new Bitmap[6];

        upButtons[0] =  BitmapFactory.decodeResource(getResources(),
                R.drawable.hu_up);
        downButtons[0] = BitmapFactory.decodeResource(getResources(),
                R.drawable.hu_down);

        upButtons[2] = BitmapFactory.decodeResource(getResources(),
                R.drawable.eat_up);
        downButtons[2] = BitmapFactory.decodeResource(getResources(),
                R.drawable.eat_down);

        upButtons[3] = BitmapFactory.decodeResource(getResources(),
                R.drawable.pong_up);
        downButtons[3] = BitmapFactory.decodeResource(getResources(),
                R.drawable.pong_down);

        upButtons[4] = BitmapFactory.decodeResource(getResources(),
                R.drawable.gong_up);
        downButtons[4] = BitmapFactory.decodeResource(getResources(),
                R.drawable.gong_down);

        upButtons[5] = BitmapFactory.decodeResource(getResources(),
                R.drawable.pass_up);
        downButtons[5] = BitmapFactory.decodeResource(getResources(),
                R.drawable.pass_down);

        upButtons[1] = BitmapFactory.decodeResource(getResources(),
                R.drawable.draw_up);
        downButtons[1] = BitmapFactory.decodeResource(getResources(),
                R.drawable.draw_down);

        if(needsScaling) {
            upButtons[0] = scaleBitmap(upButtons[0]);
            downButtons[0] = scaleBitmap(downButtons[0]);
            upButtons[2] = scaleBitmap(upButtons[2]);
            downButtons[2] = scaleBitmap(downButtons[2]);
            upButtons[3] = scaleBitmap(upButtons[3]);
            downButtons[3] = scaleBitmap(downButtons[3]);
            upButtons[4] = scaleBitmap(upButtons[4]);
            downButtons[4] = scaleBitmap(downButtons[4]);
            upButtons[5] = scaleBitmap(upButtons[5]);
            downButtons[5] = scaleBitmap(downButtons[5]);
            upButtons[1] = scaleBitmap(upButtons[1]);
            downButtons[1] = scaleBitmap(downButtons[1]);
        }
    }

    /**
     * Crops the source evenly on the axis that has extra room, so the remaining area has the
     * screen's aspect, then stretches that area over the whole screen. Example: a 480x800 image on
     * a 720x1280 screen gives ratios 0.667 and 0.625, so the else branch takes left = (480 -
     * 720*0.625)/2 = 15 and a 450x800 source. The input is recycled, so the caller must use only
     * the returned bitmap.
     */
    private Bitmap fitToScreen(Bitmap bitmap) {
        Bitmap fitBitmap = Bitmap.createBitmap(screenWidth,
                screenHeight, Bitmap.Config.ARGB_8888);
        Canvas newscreen = new Canvas(fitBitmap);
        Rect dest = new Rect(0, 0, screenWidth, screenHeight);
        Rect src = null;

        float ratio_width = (float) bitmap.getWidth() / screenWidth;
        float ratio_height = (float) bitmap.getHeight() / screenHeight;
        scale = Math.min(1.0/ratio_width, 1.0/ratio_height);
        int top = 0;
        int left = 0;
        if(ratio_width < ratio_height) {
            scale = 1.0/ratio_width;
            top = (int)(bitmap.getHeight()-screenHeight*ratio_width)/2;
        }
        else {
            scale = 1.0/ratio_height;
            left = (int)(bitmap.getWidth()-screenWidth*ratio_height)/2;
        }
        // This last assignment is the value that later scaling reads. In the example above it is
        // min(1.5, 1.6) = 1.5.
        scale = Math.min(1.0/ratio_width, 1.0/ratio_height);
        src = new Rect(left, top,
                bitmap.getWidth()-left, bitmap.getHeight()-top);
        newscreen.drawRGB(255, 255, 255);
        newscreen.drawBitmap(bitmap, src, dest, null);
        bitmap.recycle();

        return fitBitmap;
    }

    /**
     * Scales by scale with rounding, then snaps the shape. The short side is rounded down to an
     * even number, and the long side goes to the nearest multiple of 37, so it divides into 37
     * equal whole-pixel parts. Example: 100x60 at 1.5 gives 150x90, and the width becomes
     * round(150/37) = 4, times 37, which is 148. A square result takes the taller branch. The
     * input is recycled.
     */
    private Bitmap scaleToTile(Bitmap bitmap) {
        int new_width = 0, new_height = 0;
        Bitmap scaledBitmap = null;

        new_width = (int)((bitmap.getWidth()*scale)+0.5);
        new_height = (int)((bitmap.getHeight()*scale)+0.5);
        if(new_width > new_height) {
            // Wider than higher
            new_height = new_height / 2 * 2;
            new_width = ((int)((new_width/37.0) + 0.5)) * 37;
        }
        else {
            // Higher than wide
            new_width = new_width / 2 * 2;
            new_height = ((int)((new_height/37.0) + 0.5)) * 37;
        }
        scaledBitmap = Bitmap.createScaledBitmap(bitmap,
                new_width, new_height, true);
        bitmap.recycle();

        return scaledBitmap;
    }

    /**
     * Each girl has her own block of ids, 12 apart, and dress picks a group of three within it.
     * Dresses 0 to 3 stay inside the block. Example: girl 1, dress 2 loads offsets 6, 7 and 8 from
     * the second base. Any girl outside 0 to 3 uses the last block.
     */
    public final void loadGirlImages(int girl, int dress) {
        // Each dress shifts the start by three ids, so dress 3 reads offsets 9 to 11, which are
        // the last three in a 12-id block.
        int firstOffset = dress*3;
        for(int i = 0; i < 3; ++i) {
            int offset = i + firstOffset;
            if(girl == 0) {
                girlImages[i] =
                    BitmapFactory.decodeResource(getResources(),
                            offset+R.drawable.girl_0_0_0);
            }
            else if(girl == 1) {
                girlImages[i] =
                    BitmapFactory.decodeResource(getResources(),
                            offset+R.drawable.girl_1_0_0);
            }
            else if(girl == 2) {
                girlImages[i] =
                    BitmapFactory.decodeResource(getResources(),
                            offset+R.drawable.girl_2_0_0);
            }
            else if(girl == 3) {
                girlImages[i] =
                    BitmapFactory.decodeResource(getResources(),
                            offset+R.drawable.girl_3_0_0);
            }
            else {
                girlImages[i] =
                    BitmapFactory.decodeResource(getResources(),
                            offset+R.drawable.girl_4_0_0);
            }
        }
        // Uses the scale left over from loadBitmaps, so girls loaded later match the size of
        // everything else.
        if(needsScaling) {
            for(int i = 0; i < 3; ++i) {
                girlImages[i] = scaleBitmap(girlImages[i]);
            }
        }
    }

    /**
     * Truncates both sides toward zero, unlike scaleToTile. For example, 75x40 at 1.5 gives
     * 112x60. The input bitmap is recycled and must not be drawn again.
     */
    private Bitmap scaleBitmap(Bitmap bitmap) {
        Bitmap scaledBitmap = null;
        int new_width = 0, new_height = 0;

        new_width = (int)(bitmap.getWidth()*scale);
        new_height = (int)(bitmap.getHeight()*scale);
        scaledBitmap = Bitmap.createScaledBitmap(bitmap,
                new_width, new_height, true);
        bitmap.recycle();

        return scaledBitmap;
    }

    /**
     * Each call inflates a fresh welcome layout and hands this activity to its view and banner.
     */
    public final void showWelcomeScreen(boolean uploadScore) {
        setContentView(R.layout.welcome);
        welcomeView = (WelcomeView) findViewById(
                R.id.welcome_view);
        welcomeView.setGame(this);  
        welcomeAdView = (MyAdView) findViewById(
                R.id.ad_view);
        welcomeAdView.setup(this);

        RateDialog.showRateDialog(this);
        // Each address has the 7 characters at indexes 22 to 28, its "TopGuns" segment, overwritten
        // with "TopRank", so every address must be at least 29 characters long.
        if(needsKeyRefresh) {
            RankClient rankClient = new RankClient(this);
            String suffix = new String("TopRank");
            // Update upload link for score for high rank board.
            StringBuffer link = new StringBuffer(
                    rankClient.uploadScoreUrl);
            for(int i = 0; i < 7; ++i)
                link.setCharAt(22+i, suffix.charAt(i));
            rankClient.uploadScoreUrl = new String(link);
            // Update download link for score for high rank board.
            StringBuffer link1 = new StringBuffer(
                    rankClient.topRankUrl);
            for(int i = 0; i < 7; ++i)
                link1.setCharAt(22+i, suffix.charAt(i));
            rankClient.topRankUrl = new String(link1);
            // Update download link for my rank number.
            StringBuffer link2 = new StringBuffer(
                    rankClient.queryRankUrl);
            for(int i = 0; i < 7; ++i)
                link2.setCharAt(22+i, suffix.charAt(i));
            rankClient.queryRankUrl = new String(link2);
            // Update download link for my score.
            StringBuffer link3 = new StringBuffer(
                    rankClient.queryScoreUrl);
            for(int i = 0; i < 7; ++i)
                link3.setCharAt(22+i, suffix.charAt(i));
            rankClient.queryScoreUrl = new String(link3);

            rankClient.setPackageName(getPackageName());
            // Only a positive server value replaces the stored gold, so zero or a negative value
            // leaves the local number as it was.
            int gold = rankClient.queryScore(accountName);
            if(gold > 0) {
                savePrefInt(KEY_GOLD_COIN, gold);
            }
            needsKeyRefresh = false;
        }
        // Cleared so that onPause, onResume and updateAd skip the game view and banner while the
        // welcome screen is showing, and so that leaving from it costs no penalty.
        mahjongView = null;
        bannerAd = null;
        gameRunning = false;

        /** Offer to upload the stored score. */
        if(uploadScore) {
            autoSubmit = false;
            // Resetting the flag to 0 sends later Score menu choices to the upload or no-score
            // paths instead of the already-submitted message.
            savePrefInt(KEY_SCORE_SUBMITTED, 0);
            showScoreUploadDialog();
        }
    }

    /**
     * Each call inflates a fresh game layout and prepares its view. The banner and a new request
     * object must be assigned before updateAd, which returns early while bannerAd is null.
     * gameRunning is set last, so a failure above leaves no quit penalty armed.
     */
    public final void showGameScreen() {
        setContentView(R.layout.main);     // Create the view frame
        mahjongView = (MahjongView) findViewById(
                R.id.mahjong_view);
        mahjongView.setGame(this);
        mahjongView.createMenu();
        mahjongView.createActionPanel();
        mahjongView.init();                // Setup all stuff

        // Display Admob advertisement
        adRequest = new com.google.ads.c();
        bannerAd = (AdView) findViewById(R.id.adView);
        bannerAd.a(this);
        updateAd();
        gameRunning = true;
    }

    /*****************************************************************
     * @name Load preference from the system.
     * @param key is the key of the preferences of the game.
     *****************************************************************/
    public final int loadIntPref(int key, int init) {
        SharedPreferences pref =
            getSharedPreferences("MAHJONG_PARADISE_PREF", MODE_PRIVATE);
        String defaultValue = new String("");
        String value = pref.getString(PREF_KEYS[key], defaultValue);
        if(!value.equals(defaultValue)) {
            return (new Integer(value)).intValue();
        }
        else {
            return init;
        }
    }

    /** Save preference to the system */
    private void savePref(int key, String text) {
        SharedPreferences pref =
            getSharedPreferences("MAHJONG_PARADISE_PREF", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PREF_KEYS[key], text);
        // commit writes to storage before returning, so a value saved just before the process is
        // killed in onDestroy is kept.
        editor.commit(); // Commit the edits.
    }

    /** Save preference to the system */
    public final void savePrefInt(int key, int number) {
        SharedPreferences pref =
            getSharedPreferences("MAHJONG_PARADISE_PREF", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Stored as a string so that loadIntPref can parse it back; negative values such as -200
        // round-trip as "-200".
        String value = (new Integer(number)).toString();
        editor.putString(PREF_KEYS[key], value);
        editor.commit(); // Commit the edits.
    }

    /**
     * Override the return button from the user.
     */
    @Override
        public boolean onKeyDown(int keyCode, KeyEvent evt) {
            // Only the first down event of a Back press goes to onBackPressed. Repeats from a held
            // key fall through to the default handling.
            if ((keyCode == KeyEvent.KEYCODE_BACK) &&
                    (evt.getRepeatCount() == 0)) {
                onBackPressed();
                return true;
            }
            return super.onKeyDown(keyCode, evt);
        }

    private void showScoreUploadDialog() {
        /**
         * Queries the player's current rank and shows it together with
         * the stored gold value.
         * */
        String ret;

        RankClient rankClient = new RankClient(this);
        rankClient.setPackageName(getPackageName());

        // A rank of zero or less is treated as a failed lookup and shows the connection error
        // instead of the upload offer.
        int rank = rankClient.queryRank(accountName);

        /** The rank could not be retrieved. */
        if(rank <= 0) {
            ret = getResources().getString(R.string.err_connection_fail);
            AlertDialog.Builder alertboxErr = new AlertDialog.Builder(this);
            alertboxErr.setIcon(R.drawable.icon);
            alertboxErr.setTitle(R.string.upload_score);
            alertboxErr.setMessage(ret)
                .setCancelable(false)
                .setNegativeButton(R.string.textClose,
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
            alertboxErr.create().show();
            return;
        }

        int score = loadIntPref(KEY_GOLD_COIN, 0);
        Integer score_temp = new Integer(score);
        Integer rank_temp = new Integer(rank);

        // The message is built as rank_msg_0, the stored gold, rank_msg_1, the rank, then
        // rank_msg_2.
        ret = getResources().getString(R.string.rank_msg_0);
        /** Messages about your current rank */
        ret += score_temp.toString();
        ret += getResources().getString(R.string.rank_msg_1);
        ret += rank_temp.toString();
        ret += getResources().getString(R.string.rank_msg_2);

        AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
        alertbox.setIcon(R.drawable.icon);
        alertbox.setTitle(R.string.upload_score);
        alertbox.setMessage(ret)
            .setCancelable(false)
            .setPositiveButton(R.string.textYes, new UploadScoreListener(this))
            .setNegativeButton(R.string.textNo,
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        alertbox.create().show();
    }

    protected final void openMarket() {
        Intent launchMarket = new Intent(Intent.ACTION_VIEW);
        launchMarket.setData(Uri.parse(MARKET_APP_URL));
        startActivity(launchMarket);
    }

    protected final void openTopRank() {
        Intent topRankIntent = new Intent();
        topRankIntent.setClass(this, TopRankActivity.class);
        Bundle data_bundle = new Bundle();
        /** The first N number of high rank players */
        int top_number = 200;

        // TopRankActivity receives the list size under "Top number" and this app's package name
        // under "package".
        data_bundle.putInt("Top number", top_number);
        data_bundle.putString("package", getPackageName());
        topRankIntent.putExtras(data_bundle);
        // putExtras copies the entries into the intent, so clearing the local bundle afterwards
        // leaves the intent's extras in place.
        data_bundle.clear();

        startActivity(topRankIntent);
    }

    @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only request code 1 is handled. The first returned account name is trimmed at '@'
            // exactly as in onCreate, then saved so later starts skip the lookup.
            if(requestCode == 1) {
                String[] accounts = data.getExtras().getStringArray("accounts");
                if(accounts != null && accounts.length > 0) {
                    String name = accounts[0];
                    int i = name.indexOf('@');
                    if(i > 0) {
                        accountName = name.substring(0, i);
                    }
                    else {
                        accountName = name;
                    }
                    savePref(KEY_PLAYER_NAME, accountName);
                }
            }
        }

    /** on back click handler of activity */
    @Override
        public void onBackPressed() {
            // While backLocked is set, Back does nothing, and onKeyDown still reports the key as
            // handled.
            if(backLocked) return;
            AlertDialog.Builder alertbox = new AlertDialog.Builder(MahjongParadise.this);
            // During a game the prompt warns that a game is still running. Confirming calls
            // finish, which leads to onDestroy, where the quit penalty is charged.
            String message = gameRunning
                ? getResources().getString(R.string.textStillRunning)
                : getResources().getString(R.string.textExitQuery);
            alertbox.setIcon(R.drawable.icon);
            alertbox.setTitle(R.string.app_name);
            alertbox.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.textYes,
                        new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            }).setNegativeButton(R.string.textNo,
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            alertbox.create().show();
        }

    @Override
        public void onSaveInstanceState(Bundle outState) {
            // Save the state of each view of your activity into your Bundle
            Bundle bundle = new Bundle();
            outState.putBundle(BUNDLE_KEY_VIEW, bundle);
        }

    @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            super.onCreateOptionsMenu(menu);
            getMenuInflater().inflate(R.menu.mahjong_menu, menu);

            return true;
        }

    @Override
        public boolean onOptionsItemSelected(MenuItem menuitem) {
            super.onOptionsItemSelected(menuitem);
            switch(menuitem.getItemId()) {
                case R.id.MENU_SCORE:
                    // Three cases. If the score was already submitted, the rank is shown with
                    // rank_msg_3 and no upload is offered. If no gold is stored, a short notice
                    // appears. Otherwise the upload dialog opens.
                    if(loadIntPref(KEY_SCORE_SUBMITTED, 0) == 1) {
                        String ret;

                        RankClient rankClient = new RankClient(this);
                        rankClient.setPackageName(getPackageName());
                        int rank = rankClient.queryRank(accountName);

                        /** The rank could not be retrieved. */
                        if(rank <= 0) {
                            ret = getResources().getString(R.string.err_connection_fail);
                        }
                        else {
                            int score = loadIntPref(KEY_GOLD_COIN, 0);
                            Integer score_temp = new Integer(score);
                            Integer rank_temp = new Integer(rank);

                            ret = getResources().getString(R.string.rank_msg_0);
                            /** Messages about your current rank */
                            ret += score_temp.toString();
                            ret += getResources().getString(R.string.rank_msg_1);
                            ret += rank_temp.toString();
                            ret += getResources().getString(R.string.rank_msg_3);
                        }

                        AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
                        alertbox.setIcon(R.drawable.icon);
                        alertbox.setTitle(R.string.submit_already);
                        alertbox.setMessage(ret)
                            .setCancelable(false)
                            .setPositiveButton(R.string.textClose,
                                    new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                        alertbox.create().show();
                    }
                    else if(loadIntPref(KEY_GOLD_COIN, 0) == 0) {
                        Toast.makeText(this, getResources().getString(R.string.no_score),
                                Toast.LENGTH_SHORT).show();
                    }
                    else {
                        showScoreUploadDialog();
                    }
                    break;

                case R.id.MENU_MORE:
                    openMarket();
                    break;

                case R.id.MENU_ABOUT:
                    String nameVersion = "";
                    try {
                        // If the package cannot be found, the version text stays empty and the
                        // dialog still shows.
                        PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        nameVersion = packageInfo.versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    String version = getResources().getString(R.string.textCopyright);
                    String versionName = getResources().getString(R.string.version);
                    versionName += " : " + nameVersion;
                    version += "\n\n";
                    version += versionName;
                    version += "\n\n";
                    version += getResources().getString(R.string.stuff_msg);
                    AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
                    alertbox.setIcon(R.drawable.icon);
                    alertbox.setTitle(R.string.app_name);
                    alertbox.setMessage(version)
                        .setCancelable(false)
                        .setPositiveButton(R.string.textClose,
                                new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    alertbox.create().show();
                    break;

                case R.id.MENU_QUIT:
                    finish();
                    break;
            }

            return true;
        }

    @Override
        protected void onPause() {
            super.onPause();
            if(mahjongView != null) {
                mahjongView.pause();
            }
        }

    @Override
        protected void onResume() {
            super.onResume();
            // A banner still visible after resuming is set GONE, and adHideTask is posted so
            // hideAdIfVisible runs on a later pass of the main thread.
            if(bannerAd != null && bannerAd.getVisibility() == View.VISIBLE) {
                bannerAd.setVisibility(View.GONE);
                handler.post(adHideTask);
            }

            if(mahjongView != null) {
                // The root layout is asked to lay out again before the game view resumes. This
                // only happens on the game screen, because showWelcomeScreen clears mahjongView.
                RelativeLayout layout = (RelativeLayout) findViewById(R.id.mahjong_paradise);
                layout.requestLayout();
                mahjongView.resume();
            }
        }

    @Override
        public void onDestroy() {
            super.onDestroy();
            // Leaving during a game costs 200 from the second score slot, which starts at 2000 if
            // nothing was saved, so 2000 becomes 1800. With hasPendingPenalty the dress steps back
            // one, and at dress 0 the girl steps back with dress 3. For example, girl 2 dress 0
            // becomes girl 1 dress 3, and girl 0 dress 0 stays as it is.
            if(gameRunning) {
                int score = loadIntPref(KEY_SCORE_2, 2000);
                savePrefInt(KEY_SCORE_2, score-200);
                if(hasPendingPenalty) {
                    int girl = loadIntPref(KEY_GIRL, 0);
                    int dress = loadIntPref(KEY_DRESS, 0);
                    if(girl > 0 || dress > 0) {
                        if(dress > 0) {
                            --dress;
                        }
                        else if(girl > 0) {
                            --girl; dress = 3;
                        }
                    }
                    savePrefInt(KEY_GIRL, girl);
                    savePrefInt(KEY_DRESS, dress);
                }
            }
            // Ending the process drops every static and instance field, so the next launch starts
            // again from onCreate with fresh state.
            android.os.Process.killProcess(android.os.Process.myPid());
        }

    /**
     * Set elsewhere to block the exit dialog; while true, Back has no effect.
     */
    boolean backLocked = false;

    AdView bannerAd = null;
    private com.google.ads.c adRequest = null;
    private int adRequestCount = 0;
    private int adErrorCount = 0;
    public boolean  adHidden = false;
    private int adTickCount = 0;
    /**
     * adState takes -1 after a(), 0 after hideAdIfVisible, 1 after a load error and 2 after a
     * request has been sent. updateAd sends nothing while it is 2.
     */
    private int adState = 0;

    /**
     * Shows the banner unless b() hid it; rewardOffered overrides that. A request is sent only
     * when adState is not 2 and no load error has been counted. Every fifth call clears adHidden:
     * calls one to five reset the counter on the fifth.
     */
    public final void updateAd() {
        if(bannerAd == null) return;

        if(!adHidden || rewardOffered) {
            bannerAd.setVisibility(View.VISIBLE);

            if(adState != 2 && bannerAd != null) {
                bannerAd.setVisibility(View.VISIBLE);
                // adErrorCount is private and is only incremented, so after one counted error no
                // further request is sent for the rest of the process.
                if(adErrorCount == 0) {
                    adState = 2;
                    bannerAd.a(adRequest);
                    ++adRequestCount;
                }
            }
        }
        ++adTickCount;
        if(adTickCount >= 5) {
            adTickCount = 0;
            adHidden = false;
        }
    }

    /**
     * Setting adState to 0 here lets the next updateAd send a fresh request once the banner is
     * shown again.
     */
    final public void hideAdIfVisible() {
        if(bannerAd == null) {
            return;
        }

        if(bannerAd.getVisibility() == View.VISIBLE) {
            adState = 0;
            bannerAd.b();
            bannerAd.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    final public void a() {
        // Any value other than 2 allows the next updateAd to send another request, as long as no
        // error has been counted.
        adState = -1;
    }

    @Override
    final public void a(com.google.ads.a error) {
        error.a();
        adErrorCount++;
        // adState 1 is not 2, but the nonzero error count already stops updateAd from requesting
        // again.
        adState = 1;
    }

    @Override
    final public void b() {
        // adHidden keeps updateAd from showing the banner until the fifth updateAd call after this
        // clears it. When rewardOffered is set, the flag is cleared at once and bonus points are
        // added, which needs mahjongView, so it holds only on the game screen.
        bannerAd.setVisibility(View.GONE);
        adHidden = true;

        if(rewardOffered) {
            adHidden = false;
            Toast.makeText(this, "Your score is increased to " +
                    String.valueOf(mahjongView.addBonusPoints()),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so every task posted through
     * it runs on the UI thread.
     */
    final Handler handler = new Handler();
    final Runnable adHideTask = new Runnable() {
        final public void run() {
            hideAdIfVisible();
        }
    };

    final Runnable adShowTask = new Runnable() {
        final public void run() {
            updateAd();
        }
    };

    final Runnable startupTask = new Runnable() {
        final public void run() {
            loadBitmaps();
            showWelcomeScreen(autoSubmit);
        }
    };

    /**
     * Shows the welcome screen again without decoding bitmaps, so loadBitmaps must already have
     * run.
     */
    final Runnable rankDoneTask = new Runnable() {
        final public void run() {
            showWelcomeScreen(autoSubmit);
        }
    };

    /**
     * Posts adHideTask in turn, so the hide runs one queue pass later than if adHideTask were
     * posted directly.
     */
    final Runnable disableTask = new Runnable() {
        public void run() {
            handler.post(adHideTask);
        }
    };
}
