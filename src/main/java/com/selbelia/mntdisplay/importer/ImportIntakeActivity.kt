package com.selbelia.mntdisplay.importer

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.IntentCompat
import com.selbelia.mntdisplay.contract.ContractConstants
import com.selbelia.mntdisplay.setup.SetupActivity
import java.io.File

/**
 * Import intake for a single rules file delivered by URI (the intent's data or
 * its `EXTRA_STREAM`). It resolves the URI to a display name and bounded raw
 * bytes and hands both to [SetupActivity] as extras; all validation happens
 * there.
 *
 * On failure (no URI, an oversize file or a read error) it forwards that
 * outcome instead of bytes.
 */
class ImportIntakeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The intent's data wins; EXTRA_STREAM is consulted only when data is null.
        val uri: Uri? = intent?.data
            ?: intent?.let { IntentCompat.getParcelableExtra(it, Intent.EXTRA_STREAM, Uri::class.java) }
        val candidate = when {
            uri == null -> ImportFlow.RawCandidate(
                fileName = "(no file)",
                bytes = null,
                readError = "no URI in the intent",
            )
            else -> read(uri)
        }
        // A Long extra cannot carry null, so an absent oversize is sent as -1. The bytes and error
        // extras may be null.
        startActivity(
            Intent(this, SetupActivity::class.java)
                .putExtra("intakeName", candidate.fileName)
                .putExtra("intakeBytes", candidate.bytes)
                .putExtra("intakeOversize", candidate.oversizeBytes ?: -1L)
                .putExtra("intakeError", candidate.readError)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        // The activity finishes right after forwarding, so it does not stay on the back stack.
        finish()
    }

    /**
     * Resolve [uri] to (name, bounded bytes). The size is looked up first —
     * `File.length` for a `file://` URI, the `_size` column otherwise — so a
     * file reported as over 65536 bytes is refused without being opened. The
     * content is then read through [UsbScanner.readBounded], which guards
     * against a provider that under-reports or omits the size.
     */
    private fun read(uri: Uri): ImportFlow.RawCandidate {
        var name = uri.lastPathSegment ?: "(unnamed)"
        var size = -1L
        // Name and size without reading any content; on failure the URI's last
        // segment and an unknown size (-1) are kept.
        try {
            if (uri.scheme == ContentResolver.SCHEME_FILE) {
                val file = File(uri.path ?: "")
                name = file.name
                size = file.length()
            } else {
                contentResolver.query(
                    uri,
                    arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                    null,
                    null,
                    null,
                )?.use { c ->
                    if (!c.moveToFirst()) return@use
                    val ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val si = c.getColumnIndex(OpenableColumns.SIZE)
                    if (ni >= 0 && !c.isNull(ni)) name = c.getString(ni)
                    // A missing or null SIZE column leaves size at -1 (unknown), which skips the
                    // early reject below.
                    if (si >= 0 && !c.isNull(si)) size = c.getLong(si)
                }
            }
        } catch (_: Exception) {
            // Couldn't look up name/size: the bounded read below still caps the bytes.
        }
        // Reject by reported size without opening a stream.
        if (size > ContractConstants.MAX_FILE_BYTES) {
            // For example, a reported size of 70000 is refused here and forwarded as oversizeBytes
            // = 70000 with no bytes.
            return ImportFlow.RawCandidate(name, null, oversizeBytes = size)
        }
        return try {
            val stream = contentResolver.openInputStream(uri)
                ?: return ImportFlow.RawCandidate(
                    fileName = name,
                    bytes = null,
                    readError = "openInputStream returned null",
                )
            val raw = stream.use {
                // use closes the stream even if the read throws. A null result means the content
                // ran past 65536 bytes.
                UsbScanner.readBounded(it, ContractConstants.MAX_FILE_BYTES)
            }
            if (raw == null) {
                // More content than the cap, whatever size was reported: at least one byte past it.
                ImportFlow.RawCandidate(name, null, oversizeBytes = maxOf(size, ContractConstants.MAX_FILE_BYTES + 1L))
            } else {
                ImportFlow.RawCandidate(fileName = name, bytes = raw)
            }
        } catch (e: Exception) {
            // Unreadable file or provider failure: report it as this file's
            // read error instead of throwing.
            ImportFlow.RawCandidate(
                fileName = name,
                bytes = null,
                readError = e.javaClass.simpleName,
            )
        }
    }
}
