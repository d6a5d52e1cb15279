/*
 * Compares the clock variables of VariableParser.defaultParser with LocalDate.now(). Each is
 * expected as yyyyMMdd text, except MONTH, which is the unpadded month number, and NOW, which is
 * checked only by its date prefix. Names are matched in any case and with a trailing (), as "date"
 * and "Last_Day_Of_Month()" show, and an unknown name throws with the name in its message.
 */
package com.jalratro.workbench.analysis.waiter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;

import org.junit.jupiter.api.Test;

/**
 * The clock variables of analysis parameter defaults (VariableParser; the session variables
 * USER_ID/OWNER_ID are covered through CuteReporter.prepare in CuteReporterWaiterTest).
 */
class VariableParserTest {

	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");

	@Test
	void calendarVariablesGiveTheirDaysAsYyyyMmDd() throws Exception {
		VariableParsable parser = VariableParser.defaultParser;
		LocalDate today = LocalDate.now();

		assertEquals(today.format(DAY), parser.get("date"));
		assertEquals(Integer.toString(today.getMonthValue()), parser.get("MONTH"));
		assertEquals(today.withDayOfMonth(1).format(DAY), parser.get("FIRST_DAY_OF_MONTH"));
		assertEquals(today.with(TemporalAdjusters.lastDayOfMonth()).format(DAY), parser.get("Last_Day_Of_Month()"));
		assertEquals(today.getYear() + "1231", parser.get("LAST_DAY_OF_YEAR"));
		assertEquals(today.getYear() + "0101", parser.get("FIRST_DAY_OF_YEAR"));
		assertEquals(today.minusDays(1).format(DAY), parser.get("YESTERDAY"));
		assertEquals(today.plusDays(1).format(DAY), parser.get("TOMORROW"));
		// NOW may carry more than the day, so only its leading yyyyMMdd is compared.
		assertTrue(parser.get("NOW").startsWith(today.format(DAY)));
	}

	@Test
	void anUnknownVariableIsAnError() {
		// The argument (2) does not make the name known, and the message must still name
		// NEXT_WEEK.
		Exception e = assertThrows(Exception.class, () -> VariableParser.defaultParser.get("NEXT_WEEK(2)"));
		assertTrue(e.getMessage().contains("NEXT_WEEK"), e.getMessage());
	}
}
