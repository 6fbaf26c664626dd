/*
 * Gathers import candidates from removable storage by listing each mounted volume's root and any
 * top-level MNT-Display folders, then turning matching files into RawCandidate entries. scan
 * drives the walk and readCandidate loads each match, using readBounded to cap how much is read.
 * Oversized, unreadable or failing files still become candidates, with no content and a size or
 * error instead.
 */
package com.selbelia.mntdisplay.importer

import android.content.Context
import com.selbelia.mntdisplay.contract.ContractConstants
import com.selbelia.mntdisplay.diag.StorageVolumes
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

/**
 * Looks for `*.mntdisplay.json` backup files on mounted removable volumes, both in the volume
 * root and in a top-level [FOLDER] directory. Every unlistable volume is reported in
 * [ScanResult.notes].
 */
object UsbScanner {
    const val FOLDER = "MNT-Display"
    const val SUFFIX = ".mntdisplay.json"
    const val MAX_CANDIDATES = 50

    /**
     * volumesScanned counts every volume returned by removableMounted, including ones skipped
     * below.
     */
    data class ScanResult(val volumesScanned: Int, val candidates: List<ImportFlow.RawCandidate>,
        val notes: List<String>)

    fun scan(context: Context): ScanResult {
        val volumes = StorageVolumes.removableMounted(context)
        val candidates = ArrayList<ImportFlow.RawCandidate>()
        val notes = ArrayList<String>()
        for (volume in volumes) {
            // A volume with no directory is skipped without a note.
            val root = volume.directory ?: continue
            val rootFiles = root.listFiles()
            if (rootFiles == null) {
                notes += "cannot list ${root.absolutePath} (${volume.description})"
                continue
            }
            // The root comes first, then every top-level folder whose name matches in any letter
            // case.
            val dirs: List<File> = buildList {
                add(root)
                rootFiles.filter {
                    it.isDirectory && it.name.equals(FOLDER, ignoreCase = true)
                }.forEach { add(it) }
            }
            for (dir in dirs) {
                val files = dir.listFiles() ?: continue
                for (f in files.sortedBy { it.name.lowercase() }) {
                    // The cap is shared across all volumes and folders, so once it is reached each
                    // later loop stops at its first file.
                    if (candidates.size >= MAX_CANDIDATES) break
                    if (!f.isFile || !f.name.lowercase().endsWith(SUFFIX)) continue
                    candidates.add(readCandidate(f))
                }
            }
        }
        return ScanResult(volumes.size, candidates, notes)
    }

    fun readCandidate(f: File): ImportFlow.RawCandidate {
        val len = f.length()
        // A file already known to be too large is never opened.
        if (len > ContractConstants.MAX_FILE_BYTES) {
            return ImportFlow.RawCandidate(f.name, null, len)
        }
        return try {
            // Bounded read so an oversized file cannot exhaust memory.
            val raw = FileInputStream(f).use { readBounded(it, ContractConstants.MAX_FILE_BYTES) }
                ?: return ImportFlow.RawCandidate(f.name, null, maxOf(len, ContractConstants.MAX_FILE_BYTES + 1L))
            ImportFlow.RawCandidate(f.name, raw)
        } catch (t: Exception) {
            // Read failures become candidates carrying the exception's class name rather than
            // being thrown.
            ImportFlow.RawCandidate(f.name, null, readError = t.javaClass.simpleName)
        }
    }

    // Reads the whole stream; null = more than limit bytes.
    fun readBounded(input: InputStream, limit: Int): ByteArray? {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        while (true) {
            val n = input.read(buf)
            if (n < 0) return out.toByteArray()
            // With limit 10000, reads of 8192 then 1808 bytes return all 10000, but any further
            // byte returns null.
            if (out.size() + n > limit) return null
            out.write(buf, 0, n)
        }
    }
}
