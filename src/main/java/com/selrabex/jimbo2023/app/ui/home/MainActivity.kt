/*
 * Drives the main screen of a VPN client: the connect and disconnect buttons, a side menu, a
 * connection timer and a speed readout, all fed by app-wide broadcasts. onCreate registers nine
 * receivers against fixed action strings, and onDestroy unregisters the same nine, so the two
 * lists must stay in step. A connect tap (s) shows a status sheet and fetches an encrypted server
 * list under a ten-second limit. The decrypted addresses are joined by w into a start intent,
 * which x broadcasts and which t sends directly when the VPN permission is already held. The
 * start, stop and UI-state receivers then switch the screen between its connected look (n) and its
 * disconnected look (p), while companion flags record whether any instance is started or resumed.
 */
package com.selrabex.jimbo2023.app.ui.home

import adapters.ServerAdapter
import android.Manifest
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.Animation
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.view.GravityCompat
import androidx.lifecycle.lifecycleScope
import base.ActivityResultHandler
import base.ActivityRunnable
import base.BaseActivity
import base.MenuAdapter
import base.ServerMenuListener
import callbacks.PermissionResultCallback
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.gitivpn.secureg.R
import com.selrabex.jimbo2023.app.App
import com.selrabex.jimbo2023.app.dto.LocationModel
import com.selrabex.jimbo2023.app.dto.OperatorModel
import com.selrabex.jimbo2023.app.ui.ConnectingActivity
import com.selrabex.jimbo2023.app.ui.servers.ServerActivity
import com.selrabex.jimbo2023.app.utils.ConnectivityReceiver
import crypto.CryptoUtils
import databinding.ActivityMainBinding
import databinding.DisconnectButtonBinding
import databinding.NativeAdBinding
import dialogbinding.ConnectionStatusBinding
import helpers.AppUtils
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import npdcc0.DtcLoader
import npdcc0.hidden.Hidden0
import prefs.Preferences
import runnables.UiRunnable
import java.net.SocketTimeoutException

/**
 * Also receives reward callbacks from rewarded ads, and network up or down events through d, once
 * onCreate sets this activity as the connectivity receiver's listener.
 */
