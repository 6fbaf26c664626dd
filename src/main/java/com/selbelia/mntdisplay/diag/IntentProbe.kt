package com.selbelia.mntdisplay.diag

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * Diagnostic: which Settings intents actually do something on THIS device.
 *
 * An intent that resolves to `com.google.android.tv.frameworkpackagestubs` is only
 * a stub, so it is reported separately from one that resolves to a real handler.
 * The actual grant state is read by [Permissions].
 */
object IntentProbe {

    const val STUB_PACKAGE = "com.google.android.tv.frameworkpackagestubs"

    /** @property resolvedPackage who would receive the intent, or null if nothing does. */
    data class Probe(
        val label: String,
        val intent: Intent?,
        val resolvedPackage: String?,
        val note: String?,
    ) {
        /**
         * A stub match counts as not resolving, so this is true only for a real, non-stub handler.
         */
        val resolves: Boolean get() = resolvedPackage != null && !isStub

        val isStub: Boolean get() = resolvedPackage == STUB_PACKAGE

        /**
         * Order matters: a stub also has a non-null resolvedPackage, so isStub must be checked
         * before the generic "resolves to" branch.
         */
        fun summary(): String = when {
            intent == null -> "not available on API ${Build.VERSION.SDK_INT}" +
                (note?.let { " ($it)" } ?: "")
            isStub -> "STUB ($STUB_PACKAGE)"
            resolvedPackage != null -> "resolves to $resolvedPackage"
            else -> "does not resolve"
        }
    }

    /**
     * Resolves [intent] to the package that would handle it; a null intent means
     * the action isn't available on this API level.
     */
    fun probe(context: Context, label: String, intent: Intent?, note: String? = null): Probe {
        // A null intent skips resolution entirely. Its summary reports the current API level plus
        // the note.
        if (intent == null) return Probe(label, null, null, note)
        // Any exception from resolution is treated as "does not resolve", so one failing probe
        // does not break the whole list in all().
        val resolved = try {
            // MATCH_DEFAULT_ONLY limits matches to activities that accept CATEGORY_DEFAULT, which
            // is what an implicit startActivity would launch.
            context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
        } catch (e: Exception) {
            null
        }
        return Probe(label, intent, resolved?.activityInfo?.packageName, note)
    }

    /**
     * Builds "package:" followed by this app's package name, the data URI that scopes the Settings
     * actions to this app.
     */
    fun packageUri(context: Context): Uri = Uri.parse("package:${context.packageName}")

    // --- Settings intents -----

    /** Generic action, no URI: the list screen rather than this app's toggle. */
    fun manageOverlayGeneric() = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)

    /** Same action DATA-scoped to this package. */
    fun manageOverlayForApp(context: Context) =
        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri(context))

    fun manageAppAllFiles(context: Context): Intent? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The suppression is safe to keep because the branch only runs on API 30 or higher.
            @Suppress("InlinedApi")
            Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, packageUri(context))
        } else null

    fun manageAllFiles(): Intent? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            @Suppress("InlinedApi")
            Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
        } else null

    // --- SAF and battery-optimization intents ---------

    fun openDocument() = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        type = "*/*"
    }

    fun openDocumentTree() = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)

    fun requestIgnoreBatteryOptimizations(context: Context) =
        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, packageUri(context))

    fun ignoreBatteryOptimizationSettings() =
        Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)

    fun appDetails(context: Context) =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri(context))

    /** Probe everything of interest. */
    fun all(context: Context): List<Probe> = listOf(
        probe(context, "ACTION_MANAGE_OVERLAY_PERMISSION (generic)", manageOverlayGeneric()),
        probe(context, "ACTION_MANAGE_OVERLAY_PERMISSION (package:)", manageOverlayForApp(context)),
        probe(context, "ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", manageAppAllFiles(context), "API 30+"),
        probe(context, "ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION", manageAllFiles(), "API 30+"),
        probe(context, "ACTION_OPEN_DOCUMENT", openDocument()),
        probe(context, "ACTION_OPEN_DOCUMENT_TREE", openDocumentTree()),
        probe(context, "ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", requestIgnoreBatteryOptimizations(context)),
        probe(context, "ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS", ignoreBatteryOptimizationSettings()),
        probe(context, "ACTION_APPLICATION_DETAILS_SETTINGS", appDetails(context)),
    )
}
