/*
 * Checks LunarCalendar's conversion between solar Date values and lunar dates packed as yyyymmdd
 * ints, where a leap month is stored as its month plus 12. Known pairs are tested both ways. Lunar
 * dates that are out of range or do not exist must throw IllegalArgumentException. Every day of
 * the supported span must convert back to itself, and packed dates are rendered as Chinese text.
 */
package com.jalratro.workbench.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.junit.jupiter.api.Test;

class LunarCalendarTest {

  private static Date solar(int year, int month, int day) {
    // Midnight in the default time zone, built the same way as in the round-trip loop, so the Date
    // values compare equal.
    return Date.from(LocalDate.of(year, month, day).atStartOfDay(ZoneId.systemDefault()).toInstant());
  }

  @Test
  void solarToLunarKnownDates() {
    // The first supported solar day; one day earlier throws, as tested below.
    assertEquals(19000101, LunarCalendar.getLunarDate(solar(1900, 1, 31)));
    assertEquals(20240101, LunarCalendar.getLunarDate(solar(2024, 2, 10)));
    assertEquals(20230230, LunarCalendar.getLunarDate(solar(2023, 3, 21)));
    // 2023 has a leap second month, starting on 22 March 2023.
    assertEquals(20231401, LunarCalendar.getLunarDate(solar(2023, 3, 22)));
    assertEquals(20231422, LunarCalendar.getLunarDate(solar(2023, 4, 12)));
    assertEquals(20230815, LunarCalendar.getLunarDate(solar(2023, 9, 29)));
    // 2033 has a leap eleventh month.
    assertEquals(20332301, LunarCalendar.getLunarDate(solar(2033, 12, 22)));
  }

  @Test
  void lunarToSolarKnownDates() {
    assertEquals(solar(2024, 2, 10), LunarCalendar.getSolarDate(2024, 1, 1));
    // Month 14 is the leap second month.
    assertEquals(solar(2023, 4, 12), LunarCalendar.getSolarDate(2023, 14, 22));
    // Month 16 is the leap fourth month of 2020.
    assertEquals(solar(2020, 5, 23), LunarCalendar.getSolarDate(2020, 16, 1));
    assertEquals(solar(2012, 9, 30), LunarCalendar.getSolarDate(2012, 8, 15));
  }

  @Test
  void invalidLunarDatesAreRejected() {
    // 2024 has no leap month, the leap second month of 2023 has 29 days.
    assertThrows(IllegalArgumentException.class, () -> LunarCalendar.getSolarDate(2024, 14, 1));
    assertThrows(IllegalArgumentException.class, () -> LunarCalendar.getSolarDate(2023, 14, 30));
    // Year 2101 lies past the supported range, which the round-trip loop also stops before.
    assertThrows(IllegalArgumentException.class, () -> LunarCalendar.getSolarDate(2101, 1, 1));
    assertThrows(IllegalArgumentException.class, () -> LunarCalendar.getLunarDate(solar(1900, 1, 30)));
  }

  @Test
  void everyDayRoundTrips() {
    // Covers roughly 73,000 days; each lunar int is split by / 10000, % 10000 / 100 and % 100, so
    // 20231422 becomes 2023, 14 and 22.
    for (LocalDate day = LocalDate.of(1900, 1, 31); day.isBefore(LocalDate.of(2101, 1, 1));
        day = day.plusDays(1)) {
      Date date = Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
      int lunar = LunarCalendar.getLunarDate(date);
      assertEquals(date, LunarCalendar.getSolarDate(lunar / 10000, lunar % 10000 / 100, lunar % 100),
          day.toString());
    }
  }

  @Test
  void lunarDateText() {
    // Covers a first day, a day of a leap month (month 14) and a thirtieth day of the twelfth
    // month.
    assertEquals("甲辰年正月初一", LunarCalendar.getLunarDateString(20240101));
    assertEquals("癸卯年闰二月廿二", LunarCalendar.getLunarDateString(20231422));
    assertEquals("庚子年腊月三十", LunarCalendar.getLunarDateString(20201230));
  }
}