class MainActivity : BaseActivity(), OnUserEarnedRewardListener,
    ConnectivityReceiver.ConnectivityListener {

    companion object {
        /**
         * Runs once when the class is initialised, so both calls finish before any instance is
         * created.
         */
        init {
            DtcLoader.registerNativesForClass(0, MainActivity::class.java)
            Hidden0.special_clinit_0_440(MainActivity::class.java)
        }

        /**
         * These flags live in the companion, so every instance shares them and the last lifecycle
         * call of any instance wins. B and A expose them so the start receiver can tell whether
         * the screen is visible.
         */
        private var started = false
        private var resumed = false

        @JvmStatic
        fun w(activity: MainActivity, servers: String) {
            // A non-empty server list becomes the pending start command
            if (servers.isNotEmpty()) {
                activity.pendingIntent =
                    Intent("gitivpnStartV2rayServiceAndShowNotificationIntentFilter").putExtra("Config", servers)
            }
        }
        @JvmStatic
        fun B(): Boolean = started
        @JvmStatic
        fun A(): Boolean = resumed
    }

    /**
     * The matching load callbacks below set these to null when a load fails.
     */
    private var interstitialAd: InterstitialAd? = null
    private var rewardedInterstitialAd: RewardedInterstitialAd? = null

    private val mainViewModel: Lazy<MainViewModel> = viewModels()

    /**
     * Set in onCreate before any receiver is registered, so the receivers' non-null assertions
     * hold for as long as they stay registered.
     */
    private var binding: ActivityMainBinding? = null
    /**
     * Main-looper handler for every delayed runnable this screen posts, created on first use.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    private val adRequest by lazy { AdRequest.Builder().build() }
    private lateinit var serverAdapter: ServerAdapter
    private lateinit var locationAdapter: ServerAdapter
    /**
     * Read by the start receiver to pick the address it passes to ConnectingActivity:
     * servers[selectedServerIndex] of the chosen location.
     */
    private var selectedLocation: LocationModel? = null
    private var selectedServerIndex: Int = 0
    private val logTag = "MainActivity"
    /**
     * Set to true when the menu shows the smart interstitial instead of opening the server screen.
     */
    private var smartAdsPending: Boolean = false
    private var isAdShowing: Boolean = false
    private var loadingDialog: BottomSheetDialog? = null
    private var connectionStatusBinding: ConnectionStatusBinding? = null
    private var retryCount = 0
    private var nativeAd: NativeAd? = null
    /**
     * Written only by w and broadcast only by x.
     */
    private lateinit var pendingIntent: Intent
    /**
     * Checked by the start receiver; when true, an incoming start broadcast is answered with a
     * stop broadcast instead.
     */
    private var isServiceRunning: Boolean = false
    private var connectivityReceiver = ConnectivityReceiver()
    private var snackbar: Snackbar? = null
    private lateinit var rotateAnimation: Animation
    private var uptimeSeconds = 0
    private var bottomDialog: Dialog? = null
    private var adsLogTag = "GoogleAdsLog"
    /**
     * Both launchers are registered as field initialisers because the Activity Result API requires
     * registration before the activity reaches STARTED.
     */
    private val vpnPermissionLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(), ActivityResultHandler(this, 0)
    )
    private val notificationPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission(), PermissionResultCallback(21)
    )
    private lateinit var buttonBinding: DisconnectButtonBinding
    private var secondNativeAd: NativeAd? = null
    private lateinit var navigationAdapter: MenuAdapter

    private val msgReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            // Only the value 9994 acts. Any other value, or a missing extra (read as 0), is
            // ignored.
            val value = intent?.getIntExtra("key", 0)
            if (value == 9994) {
                p()

                // Posted 1.5 s after the screen has switched to the disconnected look.
                mainHandler.postDelayed(ActivityRunnable(this@MainActivity, 5), 1500L)
            }
        }
    }

    private var uploadSpeedText = ""
    private var downloadSpeedText = ""
    private val updateSpeedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                // A missing extra throws from the !!, and the catch only logs it, leaving both
                // labels as they were.
                downloadSpeedText = intent.getStringExtra("downloadSpeedText")!!
                uploadSpeedText = intent.getStringExtra("uploadSpeedText")!!

                // Keeps everything up to and including the arrow, then trims the ends and removes
                // the inner spaces. Example: "1.2 MB/s ↓ " becomes "1.2MB/s↓". Without an arrow,
                // indexOf gives -1, the range starts at 0 and the label is emptied.
                val download = downloadSpeedText.removeRange(
                    (downloadSpeedText.indexOf("↓") + 1), downloadSpeedText.length
                ).trim().replace(" ", "")
                val upload = uploadSpeedText.removeRange(
                    (uploadSpeedText.indexOf("↑") + 1), uploadSpeedText.length
                ).trim().replace(" ", "")
                binding!!.speedLayout.uploadSpeed.text = upload
                binding!!.speedLayout.downloadSpeed.text = download

            } catch (e: Exception) {
                AppUtils.logException(logTag, "onReceive", e, "updateSpeedPublish BroadcastReceiver")
            }
        }
    }

    private val stopV2rayReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                // Resets the stored timer to 0, writes true to CONNECTION_STATUS and then restores
                // the disconnected look.
                Preferences.Key.CONNECTION_TIMER.setInt(0)
                Preferences.Key.CONNECTION_STATUS.setBoolean(true)
                p()
            } catch (e: Exception) {
                AppUtils.logException(logTag, "onReceive", e, "stopV2rayServiceAndDisconnect BroadcastReceiver")
            }
        }
    }

    private val startV2rayReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The intent's extras are ignored; the decision rests only on stored flags, network
            // state and the view model.
            try {
                Preferences.Key.CONNECTION_STATUS.setBoolean(false)
                if (Preferences.Key.SHOW_ADMOB_ADS.getBoolean()) {
                    if (Preferences.Key.LOAD_ADS_BY_VPN.getBoolean()) {
                        // Cellular, Wi-Fi or VPN transport counts as connected. No active network,
                        // any other transport, or null capabilities (which throw at the !! and are
                        // caught) count as not connected.
                        val connectivityManager =
                            getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
                        val activeNetwork = connectivityManager.activeNetwork
                        val isConnected = when {
                            activeNetwork != null -> {
                                try {
                                    val networkCapabilities =
                                        connectivityManager.getNetworkCapabilities(activeNetwork)
                                    when {
                                        networkCapabilities!!.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> true
                                        else -> false
                                    }
                                } catch (_: Exception) {
                                    false
                                }
                            }

                            else -> false
                        }
                        if (isConnected) {
                            // Nothing happens unless the network check passed and the view model
                            // reports a running state of true; null counts as not running.
                            if (u().isRunning().value == true) {
                                if (!isServiceRunning) {
                                    // If any instance is started or resumed, the connecting screen
                                    // opens at once with the selected server's address when a
                                    // location is chosen. Otherwise the not-seen flag is set so
                                    // that r can open that screen later, and the connected look is
                                    // shown.
                                    if (A() || B()) {
                                        val connectingActivityIntent =
                                            Intent(this@MainActivity, ConnectingActivity::class.java)
                                        selectedLocation?.let {
                                            connectingActivityIntent.putExtra(
                                                "Config",
                                                it.servers[selectedServerIndex].address
                                            )
                                        }
                                        startActivity(connectingActivityIntent)
                                    } else {
                                        Preferences.Key.IS_CONNECTING_ACTIVITY_NOT_SEEN.setBoolean(true)
                                        n()
                                    }
                                } else {
                                    sendBroadcast(Intent("gitivpnStopV2rayServiceAndDisconnectIntentFilter"))
                                }
                            }
                        }
                    } else {
                        if (!Preferences.Key.LOAD_ADS_BY_VPN.getBoolean()) {
                            n()
                        }
                    }
                } else {
                    // With ads switched off, the only action is this runnable, posted one second
                    // later.
                    mainHandler.postDelayed(ActivityRunnable(this@MainActivity, 7), 1000L)
                }
            } catch (e: Exception) {
                AppUtils.logException(
                    logTag,
                    "onReceive",
                    e,
                    "startV2rayServiceAndShowNotificationIntentFilter BroadcastReceiver"
                )
            }
        }
    }

    private val changeUiStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Switches to the connected look whatever the intent carries.
            n()
        }
    }
    private val connectV2rayReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Starts the same connect flow as a tap on the connect button.
            s()
        }
    }
    private val checkConnectActivitySeenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                // Opens ConnectingActivity only if the start receiver set the not-seen flag
                // earlier.
                r()
            } catch (e: Exception) {
                AppUtils.logException(logTag, "onReceive", e, "stopV2rayServiceAndDisconnect BroadcastReceiver")
            }
        }
    }

    private val updateTimeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                // A missing extra reads as 0 and shows 00:00:00.
                uptimeSeconds = intent.getIntExtra("com.gitivpn.secureg.timeExtra", 0)
                val timerView = binding!!.timerText
                // Hours wrap every 24 h because of the % 86400. Example: 3725 gives 01:02:05, and
                // 90000 gives 01:00:00.
                val hours = (uptimeSeconds % 86400) / 3600
                val minutes = (uptimeSeconds % 3600) / 60
                val seconds = uptimeSeconds % 60
                timerView.text = String.format("%02d:%02d:%02d", hours, minutes, seconds)
            } catch (e: Exception) {
                AppUtils.logException(logTag, "onReceive", e, "updateTime BroadcastReceiver")
            }
        }
    }


    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding must exist before the receivers are registered, because several of them
        // dereference it.
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding!!.root)
        buttonBinding = binding!!.disconnectLayout
        binding!!.connectButton.setOnClickListener { s() }
        buttonBinding.disconnectButton.setOnClickListener {
            sendBroadcast(Intent("gitivpnStopV2rayServiceAndDisconnectIntentFilter"))
        }
        navigationAdapter = MenuAdapter(resources.getStringArray(R.array.menu_titles), ServerMenuClickListener(this))
        binding!!.menuRecyclerView.adapter = navigationAdapter
        // mapOf keeps insertion order, and each receiver appears once as a key. The same nine must
        // be listed in onDestroy, because unregistering a receiver that was never registered
        // throws IllegalArgumentException.
        mapOf(
            updateSpeedReceiver to "gitivpnUpdateSpeedPublishIntentFilter",
            stopV2rayReceiver to "gitivpnStopV2rayServiceAndDisconnectIntentFilter",
            startV2rayReceiver to "gitivpnStartV2rayServiceAndShowNotificationIntentFilter",
            updateTimeReceiver to "gitivpnUpdateTimeIntentFilter",
            msgReceiver to "gitivpnMsgIntentFilter",
            changeUiStateReceiver to "gitivpnChangeUiStateIntentFilter",
            connectV2rayReceiver to "gitivpnConnectV2rayIntentFilter",
            checkConnectActivitySeenReceiver to "gitivpnCheckConnectActivitySeenIntentFilter",
            connectivityReceiver to ConnectivityManager.CONNECTIVITY_ACTION
        ).forEach { (receiver, action) -> registerReceiver(receiver, IntentFilter(action)) }
        connectivityReceiver.listener = this
        // POST_NOTIFICATIONS is a runtime permission only from API 33; the result goes to
        // PermissionResultCallback.
        if (Build.VERSION.SDK_INT >= 33) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    override fun onStart() {
        super.onStart()
        // These four lifecycle hooks keep the companion flags that A and B read.
        started = true
    }

    override fun onStop() {
        super.onStop()
        started = false
    }

    override fun onPause() {
        super.onPause()
        resumed = false
    }

    override fun onResume() {
        super.onResume()
        resumed = true
    }

    override fun onDestroy() {
        // Must list exactly the receivers registered in onCreate, and must run before
        // super.onDestroy.
        listOf(
            updateSpeedReceiver, stopV2rayReceiver, startV2rayReceiver, updateTimeReceiver, msgReceiver,
            changeUiStateReceiver, connectV2rayReceiver, checkConnectActivitySeenReceiver, connectivityReceiver
        ).forEach { unregisterReceiver(it) }
        super.onDestroy()
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    /**
     * Maps menu positions 1 to 4 to actions. Any other position does nothing except the trailing
     * delayed runnable, which runs after every click.
     */
    class ServerMenuClickListener(private val activity: MainActivity) : ServerMenuListener {
        override fun onMenuClick(itemView: View, position: Int) {
            when (position) {
                1 -> {
                    // While auto-connect is on, the servers entry does nothing beyond the shared
                    // runnable.
                    if (!Preferences.Key.AUTO_CONNECT.getBoolean()) {
                        if (Preferences.Key.SMART_ACTIVE.getBoolean()) {
                            // Toggle flag to track smart ads opening
                            activity.smartAdsPending = true

                            // Try showing interstitial ad if available
                            val interstitialSmartAds = AppUtils.smartInterstitialAd
                            // The smart interstitial is shown only when one is cached; its
                            // scenario flag is cleared first, and the server screen is not opened
                            // in that path.
                            if (interstitialSmartAds != null) {
                                Preferences.Key.smartAdsScenario.setBoolean(false)
                                interstitialSmartAds.show(activity)
                            } else {
                                activity.startActivity(Intent(activity, ServerActivity::class.java))
                            }
                        } else {
                            activity.startActivity(Intent(activity, ServerActivity::class.java))
                        }
                    }
                }

                2 -> {
                    try {
                        // A stored non-empty link wins; otherwise a built-in address is used. If
                        // startActivity fails, for example because no app can handle the link, the
                        // error is logged and the click carries on.
                        val url = if (!Preferences.Key.POLICY_LINK.getString()
                                .isNullOrEmpty()
                        ) Preferences.Key.POLICY_LINK.getString()!! else "http://policy.example/privacy.html"

                        val intent = Intent("android.intent.action.VIEW")
                        intent.data = Uri.parse(url)
                        activity.startActivity(intent)
                    } catch (e: Exception) {
                        AppUtils.logException(activity.logTag, "setupMenuRecyclerview", e, "policyLink")
                    }
                }

                3 -> {
                    try {
                        // Same fallback rule as the policy entry, but the link is shared as plain
                        // text rather than opened.
                        val url = if (!Preferences.Key.GOOGLE_PLAY_LINK.getString()
                                .isNullOrEmpty()
                        ) Preferences.Key.GOOGLE_PLAY_LINK.getString()!! else "https://play.google.com/store/apps/details?id=com.gitivpn.secureg"
                        val shareIntent = Intent()
                        shareIntent.action = "android.intent.action.SEND"
                        shareIntent.putExtra(
                            "android.intent.extra.TEXT",
                            "Let me recommend you this application\n$url"
                        )
                        shareIntent.type = "text/plain"
                        // With a null title, the system chooser shows its default heading.
                        val chooserIntent = Intent.createChooser(shareIntent, null)
                        activity.startActivity(chooserIntent)
                    } catch (e: Exception) {
                        AppUtils.logException(activity.logTag, "setupMenuRecyclerview", e, "googlePlayLink")
                    }
                }

                4 -> {
                    try {
                        // Same stored-link-or-fallback rule as the policy entry, read from
                        // ABOUT_LINK.
                        val url =
                            if (!Preferences.Key.ABOUT_LINK.getString().isNullOrEmpty()) Preferences.Key.ABOUT_LINK.getString()!! else "http://policy.example/privacy.html"
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(url)
                        activity.startActivity(intent)
                    } catch (e: Exception) {
                        AppUtils.logException(activity.logTag, "setupMenuRecyclerview", e, "aboutLink")
                    }
                }
            }
            // Posted 200 ms after every click, whichever branch ran.
            activity.mainHandler.postDelayed(ActivityRunnable(activity, 6), 200L)
        }
    }

    external override fun onUserEarnedReward(rewardItem: RewardItem)

    override fun d(isConnected: Boolean) {
        // Going online dismisses only the snackbar currently held; going offline creates a new
        // indefinite one and stores it.
        if (isConnected) {
            snackbar?.dismiss()
        } else {
            snackbar = Snackbar.make(binding!!.root, R.string.no_internet, Snackbar.LENGTH_INDEFINITE)
            snackbar!!.show()
        }
    }

    external fun E(nativeAd: NativeAd, adBinding: NativeAdBinding)

    class InterstitialDisconnectAdCallback(private val activity: MainActivity) :
        InterstitialAdLoadCallback() {
        override fun onAdLoaded(interstitialAd: InterstitialAd) {}

        // Acts only when a load fails: it logs an analytics event carrying the error's domain,
        // code and message, then restores the disconnect button.
        override fun onAdFailedToLoad(adError: LoadAdError) {
            val bundle = Bundle()
            bundle.putString("label", "InterstitialDisconnect")
            bundle.putString(
                "detail",
                "ByVPN - Error:" + "domain: ${adError.domain}, code: ${adError.code}, message: ${adError.message}"
            )
            FirebaseAnalytics.getInstance(App.appContext).logEvent("IntDisAdFailedToLoad11.0", bundle)
            // Dropping the reference means a failed load can never be shown later. The disconnect
            // button is then re-enabled in white text, and the progress bar is hidden.
            activity.interstitialAd = null
            activity.v().disconnectButton.setTextColor(Color.WHITE)
            activity.v().disconnectButton.setBackgroundResource(R.drawable.btn_dis_connect_background)
            activity.v().disconnectButton.isEnabled = true
            activity.v().disconnectButton.isClickable = true
            activity.v().progressBar.visibility = View.GONE
        }
    }

    class RewardedInterstitialDisconnectAdCallback(private val activity: MainActivity) :
        RewardedInterstitialAdLoadCallback() {
        override fun onAdLoaded(rewardedInterstitialAd: RewardedInterstitialAd) {}

        /**
         * Handles a failed load the same way as the interstitial callback above, but clears the
         * rewarded interstitial reference and logs its own event name.
         */
        override fun onAdFailedToLoad(adError: LoadAdError) {
            val bundle = Bundle()
            bundle.putString("label", "RewardedInterstitialDisconnect")
            bundle.putString(
                "detail",
                "ByVPN - Error: " + "domain: ${adError.domain}, code: ${adError.code}, message: ${adError.message}"
            )
            FirebaseAnalytics.getInstance(App.appContext).logEvent("RewIntDisAdFailedToLoad11.0", bundle)
            activity.rewardedInterstitialAd = null
            activity.v().disconnectButton.setTextColor(Color.WHITE)
            activity.v().disconnectButton.setBackgroundResource(R.drawable.btn_dis_connect_background)
            activity.v().disconnectButton.isEnabled = true
            activity.v().disconnectButton.isClickable = true
            activity.v().progressBar.visibility = View.GONE
        }
    }

    /**
     * Logs each lifecycle event of the native ad to analytics under the NativeBanner label. A
     * failure carries the error details; every other event sends an empty detail.
     */
    class NativeBannerAdListener : AdListener() {
        override fun onAdLoaded() {}

        override fun onAdFailedToLoad(adError: LoadAdError) {
            val bundle = Bundle()
            bundle.putString("label", "NativeBanner")
            bundle.putString(
                "detail",
                "domain: ${adError.domain}, code: ${adError.code}, message: ${adError.message}"
            )
            FirebaseAnalytics.getInstance(App.appContext).logEvent("NatDisDialogAdFailedToLoad11.0", bundle)
        }

        override fun onAdOpened() {
            val bundle = Bundle()
            bundle.putString("label", "NativeBanner")
            bundle.putString("detail", "")
            FirebaseAnalytics.getInstance(App.appContext).logEvent("NatDisDialogAdOpened11.0", bundle)
        }

        override fun onAdClicked() {
            val bundle = Bundle()
            bundle.putString("label", "NativeBanner")
            bundle.putString("detail", "")
            FirebaseAnalytics.getInstance(App.appContext).logEvent("NatDisDialogAdClicked11.0", bundle)
        }

        override fun onAdClosed() {
            val bundle = Bundle()
            bundle.putString("label", "NativeBanner")
            bundle.putString("detail", "")
            FirebaseAnalytics.getInstance(App.appContext).logEvent("NatDisDialogAdClosed11.0", bundle)
        }

        override fun onAdImpression() {
            val bundle = Bundle()
            bundle.putString("label", "NativeBanner")
            bundle.putString("detail", "")
            FirebaseAnalytics.getInstance(App.appContext).logEvent("NatDisDialogAdImpression11.0", bundle)
        }

        override fun onAdSwipeGestureClicked() {
            val bundle = Bundle()
            bundle.putString("label", "NativeBanner")
            bundle.putString("detail", "")
            FirebaseAnalytics.getInstance(App.appContext).logEvent("NatDisDialogAdSwipeGestureClicked11.0", bundle)
        }
    }

    fun C() {
        // Hides the dialog but keeps it, so s can show the same instance again.
        loadingDialog?.hide()
    }

    fun D() {
        // Shared failure path: hides the status sheet, then shows the long "unable to connect"
        // toast.
        C()
        Toast.makeText(this, getString(R.string.toast_unable_to_connect_to_server), Toast.LENGTH_LONG).show()
    }

    fun F() {
        // The layout's root view supports closeDrawer, so it closes the drawer on the start side.
        binding!!.root.closeDrawer(GravityCompat.START)
    }

    external fun G()

    external fun H()

    external fun I()

    external fun J()

    external fun K()

    external fun L()

    external fun M()

    external fun N()

    external fun O()

    external fun P()

    external fun Q()

    external fun R()

    external fun S()

    external fun m()

    // Connected look
    fun n() {
        // Only visibility changes here; the timer keeps its text until p resets it.
        binding!!.connectButton.visibility = View.GONE
        buttonBinding.root.visibility = View.VISIBLE
    }

    external fun o()

    // Disconnected look
    fun p() {
        binding!!.connectButton.visibility = View.VISIBLE
        buttonBinding.root.visibility = View.GONE
        // The time receiver overwrites this label on its next broadcast.
        binding!!.timerText.text = "00:00:00"
    }

    external fun q()

    fun r() {
        // Consumes the one-shot flag set by the start receiver, so each time the flag is set, the
        // connecting screen opens at most once.
        if (Preferences.Key.IS_CONNECTING_ACTIVITY_NOT_SEEN.getBoolean()) {
            Preferences.Key.IS_CONNECTING_ACTIVITY_NOT_SEEN.setBoolean(false)
            startActivity(Intent(this, ConnectingActivity::class.java))
        }
    }

    // Connect: the status sheet, then the auto-server list
    fun s() {
        // The dialog and its binding are created on the first call and reused after that.
        // connectionStatusBinding stays null until then, which is why the fetch reaches it through
        // ?.
        if (loadingDialog == null) {
            connectionStatusBinding = ConnectionStatusBinding.inflate(layoutInflater)
            loadingDialog = BottomSheetDialog(this)
            loadingDialog!!.setContentView(connectionStatusBinding!!.root)
        }
        loadingDialog!!.show()
        // Runs in lifecycleScope, so destroying the activity cancels the fetch.
        lifecycleScope.launch { fetchAutoServersWithTimeout() }
    }

    // The system asks for the VPN permission first when it needs it
    fun t() {
        // prepare returns null when the permission is already held, and the start broadcast then
        // goes out directly. Otherwise the system consent screen opens, and its result goes to
        // ActivityResultHandler.
        val intent = VpnService.prepare(this)
        if (intent != null) vpnPermissionLauncher.launch(intent) else x()
    }

    /**
     * Resolves the lazy view model, which is created on the first call.
     */
    fun u(): MainViewModel = mainViewModel.value

    /**
     * The ad callbacks use this to reset the disconnect button.
     */
    fun v(): DisconnectButtonBinding = buttonBinding

    fun x() {
        // Requires w to have set pendingIntent at least once.
        sendBroadcast(pendingIntent)
    }

    external fun y()

    external fun z()

    // Loads the auto-connect server list; gives up after ten seconds
    suspend fun fetchAutoServersWithTimeout() {
        try {
            // The ten-second limit covers the request and the whole collection, so a flow that is
            // still emitting when time runs out is cancelled too.
            withTimeout(10000L) {
                val serversFlow = u().repository.api.getAutoServers()
                // Identical consecutive responses are skipped, and a new response cancels the
                // handling of the previous one inside this block. Work already handed to
                // GlobalScope is not cancelled.
                serversFlow.distinctUntilChanged().collectLatest { response ->
                    try {
                        val listType = object : TypeToken<List<OperatorModel>>() {}.type
                        // If decryption or JSON parsing fails, the inner catch hides the sheet and
                        // shows the error toast; the timeout still applies.
                        val decryptedString = CryptoUtils.decrypt(this@MainActivity, response)
                        val operators: List<OperatorModel> = Gson().fromJson(decryptedString, listType)
                        connectionStatusBinding?.statusText?.text =
                            getText(R.string.checking_connections)
                        // Runs outside the lifecycle scope, so it is not tied to the activity or
                        // to the ten-second timeout.
                        GlobalScope.launch {
                            var servers = ""
                            // serverCount also counts JSON entries. A list holding only JSON
                            // entries therefore passes the zero check, and w then receives an
                            // empty string.
                            var serverCount = 0
                            for (operator in operators) {
                                for (location in operator.countries) {
                                    for (server in location.servers) {
                                        serverCount++
                                        // JSON configs are handled separately on the UI thread
                                        if (server.address.startsWith("{")) {
                                            runOnUiThread(UiRunnable(17, this@MainActivity, server))
                                            continue
                                        }
                                        // Example: plain addresses a and b give "a\nb\n", one per
                                        // line with a trailing newline.
                                        servers = "$servers${server.address}\n"
                                    }
                                }
                            }
                            // With no servers in any location, runnable 3 runs on the UI thread
                            // and w is never called.
                            if (serverCount == 0) {
                                runOnUiThread(ActivityRunnable(this@MainActivity, 3))
                                return@launch
                            }
                            w(this@MainActivity, servers)
                            runOnUiThread(ActivityRunnable(this@MainActivity, 4))
                        }
                        // Posted 17 s later whether or not servers were found. Handler() binds to
                        // the current thread's looper, which is the main one here because
                        // lifecycleScope runs on the main dispatcher.
                        Handler().postDelayed(ActivityRunnable(this@MainActivity, 2), 17000L)
                    } catch (e: Exception) {
                        loadingDialog?.hide()
                        Toast.makeText(
                            this@MainActivity,
                            getString(R.string.toast_unable_to_connect_to_server),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        } catch (e: TimeoutCancellationException) {
            // TimeoutCancellationException must be caught before CancellationException, its
            // superclass, or the timeout would be rethrown instead of reported.
            loadingDialog?.hide()
            Toast.makeText(this, getString(R.string.toast_unable_to_connect_to_server), Toast.LENGTH_LONG).show()
        } catch (e: SocketTimeoutException) {
            loadingDialog?.hide()
            Toast.makeText(this, getString(R.string.toast_unable_to_connect_to_server), Toast.LENGTH_LONG).show()
        } catch (e: CancellationException) {
            // Other cancellations, such as the activity being destroyed, propagate so that the
            // coroutine ends normally.
            throw e
        } catch (e: Throwable) {
            // Any other error gets the same treatment: the sheet is hidden and the toast is shown.
            loadingDialog?.hide()
            Toast.makeText(this, getString(R.string.toast_unable_to_connect_to_server), Toast.LENGTH_LONG).show()
        }
    }
}
