/*
 * Rounds BigDecimal values by a rule string that is either a bare integer scale or
 * semicolon-separated KEY=VALUE options for MODE, SCALE and BREAKPOINT. setRule parses the rule
 * into mode, scale and breakpoint, and precomputes an adjustment when the breakpoint is not 5.
 * round then rounds the absolute value and restores the sign. The static round builds a new
 * instance for every call, so it reparses the rule each time.
 */
package com.jalratro.workbench.util;

import java.math.BigDecimal;

public class RoundUnit {
    public static final int MODE_HALF_UP = 1;        // 四舍五入
    public static final int MODE_HALF_DOWN = 2;      // 五舍六入
    public static final int MODE_BANKER = 3;         // 银行家舍入
    public static final int MODE_CEILING = 4;        // 直接进位
    public static final int MODE_FLOOR = 5;          // 直接舍去

    public static BigDecimal round(String rule, BigDecimal decimal) {
        return new RoundUnit(rule).round(decimal);
    }

    private String rule;
    private int mode = MODE_HALF_UP;
    private int scale = 0;
    // 进位断点，取值 1~9，默认 5
    private int breakpoint = 5;
    /**
     * Offset subtracted before half-rounding so that the carry starts at the breakpoint digit; it
     * stays null when the breakpoint is the usual 5.
     */
    private BigDecimal adjustment = null;

    public RoundUnit(String rule) {
        setRule(rule);
    }

    public String getRule() {
        return rule;
    }

    public void setRule(String rule) {
        // Every field is reset first, so options from an earlier rule never carry over into the
        // new one.
        mode = MODE_HALF_UP;
        scale = 0;
        breakpoint = 5;
        adjustment = null;
        try {
            // A plain number such as "2" means scale 2 with HALF_UP; any non-numeric rule falls
            // through to option parsing.
            scale = Integer.parseInt(rule);
        } catch(NumberFormatException nfe) {
            String[] options = rule.split(";");
            for (String option : options) {
                String[] pair = option.split("=");
                // Options without exactly one '=' are skipped, and unknown keys or mode names
                // leave the defaults in place. Unparsable numbers are silently ignored, and a
                // breakpoint outside 1..9 is dropped.
                if(pair.length == 2) {
                    if(pair[0].equalsIgnoreCase("MODE")) {
                        if(pair[1].equalsIgnoreCase("HALF_UP")) mode = MODE_HALF_UP;
                        else if(pair[1].equalsIgnoreCase("HALF_DOWN")) mode = MODE_HALF_DOWN;
                        else if(pair[1].equalsIgnoreCase("BANKER")) mode = MODE_BANKER;
                        else if(pair[1].equalsIgnoreCase("CEILING")) mode = MODE_CEILING;
                        else if(pair[1].equalsIgnoreCase("FLOOR")) mode = MODE_FLOOR;
                    } else if(pair[0].equalsIgnoreCase("SCALE")) {
                        try {
                            scale = Integer.parseInt(pair[1]);
                        } catch(NumberFormatException nfe2) {}
                    } else if(pair[0].equalsIgnoreCase("BREAKPOINT")) {
                        try {
                            int bp = Integer.parseInt(pair[1]);
                            if(bp >= 1 && bp <= 9) breakpoint = bp;
                        } catch(NumberFormatException nfe2) {}
                    }
                }
            }
        }
        // Example with scale 2 and breakpoint 7: 2 moved 3 places left gives 0.002. round turns
        // 1.237 into 1.235, which rounds up to 1.24, and 1.236 into 1.234, which rounds down to
        // 1.23, so only digits 7 to 9 carry.
        if(breakpoint != 5) adjustment =
                new BigDecimal(breakpoint - 5).movePointLeft(scale + 1).setScale(scale + 1, BigDecimal.ROUND_HALF_UP);
        this.rule = rule;
    }

    public int getMode() {
        return mode;
    }

    public int getScale() {
        return scale;
    }

    public int getBreakpoint() {
        return breakpoint;
    }

    public BigDecimal round(BigDecimal value) {
        // 负数按绝对值舍入后再取反
        int sign = value.signum();
        boolean negative = (sign < 0);
        if(negative) value = value.abs();
        BigDecimal value2;
        if(mode == MODE_HALF_UP) {
            if(adjustment == null) value2 = value.setScale(scale, BigDecimal.ROUND_HALF_UP);
            else value2 = value.subtract(adjustment).setScale(scale, BigDecimal.ROUND_HALF_UP);
        } else if(mode == MODE_HALF_DOWN) {
            if(adjustment == null) value2 = value.setScale(scale, BigDecimal.ROUND_HALF_DOWN);
            else value2 = value.subtract(adjustment).setScale(scale, BigDecimal.ROUND_HALF_DOWN);
        } else if(mode == MODE_BANKER) {
            if(adjustment == null) value2 = value.setScale(scale, BigDecimal.ROUND_HALF_EVEN);
            else value2 = value.subtract(adjustment).setScale(scale, BigDecimal.ROUND_HALF_EVEN);
        } else if(mode == MODE_CEILING) {
            // CEILING and FLOOR ignore the breakpoint adjustment. Because they act on the absolute
            // value, CEILING rounds away from zero and FLOOR toward zero for negatives: -1.231
            // under CEILING at scale 2 gives -1.24.
            value2 = value.setScale(scale, BigDecimal.ROUND_CEILING);
        } else if(mode == MODE_FLOOR) {
            value2 = value.setScale(scale, BigDecimal.ROUND_FLOOR);
        } else {
            value2 = value.setScale(scale, BigDecimal.ROUND_HALF_UP);
        }
        return negative ? value2.negate() : value2;
    }
}
