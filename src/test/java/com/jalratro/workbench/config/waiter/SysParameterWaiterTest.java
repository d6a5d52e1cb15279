/*
 * Calls SysParameter through a stub as the parameter screen does. getStructure gives an empty
 * RecordSet whose format is used to build the rows, and flush saves a DeltaRecordSet of added
 * rows. One good delta must be stored, and one whose second row fails must leave nothing of its
 * first row.
 */
package com.jalratro.workbench.config.waiter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.TestServer;
import com.jalratro.workbench.config.intf.SysParameter;

import org.junit.jupiter.api.Test;

/**
 * SysParameterWaiter.flush through RMIProxy, as the parameter screen saves: a delta commits as one
 * transaction, and a delta whose second row fails is rolled back whole.
 */
public class SysParameterWaiterTest {

	/**
	 * Fills every column the test sets for a parameter, using the id as its description as well
	 * and setting UNIT_ENABLED to F.
	 */
	private static Record row(RecordSet format, String id, String value) {
		Record r = new Record(format.getFormat());
		r.getField("PARM_ID").setString(id);
		r.getField("DESCRIPTION").setString(id);
		r.getField("PARM_VAL").setString(value);
		r.getField("UNIT_ENABLED").setString("F");
		return r;
	}

	@Test
	public void flushCommitsOrRollsBackWhole() throws Exception {
		try (TestServer wb = new TestServer("parameters").signIn()) {
			SysParameter parameters = wb.stub(SysParameter.class);
			VariantHolder<Object> structure = new VariantHolder<Object>();
			VariantHolder<String> error = new VariantHolder<String>();
			assertTrue(parameters.getStructure(structure, error), error.value);
			RecordSet format = (RecordSet) structure.value;

			DeltaRecordSet good = new DeltaRecordSet(format.getFormat());
			good.append(0, DeltaRecordSet.STATE_ADDED, row(format, "TEST_B1", "bee"), null);
			// Each flush gets a fresh holder containing an empty TransientRecordSet.
			assertTrue(parameters.flush(good, new VariantHolder<Object>(new TransientRecordSet()), error), error.value);
			assertEquals("bee", parameters.getValue("TEST_B1"));

			DeltaRecordSet bad = new DeltaRecordSet(format.getFormat());
			bad.append(0, DeltaRecordSet.STATE_ADDED, row(format, "TEST_C1", "sea"), null);
			// This row repeats TEST_B1, which the good delta already stored, so flush returns
			// false with an error. TEST_C1 from the same delta must then be absent, and getValue
			// answers an empty string for it.
			bad.append(1, DeltaRecordSet.STATE_ADDED, row(format, "TEST_B1", "again"), null);
			assertFalse(parameters.flush(bad, new VariantHolder<Object>(new TransientRecordSet()), error));
			assertNotNull(error.value);
			assertEquals("", parameters.getValue("TEST_C1"));
			assertEquals("bee", parameters.getValue("TEST_B1"));
		}
	}
}
