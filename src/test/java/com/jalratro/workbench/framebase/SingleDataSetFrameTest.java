/*
 * Drives real SingleDataSetFrame screens against one shared signed-in server and one desktop
 * window. Swing work is done on the event thread through onEdt, and the test thread waits with
 * waitFor until each frame's worker is idle. The four tests run in their @Order numbers and share
 * the SCM_GRID table, so each expected row count follows from what earlier tests left: the first
 * leaves ADDED (green), the second adds two red rows, and the fourth empties the table before
 * seeding its own. ProbeFrame overrides the base frame's hooks to record when they are called, and
 * the helpers at the end hold the waits every test repeats.
 */
package com.jalratro.workbench.framebase;

import static com.jalratro.workbench.clientutil.ServiceScreens.answer;
import static com.jalratro.workbench.clientutil.ServiceScreens.findButton;
import static com.jalratro.workbench.clientutil.ServiceScreens.onEdt;
import static com.jalratro.workbench.clientutil.ServiceScreens.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.borland.dx.dataset.DataRow;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.TestServer;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DuplicateRowException;
import com.jalratro.workbench.clientutil.ServiceScreens;
import com.jalratro.workbench.config.client.SysParameterFrame;
import com.jalratro.workbench.scheme.client.ScmGridFrame;

