// Stand-in for Firebase Analytics (not served here): each event is written to Logcat.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    companion object {
        @JvmStatic
        fun getInstance(context: Context) = FirebaseAnalytics()
    }

    fun logEvent(name: String, params: Bundle?) {
        Log.i("FirebaseAnalytics", "$name $params")
    }
}
