/*
 * Builds a form of labelled data-aware editors from a set of attribute definition records, and
 * moves attribute values between that form and a record set of ATTR_TYPE/ATTR_VAL string pairs.
 * build reads each definition (type, name, data type, length, scale, width, case, edit formula)
 * and turns it into a column of one shared StorageDataSet, adding a description column for code
 * lists. It then lays out a label and an editor per attribute in a GridBagLayout. load fills the
 * dataset's single row by parsing strings by data type, and store runs verify and then writes each
 * value back as formatted text. load, store and verify return at once until build has been given a
 * non-null set, and edits made outside load fire a "propertyValue" property change.
 */
package com.jalratro.workbench.panelbase;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbDateTimePicker;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.JdbTimePicker;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnAware;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ItemListDescriptor;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ParameterValueCoder;
import com.jalratro.workbench.clientutil.ParameterValueLister;
import com.jalratro.workbench.clientutil.ParameterValuePicker;
import com.jalratro.workbench.config.types.DataType;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PropertyListPanel extends JPanel {
	private static final long serialVersionUID = 9082763054750572453L;

	/**
	 * Turns a stored string into the value for the attribute's data type: NUMBER gives a
	 * BigDecimal, and DATE, TIME and TIMESTAMP are parsed with the compact patterns yyyyMMdd,
	 * HHmmss and yyyyMMddHHmmss. For example "12.50" with NUMBER gives BigDecimal 12.50. An empty
	 * string or an unrecognised type gives null, and malformed numbers or dates throw.
	 */
	private Object parseValue(String value, String dataType) throws Exception {
		if (value.length() == 0)
			return null;
		else if (dataType.equals(DataType.NUMBER))
			return new BigDecimal(value);
		else if (dataType.equals(DataType.DATE))
		    return new SimpleDateFormat("yyyyMMdd").parse(value);
		else if (dataType.equals(DataType.TIME))
            return new SimpleDateFormat("HHmmss").parse(value);
        else if (dataType.equals(DataType.TIMESTAMP))
            return new SimpleDateFormat("yyyyMMddHHmmss").parse(value);
		else if (dataType.equals(DataType.CHAR) || dataType.equals(DataType.VARCHAR) || dataType.equals(DataType.CLOB))
			return value;
		else
			return null;
	}

	/**
	 * Inverse of parseValue, using the same patterns, so text written by store parses back in
	 * load. A null value gives an empty string and an unrecognised type falls back to toString.
	 * The casts require a Date for the date types and a String for the character types.
	 */
	private String formatValue(Object value, String dataType) {
		if (value == null)
			return "";
		else if (dataType.equals(DataType.NUMBER))
			return value.toString();
        else if (dataType.equals(DataType.DATE))
            return new SimpleDateFormat("yyyyMMdd").format((Date) value);
        else if (dataType.equals(DataType.TIME))
            return new SimpleDateFormat("HHmmss").format((Date) value);
        else if (dataType.equals(DataType.TIMESTAMP))
            return new SimpleDateFormat("yyyyMMddHHmmss").format((Date) value);
        else if (dataType.equals(DataType.CHAR) || dataType.equals(DataType.VARCHAR) || dataType.equals(DataType.CLOB))
            return (String) value;
		else
			return value.toString();
	}

	/**
	 * Definition records from the last build. It stays null until build receives a non-null set.
	 */
	private RecordSet attributeSet;
	/**
	 * Holds a single row with one column per attribute, plus any $DESC columns. Every editor is
	 * bound to it.
	 */
	private StorageDataSet dataSet;
	/**
	 * Number of label/editor pairs per line. Each pair takes three grid columns (label, field,
	 * gap), and the last gap is dropped. The value is read only in build.
	 */
	public int propertiesPerRow = 4;
	/**
	 * WIDTH units per field chunk. Each chunk beyond the first widens the field by three grid
	 * columns.
	 */
	public int fieldMaxWidth = 25;
	/**
	 * When false, build disables all data-aware components bound to dataSet, so it must be set
	 * before build.
	 */
	public boolean editable = true;
	/**
	 * True only while load runs, so that load's own edits do not fire change events.
	 */
	public boolean loading = false;

	public PropertyListPanel() {
		super();
		initDataSet();
		// Every modification of the row, whether typed or set by code, fires "propertyValue" with
		// null old and new values, so listeners learn only that something changed.
		dataSet.addEditListener(new EditAdapter() {
			@Override
			public void modifying(DataSet d) {
				if (!loading)
					PropertyListPanel.this.firePropertyChange("propertyValue", null, null);
			}
		});
	}

	/**
	 * Removes all child components, then rebuilds the columns and layout in two passes over the
	 * definitions. A null argument leaves the panel empty and returns before dataSet is closed, so
	 * the old columns stay.
	 */
	public void build(RecordSet attributeSet) throws Exception {
		for (Component component : getComponents())
			remove(component);

		this.attributeSet = attributeSet;
		if (attributeSet == null)
			return;

		// The dataset is closed so setColumns can replace its columns, and it is reopened once
		// every column has been collected.
		dataSet.close();

		ArrayList<Column> columns = new ArrayList<Column>();
		for (int i = 0; i < attributeSet.recordCount(); i++) {
			Record attributeRecord = attributeSet.getRecord(i);
			// ATTR_TYPE becomes the column name, and that name is the key that load, store, verify
			// and the editor bindings all use.
			String attributeType = attributeRecord.getField("ATTR_TYPE").getString();
			Column column = new Column();
			columns.add(column);
			column.setColumnName(attributeType);
			String attributeName = attributeRecord.getField("ATTR_NAME").getString();
			// An empty name leaves the column's default caption, which the label still shows.
			if (attributeName.length() > 0) {
				column.setCaption(attributeName);
			}
			String dataType = attributeRecord.getField("DATA_TYPE").getString();
			// An empty DATA_TYPE leaves the column type unset, and an unrecognised one becomes
			// OBJECT.
			if (dataType.length() > 0) {
				if (dataType.equals(DataType.NUMBER))
					column.setDataType(Variant.BIGDECIMAL);
                else if (dataType.equals(DataType.DATE))
                    column.setDataType(Variant.DATE);
                else if (dataType.equals(DataType.TIME))
                    column.setDataType(Variant.TIME);
                else if (dataType.equals(DataType.TIMESTAMP))
                    column.setDataType(Variant.TIMESTAMP);
				else if (dataType.equals(DataType.CHAR) || dataType.equals(DataType.VARCHAR) || dataType.equals(DataType.CLOB))
					column.setDataType(Variant.STRING);
				else
					column.setDataType(Variant.OBJECT);
			}
			// DATA_LEN, DATA_DEC and WIDTH are applied only when present.
			if (!attributeRecord.getField("DATA_LEN").isNull()) {
				column.setPrecision(attributeRecord.getField("DATA_LEN").getInt());
			}
			if (!attributeRecord.getField("DATA_DEC").isNull()) {
				column.setScale(attributeRecord.getField("DATA_DEC").getInt());
			}
			if (!attributeRecord.getField("WIDTH").isNull()) {
				column.setWidth(attributeRecord.getField("WIDTH").getInt());
			}
			String charCase = attributeRecord.getField("CHAR_CASE").getString();
			if (charCase.length() > 0) {
				// Only "U" and "L" change the case. Any other value is ignored.
				if (charCase.equals("U"))
					column.setCharacterCase(CharacterCase.upperCase);
				else if (charCase.equals("L"))
					column.setCharacterCase(CharacterCase.lowerCase);
			}
			// The edit formula is a list of '&'-separated segments, each led by a case-insensitive
			// letter: L for a list, C for a code list, P for a picker. S is the default. A later L
			// or C segment overrides an earlier one, and P combines with either, as in
			// "C(A|Active)&P@cust".
			String editFormula = attributeRecord.getField("EDT_FML").getString();
			String editStyle = "S";
			String editParameter = "";
			boolean isPickEditStyle = false;
			String pickFormula = "";
			if (editFormula.length() > 0) {
				String[] editFormulaSegments = editFormula.split("&");
				for (int j = 0; j < editFormulaSegments.length; j++) {
					// Empty segments, such as those from "&&", are skipped.
					if (editFormulaSegments[j].length() != 0) {
						String editStylePrefix = editFormulaSegments[j].substring(0, 1).toUpperCase();
						if (editStylePrefix.equals("L")) {
							editStyle = editStylePrefix;
							editParameter = editFormulaSegments[j].substring(1);
						} else if (editStylePrefix.equals("C")) {
							editStyle = editStylePrefix;
							editParameter = editFormulaSegments[j].substring(1);
						} else if (editStylePrefix.equals("P")) {
							isPickEditStyle = true;
							pickFormula = editFormulaSegments[j].substring(1);
						}
					}
				}
			}
			if (editStyle.equals("L")) {
				// An L parameter "@name" takes its items from the default ParameterValueLister. A
				// parameter "(a,b,c)" gives literal items. Any other form adds no item list.
				if (editParameter.length() > 1 && editParameter.charAt(0) == '@')
					column.setItemList(new ItemListDescriptor(ParameterValueLister.defaultLister.get(editParameter
							.substring(1)), true));
				else if (editParameter.length() > 2 && editParameter.charAt(0) == '('
						&& editParameter.charAt(editParameter.length() - 1) == ')') {
					// For example "(1,2,3)" with NUMBER gives BigDecimal 1, 2 and 3, and an empty
					// item becomes null. A malformed item throws out of build.
					String[] itemArray = editParameter.substring(1, editParameter.length() - 1).split(",");
					ArrayList<Object> items = new ArrayList<Object>();
					for (String item : itemArray) {
						items.add(parseValue(item, dataType));
					}
					column.setItemList(new ItemListDescriptor(items.toArray(), true));
				}
			} else if (editStyle.equals("C")) {
				StorageDataSet codeSet = null;
				// C accepts the same two parameter forms as L. Any other form leaves codeSet null,
				// so no description column is added.
				if (editParameter.length() > 1 && editParameter.charAt(0) == '@'
						|| editParameter.length() > 2 && editParameter.charAt(0) == '('
								&& editParameter.charAt(editParameter.length() - 1) == ')') {
					Object[][] values = null;
					if (editParameter.charAt(0) != '@') {
						// Each entry is "code|description". For example "(A|Active,I|Inactive)"
						// gives the pairs (A, Active) and (I, Inactive). When parseValue returns
						// null the raw code text is kept, and a missing description reuses the
						// code text.
						String[] valueArray = editParameter.substring(1, editParameter.length() - 1).split(",");
						values = new Object[valueArray.length][2];
						for (int j = 0; j < valueArray.length; j++) {
							String[] value = valueArray[j].split("\\|");
							Object code = parseValue(value[0], dataType);
							values[j][0] = code != null ? code : value[0];
							values[j][1] = value.length > 1 ? value[1] : value[0];
						}
					} else
						values = ParameterValueCoder.defaultCoder.get(editParameter.substring(1));
					// The lookup table's CODE column is a clone of the attribute column, so codes
					// and values share one type. DESCRIPTION is a 50-character string.
					codeSet = new StorageDataSet();
					Column[] codeColumns = new Column[2];
					codeColumns[0] = column.cloneColumn();
					codeColumns[0].setColumnName("CODE");
					codeColumns[1] = new Column();
					codeColumns[1].setDataType(Variant.STRING);
					codeColumns[1].setPrecision(50);
					codeColumns[1].setColumnName("DESCRIPTION");
					codeSet.setColumns(codeColumns);
					codeSet.open();
					Variant value = new Variant();
					for (int j = 0; j < values.length; j++) {
						codeSet.insertRow(false);
						// Each code is converted to the attribute column's data type before it
						// is stored.
						value.setAsObject(values[j][0], column.getDataType());
						codeSet.setVariant("CODE", value);
						codeSet.setString("DESCRIPTION", values[j][1].toString());
						codeSet.post();
					}
				}
				if (codeSet != null) {
					// Adds a column named attributeType+"$DESC" whose pick list matches the
					// attribute column against CODE and yields DESCRIPTION. The C combo box is
					// bound to this column in the second pass.
					Column pickColumn = new Column();
					columns.add(pickColumn);
					pickColumn.setColumnName(attributeType + "$DESC");
					pickColumn.setDataType(Variant.STRING);
					pickColumn.setCalcType(3);
					pickColumn.setPickList(new PickListDescriptor(codeSet, new String[] {
						"CODE"
					}, new String[] {
						"DESCRIPTION"
					}, new String[] {
						attributeType
					}, "DESCRIPTION", true));
				}
			}
			// The picker formula has the form "@name?key=value|key2". For example
			// "@cust?type=A|mode" gives pickerName "cust" and params {type=A, mode=null}. At least
			// one character must follow '@'.
			if (isPickEditStyle && pickFormula.length() >= 2 && pickFormula.charAt(0) == '@') {
				try {
					final String pickerName;
					final HashMap<String, String> params = new HashMap<String, String>();
					int offset = pickFormula.indexOf('?');
					// The name is cut at '?' only when '?' comes after the first name character.
					// For "@?x", offset is 1, so the name becomes "?x".
					if (offset > 1)
						pickerName = pickFormula.substring(1, offset);
					else
						pickerName = pickFormula.substring(1);
					// Parameters are parsed only when '?' is present, is not at index 1, and is
					// not the last character.
					if (offset > 1 && offset < pickFormula.length() - 1) {
						String[] paramList = pickFormula.substring(offset + 1).split("\\|");
						for (String param : paramList) {
							String[] pv = param.split("=");
							// For a duplicate key the later value replaces the earlier one.
							params.put(pv[0], pv.length > 1 ? pv[1] : null);
						}
					}
					column.setCustomEditable(true);
					column.addColumnCustomEditListener(new ColumnCustomEditListener() {
						@Override
						public Variant customEdit(DataSet dataSet, Column column) {
							VariantHolder result = new VariantHolder();
							// Nearest enclosing internal frame or window hosts the picker
							Component window = PropertyListPanel.this.getParent();
							for (; window != null; window = window.getParent()) {
								if (window instanceof JInternalFrame || window instanceof Window)
									break;
							}
							// When the picker reports success, a non-array result is converted to
							// the column's data type and an array result leaves the Variant
							// unassigned. When it reports failure, null is returned.
							if (ParameterValuePicker.defaultPicker.pick(window, pickerName, params, false, result)) {
								Variant value = new Variant();
								if (result.value == null || !result.value.getClass().isArray())
									value.setAsObject(result.value, column.getDataType());
								return value;
							}
							return null;
						}
					});
				} catch (Exception e) {
					// A failure while setting up the picker is printed, that attribute is left
					// without a picker, and build continues.
					e.printStackTrace();
				}
			}
		}
		// Each $DESC column follows its attribute column in this array.
		dataSet.setColumns(columns.toArray(new Column[] {}));
		dataSet.open();

		// The first layout pass computes each attribute's grid cell and span before any component
		// is added, because the final y fixes the row count.
		int[][] recordInfos = new int[attributeSet.recordCount()][2];
		int[] columnspans = new int[attributeSet.recordCount()];
		int x = 0, y = 0;
		// For example, 4 properties per row gives 11 columns: three label/field/gap groups plus a
		// final label/field.
		final int columnCount = propertiesPerRow * 3 - 1;
		for (int i = 0; i < attributeSet.recordCount(); i++) {
			Record attributeRecord = attributeSet.getRecord(i);
			int width = dataSet.getColumn(attributeRecord.getField("ATTR_TYPE").getString()).getWidth();
			// Number of grid columns the field spans, from WIDTH over fieldMaxWidth rounded up:
			// each extra chunk adds 3 columns, capped at propertiesPerRow chunks. With
			// fieldMaxWidth 25 and propertiesPerRow 4, width 60 gives 3 chunks, so len is 1 + 2 *
			// 3 = 7; a width of 25 or 0 gives 1.
			int len = 1
					+ Math.max(
							Math.min(
									(width / fieldMaxWidth + (width % fieldMaxWidth == 0 ? 0 : 1)) - 1,
									propertiesPerRow - 1), 0) * 3;
			// Wraps when the field would reach the last column or beyond. With 11 columns, x=4 and
			// len 7 gives 11 >= 11 and wraps, while x=8 and len 1 gives 9 and stays. Since len is
			// at most columnCount-2, a field placed at x=0 always fits.
			if (x + len >= columnCount) {
				// y advances by two because odd rows are spacing rows.
				y++;
				y++;
				x = 0;
			}
			columnspans[i] = len;
			recordInfos[i][0] = x;
			recordInfos[i][1] = y;
			// x skips the label, the field span and the gap column: x=0 with len 1 gives a next x
			// of 3.
			x += 1 + len;
			x += 1;
		}

		GridBagLayout gridBagLayout = new GridBagLayout();
		// Label and field columns get minimum width 0, and the gap columns between groups get 5.
		int[] columnWidths = new int[columnCount];
		for (int i = 0; i < propertiesPerRow; i++) {
			columnWidths[3 * i] = 0;
			columnWidths[3 * i + 1] = 0;
			if (i < propertiesPerRow - 1)
				columnWidths[3 * i + 2] = 5;
		}
		// Content sits on even rows with 5-pixel odd gap rows. A last y of 4 gives rowHeights
		// {0,5,0,5,0}.
		int rowCount = 0;
		if (attributeSet.recordCount() > 0)
			rowCount = y + 1;
		int[] rowHeights = new int[rowCount];
		for (int i = 0; i < rowHeights.length; i++) {
			rowHeights[i] = 0;
			if (i < rowHeights.length - 1) {
				i++;
				rowHeights[i] = 5;
			}
		}
		gridBagLayout.columnWidths = columnWidths;
		gridBagLayout.rowHeights = rowHeights;
		setLayout(gridBagLayout);

		x = 0;
		y = 0;
		int columnspan = 0;
		// The second pass places each label at (x,y) and its editor at (x+1,y) across columnspan
		// columns.
		for (int i = 0; i < attributeSet.recordCount(); i++) {
			Record attributeRecord = attributeSet.getRecord(i);
			String attributeType = attributeRecord.getField("ATTR_TYPE").getString();
			// WIDTH is read from the record here, where the first pass used the column width. It
			// sets text field columns and the combo box prototype length.
			int width = attributeRecord.getField("WIDTH").getInt();
			// The formula is parsed again only for the style. It is trimmed here but not in the
			// first pass, so both parses must agree on which segments count.
			String editFormula = attributeRecord.getField("EDT_FML").getString().trim();
			boolean valueRequired = BoolStr.getBoolean(attributeRecord.getField("VAL_REQD").getString());
			x = recordInfos[i][0];
			y = recordInfos[i][1];
			columnspan = columnspans[i];
			JLabel label = new JLabel();
			// Labels of required attributes are drawn in the active-caption system colour.
			label.setText(dataSet.getColumn(attributeType).getCaption() + DataModel.getDefault().promptSymbol);
			if (valueRequired)
				label.setForeground(SystemColor.activeCaption);
			add(label, new GridBagConstraints(x, y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			String editStyle = "S";
			boolean isPickEditStyle = false;
			if (editFormula.length() > 0) {
				String[] editFormulaSegments = editFormula.split("&");
				for (int j = 0; j < editFormulaSegments.length; j++) {
					if (editFormulaSegments[j].length() != 0) {
						String editStylePrefix = editFormulaSegments[j].substring(0, 1).toUpperCase();
						if (editStylePrefix.equals("L")) {
							editStyle = editStylePrefix;
						} else if (editStylePrefix.equals("C")) {
							editStyle = editStylePrefix;
						} else if (editStylePrefix.equals("P")) {
							isPickEditStyle = true;
						}
					}
				}
			}
			Component component = null, panel = null;
			int dataType = dataSet.getColumn(attributeType).getDataType();
			if (editStyle.equals("S")) {
				switch (dataType) {
				case Variant.DATE:
					component = new JdbDatePicker();
					break;
				case Variant.TIME:
					component = new JdbTimePicker();
					break;
				case Variant.TIMESTAMP:
					component = new JdbDateTimePicker();
					break;
				// Numbers, strings, objects and columns with no set type all use a plain text
				// field.
				default:
					component = new JdbTextField();
					((JdbTextField) component).setColumns(width);
				}
			} else if (editStyle.equals("L") || editStyle.equals("C")) {
				JdbComboBox comboBox = new JdbComboBox();
				component = comboBox;
				// The L combo box is editable, so values outside the list can be typed. The C
				// combo box is bound to the $DESC column, so it shows descriptions.
				if (editStyle.equals("L"))
					comboBox.setEditable(true);
				else
					comboBox.setColumnName(attributeType + "$" + "DESC");
				comboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', width));
			}
			// A picker attribute wraps its editor in a panel with a find button on the east side,
			// bound to the same column.
			if (isPickEditStyle) {
				panel = new JPanel();
				((JPanel) panel).setLayout(new BorderLayout());
				((JPanel) panel).add(component, BorderLayout.CENTER);
				JdbButton button = new JdbButton();
				button.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/find.png")));
				button.setMargin(new Insets(0, 0, 0, 0));
				button.setDataSet(dataSet);
				button.setColumnName(attributeType);
				((JPanel) panel).add(button, BorderLayout.EAST);
			}
			if (component != null) {
				((ColumnAware) component).setDataSet(dataSet);
				// The $DESC binding already set on C combo boxes is kept. All other editors bind
				// to attributeType.
				if (((ColumnAware) component).getColumnName() == null
						|| ((ColumnAware) component).getColumnName().length() == 0)
					((ColumnAware) component).setColumnName(attributeType);
				add(panel != null ? panel : component,
						new GridBagConstraints(x + 1, y, columnspan, 1, 1.0, 0.0, GridBagConstraints.CENTER,
								GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			}
		}

		// Runs after every component is added, so that all data-aware components bound to dataSet
		// inside this panel are found and disabled.
		if (!editable) {
			HashMap dataSetAwareComponentsMap = new HashMap();
			HashMap dataAwareComponents = new HashMap();
			dataSetAwareComponentsMap.put(dataSet, dataAwareComponents);
			DataSetHelper.listDataAwareComponents(this, dataSetAwareComponentsMap);
			DataSetHelper.enableDataAwareComponents(dataAwareComponents, false);
		}

		// x, y and columnspan still hold the last attribute's values here. When everything fits on
		// row 0 without filling it, a panel eight 'A' characters wide is placed just after the
		// last field.
		if (attributeSet.recordCount() > 0 && x + 1 + columnspan < columnCount) {
			if (y == 0) {
				JLabel label = new JLabel();
				label.setText(StringUtilities.stringOfChar('A', 8));
				JPanel panel = new JPanel();
				panel.setPreferredSize(label.getPreferredSize());
				add(panel, new GridBagConstraints(x + 1 + columnspan, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			}
		}
	}

	/**
	 * Replaces the row with a fresh one whose columns all start as assigned-null, then sets each
	 * value record's ATTR_VAL, parsed by its definition's DATA_TYPE. A value whose type has no
	 * definition but does have a column, such as a $DESC column, is set null, and one with neither
	 * is ignored. post and mergeChanges mark the loaded row as unchanged for isModified.
	 */
	public void load(RecordSet value) throws Exception {
		if (attributeSet == null || !dataSet.isOpen())
			return;

		loading = true;
		try {
			// Any pending edit is discarded before the rows are emptied.
			dataSet.cancel();
			dataSet.empty();
			dataSet.insertRow(false);
			for (int i = 0; i < dataSet.getColumnCount(); i++)
				dataSet.setAssignedNull(i);
			if (value != null) {
				Variant var = new Variant();
				for (int i = 0; i < value.recordCount(); i++) {
					Record valueRecord = value.getRecord(i);
					String attributeType = valueRecord.getField("ATTR_TYPE").getString();
					String attributeValue = valueRecord.getField("ATTR_VAL").getString();
					// A negative row means no definition matched this ATTR_TYPE.
					int row = attributeSet.locate(0, "ATTR_TYPE", attributeType, 0);
					if (row >= 0) {
						String dataType = attributeSet.getRecord(row).getField("DATA_TYPE").getString();
						if (attributeValue.length() > 0) {
							var.setAsObject(parseValue(attributeValue, dataType), dataSet.getColumn(attributeType)
									.getDataType());
							dataSet.setVariant(attributeType, var);
						} else
							dataSet.setAssignedNull(attributeType);
					} else if (dataSet.hasColumn(attributeType) != null)
						dataSet.setAssignedNull(attributeType);
				}
			}
			dataSet.post();
			dataSet.mergeChanges(true);
		} finally {
			loading = false;
		}
	}

	/**
	 * Runs verify, posts the row, clears value, and appends one record per definition in
	 * definition order. Strings are trimmed and nulls become empty text: NUMBER 12.5 is written as
	 * "12.5" and a DATE as yyyyMMdd. When verify throws, value is left untouched.
	 */
	public void store(RecordSet value) throws Exception {
		if (attributeSet == null || !dataSet.isOpen())
			return;

		verify();
		dataSet.post();
		value.clear();
		for (int i = 0; i < attributeSet.recordCount(); i++) {
			Record attributeRecord = attributeSet.getRecord(i);
			String attributeType = attributeRecord.getField("ATTR_TYPE").getString();
			String dataType = attributeRecord.getField("DATA_TYPE").getString();
			Variant var = new Variant();
			dataSet.getVariant(attributeType, var);
			if (!var.isNull() && dataSet.getColumn(attributeType).getDataType() == Variant.STRING)
				var.setString(var.getString().trim());
			Record valueRecord = value.append();
			valueRecord.getField("ATTR_TYPE").setString(attributeType);
			valueRecord.getField("ATTR_VAL").setString(formatValue(var.isNull() ? null : var.getAsObject(), dataType));
			valueRecord.post();
		}
		// Merging makes the stored row count as unchanged, so isModified returns false afterwards.
		dataSet.mergeChanges(true);
	}

	/**
	 * Reports true while the row is being edited or while changes have not yet been merged by load
	 * or store.
	 */
	public boolean isModified() {
		if (!dataSet.isOpen())
			return false;
		return dataSet.isEditing() || dataSet.changesPending();
	}

	/**
	 * Throws at the first required attribute whose value is null, or an empty string in a string
	 * column. The message is MSG_FIELD_IS_REQUIRED formatted with the attribute name. Before
	 * throwing it focuses any direct child editor bound to that column, which excludes editors
	 * nested inside picker panels.
	 */
	public void verify() throws Exception {
		if (attributeSet == null || !dataSet.isOpen())
			return;

		for (int i = 0; i < attributeSet.recordCount(); i++) {
			Record attributeRecord = attributeSet.getRecord(i);
			String attributeType = attributeRecord.getField("ATTR_TYPE").getString();
			String attributeName = attributeRecord.getField("ATTR_NAME").getString();
			boolean valueRequired = BoolStr.getBoolean(attributeRecord.getField("VAL_REQD").getString());
			if (valueRequired
					&& (dataSet.isNull(attributeType) || dataSet.getColumn(attributeType).getDataType() == Variant.STRING
							&& dataSet.getString(attributeType).length() == 0)) {
				for (Component component : getComponents()) {
					if (component instanceof ColumnAware && ((ColumnAware) component).getColumnName().equals(attributeType)) {
						this.requestFocusInWindow();
						component.requestFocusInWindow();
					}
				}
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_FIELD_IS_REQUIRED"), attributeName));
			}
		}
	}

	/**
	 * The dataset is opened with no columns so that isOpen holds from construction. build later
	 * replaces the columns.
	 */
	private void initDataSet() {
		dataSet = new StorageDataSet();
		dataSet.open();
	}
}
