/*
 * Checks BootLog, a JSON-lines file of app events that keeps a bounded number of entries and turns
 * them into a verdict on whether the last boot brought up the activity on its own. The verdict
 * quotes the utc of the last boot's first event, and kiosk events get a separate line. verdict
 * writes into a new folder on each call, so cases never share a file. The rotation test reuses one
 * file across two instances to show that the entry count survives a restart.
 */
package com.selbelia.mntdisplay.core

import com.selbelia.mntdisplay.core.BootLog.Companion.ACTION_BOOT_COMPLETED
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class BootLogTest {

    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * The verdict joins its boot line and kiosk line with the platform line separator, so the
     * expected text uses it too.
     */
    private val nl = System.lineSeparator()

    /** An event as App.BootLogger stamps it; `utc` is `u<elapsed>` so the verdict's time is traceable. */
    private fun ev(event: String, elapsed: Long, boot: String? = BOOT, vararg fields: Pair<String, Any?>) =
        linkedMapOf<String, Any?>("event" to event, "utc" to "u$elapsed", "elapsedMs" to elapsed).apply {
            // A null boot leaves the id out. The log then splits boots by elapsedMs falling, as
            // the last case of the verdict test shows.
            boot?.let { put(BootLog.KEY_BOOT_ID, it) }
            putAll(fields)
        }

    /**
     * The BOOT_COMPLETED action is what the verdict treats as the receiver entry that starts an
     * autostart chain.
     */
    private fun receiver(at: Long, boot: String? = BOOT) = ev("receiver", at, boot, "action" to ACTION_BOOT_COMPLETED)
    private fun create(at: Long, source: String, boot: String? = BOOT) = ev("activity_create", at, boot, "launchSource" to source)
    private fun resume(at: Long, source: String, boot: String? = BOOT) =
        ev("activity_resume", at, boot, "launchSource" to source, "resumeSource" to source)

    /**
     * Each call gets a fresh temporary folder, so no verdict sees another case's events.
     */
    private fun verdict(vararg events: Map<String, Any?>): String {
        val log = BootLog(File(tmp.newFolder(), "boot_log.jsonl"))
        events.forEach(log::append)
        return log.verdict()
    }

    @Test
    fun rotationKeepsTheRingSizeAndPinsTheLastBootsEvidence() {
        val file = File(tmp.root, "boot_log.jsonl")
        // The test appends 3 + 4 + 20 = 27 events with maxEntries = 10. The four evidence events
        // of the last boot are kept, leaving 6 slots for the storm. The older boot's three events
        // are not pinned and are gone.
        val log = BootLog(file, maxEntries = 10)
        val evidence = listOf(
            receiver(12_000), ev("app_start", 12_500), create(13_000, "BOOT_RECEIVER"), resume(15_400, "BOOT_RECEIVER"),
        )
        // An earlier boot's chain is not pinned; a storm of kiosk events scrolls everything out.
        listOf(receiver(9_000, OTHER), ev("app_start", 9_500, OTHER), resume(11_000, "BOOT_RECEIVER", OTHER))
            .forEach(log::append)
        evidence.forEach(log::append)
        val storm = (0 until 20).map { ev("kiosk_background", 20_000L + it, BOOT, "trigger" to "background") }
        storm.forEach(log::append)

        // readAll returns the kept entries in file order: evidence first, then the six newest
        // storm events.
        assertEquals(evidence + storm.takeLast(6), log.readAll())
        // After a restart the new instance counts the file and keeps the ring at its size.
        val restarted = BootLog(file, maxEntries = 10)
        // One more append on the new instance evicts one more storm event, leaving takeLast(5).
        // This shows the instance counted the 10 lines already in the file.
        val late = ev("kiosk_refront", 30_000)
        restarted.append(late)
        assertEquals(evidence + storm.takeLast(5) + late, restarted.readAll())
        // The resume came 15 400 − 12 000 = 3 400 ms after the receiver, printed as 3.4 s. The
        // kiosk line counts only the five storm events still in the file and the single re-front.
        assertEquals(
            "Boot 3f2a9c1e (u12000): receiver fired, activity resumed after 3.4 s (launchSource=BOOT_RECEIVER, " +
                "fresh instance, service retries: 0). Autostart PASSED." + nl +
                "Kiosk (not counted as boot or manual launches): 5 background transition(s), 1 re-front attempt(s), " +
                "0 reached the display, 0 failed, breaker tripped 0 time(s), exit to TV 0 time(s).",
            restarted.verdict(),
        )
    }

    @Test
    fun verdictSentencesFollowTheLastBootsChain() {
        // An empty log gives this fixed sentence.
        assertEquals("No boot log entries recorded yet.", verdict())
        // A previous boot's PASSED chain does not count for the last boot.
        assertEquals(
            "Boot 3f2a9c1e (u3000): manual launch - no BOOT_COMPLETED receiver entry in this boot; activity " +
                "resumed with launchSource=MANUAL. Autostart NOT exercised.",
            verdict(receiver(1_000, OTHER), resume(2_000, "BOOT_RECEIVER", OTHER), create(3_000, "MANUAL"), resume(3_500, "MANUAL")),
        )
        // The resume is 15 000 − 12 000 = 3.0 s after the receiver. The new intent before it makes
        // this an existing instance, and the service_retry event is the one retry counted.
        assertEquals(
            "Boot 3f2a9c1e (u12000): receiver fired, activity resumed after 3.0 s (launchSource=BOOT_SERVICE_RETRY, " +
                "existing instance, service retries: 1). Autostart PASSED.",
            verdict(
                receiver(12_000), ev("service_retry", 14_000),
                ev("activity_new_intent", 15_000, BOOT, "intentSource" to "BOOT_SERVICE_RETRY"),
                resume(15_000, "BOOT_SERVICE_RETRY"),
            ),
        )
        // A receiver with no resume is a failure. Only the two service_retry events count as
        // retries, not service_start.
        assertEquals(
            "Boot 3f2a9c1e (u12000): receiver fired, activity never resumed (service retries: 2). Autostart FAILED.",
            verdict(receiver(12_000), ev("service_start", 12_100), ev("service_retry", 14_000), ev("service_retry", 16_000)),
        )
        // A create and resume before the receiver in the same boot mean the app was already
        // running. The quoted time is that create at 3 000.
        assertEquals(
            "Boot 3f2a9c1e (u3000): activity was already running before the receiver fired (manual launch, first " +
                "resume launchSource=MANUAL; service retries: 0). Autostart NOT exercised.",
            verdict(create(3_000, "MANUAL"), resume(3_500, "MANUAL"), receiver(12_000)),
        )
        // A receiver followed only by a MANUAL create and resume is a failure rather than a manual
        // launch, because the receiver did fire.
        assertEquals(
            "Boot 3f2a9c1e (u12000): receiver fired, but the activity was started manually afterwards (first resume " +
                "launchSource=MANUAL; the boot start never resumed it; service retries: 0). Autostart FAILED.",
            verdict(receiver(12_000), create(20_000, "MANUAL"), resume(20_100, "MANUAL")),
        )
        // Without boot ids the fall of elapsedMs starts the last boot.
        assertEquals(
            "Last boot (u3000): no BOOT_COMPLETED receiver entry and no activity resume in this boot.",
            verdict(receiver(90_000, null), resume(95_000, "BOOT_RECEIVER", null), ev("app_start", 3_000, null)),
        )
    }

    @Test
    fun kioskReFrontsAreCountedApartFromTheBootChain() {
        // Kiosk events stay out of the boot chain: the KIOSK_REFRONT resume does not count as the
        // boot's resume, so autostart still fails. Of the two background events, only the one with
        // trigger background is a transition; the recheck one is counted on its own. The refront
        // followed by a resume reached the display, the one followed by kiosk_refront_failed did
        // not, and the suspended event is the breaker trip.
        assertEquals(
            "Boot 3f2a9c1e (u12000): receiver fired, activity never resumed (service retries: 0). Autostart FAILED." +
                nl + "Kiosk (not counted as boot or manual launches): 1 background transition(s), 2 re-front " +
                "attempt(s), 1 reached the display, 1 failed, breaker tripped 1 time(s), exit to TV 1 time(s). " +
                "Re-checks after a transient skip: 1.",
            verdict(
                receiver(12_000), ev("kiosk_background", 13_000, BOOT, "trigger" to "background"),
                ev("kiosk_refront", 14_000), resume(14_500, "KIOSK_REFRONT"),
                ev("kiosk_background", 16_000, BOOT, "trigger" to "recheck"), ev("kiosk_refront", 17_000),
                ev("kiosk_refront_failed", 17_100), ev("kiosk_refront_suspended", 17_200), ev("kiosk_exit_to_tv", 18_000),
            ),
        )
    }

    /**
     * BOOT is the last boot in every sequence, and its first eight characters are the id the
     * verdict prints. OTHER marks an earlier boot whose events must not count.
     */
    private companion object {
        const val BOOT = "3f2a9c1e-8d4b-4c1a-9e2f-0123456789ab"
        const val OTHER = "77aa00bb-1111-2222-3333-444455556666"
    }
}
