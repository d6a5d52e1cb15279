/*
 * Swing panel for editing one condition operand, as a CardLayout with three cards. The edit card
 * holds a text field, an editable list combo, date, time and date-time pickers and a lookup
 * button. The list card holds a code combo or multi-value picker, and the expression card holds an
 * editable field-name combo. setItem loads the item's choices, and setMode and setMultiValue
 * switch state; each then calls refreshVisibility to pick the card and the one visible editor.
 * setValue and getValue convert between typed values and widget contents by mode, multiValue and
 * the item's dataType, so setItem must run before them.
 */
package com.jalratro.workbench.panelbase;

import com.borland.dbswing.DBPlainDocument;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.dataformat.CharacterCase;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.swing.JDatePicker;
import com.jalratro.swing.JDateTimePicker;
import com.jalratro.swing.JMultiValuePicker;
import com.jalratro.swing.JTimePicker;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/**
 * Card names are the child panels' component names, so the names set in buildLayout are also the
 * CardLayout keys that refreshVisibility passes to show.
 */
@SuppressWarnings("serial")
public class ConditionValuePanel extends JPanel {
    /**
     * Builds all widgets up front but loads no item, so setItem must run before setValue, getValue
     * or the lookup button, since those dereference conditionItem.
     */
    public ConditionValuePanel() {
        buildLayout();
    }