import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Opens real screens of the program that are built on SingleDataSetFrame (ScmGridFrame,
 * SysParameterFrame) against the server started in-process on an in-memory H2 database with the
 * program's schema and seed, signed in as the administrator (HQ / SA / admin): lists, adds,
 * saves, deletes and picks rows through the frame's own actions and checks the database. Needs a
 * display (run under xvfb-run on machines without one); without one it is skipped.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class SingleDataSetFrameTest {

    /**
     * Shared by every test and by ProbeFrame.removeEntity, which deletes through it; created once
     * in start and closed in stop.
     */
    private static TestServer wb;
    private static JFrame window;
    /**
     * Every frame opened by open is added to this desktop, the content pane of window.
     */
    private static JDesktopPane desktop;

    @BeforeAll
    static void start() throws Exception {
        // Skips the whole class when no display is present, before any server is started.
        ServiceScreens.assumeDisplay();

        // All tests sign in as the same user on the same database, so rows written by one test are
        // still there in the next.
        wb = new TestServer("sdsframe").signIn();

        // The window's content pane has to be a JDesktopPane, as the cast on the next line needs.
        window = ServiceScreens.desktopWindow("SingleDataSetFrameTest", 1000, 700);
        desktop = (JDesktopPane) window.getContentPane();
    }

    @AfterAll
    static void stop() throws Exception {
        // Either field may still be null when start was skipped or failed partway, so each is
        // checked before it is released.
        if (window != null) {
            // invokeAndWait holds the test thread until the window is disposed on the event
            // thread, so the window goes before the server is closed.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    window.dispose();
                }
            });
        }
        if (wb != null) {
            wb.close();
        }
    }

    @Test
    @Order(1)
    void listAddSaveAndDeleteGrids() throws Exception {
        // SCM_GRID is empty before this insert, as the wait for exactly one listed row after the
        // refresh below shows.
        wb.execute("INSERT INTO SCM_GRID (GRID_ID, ROW_BG, ROW_FG, LAYOUT) VALUES (?, ?, ?, ?)", "SEEDED", "white",
                "black", "");

        final ScmGridFrame frame = open(ScmGridFrame::new);
        // Opening checks the rights and prepares on the worker; the administrator may do all.
        onEdt(new Callable<Object>() {
            public Object call() {
                assertTrue(frame.canInsert && frame.canModify && frame.canDelete);
                assertTrue(frame.newButton.isEnabled());
                // Nothing has been edited yet, so save stays disabled until newButton starts a
                // row.
                assertFalse(frame.saveButton.isEnabled());
                // The click only starts the listing on the worker; the result is awaited outside
                // onEdt so the event thread stays free to finish it.
                frame.refreshButton.doClick();
                return null;
            }
        });
        waitRows(frame, 1);
        onEdt(new Callable<Object>() {
            public Object call() {
                assertEquals("SEEDED", frame.dataSet.getString("GRID_ID"));

                // A row without its key is refused, and so is a second row with the same key.
                frame.newButton.doClick();
                assertTrue(frame.dataSet.isEditingNewRow());
                assertTrue(frame.saveButton.isEnabled());
                // post throws while GRID_ID is empty, and the row stays in edit, so the same new
                // row is corrected on the next lines.
                assertThrows(ColumnRequiredException.class, () -> frame.dataSet.post());
                frame.dataSet.setString("GRID_ID", "SEEDED");
                // The key now collides with the listed SEEDED row.
                assertThrows(DuplicateRowException.class, () -> frame.dataSet.post());

                frame.dataSet.setString("GRID_ID", "ADDED");
                frame.dataSet.setString("ROW_BG", "yellow");
                frame.dataSet.setString("ROW_FG", "blue");
                // Saving happens on the worker; waitSaved waits for the worker to be idle with
                // nothing modified before the database is read.
                frame.saveButton.doClick();
                return null;
            }
        });
        waitSaved(frame);
        assertEquals("yellow", wb.queryString("SELECT ROW_BG FROM SCM_GRID WHERE GRID_ID = ?", "ADDED"));
        assertEquals("blue", wb.queryString("SELECT ROW_FG FROM SCM_GRID WHERE GRID_ID = ?", "ADDED"));

        // A changed row is stored as a change, a deleted one is deleted.
        onEdt(new Callable<Object>() {
            public Object call() {
                // SEEDED and ADDED both stay listed after the save, and nothing is left pending.
                assertEquals(2, frame.dataSet.getRowCount());
                assertFalse(frame.dataSet.changesPending());
                assertTrue(locate(frame, "ADDED"));
                frame.dataSet.setString("ROW_BG", "green");
                // The change to ADDED is posted before moving away, so it is held as a pending
                // change together with the deletion that follows.
                frame.dataSet.post();
                assertTrue(locate(frame, "SEEDED"));
                // With no table row selected, the delete acts on the current row, SEEDED, which
                // locate just made current; the count drops from 2 to 1.
                frame.listTable.clearSelection();
                frame.deleteButton.doClick();
                assertEquals(1, frame.dataSet.getRowCount());
                assertTrue(frame.isModified());
                // Refresh stays disabled while the change and the deletion are unsaved.
                assertFalse(frame.refreshAction.isEnabled());
                // One save sends both the change to ADDED and the deletion of SEEDED.
                frame.saveButton.doClick();
                return null;
            }
        });
        waitSaved(frame);
        assertEquals("green", wb.queryString("SELECT ROW_BG FROM SCM_GRID WHERE GRID_ID = ?", "ADDED"));
        // queryString gives null when no row matches, which shows SEEDED was deleted.
        assertEquals(null, wb.queryString("SELECT ROW_BG FROM SCM_GRID WHERE GRID_ID = ?", "SEEDED"));

        // A refresh lists what the database holds now.
        onEdt(new Callable<Object>() {
            public Object call() {
                frame.refreshButton.doClick();
                return null;
            }
        });
        // Only ADDED is left in the table, so the refresh is awaited for one row.
        waitRows(frame, 1);
        onEdt(new Callable<Object>() {
            public Object call() {
                assertEquals("green", frame.dataSet.getString("ROW_BG"));
                frame.doDefaultCloseAction();
                assertTrue(frame.isClosed());
                return null;
            }
        });
    }

    @Test
    @Order(2)
    void pickRowsWithinABound() throws Exception {
        // SEEDED was deleted and ADDED turned green in the first test, so these two are the only
        // red rows and the bound below matches exactly two.
        wb.execute("INSERT INTO SCM_GRID (GRID_ID, ROW_BG, ROW_FG, LAYOUT) VALUES (?, ?, ?, ?)", "PICK1", "red", "", "");
        wb.execute("INSERT INTO SCM_GRID (GRID_ID, ROW_BG, ROW_FG, LAYOUT) VALUES (?, ?, ?, ?)", "PICK2", "red", "", "");

        // The bound limits the picker's list to rows whose ROW_BG equals red.
        final ConditionTree bound = new ConditionTree();
        ConditionLeafNode leaf = new ConditionLeafNode("ROW_BG", 22, "=");
        leaf.setString("red");
        bound.setRoot(leaf);

        // The references carry the picker, the picked rows and a finished flag from the event
        // thread, where select runs, back to the test thread.
        final AtomicReference<ScmGridFrame> picker = new AtomicReference<ScmGridFrame>();
        final AtomicReference<RecordSet> picked = new AtomicReference<RecordSet>();
        final AtomicReference<Boolean> returned = new AtomicReference<Boolean>(Boolean.FALSE);
        // select is started with invokeLater, not onEdt, because it does not return until rows are
        // picked; waiting for it from the test thread would leave nothing to click the select
        // button.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                ScmGridFrame f = new ScmGridFrame();
                picker.set(f);
                // Blocks (in a nested event loop) until a row is picked.
                picked.set(f.select(window, bound, true, true));
                returned.set(Boolean.TRUE);
            }
        });
        // The picker is ready once it is in selecting mode and its worker has listed both bound
        // rows.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ScmGridFrame f = picker.get();
                return f != null && f.isSelecting() && f.worker.isIdle() && f.dataSet.getRowCount() == 2;
            }
        });
        onEdt(new Callable<Object>() {
            public Object call() {
                ScmGridFrame f = picker.get();
                // Picking is read only.
                assertFalse(f.newButton.isVisible());
                assertFalse(f.canInsert || f.canModify || f.canDelete);
                // Both listed rows are selected, so the result should hold PICK1 and PICK2 in list
                // order.
                f.listTable.setRowSelectionInterval(0, 1);
                // The select button is found by the caption DataModel gives for SELECT, the text
                // it is shown with.
                AbstractButton select = findButton(f.getContentPane(),
                        com.jalratro.econnect.DataModel.getDefault().getCaption("SELECT"));
                assertNotNull(select);
                select.doClick();
                return null;
            }
        });
        // returned is set only after select has come back on the event thread, so picked is filled
        // by then.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return returned.get();
            }
        });
        RecordSet rows = picked.get();
        assertNotNull(rows);
        assertEquals(2, rows.recordCount());
        assertEquals("PICK1", rows.getRecord(0).getField("GRID_ID").getString());
        assertEquals("PICK2", rows.getRecord(1).getField("GRID_ID").getString());
        // Picking also closes the picker frame.
        assertTrue(picker.get().isClosed());
    }

    @Test
    @Order(3)
    void addAParameter() throws Exception {
        // The number of seeded parameters is read from the database rather than fixed, so the test
        // holds for any seed.
        final SysParameterFrame frame = open(SysParameterFrame::new);
        onEdt(new Callable<Object>() {
            public Object call() {
                frame.refreshButton.doClick();
                return null;
            }
        });
        final int seeded = wb.queryInt("SELECT COUNT(*) FROM SYS_PARAMETER");
        waitRows(frame, seeded);
        onEdt(new Callable<Object>() {
            public Object call() {
                frame.newButton.doClick();
                // The id is trimmed by the screen's own column listener.
                frame.dataSet.setString("PARM_ID", " SDS_TEST ");
                frame.dataSet.setString("DESCRIPTION", "Added by SingleDataSetFrameTest");
                frame.dataSet.setString("UNIT_ENABLED", "F");
                frame.dataSet.setString("PRSNL_ENABLED", "F");
                frame.dataSet.setString("MACH_ENABLED", "T");
                frame.dataSet.setString("PARM_VAL", "42");
                frame.dataSet.setBigDecimal("SEQ_NUM", new java.math.BigDecimal(999));
                frame.saveButton.doClick();
                return null;
            }
        });
        waitSaved(frame);
        // The row is found under the trimmed id SDS_TEST, which shows the spaces given above were
        // removed before saving.
        assertEquals("42", wb.queryString("SELECT PARM_VAL FROM SYS_PARAMETER WHERE PARM_ID = ?", "SDS_TEST"));
        assertEquals("T", wb.queryString("SELECT MACH_ENABLED FROM SYS_PARAMETER WHERE PARM_ID = ?", "SDS_TEST"));
        onEdt(new Callable<Object>() {
            public Object call() {
                // The looked-up description follows the code.
                assertFalse(frame.dataSet.getString("MACH_ENABLED_DESC").length() == 0);
                // The saved row stays listed, one more than the seeded count.
                assertEquals(seeded + 1, frame.dataSet.getRowCount());
                frame.doDefaultCloseAction();
                return null;
            }
        });
    }

    @Test
    @Order(4)
    void inletFilterAndMonoDelete() throws Exception {
        // Earlier tests left ADDED, PICK1 and PICK2, so the table is emptied and the three rows
        // below are all it holds.
        wb.execute("DELETE FROM SCM_GRID");
        wb.execute("INSERT INTO SCM_GRID (GRID_ID, ROW_BG, ROW_FG, LAYOUT) VALUES (?, ?, ?, ?)", "RED1", "red", "", "");
        wb.execute("INSERT INTO SCM_GRID (GRID_ID, ROW_BG, ROW_FG, LAYOUT) VALUES (?, ?, ?, ?)", "RED2", "red", "", "");
        wb.execute("INSERT INTO SCM_GRID (GRID_ID, ROW_BG, ROW_FG, LAYOUT) VALUES (?, ?, ?, ?)", "BLUE", "blue", "", "");

        final ProbeFrame frame = open(ProbeFrame::new);
        onEdt(new Callable<Object>() {
            public Object call() {
                // Viewing and deleting only.
                assertFalse(frame.newButton.isEnabled());
                frame.refreshButton.doClick();
                return null;
            }
        });
        // beforeRefresh narrowed filterTree to the red rows.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Of the three rows only RED1 and RED2 are listed, and listInlet has run once, for
                // RED1 as the first current row.
                return frame.worker.isIdle() && frame.dataSet.getRowCount() == 2 && frame.listed.size() == 1;
            }
        });
        onEdt(new Callable<Object>() {
            public Object call() {
                assertEquals("RED1", frame.listed.get(0));
                // clearInlet has been called as well by the time the listing is done.
                assertTrue(frame.cleared > 0);
                // Moving to the last row, RED2, makes the base frame call listInlet again.
                frame.dataSet.last();
                return null;
            }
        });
        // Another row became current: its inlet is listed.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return frame.listed.size() == 2;
            }
        });
        assertEquals("RED2", frame.listed.get(1));

        // A mono editable entity is deleted at once, after the user agrees.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                frame.deleteButton.doClick();
            }
        });
        answer(JOptionPane.YES_OPTION);
        // The deletion happens without a save, leaving one listed row.
        waitRows(frame, 1);
        // removeEntity got the key of the current row, RED2, as its only call.
        assertEquals("[RED2]", frame.removed.toString());
        assertEquals(null, wb.queryString("SELECT ROW_BG FROM SCM_GRID WHERE GRID_ID = ?", "RED2"));
        onEdt(new Callable<Object>() {
            public Object call() {
                // Nothing is left to save afterwards, and RED1 has become the current row.
                assertFalse(frame.isModified());
                assertFalse(frame.dataSet.changesPending());
                assertEquals("RED1", frame.dataSet.getString("GRID_ID"));
                return null;
            }
        });

        // The advanced filter offers the visible columns; confirming it lists again.
        final int listedBefore = frame.listed.size();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                frame.filterButton.doClick();
            }
        });
        // The dialog and its button are looked up by the captions DataModel gives, as they are
        // shown.
        final String filterTitle = com.jalratro.econnect.DataModel.getDefault().getCaption("FILTER");
        final String confirmText = com.jalratro.econnect.DataModel.getDefault().getCaption("CONFIRM");
        final AtomicReference<AbstractButton> confirm = new AtomicReference<AbstractButton>();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Each check scans all windows until the filter dialog is showing and its confirm
                // button is found.
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing() && filterTitle.equals(((JDialog) w).getTitle())) {
                        confirm.set(findButton((JDialog) w, confirmText));
                    }
                }
                return confirm.get() != null;
            }
        });
        onEdt(new Callable<Object>() {
            public Object call() {
                // Only the two columns set up in ProbeFrame's dataset are offered as conditions.
                assertEquals("[GRID_ID, ROW_BG]", frame.conditionItems.stream().map(i -> i.name)
                        .collect(java.util.stream.Collectors.toList()).toString());
                confirm.get().doClick();
                return null;
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // beforeRefresh still narrows the list to red rows, so RED1 alone comes back and
                // listInlet runs for it once more.
                return frame.worker.isIdle() && frame.dataSet.getRowCount() == 1 && frame.listed.size() == listedBefore + 1;
            }
        });
        onEdt(new Callable<Object>() {
            public Object call() {
                frame.doDefaultCloseAction();
                return null;
            }
        });
    }

    /** A window over SCM_GRID that records what the base frame asks of it. */
    static class ProbeFrame extends SingleDataSetFrame {
        private static final long serialVersionUID = 1L;

        /**
         * GRID_ID of each row listInlet was called for, in call order.
         */
        final java.util.ArrayList<String> listed = new java.util.ArrayList<String>();
        /**
         * Keys handed to removeEntity, in call order.
         */
        final java.util.ArrayList<Object> removed = new java.util.ArrayList<Object>();
        /**
         * Number of clearInlet calls.
         */
        int cleared = 0;

        /**
         * Two columns modelled on SCM_GRID, which are also the columns the advanced filter offers.
         */
        ProbeFrame() {
            com.borland.dx.dataset.Column id = new com.borland.dx.dataset.Column();
            id.setModel("SCM_GRID.GRID_ID");
            com.borland.dx.dataset.Column bg = new com.borland.dx.dataset.Column();
            bg.setModel("SCM_GRID.ROW_BG");
            dataSet.setColumns(new com.borland.dx.dataset.Column[] { id, bg });
            setTitle("Probe");
            pack();
        }

        /**
         * Grants only viewing and deleting.
         */
        protected void checkPrivileges() {
            canView = true;
            canDelete = true;
        }

        /**
         * Sets the entity class and key column the base frame lists and deletes by; null is
         * returned.
         */
        protected Object prepareData() {
            entityClass = com.jalratro.workbench.scheme.intf.ScmGrid.class;
            keyColumns = new String[] { "GRID_ID" };
            return null;
        }

        /**
         * Runs before each listing and narrows filterTree to red rows; returning true lets the
         * listing go on, as the tests rely on.
         */
        protected boolean beforeRefresh() {
            ConditionLeafNode red = new ConditionLeafNode("ROW_BG", 22, "=");
            red.setString("red");
            filterTree.setRoot(red);
            return true;
        }

        /**
         * Returning true makes a delete happen at once, after the user agrees, through
         * removeEntity rather than at save.
         */
        protected boolean isEntityMonoEditable() {
            return true;
        }

        /**
         * Records the key, then deletes the row through the shared server.
         */
        protected void removeEntity(Object key) throws Exception {
            removed.add(key);
            wb.execute("DELETE FROM SCM_GRID WHERE GRID_ID = ?", key);
        }

        /**
         * Called when a row becomes current; records its GRID_ID and returns true.
         */
        protected boolean listInlet() {
            listed.add(dataSet.getString("GRID_ID"));
            return true;
        }

        /**
         * Only counts calls.
         */
        protected void clearInlet() {
            cleared++;
        }
    }

    // ------------------------------------------------------------------ helpers

    /** Adds a new frame to the desktop, shows it and waits until it is open (refresh enabled). */
    private static <F extends SingleDataSetFrame> F open(Callable<F> create) throws Exception {
        // The frame is built, added to the desktop and shown on the event thread, and returned to
        // the test thread.
        F frame = onEdt(() -> {
            F f = create.call();
            desktop.add(f);
            f.setVisible(true);
            return f;
        });
        // Opening prepares on the worker; refresh is enabled once that is done.
        waitFor(() -> frame.worker.isIdle() && frame.refreshAction.isEnabled());
        return frame;
    }

    /** Waits until the frame's worker is idle and its list has the number of rows. */
    private static void waitRows(SingleDataSetFrame frame, int rows) throws Exception {
        waitFor(() -> frame.worker.isIdle() && frame.dataSet.getRowCount() == rows);
    }

    /** Waits until the frame's worker is idle and nothing is left unsaved. */
    private static void waitSaved(SingleDataSetFrame frame) throws Exception {
        waitFor(() -> frame.worker.isIdle() && !frame.isModified());
    }

    /**
     * Builds a one-column search row holding the key and moves the current row to the match;
     * returns whether a row was found, and the tests then edit or delete the row it made current.
     */
    private static boolean locate(SingleDataSetFrame frame, String gridId) {
        DataRow row = new DataRow(frame.dataSet, "GRID_ID");
        row.setString("GRID_ID", gridId);
        return frame.dataSet.locate(row, 32);
    }
}
