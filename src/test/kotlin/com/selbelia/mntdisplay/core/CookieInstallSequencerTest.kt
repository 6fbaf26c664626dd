/*
 * Checks CookieInstallSequencer. It sets one cookie on an asynchronous store, starts a timeout
 * alongside it and reports exactly one outcome: accepted if the store's callback comes first,
 * timed out if the timer fires first. The Jar and the scheduler only capture callbacks and timers,
 * so each test fires them by hand in the order it wants.
 */
package com.selbelia.mntdisplay.core

import com.selbelia.mntdisplay.core.CookieInstallSequencer.Outcome
import org.junit.Assert.assertEquals
import org.junit.Test

class CookieInstallSequencerTest {

    /** Cookie jar whose acceptance callback the test fires by hand. */
    private class Jar : AsyncCookieStore {
        val pending = mutableListOf<(Boolean) -> Unit>()
        var flushes = 0
        override fun setCookie(url: String, value: String, callback: (Boolean) -> Unit) {
            pending += callback
        }
        override fun flush() {
            flushes++
        }
    }

    private val jar = Jar()
    private val timers = mutableListOf<Pair<Long, () -> Unit>>()
    private val outcomes = mutableListOf<Outcome>()
    /**
     * The scheduler only records the delay and the action, so nothing runs until the test invokes
     * it.
     */
    private val sequencer = CookieInstallSequencer(jar, scheduler = { ms, action -> timers += ms to action })

    private fun install() = sequencer.install("http://127.0.0.1:8787/mnt", "mnt_display_session=abc") { outcomes += it }

    @Test
    fun acceptanceBeforeTheCeilingFlushesAndDeliversOnce() {
        install()
        // install schedules exactly one timer, and its delay is the default ceiling.
        assertEquals(listOf(CookieInstallSequencer.DEFAULT_TIMEOUT_MS), timers.map { it.first })
        jar.pending.single()(true)
        // Firing the timer after acceptance must not add a second outcome.
        timers.single().second()
        assertEquals(listOf(Outcome(accepted = true, timedOut = false)), outcomes)
        assertEquals(1, jar.flushes)
    }

    @Test
    fun missingAcceptanceTimesOutAndALateAcceptanceIsIgnored() {
        install()
        assertEquals(emptyList<Outcome>(), outcomes)
        timers.single().second()
        // A callback arriving after the timeout adds no outcome, and flush is not called.
        jar.pending.single()(true)
        assertEquals(listOf(Outcome(accepted = false, timedOut = true)), outcomes)
        assertEquals(0, jar.flushes)
    }
}
