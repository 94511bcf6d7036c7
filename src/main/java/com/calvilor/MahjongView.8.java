package com.calvilor;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class MahjongView extends SurfaceView implements SurfaceHolder.Callback {

    boolean[] autoPlay = new boolean[2];
    /**
     * Per-tile counts indexed 0 to 35. This method adds one for each tile it gives up, and the
     * scoring reads them as copies already out.
     */
    int[] tileCounts;
    /**
     * Per-tile counts read after peekTile(seat). Values 1, 2 and 3 are scored as a single, a pair
     * and a triplet.
     */
    private int[] tileCounts2;
    int handSize;
    int drawCount;
    int lastTile;
    public static int TILE_LIMIT = 26;
    boolean needsRedraw;
    /**
     * Indexed [seat][0..23] here. Only slots with state 0 are searched for the tile to give up,
     * and a freed slot gets state 4.
     */
    byte[][] tileStates;
    byte[][] handTiles2;
    private int pendingTile;
    SoundPlayer soundPlayer;
    protected int state = 1;
    public static int PLAYER_COUNT = 2;
    public static int ButtonHeight = 38;

    /**
     * Chooses one tile for the seat to give up, removes it from that seat's 24-slot arrays,
     * records it in tileCounts and plays sound 2. A forced tile (chosen set true) always wins.
     * Otherwise every tile gets a score and the lowest is taken; lower means give up sooner and 10
     * means keep. Each scoring loop stops once chosen is set, so the first forced tile found is
     * final, and the scores not yet filled stay 0 and are never read.
     */
    private void discardTile(final int seat) {
        final int[] scores = new int[36];
        this.peekTile(seat);
        final int handSize = this.handSize;
        int candidate = -1;
        boolean chosen = false;
        int forced = -1;

        // --- AI 逻辑开始 ---
        // AI 评估所有牌的得分（得分越低越该打）
        if (this.autoPlay[seat]) {
            chosen = false;
            forced = -1;
            // Auto-play shortcut. The first tile held two or more times, or the first single from
            // 8 up that is not 15, 16, 24, 25 or 33, is given up without scoring. Index order
            // decides, so a low pair beats a later single.
            for (int tile = 0; tile < 36 && !chosen; ++tile) {
                if (this.tileCounts2[tile] > 1) {
                    forced = tile;
                    chosen = true;
                } else if (this.tileCounts2[tile] == 1 && tile > 6 && tile != 7 && tile != 15 && tile != 16 && tile != 24 && tile != 25 && tile != 33) {
                    forced = tile;
                    chosen = true;
                }
            }
        }

        // pairCount counts pairs that stand alone. These are a pair below 7 with a copy out, a
        // pair on a run end with no inward neighbour held, or any other pair with neither
        // neighbour held. firstPair is the lowest of them. A pair below 7 with no copy out counts
        // only when handSize is at most 4, and it does not set firstPair.
        int firstPair = -1;
        int pairCount = 0;

        // 统计对子情况
        for (int tile = 0; tile < 36 && !chosen; ++tile) {
            if (this.tileCounts2[tile] != 2) {
                continue;
            }
            if (tile < 7) {
                if (this.tileCounts[tile] > 0) {
                    if (firstPair == -1) {
                        firstPair = tile;
                    }
                    ++pairCount;
                    continue;
                } else if (this.handSize > 4) {
                    continue;
                }
            } else if (tile == 7 || tile == 16 || tile == 25) {
                if (this.tileCounts2[tile + 1] == 0) {
                    if (firstPair == -1) {
                        firstPair = tile;
                    }
                    ++pairCount;
                }
                continue;
            }
            else if (tile == 15 || tile == 24 || tile == 33) {
                if (this.tileCounts2[tile - 1] == 0) {
                    if (firstPair == -1) {
                        firstPair = tile;
                    }
                    ++pairCount;
                }
                continue;
            }
            else if (this.tileCounts2[tile - 1] != 0 || this.tileCounts2[tile + 1] != 0) {
                continue;
            }
            else if (firstPair == -1) {
                firstPair = tile;
            }
            ++pairCount;
        }

        // --- 核心：遍历计算打牌分数 (实现牌效) ---
        for (int tile = 0; tile < 36 && !chosen; ++tile) {
            scores[tile] = 10;
            if (tile < 7) {
                if (this.tileCounts2[tile] == 1) {
                    // Once drawCount passes 20, any single below 7 is given up at once, lowest
                    // index first. drawCount also grows by one at the end of every call here.
                    if (this.drawCount > 20) {
                        forced = tile;
                        chosen = true;
                    } else if (this.tileCounts[tile] > 0) {
                        forced = tile;
                        chosen = true;
                    }
                    if (!chosen) {
                        // With drawCount at most 20 and no copy out, a single on 4–6 or on
                        // pendingTile scores 3 and stays for now. A single on 0–3 is given up
                        // straight away; for example a single 2 with nothing out is forced unless
                        // it equals pendingTile.
                        if (tile == this.pendingTile || tile >= 4) {
                            scores[tile] = 3;
                        } else {
                            forced = tile;
                            chosen = true;
                        }
                    }
                }
                else if (this.tileCounts2[tile] == 2) {
                    // A pair below 7 with exactly two copies out scores 5 when there is more than
                    // one lone pair.
                    if (this.tileCounts[tile] == 2 && pairCount > 1) {
                        scores[tile] = 5;
                    }
                } else if (this.tileCounts2[tile] == 3 && this.handSize == 5) {
                    scores[tile] = 5;
                }
            }
            else if (this.tileCounts2[tile] == 1) {
                // --- 处理幺九牌的单张逻辑 ---
                if (tile == 7 || tile == 16 || tile == 25) {
                    // A single on 7, 16 or 25 goes at once when tile + 1 is absent and tile + 2 is
                    // absent or held three times.
                    if (this.tileCounts2[tile + 1] == 0 && (this.tileCounts2[tile + 2] == 0 || this.tileCounts2[tile + 2] >= 3)) {
                        forced = tile; chosen = true;
                    } else if (this.tileCounts2[tile + 1] != 0 && this.tileCounts2[tile + 2] != 0) {
                        if (this.tileCounts2[tile + 1] == 1 && this.tileCounts2[tile + 2] == 1 && this.tileCounts2[tile + 3] == 1 && this.tileCounts2[tile + 4] == 0) {
                            if (this.tileCounts[tile] == 3 && this.tileCounts[tile + 3] == 3) {
                                forced = tile; chosen = true;
                            } else if (pairCount == 0) {
                                // Fewer copies out keep the score high. For example, with 2 copies
                                // of tile and 1 of tile + 3 out, the score is 9 - 2 = 7.
                                scores[tile] = 9 - Math.max(this.tileCounts[tile], this.tileCounts[tile + 3]);
                            } else {
                                scores[tile] = 5;
                            }
                        }
                        else if (this.tileCounts2[tile + 1] == 1 && this.tileCounts2[tile + 2] == 1 && this.tileCounts2[tile + 3] == 1 && this.tileCounts2[tile + 4] == 1 && this.tileCounts2[tile + 5] == 0) {
                            if (this.tileCounts[tile + 5] >= 3 && this.tileCounts[tile + 2] >= 2) {
                                // Both ends of the five are candidates. The one with more copies
                                // out goes, and on a tie the lower end goes.
                                forced = ((this.tileCounts[tile + 4] > this.tileCounts[tile]) ? (tile + 4) : tile); chosen = true;
                            } else {
                                scores[tile] = 9 - Math.max(this.tileCounts[tile + 2], this.tileCounts[tile + 5]);
                            }
                        }
                    } else {
                        scores[tile] = 2;
                    }
                }
                else if (tile == 15 || tile == 24 || tile == 33) {
                    // Mirror of the rule for 7, 16 and 25, reading downward from 15, 24 and 33.
                    if (this.tileCounts2[tile - 1] == 0 && (this.tileCounts2[tile - 2] == 0 || this.tileCounts2[tile - 2] >= 3)) {
                        forced = tile; chosen = true;
                    } else if (this.tileCounts2[tile - 1] != 0 && this.tileCounts2[tile - 2] != 0) {
                        if (this.tileCounts2[tile - 1] == 1 && this.tileCounts2[tile - 2] == 1 && this.tileCounts2[tile - 3] == 1 && this.tileCounts2[tile - 4] == 0) {
                            if (this.tileCounts[tile] == 3 && this.tileCounts[tile - 3] == 3) {
                                forced = tile; chosen = true;
                            } else if (pairCount == 0) {
                                scores[tile] = 9 - Math.max(this.tileCounts[tile], this.tileCounts[tile - 3]);
                            } else {
                                scores[tile] = 5;
                            }
                        }
                        else if (this.tileCounts2[tile - 1] == 1 && this.tileCounts2[tile - 2] == 1 && this.tileCounts2[tile - 3] == 1 && this.tileCounts2[tile - 4] == 1 && this.tileCounts2[tile - 5] == 0) {
                            if (this.tileCounts[tile - 5] >= 3 && this.tileCounts[tile - 2] >= 2) {
                                forced = ((this.tileCounts[tile - 4] > this.tileCounts[tile]) ? (tile - 4) : tile); chosen = true;
                            } else {
                                scores[tile] = 9 - Math.max(this.tileCounts[tile - 2], this.tileCounts[tile - 5]);
                            }
                        }
                    } else {
                        scores[tile] = 2;
                    }
                }
                // --- 处理二、八牌的单张逻辑 ---
                else if (tile == 8 || tile == 17 || tile == 26 || tile == 14 || tile == 23 || tile == 32) {
                    // With both neighbours absent, the score is 1 when the tile two steps inward
                    // is absent or held three times, otherwise 2.
                    if (this.tileCounts2[tile + 1] == 0 && this.tileCounts2[tile - 1] == 0) {
                        if ((tile == 8 || tile == 17 || tile == 26) && (this.tileCounts2[tile + 2] == 0 || this.tileCounts2[tile + 2] >= 3)) {
                            scores[tile] = 1;
                        }
                        else if (tile == 14 || tile == 23 || tile == 32) {
                            if (this.tileCounts2[tile - 2] == 0 || this.tileCounts2[tile - 2] >= 3) {
                                scores[tile] = 1;
                            } else {
                                scores[tile] = 2;
                            }
                        } else {
                            scores[tile] = 2;
                        }
                    } else if (tile == 8 || tile == 17 || tile == 26) {
                        if (this.tileCounts2[tile + 1] == 0) {
                            scores[tile] = 2;
                        } else if (this.tileCounts2[tile - 1] == 0 && this.tileCounts2[tile + 2] == 0) {
                            // Only tile + 1 held three times changes the score here; any other
                            // count leaves 10.
                            if (this.tileCounts2[tile + 1] == 3) {
                                scores[tile] = 4;
                            }
                        } else if (this.tileCounts2[tile - 1] == 0 && this.tileCounts2[tile + 1] == 1 && this.tileCounts2[tile + 2] == 1 && this.tileCounts2[tile + 3] == 1 && this.tileCounts2[tile + 4] == 0) {
                            if (this.tileCounts[tile] == 3 && this.tileCounts[tile + 3] == 3) {
                                forced = tile; chosen = true;
                            } else if (pairCount == 0) {
                                scores[tile] = 9 - Math.max(this.tileCounts[tile], this.tileCounts[tile + 3]);
                            } else {
                                scores[tile] = 5;
                            }
                        }
                        else if (this.tileCounts2[tile - 1] == 0 && this.tileCounts2[tile + 1] == 1 && this.tileCounts2[tile + 2] == 1 && this.tileCounts2[tile + 3] == 1 && this.tileCounts2[tile + 4] == 1 && this.tileCounts2[tile + 5] == 0) {
                            if (this.tileCounts[tile - 1] >= 3 && this.tileCounts[tile + 5] >= 3 && this.tileCounts[tile + 2] >= 2) {
                                forced = ((this.tileCounts[tile + 4] > this.tileCounts[tile]) ? (tile + 4) : tile); chosen = true;
                            } else {
                                final int maxCount = Math.max(this.tileCounts[tile + 2], this.tileCounts[tile + 5]);
                                scores[tile] = 9 - Math.max(this.tileCounts[tile - 1], maxCount);
                            }
                        }
                    }
                    else if (tile == 14 || tile == 23 || tile == 32) {
                        if (this.tileCounts2[tile - 1] == 0) {
                            scores[tile] = 2;
                        }
                        else if (this.tileCounts2[tile + 1] == 0 && this.tileCounts2[tile - 2] == 0) {
                            if (this.tileCounts2[tile - 1] == 3) {
                                scores[tile] = 4;
                            }
                        }
                        else if (this.tileCounts2[tile + 1] == 0 && this.tileCounts2[tile - 1] == 1 && this.tileCounts2[tile - 2] == 1 && this.tileCounts2[tile - 3] == 1 && this.tileCounts2[tile - 4] == 0) {
                            if (this.tileCounts[tile] == 3 && this.tileCounts[tile - 3] == 3) {
                                forced = tile; chosen = true;
                            } else if (pairCount == 0) {
                                scores[tile] = 9 - Math.max(this.tileCounts[tile], this.tileCounts[tile - 3]);
                            } else {
                                scores[tile] = 5;
                            }
                        }
                        else if (this.tileCounts2[tile + 1] == 0 && this.tileCounts2[tile - 1] == 1 && this.tileCounts2[tile - 2] == 1 && this.tileCounts2[tile - 3] == 1 && this.tileCounts2[tile - 4] == 1 && this.tileCounts2[tile - 5] == 0) {
                            if (this.tileCounts[tile + 1] >= 3 && this.tileCounts[tile - 5] >= 3 && this.tileCounts[tile - 2] >= 2) {
                                forced = ((this.tileCounts[tile - 4] > this.tileCounts[tile]) ? (tile - 4) : tile); chosen = true;
                            } else {
                                final int maxCount = Math.max(this.tileCounts[tile - 2], this.tileCounts[tile - 5]);
                                scores[tile] = 9 - Math.max(this.tileCounts[tile + 1], maxCount);
                            }
                        }
                    }
                }
            }
            else if (this.tileCounts2[tile] == 2) {
                // --- 处理对子 ---
                if (pairCount == 1 && firstPair == tile) {
                    // The only lone pair keeps the default 10 in this pass.
                    scores[tile] = 10;
                } else if (this.tileCounts[tile] > 0) {
                    if (tile == 7 || tile == 16 || tile == 25) {
                        if (this.tileCounts2[tile + 1] != 0 && (this.tileCounts2[tile + 2] != 0 || this.tileCounts[tile + 2] < 3)) {
                            if (this.tileCounts2[tile + 1] == 1 && this.tileCounts2[tile + 2] > 0) {
                                scores[tile] = 2;
                            }
                        } else {
                            scores[tile] = 5;
                        }
                    }
                    else if (tile == 15 || tile == 24 || tile == 33) {
                        if (this.tileCounts2[tile - 1] != 0 && (this.tileCounts2[tile - 2] != 0 || this.tileCounts[tile - 2] < 3)) {
                            if (this.tileCounts2[tile - 1] == 1 && this.tileCounts2[tile - 2] == 1) {
                                scores[tile] = 2;
                            }
                        } else {
                            scores[tile] = 5;
                        }
                    }
                    else if (tile == 8 || tile == 17 || tile == 26 || tile == 14 || tile == 23 || tile == 32) {
                        if (this.tileCounts2[tile + 1] == 1 && this.tileCounts2[tile - 1] == 1) {
                            scores[tile] = 2;
                        } else if (this.tileCounts2[tile + 1] == 0 && this.tileCounts2[tile - 1] == 0) {
                            scores[tile] = 5;
                        }
                        else if ((tile == 8 || tile == 17 || tile == 26) && this.tileCounts2[tile + 1] == 0 && this.tileCounts[tile + 1] >= 3) {
                            scores[tile] = 6;
                        }
                        else if ((tile == 14 || tile == 23 || tile == 32) && this.tileCounts2[tile - 1] == 0 && this.tileCounts[tile - 1] >= 3) {
                            scores[tile] = 6;
                        } else if (this.handSize <= 4 && pairCount > 0) {
                            if (tile == 14 || tile == 23 || tile == 32) {
                                if (this.tileCounts2[tile - 1] == 1) {
                                    scores[tile] = 2;
                                }
                            }
                            else if ((tile == 8 || tile == 17 || tile == 26) && this.tileCounts2[tile + 1] == 1) {
                                scores[tile] = 2;
                            }
                        }
                    }
                    else if (this.tileCounts2[tile - 1] == 1 && this.tileCounts2[tile - 2] == 1 && (this.tileCounts2[tile + 1] == 0 || this.tileCounts2[tile + 1] == 3)) {
                        scores[tile] = 5;
                    }
                    else if (this.tileCounts2[tile + 1] == 1 && this.tileCounts2[tile + 2] == 1 && (this.tileCounts2[tile - 1] == 0 || this.tileCounts2[tile - 1] == 3)) {
                        scores[tile] = 5;
                    }
                    else if (this.handSize <= 4 && pairCount > 0) {
                        if (this.tileCounts2[tile - 1] == 1 && this.tileCounts2[tile + 1] == 0) {
                            scores[tile] = 2;
                        } else if (this.tileCounts2[tile + 1] == 1 && this.tileCounts2[tile - 1] == 0) {
                            scores[tile] = 2;
                        }
                    }
                }
                else if (tile == 7 || tile == 16 || tile == 25) {
                    if (this.tileCounts2[tile + 1] == 1 && this.tileCounts2[tile + 2] == 1 && this.tileCounts2[tile + 3] == 0) {
                        scores[tile] = 5;
                    }
                    else if (this.tileCounts2[tile + 1] == 1 && this.tileCounts2[tile + 2] == 1 && this.tileCounts2[tile + 3] == 3) {
                        scores[tile] = 3;
                    }
                    else if (this.tileCounts2[tile + 1] == 1 && this.tileCounts2[tile + 2] > 1 && this.tileCounts2[tile + 3] > 0) {
                        scores[tile] = 3;
                    }
                }
                else if (tile == 15 || tile == 24 || tile == 33) {
                    if (this.tileCounts2[tile - 1] == 1 && this.tileCounts2[tile - 2] == 1 && this.tileCounts2[tile - 3] == 0) {
                        scores[tile] = 5;
                    }
                    else if (this.tileCounts2[tile - 1] == 1 && this.tileCounts2[tile - 2] == 1 && this.tileCounts2[tile - 3] == 3) {
                        scores[tile] = 3;
                    }
                    else if (this.tileCounts2[tile - 1] == 1 && this.tileCounts2[tile - 2] > 1 && this.tileCounts2[tile - 3] > 0) {
                        scores[tile] = 3;
                    }
                }
                else if ((tile == 8 || tile == 17 || tile == 26 || tile == 14 || tile == 23 || tile == 32) && this.tileCounts2[tile + 1] == 1 && this.tileCounts2[tile - 1] == 1) {
                    scores[tile] = 2;
                }
                else if (tile == 8 || tile == 17 || tile == 26) {
                    if (this.tileCounts2[tile + 1] == 1 && this.tileCounts2[tile + 2] == 1 && this.tileCounts2[tile + 3] == 0) {
                        scores[tile] = 6;
                    }
                    else if (this.tileCounts2[tile + 1] == 1 && this.tileCounts2[tile + 2] == 1 && this.tileCounts2[tile + 3] == 3) {
                        scores[tile] = 4;
                    }
                    else if (this.handSize <= 4 && pairCount > 0) {
                        if (this.tileCounts2[tile + 1] == 1) {
                            scores[tile] = 2;
                        } else if (this.tileCounts2[tile - 1] == 1) {
                            // This branch lowers the score of tile - 1, not of the pair itself.
                            scores[tile - 1] = 2;
                        }
                    }
                }
                else if (tile == 14 || tile == 23 || tile == 32) {
                    if (this.tileCounts2[tile - 1] == 1 && this.tileCounts2[tile - 2] == 1 && this.tileCounts2[tile - 3] == 0) {
                        scores[tile] = 6;
                    }
                    else if (this.tileCounts2[tile - 1] == 1 && this.tileCounts2[tile - 2] == 1 && this.tileCounts2[tile - 3] == 3) {
                        scores[tile] = 4;
                    }
                    else if (this.handSize <= 4 && pairCount > 0) {
                        if (this.tileCounts2[tile - 1] == 1) {
                            scores[tile] = 2;
                        } else if (this.tileCounts2[tile + 1] == 1) {
                            // This branch lowers the score of tile + 1, not of the pair itself.
                            scores[tile + 1] = 2;
                        }
                    }
                }
                else {
                    if (this.handSize <= 4 && pairCount > 0) {
                        if (this.tileCounts2[tile - 1] == 1 && this.tileCounts2[tile + 1] == 0) {
                            scores[tile] = 2;
                        } else if (this.tileCounts2[tile + 1] == 1 && this.tileCounts2[tile - 1] == 0) {
                            scores[tile] = 2;
                        }
                    }
                }
            }
            else if (this.tileCounts2[tile] == 3) {
                // A triplet is scored as isolated when handSize is 5 or there is no lone pair. It
                // gets 6 only if no inward neighbour is held.
                if (this.handSize == 5 || pairCount == 0) {
                    if (tile == 7 || tile == 16 || tile == 25) {
                        if (this.tileCounts2[tile + 1] == 0) {
                            scores[tile] = 6;
                        }
                    }
                    else if (tile == 15 || tile == 24 || tile == 33) {
                        if (this.tileCounts2[tile - 1] == 0) {
                            scores[tile] = 6;
                        }
                    }
                    else if (this.tileCounts2[tile + 1] == 0 && this.tileCounts2[tile - 1] == 0) {
                        scores[tile] = 6;
                    }
                }
                else if (tile == 8 || tile == 17 || tile == 26) {
                    // A triplet on 8, 17 or 26 with a single below, a pair above and a single at +
                    // 2 is given up outright.
                    if (this.tileCounts2[tile - 1] == 1 && this.tileCounts2[tile + 1] == 2 && this.tileCounts2[tile + 2] == 1) {
                        forced = tile; chosen = true;
                    }
                }
                else if ((tile == 14 || tile == 23 || tile == 32) && this.tileCounts2[tile + 1] == 1 && this.tileCounts2[tile - 1] == 2 && this.tileCounts2[tile - 2] == 1) {
                    forced = tile; chosen = true;
                }
            }
        }

        if (this.handSize <= 5) {
            final int currentHandSize = this.handSize;
        }

        // slot 先用作花色循环计数，再用作最大计数，最后是要打出的牌在手牌中的位置
        int slot;
        int index = 0;

        // --- 顺子与复杂搭子拆解评估 ---
        if (!chosen) {
            // Second pass over each run of nine, starting at 7, 16 and 25, with index stepping by
            // 9 after each run. Offsets 2 to 6 keep offset - 2 and offset + 2 inside the run.
            // Scores set here replace any first-pass score for the same tile.
            index = 7;
            for (slot = 0; slot < 3; ++slot) {
                for (int offset = 2; offset <= 6; ++offset) {
                    if (this.tileCounts2[index + offset] == 1) {
                        // 处理高价值连张拆解
                        if (offset >= 2 && this.tileCounts2[index + offset - 1] == 0 && this.tileCounts2[index + offset + 1] == 1 && this.tileCounts2[index + offset + 2] == 1 && this.tileCounts2[index + offset + 3] == 1 && this.tileCounts2[index + offset + 4] == 0) {
                            if (this.tileCounts[offset + index] == 3 && this.tileCounts[offset + index + 3] == 3) {
                                chosen = true; forced = offset + index;
                            } else if (pairCount == 0) {
                                // Same rule as the first pass: 9 minus the larger out-count of the
                                // two ends. For example, out-counts of 3 and 0 give 6.
                                scores[offset + index] = 9 - Math.max(this.tileCounts[offset + index], this.tileCounts[offset + index + 3]);
                            } else {
                                scores[offset + index] = 5;
                            }
                        }
                        else if (offset <= 6 && this.tileCounts2[index + offset + 1] == 0 && this.tileCounts2[index + offset - 1] == 1 && this.tileCounts2[index + offset - 2] == 1 && this.tileCounts2[index + offset - 3] == 1 && this.tileCounts2[index + offset - 4] == 0) {
                            if (this.tileCounts[offset + index] == 3 && this.tileCounts[offset + index - 3] == 3) {
                                chosen = true; forced = offset + index;
                            } else if (pairCount == 0) {
                                scores[offset + index] = 9 - Math.max(this.tileCounts[offset + index], this.tileCounts[offset + index - 3]);
                            } else {
                                scores[offset + index] = 5;
                            }
                        }
                        else if (this.tileCounts2[index + offset - 1] == 0 && this.tileCounts2[index + offset + 1] == 0) {
                            // A lone single whose two neighbours each have three or more copies
                            // out is given up at once.
                            if (this.tileCounts[offset + index - 1] >= 3 && this.tileCounts[offset + index + 1] >= 3) {
                                chosen = true; forced = offset + index;
                            }
                            else if (this.tileCounts2[index + offset - 2] == 1 || this.tileCounts2[index + offset + 2] == 1) {
                                scores[index + offset] = 5;
                            }
                            // 处理延张/脏牌评分逻辑
                            else if (this.tileCounts2[index + offset - 2] == 0 && this.tileCounts2[index + offset + 2] == 0) {
                                scores[index + offset] = 2;
                            }
                            else {
                                scores[index + offset] = 3;
                            }
                        }
                        else if (this.tileCounts2[index + offset - 1] == 0 && this.tileCounts2[index + offset + 2] == 0) {
                            // Here tile + 1 is held and both outer tiles are absent, and the score
                            // falls as more copies of tile - 1 and tile + 2 are out. For example,
                            // 2 and 2 out give 4, 1 and 1 give 6, and 1 and 0 give 7.
                            if (this.tileCounts[index + offset - 1] >= 3 && this.tileCounts[index + offset + 2] >= 3) {
                                chosen = true; forced = offset + index;
                            }
                            else if (this.tileCounts[index + offset - 1] >= 2 && this.tileCounts[index + offset + 2] >= 2) {
                                scores[index + offset] = 4;
                            }
                            else if (this.tileCounts[index + offset - 1] > 0 && this.tileCounts[index + offset + 2] > 0) {
                                scores[index + offset] = 6;
                            }
                            else {
                                scores[index + offset] = 7;
                            }
                        }
                        else if (this.tileCounts2[index + offset + 1] == 0 && this.tileCounts2[index + offset - 2] == 0) {
                            // Mirror of the case above, with tile - 1 held and tile + 1 and tile -
                            // 2 as the outer tiles.
                            if (this.tileCounts[index + offset + 1] >= 3 && this.tileCounts[index + offset - 2] >= 3) {
                                chosen = true; forced = offset + index;
                            }
                            else if (this.tileCounts[index + offset + 1] >= 2 && this.tileCounts[index + offset - 2] >= 2) {
                                scores[index + offset] = 4;
                            }
                            else if (this.tileCounts[index + offset + 1] > 0 && this.tileCounts[index + offset - 2] > 0) {
                                scores[index + offset] = 6;
                            }
                            else {
                                scores[index + offset] = 7;
                            }
                        }
                    }
                    else if (this.tileCounts2[index + offset] == 2) {
                        // --- 顺子搭子保护逻辑 ---
                        if (this.tileCounts2[index + offset - 1] == 0 && this.tileCounts2[index + offset + 1] == 0) {
                            // A pair with neither neighbour held scores 6 with two copies out and
                            // 7 with one; otherwise it keeps its score.
                            if (this.tileCounts[index + offset] == 2) {
                                scores[index + offset] = 6;
                            } else if (this.tileCounts[index + offset] == 1) {
                                scores[index + offset] = 7;
                            }
                        }
                        else if (this.tileCounts2[index + offset - 1] == 1 && this.tileCounts2[index + offset + 1] == 1) {
                            // A pair between two singles scores 3 when both tiles two away are
                            // absent or held three times, and 4 when only one side is. Otherwise
                            // it keeps its score.
                            if ((this.tileCounts2[index + offset - 2] == 0 || this.tileCounts2[index + offset - 2] == 3) && (this.tileCounts2[index + offset + 2] == 0 || this.tileCounts2[index + offset + 2] == 3)) {
                                scores[index + offset] = 3;
                            }
                            else if (this.tileCounts2[index + offset - 2] == 0 || this.tileCounts2[index + offset - 2] == 3) {
                                scores[index + offset] = 4;
                            }
                            else if (this.tileCounts2[index + offset + 2] == 0 || this.tileCounts2[index + offset + 2] == 3) {
                                scores[index + offset] = 4;
                            }
                        }
                        else if (this.tileCounts2[index + offset - 1] == 1 && this.tileCounts2[index + offset - 2] == 1 && this.tileCounts2[index + offset + 1] == 0) {
                            scores[index + offset] = 6;
                        }
                        else if (this.tileCounts2[index + offset - 1] == 1 && this.tileCounts2[index + offset - 2] == 1 && this.tileCounts2[index + offset + 1] == 3) {
                            scores[index + offset] = 4;
                        }
                        else if (this.tileCounts2[index + offset + 1] == 1 && this.tileCounts2[index + offset + 2] == 1 && this.tileCounts2[index + offset - 1] == 0) {
                            scores[index + offset] = 6;
                        }
                        else if (this.tileCounts2[index + offset + 1] == 1 && this.tileCounts2[index + offset + 2] == 1 && this.tileCounts2[index + offset - 1] == 3) {
                            scores[index + offset] = 4;
                        }
                        else if (this.tileCounts2[index + offset - 1] > 0 && this.tileCounts2[index + offset + 1] > 0 && this.tileCounts2[index + offset - 2] == 0 && this.tileCounts2[index + offset + 2] == 0) {
                            if (this.tileCounts2[index + offset - 1] == 1 && this.tileCounts2[index + offset + 1] >= 2) {
                                scores[index + offset] = 6;
                            }
                            else if (this.tileCounts2[index + offset - 1] >= 2 && this.tileCounts2[index + offset + 1] == 1) {
                                scores[index + offset] = 6;
                            }
                        }
                    }
                    else if (this.tileCounts2[index + offset] == 3) {
                        // --- 刻子（暗刻/明刻）保护与拆砸评估 ---
                        if (this.tileCounts2[index + offset - 1] == 2 && this.tileCounts2[index + offset - 2] == 1 && this.tileCounts2[index + offset + 1] == 1) {
                            forced = offset + index; chosen = true;
                        } else if (this.tileCounts2[index + offset - 1] == 1 && this.tileCounts2[index + offset + 1] == 2 && this.tileCounts2[index + offset + 2] == 1) {
                            forced = offset + index; chosen = true;
                        } else if (pairCount == 0 && this.tileCounts2[index + offset - 1] == 0 && this.tileCounts2[index + offset - 2] == 0 && this.tileCounts2[index + offset + 1] == 0 && this.tileCounts2[index + offset + 2] == 0) {
                            scores[index + offset] = 6;
                        }
                        else if (pairCount == 0 && offset > 2
                                && this.tileCounts2[index + offset - 3] == 0 && this.tileCounts2[index + offset - 1] == 1
                                && this.tileCounts2[index + offset - 2] == 1 && this.tileCounts2[index + offset + 1] == 1 && this.tileCounts2[index + offset + 2] == 0) {
                            // At offset 3 the tile at offset - 4 lies before the run, and at
                            // offset 6 the tile at offset + 3 lies after it, so those are not
                            // checked. When both far sides are clear, tile + 1 or tile - 2 goes,
                            // whichever has more copies out, with a tie going to tile + 1.
                            if ((offset == 3 || this.tileCounts2[index + offset - 4] == 0) && (offset == 6 || this.tileCounts2[index + offset + 3] == 0)) {
                                final int maxCount = Math.max(this.tileCounts[index + offset + 1], this.tileCounts[index + offset - 2]);
                                chosen = true;
                                if (maxCount == this.tileCounts[index + offset + 1]) {
                                    forced = offset + index + 1;
                                } else {
                                    forced = offset + index - 2;
                                }
                            }
                            else {
                                // Otherwise the two outer singles are only scored, 4 or 5,
                                // depending on what is held beyond them.
                                if (offset == 3 || this.tileCounts2[index + offset - 4] > 1) {
                                    scores[index + offset - 2] = 4;
                                } else if (this.tileCounts2[index + offset - 4] == 1) {
                                    scores[index + offset - 2] = 5;
                                }
                                if (offset == 6 || this.tileCounts2[index + offset + 3] == 0 || this.tileCounts2[index + offset + 3] > 1) {
                                    scores[index + offset + 1] = 4;
                                } else if (this.tileCounts2[index + offset + 3] == 1) {
                                    scores[index + offset + 1] = 5;
                                }
                            }
                        }
                        else if (pairCount == 0 && offset < 6
                                && this.tileCounts2[index + offset + 3] == 0 && this.tileCounts2[index + offset + 1] == 1
                                && this.tileCounts2[index + offset + 2] == 1 && this.tileCounts2[index + offset - 1] == 1 && this.tileCounts2[index + offset - 2] == 0) {
                            // Mirror of the case above. A tie here goes to tile - 1.
                            if ((offset == 5 || this.tileCounts2[index + offset + 4] == 0) && (offset == 2 || this.tileCounts2[index + offset - 3] == 0)) {
                                final int maxCount = Math.max(this.tileCounts[index + offset - 1], this.tileCounts[index + offset + 2]);
                                chosen = true;
                                if (maxCount == this.tileCounts[index + offset - 1]) {
                                    forced = offset + index - 1;
                                } else {
                                    forced = offset + index + 2;
                                }
                            }
                            else {
                                if (offset == 5 || this.tileCounts2[index + offset + 4] > 1) {
                                    scores[index + offset + 2] = 4;
                                } else if (this.tileCounts2[index + offset + 4] == 1) {
                                    scores[index + offset + 2] = 5;
                                }
                                if (offset == 2 || this.tileCounts2[index + offset - 3] == 0 || this.tileCounts2[index + offset - 3] > 1) {
                                    scores[index + offset - 1] = 4;
                                } else if (this.tileCounts2[index + offset - 3] == 1) {
                                    scores[index + offset - 1] = 5;
                                }
                            }
                        }
                        else if (offset == 2) {
                            if (this.tileCounts2[index + offset - 1] == 1 && this.tileCounts2[index + offset - 2] == 1 && this.tileCounts2[index + offset + 1] == 1 && this.tileCounts2[index + offset + 2] == 1 && this.tileCounts2[index + offset + 3] == 0) {
                                forced = offset + index; chosen = true;
                            }
                        }
                        else if (offset == 6) {
                            if (this.tileCounts2[index + offset - 1] == 1 && this.tileCounts2[index + offset - 2] == 1 && this.tileCounts2[index + offset - 3] == 0 && this.tileCounts2[index + offset + 1] == 1 && this.tileCounts2[index + offset + 2] == 1) {
                                forced = offset + index; chosen = true;
                            }
                        }
                        else if (this.tileCounts2[index + offset - 1] == 1 && this.tileCounts2[index + offset - 2] == 1 && this.tileCounts2[index + offset - 3] == 0 && this.tileCounts2[index + offset + 1] == 1 && this.tileCounts2[index + offset + 2] == 1 && this.tileCounts2[index + offset + 3] == 0) {
                            forced = offset + index; chosen = true;
                        }
                        else if (this.tileCounts2[index + offset - 1] == 1 && this.tileCounts2[index + offset - 2] == 1 && this.tileCounts2[index + offset - 3] == 1 && this.tileCounts2[index + offset + 1] == 1 && this.tileCounts2[index + offset + 2] == 1 && this.tileCounts2[index + offset + 3] == 1 && pairCount == 0) {
                            // Offset 4 checks both far ends. Offsets 3 and 5 check only the far
                            // end that stays inside the run.
                            if (offset == 4 && this.tileCounts2[index + offset - 4] == 0 && this.tileCounts2[index + offset + 4] == 0) {
                                scores[index + offset] = 5;
                            }
                            else if (offset == 3 && this.tileCounts2[index + offset + 4] == 0) {
                                scores[index + offset] = 5;
                            }
                            else if (offset == 5 && this.tileCounts2[index + offset - 4] == 0) {
                                scores[index + offset] = 5;
                            }
                        }
                    }
                }
                index += 9;
            }

            // 寻找最合适的打出牌
            int minScore = 11;
            candidate = 0;
            for (int tile = 0; tile < 36; ++tile) {
                if (scores[tile] < minScore) {
                    minScore = scores[tile];
                    candidate = tile;
                }
            }

            // 所有牌得分都为 10 时，按刻子、对子和单张的计数选择
            if (minScore >= 10) {
                if (minScore == 10) {
                    int tripletCount = 0;
                    slot = -1;
                    int bestTriplet = -1;
                    int bestTripletCount = -1;
                    int pairTotal = 0;
                    int bestPair = -1;
                    for (int tile = 0; tile < 36 && !chosen; ++tile) {
                        if (this.tileCounts2[tile] == 3) {
                            ++tripletCount;
                            if (bestTripletCount < this.tileCounts[tile]) {
                                bestTripletCount = this.tileCounts[tile];
                                bestTriplet = tile;
                            }
                        } else if (this.tileCounts2[tile] == 2) {
                            ++pairTotal;
                            // slot starts at -1 here, so the first pair is recorded even with no
                            // copies out. The later test slot > 0 then needs at least one copy of
                            // bestPair out.
                            if (slot < this.tileCounts[tile]) {
                                slot = this.tileCounts[tile];
                                bestPair = tile;
                            }
                        }
                    }

                    if (pairTotal == 0 && tripletCount > 0) {
                        candidate = bestTriplet;
                    } else if (pairTotal > 1 && slot > 0) {
                        candidate = bestPair;
                    } else {
                        slot = 0;
                        candidate = -1;
                        for (int tile = 0; tile < 36 && !chosen; ++tile) {
                            // slot is reset to 0, so only a single with at least one copy out can
                            // become the candidate. Otherwise candidate stays -1.
                            if (this.tileCounts2[tile] == 1 && slot < this.tileCounts[tile]) {
                                slot = this.tileCounts[tile];
                                candidate = tile;
                            }
                        }

                        if (slot <= 0) {
                            // Runs only when no single has a copy out, and it stops at the first
                            // single. If there is no single at all, chosen stays false and the
                            // pair or first-held-tile fallback below applies.
                            for (int tile = 0; tile < 36 && !chosen; ++tile) {
                                if (this.tileCounts2[tile] == 1) {
                                    forced = tile;
                                    chosen = true;
                                }
                            }
                            // When a single was forced just above, the loop below does nothing and
                            // candidate takes that single.
                            if (!chosen && pairTotal > 1 && bestPair >= 0) {
                                candidate = bestPair;
                            } else {
                                for (int tile = 0; tile < 36 && !chosen; ++tile) {
                                    if (this.tileCounts2[tile] > 0) {
                                        forced = tile;
                                        chosen = true;
                                    }
                                }
                                candidate = forced;
                            }
                        }
                    }
                } else {
                    candidate = forced;
                }
            }
        } else {
            candidate = forced;
            slot = 0;
        }

        // --- 执行具体的打出和动画逻辑 ---
        int concealedBefore = 0;
        // Finds the first of the 24 slots with state 0 whose tile equals candidate.
        // concealedBefore counts the state-0 slots ahead of it; slots in any other state are
        // skipped and not counted.
        for (int pos = 0; pos < 24; ++pos) {
            if (this.tileStates[seat][pos] == 0) {
                if (this.handTiles2[seat][pos] == candidate) {
                    slot = pos;
                    break;
                }
                ++concealedBefore;
            }
        }
        // Drawn before the shift, so this frame still shows the tile at slot. The arrays change
        // only after sleepQuietly(200) returns.
        this.drawPlayerTiles(seat, false, false, true, slot, concealedBefore);
        this.drawFrame();
        sleepQuietly(200);
        // Moves every later slot down by one so the removed tile leaves no hole. The last slot is
        // then set to state 4 with tile -1.
        for (; slot < 23; ++slot) {
            this.tileStates[seat][slot] = this.tileStates[seat][slot + 1];
            this.handTiles2[seat][slot] = this.handTiles2[seat][slot + 1];
        }
        this.tileStates[seat][23] = 4;
        this.handTiles2[seat][23] = -1;
        // The scoring reads tileCounts as copies already out. This tile is added only after the
        // choice, so its own discard affects later calls only.
        ++this.tileCounts[candidate];
        ++this.drawCount;
        this.lastTile = candidate;
        this.needsRedraw = true;
        this.soundPlayer.playSound(2);
    }
}
