package com.calvilor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.Timer;

public class MahjongView extends SurfaceView implements SurfaceHolder.Callback
{
 public static int boardWidth = 240;
 public static int boardHeight = 270;
 public static int boardHeight2 = 250;
 public static int HAND_GAP = 20;
 public static int TILE_LIMIT = 26;
 public static int TILE_HEIGHT = 36;
 public static int rowCount = 13;
 public static int columnCount = 9;
 public static int BottomGap = 8;
 public static int BOARD_HEIGHT = 440;
 public static int ButtonHeight = 38;
 /**
  * Taps on the hand row are tested against these unscaled values, while the result screen is
  * scaled to the screen.
  */
 public static int HAND_X = 122;
 public static int HAND_TOP = 10;

 boolean drawing2;
 private int bonusCount;
 private int claimTile;
 boolean canDiscard;
 int dealerSeat;
 int currentSeat;
 private int chowCount;
 int lastDiscardIndex;
 int lastTile;
 private MahjongParadise game;
 SoundPlayer soundPlayer;
 private Bitmap frameBitmap;
 private Bitmap bufferBitmap;
 private Bitmap buttonBitmap;
 private Bitmap buttonBitmap2;
 private Bitmap hintBitmap;
 private Bitmap bannerBitmap;
 boolean handSorted;
 private int emptySlot;
 private int[] chowCounts;
 boolean chowMode;
 boolean kongPending;
 boolean animating;
 private int[] handCounts;
 int claimCount;
 private int callType;
 private int meldCount;
 private byte[][] meldTiles;
 boolean dealComplete;
 private int[] scoreTable;
 private int baseScore;
 private int fanCount;
 private int fanCount2;
 int drawCount;
 byte[][] handTiles2;
 byte[][] tileStates;
 int[] tileCounts;
 boolean canDiscard2;
 boolean needsRedraw;
 boolean canKong2;
 boolean canPong2;
 boolean chow;
 boolean pon;
 boolean canSelfPick;
 boolean canHu;
 private int[] book;
 int handSize;
 int lastDiscard;
 private int[] fanFlags;
 boolean drawing;
 boolean animating2;
 boolean discardLocked;
 int roundIndex;
 private int dealerStreak;
 int tickCount;
 boolean updatePending;
 boolean refreshPending;
 protected int state = 1;
 private final Paint paint = new Paint();
 private int dealerCounter = 0;
 /**
  * Index 0 and 1 are the two seats. Each value is saved under KEY_SCORE_1 plus the seat.
  */
 private int[] pointsLeft = {1000, 1000};
 private boolean lockInput = false;
 private boolean pendingRestart = false;
 int claimOffset = 0;
 private boolean buttonVisible = false;
 private boolean buttonPressed = false;
 private Rect buttonRect = new Rect();
 private Rect loseButtonRect = new Rect();
 /**
  * There is one Timer and one running flag per index passed to startTimer.
  */
 private Timer timers[] = new Timer[5];
 private boolean timerRunning[] = new boolean[5];
 private boolean flagO;
 private boolean flagP;
 private boolean dialogOpen;
 private boolean flagR;
 private int difficulty;
 final Handler handler;
 final Runnable drawTask;
 final Runnable resetTask;
 public int frameLeft;
 public int frameTop;
 public int infoLeft;
 public int infoTop;
 public int scoreValueOffset;
 public int scoreLineGap;
 public int northX;
 public int northY;
 public int totalValueOffset;
 public int totalLineGap;
 public int discardSouthX;
 public int discardSouthY;
 public int discardNorthX;
 public int discardNorthY;
 public int panelLeft;
 public int scoreSouthX;
 public int scoreSouthY;
 public int scoreNorthX;
 public int scoreNorthY;
 public int panelTop;
 public int panelRight;