    /**
     * Each editor of a card sits in its own column of one GridBagLayout row; GridBagLayout skips
     * invisible components, so the single visible editor takes the row and stretches with weight
     * 1.0.
     */
    private void buildLayout() {
        setLayout(new CardLayout());

        setOpaque(false);

        editPanel = new JPanel();
        editPanel.setName("editPanel"); //$NON-NLS-1$
        editPanel.setOpaque(false);
        GridBagLayout gridBagLayout2 = new GridBagLayout();
        editPanel.setLayout(gridBagLayout2);
        // This card is added first, so CardLayout shows it until refreshVisibility picks another.
        add(editPanel, editPanel.getName());

        valueField = new JTextField();
        editPanel.add(valueField, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        listCombo = new JComboBox<Object>();
        // Editable so values outside listTable can be typed; getValue reads the editor's text, not
        // the selected index.
        listCombo.setEditable(true);
        editPanel.add(listCombo, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        datePicker = new JDatePicker();
        editPanel.add(datePicker, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        timePicker = new JTimePicker();
        editPanel.add(timePicker, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        dateTimePicker = new JDateTimePicker();
        editPanel.add(dateTimePicker, new GridBagConstraints(4, 0, 1, 1, 1.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        lookupButton = new JButton();
        lookupButton.addActionListener(new LookupButtonActionListener());
        lookupButton.setIcon(new ImageIcon(ConditionValuePanel.class
                .getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/find.png"))); //$NON-NLS-1$
        lookupButton.setMargin(new Insets(0, 0, 0, 0));
        // Weight 0 and no fill keep the button at icon size beside the stretched editor.
        editPanel.add(lookupButton, new GridBagConstraints(5, 0, 1, 1, 0.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        listPanel = new JPanel();
        listPanel.setName("listPanel"); //$NON-NLS-1$
        listPanel.setOpaque(false);
        GridBagLayout gridBagLayout1 = new GridBagLayout();
        listPanel.setLayout(gridBagLayout1);
        add(listPanel, listPanel.getName());

        // Not editable, so only the codes loaded by setItem can be chosen.
        codeCombo = new JComboBox<CodeValue>();
        listPanel.add(codeCombo, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        multiValuePicker = new JMultiValuePicker();
        listPanel.add(multiValuePicker, new GridBagConstraints(1, 0, 1, 1, 1.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        expressionPanel = new JPanel();
        expressionPanel.setName("expressionPanel"); //$NON-NLS-1$
        expressionPanel.setOpaque(false);
        GridBagLayout gridBagLayout = new GridBagLayout();
        expressionPanel.setLayout(gridBagLayout);
        add(expressionPanel, expressionPanel.getName());

        expressionCombo = new JComboBox<CodeValue>();
        // Editable so a free expression can be typed; getValue falls back to the editor text when
        // no listed field is selected.
        expressionCombo.setEditable(true);
        expressionPanel.add(expressionCombo, new GridBagConstraints(0, 0, 1, 1,
                1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Recomputes which editor and which card are shown from conditionItem, multiValue and mode. In
     * multi-value mode the date and time pickers stay hidden, and values go through a
     * comma-separated text editor instead.
     */
    private void refreshVisibility() {
        codeCombo.setVisible(!multiValue);
        multiValuePicker.setVisible(multiValue);

        valueField.setVisible(false);
        listCombo.setVisible(false);
        datePicker.setVisible(false);
        timePicker.setVisible(false);
        dateTimePicker.setVisible(false);

        // With no item yet, every data editor stays hidden and the lookup button keeps its
        // previous visibility.
        if (conditionItem != null) {
            if (multiValue) {
                if (conditionItem.listTable != null) {
                    listCombo.setVisible(true);
                } else {
                    valueField.setVisible(true);
                }
            } else {
                // Type codes 11, 12 and 13 select the date, time and date-time pickers; the same
                // codes pick the matching branch in setValue, getValue, formatValue and
                // parseValue, so a new type must be handled in all of them.
                if (conditionItem.dataType == 11) {
                    datePicker.setVisible(true);
                } else if (conditionItem.dataType == 12) {
                    timePicker.setVisible(true);
                } else if (conditionItem.dataType == 13) {
                    dateTimePicker.setVisible(true);
                } else if (conditionItem.listTable != null) {
                    listCombo.setVisible(true);
                } else {
                    valueField.setVisible(true);
                }
            }

            lookupButton.setVisible(conditionItem.picker != null);
        }

        // A codeTable overrides the typed editors in DATA mode: an item with a codeTable and
        // dataType 11 shows the list card, not the date picker. The isShowing checks skip
        // re-showing a card already on screen.
        CardLayout cardLayout = (CardLayout) getLayout();
        if (mode == Mode.DATA) {
            if (conditionItem != null && conditionItem.codeTable != null) {
                if (!listPanel.isShowing()) {
                    cardLayout.show(this, listPanel.getName());
                }
            } else if (!editPanel.isShowing()) {
                cardLayout.show(this, editPanel.getName());
            }
        } else if (mode == Mode.EXPRESSION) {
            if (!expressionPanel.isShowing()) {
                cardLayout.show(this, expressionPanel.getName());
            }
        }
    }

    /**
     * Loads the item's choices into the widgets and then refreshes visibility. The item must not
     * be null, since its fields are read directly, and selections are cleared so no value is
     * implied until setValue runs.
     */
    public void setItem(ConditionItem item) {
        conditionItem = item;

        if (conditionItem.codeTable != null) {
            codeCombo.removeAllItems();

            List<CodeValue> selectableItems = new ArrayList<CodeValue>();

            // Choices follow listTable order when it is present, else codeTable's key order; each
            // label is looked up in codeTable by key.
            Object[] keys = item.listTable != null ? item.listTable.toArray()
                    : item.codeTable.keySet().toArray();
            for (Object key : keys) {
                CodeValue cv = new CodeValue(key, item.codeTable.get(key));
                codeCombo.addItem(cv);
                selectableItems.add(cv);
            }
            // Index -1 clears the selection that adding items may set, so an unset value reads
            // back as null from getValue.
            codeCombo.setSelectedIndex(-1);

            multiValuePicker.setSelectableItems(selectableItems.toArray());
        } else {
            // The document applies the item's characterCase to typed text; any case other than
            // normal or upperCase maps to lowerCase.
            DBPlainDocument doc = new DBPlainDocument(
                    conditionItem.characterCase == CharacterCase.normal ? com.borland.dx.dataset.CharacterCase.normal
                            : conditionItem.characterCase == CharacterCase.upperCase ? com.borland.dx.dataset.CharacterCase.upperCase
                                    : com.borland.dx.dataset.CharacterCase.lowerCase,
                    0);
            if (conditionItem.listTable != null) {
                listCombo.removeAllItems();
                for (Object key : conditionItem.listTable) {
                    listCombo.addItem(key);
                }
                ((JTextComponent) listCombo.getEditor().getEditorComponent())
                        .setDocument(doc);
            } else {
                valueField.setDocument(doc);
            }
        }

        // Cleared on every call so fields from a previous item do not linger; when item.fields is
        // null the combo stays empty and only typed text is possible.
        expressionCombo.removeAllItems();

        if (item.fields != null) {
            for (Object key : item.fields.keySet()) {
                expressionCombo.addItem(new CodeValue(key, item.fields
                        .get(key)));
            }
            expressionCombo.setSelectedIndex(-1);
        }

        refreshVisibility();
    }

    public Mode getMode() {
        return mode;
    }

    /**
     * Returns early on no change, avoiding a needless refresh; setMultiValue does the same.
     */
    public void setMode(Mode mode) {
        if (this.mode == mode) {
            return;
        }

        this.mode = mode;
        refreshVisibility();
    }

    public boolean isMultiValue() {
        return multiValue;
    }

    public void setMultiValue(boolean multiValue) {
        if (this.multiValue == multiValue) {
            return;
        }

        this.multiValue = multiValue;
        refreshVisibility();
    }

    public void setNodesExpandedListener(
            ConditionLeafNodesExpandedListener listener) {
        this.nodesExpandedListener = listener;
    }

    /**
     * Renders one value as editor text by dataType: 22 is cast to String, 1 uses toString, and 11
     * to 13 use the default-locale DateFormat of the matching kind; other types give an empty
     * string. Formats match parseValue, so the text round-trips.
     */
    private String formatValue(Object value) {
        switch (conditionItem.dataType) {
        case 22:
            return (String) value;
        case 1:
            return value.toString();
        case 11:
            return DateFormat.getDateInstance().format((Date) value);
        case 12:
            return DateFormat.getTimeInstance().format((Date) value);
        case 13:
            return DateFormat.getDateTimeInstance().format((Date) value);
        default:
            return ""; //$NON-NLS-1$
        }
    }

    /**
     * Inverse of formatValue, e.g. type 1 with "12.50" gives BigDecimal 12.50. Any parse failure
     * is rethrown as a plain Exception whose message is the localized format text filled with the
     * input; unknown types give null rather than failing.
     */
    private Object parseValue(String valString) throws Exception {
        try {
            if (conditionItem.dataType == 22) {
                return valString;
            } else if (conditionItem.dataType == 1) {
                return new BigDecimal(valString);
            } else if (conditionItem.dataType == 11) {
                return DateFormat.getDateInstance().parse(valString);
            } else if (conditionItem.dataType == 12) {
                return DateFormat.getTimeInstance().parse(valString);
            } else if (conditionItem.dataType == 13) {
                return DateFormat.getDateTimeInstance().parse(valString);
            }

            return null;
        } catch (Exception e) {
            throw new Exception(MessageFormat.format(
                    resourceBundle
                            .getString("MSG_INVALID_CONDITION_VALUE_FORMAT"), //$NON-NLS-1$
                    valString));
        }
    }

    /**
     * Returns the component that holds free-form input: the list combo's editor when listTable is
     * set, else valueField, matching the choice refreshVisibility makes for non-date types.
     */
    private JTextComponent valueEditor() {
        return conditionItem.listTable != null ? (JTextComponent) listCombo
                .getEditor().getEditorComponent() : valueField;
    }

    /**
     * Fills the editors from a value shaped as getValue returns it: Object[] in multi-value DATA
     * mode, String[] in multi-value EXPRESSION mode, a single object otherwise.
     */
    public void setValue(Object value) {
        if (mode == Mode.DATA) {
            if (multiValue) {
                Object[] values = (Object[]) value;
                if (conditionItem.codeTable != null) {
                    List<CodeValue> selectedItems = new ArrayList<CodeValue>();
                    for (Object v : values) {
                        // Each code is wrapped with itself as both code and label before being
                        // handed to the picker as its selection.
                        selectedItems.add(new CodeValue(v, v));
                    }
                    multiValuePicker.setSelectedItems(selectedItems.toArray());
                } else {
                    // Values are joined with ", ", so BigDecimals 1 and 2 become "1, 2", which
                    // getValue splits back.
                    String valString = ""; //$NON-NLS-1$
                    for (Object v : values) {
                        if (valString.length() > 0) {
                            valString += ", "; //$NON-NLS-1$
                        }
                        valString += formatValue(v);
                    }
                    valueEditor().setText(valString);
                }
            } else {
                if (conditionItem.codeTable != null) {
                    // Cleared first so a value matching no code leaves nothing selected, instead
                    // of keeping the previous choice.
                    codeCombo.setSelectedIndex(-1);
                    for (int i = 0; i < codeCombo.getItemCount(); i++) {
                        CodeValue codeValue = (CodeValue) codeCombo.getItemAt(i);
                        if (codeValue.code.equals(value)) {
                            codeCombo.setSelectedIndex(i);
                            break;
                        }
                    }
                } else if (conditionItem.dataType == 11) {
                    datePicker.setDate((Date) value);
                } else if (conditionItem.dataType == 12) {
                    timePicker.setTime((Date) value);
                } else if (conditionItem.dataType == 13) {
                    dateTimePicker.setDateTime((Date) value);
                } else if (conditionItem.listTable != null) {
                    ((JTextComponent) listCombo.getEditor()
                            .getEditorComponent())
                            .setText(formatValue(value));
                } else {
                    valueField.setText(formatValue(value));
                }
            }
        } else if (mode == Mode.EXPRESSION) {
            // Cleared so a value matching no field is shown as editor text rather than a stale
            // selection.
            expressionCombo.setSelectedIndex(-1);
            if (multiValue) {
                // Field codes are shown by their labels: with field A labelled "Alpha", {"A", "B"}
                // shows "Alpha, B", and names with no match stay as given.
                String fieldNames = ""; //$NON-NLS-1$
                for (String fieldName : (String[]) value) {
                    if (fieldNames.length() > 0) {
                        fieldNames += ", "; //$NON-NLS-1$
                    }
                    for (int j = 0; j < expressionCombo.getItemCount(); j++) {
                        CodeValue item = (CodeValue) expressionCombo.getItemAt(j);
                        if (item.code.equals(fieldName)) {
                            fieldName = (String) item.value;
                            break;
                        }
                    }
                    fieldNames += fieldName;
                }
                expressionCombo.setSelectedItem(fieldNames);
            } else {
                for (int i = 0; i < expressionCombo.getItemCount(); i++) {
                    CodeValue item = (CodeValue) expressionCombo.getItemAt(i);
                    if (item.code.equals(value)) {
                        expressionCombo.setSelectedIndex(i);
                        break;
                    }
                }
                // A value matching no field code is put in the editor as typed text.
                if (expressionCombo.getSelectedIndex() < 0) {
                    expressionCombo.setSelectedItem(value);
                }
            }
        }
    }

    /**
     * Reads the shown editor back into a value, returning null when nothing is entered; throws
     * when typed text fails parseValue for the item's type.
     */
    public Object getValue() throws Exception {
        if (mode == Mode.DATA) {
            if (multiValue) {
                List<Object> values = new ArrayList<Object>();
                if (conditionItem.codeTable != null) {
                    Object[] selectedItems = multiValuePicker.getSelectedItems();
                    if (selectedItems != null) {
                        for (Object item : selectedItems) {
                            values.add(((CodeValue) item).code);
                        }
                    }
                } else {
                    String valString = conditionItem.listTable != null ? ((JTextComponent) listCombo
                            .getEditor().getEditorComponent()).getText() : valueField
                            .getText();
                    // For type 1 text "1, 2 ,,3", splitting on commas gives "1", " 2 ", "" and
                    // "3"; after trimming, the empty piece is skipped, giving BigDecimal[] {1, 2,
                    // 3}.
                    for (String valueStr : valString.trim().split(",")) { //$NON-NLS-1$
                        valueStr = valueStr.trim();
                        if (valueStr.length() > 0) {
                            values.add(parseValue(valueStr));
                        }
                    }
                }
                // An empty list gives null, never a zero-length array.
                if (values.size() == 0) {
                    return null;
                }

                // The array's runtime type follows dataType, so callers can cast the result, e.g.
                // to Date[] for 11 to 13; other types fall back to String[].
                if (conditionItem.dataType == 22) {
                    return values.toArray(new String[0]);
                } else if (conditionItem.dataType == 1) {
                    return values.toArray(new BigDecimal[0]);
                } else if (conditionItem.dataType == 11) {
                    return values.toArray(new Date[0]);
                } else if (conditionItem.dataType == 12) {
                    return values.toArray(new Date[0]);
                } else if (conditionItem.dataType == 13) {
                    return values.toArray(new Date[0]);
                }

                return values.toArray(new String[0]);
            } else {
                // The code is returned, never the label shown in the combo.
                if (conditionItem.codeTable != null) {
                    return codeCombo.getSelectedItem() == null ? null
                            : ((CodeValue) codeCombo.getSelectedItem()).code;
                } else {
                    Object value;
                    if (conditionItem.dataType == 11) {
                        value = datePicker.getDate();
                    } else if (conditionItem.dataType == 12) {
                        value = timePicker.getTime();
                    } else if (conditionItem.dataType == 13) {
                        value = dateTimePicker.getDateTime();
                    } else {
                        String valString = conditionItem.listTable != null ? ((JTextComponent) listCombo
                                .getEditor().getEditorComponent()).getText()
                                : valueField.getText();
                        // Blank text reads as null; surrounding spaces are trimmed before parsing.
                        if (valString.trim().length() == 0) {
                            value = null;
                        } else {
                            value = parseValue(valString.trim());
                        }
                    }
                    return value;
                }
            }
        } else if (mode == Mode.EXPRESSION) {
            if (multiValue) {
                // With no selection the editor text is split on commas, and each label that
                // matches a field's label is turned back into its code, so "Alpha, B" yields {"A",
                // "B"}; unmatched names pass through.
                if (expressionCombo.getSelectedIndex() < 0) {
                    Object value = expressionCombo.getEditor().getItem();
                    if (value == null) {
                        return null;
                    }

                    List<Object> names = new ArrayList<Object>();
                    for (String name : value.toString().trim().split(",")) { //$NON-NLS-1$
                        name = name.trim();
                        if (name.length() > 0) {
                            for (int j = 0; j < expressionCombo.getItemCount(); j++) {
                                CodeValue item = (CodeValue) expressionCombo.getItemAt(j);
                                if (item.value.equals(name)) {
                                    name = (String) item.code;
                                    break;
                                }
                            }
                            names.add(name);
                        }
                    }
                    if (names.size() == 0) {
                        return null;
                    }

                    return names.toArray(new String[0]);
                } else {
                    // A selected field yields a one-element array holding its code.
                    return new String[] { (String) ((CodeValue) expressionCombo
                            .getSelectedItem()).code };
                }
            } else {
                if (expressionCombo.getSelectedIndex() < 0) {
                    // Unselected editor content is returned as it stands, which may be typed text
                    // or null.
                    return expressionCombo.getEditor().getItem();
                } else {
                    return ((CodeValue) expressionCombo.getSelectedItem()).code;
                }
            }
        }

        // Reached only when mode is neither DATA nor EXPRESSION.
        return null;
    }

    /**
     * DATA edits a literal value with the item's typed editors; EXPRESSION edits field names
     * through expressionCombo.
     */
    public enum Mode {
        DATA, EXPRESSION
    };

    /**
     * Runs the item's picker, which fills a VariantHolder and returns whether a value was chosen;
     * on false the editors are left as they are. The picked value may be one object or an array.
     */
    private class LookupButtonActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            if (conditionItem.picker == null) {
                return;
            }

            VariantHolder value = new VariantHolder();
            if (conditionItem.picker.pick(conditionItem, value)) {
                if (multiValue) {
                    // In multi-value mode picked values are appended to the current text with ",
                    // ", so repeated lookups build up the list.
                    String valString = valueEditor().getText().trim();
                    Object[] values = value.value.getClass().isArray() ? (Object[]) value.value
                            : new Object[] { value.value };
                    for (Object v : values) {
                        if (valString.length() > 0) {
                            valString += ", "; //$NON-NLS-1$
                        }
                        valString += formatValue(v);
                    }
                    valueEditor().setText(valString);
                } else {
                    // From an array only the first element goes into the single-value editor,
                    // while the whole array is passed to the listener if one is set.
                    if (value.value.getClass().isArray()) {
                        if (conditionItem.dataType == 11) {
                            datePicker.setDate((Date) ((Object[]) value.value)[0]);
                        } else if (conditionItem.dataType == 12) {
                            timePicker.setTime((Date) ((Object[]) value.value)[0]);
                        } else if (conditionItem.dataType == 13) {
                            dateTimePicker
                                    .setDateTime((Date) ((Object[]) value.value)[0]);
                        } else {
                            valueEditor().setText(formatValue(((Object[]) value.value)[0]));
                        }
                        if (nodesExpandedListener != null) {
                            nodesExpandedListener
                                    .leafNodesExpanded((Object[]) value.value);
                        }
                    } else {
                        if (conditionItem.dataType == 11) {
                            datePicker.setDate((Date) value.value);
                        } else if (conditionItem.dataType == 12) {
                            timePicker.setTime((Date) value.value);
                        } else if (conditionItem.dataType == 13) {
                            dateTimePicker.setDateTime((Date) value.value);
                        } else {
                            valueEditor().setText(formatValue(value.value));
                        }
                    }
                }
            }
        }
    }

    private JComboBox expressionCombo;
    private JButton lookupButton;
    private JComboBox codeCombo;
    private JTextField valueField;
    private JComboBox listCombo;
    private JDateTimePicker dateTimePicker;
    private JTimePicker timePicker;
    private JDatePicker datePicker;
    private JPanel expressionPanel;
    private JPanel listPanel;
    private JPanel editPanel;
    /**
     * Item being edited; null until setItem, and read by setValue, getValue, formatValue,
     * parseValue and the lookup listener.
     */
    private ConditionItem conditionItem = null;
    /**
     * Optional listener, given all values when a lookup returns an array in single-value mode.
     */
    private ConditionLeafNodesExpandedListener nodesExpandedListener = null;
    private static final long serialVersionUID = -7871571989677756834L;
    /**
     * Shared bundle for error messages, loaded from the Res bundle in the package of
     * ConditionLeafNodeEditorPanel.
     */
    private static ResourceBundle resourceBundle = ResourceBundle
            .getBundle(ConditionLeafNodeEditorPanel.class.getPackage().getName()
                    + ".Res"); //$NON-NLS-1$
    /**
     * Starts in single-value DATA mode; mode and multiValue change only through setMode and
     * setMultiValue, which refresh the view.
     */
    private Mode mode = Mode.DATA;
    private boolean multiValue = false;
    private JMultiValuePicker multiValuePicker;
}
