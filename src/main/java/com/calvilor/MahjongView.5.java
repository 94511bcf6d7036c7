package com.calvilor;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.lang.reflect.Array;

public class MahjongView extends SurfaceView implements SurfaceHolder.Callback {
   public static int boardWidth = 240;
   public static int TILE_HEIGHT = 36;
   private int windTile;
   private int bonusCount;
   private int claimTile;
   int dealerSeat;
   int currentSeat;
   private int chowCount;
   int drawIndex;
   int lastTile;
   private int callType;
   private int meldCount;
   private byte[][] meldTiles;
   boolean claimed;
   private int fallbackTile;
   int drawCount;
   byte[][] handTiles2;
   byte[][] checkState2;
   int[] tileCounts;
   private int[] tileCounts2;
   int handSize;
   private int[] fanFlags;
   public Rect bounds;

   /**
    * Scores the finished hand of currentSeat by setting bits in the six words of fanFlags. Tiles
    * 0-3 are counted as wind sets, 4-6 as dragon sets, and 7-15, 16-24 and 25-33 as three suits of
    * nine ranks. Sets found in handTiles2 are appended to meldTiles after the rows already there.
    * meldCount is never reset here, so meldTiles must have room for those extra rows.
    */
   private void evaluateHand(boolean selfTouchedTile) {
      int[] chowStarts = new int[5];
      int[] pungTiles = new int[5];
      int[] spareTiles = new int[3];
      int[] sameChowRuns = new int[3];
      int[] stepChowRuns = new int[3];
      int[] handCounts = new int[36];
      // callType 0 only bumps bonusCount and leaves fanFlags as the previous call left them.
      if (this.callType == 0) {
         ++this.bonusCount;
      } else {
         // Clears all six flag words so bits from an earlier hand do not carry over.
         for (int k = 0; k < 6; ++k) {
            this.fanFlags[k] = 0;
         }

         int winTile;
         // With callType 2 the winning tile is lastTile. It is also seeded into the counts at 85
         // and 219, alongside the tiles scanned from handTiles2.
         if (this.callType == 2) {
            winTile = this.lastTile;
         } else {
            winTile = this.fallbackTile;
         }

         // chowCount becomes 1 for seat 0 and 0 otherwise. It is compared with dealerSeat when the
         // dealer flags are set.
         if (this.currentSeat == 0) {
            this.chowCount = 1;
         } else {
            this.chowCount = 0;
         }

         // bonusCount keeps counting while the dealer wins. Otherwise its value moves to claimTile
         // and the count restarts at 0. A value above 1 sets fanFlags[5] bit 0x400 below.
         if (this.currentSeat == this.dealerSeat) {
            ++this.bonusCount;
         } else {
            this.claimTile = this.bonusCount;
            this.bonusCount = 0;
         }

         int secondSetMisses = 0;
         int suit1Count = 0;
         int chow22Count = 0;
         // Starts at 1 and grows by one per loose tile and by four per concealed kong.
         this.handSize = 1;
         boolean endWait = false;
         boolean middleWait;
         int concealedPungs;
         int fiveSets;
         byte pairTile;
         // meldTiles rows already present are read first to decide the kind of wait and to find
         // the pair. The counts built here are cleared again before the hand is scanned.
         if (this.meldCount > 0) {
            int meldsBefore = this.meldCount;

            for (int t = 0; t < 36; ++t) {
               this.tileCounts2[t] = 0;
            }

            if (this.callType == 2) {
               this.tileCounts2[this.lastTile] = 1;
            }

            spareTiles[2] = -1;
            spareTiles[1] = -1;
            spareTiles[0] = -1;
            pairTile = -1;
            concealedPungs = 0;
            boolean endAtLow = false;
            middleWait = false;
            fiveSets = 0;

            for (int m = 0; m < this.meldCount; ++m) {
               byte first = this.meldTiles[m][0];
               byte second = this.meldTiles[m][1];
               byte third = this.meldTiles[m][2];
               // Two equal leading tiles are a pung when the third also matches, otherwise a pair.
               if (first == second) {
                  if (first == third) {
                     pungTiles[concealedPungs] = first;
                     ++concealedPungs;
                     this.tileCounts2[first] += 3;
                  } else {
                     this.tileCounts2[first] += 2;
                     pairTile = first;
                  }

                  // 11, 20 and 29 are rank five of each suit (suit start + 4).
                  if (first == 11 || first == 20 || first == 29) {
                     ++fiveSets;
                  }
               } else if (first >= 7) {
                  int low = Math.min(first, Math.min(second, third));
                  ++this.tileCounts2[low];
                  ++this.tileCounts2[low + 1];
                  ++this.tileCounts2[low + 2];
                  // track whether the winning tile completed a chow at its end or in its middle
                  if (!endWait && !middleWait) {
                     if (low == winTile) {
                        endWait = true;
                        endAtLow = true;
                     } else {
                        int high = Math.max(low, Math.max(second, third));
                        if (high == winTile) {
                           endWait = true;
                        } else if ((high + low) >> 1 == winTile) {
                           middleWait = true;
                        }
                     }
                  } else if (endWait) {
                     if (endAtLow) {
                        if (Math.max(low, Math.max(second, third)) == winTile) {
                           endAtLow = false;
                           endWait = false;
                        }
                     } else {
                        low = Math.min(low, Math.min(second, third));
                        if (low == winTile) {
                           endWait = false;
                        }
                     }
                  } else if (middleWait) {
                     if (low == winTile) {
                        middleWait = false;
                        endWait = true;
                        endAtLow = true;
                     } else if (Math.max(low, Math.max(second, third)) == winTile) {
                        endWait = true;
                        middleWait = false;
                     }
                  }

                  // A low end of rank 3, 4 or 5 means the chow holds a five, e.g. 9-10-11.
                  if (low >= 9 && low <= 11 || low >= 18 && low <= 20 || low >= 27 && low <= 29) {
                     ++fiveSets;
                  }
               }
            }

            // the winning tile completed the pair: check that it was a single wait
            if (pairTile == winTile) {
               boolean singleWait;
               // An honour pair can only have been waited on singly.
               if (winTile <= 6) {
                  singleWait = true;
               } else if (winTile != 7 && winTile != 16 && winTile != 25) {
                  if (winTile != 15 && winTile != 24 && winTile != 33) {
                     if (this.tileCounts2[winTile - 1] == 0 && this.tileCounts2[winTile + 1] == 0) {
                        singleWait = true;
                     } else if (this.tileCounts2[winTile] == 3) {
                        if (this.tileCounts2[winTile - 1] == 0 && this.tileCounts2[winTile + 1] == 1 && this.tileCounts2[winTile + 2] == 1) {
                           singleWait = winTile == 14 || winTile == 23 || winTile == 32;
                        } else if (this.tileCounts2[winTile + 1] == 0 && this.tileCounts2[winTile - 1] == 1 && this.tileCounts2[winTile - 2] == 1) {
                           singleWait = winTile == 8 || winTile == 17 || winTile == 26;
                        } else if (this.tileCounts2[winTile - 1] == 1 && this.tileCounts2[winTile + 1] == 1) {
                           if (winTile != 8 && winTile != 17 && winTile != 26) {
                              if (winTile != 14 && winTile != 23 && winTile != 32) {
                                 singleWait = this.tileCounts2[winTile - 2] == 0 && this.tileCounts2[winTile + 2] == 0;
                              } else {
                                 singleWait = true;
                              }
                           } else {
                              singleWait = true;
                           }
                        } else {
                           singleWait = false;
                        }
                     } else {
                        singleWait = false;
                     }
                  } else if (this.tileCounts2[winTile - 1] == 0) {
                     singleWait = true;
                  } else {
                     singleWait = this.tileCounts2[winTile - 1] == 1 && this.tileCounts2[winTile] == 3 && this.tileCounts2[winTile - 3] == 4;
                  }
               } else if (this.tileCounts2[winTile + 1] == 0) {
                  singleWait = true;
               } else {
                  singleWait = this.tileCounts2[winTile + 1] == 1 && this.tileCounts2[winTile] == 3 && this.tileCounts2[winTile + 3] == 4;
               }

               if (singleWait) {
                  // Single-wait bit, set only when the winning tile completed the pair.
                  this.fanFlags[4] |= 4;
               }
            }
         } else {
            middleWait = false;
            pairTile = -1;
            concealedPungs = 0;
            endWait = false;
            fiveSets = 0;
         }

         // Rebuilds both count tables from scratch. tileCounts2 covers the whole hand, while
         // handCounts leaves out kongs.
         for (int t = 0; t < 36; ++t) {
            this.tileCounts2[t] = handCounts[t] = 0;
         }

         if (this.callType == 2) {
            this.tileCounts2[this.lastTile] = 1;
            handCounts[this.lastTile] = 1;
         }

         int exposedSets = 0;
         int meldedPungs = 0;
         int kongCount = 0;
         int pos = 0;
         int concealedKongs = 0;

         // Walks at most 24 slots of the seat's row. checkState2 0 is a loose tile. 4 ends the
         // scan. 3 and 2 are four-tile sets, so the walk skips 4 slots. Any other state is a
         // three-tile set, so it skips 3.
         while (pos < 24) {
            byte tile = this.handTiles2[this.currentSeat][pos];
            if (this.checkState2[this.currentSeat][pos] == 0) {
               ++this.handSize;
               ++this.tileCounts2[tile];
               ++handCounts[tile];
               ++pos;
            } else if (this.checkState2[this.currentSeat][pos] == 4) {
               // Forces the while loop to end.
               pos = 24;
            } else {
               if (this.checkState2[this.currentSeat][pos] == 3) {
                  if (tile == 11 || tile == 20 || tile == 29) {
                     ++fiveSets;
                  }

                  this.meldTiles[this.meldCount][0] = tile;
                  this.meldTiles[this.meldCount][1] = tile;
                  this.meldTiles[this.meldCount][2] = tile;
                  this.meldTiles[this.meldCount][3] = tile;
                  ++this.meldCount;
                  pos += 4;
                  ++concealedKongs;
                  ++kongCount;
                  // The count is assigned, not added, so a kong tile already seeded from lastTile
                  // still reads 4. Kongs are kept out of handCounts, so handCounts only sees loose
                  // tiles, pungs and chows.
                  this.tileCounts2[tile] = 4;
                  this.handSize += 4;
                  continue;
               }

               if (this.checkState2[this.currentSeat][pos] == 2) {
                  if (tile == 11 || tile == 20 || tile == 29) {
                     ++fiveSets;
                  }

                  this.meldTiles[this.meldCount][0] = tile;
                  this.meldTiles[this.meldCount][1] = tile;
                  this.meldTiles[this.meldCount][2] = tile;
                  this.meldTiles[this.meldCount][3] = tile;
                  ++this.meldCount;
                  this.tileCounts2[tile] = 4;
                  pos += 4;
                  ++kongCount;
                  ++exposedSets;
                  continue;
               }

               // A three-tile set whose first two tiles match is a pung. Otherwise it is a chow
               // built from its lowest tile.
               byte next = this.handTiles2[this.currentSeat][pos + 1];
               if (tile == next) {
                  if (tile == 11 || tile == 20 || tile == 29) {
                     ++fiveSets;
                  }

                  // Pungs from handTiles2 are stored after those from meldTiles, so both share
                  // pungTiles. pungTiles has five slots.
                  pungTiles[concealedPungs + meldedPungs] = tile;
                  ++meldedPungs;
                  this.meldTiles[this.meldCount][0] = tile;
                  this.meldTiles[this.meldCount][1] = tile;
                  this.meldTiles[this.meldCount][2] = tile;
                  this.meldTiles[this.meldCount][3] = -1;
                  ++this.meldCount;
                  this.tileCounts2[tile] += 3;
                  handCounts[tile] += 3;
               } else {
                  int low = Math.min(tile, Math.min(next, this.handTiles2[this.currentSeat][pos + 2]));
                  if (low >= 9 && low <= 11 || low >= 18 && low <= 20 || low >= 27 && low <= 29) {
                     ++fiveSets;
                  }

                  this.meldTiles[this.meldCount][0] = (byte) low;
                  this.meldTiles[this.meldCount][1] = (byte) (low + 1);
                  this.meldTiles[this.meldCount][2] = (byte) (low + 2);
                  this.meldTiles[this.meldCount][3] = -1;
                  ++this.meldCount;
                  ++this.tileCounts2[low];
                  ++handCounts[low];
                  ++this.tileCounts2[low + 1];
                  ++handCounts[low + 1];
                  ++this.tileCounts2[low + 2];
                  ++handCounts[low + 2];
               }

               pos += 3;
               ++exposedSets;
            }
         }

         // These flags apply only when claimed is false and drawIndex is at most 28. With callType
         // 1, the dealer at drawIndex 27 gets bit 0x8000 and anyone else gets 0x4000. Otherwise
         // drawCount of 2 or less gives 0x2000.
         if (!this.claimed && this.drawIndex <= 28) {
            if (this.callType == 1) {
               if (this.drawIndex == 27 && this.currentSeat == this.dealerSeat) {
                  this.fanFlags[0] |= 0x8000;
               } else {
                  this.fanFlags[0] |= 0x4000;
               }
            } else if (this.drawCount <= 2) {
               this.fanFlags[0] |= 0x2000;
            }
         }

         if (this.callType == 1) {
            if (selfTouchedTile) {
               this.fanFlags[3] |= 0x4000;
            } else {
               this.fanFlags[5] |= 0x1000;
            }
         }

         if (this.currentSeat == this.dealerSeat) {
            this.fanFlags[5] |= 0x800;
            if (this.bonusCount > 1) {
               this.fanFlags[5] |= 0x400;
            }
         } else if (this.chowCount == this.dealerSeat) {
            this.fanFlags[5] |= 0x800;
         }

         int fourIndex;
         // The loop exits early by setting the index to 100. Since kongs are not in handCounts,
         // this finds four of one tile that were not declared as a kong.
         for (fourIndex = 0; fourIndex < 36; ++fourIndex) {
            if (handCounts[fourIndex] == 4) {
               fourIndex = 100;
            }
         }

         if (fourIndex >= 100) {
            this.fanFlags[4] |= 0x1000;
         }

         if (endWait) {
            this.fanFlags[5] |= 0x8000;
         } else if (middleWait) {
            this.fanFlags[5] |= 0x4000;
         }

         if (this.tileCounts[winTile] == 4) {
            this.fanFlags[3] |= 4;
         }

         if (exposedSets == 0) {
            this.fanFlags[3] |= 2;
         }

         if (kongCount == 4) {
            this.fanFlags[0] |= 0x40;
         } else if (kongCount == 3) {
            this.fanFlags[1] |= 0x80;
         } else if (kongCount == 2 && concealedKongs == 2) {
            this.fanFlags[3] |= 0x200;
         } else if (kongCount == 2 && concealedKongs == 0) {
            this.fanFlags[3] |= 8;
         } else if (kongCount > 0) {
            if (concealedKongs > 0) {
               this.fanFlags[4] |= 0x800;
            }

            if (kongCount > concealedKongs) {
               this.fanFlags[5] |= 0x2000;
            }
         }

         if (exposedSets == 0 && this.callType == 1) {
            this.fanFlags[3] |= 0x10;
         }

         // concealedPungs counts pungs from the meldTiles rows present on entry. meldedPungs
         // counts pungs from handTiles2.
         if (concealedPungs == 4) {
            this.fanFlags[1] |= 0x2000;
         } else {
            if (meldedPungs + concealedPungs + kongCount == 4) {
               this.fanFlags[3] |= 0x800;
            }

            if (concealedPungs == 3) {
               this.fanFlags[2] |= 0x800;
            } else if (concealedPungs == 2) {
               this.fanFlags[4] |= 0x100;
            } else if (exposedSets == 4 && this.callType != 1) {
               this.fanFlags[3] |= 0x20;
            }
         }

         // fiveSets counts sets holding a rank five (11, 20, 29). Five such sets give fanFlags[2]
         // bit 0x400, and the high/low scan is skipped. In the scan, ranks 1-4 clear allHigh,
         // ranks 6-9 clear allLow, fives clear neither, and honours clear both. t is set to 100 to
         // stop once both are false.
         if (fiveSets != 5) {
            boolean allHigh = true;
            int t = 0;
            boolean allLow = true;
            for (; t < 36; ++t) {
               if (this.tileCounts2[t] > 0) {
                  if (t > 6 && t != 11 && t != 20 && t != 29) {
                     if (t < 11) {
                        allHigh = false;
                        if (!allLow) {
                           t = 100;
                        }
                     } else if (t <= 15) {
                        allLow = false;
                        if (!allHigh) {
                           t = 100;
                        }
                     } else if (t < 20) {
                        allHigh = false;
                        if (!allLow) {
                           t = 100;
                        }
                     } else if (t <= 24) {
                        allLow = false;
                        if (!allHigh) {
                           t = 100;
                        }
                     } else if (t < 29) {
                        allHigh = false;
                        if (!allLow) {
                           t = 100;
                        }
                     } else if (t <= 33) {
                        allLow = false;
                        if (!allHigh) {
                           t = 100;
                        }
                     }
                  } else {
                     allHigh = false;
                     t = 100;
                     allLow = false;
                  }
               }
            }

            // t below 100 means the scan ran to the end without hitting an honour tile or clearing
            // both flags.
            if (t < 100) {
               if (allHigh) {
                  this.fanFlags[2] |= 0x100;
               } else if (allLow) {
                  this.fanFlags[2] |= 0x80;
               }
            }
         } else {
            this.fanFlags[2] |= 0x400;
         }

         // thirteen orphans: twelve single honours and terminals plus one pair
         boolean handDone;
         // Only thirteen kinds qualify: codes 0-6 plus 7, 15, 16, 24, 25 and 33. Twelve singles
         // and one pair make 14 tiles. handDone then suppresses the later pattern checks.
         if (this.meldCount <= 1) {
            int orphanPairs = 0;
            int orphanSingles = 0;
            for (int t = 0; t < 36; ++t) {
               int count = this.tileCounts2[t];
               if (count == 1) {
                  if (t <= 6 || t == 7 || t == 15 || t == 16 || t == 24 || t == 25 || t == 33) {
                     ++orphanSingles;
                  }
               } else if (count == 2 && (t <= 6 || t == 7 || t == 15 || t == 16 || t == 24 || t == 25 || t == 33)) {
                  ++orphanPairs;
               }
            }

            if (orphanSingles == 12 && orphanPairs == 1) {
               this.fanFlags[0] |= 0x200;
               handDone = true;
            } else {
               handDone = false;
            }
         } else {
            handDone = false;
         }

         int chow7Count = 0;
         int chow10Count = 0;
         int chow13Count = 0;
         int chow16Count = 0;
         int chow19Count = 0;
         int chow25Count = 0;
         int chow28Count = 0;
         int chow31Count = 0;
         int chowTotal = 0;
         int lowSets = 0;
         int midSets = 0;
         int highSets = 0;
         int evenSets = 0;
         int suit2Count = 0;
         int suit3Count = 0;
         if (!handDone) {
            int highTerminalSets = 0;
            int lowTerminalSets = 0;
            int dragonSets = 0;
            int windSets = 0;

            for (int m = 0; m < this.meldCount; ++m) {
               byte first = this.meldTiles[m][0];
               byte second = this.meldTiles[m][1];
               byte third = this.meldTiles[m][2];
               if (first == second && (third == 255 || third != first)) {
                  pairTile = first;
               }

               // Every meld row starting with a wind counts here, pairs included. So windSets +
               // dragonSets == 5 means every row is honours.
               if (first <= 3) {
                  ++windSets;
                  // A pung or kong of windTile sets fanFlags[3] bit 1.
                  if (first == this.windTile && third == first) {
                     this.fanFlags[3] |= 1;
                  }
               } else if (first <= 6) {
                  ++dragonSets;
               } else if (first != second && first != third) {
                  int low = Math.min(first, Math.min(second, third));
                  chowStarts[chowTotal] = low;
                  ++chowTotal;
                  // Chows are classed by start: rank 1 (7, 16, 25) is low, rank 4 (10, 19, 28) is
                  // mid, and rank 7 (13, 22, 31) is high. Other starts are only recorded in
                  // chowStarts.
                  if (low != 7 && low != 16 && low != 25) {
                     if (low != 13 && low != 22 && low != 31) {
                        if (low == 10 || low == 19 || low == 28) {
                           ++midSets;
                           if (low == 10) {
                              ++chow10Count;
                           } else if (low == 19) {
                              ++chow19Count;
                           } else {
                              ++chow28Count;
                           }
                        }
                     } else {
                        ++highSets;
                        if (low == 13) {
                           ++chow13Count;
                        } else if (low == 22) {
                           ++chow22Count;
                        } else {
                           ++chow31Count;
                        }
                     }
                  } else {
                     ++lowSets;
                     if (low == 7) {
                        ++chow7Count;
                     } else if (low == 16) {
                        ++chow16Count;
                     } else {
                        ++chow25Count;
                     }
                  }
               } else if (first == second) {
                  // Pungs and pairs of ranks 1-3 are low, 4-6 mid and 7-9 high. Ones and nines are
                  // also counted as terminal sets.
                  if (first >= 7 && first <= 9 || first >= 16 && first <= 18 || first >= 25 && first <= 27) {
                     ++lowSets;
                     if (first == 7 || first == 16 || first == 25) {
                        ++lowTerminalSets;
                     }
                  } else if (first >= 10 && first <= 12 || first >= 19 && first <= 21 || first >= 28 && first <= 30) {
                     ++midSets;
                  } else if (first >= 13 && first <= 15 || first >= 22 && first <= 24 || first >= 31 && first <= 33) {
                     ++highSets;
                     if (first == 15 || first == 24 || first == 33) {
                        ++highTerminalSets;
                     }
                  }

                  // Rank index within the suit. An odd index is an even rank, e.g. tile 8 gives 8
                  // - 7 = 1, which is rank two. Honour rows fall into the last branch and give
                  // negative values.
                  if ((first >= 25 ? first - 25 : first >= 16 ? first - 16 : first - 7) % 2 == 1) {
                     ++evenSets;
                  }
               }
            }

            if (chowTotal == 4) {
               this.fanFlags[4] |= 0x2000;
            }

            // pairTile is -1 when no pair row was seen, which also passes the <= 6 test.
            if (windSets + dragonSets == 5 && pairTile <= 6) {
               this.fanFlags[1] |= 0x4000;
            }

            if (chow7Count == 1 && chow13Count == 1 || chow16Count == 1 && chow22Count == 1 || chow25Count == 1 && chow31Count == 1) {
               this.fanFlags[4] |= 0x10;
            }

            // lowTerminalSets and highTerminalSets include a terminal pair, so one is taken off
            // when the pair is a one or a nine.
            if (lowTerminalSets + highTerminalSets > 0) {
               int terminalSets = lowTerminalSets + highTerminalSets;
               if ((pairTile == 7 || pairTile == 15 || pairTile == 16 || pairTile == 24 || pairTile == 25 || pairTile == 33 ? terminalSets - 1 : terminalSets) > 0) {
                  this.fanFlags[4] |= 0x20;
               }
            }

            // Requires no honour sets and no ones or nines anywhere in the hand.
            if (windSets == 0 && dragonSets == 0 && this.tileCounts2[7] == 0 && this.tileCounts2[15] == 0 && this.tileCounts2[16] == 0 && this.tileCounts2[24] == 0
                    && this.tileCounts2[25] == 0 && this.tileCounts2[33] == 0) {
               this.fanFlags[4] |= 0x400;
            }

            if (windSets == 0 && dragonSets == 0) {
               this.fanFlags[4] |= 1;
            }

            // Every pung and pair is a terminal, with no middle sets and no chows.
            if (lowSets == lowTerminalSets && highSets == highTerminalSets && midSets == 0 && chowTotal == 0) {
               if (windSets == 0 && dragonSets == 0) {
                  this.fanFlags[1] |= 0x8000;
               } else if (lowTerminalSets > 0 || highTerminalSets > 0) {
                  this.fanFlags[1] |= 0x100;
               }
            } else if (windSets == 0 && dragonSets == 0 && highSets == 5) {
               this.fanFlags[1] |= 8;
            } else if (windSets == 0 && dragonSets == 0 && midSets == 5) {
               this.fanFlags[1] |= 4;
            } else if (windSets == 0 && dragonSets == 0 && lowSets == 5) {
               this.fanFlags[1] |= 2;
            }

            // pairTile above 3 means the pair is not a wind. This also decides the dragon cases
            // below, using the range 4-6.
            if (windSets == 4) {
               if (pairTile > 3) {
                  this.fanFlags[0] |= 0x800;
               } else {
                  this.fanFlags[0] |= 0x10;
               }
            }

            if (dragonSets == 3) {
               if (pairTile > 3 && pairTile < 7) {
                  this.fanFlags[0] |= 8;
               } else {
                  this.fanFlags[0] |= 0x400;
               }
            } else if (dragonSets == 2) {
               if (pairTile > 3 && pairTile < 7) {
                  this.fanFlags[4] |= 0x8000;
               } else {
                  this.fanFlags[3] |= 0x100;
               }
            } else if (dragonSets == 1 && (pairTile <= 3 || pairTile >= 7)) {
               this.fanFlags[4] |= 0x8000;
            }

            // firstSetMisses counts tiles outside 8, 9, 10, 12, 14 and honour 5. secondSetMisses
            // counts tiles outside 7, 11, 13, 15 and honour 4. Honours add one per kind rather
            // than per tile, so only a zero result matters.
            int firstSetMisses = 0;
            for (int t = 0; t < 36; ++t) {
               int count = this.tileCounts2[t];
               if (count > 0 && t >= 7) {
                  if ((t < 8 || t > 10) && t != 12 && t != 14) {
                     firstSetMisses += count;
                  }

                  if (t != 7 && t != 11 && t != 13 && t != 15) {
                     secondSetMisses += count;
                  }

                  if (t <= 15) {
                     suit1Count += count;
                  } else if (t <= 24) {
                     suit2Count += count;
                  } else if (t <= 33) {
                     suit3Count += count;
                  }
               } else if (count > 0) {
                  if (t != 5) {
                     ++firstSetMisses;
                  }

                  if (t != 4) {
                     ++secondSetMisses;
                  }
               }
            }

            if (firstSetMisses == 0) {
               this.fanFlags[0] |= 0x100;
               if (dragonSets == 0) {
                  this.fanFlags[1] |= 1;
               }
            } else if (secondSetMisses == 0) {
               this.fanFlags[0] |= 0x80;
               if (dragonSets == 0) {
                  this.fanFlags[1] |= 1;
               }
            }

            // Sums per suit decide whether all three suits and both honour kinds appear, or
            // whether exactly one suit is missing.
            if (suit1Count > 0 && suit2Count > 0 && suit3Count > 0 && windSets > 0 && dragonSets > 0) {
               this.fanFlags[3] |= 0x40;
            } else if (suit1Count == 0 && suit2Count > 0 && suit3Count > 0 || suit2Count == 0 && suit1Count > 0 && suit3Count > 0
                    || suit3Count == 0 && suit1Count > 0 && suit2Count > 0) {
               this.fanFlags[4] |= 8;
            }

            if (suit1Count > 0 && suit2Count == 0 && suit3Count == 0 || suit2Count > 0 && suit1Count == 0 && suit3Count == 0 || suit3Count > 0 && suit1Count == 0 && suit2Count == 0) {
               if (dragonSets == 0 && windSets == 0) {
                  this.fanFlags[1] |= 1;
               } else {
                  this.fanFlags[3] |= 0x400;
               }
            }

            // one suit only: nine gates, or a weighted sum of the suit's tiles
            if (windSets == 0 && dragonSets == 0 && (suit1Count >= 14 || suit2Count >= 14 || suit3Count >= 14) && (suit1Count >= 14 && suit2Count == 0 && suit3Count == 0
                    || suit1Count == 0 && suit2Count >= 14 && suit3Count == 0 || suit1Count == 0 && suit2Count == 0 && suit3Count >= 14)) {
               int suitStart;
               if (suit1Count == 14) {
                  suitStart = 7;
               } else if (suit2Count == 14) {
                  suitStart = 16;
               } else {
                  suitStart = 25;
               }

               int t;
               // Tests every rank of the single suit. A failure sets t to 100. A pass leaves t at
               // suitStart + 9, which is below 50. Middle ranks must hold 2 copies of the winning
               // tile and 1 of every other tile. The end ranks must hold 4 if the winning tile is
               // there, otherwise 3.
               for (t = suitStart; t <= suitStart + 8; ++t) {
                  if (t != suitStart && t != suitStart + 8) {
                     if (this.tileCounts2[t] == 0 || this.tileCounts2[t] >= 3) {
                        t = 100;
                        continue;
                     }

                     if ((winTile != t || this.tileCounts2[t] != 1) && (winTile == t || this.tileCounts2[t] != 2)) {
                        continue;
                     }
                  } else if (this.tileCounts2[t] >= 3) {
                     if (winTile == t && this.tileCounts2[t] == 3 || winTile != t && this.tileCounts2[t] == 4) {
                        t = 100;
                     }
                     continue;
                  }

                  t = 100;
               }

               if (t < 50) {
                  this.fanFlags[0] |= 0x1000;
                  handDone = true;
               } else if (chowTotal == 4 && lowSets == 2 && highSets == 2) {
                  if (suit1Count == 14 && pairTile == 11 || suit2Count == 14 && pairTile == 20 || suit3Count == 14 && pairTile == 29) {
                     this.fanFlags[1] |= 0x1000;
                     handDone = true;
                  }
               } else {
                  // Weighted sum of ranks 1..9 over the single suit. For example, three each of
                  // ranks 9, 8, 7 and 6 plus a pair of 5 give 27 + 24 + 21 + 18 + 10 = 100. The
                  // most 14 tiles can reach is 126, which fits in a short.
                  short weightSum = 0;
                  for (int w = suitStart; w <= suitStart + 8; ++w) {
                     int count = this.tileCounts2[w];
                     if (count > 0) {
                        weightSum += count * (w - suitStart + 1);
                     }
                  }

                  if (weightSum >= 100) {
                     this.fanFlags[0] |= 2;
                  }
               }
            }
         }

         if (!handDone) {
            // Needs chows at ranks 1, 4 and 7 of one suit holding 9 or more tiles. The counts of
            // tiles 0 and 3 then choose between two flags.
            if (suit1Count >= 9 && chow10Count > 0 && chow7Count > 0 && chow13Count > 0 || suit2Count >= 9 && chow19Count > 0 && chow16Count > 0 && chow22Count > 0
                    || suit3Count >= 9 && chow28Count > 0 && chow25Count > 0 && chow31Count > 0) {
               if (this.tileCounts2[0] == 3 && this.tileCounts2[3] == 2 || this.tileCounts2[0] == 2 && this.tileCounts2[3] == 3) {
                  this.fanFlags[0] |= 4;
               } else {
                  this.fanFlags[2] |= 0x8000;
               }
            } else if (chowTotal == 4 && lowSets == 2 && highSets == 2) {
               boolean mixedStraight = false;
               if (pairTile == 11 && chow16Count == 1 && chow22Count == 1 && chow25Count == 1 && chow31Count == 1) {
                  mixedStraight = true;
               } else if (pairTile == 20 && chow7Count == 1 && chow13Count == 1 && chow25Count == 1 && chow31Count == 1) {
                  mixedStraight = true;
               } else if (pairTile == 29 && chow7Count == 1 && chow13Count == 1 && chow16Count == 1 && chow22Count == 1) {
                  mixedStraight = true;
               }

               if (mixedStraight) {
                  this.fanFlags[2] |= 0x4000;
                  handDone = true;
               }
            }
         }

         // patterns made of pungs
         if (!handDone && concealedPungs + meldedPungs > 1) {
            int pungTotal = concealedPungs + meldedPungs;
            // Holds up to three pung ranks (0-8) per suit, with -1 marking an empty slot.
            int[][] suitPungs = (int[][]) Array.newInstance(int.class, new int[]{3, 3});
            // Exchange sort puts the pung tiles in ascending order, so consecutive pungs sit next
            // to each other.
            for (int a = 0; a < pungTotal; ++a) {
               int current = pungTiles[a];
               for (int b = a + 1; b < pungTotal; ++b) {
                  int other = pungTiles[b];
                  if (current > other) {
                     pungTiles[b] = current;
                     pungTiles[a] = other;
                     current = other;
                  }
               }
            }

            suitPungs[0][0] = suitPungs[0][1] = suitPungs[0][2] = -1;
            suitPungs[1][0] = suitPungs[1][1] = suitPungs[1][2] = -1;
            suitPungs[2][0] = suitPungs[2][1] = suitPungs[2][2] = -1;

            for (int a = 0; a < pungTotal; ++a) {
               int rank = pungTiles[a];
               if (pungTiles[a] >= 7 && pungTiles[a] <= 15) {
                  rank -= 7;
                  if (suitPungs[0][0] == -1) {
                     suitPungs[0][0] = rank;
                  } else if (suitPungs[0][1] == -1) {
                     suitPungs[0][1] = rank;
                  } else if (suitPungs[0][2] == -1) {
                     suitPungs[0][2] = rank;
                  }
               } else if (pungTiles[a] >= 16 && pungTiles[a] <= 24) {
                  rank -= 16;
                  if (suitPungs[1][0] == -1) {
                     suitPungs[1][0] = rank;
                  } else if (suitPungs[1][1] == -1) {
                     suitPungs[1][1] = rank;
                  } else if (suitPungs[1][2] == -1) {
                     suitPungs[1][2] = rank;
                  }
               } else if (pungTiles[a] >= 25 && pungTiles[a] <= 33) {
                  rank -= 25;
                  if (suitPungs[2][0] == -1) {
                     suitPungs[2][0] = rank;
                  } else if (suitPungs[2][1] == -1) {
                     suitPungs[2][1] = rank;
                  } else if (suitPungs[2][2] == -1) {
                     suitPungs[2][2] = rank;
                  }
               }
            }

            int stepPungs = 0;
            int maxSameRank = 0;
            // Takes the first two pung ranks of suit 0 and counts matches in suits 1 and 2. A
            // result of 3 means the same rank appears in all three suits.
            for (int col = 0; col < 2; ++col) {
               int rank = suitPungs[0][col];
               if (rank >= 0) {
                  int sameRank = 1;
                  for (int suit = col + 1; suit < 3; ++suit) {
                     for (int k = 0; k < 3; ++k) {
                        int other = suitPungs[suit][k];
                        if (other >= 0) {
                           if (rank == other) {
                              ++sameRank;
                           }
                        } else {
                           k = 3;
                        }
                     }
                  }

                  maxSameRank = Math.max(maxSameRank, sameRank);
               }
            }

            // Copies a filled slot into the next empty one, so a suit with one pung can still be
            // compared in column 1.
            for (int suit = 0; suit < 3; ++suit) {
               if (suitPungs[suit][0] >= 0 && suitPungs[suit][1] == -1) {
                  suitPungs[suit][1] = suitPungs[suit][0];
               } else if (suitPungs[suit][1] >= 0 && suitPungs[suit][2] == -1) {
                  suitPungs[suit][2] = suitPungs[suit][1];
               }
            }

            // Sorts columns 0 and 1 across suits so that three ranks r, r+1, r+2 can be tested in
            // order.
            for (int col = 0; col < 2; ++col) {
               for (int row = 0; row < 2; ++row) {
                  int value = suitPungs[row][col];
                  if (value >= 0) {
                     for (int other = row + 1; other < 3; ++other) {
                        int otherValue = suitPungs[other][col];
                        if (otherValue >= 0 && otherValue < value) {
                           suitPungs[row][col] = otherValue;
                           suitPungs[other][col] = value;
                           value = otherValue;
                        }
                     }
                  }
               }
            }

            for (int col = 0; col < 2; ++col) {
               int first = suitPungs[0][col];
               int second = suitPungs[1][col];
               int third = suitPungs[2][col];
               if (first >= 0 && second == first + 1 && third == first + 2) {
                  stepPungs = 3;
               }
            }

            if (pungTotal == 4) {
               // pungTiles[0] >= 7 keeps honour pungs out of the consecutive test.
               if (pungTiles[0] >= 7 && pungTiles[1] == pungTiles[0] + 1 && pungTiles[2] == pungTiles[1] + 1 && pungTiles[3] == pungTiles[2] + 1) {
                  this.fanFlags[1] |= 0x400;
                  handDone = true;
               } else if (pungTiles[0] >= 7 && pungTiles[1] == pungTiles[0] + 1 && pungTiles[2] == pungTiles[1] + 1) {
                  this.fanFlags[1] |= 0x20;
                  handDone = true;
               } else if (pungTiles[1] >= 7 && pungTiles[2] == pungTiles[1] + 1 && pungTiles[3] == pungTiles[2] + 1) {
                  this.fanFlags[1] |= 0x20;
                  handDone = true;
               } else if (pairTile >= 8 && evenSets == 5) {
                  this.fanFlags[1] |= 0x10;
                  handDone = true;
               }
            }

            if (!handDone && pungTotal >= 3) {
               // With three pungs, pungTiles[3] is still 0 from allocation, so the second clause
               // cannot match.
               if (pungTiles[0] >= 7 && pungTiles[1] == pungTiles[0] + 1 && pungTiles[2] == pungTiles[1] + 1
                       || pungTiles[1] >= 7 && pungTiles[2] == pungTiles[1] + 1 && pungTiles[3] == pungTiles[2] + 1) {
                  // Three consecutive concealed pungs plus one chow starting on the lowest pung
                  // tile.
                  if (concealedPungs == 3 && chowTotal == 1 && pungTiles[0] == chowStarts[0]) {
                     this.fanFlags[1] |= 0x800;
                     handDone = true;
                  } else {
                     this.fanFlags[1] |= 0x20;
                     handDone = true;
                  }
               } else if (maxSameRank == 3) {
                  this.fanFlags[2] |= 0x1000;
                  handDone = true;
               } else {
                  if (maxSameRank == 2) {
                     this.fanFlags[4] |= 0x200;
                     handDone = true;
                  }

                  if (stepPungs == 3) {
                     this.fanFlags[2] |= 4;
                     handDone = true;
                  }
               }
            }
         }

         // patterns made of chows
         if (!handDone && chowTotal > 1) {
            for (int a = 0; a < chowTotal; ++a) {
               int current = chowStarts[a];
               for (int b = a + 1; b < chowTotal; ++b) {
                  int other = chowStarts[b];
                  if (current > other) {
                     chowStarts[b] = current;
                     chowStarts[a] = other;
                     current = other;
                  }
               }
            }

            int stepRunIndex = 0;
            sameChowRuns[2] = 0;
            sameChowRuns[1] = 0;
            sameChowRuns[0] = 0;
            stepChowRuns[2] = 0;
            stepChowRuns[1] = 0;
            stepChowRuns[0] = 0;

            // Chow starts are sorted. A run grows while each next start is 1 or 2 above the
            // previous one. Suit 1 starts end at 13 and suit 2 starts begin at 16, so a run never
            // crosses suits. Run lengths are kept largest first in stepChowRuns. A run of 3 or
            // more ends the scan.
            for (int a = 0; a < chowTotal - 1; ++a) {
               int current = chowStarts[a];
               int run = 1;
               for (int b = a + 1; b < chowTotal; ++b) {
                  int next = chowStarts[b];
                  if (next > current && current >= next - 2) {
                     ++run;
                     current = next;
                  } else {
                     b = chowTotal;
                  }
               }

               if (run > 1) {
                  if (stepRunIndex != 0) {
                     if (stepRunIndex == 1) {
                        if (run > stepChowRuns[0]) {
                           stepChowRuns[1] = stepChowRuns[0];
                           stepChowRuns[0] = run;
                        } else {
                           stepChowRuns[stepRunIndex] = run;
                        }
                     } else if (run > stepChowRuns[0]) {
                        stepChowRuns[2] = stepChowRuns[1];
                        stepChowRuns[1] = stepChowRuns[0];
                        stepChowRuns[0] = run;
                     } else if (run > stepChowRuns[1]) {
                        stepChowRuns[2] = stepChowRuns[1];
                        stepChowRuns[1] = run;
                     } else {
                        stepChowRuns[stepRunIndex] = run;
                     }
                  } else {
                     stepChowRuns[stepRunIndex] = run;
                  }

                  if (run >= 3) {
                     a = chowTotal;
                  }

                  ++stepRunIndex;
               }
            }

            int sameRunIndex = 0;
            // Counts runs of equal chow starts, kept largest first in sameChowRuns the same way as
            // the stepped runs.
            for (int a = 0; a < chowTotal - 1; ++a) {
               int current = chowStarts[a];
               int run = 1;
               for (int b = a + 1; b < chowTotal; ++b) {
                  if (current == chowStarts[b]) {
                     ++run;
                  } else {
                     b = chowTotal;
                  }
               }

               if (run > 1) {
                  if (sameRunIndex != 0) {
                     if (sameRunIndex == 1) {
                        if (run > sameChowRuns[0]) {
                           sameChowRuns[1] = sameChowRuns[0];
                           sameChowRuns[0] = run;
                        } else {
                           sameChowRuns[sameRunIndex] = run;
                        }
                     } else if (run > sameChowRuns[0]) {
                        sameChowRuns[2] = sameChowRuns[1];
                        sameChowRuns[1] = sameChowRuns[0];
                        sameChowRuns[0] = run;
                     } else if (run > sameChowRuns[1]) {
                        sameChowRuns[2] = sameChowRuns[1];
                        sameChowRuns[1] = run;
                     } else {
                        sameChowRuns[sameRunIndex] = run;
                     }
                  } else {
                     sameChowRuns[sameRunIndex] = run;
                  }

                  ++sameRunIndex;
               }
            }

            // Needs chows in low, mid and high positions, and at least three tiles in every suit.
            if (chowTotal >= 3 && highSets > 0 && midSets > 0 && lowSets > 0 && suit1Count >= 3 && suit2Count >= 3 && suit3Count >= 3) {
               int[] suitBits = new int[3];
               // Example: starts 7, 19 and 31 set bit 8 in suit 0, bit 4 in suit 1 and bit 2 in
               // suit 2, so the hand qualifies.
               for (int a = 0; a < chowTotal; ++a) {
                  int start = chowStarts[a];
                  if (start != 7 && start != 16 && start != 25) {
                     if (start != 10 && start != 19 && start != 28) {
                        if (start == 13 || start == 22 || start == 31) {
                           if (start == 13) {
                              suitBits[0] |= 2;
                           } else if (start == 22) {
                              suitBits[1] |= 2;
                           } else {
                              suitBits[2] |= 2;
                           }
                        }
                     } else if (start == 10) {
                        suitBits[0] |= 4;
                     } else if (start == 19) {
                        suitBits[1] |= 4;
                     } else {
                        suitBits[2] |= 4;
                     }
                  } else if (start == 7) {
                     suitBits[0] |= 8;
                  } else if (start == 16) {
                     suitBits[1] |= 8;
                  } else {
                     suitBits[2] |= 8;
                  }
               }

               // Bits 8, 4 and 2 stand for chows starting at rank 1, 4 and 7. Each bit must be
               // found in a different suit, and a matched suit is zeroed so it cannot be used
               // again. If all three are found, step ends at 3. If one is missing, step jumps to
               // 100.
               int bit = 8;
               int step;
               for (step = 0; step < 3; ++step) {
                  int suit;
                  for (suit = 0; suit < 3; ++suit) {
                     if (bit == (suitBits[suit] & bit)) {
                        suitBits[suit] = 0;
                        suit = 100;
                     }
                  }

                  if (suit >= 100) {
                     bit >>= 1;
                  } else {
                     step = 100;
                  }
               }

               if (step < 10) {
                  this.fanFlags[2] |= 0x10;
                  handDone = true;
               }
            } else if (sameChowRuns[0] == 4) {
               this.fanFlags[1] |= 0x800;
               handDone = true;
            } else if (stepChowRuns[0] == 4) {
               this.fanFlags[1] |= 0x200;
               handDone = true;
            } else if (sameChowRuns[0] == 3) {
               this.fanFlags[1] |= 0x40;
               handDone = true;
            } else if (stepChowRuns[0] == 3) {
               this.fanFlags[2] |= 0x2000;
               handDone = true;
            } else if (sameChowRuns[0] == 2) {
               this.fanFlags[4] |= 0x80;
            }

            if (chowTotal >= 2) {
               boolean gapOfThree = false;
               int[][] suitChows = (int[][]) Array.newInstance(int.class, new int[]{3, 3});
               suitChows[0][0] = suitChows[0][1] = suitChows[0][2] = -1;
               suitChows[1][0] = suitChows[1][1] = suitChows[1][2] = -1;
               suitChows[2][0] = suitChows[2][1] = suitChows[2][2] = -1;

               // Ranks 0..6 per suit, at most three per suit. Two starts exactly 3 apart in one
               // suit, e.g. 1-2-3 and 4-5-6, set gapOfThree.
               for (int a = 0; a < chowTotal; ++a) {
                  if (chowStarts[a] >= 7 && chowStarts[a] <= 13) {
                     int rank = chowStarts[a] - 7;
                     if (suitChows[0][0] == -1) {
                        suitChows[0][0] = rank;
                     } else if (suitChows[0][1] == -1) {
                        suitChows[0][1] = rank;
                        if (rank - suitChows[0][0] == 3 || suitChows[0][0] - rank == 3) {
                           gapOfThree = true;
                        }
                     } else if (suitChows[0][2] == -1) {
                        suitChows[0][2] = rank;
                        if (rank - suitChows[0][0] == 3 || suitChows[0][0] - rank == 3 || rank - suitChows[0][1] == 3
                                || suitChows[0][1] - rank == 3) {
                           gapOfThree = true;
                        }
                     }
                  } else if (chowStarts[a] >= 16 && chowStarts[a] <= 22) {
                     int rank = chowStarts[a] - 16;
                     if (suitChows[1][0] == -1) {
                        suitChows[1][0] = rank;
                     } else if (suitChows[1][1] == -1) {
                        suitChows[1][1] = rank;
                        if (rank - suitChows[1][0] == 3 || suitChows[1][0] - rank == 3) {
                           gapOfThree = true;
                        }
                     } else if (suitChows[1][2] == -1) {
                        suitChows[1][2] = rank;
                        if (rank - suitChows[1][0] == 3 || suitChows[1][0] - rank == 3 || rank - suitChows[1][1] == 3
                                || suitChows[1][1] - rank == 3) {
                           gapOfThree = true;
                        }
                     }
                  } else if (chowStarts[a] >= 25 && chowStarts[a] <= 31) {
                     int rank = chowStarts[a] - 25;
                     if (suitChows[2][0] == -1) {
                        suitChows[2][0] = rank;
                     } else if (suitChows[2][1] == -1) {
                        suitChows[2][1] = rank;
                        if (rank - suitChows[2][0] == 3 || suitChows[2][0] - rank == 3) {
                           gapOfThree = true;
                        }
                     } else if (suitChows[2][2] == -1) {
                        suitChows[2][2] = rank;
                        if (rank - suitChows[2][0] == 3 || suitChows[2][0] - rank == 3 || rank - suitChows[2][1] == 3
                                || suitChows[2][1] - rank == 3) {
                           gapOfThree = true;
                        }
                     }
                  }
               }

               if (gapOfThree) {
                  this.fanFlags[4] |= 2;
               }

               // Empty slots take the last rank in the suit so columns can be compared across
               // suits. A suit with no chow stays -1 and clears everySuitHasChow.
               boolean everySuitHasChow = true;
               for (int suit = 0; suit < 3; ++suit) {
                  if (suitChows[suit][0] >= 0) {
                     int last = suitChows[suit][0];
                     for (int k = 1; k < 3; ++k) {
                        if (suitChows[suit][k] == -1) {
                           suitChows[suit][k] = last;
                        } else {
                           last = suitChows[suit][k];
                        }
                     }
                  } else {
                     everySuitHasChow = false;
                  }
               }

               if (chowTotal >= 2) {
                  // Any chow rank shared by two different suits sets fanFlags[4] bit 0x40.
                  boolean sharedRank = false;
                  for (int suit = 0; suit < 2 && !sharedRank; ++suit) {
                     for (int k = 0; k < 3 && !sharedRank; ++k) {
                        int rank = suitChows[suit][k];
                        if (rank >= 0) {
                           for (int otherSuit = suit + 1; otherSuit < 3 && !sharedRank; ++otherSuit) {
                              for (int m = 0; m < 3 && !sharedRank; ++m) {
                                 int otherRank = suitChows[otherSuit][m];
                                 if (otherRank >= 0) {
                                    if (otherRank == rank) {
                                       sharedRank = true;
                                    }
                                 } else {
                                    m = 3;
                                 }
                              }
                           }
                        }
                     }
                  }

                  if (sharedRank) {
                     this.fanFlags[4] |= 0x40;
                  }
               }

               if (chowTotal >= 3 && everySuitHasChow) {
                  // The same chow rank in all three suits, in column 0 or column 1.
                  if (suitChows[0][0] == suitChows[1][0] && suitChows[0][0] == suitChows[2][0]
                          || suitChows[0][1] == suitChows[1][1] && suitChows[0][1] == suitChows[2][1]) {
                     this.fanFlags[2] |= 8;
                     handDone = true;
                  }

                  if (!handDone) {
                     // Every suit has a chow here, so no -1 enters this sort. After it, suits
                     // stepping by 1 or 2 in rank qualify.
                     for (int col = 0; col < 2; ++col) {
                        for (int row = 0; row < 2; ++row) {
                           int value = suitChows[row][col];
                           for (int other = row + 1; other < 3; ++other) {
                              int otherValue = suitChows[other][col];
                              if (otherValue < value) {
                                 suitChows[row][col] = otherValue;
                                 suitChows[other][col] = value;
                                 value = otherValue;
                              }
                           }
                        }
                     }

                     if ((suitChows[0][0] == suitChows[1][0] - 1 || suitChows[0][0] == suitChows[1][0] - 2)
                             && (suitChows[1][0] == suitChows[2][0] - 1 || suitChows[1][0] == suitChows[2][0] - 2) || (suitChows[0][1]
                             == suitChows[1][1] - 1 || suitChows[0][1] == suitChows[1][1] - 2)
                             && (suitChows[1][1] == suitChows[2][1] - 1 || suitChows[1][1] == suitChows[2][1] - 2)) {
                        this.fanFlags[3] |= 0x80;
                        handDone = true;
                     }
                  }
               }
            }
         }

         // pairs only: seven consecutive pairs or seven pairs
         if (!handDone) {
            // Only suit tiles 7..33 are scanned, so honour pairs are not in pairCount. Any count
            // other than 0 or 2 aborts the scan. A zero count closes the current run of pairs.
            int runStart = -1;
            int pairCount = 0;
            int runEnd = -1;
            for (int t = 7; t <= 33; ++t) {
               if (this.tileCounts2[t] == 2) {
                  if (runStart == -1) {
                     runEnd = t;
                     runStart = t;
                  } else {
                     runEnd = t;
                  }
                  ++pairCount;
               } else if (this.tileCounts2[t] > 0) {
                  t = 100;
               } else if (runStart >= 0) {
                  runEnd = -1;
                  runStart = -1;
               }
            }

            // With no break in a pair run, seven consecutive pairs end six codes after the run's
            // start. For example, pairs on 9..15 give runStart 9 + 6 = 15 = runEnd. After an abort
            // with runStart at -1, the sum is 5, which never matches.
            runStart += 6;
            if (runEnd == runStart) {
               this.fanFlags[0] |= 0x20;
            } else if (pairCount == 7) {
               this.fanFlags[5] |= 8;
            }
         }
      }
   }

}
