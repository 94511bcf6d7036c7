// Stand-in for the AdMob SDK's AdSize: only the IAB banner size that mcadmob names.
package com.google.ads;

public final class AdSize {
    public static final AdSize IAB_BANNER = new AdSize(468, 60);

    /** Size in dp. */
    public final int width, height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
