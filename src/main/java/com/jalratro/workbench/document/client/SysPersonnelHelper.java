/*
 * Resolves a personnel code to a single personnel record through remote service stubs, and opens
 * personnel frames by type. get keeps each record in a two-level static map, keyed first by owner
 * id and owner type and then by code. On a miss it calls SysPersonnel when there is no owner id
 * and SysOwnerPersonnel otherwise. When that direct lookup fails and selectable is set, it retries
 * as a filtered list on a configurable field, takes a single match at once or lets the user pick
 * one through SysPersonnelSimpleSelectDialog, then returns keyboard focus. show, showByKey and
 * select share createFrame, which builds the frame mapped to a personnel type by reflection.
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
import com.jalratro.workbench.document.intf.SysOwnerPersonnel;
import com.jalratro.workbench.document.intf.SysPersonnel;
import com.jalratro.workbench.framebase.MasterDetailFrame;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.math.BigDecimal;
import java.util.HashMap;

import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public class SysPersonnelHelper {
    /**
     * Record cache whose outer key is the owner id and owner type string built in get and whose
     * inner key is a personnel code; null until the first get and set back to null by clear, so
     * the next get starts from an empty map.
     */
    private static HashMap<String, HashMap<String, Record>> recordCache = null;
    /**
     * Format of the first record fetched without an owner id; later such records are copied into
     * it, and clear leaves it in place.
     */
    private static RecordFormat defaultFormat = null;
    /**
     * Plays the same role as defaultFormat for records fetched with an owner id.
     */
    private static RecordFormat ownerFormat = null;
    /**
     * Maps a personnel type code to the class name createFrame instantiates; a type missing from
     * this map makes createFrame throw.
     */
    protected static final HashMap<String, String> personnelTypes =
            new HashMap<String, String>();

    static {
        personnelTypes.put("US",
                "com.jalratro.workbench.security.client.SysUserFrame");

        // Hands BufferPool this class together with the name of its clear method.
        BufferPool.register(SysPersonnelHelper.class, "clear");
    }

    /**
     * Drops only the record cache; defaultFormat, ownerFormat and selectableInputField keep their
     * values.
     */
    public synchronized static void clear() {
        recordCache = null;
    }

    /**
     * Holds the PERSONNEL_SELECTABLE_INPUT_FIELD parameter, read on first need and kept
     * afterwards: a field name, optionally followed by ':' and either one length or a min-max
     * range of allowed input lengths.
     */
    private static String selectableInputField;

    /**
     * Returns true and, when valueHolder holds a RecordSet, replaces that set's contents with a
     * copy of the found record; on any failure returns false with the exception message in
     * errorHolder. valueHolder or its value may be null, in which case the call only fills the
     * cache; relativeToComponent is passed on as the parent of the selection dialog.
     */
    public static boolean get(BigDecimal ownerId, String personnelCode,
            String ownerType, boolean selectable, Component relativeToComponent,
            VariantHolder<Object> valueHolder,
            VariantHolder<String> errorHolder) {
        Record record;

        try {
            if (recordCache == null) {
                recordCache = new HashMap<String, HashMap<String, Record>>();
            }
            // With an owner type but no owner id, the owner id comes from the consumer
            // environment; with neither, the plain SysPersonnel service is used below.
            if (ownerId == null && ownerType != null) {
                ownerId = (BigDecimal) Consumer.getDefaultConsumer()
                        .getEnv("OWNER_ID");
            }
            // Example: ownerId 12 with ownerType A gives "12:A"; no owner id and no type give an
            // empty key; ownerType A with no owner id found anywhere gives ":A".
            String cacheKey =
                    (ownerId == null ? "" : ownerId.toString())
                            + (ownerType == null ? "" : ":" + ownerType);
            // The inner map is created on first use of a key, so the put after the lookup always
            // has a target.
            HashMap<String, Record> innerCache = recordCache.get(cacheKey);
            if (innerCache == null) {
                innerCache = new HashMap<String, Record>();
                recordCache.put(cacheKey, innerCache);
            }
            record = innerCache.get(personnelCode);
            if (record == null) {
                if (ownerId == null) {
                    SysPersonnel sysPersonnel =
                            (SysPersonnel) new RMIProxy(Consumer
                                    .getDefaultConsumer().getSession())
                                    .newStub(SysPersonnel.class);
                    // The stub fills result2.value, which has to be a record set before the call;
                    // on success its first record is the match.
                    VariantHolder result2 = new VariantHolder();
                    result2.value = new TransientRecordSet();
                    if (sysPersonnel.get(personnelCode, result2, errorHolder)) {
                        record = ((RecordSet) result2.value).getRecord(0);
                    } else {
                        // look up by the selectable input field, let the user pick if several match
                        if (selectable) {
                            // Read lazily once per process; an empty parameter turns the fallback
                            // search off.
                            if (selectableInputField == null) {
                                selectableInputField =
                                        SysParameterHelper
                                                .getValue("PERSONNEL_SELECTABLE_INPUT_FIELD");
                            }
                            if (selectableInputField.length() > 0) {
                                String[] selectableInputField2 =
                                        selectableInputField.split(":");
                                // Example: "F:4-8" gives field F with lengths 4 to 8, "F:6" allows
                                // exactly 6, and "F" alone accepts any length; a length that is
                                // not a number throws NumberFormatException, which get reports as
                                // false.
                                String inputField = selectableInputField2[0];
                                int minInputLength = 0;
                                int maxInputLength = Integer.MAX_VALUE;
                                if (selectableInputField2.length > 1) {
                                    String[] inputLengths2 =
                                            selectableInputField2[1].split("-");
                                    Integer.parseInt(inputLengths2[0]);
                                    if (inputLengths2.length == 1) {
                                        minInputLength = Integer
                                                .parseInt(inputLengths2[0]);
                                        maxInputLength = minInputLength;
                                    } else {
                                        minInputLength =
                                                Integer.parseInt(inputLengths2[0]);
                                        maxInputLength =
                                                Integer.parseInt(inputLengths2[1]);
                                    }
                                }
                                // A code outside the length range skips the search, leaves record
                                // null and ends in the exception below.
                                if (personnelCode.length() >= minInputLength
                                        && personnelCode.length() <= maxInputLength) {
                                    // The typed code becomes the value of a single-condition
                                    // filter on the configured field.
                                    ConditionLeafNode conditionLeafNode =
                                            new ConditionLeafNode(inputField,
                                                    22, "LL");
                                    conditionLeafNode.setString(personnelCode);
                                    ConditionTree conditionTree =
                                            new ConditionTree(conditionLeafNode);

                                    HashMap<String, Object> request =
                                            new HashMap<String, Object>();
                                    request.put("filter", conditionTree);
                                    // A fresh record set keeps the list result apart from the
                                    // failed get attempt.
                                    result2.value = new TransientRecordSet();
                                    if (sysPersonnel.list(request, result2,
                                            errorHolder)) {
                                        RecordSet result3 =
                                                (RecordSet) result2.value;
                                        if (result3.recordCount() > 0) {
                                            // Captured before any dialog opens so focus can be
                                            // handed back to where the user was typing.
                                            Component focusOwner =
                                                    KeyboardFocusManager
                                                            .getCurrentKeyboardFocusManager()
                                                            .getFocusOwner();
                                            // A single match is taken without asking;
                                            // personnelCode is replaced by the record's
                                            // PRSNL_CODE, so the cache entry is keyed by that code
                                            // rather than the typed text.
                                            if (result3.recordCount() == 1) {
                                                record = result3.getRecord(0);
                                                personnelCode =
                                                        record.getField(
                                                                "PRSNL_CODE")
                                                                .getString();
                                            } else {
                                                // With several matches the user picks one row;
                                                // cancelling the dialog leaves record null.
                                                int[] selectedRows =
                                                        SysPersonnelSimpleSelectDialog
                                                                .select(
                                                                        relativeToComponent,
                                                                        result3,
                                                                        false);
                                                if (selectedRows != null
                                                        && selectedRows.length > 0) {
                                                    record =
                                                            result3.getRecord(selectedRows[0]);
                                                    personnelCode =
                                                            record.getField(
                                                                    "PRSNL_CODE")
                                                                    .getString();
                                                }
                                            }
                                            if (focusOwner != null) {
                                                // When focus was inside a table cell editor, the
                                                // walk climbs to the enclosing JTable and focuses
                                                // that instead; with no JTable ancestor, no focus
                                                // request is made.
                                                if (focusOwner instanceof TableCellEditor) {
                                                    do {
                                                        focusOwner = focusOwner
                                                                .getParent();
                                                    } while (focusOwner != null
                                                            && !(focusOwner instanceof JTable));
                                                }
                                                if (focusOwner != null) {
                                                    focusOwner
                                                            .requestFocusInWindow();
                                                }
                                            }
                                        }
                                    } else {
                                        // A failed list call reports the service's own message.
                                        throw new Exception(errorHolder.value);
                                    }
                                }
                            }
                        }
                        // Reached when the direct get failed and the fallback was off, skipped or
                        // found nothing; the message is whatever the service calls last left in
                        // errorHolder.
                        if (record == null) {
                            throw new Exception(errorHolder.value);
                        }
                    }
                    // The first record fixes the shared format, and the value set at the end of
                    // get is cleared with that same format before a record is appended.
                    if (defaultFormat == null) {
                        defaultFormat = record.getFormat();
                    } else {
                        // Copy the record into the first seen format so all
                        // records share the same format
                        Record defaultFormatRecord = new Record(defaultFormat);
                        defaultFormatRecord.setBytes(record.getBytes());
                        record = defaultFormatRecord;
                    }
                } else {
                    // Owner branch with the same flow as above, but every service call carries the
                    // owner id and owner type.
                    SysOwnerPersonnel sysPersonnel =
                            (SysOwnerPersonnel) new RMIProxy(Consumer
                                    .getDefaultConsumer().getSession())
                                    .newStub(SysOwnerPersonnel.class);
                    VariantHolder result2 = new VariantHolder();
                    result2.value = new TransientRecordSet();
                    if (sysPersonnel.get(ownerId, personnelCode, ownerType,
                            result2, errorHolder)) {
                        record = ((RecordSet) result2.value).getRecord(0);
                    } else {
                        // look up by the selectable input field, let the user pick if several match
                        if (selectable) {
                            if (selectableInputField == null) {
                                selectableInputField =
                                        SysParameterHelper
                                                .getValue("PERSONNEL_SELECTABLE_INPUT_FIELD");
                            }
                            if (selectableInputField.length() > 0) {
                                String[] selectableInputField2 =
                                        selectableInputField.split(":");
                                String inputField = selectableInputField2[0];
                                int minInputLength = 0;
                                int maxInputLength = Integer.MAX_VALUE;
                                if (selectableInputField2.length > 1) {
                                    String[] inputLengths2 =
                                            selectableInputField2[1].split("-");
                                    Integer.parseInt(inputLengths2[0]);
                                    if (inputLengths2.length == 1) {
                                        minInputLength = Integer
                                                .parseInt(inputLengths2[0]);
                                        maxInputLength = minInputLength;
                                    } else {
                                        minInputLength =
                                                Integer.parseInt(inputLengths2[0]);
                                        maxInputLength =
                                                Integer.parseInt(inputLengths2[1]);
                                    }
                                }
                                if (personnelCode.length() >= minInputLength
                                        && personnelCode.length() <= maxInputLength) {
                                    ConditionLeafNode conditionLeafNode =
                                            new ConditionLeafNode(inputField,
                                                    22, "LL");
                                    conditionLeafNode.setString(personnelCode);
                                    ConditionTree conditionTree =
                                            new ConditionTree(conditionLeafNode);

                                    HashMap<String, Object> request =
                                            new HashMap<String, Object>();
                                    request.put("filter", conditionTree);
                                    result2.value = new TransientRecordSet();
                                    if (sysPersonnel.list(ownerId, ownerType,
                                            request, result2, errorHolder)) {
                                        RecordSet result3 =
                                                (RecordSet) result2.value;
                                        if (result3.recordCount() > 0) {
                                            Component focusOwner =
                                                    KeyboardFocusManager
                                                            .getCurrentKeyboardFocusManager()
                                                            .getFocusOwner();
                                            if (result3.recordCount() == 1) {
                                                record = result3.getRecord(0);
                                                // Owner records are keyed in the cache by PRSNL_NUM
                                                // instead of PRSNL_CODE.
                                                personnelCode =
                                                        record.getField(
                                                                "PRSNL_NUM")
                                                                .getString();
                                            } else {
                                                int[] selectedRows =
                                                        SysPersonnelSimpleSelectDialog
                                                                .select(
                                                                        relativeToComponent,
                                                                        result3,
                                                                        false);
                                                if (selectedRows != null
                                                        && selectedRows.length > 0) {
                                                    record =
                                                            result3.getRecord(selectedRows[0]);
                                                    personnelCode =
                                                            record.getField(
                                                                    "PRSNL_NUM")
                                                                    .getString();
                                                }
                                            }
                                            if (focusOwner != null) {
                                                if (focusOwner instanceof TableCellEditor) {
                                                    do {
                                                        focusOwner = focusOwner
                                                                .getParent();
                                                    } while (focusOwner != null
                                                            && !(focusOwner instanceof JTable));
                                                }
                                                if (focusOwner != null) {
                                                    focusOwner
                                                            .requestFocusInWindow();
                                                }
                                            }
                                        }
                                    } else {
                                        throw new Exception(errorHolder.value);
                                    }
                                }
                            }
                        }
                        if (record == null) {
                            throw new Exception(errorHolder.value);
                        }
                    }
                    // Fixes or reuses ownerFormat the same way defaultFormat is handled for
                    // records without an owner id.
                    if (ownerFormat == null) {
                        ownerFormat = record.getFormat();
                    } else {
                        Record ownerFormatRecord = new Record(ownerFormat);
                        ownerFormatRecord.setBytes(record.getBytes());
                        record = ownerFormatRecord;
                    }
                }
                // Stored under personnelCode, which after a fallback match is the record's own
                // code, not the user's input.
                innerCache.put(personnelCode, record);
            }
            // The caller's set is emptied with the shared format for its branch and receives a
            // clone rather than the cached instance.
            if (valueHolder != null && valueHolder.value != null) {
                RecordSet recordSet = (RecordSet) valueHolder.value;
                if (ownerId == null) {
                    recordSet.clear(defaultFormat);
                } else {
                    recordSet.clear(ownerFormat);
                }
                recordSet.append((Record) record.clone());
            }
        } catch (Exception ex) {
            // Any failure, including a NumberFormatException from the parameter or a
            // ClassCastException from valueHolder, becomes a false return carrying its message.
            errorHolder.value = ex.getMessage();
            return false;
        }
        return true;
    }

    /**
     * Null selects SysPersonnelFrame; any other type is looked up in personnelTypes. The class
     * needs a public no-argument constructor and has to be a MasterDetailFrame; a reflection or
     * cast failure is rethrown as a RuntimeException carrying only the message.
     */
    private static MasterDetailFrame createFrame(String personnelType) {
        String frameClassName;

        if (personnelType == null) {
            frameClassName = SysPersonnelFrame.class.getName();
        } else {
            frameClassName = personnelTypes.get(personnelType);
            if (frameClassName == null) {
                throw new RuntimeException("Unknown personnel type: "
                        + personnelType + ".");
            }
        }
        try {
            return (MasterDetailFrame) Class.forName(frameClassName)
                    .newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Each call creates a new frame, so a type missing from personnelTypes throws before anything
     * is shown.
     */
    public static void show(Component component, String personnelType,
            ConditionTree filter) {
        final MasterDetailFrame frame = createFrame(personnelType);

        frame.show(component, filter);
    }

    public static void showByKey(Component component, String personnelType,
            Object key) {
        final MasterDetailFrame frame = createFrame(personnelType);

        frame.showByKey(component, key);
    }

    /**
     * Returns whatever the new frame's select returns for the given filter and selection options.
     */
    public static RecordSet select(Component component, String personnelType,
            ConditionTree filter, boolean distinctDisplay,
            boolean allowMultipleSelection) {
        final MasterDetailFrame frame = createFrame(personnelType);

        return frame.select(component, filter, distinctDisplay,
                allowMultipleSelection);
    }
}
