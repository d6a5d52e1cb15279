/*
 * Reads reference numbers from two seeded rules through the NumberConsumer test host. ORDER_NO is
 * a text rule of length 10 with a counter per unit, and TICKET is a numeric rule shared by all
 * units. A second test shows that giving a number back lowers the counter by one step.
 */
package com.jalratro.workbench.config.waiter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalratro.workbench.TestServer;
import com.jalratro.workbench.config.hosttest.intf.NumberConsumer;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/**
 * How reference numbers are given out by their rules (SysRefNumberHome.fetch/inquire, reached
 * through a test host inside the service as the adding waiters reach it): text numbers padded to
 * their length after the sub-system's and the unit's prefixes, one counter per unit or one for
 * all, blocks of numbers, steps, and a rule that runs out.
 */
public class SysRefNumberWaiterTest {

	/**
	 * Unit ids 2 and 3. Only SHOP has a counter row for ORDER_NO.
	 */
	private static final BigDecimal SHOP = new BigDecimal(2);
	private static final BigDecimal STORE = new BigDecimal(3);

	@Test
	public void numbersFollowTheirRule() throws Exception {
		try (TestServer wb = new TestServer("refNumbers").signIn()) {
			wb.execute("INSERT INTO SYS_REF_NUM (REF_NUM_ID, DESCRIPTION, FROM_NUM, TO_NUM, STEP_SIZE, IS_STR, NUM_LEN, PLACEHOLDER, REF_NUM_SCP)"
					+ " VALUES ('ORDER_NO', 'Order', 1, 999999, 1, 'T', 10, '0', 'U')");
			wb.execute("INSERT INTO SYS_REF_NUM_DTL (REF_NUM_ID, UNIT_ID, PREFIX, LAST_NUM) VALUES ('ORDER_NO', 2, 'S1-', 0)");
			wb.execute("INSERT INTO SYS_REF_NUM (REF_NUM_ID, DESCRIPTION, FROM_NUM, TO_NUM, STEP_SIZE, IS_STR, REF_NUM_SCP)"
					+ " VALUES ('TICKET', 'Ticket', 10, 30, 5, 'F', 'G')");
			NumberConsumer numbers = wb.stub(NumberConsumer.class);

			// Text numbers per unit: the unit's prefix counts in the length.
			assertEquals("S1-0000001", numbers.take("ORDER_NO", SHOP, 1));
			assertArrayEquals(new String[] { "S1-0000002", "S1-0000003", "S1-0000004" }, (Object[]) numbers.take("ORDER_NO", SHOP, 3));
			assertEquals("S1-0000004", numbers.last("ORDER_NO", SHOP));
			// Another unit has a counter of its own, started at FROM_NUM.
			assertEquals("0000000000", numbers.last("ORDER_NO", STORE));
			assertEquals("0000000001", numbers.take("ORDER_NO", STORE, 1));
			// The sub-system's prefix comes before the unit's.
			wb.execute("INSERT INTO SYS_SUBSYS (SUBSYS_ID, NUM_PREFIX, SUBSYS_NAME) VALUES ('HQ', 'H', 'Head office')");
			// Once the sub-system prefix "H" is added, "HS1-" takes 4 characters and 6 digits
			// remain, so SHOP's fifth number is "HS1-000005".
			assertEquals("HS1-000005", numbers.take("ORDER_NO", SHOP, 1));

			// One counter for all units, in steps, until the rule runs out below TO_NUM.
			assertEquals(new BigDecimal(10), numbers.take("TICKET", SHOP, 1));
			assertArrayEquals(new BigDecimal[] { new BigDecimal(15), new BigDecimal(20) }, (Object[]) numbers.take("TICKET", STORE, 2));
			assertEquals(new BigDecimal(25), numbers.take("TICKET", SHOP, 1));
			Exception exhausted = assertThrows(Exception.class, () -> numbers.take("TICKET", SHOP, 1));
			assertTrue(exhausted.getMessage().length() > 0);
			// The refused block is not kept.
			assertEquals(new BigDecimal(25), numbers.last("TICKET", STORE));
		}
	}

	@Test
	public void aNumberGivenBackFreesOnlyItself() throws Exception {
		try (TestServer wb = new TestServer("refNumberRelease").signIn()) {
			wb.execute("INSERT INTO SYS_REF_NUM (REF_NUM_ID, DESCRIPTION, FROM_NUM, TO_NUM, STEP_SIZE, IS_STR, REF_NUM_SCP)"
					+ " VALUES ('BATCH', 'Batch', 1, 99, 1, 'F', 'G')");
			NumberConsumer numbers = wb.stub(NumberConsumer.class);
			assertArrayEquals(new BigDecimal[] { BigDecimal.ONE, new BigDecimal(2) }, (Object[]) numbers.take("BATCH", SHOP, 2));
			// BATCH has handed out 1 and 2. Giving back one number moves the counter back one
			// step, so 2 is taken again.
			numbers.give("BATCH", SHOP, 1);
			// 1 is still held: the next number is 2 again.
			assertEquals(new BigDecimal(2), numbers.take("BATCH", SHOP, 1));
		}
	}
}
