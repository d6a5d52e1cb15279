/*
 * Converts between solar dates and encoded lunar dates by counting days from the first day of the
 * table. getLunarDate subtracts whole lunar years and then months from a day offset, and
 * getSolarDate adds them up in the same order. Both put the leap month right after the ordinary
 * month of the same number, so the two directions agree. getLunarDateString only formats an
 * encoded value and reads no table entry. All state is immutable static arrays, so the methods can
 * be called in any order.
 */
package com.jalratro.workbench.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;

/**
 * Converts between solar (Gregorian) dates and Chinese lunar dates for the lunar years 1900 to
 * 2100. A lunar date is encoded as the int yyyyMMdd; a leap month is written as its month number
 * plus 12, so 20231422 is day 22 of the leap second month of 2023.
 */
public class LunarCalendar {

  /**
   * One entry per lunar year from 1900 (the published lunar year table). Bits 0-3 hold the leap
   * month (0 for none), bits 4-15 the months 12 down to 1 (set = 30 days, clear = 29 days), and
   * bit 16 the length of the leap month (set = 30 days).
   */
  private static final int[] LUNAR_INFO = {
      0x04bd8, 0x04ae0, 0x0a570, 0x054d5, 0x0d260, 0x0d950, 0x16554, 0x056a0, 0x09ad0, 0x055d2,
      0x04ae0, 0x0a5b6, 0x0a4d0, 0x0d250, 0x1d255, 0x0b540, 0x0d6a0, 0x0ada2, 0x095b0, 0x14977,
      0x04970, 0x0a4b0, 0x0b4b5, 0x06a50, 0x06d40, 0x1ab54, 0x02b60, 0x09570, 0x052f2, 0x04970,
      0x06566, 0x0d4a0, 0x0ea50, 0x16a95, 0x05ad0, 0x02b60, 0x186e3, 0x092e0, 0x1c8d7, 0x0c950,
      0x0d4a0, 0x1d8a6, 0x0b550, 0x056a0, 0x1a5b4, 0x025d0, 0x092d0, 0x0d2b2, 0x0a950, 0x0b557,
      0x06ca0, 0x0b550, 0x15355, 0x04da0, 0x0a5b0, 0x14573, 0x052b0, 0x0a9a8, 0x0e950, 0x06aa0,
      0x0aea6, 0x0ab50, 0x04b60, 0x0aae4, 0x0a570, 0x05260, 0x0f263, 0x0d950, 0x05b57, 0x056a0,
      0x096d0, 0x04dd5, 0x04ad0, 0x0a4d0, 0x0d4d4, 0x0d250, 0x0d558, 0x0b540, 0x0b6a0, 0x195a6,
      0x095b0, 0x049b0, 0x0a974, 0x0a4b0, 0x0b27a, 0x06a50, 0x06d40, 0x0af46, 0x0ab60, 0x09570,
      0x04af5, 0x04970, 0x064b0, 0x074a3, 0x0ea50, 0x06b58, 0x05ac0, 0x0ab60, 0x096d5, 0x092e0,
      0x0c960, 0x0d954, 0x0d4a0, 0x0da50, 0x07552, 0x056a0, 0x0abb7, 0x025d0, 0x092d0, 0x0cab5,
      0x0a950, 0x0b4a0, 0x0baa4, 0x0ad50, 0x055d9, 0x04ba0, 0x0a5b0, 0x15176, 0x052b0, 0x0a930,
      0x07954, 0x06aa0, 0x0ad50, 0x05b52, 0x04b60, 0x0a6e6, 0x0a4e0, 0x0d260, 0x0ea65, 0x0d530,
      0x05aa0, 0x076a3, 0x096d0, 0x04afb, 0x04ad0, 0x0a4d0, 0x1d0b6, 0x0d250, 0x0d520, 0x0dd45,
      0x0b5a0, 0x056d0, 0x055b2, 0x049b0, 0x0a577, 0x0a4b0, 0x0aa50, 0x1b255, 0x06d20, 0x0ada0,
      0x14b63, 0x09370, 0x049f8, 0x04970, 0x064b0, 0x168a6, 0x0ea50, 0x06b20, 0x1a6c4, 0x0aae0,
      0x092e0, 0x0d2e3, 0x0c960, 0x0d557, 0x0d4a0, 0x0da50, 0x05d55, 0x056a0, 0x0a6d0, 0x055d4,
      0x052d0, 0x0a9b8, 0x0a950, 0x0b4a0, 0x0b6a6, 0x0ad50, 0x055a0, 0x0aba4, 0x0a5b0, 0x052b0,
      0x0b273, 0x06930, 0x07337, 0x06aa0, 0x0ad50, 0x14b55, 0x04b60, 0x0a570, 0x054e4, 0x0d160,
      0x0e968, 0x0d520, 0x0daa0, 0x16aa6, 0x056d0, 0x04ae0, 0x0a9d4, 0x0a2d0, 0x0d150, 0x0f252,
      0x0d520};

