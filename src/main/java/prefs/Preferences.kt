/*
 * Each Key reads and writes its own entry, named after the constant, in the private prefs file;
 * absent entries read as false or null.
 */
package prefs

import android.content.Context
import com.selrabex.jimbo2023.app.App

object Preferences {
    enum class Key {
        CONNECTION_TIMER, CONNECTION_STATUS, SHOW_ADMOB_ADS, LOAD_ADS_BY_VPN, IS_CONNECTING_ACTIVITY_NOT_SEEN,
        AUTO_CONNECT, SMART_ACTIVE, smartAdsScenario, POLICY_LINK, GOOGLE_PLAY_LINK, ABOUT_LINK;

        /**
         * Fetched on each use through App.appContext, so App.onCreate must have run.
         */
        private val prefs get() = App.appContext.getSharedPreferences("prefs", Context.MODE_PRIVATE)

        fun getBoolean() = prefs.getBoolean(name, false)

        fun getString(): String? = prefs.getString(name, null)

        fun setBoolean(value: Boolean) = prefs.edit().putBoolean(name, value).apply()

        fun setInt(value: Int) = prefs.edit().putInt(name, value).apply()
    }
}
