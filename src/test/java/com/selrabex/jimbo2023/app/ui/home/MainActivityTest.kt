/*
 * Robolectric tests drive MainActivity through broadcasts, clicks, preferences and ad callbacks,
 * then check views, started activities, sent broadcasts, toasts, dialogs and analytics logs.
 * Main-looper time moves only through idle(), so delays are pinned to the millisecond. Connection
 * tests serve encrypted JSON from a real HTTP server on port 18080 and wait for its answer in
 * wall-clock time.
 */
package com.selrabex.jimbo2023.app.ui.home

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import backend.AutoServersBackend
import com.gitivpn.secureg.R
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.selrabex.jimbo2023.app.App
import com.selrabex.jimbo2023.app.ui.ConnectingActivity
import com.selrabex.jimbo2023.app.ui.servers.ServerActivity
import helpers.AppUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import prefs.Preferences
import java.net.ServerSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new instance per test, so each test gets a freshly set-up activity.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    /**
     * Opens the file Preferences.Key uses (mode 0 is MODE_PRIVATE), so tests can read raw values
     * with defaults of their own choosing.
     */
    private val prefs = App.appContext.getSharedPreferences("prefs", 0)
    /**
     * Read at construction, since nextStartedActivity pops the queue and the first start during
     * setup is the permission request.
     */
    private val permissionRequest = shadowOf(activity).nextStartedActivity

    /**
     * bundleOf keeps Int and String extras typed; idle() then runs the receivers before any
     * assertion.
     */
    private fun send(action: String, vararg extras: Pair<String, Any>) {
        activity.sendBroadcast(Intent(action).putExtras(bundleOf(*extras)))
        idle()
    }

    /**
     * Advances the main-looper clock by millis, running each task due by then.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun connected() = activity.findViewById<View>(R.id.connectButton).visibility == View.GONE &&
        activity.findViewById<View>(R.id.disconnectLayout).visibility == View.VISIBLE

    /**
     * Pops one started activity per call; null once none is left.
     */
    private fun nextStarted() = shadowOf(activity).nextStartedActivity

    /**
     * Sent broadcasts accumulate for the whole test, so single() means exactly one start command
     * so far.
     */
    private fun startCommands() = shadowOf(activity.application).broadcastIntents
        .filter { it.action == "gitivpnStartV2rayServiceAndShowNotificationIntentFilter" }

    private fun menu() = activity.findViewById<RecyclerView>(R.id.menuRecyclerView)

    private fun clickMenu(position: Int) {
        // The row must be laid out already, or the holder is null and !! throws.
        menu().findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    @Test
    fun opensHomeScreen() {
        assertEquals("00:00:00", text(R.id.timerText))
        assertTrue(activity.findViewById<View>(R.id.connectButton).isShown)
        assertEquals(
            listOf("Home", "Servers", "Privacy policy", "Share", "About"),
            (0 until menu().childCount).map { (menu().getChildAt(it) as TextView).text.toString() }
        )
        // Eight app actions plus the platform connectivity action: nine receivers in all.
        val actions = listOf("UpdateSpeedPublish", "StopV2rayServiceAndDisconnect", "StartV2rayServiceAndShowNotification",
            "UpdateTime", "Msg", "ChangeUiState", "ConnectV2ray", "CheckConnectActivitySeen")
            .map { "gitivpn${it}IntentFilter" } + ConnectivityManager.CONNECTIVITY_ACTION
        val registered = { shadowOf(activity.application).registeredReceivers.map { it.intentFilter.getAction(0) } }
        assertEquals(actions.sorted(), registered().sorted())
        // Destroy must unregister every receiver.
        controller.destroy()
        assertEquals(emptyList<String>(), registered())
        assertEquals(
            listOf(Manifest.permission.POST_NOTIFICATIONS),
            permissionRequest.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!.toList()
        )
    }

    @Test
    fun showsTimeAndSpeed() {
        // 90061 = 86400 + 3661, so 01:01:01 expects whole days dropped.
        send("gitivpnUpdateTimeIntentFilter", "com.gitivpn.secureg.timeExtra" to 90061)
        assertEquals("01:01:01", text(R.id.timerText))
        send("gitivpnUpdateTimeIntentFilter")
        assertEquals("00:00:00", text(R.id.timerText))

        // Expected: value, unit and arrow with spaces removed, and the text after the arrow
        // dropped.
        send("gitivpnUpdateSpeedPublishIntentFilter", "downloadSpeedText" to "1.2 KB/s ↓ x", "uploadSpeedText" to "3 KB/s ↑ y")
        assertEquals("1.2KB/s↓", text(R.id.downloadSpeed))
        assertEquals("3KB/s↑", text(R.id.uploadSpeed))
        // Without the upload text, even the new download text is ignored.
        send("gitivpnUpdateSpeedPublishIntentFilter", "downloadSpeedText" to "9 KB/s ↓")
        assertEquals("1.2KB/s↓", text(R.id.downloadSpeed))
    }

    @Test
    fun uiStateAndDisconnectButtonSwitchLooks() {
        send("gitivpnUpdateTimeIntentFilter", "com.gitivpn.secureg.timeExtra" to 61)
        send("gitivpnChangeUiStateIntentFilter")
        assertTrue(connected())
        activity.findViewById<View>(R.id.disconnectButton).performClick()
        idle()
        assertFalse(connected())
        assertEquals("00:00:00", text(R.id.timerText))
        // Default -1 shows the entry was written as 0, not merely absent.
        assertEquals(0, prefs.getInt("CONNECTION_TIMER", -1))
        // MainViewModel.isRunning would report false now.
        assertTrue(prefs.getBoolean("CONNECTION_STATUS", false))
    }

    @Test
    fun startShowsConnectedLookOneSecondLaterWithAdsOff() {
        send("gitivpnStartV2rayServiceAndShowNotificationIntentFilter")
        assertFalse(prefs.getBoolean("CONNECTION_STATUS", true))
        // Not connected at 999 ms, connected at 1000 ms: a one-second delay exactly.
        idle(999)
        assertFalse(connected())
        idle(1)
        assertTrue(connected())
    }

    @Test
    fun startWithAdsByVpnOpensConnectingActivityOnlyWhileVisible() {
        Preferences.Key.SHOW_ADMOB_ADS.setBoolean(true)
        Preferences.Key.LOAD_ADS_BY_VPN.setBoolean(true)
        send("gitivpnStartV2rayServiceAndShowNotificationIntentFilter")
        assertEquals(ConnectingActivity::class.java.name, nextStarted().component!!.className)

        // Once stopped, a start opens nothing and shows the connected look without the wait.
        controller.pause().stop()
        send("gitivpnStartV2rayServiceAndShowNotificationIntentFilter")
        assertNull(nextStarted())
        assertTrue(connected())
        // The check opens ConnectingActivity and clears the not-seen flag, so a second check opens
        // nothing.
        send("gitivpnCheckConnectActivitySeenIntentFilter")
        assertEquals(ConnectingActivity::class.java.name, nextStarted().component!!.className)
        assertFalse(Preferences.Key.IS_CONNECTING_ACTIVITY_NOT_SEEN.getBoolean())
        send("gitivpnCheckConnectActivitySeenIntentFilter")
        assertNull(nextStarted())
    }

    @Test
    fun messageKey9994DisconnectsThenConnectsAgain() {
        send("gitivpnChangeUiStateIntentFilter")
        send("gitivpnMsgIntentFilter", "key" to 1)
        idle(1500)
        assertTrue(connected())
        assertNull(ShadowDialog.getLatestDialog())
        // Unlike key 1, key 9994 drops the connected look at once and shows a dialog exactly 1500
        // ms later.
        send("gitivpnMsgIntentFilter", "key" to 9994)
        assertFalse(connected())
        idle(1499)
        assertNull(ShadowDialog.getLatestDialog())
        idle(1)
        assertNotNull(ShadowDialog.getLatestDialog())
    }

    // Connects against the stand-in backend serving json (none: the backend is down) until a start
    // command is sent, the VPN permission is asked or the status sheet hides
    private fun connect(json: String?, start: () -> Unit = { activity.findViewById<View>(R.id.connectButton).performClick() }) {
        // Null json leaves port 18080 without a listener; otherwise the body is encrypted under
        // the app's own crypto_key.
        val backend = json?.let { AutoServersBackend(18080, activity.getString(R.string.crypto_key), it) }
        try {
            // start() must leave a dialog, since the loop reads the latest one's isShowing without
            // a null check.
            start()
            idle()
            // The HTTP exchange takes real time, not looper time, so the wait polls every 20 ms
            // for up to 5 s, running due looper tasks.
            val end = System.currentTimeMillis() + 5000
            while (startCommands().isEmpty() && shadowOf(activity).peekNextStartedActivity() == null &&
                ShadowDialog.getLatestDialog().isShowing && System.currentTimeMillis() < end
            ) {
                Thread.sleep(20)
                idle()
            }
        } finally {
            // Frees the port even if waiting throws, so the next connect can bind it.
            backend?.stop()
        }
    }

    @Test
    fun connectSendsServerListAsStartCommand() {
        // A null prepare result means VPN permission is already held, so no permission screen
        // appears.
        ShadowVpnService.setPrepareResult(null)
        connect("""[{"countries":[{"servers":[{"address":"vless://a"},{"address":"vless://b"}]}]}]""")
        assertEquals("Checking connections…", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.statusText).text)
        // Each address is ended by a newline in Config.
        assertEquals("vless://a\nvless://b\n", startCommands().single().getStringExtra("Config"))
        idle(17000)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun connectBroadcastSendsJsonConfigAfterVpnPermission() {
        connect("""[{"countries":[{"servers":[{"address":"{\"outbounds\":[]}"}]}]}]""") {
            activity.sendBroadcast(Intent("gitivpnConnectV2rayIntentFilter"))
        }
        // Without a null prepare result the permission request starts first; only RESULT_OK sends
        // the start command.
        val request = nextStarted()
        assertTrue(startCommands().isEmpty())
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null)
        // A lone JSON address goes out as is, with no trailing newline.
        assertEquals("{\"outbounds\":[]}", startCommands().single().getStringExtra("Config"))
    }

    @Test
    fun connectFailuresShowUnableToConnect() {
        fun assertUnableToConnect() {
            assertEquals("Unable to connect to the server", ShadowToast.getTextOfLatestToast())
            assertFalse(ShadowDialog.getLatestDialog().isShowing)
            ShadowToast.reset()
        }
        // An empty list, a non-JSON body and no backend each count as failure.
        connect("[]")
        assertUnableToConnect()
        connect("not json")
        assertUnableToConnect()
        connect(null)
        assertUnableToConnect()
        // The socket accepts but never replies, so the request hangs; 10 s of looper time must
        // still end in failure.
        ServerSocket(18080).use {
            connect(null) { activity.findViewById<View>(R.id.connectButton).performClick(); idle(10000) }
            assertUnableToConnect()
            // A fetch cancelled with the screen shows nothing
            activity.findViewById<View>(R.id.connectButton).performClick()
            controller.pause().stop().destroy()
            idle()
            assertNull(ShadowToast.getLatestToast())
        }
        assertTrue(startCommands().isEmpty())
    }

    @Test
    fun connectivityLossShowsSnackbar() {
        val snackbarShown = {
            val found = ArrayList<View>()
            activity.window.decorView.findViewsWithText(found, "No internet connection", View.FIND_VIEWS_WITH_TEXT)
            found.any { it.isShown }
        }
        // A no-connectivity broadcast shows the snackbar; a plain one removes it within 1 s of
        // looper time.
        send(ConnectivityManager.CONNECTIVITY_ACTION, ConnectivityManager.EXTRA_NO_CONNECTIVITY to true)
        assertTrue(snackbarShown())
        send(ConnectivityManager.CONNECTIVITY_ACTION)
        idle(1000)
        assertFalse(snackbarShown())
    }

    @Test
    fun menuOpensServersUnlessAutoConnectAndClosesDrawerLater() {
        val drawer = menu().parent as DrawerLayout
        drawer.openDrawer(GravityCompat.START, false)
        // Home starts nothing and closes the drawer only after a delay: it is still open at 199
        // ms.
        clickMenu(0)
        assertNull(nextStarted())
        idle(199)
        // computeScroll steps the drawer's slide, since no frames are drawn here.
        drawer.computeScroll()
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        idle(1000)
        drawer.computeScroll() // the frame that ends the closing slide
        idle()
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))

        clickMenu(1)
        assertEquals(ServerActivity::class.java.name, nextStarted().component!!.className)
        var shown = false
        // With an ad set and both smart flags true, Servers shows the ad instead of ServerActivity
        // and clears smartAdsScenario.
        AppUtils.smartInterstitialAd = object : InterstitialAd() {
            override fun show(activity: Activity) {
                shown = true
            }
        }
        Preferences.Key.SMART_ACTIVE.setBoolean(true)
        Preferences.Key.smartAdsScenario.setBoolean(true)
        clickMenu(1)
        assertTrue(shown)
        assertNull(nextStarted())
        assertFalse(Preferences.Key.smartAdsScenario.getBoolean())
        AppUtils.smartInterstitialAd = null
        // AUTO_CONNECT true with no ad: Servers opens nothing.
        Preferences.Key.AUTO_CONNECT.setBoolean(true)
        clickMenu(1)
        assertNull(nextStarted())
    }

    @Test
    fun menuOpensPolicyShareAndAboutLinks() {
        // Without a stored POLICY_LINK a built-in default opens; a stored one replaces it.
        clickMenu(2)
        assertEquals("http://policy.example/privacy.html", nextStarted().dataString)
        prefs.edit().putString("POLICY_LINK", "https://example.org/policy").apply()
        clickMenu(2)
        assertEquals("https://example.org/policy", nextStarted().dataString)
        // The chooser carries the share intent in EXTRA_INTENT.
        clickMenu(3)
        val share = nextStarted().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("\nhttps://play.google.com/store/apps/details?id=com.gitivpn.secureg"))
        // About falls back to the same default as the policy row.
        clickMenu(4)
        assertEquals("http://policy.example/privacy.html", nextStarted().dataString)
    }

    /**
     * Event names: each log message up to its first space, in logging order.
     */
    private fun analytics() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg.substringBefore(' ') }

    @Test
    fun failedDisconnectAdsReenableDisconnectButton() {
        val button = activity.findViewById<TextView>(R.id.disconnectButton)
        val progressBar = activity.findViewById<View>(R.id.progressBar)
        val error = LoadAdError(3, "No fill", "com.google.android.gms.ads")
        listOf(
            { MainActivity.InterstitialDisconnectAdCallback(activity).onAdFailedToLoad(error) },
            { MainActivity.RewardedInterstitialDisconnectAdCallback(activity).onAdFailedToLoad(error) }
        ).forEach { failToLoad ->
            button.isEnabled = false
            // Sets the loading look first so each callback's reset is observable.
            button.setTextColor(Color.GRAY)
            progressBar.visibility = View.VISIBLE
            failToLoad()
            assertTrue(button.isEnabled)
            assertEquals(Color.WHITE, button.currentTextColor)
            assertEquals(View.GONE, progressBar.visibility)
        }
        // One failure event per callback, interstitial first.
        assertEquals(listOf("IntDisAdFailedToLoad11.0", "RewIntDisAdFailedToLoad11.0"), analytics())
    }

    @Test
    fun nativeBannerEventsReachAnalytics() {
        // Each callback logs one event named after it, in call order.
        MainActivity.NativeBannerAdListener().apply {
            onAdFailedToLoad(LoadAdError(3, "No fill", "com.google.android.gms.ads"))
            onAdOpened()
            onAdClicked()
            onAdClosed()
            onAdImpression()
            onAdSwipeGestureClicked()
        }
        assertEquals(
            listOf("FailedToLoad", "Opened", "Clicked", "Closed", "Impression", "SwipeGestureClicked").map { "NatDisDialogAd${it}11.0" },
            analytics()
        )
    }
}
