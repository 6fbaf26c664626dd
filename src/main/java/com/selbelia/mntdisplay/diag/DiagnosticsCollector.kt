/*
 * Gathers a diagnostics snapshot as nested insertion-ordered maps covering the app build, device,
 * platform features, WebView, permissions, network, active config and boot state. collect
 * assembles the sections in a fixed order, so the JSON key order follows that list. Most sections
 * are queried from the system at call time; others are read from fields and stores held by App.
 * exportToUsb checks storage access, picks the first mounted removable volume, and writes
 * collect's output there as a JSON file, reporting every outcome through Result instead of
 * throwing.
 */
package com.selbelia.mntdisplay.diag

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.SystemClock
import androidx.webkit.WebViewCompat
import com.selbelia.mntdisplay.App
import com.selbelia.mntdisplay.BuildConfig
import com.selbelia.mntdisplay.core.BootId
import com.selbelia.mntdisplay.core.Json
import com.selbelia.mntdisplay.core.Rfc3339
import com.selbelia.mntdisplay.store.ConfigStore
import java.io.File
import java.io.IOException
import java.util.Locale

/**
 * Diagnostics, collected live on demand. Pure [Map] structures only; [Json.write]
 * serializes them for the USB export.
 */
object DiagnosticsCollector {

    /** Boot-log lines embedded in a full diagnostics snapshot. */
    const val BOOT_LOG_ENTRIES = 50

    /**
     * Values may be null, such as activeConfig when no config is loaded or sessionWarnings if App
     * holds none; Json.write receives them as they are.
     */
    fun collect(app: App): LinkedHashMap<String, Any?> {
        val context: Context = app
        return linkedMapOf(
            "generatedAt" to Rfc3339.nowUtc(),
            "app" to linkedMapOf(
                "applicationId" to BuildConfig.APPLICATION_ID,
                "versionName" to BuildConfig.VERSION_NAME,
                "versionCode" to BuildConfig.VERSION_CODE,
                "buildType" to App.BUILD_TYPE_LABEL,
            ),
            "device" to device(),
            "features" to features(context),
            "webView" to webView(context),
            "displayLayout" to DisplayLayoutInfo.collect(app),
            "kiosk" to app.kiosk.diagnostics(),
            "permissions" to permissions(context),
            // Probes sharing a label: the later one in the list wins.
            "intents" to IntentProbe.all(context).associate { it.label to it.summary() },
            "storageVolumes" to StorageVolumes.list(context).map { it.summary() },
            "network" to network(context),
            "secretStore" to app.secretStore.mode,
            "bootId" to BootId.current(),
            "uptimeMs" to SystemClock.elapsedRealtime(),
            "renderProcessRestarts" to app.renderProcessRestarts,
            "subResourceTlsErrors" to app.subResourceTlsErrors,
            "sessionWarnings" to app.lastSessionWarnings,
            "lastPreflight" to app.lastPreflightSummary,
            "lastPreflightUtc" to app.lastPreflightUtc,
            "activeConfig" to activeConfig(app),
            "bootVerdict" to app.bootLog.verdict(),
            "bootLog" to app.bootLog.readLast(BOOT_LOG_ENTRIES),
            "keyEvents" to app.keyEventRing.snapshot(),
        )
    }

    /** Compact uptime line: `H:MM:SS`. */
    fun uptimeText(): String {
        // Example: 3,725,000 ms gives s = 3725, printed as "1:02:05". Hours are not wrapped, so
        // 100 hours shows "100:00:00"; Locale.US keeps ASCII digits.
        val s = SystemClock.elapsedRealtime() / 1000
        return "%d:%02d:%02d".format(Locale.US, s / 3600, (s % 3600) / 60, s % 60)
    }

    fun device(): Map<String, Any?> = linkedMapOf(
        "manufacturer" to Build.MANUFACTURER,
        "model" to Build.MODEL,
        "device" to Build.DEVICE,
        "product" to Build.PRODUCT,
        "display" to Build.DISPLAY,
        "release" to Build.VERSION.RELEASE,
        "sdkInt" to Build.VERSION.SDK_INT,
        "incremental" to Build.VERSION.INCREMENTAL,
        "brand" to Build.BRAND,
        "hardware" to Build.HARDWARE,
    )

