// Stand-in for the Google Mobile Ads SDK's native ad: never loaded here.
package com.google.android.gms.ads.nativead

abstract class NativeAd
