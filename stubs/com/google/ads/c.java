// Stand-in for the AdMob SDK's ad request (com.google.ads.c) that MahjongParadise passes to AdView.a(c).
package com.google.ads;

public class c {
}
