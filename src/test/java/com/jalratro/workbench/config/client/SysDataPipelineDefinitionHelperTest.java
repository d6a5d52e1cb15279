/*
 * Tests the grid pipeline definition against a signed-in TestServer. Sockets and their fields are
 * written with SQL, then listed, and grid maps are saved and read through the static
 * DataPipeline.definition. BufferPool.clearBuffer comes before every read that follows a write, so
 * the read sees the server's rows. The second test calls the server interface directly through an
 * RMI stub as a user without the config privileges, and expects both saves to be refused with the
 * privilege named.
 */
package com.jalratro.workbench.config.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.borland.dbswing.DataPipeline;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.TestServer;
import com.jalratro.workbench.clientutil.BufferPool;
import com.jalratro.workbench.config.intf.SysDataPipelineDefinition;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

/**
 * The pipeline definition the grids use (installed when the client loads
 * SysDataPipelineDefinitionHelper, as Workbench.alc does): the data sockets with their fields, and
 * the field maps between a grid and a socket kept on the server.
 */
class SysDataPipelineDefinitionHelperTest {

	/**
	 * The grid key under which every map in both tests is saved.
	 */
	private static final String GRID = "SCMGRIDFRAME.LISTTABLE";

	@Test
	void gridsMapTheirFieldsToSockets() throws Exception {
		try (TestServer wb = new TestServer("pipeline").signIn()) {
			wb.execute("INSERT INTO SYS_DSK (DSK_ID, DSK_NAME) VALUES (?, ?)", "SCHEMES", "Grid schemes");
			wb.execute("INSERT INTO SYS_DSK_DTL (DSK_ID, FLD_ID, LINE_NUM) VALUES (?, ?, ?)", "SCHEMES", "GRID_ID", BigDecimal.ONE);
			wb.execute("INSERT INTO SYS_DSK_DTL (DSK_ID, FLD_ID, LINE_NUM) VALUES (?, ?, ?)", "SCHEMES", "LAYOUT", new BigDecimal(2));
			// The helper is loaded here, before DataPipeline.definition is read. The buffer is
			// then cleared, so the socket lists come fresh from the rows just written.
			Class.forName(SysDataPipelineDefinitionHelper.class.getName());
			BufferPool.clearBuffer();

			assertEquals("SCHEMES", DataPipeline.definition.listSocket().get(0).get("DS_NAME"));
			assertEquals("Grid schemes", DataPipeline.definition.listSocket().get(0).get("DS_CAP"));
			// fetchSocket gives one entry per SYS_DSK_DTL row of the socket, here GRID_ID and
			// LAYOUT.
			assertEquals(2, DataPipeline.definition.fetchSocket("SCHEMES").size());

			HashMap<String, String> out = new HashMap<String, String>();
			out.put("GRID_ID", "GRID_ID");
			out.put("LAYOUT", "LAYOUT");
			// The output map holds both fields and the input map only GRID_ID, so the two can be
			// told apart when read back.
			DataPipeline.definition.saveOutputMap(GRID, "SCHEMES", out);
			HashMap<String, String> in = new HashMap<String, String>();
			in.put("GRID_ID", "GRID_ID");
			DataPipeline.definition.saveInputMap(GRID, "SCHEMES", in);
			BufferPool.clearBuffer();

			// Saving an output map for the socket puts it on the grid's output list.
			assertEquals(Arrays.asList("SCHEMES"), DataPipeline.definition.listSocketOutputByGrid(GRID));
			assertEquals(out, DataPipeline.definition.fetchOutputMap(GRID, "SCHEMES"));
			assertEquals(in, DataPipeline.definition.fetchInputMap(GRID, "SCHEMES"));

			// An empty map takes the socket off the grid's list.
			DataPipeline.definition.saveInputMap(GRID, "SCHEMES", new HashMap<String, String>());
			BufferPool.clearBuffer();
			assertTrue(DataPipeline.definition.listSocketInputByGrid(GRID).isEmpty());
			// The output map stays, so a grid's input and output lists are kept separately.
			assertEquals(Arrays.asList("SCHEMES"), DataPipeline.definition.listSocketOutputByGrid(GRID));
		}
	}

	@Test
	void onlyHoldersOfTheConfigPrivilegeSaveMaps() throws Exception {
		try (TestServer wb = new TestServer("pipeline-clerk")) {
			// CLERK is added and signed in directly, so the stub calls the server with that user's
			// rights.
			wb.addUser(2, "CLERK", "Clerk", "clerk1");
			SysDataPipelineDefinition definition = (SysDataPipelineDefinition) new RMIProxy(wb.signIn("CLERK", "clerk1"))
					.newStub(SysDataPipelineDefinition.class);
			HashMap<String, String> in = new HashMap<String, String>();
			in.put("GRID_ID", "GRID_ID");
			// The holder receives the refusal text. It is reused, so each check reads the message
			// from the call just made.
			VariantHolder<String> error = new VariantHolder<String>();

			// The save returns false rather than throwing, and the message names the input
			// privilege; the output save names its own.
			assertFalse(definition.saveInputMap(GRID, "SCHEMES", in, error));
			assertTrue(error.value.contains("SYS_DATA_PIPE_IN_CONFIG"), error.value);
			assertFalse(definition.saveOutputMap(GRID, "SCHEMES", in, error));
			assertTrue(error.value.contains("SYS_DATA_PIPE_OUT_CONFIG"), error.value);
		}
	}
}
