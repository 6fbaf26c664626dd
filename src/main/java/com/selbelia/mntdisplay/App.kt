package com.selbelia.mntdisplay

import android.app.Application
import android.os.Build
import android.os.SystemClock
import com.selbelia.mntdisplay.core.BootId
import com.selbelia.mntdisplay.core.BootLog
import com.selbelia.mntdisplay.core.KeyEventRing
import com.selbelia.mntdisplay.core.Rfc3339
import com.selbelia.mntdisplay.diag.DisplayLayoutInfo
import com.selbelia.mntdisplay.kiosk.KioskController
import com.selbelia.mntdisplay.net.DisplayClient
import com.selbelia.mntdisplay.setup.SetupSession
import com.selbelia.mntdisplay.store.ConfigStore
import com.selbelia.mntdisplay.store.FileSecretStore
import com.selbelia.mntdisplay.store.SecretStore
import com.selbelia.mntdisplay.store.WebViewStateClearer
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The application object: builds and joins the process-wide stores, clients and the kiosk
 * controller, and holds the live counters and last-known display state that the display writes
 * and Setup and Diagnostics read.
 *
 * Everything that needs the application context is built lazily; [onCreate] runs before any
 * activity, receiver or service of the app, so the first use always sees an attached context.
 */
class App : Application() {

    /** Display keys, one file per configuration, kept out of backups. */
    val secretStore: SecretStore by lazy { FileSecretStore(File(noBackupFilesDir, SECRETS_DIR)) }

    val configStore: ConfigStore by lazy { ConfigStore(filesDir, secretStore, WebViewStateClearer()) }

    val setupSession = SetupSession()

    val kiosk: KioskController by lazy { KioskController(this) }

    val bootLog: BootLog by lazy { BootLog(File(filesDir, BOOT_LOG_FILE)) }

    val bootLogger: BootLogger by lazy { BootLogger(bootLog) }

    /** Network and other background work (preflights, session checks, hashing). */
    val executor: ExecutorService = Executors.newCachedThreadPool()

    /** PIN verification (PBKDF2), one attempt at a time. */
    val pinExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    val displayClient = DisplayClient(
        appVersion = BuildConfig.VERSION_NAME,
        userAgent = "$USER_AGENT_PRODUCT/${BuildConfig.VERSION_NAME} (Android ${Build.VERSION.SDK_INT})",
    )

    val keyEventRing = KeyEventRing()

    // --- Live state, written by the display and read by Setup / Diagnostics. -----------------

    @Volatile var renderProcessRestarts = 0

    @Volatile var subResourceTlsErrors = 0

    /** Wall-clock expiry the server reported for the current session; null without one. */
    @Volatile var sessionExpiresAtEpochMs: Long? = null

    @Volatile var lastSessionWarnings: List<String> = emptyList()

    /** [DisplayClient.Result.summary] of the last preflight, from the display or Setup. */
    @Volatile var lastPreflightSummary: String? = null

    @Volatile var lastPreflightUtc: String? = null

    /** The WebView's last laid-out size; null until the display has laid one out. */
    @Volatile var webViewMetrics: DisplayLayoutInfo.WebViewMetrics? = null

    override fun onCreate() {
        super.onCreate()
        kiosk.install()
        bootLogger.log(BootLog.EVENT_APP_START, mapOf("version" to BuildConfig.VERSION_NAME))
    }

    /** Appended to the WebView's default user agent, so the server can tell the display apart. */
    fun webViewUserAgentSuffix(): String = " $USER_AGENT_PRODUCT/${BuildConfig.VERSION_NAME}"

    /**
     * Appends events to [log], each stamped with the wall-clock `utc`, the `elapsedMs` since boot
     * and the `bootId` they were logged under.
     */
    class BootLogger(private val log: BootLog) {
        fun log(event: String, fields: Map<String, Any?>) {
            val entry = linkedMapOf<String, Any?>(
                "event" to event,
                "utc" to Rfc3339.nowUtc(),
                "elapsedMs" to SystemClock.elapsedRealtime(),
            )
            // Without a boot id the field is left out; the verdict then segments by elapsedMs.
            BootId.current()?.let { entry[BootLog.KEY_BOOT_ID] = it }
            entry.putAll(fields)
            log.append(entry)
        }
    }

    companion object {
        private const val BOOT_LOG_FILE = "boot_log.jsonl"
        private const val SECRETS_DIR = "secrets"
        private const val USER_AGENT_PRODUCT = "MntDisplay"

        /** Build type shown in Status and Diagnostics. */
        const val BUILD_TYPE_LABEL: String = BuildConfig.BUILD_TYPE
    }
}
