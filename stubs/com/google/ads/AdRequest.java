// Stand-in for the AdMob SDK's AdRequest, as mcadmob passes it to AdView.loadAd.
package com.google.ads;

public class AdRequest {
}
