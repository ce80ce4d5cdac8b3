// Stand-in for AdMob (com.google.android.gms:play-services-ads, not served): no ad server here.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
