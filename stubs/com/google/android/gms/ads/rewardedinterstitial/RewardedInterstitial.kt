// Stand-in for the Google Mobile Ads SDK's rewarded interstitial types: no ad ever fills.
package com.google.android.gms.ads.rewardedinterstitial

import com.google.android.gms.ads.LoadAdError

abstract class RewardedInterstitialAd

abstract class RewardedInterstitialAdLoadCallback {
    open fun onAdLoaded(rewardedInterstitialAd: RewardedInterstitialAd) {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}
