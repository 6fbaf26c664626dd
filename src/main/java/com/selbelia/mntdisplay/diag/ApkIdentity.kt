/*
 * Computes two SHA-256 fingerprints for the running app: one of the installed APK file and one of
 * its first signing certificate, both as lowercase hex. The pair is kept in a process-wide cache,
 * so only the first call to compute reads the APK. Signer lookup failures come back as
 * "unavailable" text instead of exceptions.
 */
package com.selbelia.mntdisplay.diag

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.io.File
import java.security.MessageDigest

object ApkIdentity {
    @Volatile
    private var cached: Identity? = null

    data class Identity(val apkSha256: String, val signerSha256: String)

    fun compute(context: Context): Identity {
        /**
         * The cache is volatile but not locked, so two threads on their first call may both hash
         * the file; each produces the same pair.
         */
        cached?.let { return it }
        val apkFile = File(context.applicationInfo.sourceDir)
        val result = Identity(sha256Hex(apkFile), signerSha256(context))
        cached = result
        return result
    }

    private fun sha256Hex(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // The file is read in 64 KiB chunks, so a large APK is never held in memory whole.
        file.inputStream().use { stream ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = stream.read(buffer)
                // read returns -1 only at end of stream; a short read updates the digest with just
                // the bytes actually read.
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return hex(digest.digest())
    }

    private fun signerSha256(context: Context): String {
        val pm = context.packageManager
        val pkg = context.packageName
        return try {
            // On API 28 and later, multiple signers use apkContentsSigners and a single signer
            // uses signingCertificateHistory; older releases use the deprecated signatures field.
            val signatures: Array<Signature> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES)
                val signingInfo = info.signingInfo ?: return "unavailable"
                if (signingInfo.hasMultipleSigners()) signingInfo.apkContentsSigners
                else signingInfo.signingCertificateHistory
            } else {
                @Suppress("DEPRECATION")
                val info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES)
                info.signatures ?: return "unavailable"
            }
            if (signatures.isEmpty()) return "unavailable"
            // Only the first certificate in the array is hashed.
            hex(MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray()))
        } catch (e: Exception) {
            "unavailable (${e.javaClass.simpleName})"
        }
    }

    private fun hex(bytes: ByteArray): String {
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            // Masking turns the signed byte into 0..255, e.g. -1 becomes 255 and prints "ff"; a
            // SHA-256 digest gives 64 characters.
            val value = b.toInt() and 0xff
            sb.append(Character.forDigit(value ushr 4, 16))
            sb.append(Character.forDigit(value and 0x0f, 16))
        }
        return sb.toString()
    }
}