 // Removes runs and pungs from the tile counts in book[start..end];
 // when saveMeld is set the removed sets are stored in meldTiles.
 private boolean formSets(int start, int end, boolean saveMeld, int suitBase)
 {
  // The scan runs from the lowest index up, so the lowest remaining count must start a run or be a
  // pung. A pair is never removed here. Once a count can't be used, partial stays set and the
  // later indices are left as they are. Counts already taken before a failure are not put back.
  // Example: counts 1,1,1 over 0..2 give one run and true; counts 1,1 fail because idx + 2 passes
  // end.
  boolean partial = false;
  for(int idx = start; idx <= end; idx++) 
  {
   if (!partial)
   {
    if (book[idx] > 0)
    {
     if (book[idx] == 1)
     {
      if (idx + 2 <= end)
      {
       if (book[idx + 1] > 0 && book[idx + 2] > 0)
       {
        book[idx]--;
        book[idx + 1]--;
        book[idx + 2]--;
        if (saveMeld)
        {
         // Tile codes are the local index plus suitBase, and slot 3 is -1 for every set made here.
         // meldCount is not reset here, so meldTiles needs a free row for each set across calls.
         meldTiles[meldCount][0] = (byte)(idx + suitBase);
         meldTiles[meldCount][1] = (byte)(idx + 1 + suitBase);
         meldTiles[meldCount][2] = (byte)(idx + 2 + suitBase);
         meldTiles[meldCount][3] = -1; 
         meldCount++;
        }
       }
       else
       {
        partial = true;
       }
      }
      else
      {
       partial = true;
      }
     }
     else if (book[idx] == 2)
     {
      if (idx + 2 <= end)
      {
       // A count of 2 only passes as two identical runs, e.g. 2,2,2 becomes two runs of idx,
       // idx+1, idx+2.
       if (book[idx + 1] >= 2 && book[idx + 2] >= 2)
       {
        book[idx] -= 2;
        book[idx + 1] -= 2;
        book[idx + 2] -= 2;
        if (saveMeld)
        {
         for (int tupleIndex = 0; tupleIndex < 2; tupleIndex++)
         {
          meldTiles[meldCount][0] = (byte)(idx + suitBase);
          meldTiles[meldCount][1] = (byte)(idx + 1 + suitBase);
          meldTiles[meldCount][2] = (byte)(idx + 2 + suitBase);
          meldTiles[meldCount][3] = -1; 
          meldCount++;
         }
        }
       }
       else
       {
        partial = true;
       }
      }
      else
      {
       partial = true;
      }
     }
     else if (book[idx] == 3)
     {
      //pung
      book[idx] = 0;
      if (saveMeld)
      {
       meldTiles[meldCount][0] = (byte)(idx + suitBase);
       meldTiles[meldCount][1] = (byte)(idx + suitBase);
       meldTiles[meldCount][2] = (byte)(idx + suitBase);
       meldTiles[meldCount][3] = -1; 
       meldCount++;
      }
     }
     else if (book[idx] == 4)
     {
      // A count of 4 in the last two places fails, because the fourth tile can only go into a run.
      if (idx + 2 <= end)
      {
       if (book[idx + 1] > 0 && book[idx + 2] > 0)
       {
        // Four of each gives four runs. Otherwise the result is a pung plus one run, e.g. 4,1,1
        // becomes a pung of idx and the run idx..idx+2, and what remains at idx+1 and idx+2 is
        // left for later steps.
        if (book[idx + 1] == 4 && book[idx + 2] == 4)
        {
         book[idx] = 0;
         book[idx + 1] = 0;
         book[idx + 2] = 0;
         if (saveMeld)
         {
          for (int tupleIndex = 0; tupleIndex < 4; tupleIndex++)
          {
           meldTiles[meldCount][0] = (byte)(idx + suitBase);
           meldTiles[meldCount][1] = (byte)(idx + 1 + suitBase);
           meldTiles[meldCount][2] = (byte)(idx + 2 + suitBase);
           meldTiles[meldCount][3] = -1; 
           meldCount++;
          }
         }
        }
        else
        {
         book[idx] = 0;
         book[idx + 1]--;
         book[idx + 2]--;
         if (saveMeld)
         {
          meldTiles[meldCount][0] = (byte)(idx + suitBase);
          meldTiles[meldCount][1] = (byte)(idx + suitBase);
          meldTiles[meldCount][2] = (byte)(idx + suitBase);
          meldTiles[meldCount][3] = -1; 
          meldCount++;
          meldTiles[meldCount][0] = (byte)(idx + suitBase);
          meldTiles[meldCount][1] = (byte)(idx + 1 + suitBase);
          meldTiles[meldCount][2] = (byte)(idx + 2 + suitBase);
          meldTiles[meldCount][3] = -1; 
          meldCount++;
         }
        }
       }
       else
       {
        partial = true;
       }
      }
      else
      {
       partial = true;
      }
     }
    }
   }
  }

  // This is true only if no count in the range stopped the scan.
  return !partial;
 }