  private static final int MIN_YEAR = 1900;
  /**
   * Derived from the table length: 201 entries give 1900 + 201 - 1 = 2100, so adding entries
   * extends the range with no other change.
   */
  private static final int MAX_YEAR = MIN_YEAR + LUNAR_INFO.length - 1;

  /** Lunar new year of 1900 (1900-01-31), the first day of the table. */
  private static final long BASE_EPOCH_DAY = LocalDate.of(1900, 1, 31).toEpochDay();

  /**
   * The year's cycle index selects from STEMS with cycle % 10 and from BRANCHES with cycle % 12.
   * MONTH_NAMES is indexed by month - 1, and DAY_DIGITS by the day minus 1, 11 or 21.
   */
  private static final String[] STEMS = {"甲", "乙", "丙", "丁", "戊", "己", "庚", "辛", "壬", "癸"};
  private static final String[] BRANCHES = {"子", "丑", "寅", "卯", "辰", "巳", "午", "未", "申", "酉", "戌", "亥"};
  private static final String[] MONTH_NAMES = {"正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊"};
  private static final String[] DAY_DIGITS = {"一", "二", "三", "四", "五", "六", "七", "八", "九", "十"};

  /** The leap month of the year, 0 when the year has none. */
  private static int leapMonth(int year) {
    // The year must lie within MIN_YEAR..MAX_YEAR, or the array index fails; the public methods
    // check this first.
    return LUNAR_INFO[year - MIN_YEAR] & 0xf;
  }

  private static int leapMonthDays(int year) {
    return (LUNAR_INFO[year - MIN_YEAR] & 0x10000) != 0 ? 30 : 29;
  }

  /** Days of the ordinary month (1-12) of the year. */
  private static int monthDays(int year, int month) {
    // Shifting by the month picks bit 15 for month 1 down to bit 4 for month 12. A month of 0
    // would read bit 16, the leap month's length, so callers pass only 1-12.
    return (LUNAR_INFO[year - MIN_YEAR] & (0x10000 >> month)) != 0 ? 30 : 29;
  }

  private static int yearDays(int year) {
    int days = 0;
    for (int month = 1; month <= 12; month++) {
      days += monthDays(year, month);
    }
    // Twelve months of 29 or 30 days give 348 to 360 days, plus 29 or 30 more when the year has a
    // leap month.
    return leapMonth(year) != 0 ? days + leapMonthDays(year) : days;
  }

  /**
   * Returns the lunar date of the solar day (in the default time zone) as yyyyMMdd, with a leap
   * month written as month + 12. Throws IllegalArgumentException outside the lunar years
   * 1900-2100.
   */
  public static int getLunarDate(Date solar) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(solar);
    // Reads the calendar fields in the default time zone, so the same instant can fall on
    // different days in different zones. Calendar.MONTH is zero-based, hence the + 1.
    LocalDate date = LocalDate.of(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
        calendar.get(Calendar.DAY_OF_MONTH));
    // An offset of 0 is 1900-01-31, which yields 19000101.
    long offset = date.toEpochDay() - BASE_EPOCH_DAY;
    if (offset < 0) {
      throw new IllegalArgumentException("Date " + date + " is out of the lunar calendar range "
          + MIN_YEAR + "-" + MAX_YEAR + ".");
    }

    int year = MIN_YEAR;
    // Stops at the first year whose length exceeds the remaining offset, leaving the offset as the
    // day index within that year. yearDays is computed twice per step.
    while (year <= MAX_YEAR && offset >= yearDays(year)) {
      offset -= yearDays(year);
      year++;
    }
    // The offset ran past the last year of the table.
    if (year > MAX_YEAR) {
      throw new IllegalArgumentException("Date " + date + " is out of the lunar calendar range "
          + MIN_YEAR + "-" + MAX_YEAR + ".");
    }

