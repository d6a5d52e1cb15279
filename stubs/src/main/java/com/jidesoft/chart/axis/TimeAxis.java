/*
 * Stand-in for JIDE Charts' TimeAxis (not in jide-oss), written for this project from its
 * callers; not the original library. An axis of instants in epoch milliseconds, labelled as dates
 * or times according to the span shown.
 */
package com.jidesoft.chart.axis;

import com.jidesoft.range.TimeRange;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeAxis extends Axis {
    private static final long SECOND = 1000L;
    private static final long MINUTE = 60 * SECOND;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;
    private static final long[] STEPS = { SECOND, 5 * SECOND, 15 * SECOND, 30 * SECOND, MINUTE,
            5 * MINUTE, 15 * MINUTE, 30 * MINUTE, HOUR, 3 * HOUR, 6 * HOUR, 12 * HOUR, DAY, 2 * DAY,
            7 * DAY, 14 * DAY, 30 * DAY, 91 * DAY, 182 * DAY, 365 * DAY };

    public TimeAxis(long from, long to) {
        super(new TimeRange(Math.min(from, to), Math.max(from, to)));
    }

    @Override
    public double tickStep(double span, int maxTicks) {
        for (long step : STEPS) {
            if (span / step <= maxTicks) {
                return step;
            }
        }
        return super.tickStep(span / (365 * DAY), maxTicks) * 365 * DAY;
    }

    @Override
    public String formatTick(double position, double step) {
        String pattern;
        if (step >= 365 * DAY) {
            pattern = "yyyy";
        } else if (step >= 30 * DAY) {
            pattern = "yyyy-MM";
        } else if (step >= DAY) {
            pattern = "yyyy-MM-dd";
        } else if (step >= MINUTE) {
            pattern = "MM-dd HH:mm";
        } else {
            pattern = "HH:mm:ss";
        }
        return new SimpleDateFormat(pattern).format(new Date((long) position));
    }
}
