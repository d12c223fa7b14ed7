// Stand-in for the Google Mobile Ads SDK's reward: no rewarded ad ever fills.
package com.google.android.gms.ads.rewarded

interface RewardItem
