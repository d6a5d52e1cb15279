/*
 * Resolves a unit code to a unit record through remote SysUnit or SysOwnerUnit stubs, depending on
 * whether an owner is known, and opens unit frames by type. get first consults recordCache under
 * an owner/type key, then asks the server for an exact match. When that fails and selection is
 * allowed, it runs a filtered list on a configured field, takes the single hit or lets the user
 * choose in SysUnitSimpleSelectDialog, and then hands keyboard focus back. Results are rebuilt
 * onto one shared RecordFormat per path and copied into the caller's RecordSet. clear, registered
 * with BufferPool, drops the cache and the cached parameter, and createFrame backs show, showByKey
 * and select.
 */
package com.jalratro.workbench.document.client;

import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientutil.BufferPool;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.intf.SysOwnerUnit;
import com.jalratro.workbench.document.intf.SysUnit;
import com.jalratro.workbench.framebase.MasterDetailFrame;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.math.BigDecimal;
import java.util.HashMap;

import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public class SysUnitHelper {
    /**
     * The outer key is the owner id text plus ":" and the unit type, and the inner key is the unit
     * code; get creates it lazily and clear sets it back to null.
     */
    private static HashMap<String, HashMap<String, Record>> recordCache = null;
    /**
     * Holds the format of the first record fetched without an owner; later records on that path
     * are rebuilt on this instance, and the caller's RecordSet is reset to it.
     */
    private static RecordFormat defaultFormat = null;
    /**
     * Plays the same role as defaultFormat for records fetched through SysOwnerUnit with an owner
     * id.
     */
    private static RecordFormat ownerFormat = null;

    /**
     * Holds the raw UNIT_SELECTABLE_INPUT_FIELD parameter, read on first need and kept until
     * clear; get parses it as FIELD, FIELD:n or FIELD:min-max.
     */
    private static String selectableInputField ;

    public SysUnitHelper() {
    }

    /**
     * Resets only the cache and the parameter; defaultFormat and ownerFormat survive, so records
     * fetched afterwards are still rebuilt on the earlier formats.
     */
    public static synchronized void clear() {
        recordCache = null;
        selectableInputField=null;
    }

    static {
        // The method is registered by name, so it must stay a static no-argument method called
        // clear.
        BufferPool.register(SysUnitHelper.class, "clear");
    }

    /**
     * Returns true and, when recordsHolder holds a RecordSet, replaces its contents with the found
     * record. On any failure it returns false with the exception message in errorHolder; this
     * includes a parse error in the parameter and the user closing the dialog without a choice.
     */
    public static boolean get(BigDecimal ownerId, String unitCode, String unitType, boolean allowSelect,Component comp,
                              VariantHolder<Object> recordsHolder, VariantHolder<String> errorHolder) {
        try {
            String cacheKey;
            HashMap map;
            Record rec;

            if (recordCache == null) {
                recordCache = new HashMap();
            }

            // Only a typed lookup falls back to the session's OWNER_ID; with no type and no owner,
            // the global SysUnit path below is taken.
            if (ownerId == null && unitType!=null) {
                ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
            }

            // Example: owner 12 with type "D" gives "12:D", owner 12 with no type gives "12", and
            // no owner with no type gives the empty key.
            cacheKey = (ownerId == null ? "" : ownerId.toString()) +
                       (unitType == null ? "" : ":" + unitType);

            map = (HashMap) recordCache.get(cacheKey);

            if (map == null) {
                map = new HashMap();
            }

            rec = (Record) map.get(unitCode);

            if (rec == null) {
                // With no owner the lookup goes to SysUnit by code alone; otherwise SysOwnerUnit
                // scopes it by owner and type.
                if (ownerId == null) {
                    SysUnit supUnit = (SysUnit) (new RMIProxy(Consumer.
                        getDefaultConsumer().
                        getSession())).newStub(SysUnit.class);
                    VariantHolder vh = new VariantHolder();

                    vh.value = new TransientRecordSet();

                    // The exact lookup comes first, and the selection path below runs only when it
                    // fails.
                    if (supUnit.get(unitCode, vh, errorHolder)) {
                        rec = ((RecordSet) vh.value).getRecord(0);
                    } else {
                        if (allowSelect) {
                            if (selectableInputField == null) {
                                selectableInputField = SysParameterHelper.getValue("UNIT_SELECTABLE_INPUT_FIELD") ;
                                }
                            // An empty parameter turns selection off and leaves rec null, so the
                            // exact-lookup error is thrown below.
                            if (selectableInputField.length() > 0 ) {
                                String[] strs = selectableInputField.split(":");
                                String field = strs[0] ;
                                int minLen = 0 ;
                                int maxLen = Integer.MAX_VALUE ;
                                // Example: "FIELD:2-6" gives minLen 2 and maxLen 6, "FIELD:4"
                                // gives 4 for both, and a value with no colon allows lengths from
                                // 0 to Integer.MAX_VALUE. Any non-number makes parseInt throw,
                                // which get reports as a failure.
                                if (strs.length > 1) {
                                    String[] strs2 = strs[1].split("-") ;
                                    Integer.parseInt(strs2[0]) ;
                                    if (strs2.length == 1) {
                                        maxLen = minLen = Integer.parseInt(strs2[0]) ;
                                    } else {
                                        minLen = Integer.parseInt(strs2[0]) ;
                                        maxLen = Integer.parseInt(strs2[1]) ;
                                    }
                                }
                                // Codes outside the configured length range skip the search and
                                // fall through to the error below.
                                if (unitCode.length() >= minLen &&
                                    unitCode.length() <= maxLen) {
                                    // filter && 选择
                                    ConditionLeafNode node = new ConditionLeafNode(field,
                                        22,
                                        "LL");
                                    node.setString(unitCode);
                                    ConditionTree tree = new ConditionTree(node);
                                    HashMap h = new HashMap();
                                    h.put("filter", tree);
                                    vh.value = new TransientRecordSet();
                                    if (supUnit.list(h, vh, errorHolder)) {
                                        RecordSet rs = (RecordSet) vh.value;
                                        if (rs.recordCount() > 0) {
                                            // The focus owner is captured before any dialog can
                                            // take focus, so it can be handed back afterwards.
                                            Component curr =
                                                KeyboardFocusManager.
                                                getCurrentKeyboardFocusManager().
                                                getFocusOwner();
                                            // A single match is taken without asking; with
                                            // several, the dialog opens in single-select mode and
                                            // only its first returned index is used.
                                            if (rs.recordCount()==1) {
                                                rec = rs.getRecord(0);
                                                // The chosen record's own code replaces the typed
                                                // one, so the map entry below is keyed by the real
                                                // code.
                                                unitCode = rec.getField("UNIT_CODE").
                                                    getString();
                                            } else {
                                                int[]rn=SysUnitSimpleSelectDialog.select(comp,rs,false);
                                                if (rn != null && rn.length > 0) {
                                                    rec = rs.getRecord(rn[0]);
                                                    unitCode = rec.getField(
                                                        "UNIT_CODE").
                                                        getString();
                                                }
                                            }

                                            //====还原焦点
                                            if (curr != null) {
                                                Component c=curr;
                                                // A cell editor should not itself regain focus, so
                                                // the walk up the parents looks for the enclosing
                                                // JTable; if there is none, nothing is focused.
                                                if (c instanceof
                                                    TableCellEditor) {
                                                    do{c=c.getParent();} while (c!=null && !(c instanceof JTable));
                                                }
                                                if (c!=null) c.requestFocusInWindow();
                                            }

                                        }
                                    } else {
                                      // A failed list call ends get with the list's error message.
                                      throw new Exception(errorHolder.value);
                                    }
                                }
                            }
                        }
                        // Reached when nothing matched or no choice was made; errorHolder still
                        // carries the message of the last failed server call.
                        if (rec == null) {
                            throw new Exception(errorHolder.value);
                        }
                    }

                    // The first record fixes the format. Later records have their bytes copied
                    // into a new Record on that format, so every record from this path shares one
                    // RecordFormat instance.
                    if (defaultFormat == null) {
                        defaultFormat = rec.getFormat();
                    } else {
                        Record r = new Record(defaultFormat);

                        r.setBytes(rec.getBytes());

                        rec = r;
                    }
                } else {
                    SysOwnerUnit supUnit = (SysOwnerUnit) (new RMIProxy(
                        Consumer.getDefaultConsumer().getSession()))
                        .newStub(SysOwnerUnit.class);
                    VariantHolder vh = new VariantHolder();

                    vh.value = new TransientRecordSet();

                    // Follows the same flow as the SysUnit branch, except that both the exact
                    // lookup and the list are scoped by ownerId and unitType, and the code is read
                    // from UNIT_NUM.
                    if (supUnit.get(ownerId, unitCode, unitType, vh,
                                    errorHolder)) {
                        rec = ((RecordSet) vh.value).getRecord(0);
                    } else {

                        if (allowSelect) {
                          if (selectableInputField == null) {
                            selectableInputField = SysParameterHelper.getValue("UNIT_SELECTABLE_INPUT_FIELD") ;
                            }
                           if (selectableInputField.length() > 0 ) {
                              String[] strs = selectableInputField.split(":");
                              String field = strs[0] ;
                              int minLen = 0 ;
                              int maxLen = Integer.MAX_VALUE ;
                              if (strs.length > 1) {
                                String[] strs2 = strs[1].split("-") ;
                                Integer.parseInt(strs2[0]) ;
                                if (strs2.length == 1) {
                                  maxLen = minLen = Integer.parseInt(strs2[0]) ;
                                } else {
                                  minLen = Integer.parseInt(strs2[0]) ;
                                  maxLen = Integer.parseInt(strs2[1]) ;
                                }
                              }
                              if (unitCode.length() >= minLen &&
                                  unitCode.length() <= maxLen) {
                                // filter && 选择
                                ConditionLeafNode node = new ConditionLeafNode(field,
                                    22,
                                    "LL");
                                node.setString(unitCode);
                                ConditionTree tree = new ConditionTree(node);
                                HashMap h = new HashMap();
                                h.put("filter", tree);
                                vh.value = new TransientRecordSet();
                                if (supUnit.list(ownerId, unitType, h, vh, errorHolder)) {
                                    RecordSet rs = (RecordSet) vh.value;
                                    if (rs.recordCount() > 0) {
                                      Component curr = KeyboardFocusManager.
                                          getCurrentKeyboardFocusManager().
                                          getFocusOwner();
                                      if (rs.recordCount() == 1) {
                                        rec = rs.getRecord(0);
                                        unitCode = rec.getField("UNIT_NUM").
                                            getString();
                                      } else {
                                        int[] rn = SysUnitSimpleSelectDialog.
                                            select(comp, rs, false);
                                        if (rn != null && rn.length > 0) {
                                           rec = rs.getRecord(rn[0]);
                                           unitCode = rec.getField(
                                               "UNIT_NUM").
                                               getString();
                                        }

                                      }

                                      //====还原焦点
                                      if (curr != null) {
                                        Component c = curr;
                                        if (c instanceof
                                            TableCellEditor) {
                                          do {
                                            c = c.getParent();
                                          }
                                          while (c != null &&
                                                 !(c instanceof JTable));
                                        }
                                        if (c != null) {
                                            c.requestFocusInWindow();
                                        }
                                      }

                                    }
                                }
                                else {
                                    throw new Exception(errorHolder.value);
                                }
                              }
                            }
                          }
                        if (rec == null) {
                             throw new Exception(errorHolder.value);
                        }

                    }

                    // Owner records are normalized onto ownerFormat in the same way.
                    if (ownerFormat == null) {
                        ownerFormat = rec.getFormat();
                    } else {
                        Record r = new Record(ownerFormat);

                        r.setBytes(rec.getBytes());

                        rec = r;
                    }
                }

                // Stored under the code as it stands after any substitution from the selection.
                map.put(unitCode, rec);
            }

            // The caller's set is cleared onto the path's shared format before appending, so it
            // ends up holding exactly one record, a clone rather than the stored record.
            if ((recordsHolder != null) && (recordsHolder.value != null)) {
                RecordSet rs = (RecordSet) recordsHolder.value;

                // ownerId here is the resolved value, so a typed lookup that picked up OWNER_ID
                // uses ownerFormat.
                if (ownerId == null) {
                    rs.clear(defaultFormat);
                } else {
                    rs.clear(ownerFormat);
                }

                rs.append((Record) rec.clone());
            }

            return true;
        } catch (Exception e) {
            errorHolder.value = e.getMessage();
        }

        return false;
    }

    /**
     * A null type opens SysUnitFrame; other types are looked up in unitTypes, and an unregistered
     * type throws. The class is instantiated reflectively, so it needs a public no-argument
     * constructor and must extend MasterDetailFrame. Reflection errors are rethrown as
     * RuntimeException carrying only the message.
     */
    private static MasterDetailFrame createFrame(String unitType) {
        String className;
        if (unitType == null) {
            className = SysUnitFrame.class.getName();
        } else {
            className = unitTypes.get(unitType);
            if (className == null)
                throw new RuntimeException("Unknown unit type: "+unitType+".");
        }
        try {
            Class clazz = Class.forName(className);
            return (MasterDetailFrame)clazz.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Each call builds a fresh frame, and filterTree is passed straight to its show.
     */
    public static void show(Component parent, String unitType, ConditionTree filterTree) {
        createFrame(unitType).show(parent, filterTree);
    }

    public static void showByKey(Component parent, String unitType,
                                 Object masterRecordKey) {
        createFrame(unitType).showByKey(parent, masterRecordKey);
    }
    /**
     * Returns whatever the new frame's select yields for the given filter and selection flags.
     */
    public static RecordSet select(Component parent, String unitType,
                                   final ConditionTree filterTree,
                                   final boolean allowMultiSelect,
                                   final boolean showSelectedRecords) {
        return createFrame(unitType).select(parent, filterTree, allowMultiSelect, showSelectedRecords);
    }

    /**
     * Maps a unit type to a frame class name for createFrame; a type without an entry cannot be
     * shown or selected.
     */
    protected static final HashMap<String, String> unitTypes=new HashMap<String,String>();
}
