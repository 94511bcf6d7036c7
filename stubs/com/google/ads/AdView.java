// Stand-in for the AdMob SDK's banner view (com.google.ads.AdView): fetches and shows no ad, records what is asked of it.
package com.google.ads;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public final AdSize size;      // null when inflated from a layout (then 320x50 dp)
    public final String unitId;    // null when inflated from a layout
    public b listener;             // set by a(b)
    public int loadCount;          // requests asked for by a(c) and loadAd(AdRequest)
    public Object lastRequest;
    public int stopCount;          // calls to b()

    /** From a layout (MahjongParadise's main layout). */
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        size = null;
        unitId = null;
        setClickable(true);
    }

    /** From code (mcadmob). */
    public AdView(Activity activity, AdSize size, String unitId) {
        super(activity);
        this.size = size;
        this.unitId = unitId;
        setClickable(true);
    }

    /** Sets the listener told of the banner's events. */
    public void a(b listener) {
        this.listener = listener;
    }

    /** Records the request; no ad comes, so the listener hears nothing. */
    public void a(c request) {
        loadCount++;
        lastRequest = request;
    }

    /** Records the request; no ad comes. */
    public void loadAd(AdRequest request) {
        loadCount++;
        lastRequest = request;
    }

    /** Stops the banner's loading: only counted here. */
    public void b() {
        stopCount++;
    }

    /** A click (a tap on the banner) is the player using it: the listener's b(). */
    @Override
    public boolean performClick() {
        super.performClick();
        if (listener != null) {
            listener.b();
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        float dp = getResources().getDisplayMetrics().density;
        int w = (int) ((size != null ? size.width : 320) * dp);
        int h = (int) ((size != null ? size.height : 50) * dp);
        setMeasuredDimension(resolveSize(w, widthSpec), resolveSize(h, heightSpec));
    }
}
