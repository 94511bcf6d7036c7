// Stand-in for the AdMob SDK's banner listener (com.google.ads.b) that MahjongParadise implements.
package com.google.ads;

public interface b {
    /** The banner is done with (MahjongParadise lets a new request go out). */
    void a();

    /** The banner could not get an ad. */
    void a(a error);

    /** The player used (tapped) the banner; AdView's stand-in calls it on a click. */
    void b();
}
