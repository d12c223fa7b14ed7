/*
 * Shares one interstitial ad slot process-wide and logs exceptions with method and detail.
 */
package helpers

import android.util.Log
import com.google.android.gms.ads.interstitial.InterstitialAd

object AppUtils {
    var smartInterstitialAd: InterstitialAd? = null

    fun logException(tag: String, method: String, e: Exception, detail: String) {
        Log.e(tag, "$method: $detail", e)
    }
}
