package com.calvilor;

/**
 * Background task that fetches the player's ranking score.
 */
final class RankingUploadTask implements Runnable {
    final RankingStartTask parent;

    RankingUploadTask(RankingStartTask parent) {
        this.parent = parent;
    }

    public final void run() {
        // backLocked stays true for the whole task and is cleared only after rankDoneTask is
        // posted.
        this.parent.activity.backLocked = true;
        this.parent.activity.loadBitmaps();

        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // The server sync runs only when needsKeyRefresh is set, but rankDoneTask is posted either
        // way.
        if (this.parent.activity.needsKeyRefresh) {
            // Create a RankClient and query the stored score
            RankClient rankClient = new RankClient(this.parent.activity);

            String segment = new String("TopRank");
            StringBuffer buf = new StringBuffer(RankClient.uploadScoreUrl);
            // Characters 22 to 28 of each static URL, its "TopGuns" segment, are overwritten with
            // "TopRank", so every URL must be at least 29 characters long or setCharAt throws.
            // Because the fields are static, every later RankClient sees the change, and running
            // this again writes the same characters.
            for (int i = 0; i < 7; i++) {
                buf.setCharAt(i + 22, segment.charAt(i));
            }
            RankClient.uploadScoreUrl = new String(buf);

            StringBuffer buf2 = new StringBuffer(RankClient.topRankUrl);
            for (int i = 0; i < 7; i++) {
                buf2.setCharAt(i + 22, segment.charAt(i));
            }
            RankClient.topRankUrl = new String(buf2);

            StringBuffer buf3 = new StringBuffer(RankClient.queryRankUrl);
            for (int i = 0; i < 7; i++) {
                buf3.setCharAt(i + 22, segment.charAt(i));
            }
            RankClient.queryRankUrl = new String(buf3);

            StringBuffer buf4 = new StringBuffer(RankClient.queryScoreUrl);
            for (int i = 0; i < 7; i++) {
                buf4.setCharAt(i + 22, segment.charAt(i));
            }
            RankClient.queryScoreUrl = new String(buf4);

            rankClient.setPackageName(this.parent.activity.getPackageName());

            // Query server for current score and sync with local
            int serverScore = rankClient.queryScore(this.parent.activity.accountName);
            // A zero or negative reply is not stored, so the local gold-coin value is kept.
            if (serverScore > 0) {
                this.parent.activity.savePrefInt(MahjongParadise.KEY_GOLD_COIN, serverScore);
            }

            this.parent.activity.needsKeyRefresh = false;
        }

        this.parent.activity.handler.post(this.parent.activity.rankDoneTask);
        this.parent.activity.backLocked = false;
    }
}
