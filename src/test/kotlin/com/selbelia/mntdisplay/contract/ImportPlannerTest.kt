/*
 * Checks ImportPlanner.plan. It takes the candidate files of one import, the installed configs and
 * the active configId, and returns a mode, a PIN flag, the valid configs kept, one action per kept
 * file and the rejected files with their error codes. Configs are built from the fixture through
 * the validator with only configId, revision, name and generatedAt changed. describe flattens a
 * plan into strings, so each assertEquals compares a whole plan at once.
 */
package com.selbelia.mntdisplay.contract

import com.selbelia.mntdisplay.contract.Fixtures.config
import com.selbelia.mntdisplay.contract.Fixtures.variant
import org.junit.Assert.assertEquals
import org.junit.Test

class ImportPlannerTest {

    /**
     * Gives an id ending in n padded to twelve digits, e.g. 3 gives ...-800000000003. describe
     * shows only the last character, so n must stay below 10 to be readable there.
     */
    private fun id(n: Int) = "00000000-0000-4000-8000-%012d".format(n)

    /** Config n at [revision]; another [generatedAt] gives another payload at the same revision. */
    private fun cfg(n: Int, revision: Int, name: String = "Screen $n", generatedAt: String = "2025-06-01T12:00:00Z") = config {
        this["configId"] = id(n); this["revision"] = revision.toLong(); this["name"] = name; this["generatedAt"] = generatedAt
    }

    /**
     * Wraps an already built config as a passing candidate without running the validator again.
     */
    private fun ok(file: String, config: DisplayConfig) = ImportCandidate(file, ValidationResult(true, emptyList(), config))

    /**
     * This candidate fails in two ways: the name is removed and unknown capabilities are required.
     * The plan therefore lists it under invalid with MISSING_FIELD and UNSUPPORTED_CAPABILITY, in
     * that order.
     */
    private val bad = ImportCandidate(
        "bad.json",
        DisplayConfigValidator.validate(variant { remove("name"); this["requiredCapabilities"] = listOf("x.one", "x.two") }),
    )

    /** Mode, PIN flag, valid configs (n@revision), then one line per action and per invalid file. */
    private fun describe(plan: ImportPlan): List<String> =
        listOf("${plan.mode} pin=${plan.pinRequired} valid=${plan.valid.map { "${it.configId.takeLast(1)}@${it.revision}" }}") +
            plan.actions.map { "${it.type} ${it.fileName} ${it.fromRevision}>${it.toRevision}" } +
            plan.invalid.map { "${it.fileName} ${it.codes}" }

    /**
     * With no active config, the mode follows how many configIds survive. One gives AUTO_ACTIVATE
     * with an ACTIVATE action, several give PICKER with one PICK per configId, and none gives
     * NONE_VALID. None of these cases asks for the PIN.
     */
    @Test
    fun withoutActiveConfig() {
        // The installed set is not consulted: a lower revision than the installed one still activates.
        assertEquals(
            listOf("AUTO_ACTIVATE pin=false valid=[1@1]", "ACTIVATE a.json null>1", "bad.json [MISSING_FIELD, UNSUPPORTED_CAPABILITY]"),
            describe(ImportPlanner.plan(listOf(ok("a.json", cfg(1, 1)), bad), listOf(cfg(1, 5)), null)),
        )
        // Highest revision per configId in the batch; picker entries by case-insensitive name.
        assertEquals(
            listOf("PICKER pin=false valid=[3@1, 2@1, 1@3]", "PICK a.json null>1", "PICK b.json null>1", "PICK z3.json null>3"),
            describe(
                ImportPlanner.plan(
                    listOf(
                        ok("z1.json", cfg(1, 1, "zeta")), ok("z3.json", cfg(1, 3, "zeta")), ok("z2.json", cfg(1, 2, "zeta")),
                        ok("b.json", cfg(2, 1, "Beta")), ok("a.json", cfg(3, 1, "alpha")),
                    ),
                    emptyList(), null,
                ),
            ),
        )
        // Equal revision, other payload: all of them conflict, lower revisions are dropped.
        assertEquals(
            listOf("NONE_VALID pin=false valid=[]", "x.json [REVISION_CONFLICT]", "y.json [REVISION_CONFLICT]"),
            describe(
                ImportPlanner.plan(
                    listOf(ok("x.json", cfg(1, 2)), ok("y.json", cfg(1, 2, generatedAt = "2025-06-02T12:00:00Z")), ok("old.json", cfg(1, 1))),
                    emptyList(), null,
                ),
            ),
        )
        // Equal revision, same payload: the first file wins.
        assertEquals(
            listOf("AUTO_ACTIVATE pin=false valid=[1@2]", "ACTIVATE first.json null>2"),
            describe(ImportPlanner.plan(listOf(ok("first.json", cfg(1, 2)), ok("second.json", cfg(1, 2))), emptyList(), null)),
        )
    }

    /**
     * With config 1 active, each candidate is weighed against what is installed for its configId.
     * A higher revision of the active config is REPLACE, an uninstalled configId is INSTALL, a
     * lower revision is STALE_REVISION, the same payload at the same revision is
     * NOOP_ALREADY_INSTALLED, and another payload at the same revision is rejected as
     * REVISION_CONFLICT.
     */
    @Test
    fun withActiveConfig() {
        // Config 1 is installed at revisions 2 and 1, and the REPLACE line shows the comparison
        // uses 2. Config 5 sits at revision 1 with the default generatedAt, so e.json at revision
        // 1 with another generatedAt conflicts.
        val installed = listOf(cfg(1, 2), cfg(1, 1), cfg(3, 5), cfg(4, 1), cfg(5, 1))
        // id(1) makes config 1 the active config for every plan in this test.
        fun plan(vararg candidates: ImportCandidate) = describe(ImportPlanner.plan(candidates.toList(), installed, id(1)))
        val stale = ok("c.json", cfg(3, 4))
        val same = ok("d.json", cfg(4, 1))
        // The candidates go in shuffled, yet valid comes out ordered by configId and the actions
        // as a, b, c, d. Output order does not follow input order.
        assertEquals(
            listOf(
                "PIN_REQUIRED pin=true valid=[1@3, 2@1, 3@4, 4@1]",
                "REPLACE a.json 2>3", "INSTALL b.json null>1", "STALE_REVISION c.json 5>4", "NOOP_ALREADY_INSTALLED d.json 1>1",
                "e.json [REVISION_CONFLICT]",
            ),
            plan(ok("e.json", cfg(5, 1, generatedAt = "2025-06-02T12:00:00Z")), same, stale, ok("b.json", cfg(2, 1)), ok("a.json", cfg(1, 3))),
        )
        // A batch holding only an already installed payload changes nothing, so the mode is
        // NOTHING_TO_DO and no PIN is asked for.
        assertEquals(listOf("NOTHING_TO_DO pin=false valid=[4@1]", "NOOP_ALREADY_INSTALLED d.json 1>1"), plan(same))
        // A lone stale revision still sets PIN_REQUIRED, even though no config would be installed.
        assertEquals(listOf("PIN_REQUIRED pin=true valid=[3@4]", "STALE_REVISION c.json 5>4"), plan(stale))
    }
}
