// Stand-in for the AdMob SDK's ad error type (com.google.ads.a), as MahjongParadise's a(a) callback receives it.
package com.google.ads;

public class a {
    private final String reason;

    public a(String reason) {
        this.reason = reason;
    }

    /** Tells what went wrong; MahjongParadise calls it when a load fails. */
    public String a() {
        return reason;
    }
}
