/*
 * Opens the selection dialog that matches a parameter type and writes the chosen values into a
 * holder supplied by the caller. The type string picks one branch of a chain: flat, owner-scoped
 * or hierarchical units; unit groups; personnel; frame classes loaded by name; or system code
 * tables. The _X types first re-enter the method with a concrete unit type chosen by MODE. The
 * options map supplies filters, the owner, the privilege and auto-refresh settings, and an
 * optional encoded condition tree that limits the rows offered. All branches end alike: true with
 * the picked value or values when records came back, false otherwise.
 */
package com.jalratro.workbench.clientutil;

import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysHierarchyUnitSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysUnitGroupFrame;
import com.jalratro.workbench.document.client.SysUnitSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.types.BoolStr;

import java.awt.Component;
import java.math.BigDecimal;
import java.util.HashMap;

public class ParameterValuePicker
    implements ParameterValuePickable {
  /**
   * Shared picker instance, typed as the interface so it can be replaced by another
   * implementation.
   */
  public static ParameterValuePickable defaultPicker = new ParameterValuePicker();

  public ParameterValuePicker() {
  }

  /**
   * On success pickedValue gets an Object[] of every picked value when multiSelected is true, or
   * only the first record's value when it is false. Every false return leaves pickedValue
   * untouched.
   */
  public boolean pick(Component parentComponent, String typeDesc,
                      HashMap<String, String> options,
                      boolean multiSelected, VariantHolder<Object> pickedValue) {
    String boundString = options.get("BOUND");
    ConditionTree bound = null;
    // BOUND is decoded only when it is non-empty. Otherwise bound stays null and no extra
    // condition reaches the dialog, unless the UG_NUM branch builds one.
    if (boundString != null && boundString.length() > 0) {
      bound = new ConditionTree();
      bound.decode(boundString);
    }
    // A missing AUTO_RFR means true in the dialog branches, but false in the frame-class branch.
    String autoRefreshParam = options.get("AUTO_RFR");
    // Only the presence of the OWNER_ID key is tested. UNIT_CODE with that key, even one mapped to
    // null, falls through to the owner-scoped branch.
    if (typeDesc.equals("UNIT_CODE") && !options.containsKey("OWNER_ID")) {
      RecordSet recordSet = SysUnitSelectDialog.select(parentComponent,
          options.get("UNIT_TYPE"), bound,
          multiSelected,
          autoRefreshParam == null ? true : BoolStr.getBoolean(autoRefreshParam),
          options.get("PRIV_ID"));
      if (recordSet != null && recordSet.recordCount() > 0) {
        Object[] values = new Object[recordSet.recordCount()];
        for (int i = 0; i < recordSet.recordCount(); i++) {
          // The column read has the same name as the type, so this reads UNIT_CODE.
          values[i] = recordSet.getRecord(i).getField(typeDesc).getString();
        }
        // For example, two picked units give a two-element array when multi-selecting, and
        // otherwise just the first code.
        if (multiSelected) {
          pickedValue.value = values;
        }
        else {
          pickedValue.value = values[0];
        }
        return true;
      }
      else {
        return false;
      }
    }
    else if (typeDesc.equals("UNIT_NUM") ||
             typeDesc.equals("UNIT_CODE") && options.containsKey("OWNER_ID")) {
      // Because && binds tighter than ||, this branch always takes UNIT_NUM but takes UNIT_CODE
      // only when OWNER_ID is present. With no OWNER_ID value the session's OWNER_ID is used. A
      // non-numeric option makes new BigDecimal throw NumberFormatException, which leaves this
      // method.
      RecordSet recordSet = SysOwnerUnitSelectDialog.select(
          parentComponent,
          options.get("OWNER_ID") == null ?
          (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID") :
          new BigDecimal(options.get("OWNER_ID")),
          options.get("UNIT_TYPE"),
          options.get("RSTR_TYPE"), options.get("RESTRICTION"), bound,
          multiSelected,
          autoRefreshParam == null ? true : BoolStr.getBoolean(autoRefreshParam),
          options.get("PRIV_ID"));
      if (recordSet != null && recordSet.recordCount() > 0) {
        Object[] values = new Object[recordSet.recordCount()];
        for (int i = 0; i < recordSet.recordCount(); i++) {
          values[i] = recordSet.getRecord(i).getField(typeDesc).getString();
        }
        if (multiSelected) {
          pickedValue.value = values;
        }
        else {
          pickedValue.value = values[0];
        }
        return true;
      }
      else {
        return false;
      }
    }
    else if (typeDesc.equals("LOWER_UNIT_NUM") ||
             typeDesc.equals("LOWER_UNIT_CODE")) {
      // The visible and selectable unit types are semicolon-separated lists, so "A;B" becomes
      // {"A", "B"}. A missing or empty option passes null.
      String visibleTypeString = options.get("VISIBLE_UNIT_TYPE");
      String[] visibleType = null;
      if (visibleTypeString != null && visibleTypeString.length() > 0) {
        visibleType = visibleTypeString.split(";");
      }
      String selectableTypeString = options.get("SELECTABLE_UNIT_TYPE");
      String[] selectableType = null;
      if (selectableTypeString != null && selectableTypeString.length() > 0) {
        selectableType = selectableTypeString.split(";");
      }
      // PATH_TO_ROOT is converted as given; unlike AUTO_RFR, no default is chosen here.
      boolean pathToRoot = BoolStr.getBoolean(options.get("PATH_TO_ROOT"));
      RecordSet recordSet = SysHierarchyUnitSelectDialog.select(
          parentComponent,
          options.get("OWNER_ID") == null ?
          (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID") :
          new BigDecimal(options.get("OWNER_ID")),
          options.get("UNIT_HIER_ID"),
          visibleType, selectableType, multiSelected, options.get("PRIV_ID"),
          pathToRoot, null);
      if (recordSet != null && recordSet.recordCount() > 0) {
        Object[] values = new Object[recordSet.recordCount()];
        for (int i = 0; i < recordSet.recordCount(); i++) {
          // The LOWER_ types read the plain UNIT_NUM or UNIT_CODE column, not a column named after
          // typeDesc.
          values[i] = recordSet.getRecord(i).getField(typeDesc.equals("LOWER_UNIT_NUM") ?
                                                      "UNIT_NUM" : "UNIT_CODE").getString();
        }
        if (multiSelected) {
          pickedValue.value = values;
        }
        else {
          pickedValue.value = values[0];
        }
        return true;
      }
      else {
        return false;
      }

    }
    else if (typeDesc.equals("UNIT_CODE_X")) {
      String mode = options.get("MODE");
      // A missing MODE or "L" selects the hierarchical lower-unit variant, and any other value the
      // flat variant. The same options pass through, so OWNER_ID still decides how UNIT_CODE is
      // handled.
      if (mode == null || mode.equals("L")) {
        return pick(parentComponent, "LOWER_UNIT_CODE", options, multiSelected,
                    pickedValue);
      }
      else {
        return pick(parentComponent, "UNIT_CODE", options, multiSelected,
                    pickedValue);
      }
    }
    else if (typeDesc.equals("UNIT_NUM_X")) {
      String mode = options.get("MODE");
      // Same MODE rule for unit numbers: "L" or missing gives LOWER_UNIT_NUM, anything else
      // UNIT_NUM.
      if (mode == null || mode.equals("L")) {
        return pick(parentComponent, "LOWER_UNIT_NUM", options, multiSelected,
                    pickedValue);
      }
      else {
        return pick(parentComponent, "UNIT_NUM", options, multiSelected, pickedValue);
      }
    }
    else if (typeDesc.equals("UG_NUM")) {
      String ugType = options.get("UG_TYPE");
      // A non-empty UG_TYPE adds an equality condition on the UG_TYPE column. A tree is created
      // when BOUND was absent.
      if (ugType != null && ugType.length() > 0) {
        if (bound == null) {
          bound = new ConditionTree();
        }
        ConditionLeafNode ugTypeConditionNode = new ConditionLeafNode("UG_TYPE",
            22, "=");
        ugTypeConditionNode.setString(ugType);
        // An empty tree simply takes the leaf as root. Otherwise an AND node gets the existing
        // condition first and the UG_TYPE leaf last, so BOUND condition C and UG_TYPE "S" give C
        // AND UG_TYPE = "S".
        if (bound.isEmpty()) {
          bound.setRoot(ugTypeConditionNode);
        }
        else {
          ConditionTree bound2 = new ConditionTree(new ConditionJointNode("AND"));
          bound2.addChildFirst(bound2.getRoot(), bound, bound.getRoot());
          bound2.addChildLast(bound2.getRoot(), ugTypeConditionNode);
          // The old tree is cleared only after its root has been attached to the new one; bound
          // then refers to the combined tree.
          bound.clear();
          bound = bound2;
        }
      }
      // A new unit group frame is created for each pick.
      RecordSet recordSet = new SysUnitGroupFrame().select(parentComponent,
          bound, multiSelected, autoRefreshParam == null ? true : BoolStr.getBoolean(autoRefreshParam));
      if (recordSet != null && recordSet.recordCount() > 0) {
        Object[] values = new Object[recordSet.recordCount()];
        for (int i = 0; i < recordSet.recordCount(); i++) {
          values[i] = recordSet.getRecord(i).getField(typeDesc).getString();
        }
        if (multiSelected) {
          pickedValue.value = values;
        }
        else {
          pickedValue.value = values[0];
        }
        return true;
      }
      else {
        return false;
      }
    }
    else if (typeDesc.equals("PRSNL_CODE")) {
      // Personnel codes are not scoped to an owner; only PRSNL_TYPE and the bound filter them.
      RecordSet recordSet = SysPersonnelSelectDialog.
          select(parentComponent, options.get("PRSNL_TYPE"), bound,
                 multiSelected,
                 autoRefreshParam == null ? true : BoolStr.getBoolean(autoRefreshParam));
      if (recordSet != null && recordSet.recordCount() > 0) {
        Object[] values = new Object[recordSet.recordCount()];
        for (int i = 0; i < recordSet.recordCount(); i++) {
          values[i] = recordSet.getRecord(i).getField(typeDesc).getString();
        }
        if (multiSelected) {
          pickedValue.value = values;
        }
        else {
          pickedValue.value = values[0];
        }
        return true;
      }
      else {
        return false;
      }
    }
    else if (typeDesc.equals("PRSNL_NUM")) {
      String prsnlType = options.get("PRSNL_TYPE");
      // Personnel numbers are owner-scoped, with the same OWNER_ID fallback to the session as the
      // unit branches.
      RecordSet recordSet = SysOwnerPersonnelSelectDialog.
          select(parentComponent, options.get("OWNER_ID") == null ?
                 (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID") :
                 new BigDecimal(options.get("OWNER_ID")), prsnlType, bound,
                 multiSelected,
                 autoRefreshParam == null ? true : BoolStr.getBoolean(autoRefreshParam));
      if (recordSet != null && recordSet.recordCount() > 0) {
        Object[] values = new Object[recordSet.recordCount()];
        for (int i = 0; i < recordSet.recordCount(); i++) {
          values[i] = recordSet.getRecord(i).getField(typeDesc).getString();
        }
        if (multiSelected) {
          pickedValue.value = values;
        }
        else {
          pickedValue.value = values[0];
        }
        return true;
      }
      else {
        return false;
      }
    }
    else if (typeDesc.startsWith("com.") && typeDesc.endsWith("Frame")) {
      // Here the type is a fully qualified frame class name. FLD_NAME names the column whose
      // values are returned, and without it nothing is shown.
      String fldName = options.get("FLD_NAME");
      if (fldName == null || fldName.length() == 0) {
        return false;
      }
      RecordSet recordSet = null;
      try {
        // newInstance needs an accessible no-argument constructor. A class that is neither frame
        // kind leaves recordSet null, so the method returns false.
        Class frameClass = Class.forName(typeDesc);
        if (SingleDataSetFrame.class.isAssignableFrom(frameClass)) {
          SingleDataSetFrame frame = (SingleDataSetFrame) frameClass.newInstance();
          recordSet = frame.select(parentComponent, bound, multiSelected,
              autoRefreshParam == null ? false : BoolStr.getBoolean(autoRefreshParam));
        }
        else if (MasterDetailFrame.class.isAssignableFrom(frameClass)) {
          MasterDetailFrame frame = (MasterDetailFrame) frameClass.newInstance();
          recordSet = frame.select(parentComponent, bound, multiSelected,
              autoRefreshParam == null ? false : BoolStr.getBoolean(autoRefreshParam));
        }
      }
      catch (Exception ex) {
        // Any failure to load, create or run the frame is printed and then treated as no
        // selection.
        System.out.println(ex);
      }

      if (recordSet != null && recordSet.recordCount() > 0) {
        Object[] values = new Object[recordSet.recordCount()];
        for (int i = 0; i < recordSet.recordCount(); i++) {
          // getAsObject keeps the field's own type, where the other branches convert to String.
          values[i] = recordSet.getRecord(i).getField(fldName).getAsObject();
        }
        if (multiSelected) {
          pickedValue.value = values;
        }
        else {
          pickedValue.value = values[0];
        }
        return true;
      }
      else {
        return false;
      }
    }
    else if (SysCodeHelper.getType(typeDesc) != null) {
      // Reached for any remaining type that SysCodeHelper recognises. Values come from the CODE
      // column.
      RecordSet recordSet = SysCodeHelper.select(parentComponent, typeDesc, multiSelected);
      if (recordSet != null && recordSet.recordCount() > 0) {
        Object[] values = new Object[recordSet.recordCount()];
        for (int i = 0; i < recordSet.recordCount(); i++) {
          values[i] = recordSet.getRecord(i).getField("CODE").getString();
        }
        if (multiSelected) {
          pickedValue.value = values;
        }
        else {
          pickedValue.value = values[0];
        }
        return true;
      }
      else {
        return false;
      }
    }
    else {
      // Unrecognised types return false without showing any dialog.
      return false;
    }
  }
}