    /**
     * Each entry is a plain boolean from hasSystemFeature for that feature constant.
     */
    fun features(context: Context): Map<String, Any?> {
        val pm = context.packageManager
        return linkedMapOf(
            "leanback" to pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK),
            "touchscreen" to pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN),
            "usbHost" to pm.hasSystemFeature(PackageManager.FEATURE_USB_HOST),
        )
    }

    /**
     * Any exception from the WebView lookup, or a null package, yields "unknown" rather than
     * failing the whole snapshot.
     */
    fun webView(context: Context): Map<String, Any?> = try {
        val pkg = WebViewCompat.getCurrentWebViewPackage(context)
        linkedMapOf(
            "package" to (pkg?.packageName ?: "unknown"),
            "version" to (pkg?.versionName ?: "unknown"),
        )
    } catch (e: Exception) {
        linkedMapOf("package" to "unknown", "version" to "unknown")
    }

    fun permissions(context: Context): Map<String, Any?> = linkedMapOf(
        "canDrawOverlays" to Permissions.canDrawOverlays(context),
        "isExternalStorageManager" to Permissions.isExternalStorageManager(),
        "legacyReadExternalStorage" to Permissions.hasLegacyRead(context),
        "isIgnoringBatteryOptimizations" to Permissions.isIgnoringBatteryOptimizations(context),
        "canUseFullScreenIntent" to Permissions.canUseFullScreenIntent(context),
        "canScanUsb" to Permissions.canScanUsb(context),
    )

    fun network(context: Context): Map<String, Any?> {
        // No NetworkCallback is registered, so this is a sample, not a stored state,
        // evaluated at the instant of collection.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return linkedMapOf("available" to false)
        // With no active network the map holds only "available" = false, with none of the other
        // keys below.
        val network = cm.activeNetwork ?: return linkedMapOf("available" to false)
        val caps = cm.getNetworkCapabilities(network)
        val props = cm.getLinkProperties(network)
        // Only these four transports are reported; a VPN over Wi-Fi lists both, and a network with
        // null capabilities gives an empty list.
        val transports = buildList {
            if (caps != null) {
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) add("wifi")
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) add("ethernet")
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) add("cellular")
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) add("vpn")
            }
        }
        // Missing capabilities make both flags false; missing link properties give "?" for the
        // interface and empty address and DNS lists.
        return linkedMapOf(
            "available" to true,
            "transports" to transports,
            "hasInternetCapability" to (caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false),
            "validated" to (caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ?: false),
            "interface" to (props?.interfaceName ?: "?"),
            "addresses" to (props?.linkAddresses?.map { it.toString() } ?: emptyList<String>()),
            "dnsServers" to (props?.dnsServers?.map { it.hostAddress ?: "?" } ?: emptyList<String>()),
        )
    }

    fun activeConfig(app: App): Map<String, Any?>? {
        // Returns null when loadActive returns null; a Broken result reports only its id and
        // reason.
        val loaded = app.configStore.loadActive() ?: return null
        return when (loaded) {
            is ConfigStore.LoadResult.Broken -> linkedMapOf(
                "configId" to loaded.configId,
                "broken" to loaded.reason,
            )
            is ConfigStore.LoadResult.Ok -> {
                val config = loaded.loaded.config
                linkedMapOf(
                    "configId" to config.configId,
                    "revision" to config.revision,
                    "name" to config.name,
                    "customerName" to config.issuer.customerName,
                    "installationId" to config.issuer.installationId,
                    "screenSlug" to config.screen.slug,
                    "baseOrigin" to config.derived.baseOrigin,
                    "isLocalHttp" to config.derived.isLocalHttp,
                    "auth" to (config.displayAuth?.keyId ?: "anonymous"),
                    "sessionExpiresAt" to app.sessionExpiresAtEpochMs?.let { Rfc3339.format(it) },
                )
            }
        }
    }

    /** Writes a full snapshot to the first removable volume's MNT-Display folder. */
    fun exportToUsb(app: App): Result<File> {
        // Either all-files access or the legacy read permission is enough to proceed.
        if (!Permissions.isExternalStorageManager() && !Permissions.hasLegacyRead(app)) {
            return Result.failure(IllegalStateException("all-files access not granted"))
        }
        // Only the first mounted removable volume is used; any others are ignored.
        val usb = StorageVolumes.removableMounted(app).firstOrNull()
            ?: return Result.failure(IllegalStateException("no removable volume mounted"))
        val dir = File(usb.directory, "MNT-Display")
        return try {
            // The isDirectory check comes first, so an existing folder is reused; mkdirs returning
            // false for a missing folder becomes an IOException.
            if (!dir.isDirectory && !dir.mkdirs()) throw IOException("cannot create ${dir.name}")
            val target = File(dir, "diagnostics-${Rfc3339.fileStamp(System.currentTimeMillis())}.json")
            // The snapshot is collected here, at export time, and written with a trailing newline.
            ConfigStore.atomicWrite(target, Json.write(collect(app)) + "\n")
            Result.success(target)
        } catch (e: Exception) {
            // Any exception, including one thrown while collecting or serializing, is returned as
            // a failure instead of propagating.
            Result.failure(e)
        }
    }
}
