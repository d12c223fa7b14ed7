// Stand-in for the Google Mobile Ads SDK's interstitial types: show() shows nothing.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import com.google.android.gms.ads.LoadAdError

abstract class InterstitialAd {
    open fun show(activity: Activity) {}
}

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(interstitialAd: InterstitialAd) {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}
