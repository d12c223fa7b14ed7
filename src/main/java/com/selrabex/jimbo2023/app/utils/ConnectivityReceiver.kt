/*
 * Turns connectivity broadcasts into a connected flag for an optional listener; with none set,
 * broadcasts are dropped.
 */
package com.selrabex.jimbo2023.app.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

class ConnectivityReceiver : BroadcastReceiver() {
    interface ConnectivityListener {
        fun d(isConnected: Boolean)
    }

    var listener: ConnectivityListener? = null

    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra counts as connected.
        listener?.d(!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false))
    }
}