 /**
  * Timers start only after round 0. Each one runs TimerTaskWithValue with its index every second,
  * starting after one second.
  */
 private void startTimer(int timerIndex)
 {
  if(roundIndex > 0)
  {
   timerRunning[timerIndex] = true;
   timers[timerIndex] = new Timer();
   timers[timerIndex].schedule(new TimerTaskWithValue(this, timerIndex), 1000L, 1000L);
  }
 }

 // Handles a tap on the result screen or on the player's hand.
 private void onTouch(int viewX, int viewY)
 {
  if(drawing2)
  {
   if(lockInput)
   {
    scoreHand(pendingRestart);
   }
   // This block builds the result screen and moves the points. It sets animating2 at the end so
   // later taps don't pay out again.
   if(drawing && !animating2)
   {
    game.hideNotif();
    drawing = false;
    drawing = true;
    int charSize = 0;
    Resources mRes = getContext().getResources();
    Canvas mBufferGraphics = new Canvas(bufferBitmap);
    new Rect(0, 0, 0, 0);
    frameLeft = (MahjongParadise.screenWidth - frameBitmap.getWidth())/2;
    frameTop = (MahjongParadise.screenHeight - frameBitmap.getHeight())/2;
    infoLeft = 72;
    infoTop = 100;
    scoreValueOffset = 178;
    scoreLineGap = 24;
    northX = 72;
    northY = 294;
    totalValueOffset = 178;
    totalLineGap = 24;
    discardSouthX = 56;
    discardSouthY = 372;
    discardNorthX = 202;
    discardNorthY = 372;
    scoreSouthX = 48;
    scoreSouthY = 396;
    scoreNorthX = 194;
    scoreNorthY = 396;
    // the layout is designed for 320x480 and scaled to the screen
    double scaleFactor = Math.min(MahjongParadise.screenWidth / 320.0, MahjongParadise.screenHeight / 480.0);
    infoLeft = (int)(infoLeft*scaleFactor) + frameLeft;
    infoTop = (int)(infoTop*scaleFactor) + frameTop;
    // Offsets and gaps get no frameLeft because they are relative to a position that already has
    // it.
    scoreValueOffset = (int)(scoreValueOffset*scaleFactor);
    scoreLineGap = (int)(scoreLineGap*scaleFactor);
    northX = (int)(northX*scaleFactor) + frameLeft;
    northY = (int)(northY*scaleFactor) + frameTop;
    totalValueOffset = (int)(totalValueOffset*scaleFactor);
    totalLineGap = (int)(totalLineGap*scaleFactor);
    discardSouthX = (int)(discardSouthX*scaleFactor) + frameLeft;
    discardSouthY = (int)(discardSouthY*scaleFactor) + frameTop;
    discardNorthX = (int)(discardNorthX*scaleFactor) + frameLeft;
    discardNorthY = (int)(discardNorthY*scaleFactor) + frameTop;
    scoreSouthX = (int)(scoreSouthX*scaleFactor) + frameLeft;
    scoreSouthY = (int)(scoreSouthY*scaleFactor) + frameTop;
    scoreNorthX = (int)(scoreNorthX*scaleFactor) + frameLeft;
    scoreNorthY = (int)(scoreNorthY*scaleFactor) + frameTop;
    int FS2 = (int)(scaleFactor*24.0);
    mBufferGraphics.drawBitmap(frameBitmap, frameLeft, frameTop, paint);
    mBufferGraphics.drawBitmap(buttonBitmap, buttonRect.left, buttonRect.top, paint);
    paint.setTextSize((int)(18.0*scaleFactor));
    paint.setTextAlign(Paint.Align.LEFT);
    paint.setARGB(255, 255,255,255);
    int ascent = (int)paint.getFontMetrics().ascent;
    int shapeX = infoLeft;
    // ascent is negative, so the baseline drops by the text height and the top of the text lands
    // at infoTop.
    int shapeY = infoTop - ascent;
    CharSequence message;
    int tai;
    int phi;
    int charKind;
    // Word 0 is read from bit 15 down to bit 1, giving charKind 0 to 14. Both paths leave charKind
    // at 15 for the next word.
    if(this.fanFlags[0] > 0)
    {
     int distance = fanFlags[0];
     charSize = 0;
     int pixelpoint = 32768;
     tai = 0;
     phi = 0;
     for(charKind = 0; charKind <= 14;charKind++)
     {
      if((distance & pixelpoint) > 0)
      {
       // Only five lines come from word 0, but phi still counts every set bit.
       if(charSize < 5)
       {
        paint.setTextAlign(Paint.Align.LEFT);
        // score names are consecutive string resources
        message = mRes.getString(2131099656+charKind)+" : ";
        mBufferGraphics.drawText(message, 0,message.length(), shapeX, shapeY, paint);
        paint.setTextAlign(Paint.Align.RIGHT);
        // charKind indexes scoreTable in step with the string resource.
        message = (scoreTable[charKind])+mRes.getString(com.calvilor_3.R.string.textTai);
        mBufferGraphics.drawText(message, 0,message.length(), scoreValueOffset+shapeX, shapeY, paint);
        shapeY += scoreLineGap;
        tai = tai + scoreTable[charKind];
        charSize++;
       }
       phi++;
      }
      pixelpoint = pixelpoint >> 1;
     }
    }
    else
    {
     phi = 0;
     tai = 0;
     charKind = 15;
    }
    int gamma = 0;
    // Words 1 to 4 each take 16 charKind values, and word 5 reads only its top 6 bits. Bit 15 of
    // word 1 maps to charKind 15, and bit 15 of word 2 to 31.
    for(int i = 1; i < 6; i++)
    {
     // The entry for bit 3 of word 5 is shown before the entries of word 2 and takes its value
     // from scoreTable[91].
     if (i == 2 && 8 == (this.fanFlags[5] & 8))
     {
      if(charSize < 8)
      {
       paint.setTextAlign(Paint.Align.LEFT);
       message = mRes.getString(com.calvilor_3.R.string.score_code_87)+" : ";
       mBufferGraphics.drawText(message, 0,message.length(), shapeX, shapeY, paint);
       paint.setTextAlign(Paint.Align.RIGHT);
       message = (scoreTable[91])+mRes.getString(com.calvilor_3.R.string.textTai);
       mBufferGraphics.drawText(message, 0,message.length(), scoreValueOffset+shapeX, shapeY, paint);
       shapeY += scoreLineGap;
       tai = tai + scoreTable[91];
       charSize++;
      }
      phi++;
     }
     if(this.fanFlags[i] > 0)
     {
      int distance = this.fanFlags[i];
      int endIndex = i == 5 ? 6 : 16;
      int pixelpoint = 32768;
      for(int j = 0; j < endIndex; j++)
      {
       if((distance & pixelpoint) != 0)
       {
        int fan;
        if(i == 5)
        {
         int rho = 0;
         // Bit 11 of word 5 adds claimTile - 1 when chowCount equals dealerSeat, e.g. claimTile 3
         // adds 2. Bit 10 adds bonusCount - 2 once bonusCount exceeds 2.
         if(pixelpoint == 2048)
         {
          if(this.chowCount == this.dealerSeat && claimTile > 1)
          {
           rho = claimTile - 1; 
          }
         }
         else if(pixelpoint == 1024 && this.bonusCount > 2)
         {
          rho = bonusCount - 2;
         }
         fan = rho + scoreTable[charKind];
        }
        else
         fan = scoreTable[charKind];
        phi++;
        int carried;
        int omicron;
        // beyond columnCount entries the values are added up on one line
        if(phi>columnCount)
        {
         // From the tenth entry on, the value shown is a running sum that starts from the ninth
         // entry's value. A ninth of 3 and a tenth of 2 show as 3 and 5.
         omicron = carried = gamma + fan;
        }else
        {
         carried = gamma;
         omicron = fan;
        }
        // At most eight lines fit here. Hidden entries still advance phi and charKind but add
        // nothing to tai.
        if(charSize < 8)
        {
         paint.setTextAlign(Paint.Align.LEFT);
         if(phi > 9)
         {
          message = mRes.getString(com.calvilor_3.R.string.score_code_86)+" : ";
         }else
          message = (mRes.getString(2131099656+charKind)+" : ");
         mBufferGraphics.drawText(message, 0,message.length(), shapeX, shapeY, paint);
         paint.setTextAlign(Paint.Align.RIGHT);
         message = (omicron)+mRes.getString(com.calvilor_3.R.string.textTai);
         mBufferGraphics.drawText(message, 0,message.length(), scoreValueOffset+shapeX, shapeY, paint);
         shapeY += scoreLineGap;
         tai += omicron;
         charSize++;
        }
        if(phi == columnCount)
        {
         gamma = omicron;
        }
        else
        {
         gamma = carried;
        }
       }
       pixelpoint = pixelpoint >> 1;
       charKind++;
      }
     }
     else  charKind = charKind + 16;//no hit
    }
    // tai holds only the values that were drawn, so a larger total puts "..." on the fifth line.
    if(this.fanCount2 > tai)
    {
     paint.setTextAlign(Paint.Align.LEFT);
     message = "...";
     mBufferGraphics.drawText(message, 0,message.length(), infoLeft, infoTop+scoreLineGap*5-ascent, paint);
    }
    paint.setARGB(255, 0,255,255);
    // For example, fanCount 30, fanCount2 5 and baseScore 20 move 130 points.
    int carolus = this.fanCount + this.fanCount2*this.baseScore;
    shapeX = northX;
    shapeY = northY - ascent;
    paint.setTextAlign(Paint.Align.LEFT);
    message = mRes.getString(com.calvilor_3.R.string.score_sum);
    mBufferGraphics.drawText(message, 0,message.length(), shapeX, shapeY, paint);
    paint.setTextAlign(Paint.Align.RIGHT);
    message =  this.fanCount2+mRes.getString(com.calvilor_3.R.string.textTai);
    mBufferGraphics.drawText(message, 0,message.length(), scoreValueOffset+shapeX, shapeY, paint);
    paint.setTextAlign(Paint.Align.LEFT);
    paint.setTextSize(FS2);
    int iota = (int)paint.getFontMetrics().ascent;
    // Seat chowCount pays currentSeat. If both are the same seat, the sum doesn't change but the
    // line still shows +.
    pointsLeft[currentSeat]+=carolus;
    pointsLeft[chowCount]-=carolus;
    for(int i = 0; i < 2;i++)
    {
     if(currentSeat == i)
     {
      paint.setARGB(255, 0,0,255);
      message = "+"+carolus;
     }
     else if(chowCount == i)
     {
      paint.setARGB(255, 255,0,0);
      message = "-"+carolus;
     }
     else
     {
      paint.setARGB(255, 255,255,255);
      message = "0";
     }
     if(i == 0)
     {
      shapeX = discardSouthX;
      shapeY = discardSouthY;
     }
     else if (i == 1)
     {
      shapeX = discardNorthX;
      shapeY = discardNorthY;
     }
     shapeY = shapeY -iota;
     mBufferGraphics.drawText(message, 0,message.length(), shapeX, shapeY, paint);
     if(i == 0)
     {
      shapeX = scoreSouthX;
      shapeY = scoreSouthY;
     }
     else if (i == 1)
     {
      shapeX = scoreNorthX;
      shapeY = scoreNorthY;
     }
     paint.setARGB(255, 255,255,0);
     message = "("+pointsLeft[i]+")";
     shapeY = shapeY -iota;
     mBufferGraphics.drawText(message, 0,message.length(), shapeX, shapeY, paint);
    }
    // dealerCounter moves down when seat 1 pays and up otherwise. Below 0 it goes back a round, or
    // clamps at 0 in round 0. At 4 it starts the next round, so it always ends in 0 to 3.
    if(this.chowCount == 1 )
    {
     dealerCounter--;
     flagO = false;
     flagP = true;
    }
    else
    {
     dealerCounter++; 
     flagO = true;
    }
    if(dealerCounter < 0)
    {
     if(this.roundIndex == 0)
     {
      flagP = false;
      dealerCounter = 0;
     }
     else
     {
      pointsLeft[0] = 2000;
      this.roundIndex--;
      dealerCounter = 3;
     }   
    }
    else if(dealerCounter >= 4) 
    {
     pointsLeft[0] = 2000;
     dealerCounter = 0;
     dealerStreak = 0;
     roundIndex++;
    }
    dealerStreak = dealerCounter;
    // If seat 0 runs out, it is refilled to 2000 and play moves on a round unless the counter is
    // already 0.
    if(pointsLeft[0] <= 0)
    {
     pointsLeft[0] = 2000;
     if(dealerCounter != 0)
     {
      dealerCounter = 0;
      dealerStreak = 0;
      roundIndex++;
     }
    }
    for(int acre = 0; acre < 2;acre++)
    {
     // The score keys for the two seats must follow each other, starting at KEY_SCORE_1.
     game.savePrefInt(MahjongParadise.KEY_SCORE_1+acre,pointsLeft[acre]);
    }
    game.savePrefInt(MahjongParadise.KEY_GIRL,this.roundIndex);
    game.savePrefInt(MahjongParadise.KEY_DRESS,this.dealerStreak);
    drawFrame();
    this.animating2 = true;
    buttonVisible = true;
    return;
   }
   // The checks run in order: seat 1 out of points, flagO, flagP, seat 1 under 1000, then the
   // difficulty dialog. Only the last path advances at once. The others set buttonPressed, so the
   // next tap is handled by loseButtonRect.
   if (buttonVisible && buttonRect.contains(viewX, viewY))
   {
    if(pointsLeft[1] <= 0)
    {
     dialogOpen = true;
     drawOverlay(bannerBitmap);
     drawFrame();
     buttonVisible = false; 
     buttonPressed = true;
    }else if(flagO)
    {
     drawOverlay(buttonBitmap2);
     drawFrame();
     buttonVisible = false; 
     buttonPressed = true;
    }else if(flagP)
    {
     drawOverlay(hintBitmap);
     drawFrame();
     buttonVisible = false; 
     buttonPressed = true;
    }else if (pointsLeft[1] < 1000)
    {
     game.scoreAwarded = true;
     game.rewardScore();
     drawScoreDialog();
     drawFrame();
     buttonVisible = false; 
     buttonPressed = true;
    }
    else if(difficulty >= 2 && !game.huDialogShown)
    {
     difficulty = 1;
     game.rewardScore();
     drawHuDialog();
     drawFrame();
     buttonVisible = false; 
     buttonPressed = true;
    }else
    {
     advanceRound();
     buttonVisible = false;
    }
   }
   else if (buttonPressed && loseButtonRect.contains(viewX, viewY))
   {
    // Both resets write round 0, streak 0 and 2000 points per seat before leaving.
    if (flagR)
    {
     flagR = false;
     game.savePrefInt(MahjongParadise.KEY_GIRL,0);
     game.savePrefInt(MahjongParadise.KEY_DRESS,0);
     for(int acre = 0; acre < 2;acre++)
     {
      game.savePrefInt(MahjongParadise.KEY_SCORE_1+acre,2000);
     }
     game.showWelcomeScreen(true);
     return;
    }
    if(dialogOpen)
    {
     game.savePrefInt(MahjongParadise.KEY_GIRL,0);
     game.savePrefInt(MahjongParadise.KEY_DRESS,0);
     for(int acre = 0; acre < 2;acre++)
     {
      game.savePrefInt(MahjongParadise.KEY_SCORE_1+acre,2000);
     }
     game.finish();
     return;
    }
    // scoreAwarded stops the reward from being given twice. difficulty drops to 1 so the dialog
    // below shows only once.
    if (pointsLeft[1] < 1000 && !game.scoreAwarded)
    {
     game.scoreAwarded = true;
     game.rewardScore();
     drawScoreDialog();
     drawFrame();
    }
    else if(difficulty  >= 2 && !game.huDialogShown)
    {
     difficulty = 1;
     game.rewardScore();
     drawHuDialog();
     drawFrame();
    }
    else
    {
     game.scoreAwarded = false;
     game.hideNotif();
     // The flags are cleared only when advanceRound returns true. Otherwise the same tap can be
     // tried again.
     if(advanceRound())
     {
      flagO = false;
      flagP = false;
      buttonPressed = false;
     }
    }
   }
  }
  else if (canDiscard2)
  {
   if (this.animating)
   {
    // Offers are hit-tested at TILE_LIMIT pixels per column from HAND_X, without claimOffset, e.g.
    // x 200 gives column 3.
    if(viewY >= HAND_TOP && viewY <= HAND_TOP+TILE_HEIGHT)
    {
     int offsetX = viewX - HAND_X;
     if (offsetX >= 0)
     {
      int column = offsetX / TILE_LIMIT;
      byte targetTile = -1;
      if(!this.kongPending)
      {
       for(int slot = 0;slot < 3; slot++)
       {
        // chowCounts holds up to three offered columns. Setting slot to 3 ends the search at the
        // first match.
        if(chowCounts[slot] == column)
        {
         int tileIndex = chowCounts[slot]+emptySlot;
         targetTile = handTiles2[1][tileIndex];
         if(targetTile > lastTile)
         {
          this.loadSound(targetTile-2,1);
         }
         else
          loadSound(targetTile,1);
         slot = 3;
        }
       }
       if(targetTile >= 0)
       {
        resolveChow(1);
        declareKong(1);
        this.chow = false;
        this.pon = false;
        this.canPong2 = false;
        this.canKong2 = false;
        this.canSelfPick = false;
        checkClaims();
        this.needsRedraw = false;
        drawFrame();
        animating = false;
        handSorted = true;
        markAction(0, 1);
        lastDiscard = -1;
        peekTile(1);
       }
       // Every tap in this mode returns here, whether a choice matched or not.
       return;
      }
      int slot = 0;
      while(slot < 4)
      {
       if(handCounts[slot] == column)
       {
        int tileIndex = handCounts[slot]+emptySlot;
        byte kongTile = handTiles2[1][tileIndex];
        // All four offers are cleared before the hand is rebuilt, so no stale column can be picked
        // again.
        handCounts[3] = handCounts[2] = handCounts[1] = handCounts[0] = -1;
        this.kongPending = false;
        animating = false;
        rebuildHand(1,(byte) 3,true,kongTile);
        resolveChow(1);
        declareKong(1);
        chowMode = false;
        this.chow = false;
        this.pon = false;
        this.canPong2 = false;
        this.canKong2 = false;
        checkClaims();
        this.needsRedraw = false;
        drawFrame();
        sleepQuietly(300);
        markAction(4, 1);
        this.claimCount = countChowChoices();
        this.dealComplete = false;
        // A win after the kong ends the turn through scoreHand. Otherwise a new chow or kong offer
        // may follow, or the player goes back to discarding.
        if(canPon(currentSeat))
        {
         this.checkWinningHand(currentSeat, true, true);
         drawing2 = true;
         this.callType = 1;
         showEffect(0);
         pickUpSeat(1);
         this.chowCount = 0;
         drawFrame();
         markAction(6, currentSeat);
         sleepQuietly(500);
         scoreHand(false);
         return;
        }
        if(this.claimCount > 0)
        {
         this.chow = true;
         chowMode = true;
         declareKong(1);
         checkClaims();
         drawFrame();
         // slot = 4 together with the slot++ below leaves the loop after the first match.
         slot = 4;
        }
        else if(canDeclareKong(1))
        {
         this.chow = true;
         this.kongPending = true;
         declareKong(1);
         checkClaims();
         drawFrame();
         slot = 4;
        }
        else
        {
         declareKong(1);
         this.canSelfPick = false;
         checkClaims();
         drawFrame();
         sleepQuietly(200);
         animating = false;
         handSorted = true;
         markAction(0, 1);
         lastDiscard = -1;
         peekTile(1);
         slot = 4;
        }
       }
       slot++;
      }
     }
    }
   }
   else if(handSorted && viewY >= HAND_TOP && viewY <= HAND_TOP+TILE_HEIGHT)
   {
    // map the touch x to a tile of the player's hand
    int offsetX = viewX - (HAND_X+claimOffset);
    int column = columnAt(offsetX);
    if (offsetX >= 0 && column >= 0)
    {
     // a second tap on the selected tile discards it
     if (column == lastDiscard)
     {
      int hand = 0;
      // hand becomes the first of 24 slots in state 0, where the hand's tiles start. If no slot is
      // 0, it stays 0.
      for(int warid = 0; warid < 24; warid++)
      {
       if(tileStates[1][warid] == 0)
       {
        hand = warid;
        warid = 24;
       }
      }
      this.discardLocked = false;
      lastTile = handTiles2[1][column + hand];
      // The discard is counted in tileCounts, and its slot is set to -1 with state 4.
      tileCounts[lastTile]++;
      drawCount++;
      handTiles2[1][column + hand] = -1;
      tileStates[1][hand + column] = 4;
      handSize--;
      resolveChow(1);
      this.soundPlayer.playSound(2);
      stopTimer(0);
      handSorted = false;
      lastDiscard = -1;
      declareKong(1);
      this.needsRedraw = true;
      drawFrame();
      canHu = false;
      this.canSelfPick=false;
      this.chow = false;
      this.pon = false;
      this.canPong2 = false;
      this.canKong2 = false;
      checkClaims();
      // The turn passes to seat 0, and discarding stays off until it is turned on again.
      this.lastDiscardIndex = 1;
      this.currentSeat = 0;
      this.canDiscard2 = false;
      this.canDiscard = false;
      sleepQuietly(200);
      return;
     }
     // A first tap only selects a column that lies inside the hand.
     if (this.handSize > column && column >= 0)
     {
      lastDiscard = column;
      declareKong(1);
      drawFrame();
     }
    }
   }
  }
 }
}
