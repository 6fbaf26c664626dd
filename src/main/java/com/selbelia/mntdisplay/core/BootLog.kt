package com.selbelia.mntdisplay.core

import java.io.File
import java.io.FileOutputStream
import java.util.Locale

/**
 * Append-only JSON Lines log of autostart events. Writes are fsynced so lines
 * already written survive a power loss.
 *
 * Rotation: once an append pushes the line count past [maxEntries], the log is
 * rewritten to a temp file through [retain]; the temp file is then renamed over
 * the log.
 */
class BootLog(
    private val file: File,
    private val maxEntries: Int = DEFAULT_MAX_ENTRIES,
) {
    /** Cached retained-event count of [file], resolved lazily on first append. */
    private var lineCount = -1

    /** Append one event and fsync it. Rotates afterwards when the log exceeds [maxEntries]. */
    @Synchronized
    fun append(entry: Map<String, Any?>) {
        file.parentFile?.mkdirs()
        // Counts once per instance; later appends and rotations keep the cache in step.
        if (lineCount < 0) lineCount = countLines()
        FileOutputStream(file, /* append = */ true).use { stream ->
            stream.write((Json.write(entry) + "\n").toByteArray(Charsets.UTF_8))
            stream.fd.sync()
        }
        // Only counted after the write and sync succeed; an exception leaves the count unchanged.
        lineCount++
        if (lineCount > maxEntries) rotate()
    }

    /** The newest [n] readable events, oldest first. Corrupt lines are skipped. */
    @Synchronized
    fun readLast(n: Int): List<Map<String, Any?>> {
        val all = readAll()
        // An empty list, or n at least the size, returns every event.
        return if (all.size <= n) all else all.subList(all.size - n, all.size)
    }

    /** Every readable event, oldest first. Corrupt lines are skipped. */
    @Synchronized
    fun readAll(): List<Map<String, Any?>> {
        if (!file.isFile) return emptyList()
        val events = mutableListOf<Map<String, Any?>>()
        // Reads UTF-8, the encoding append writes. Lines that parse to null are dropped.
        file.forEachLine { line ->
            if (line.isNotBlank()) Json.parseObject(line)?.let { events += it }
        }
        return events
    }

    /** Delete the log. */
    @Synchronized
    fun clear() {
        file.delete()
        // The file is gone, so the next append starts counting from zero.
        lineCount = 0
    }

    /** The operator-facing result of the last boot — see [verdictOf]. */
    fun verdict(): String = verdictOf(readLast(maxEntries))

    /**
     * Blank lines are skipped, as in readAll. Corrupt non-blank lines are still counted until the
     * next rotation drops them.
     */
    private fun countLines(): Int = if (!file.isFile) 0 else {
        var count = 0
        file.forEachLine { if (it.isNotBlank()) count++ }
        count
    }

    /**
     * Rewrite the log to its newest [maxEntries] events, keeping the pinned
     * chain evidence of the last boot segment (see [retain]).
     */
    private fun rotate() {
        val kept = retain(readAll(), maxEntries)
        // The temp file sits in the log's own directory, so the rename stays on one file system.
        val tmp = File(file.parentFile, "${file.name}.tmp")
        FileOutputStream(tmp, /* append = */ false).use { stream ->
            for (entry in kept) {
                stream.write((Json.write(entry) + "\n").toByteArray(Charsets.UTF_8))
            }
            // The temp file is synced before the rename, so the renamed log never has unwritten
            // content.
            stream.fd.sync()
        }
        // The renameTo result depends on the platform when the target exists. The fallback deletes
        // first, so for a moment no log file exists.
        if (!tmp.renameTo(file)) {
            file.delete()
            tmp.renameTo(file)
        }
        // Corrupt lines were dropped by readAll, so the cache now matches the readable count.
        lineCount = kept.size
    }

    companion object {
        /** Default ring size. */
        const val DEFAULT_MAX_ENTRIES = 500

        // --- Event names (the JSONL "event" field). ------------------------

        const val EVENT_RECEIVER = "receiver"

        const val EVENT_RECEIVER_START = "receiver_start_activity"

        const val EVENT_SERVICE_START = "service_start"

        const val EVENT_SERVICE_RETRY = "service_retry"

        const val EVENT_SERVICE_DONE = "service_done"

        const val EVENT_MEDIA_MOUNTED = "media_mounted"

        const val EVENT_APP_START = "app_start"

        const val EVENT_ACTIVITY_CREATE = "activity_create"

        const val EVENT_ACTIVITY_NEW_INTENT = "activity_new_intent"

        const val EVENT_ACTIVITY_RESUME = "activity_resume"

        const val EVENT_KIOSK_BACKGROUND = "kiosk_background"

        const val EVENT_KIOSK_PREFERENCE = "kiosk_preference"

        const val EVENT_KIOSK_REARMED = "kiosk_rearmed"

        const val EVENT_KIOSK_REFRONT = "kiosk_refront"

        const val EVENT_KIOSK_REFRONT_FAILED = "kiosk_refront_failed"

        const val EVENT_KIOSK_REFRONT_SUSPENDED = "kiosk_refront_suspended"

        const val EVENT_KIOSK_EXIT_TO_TV = "kiosk_exit_to_tv"

        // --- "trigger" values of kiosk_background events and launch sources. --

        const val TRIGGER_BACKGROUND = "background"

        const val TRIGGER_RECHECK = "recheck"

        const val SOURCE_MANUAL = "MANUAL"

        const val SOURCE_KIOSK_REFRONT = "KIOSK_REFRONT"

        const val SOURCE_BOOT_RECEIVER = "BOOT_RECEIVER"

        const val SOURCE_BOOT_SERVICE_RETRY = "BOOT_SERVICE_RETRY"

        /**
         * Intent sources that count as "the boot start brought the activity to
         * the front".
         */
        val AUTOSTART_SOURCES: Set<String> =
            setOf(SOURCE_BOOT_RECEIVER, SOURCE_BOOT_SERVICE_RETRY)

        /** The Intent.ACTION_BOOT_COMPLETED action string (receiver event evidence). */
        const val ACTION_BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED"

        /** Field holding the boot id an event was logged under. */
        const val KEY_BOOT_ID = "bootId"

        /**
         * The ring-retention policy: from [events] keep the newest [maxEntries]
         * lines, but let up to half of them ([maxEntries] / 2, at least one) be
         * replaced by [pinnedEvidenceIndices] that fall before that window, so
         * the boot verdict's evidence survives a storm that scrolled it out of
         * the ring. The oldest unpinned lines of the window make room for them.
         */
        fun retain(
            events: List<Map<String, Any?>>,
            maxEntries: Int,
        ): List<Map<String, Any?>> {
            if (maxEntries <= 0) return emptyList()
            // Returns the input list itself when nothing needs trimming.
            if (events.size <= maxEntries) return events
            val windowStart = events.size - maxEntries
            val pinnable = pinnedEvidenceIndices(events)
            // Example: maxEntries = 500 gives 250, and 1 gives 1. At most four indices are ever
            // pinnable.
            val pinBudget = (maxEntries / 2).coerceAtLeast(1)
            // The pinnable set keeps pinFirst order (receiver, app_start, create, resume), so when
            // the budget is short the receiver entry wins. Pins already inside the window need no
            // budget; the drop loop skips them.
            val pins = pinnable.filter { it < windowStart }.take(pinBudget)
            if (pins.isEmpty()) return events.subList(windowStart, events.size)
            val keptIndices = (windowStart until events.size).toSortedSet()
            repeat(pins.size) {
                val dropped = keptIndices.firstOrNull { it in windowStart until events.size && it !in pinnable }
                    ?: return@repeat
                keptIndices.remove(dropped)
            }
            keptIndices.addAll(pins)
            return keptIndices.map { events[it] }
        }

        /**
         * Indices of the first BOOT_COMPLETED receiver entry and the first
         * app_start, activity_create and activity_resume of the last boot
         * segment ([lastBootSegment] semantics — the same chain [verdictOf]
         * reports).
         */
        fun pinnedEvidenceIndices(events: List<Map<String, Any?>>): Set<Int> {
            if (events.isEmpty()) return emptySet()
            val start = lastBootSegmentStart(events)
            val pinned = mutableSetOf<Int>()
            fun pinFirst(predicate: (Map<String, Any?>) -> Boolean) {
                // The search starts at the segment start and records at most one index per
                // predicate.
                for (index in start until events.size) {
                    if (predicate(events[index])) {
                        pinned += index
                        return
                    }
                }
            }
            pinFirst {
                Json.string(it, "event") == EVENT_RECEIVER &&
                    Json.string(it, "action") == ACTION_BOOT_COMPLETED
            }
            pinFirst { Json.string(it, "event") == EVENT_APP_START }
            pinFirst { Json.string(it, "event") == EVENT_ACTIVITY_CREATE }
            pinFirst { Json.string(it, "event") == EVENT_ACTIVITY_RESUME }
            return pinned
        }

        // --- Pure analysis. --------------------------------------------------

        /**
         * The events of the last boot: the trailing run sharing the last
         * event's boot id when it carries one, otherwise the trailing run of
         * events without a boot id back to the last descent in elapsedMs
         * (elapsed realtime resets across a reboot).
         */
        fun lastBootSegment(events: List<Map<String, Any?>>): List<Map<String, Any?>> {
            if (events.isEmpty()) return emptyList()
            return events.subList(lastBootSegmentStart(events), events.size)
        }

        /** Start index of the last boot segment (see [lastBootSegment]). */
        fun lastBootSegmentStart(events: List<Map<String, Any?>>): Int {
            if (events.isEmpty()) return 0
            // A missing id and an empty id both take the unstamped path.
            val lastId = Json.string(events.last(), KEY_BOOT_ID).orEmpty()
            var start = events.size - 1
            if (lastId.isNotEmpty()) {
                // Stamped path: contiguous run carrying the same id.
                while (start > 0) {
                    val previousId = Json.string(events[start - 1], KEY_BOOT_ID).orEmpty()
                    // Stops at any differing id, an unstamped event included.
                    if (previousId != lastId) break
                    start--
                }
            } else {
                // Anchor at the descent; extend over the unstamped run before it.
                while (start > 0) {
                    val previousId = Json.string(events[start - 1], KEY_BOOT_ID).orEmpty()
                    // A stamped predecessor belongs to a different, stamped boot, so the unstamped
                    // run stops there.
                    if (previousId.isNotEmpty()) break
                    val before = Json.long(events[start - 1], "elapsedMs")
                    val anchor = Json.long(events[start], "elapsedMs")
                    // A drop in elapsedMs from one event to the next marks a reboot. Example:
                    // 90000, 120000, 3000, 5000 starts the segment at the 3000 entry. A missing
                    // elapsedMs on either side never breaks the run.
                    if (before != null && anchor != null && before > anchor) break
                    start--
                }
            }
            return start
        }

        /**
         * Operator-facing verdict on the last boot: whether the boot start
         * itself brought the activity to the front, a manual launch did, or
         * nothing started at all, followed by the kiosk-traffic clause of
         * [kioskLine] when the segment has any.
         */
        fun verdictOf(events: List<Map<String, Any?>>): String {
            val boot = lastBootSegment(events)
            if (boot.isEmpty()) return "No boot log entries recorded yet."
            return autostartVerdict(boot) + kioskLine(boot)
        }

        /** The chain verdict sentence(s) for one already-segmented boot. */
        private fun autostartVerdict(boot: List<Map<String, Any?>>): String {
            // An empty id is treated as absent.
            val bootId = Json.string(boot.last(), KEY_BOOT_ID).orEmpty().ifEmpty { null }
            val shortId = BootId.short(bootId)
            val label = if (shortId != null) "Boot $shortId" else "Last boot"
            // The segment's first event gives the time; "?" when it has none.
            val firstTime = Json.string(boot.first(), "utc") ?: "?"

            val receiverIndex = boot.indexOfFirst {
                Json.string(it, "event") == EVENT_RECEIVER &&
                    Json.string(it, "action") == ACTION_BOOT_COMPLETED
            }
            // The first activity_resume not caused by a kiosk re-front;
            // kioskLine counts those instead.
            val firstResumeIndex = (boot.indices.firstOrNull { index ->
                Json.string(boot[index], "event") == EVENT_ACTIVITY_RESUME &&
                    resumeSourceAt(boot, index) != SOURCE_KIOSK_REFRONT
            } ?: -1)
            val serviceRetries = boot.count { Json.string(it, "event") == EVENT_SERVICE_RETRY }
            val resumeSource = if (firstResumeIndex >= 0) {
                resumeSourceAt(boot, firstResumeIndex) ?: "?"
            } else "?"

            // Branch order matters. PASSED needs a receiver entry, a resume after it, and an
            // autostart source, in that order.
            return when {
                receiverIndex < 0 && firstResumeIndex < 0 ->
                    "$label ($firstTime): no BOOT_COMPLETED receiver entry and no activity " +
                        "resume in this boot."
                receiverIndex < 0 ->
                    "$label ($firstTime): manual launch - no BOOT_COMPLETED receiver entry in " +
                        "this boot; activity resumed with launchSource=$resumeSource. " +
                        "Autostart NOT exercised."
                firstResumeIndex < 0 ->
                    "$label ($firstTime): receiver fired, activity never resumed " +
                        "(service retries: $serviceRetries). Autostart FAILED."
                // A resume before the receiver counts as manual, even when its source is an
                // autostart source.
                firstResumeIndex < receiverIndex ->
                    "$label ($firstTime): activity was already running before the receiver " +
                        "fired (manual launch, first resume launchSource=$resumeSource; " +
                        "service retries: $serviceRetries). Autostart NOT exercised."
                resumeSource !in AUTOSTART_SOURCES ->
                    "$label ($firstTime): receiver fired, but the activity was started " +
                        "manually afterwards (first resume launchSource=$resumeSource; the " +
                        "boot start never resumed it; service retries: $serviceRetries). " +
                        "Autostart FAILED."
                else -> {
                    val t0 = Json.long(boot[receiverIndex], "elapsedMs")
                    val t1 = Json.long(boot[firstResumeIndex], "elapsedMs")
                    // A fresh instance is one created by an autostart source
                    // between the receiver entry and the first resume.
                    val between = boot.subList(receiverIndex, firstResumeIndex)
                    val instance = if (between.any {
                            Json.string(it, "event") == EVENT_ACTIVITY_CREATE &&
                                (Json.string(it, "launchSource") ?: "") in AUTOSTART_SOURCES
                        }
                    ) "fresh instance" else "existing instance"
                    // A missing or decreasing elapsedMs drops the delay but still passes. Example:
                    // t0 = 12000, t1 = 15400 gives "3.4 s"; Locale.US keeps the decimal point a
                    // dot.
                    if (t0 != null && t1 != null && t1 >= t0) {
                        val seconds = (t1 - t0) / 1000.0
                        val t = String.format(Locale.US, "%.1f", seconds)
                        "$label ($firstTime): receiver fired, activity resumed " +
                            "after $t s (launchSource=$resumeSource, $instance, " +
                            "service retries: $serviceRetries). Autostart PASSED."
                    } else {
                        "$label ($firstTime): receiver fired, activity resumed later " +
                            "(launchSource=$resumeSource, $instance, service " +
                            "retries: $serviceRetries). Autostart PASSED."
                    }
                }
            }
        }

        /**
         * The kiosk-traffic clause appended to the verdict, counted separately
         * from the boot/manual chain: background transitions, re-front attempts
         * (with the ones that reached the display), failed attempts, breaker
         * trips and exits to TV. Empty when the segment has no kiosk traffic.
         */
        fun kioskLine(boot: List<Map<String, Any?>>): String {
            fun count(event: String) = boot.count { Json.string(it, "event") == event }
            val refront = count(EVENT_KIOSK_REFRONT)
            val failed = count(EVENT_KIOSK_REFRONT_FAILED)
            val suspended = count(EVENT_KIOSK_REFRONT_SUSPENDED)
            val exits = count(EVENT_KIOSK_EXIT_TO_TV)
            val background = boot.filter { Json.string(it, "event") == EVENT_KIOSK_BACKGROUND }
            val rechecks = background.count { Json.string(it, "trigger") == TRIGGER_RECHECK }
            // Background entries with any other trigger, or none, count as transitions.
            val transitions = background.size - rechecks
            val displayed = boot.indices.count {
                Json.string(boot[it], "event") == EVENT_ACTIVITY_RESUME &&
                    resumeSourceAt(boot, it) == SOURCE_KIOSK_REFRONT
            }
            // A re-front resume alone is enough to produce the clause.
            val total = refront + failed + suspended + exits + background.size + displayed
            if (total == 0) return ""
            val recheckClause = if (rechecks > 0) {
                " Re-checks after a transient skip: $rechecks."
            } else ""
            return buildString {
                // The clause always starts on its own line after the verdict.
                append(System.lineSeparator())
                append("Kiosk (not counted as boot or manual launches): ")
                append("$transitions background transition(s), ")
                append("$refront re-front attempt(s), $displayed reached the display, ")
                append("$failed failed, breaker tripped $suspended time(s), ")
                append("exit to TV $exits time(s).")
                append(recheckClause)
            }
        }

        /**
         * The launch source that brought the activity to the front for the
         * resume at [index]: its own non-empty resumeSource; otherwise the
         * launchSource of the nearest earlier activity_create or the
         * intentSource of the nearest earlier activity_new_intent (both
         * defaulting to [SOURCE_MANUAL]); otherwise, when an earlier
         * activity_resume or nothing comes first, the resume's own launchSource.
         * Null for an index outside [boot].
         */
        fun resumeSourceAt(boot: List<Map<String, Any?>>, index: Int): String? {
            // Returns null for an index outside the list instead of throwing.
            if (index !in boot.indices) return null
            val event = boot[index]
            (Json.string(event, "resumeSource")?.takeIf { it.isNotEmpty() })?.let { return it }
            // Only create, new_intent and resume events decide; everything else is skipped.
            for (back in index - 1 downTo 0) {
                when (Json.string(boot[back], "event")) {
                    EVENT_ACTIVITY_CREATE ->
                        return Json.string(boot[back], "launchSource") ?: SOURCE_MANUAL
                    EVENT_ACTIVITY_NEW_INTENT ->
                        return Json.string(boot[back], "intentSource") ?: SOURCE_MANUAL
                    // An earlier resume means any create or new_intent before it belonged to that
                    // resume, so this one falls back to its own launchSource, which may be null.
                    EVENT_ACTIVITY_RESUME -> return Json.string(event, "launchSource")
                }
            }
            return Json.string(event, "launchSource")
        }
    }
}
