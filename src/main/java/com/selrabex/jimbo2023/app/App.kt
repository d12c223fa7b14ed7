/*
 * Publishes the Application as a static context in onCreate; reading it earlier throws.
 */
package com.selrabex.jimbo2023.app

import android.app.Application
import android.content.Context

class App : Application() {
    companion object {
        lateinit var appContext: Context
    }

    override fun onCreate() {
        super.onCreate()
        appContext = this
    }
}