    int leap = leapMonth(year);
    for (int month = 1; month <= 12; month++) {
      int days = monthDays(year, month);
      if (offset < days) {
        return year * 10000 + month * 100 + (int) offset + 1;
      }
      offset -= days;
      // The leap month is tested after its ordinary month is used up. With leap = 2, an offset
      // past months 1 and 2 lands in the leap month and returns month 14, before month 3 is tried.
      if (month == leap) {
        days = leapMonthDays(year);
        if (offset < days) {
          return year * 10000 + (month + 12) * 100 + (int) offset + 1;
        }
        offset -= days;
      }
    }
    // Unreachable: the offset is below the days of the year.
    throw new IllegalStateException();
  }

  /**
   * Returns the solar date (start of the day in the default time zone) of the lunar date. month is 1-12,
   * or 13-24 for the leap month of the year. Throws IllegalArgumentException for a year outside
   * 1900-2100, a leap month the year does not have, or a day the month does not have.
   */
  public static Date getSolarDate(int lunarYear, int month, int day) {
    // Checked before any table lookup, which would otherwise fail with an index error.
    if (lunarYear < MIN_YEAR || lunarYear > MAX_YEAR) {
      throw new IllegalArgumentException("Lunar year " + lunarYear
          + " is out of the lunar calendar range " + MIN_YEAR + "-" + MAX_YEAR + ".");
    }
    boolean leap = month > 12;
    // For example, month 14 becomes leap month 2. Month 25 becomes 13, and month 0 stays 0; both
    // are rejected below.
    int ordinary = leap ? month - 12 : month;
    if (ordinary < 1 || ordinary > 12) {
      throw new IllegalArgumentException("Lunar month " + month + " is invalid.");
    }
    // leapMonth returns 0 for a year without a leap month, and 0 never equals an ordinary month of
    // 1-12, so every leap request for such a year is rejected.
    if (leap && leapMonth(lunarYear) != ordinary) {
      throw new IllegalArgumentException("Lunar year " + lunarYear + " has no leap month "
          + ordinary + ".");
    }
    int days = leap ? leapMonthDays(lunarYear) : monthDays(lunarYear, ordinary);
    if (day < 1 || day > days) {
      throw new IllegalArgumentException("Lunar month " + (leap ? "leap " : "") + ordinary
          + " of " + lunarYear + " has no day " + day + ".");
    }

    long offset = 0;
    // Linear in the years since 1900, at most 200 summed years.
    for (int year = MIN_YEAR; year < lunarYear; year++) {
      offset += yearDays(year);
    }
    int leapOfYear = leapMonth(lunarYear);
    for (int m = 1; m < ordinary; m++) {
      offset += monthDays(lunarYear, m);
      // Adds the leap month when it precedes the target month. With leap 2 and target month 3,
      // this adds month 1, month 2 and leap month 2.
      if (m == leapOfYear) {
        offset += leapMonthDays(lunarYear);
      }
    }
    // The leap month follows the ordinary month of the same number.
    if (leap) {
      offset += monthDays(lunarYear, ordinary);
    }
    // Day 1 adds nothing, matching the + 1 in getLunarDate.
    offset += day - 1;

    LocalDate date = LocalDate.ofEpochDay(BASE_EPOCH_DAY + offset);
    // Uses the default zone, as getLunarDate does, so the two methods round-trip within one zone.
    return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
  }

  /**
   * Returns the usual written form of an encoded lunar date, the sexagenary year followed by the
   * month and day, e.g. "癸卯年闰二月廿二" for 20231422.
   */
  public static String getLunarDateString(int lunarDate) {
    int year = lunarDate / 10000;
    // For example, 19000101 splits into year 1900, month 1 and day 1.
    int month = lunarDate % 10000 / 100;
    int day = lunarDate % 100;
    boolean leap = month > 12;
    if (leap) {
      month -= 12;
    }
    // Checks only the ranges, not the table, so day 30 of a 29-day month or any year passes.
    if (month < 1 || month > 12 || day < 1 || day > 30) {
      throw new IllegalArgumentException("Lunar date " + lunarDate + " is invalid.");
    }

    // 1984 was the first year (甲子) of a sexagenary cycle.
    int cycle = Math.floorMod(year - 1984, 60);
    // floorMod keeps years before 1984 non-negative: 1900 gives floorMod(-84, 60) = 36, so
    // STEMS[6] and BRANCHES[0].
    StringBuilder text = new StringBuilder();
    text.append(STEMS[cycle % 10]).append(BRANCHES[cycle % 12]).append("年");
    if (leap) {
      text.append("闰");
    }
    text.append(MONTH_NAMES[month - 1]).append("月");
    // Day 10 gives 初十, 15 gives 十五, 20 gives 二十, 23 gives 廿三 and 30 gives 三十.
    if (day <= 10) {
      text.append("初").append(DAY_DIGITS[day - 1]);
    } else if (day < 20) {
      text.append("十").append(DAY_DIGITS[day - 11]);
    } else if (day == 20) {
      text.append("二十");
    } else if (day < 30) {
      text.append("廿").append(DAY_DIGITS[day - 21]);
    } else {
      text.append("三十");
    }
    return text.toString();
  }
}
