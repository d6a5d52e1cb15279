/*
 * Builds one PatternedCodeTable from four rules and checks which value get returns for a source
 * name and an amount; it also checks an empty table.
 */
package com.jalratro.workbench.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/**
 * Parameter values such as ADDRESS_MANUAL_EDITING_DISABLED are patterned code tables: rules
 * "source@range=value" tried in order, with ~regex~ sources whose ';' and '=' must not split the
 * rule.
 */
class PatternedCodeTableTest {
    /**
     * The rules are a regex source with the range (0,100], a plain SYS_UNIT, a regex containing
     * '=', and an empty source that answers OTHER when no earlier rule matches.
     */
    private final PatternedCodeTable table = new PatternedCodeTable(
            "~SYS_(USER|PRSNL);?~@(0,100]=SMALL; SYS_UNIT = UNIT; ~A=B~ = EQ; =OTHER");

    @Test
    void quotedRegexSourceWithAmountRange() {
        // 100 is inside (0,100] because the closing bracket includes it; the regex's optional ';'
        // also lets "SYS_USER;" match.
        assertEquals("SMALL", table.get(new String[] { "SYS_PRSNL" }, new BigDecimal[] { new BigDecimal("100") }));
        assertEquals("SMALL", table.get(new String[] { "SYS_USER;" }, new BigDecimal[] { new BigDecimal("0.5") }));
    }

    @Test
    void laterRulesApplyWhenTheRangeFails() {
        // 0 is outside (0,100], so matching falls through to the empty-source rule.
        assertEquals("OTHER", table.get(new String[] { "SYS_USER" }, new BigDecimal[] { BigDecimal.ZERO }));
        // Spaces after '=' stay in the value, and a null amount passes a rule that has no range.
        assertEquals(" UNIT", table.get(new String[] { "SYS_UNIT" }, null));
        assertEquals(" EQ", table.get(new String[] { "A=B" }, null));
    }

    @Test
    void noRuleForAnEmptyTable() {
        // An empty table has no rule to match, so get returns null.
        assertNull(new PatternedCodeTable("").get(new String[] { "SYS_USER" }, null));
    }
}
