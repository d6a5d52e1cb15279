/*
 * Builds a Swing filter form from a string-keyed definition and keeps the entered criteria in a
 * one-row StorageDataSet. build or setSchema calls rebuildFields, which turns the FIELDS list and
 * the per-field F.<field>.* keys into filter columns, lookup description columns and bound
 * editors. layoutFields then places labels and editors on a GridBagLayout sized by the current
 * width. Each edit in that data set notifies FilterListeners, which can test rows in memory with
 * match, while the refresh button turns the values into a ConditionTree through buildFilterTree
 * for RefreshListeners. Several named definitions can be registered as schemas, loaded from
 * properties by loadConfig and switched with radio buttons; list, code and picker values can come
 * from variables, queries and dynamic tables held by the panel.
 */
package com.jalratro.workbench.panelbase;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbDateTimePicker;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.JdbTimePicker;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnAware;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnChangeListener;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ItemListDescriptor;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.swing.JMultiValuePicker;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ParameterValueCoder;
import com.jalratro.workbench.clientutil.ParameterValueLister;
import com.jalratro.workbench.clientutil.ParameterValuePicker;
import com.jalratro.workbench.clientutil.ParameterValueQuery;
import com.jalratro.workbench.clientutil.ParameterValueQueryable;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.ElementList;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * rebuildFields must run before layoutFields, because the layout reads filterColumns, fieldLabels,
 * fieldEditors and definition, which only rebuildFields fills. The public build and setSchema
 * methods keep that order.
 */
public class DataSetFilterPanel extends JPanel {
	private static final long serialVersionUID = 7480884388577759139L;

	/**
	 * Called with the filter row whenever a filter column changes outside the re-entrancy guard,
	 * and once more by clearFilter after the row is emptied.
	 */
	public interface FilterListener {
		public void filter(ReadRow filterRow);
	}

	/**
	 * Receives the tree built by buildFilterTree() when the refresh button is pressed and no
	 * Action is attached to it.
	 */
	public interface RefreshListener {
		public void refresh(ConditionTree filterTree);
	}

	/**
	 * Runs at the end of rebuildFields, after the filter data set has been reopened with the new
	 * columns and before the Initializer, so it can change column properties; adjustFilter runs it
	 * again on demand.
	 */
	public interface Adjuster {
		public void adjust(DataSet filterDataSet);
	}

	/**
	 * Runs after every rebuild and after clearFilter empties the row, so it is where default
	 * filter values can be put.
	 */
	public interface Initializer {
		public void initialize(DataSet filterDataSet);
	}
	
	/**
	 * Reacts only when the width leaves the band set by the last layoutFields, so resizing within
	 * the band where the same FLDS_PER_ROW entry applies does not rebuild the grid.
	 */
	private class ThisComponentListener extends ComponentAdapter {
		@Override
		public void componentResized(ComponentEvent e) {
			double width = e.getComponent().getSize().getWidth();
			if (width < lowerWidthLimit || width > upperWidthLimit) {
				layoutFields();
			}
		}
	}

	/**
	 * Schema definitions, data sets and captions are kept in three maps under the same schema
	 * name; addSchema, removeSchema and clearSchema change all three together.
	 */
	private HashMap<String, HashMap<String, String>> schemaDefinitions = 
		new HashMap<String, HashMap<String, String>>();
	private HashMap<String, DataSet> schemaDataSets =
		new HashMap<String, DataSet>();
	private HashMap<String, String> schemaCaptions = 
		new HashMap<String, String>();
	/**
	 * Null after build, after clearSchema, or before any schema is chosen.
	 */
	private String currentSchema = null;
	/**
	 * Active definition, assigned only at the end of a rebuild that got both a data set and a
	 * definition. It is read by the layout, match, buildFilterTree and the clear-other-columns
	 * listener.
	 */
	private HashMap<String, String> definition = null;

	/**
	 * Values for $V. references, used when list and code names are resolved during a rebuild and
	 * when picker parameters are resolved at pick time; getVariables exposes this live map.
	 */
	private HashMap<String, Object> variables = new HashMap<String, Object>();
	/**
	 * Named queries for $Q. picker parameters, looked up before
	 * ParameterValueQuery.defaultQueries.
	 */
	private HashMap<String, ParameterValueQueryable> queries = new HashMap<String, ParameterValueQueryable>();

	/**
	 * Tables for $D. list and code sources, keyed by name. rebuildFields keeps them but clears the
	 * matching component registries, which list the editors that the set*Table methods must
	 * refresh.
	 */
	private HashMap<String, Object[]> dynamicListTables = new HashMap<String, Object[]>();
	private HashMap<String, ArrayList<Component>> dynamicListComponents = new HashMap<String, ArrayList<Component>>();
	/**
	 * Each code row holds the code at index 0 and its description at index 1.
	 */
	private HashMap<String, Object[][]> dynamicCodeTables = new HashMap<String, Object[][]>();
	private HashMap<String, ArrayList<Component>> dynamicCodeComponents = new HashMap<String, ArrayList<Component>>();

	/**
	 * Filter field names in FIELDS order. A name may carry a '#' suffix, such as AMOUNT#FROM and
	 * AMOUNT#TO, so one source column can be filtered twice; the part before '#' names the source
	 * column.
	 */
	private ArrayList<String> filterColumns = new ArrayList<String>();
	/**
	 * Data type of the source column, which can differ from the filter column: multiple-value and
	 * NL fields are stored as strings, and this type is what their parts are parsed and formatted
	 * with.
	 */
	private HashMap<String, Integer> fieldDataTypes = new HashMap<String, Integer>();
	/**
	 * Operator per field from F.<field>.OP, "=" when absent.
	 */
	private HashMap<String, String> fieldOperators = new HashMap<String, String>();

	/**
	 * Holds the single row of entered filter values; every editor binds to it, and it is reopened
	 * with new columns on each rebuild.
	 */
	private StorageDataSet filterDataSet = new StorageDataSet();

	/**
	 * Width band, in pixels, in which the current fields-per-row choice holds; set by layoutFields
	 * and checked by ThisComponentListener.
	 */
	private int upperWidthLimit = Integer.MAX_VALUE;
	private int lowerWidthLimit = 0;

	private ArrayList<FilterListener> filterListeners = 
		new ArrayList<FilterListener>();
	private ArrayList<RefreshListener> refreshListeners = 
		new ArrayList<RefreshListener>();

	/**
	 * Notified with a "layout" event carrying null old and new values each time layoutFields
	 * finishes.
	 */
	private ArrayList<PropertyChangeListener> layoutListeners = 
		new ArrayList<PropertyChangeListener>();

	private JLabel schemaPromptLabel = new JLabel();
	private JPanel schemaSwitchPanel = new JPanel();
	private HashMap<String, JRadioButton> schemaRadioButtons = new HashMap<String, JRadioButton>();
	private ButtonGroup schemaButtonGroup = new ButtonGroup();
	private HashMap<String, JLabel> fieldLabels = new HashMap<String, JLabel>();
	private HashMap<String, JComponent> fieldEditors = new HashMap<String, JComponent>();
	/**
	 * Created on first need and reused across layouts.
	 */
	private JPanel spacerPanel = null;
	private JPanel bottomPanel = new JPanel();
	private JButton clearButton = new JButton();
	private JButton refreshButton = new JButton();
	private boolean schemaSwitchVisible = false;

	/**
	 * Set while the data set listener runs, so the column changes it causes by nulling other
	 * columns do not start another round of clearing and listener calls.
	 */
	private boolean inColumnChange = false;

	/**
	 * Gaps count grid cells, not pixels. layoutFields turns a zero gap into one 5-pixel cell when
	 * the panel has a border, except the top gap under a titled border with a title, and these
	 * changes stay in the fields.
	 */
	public int topGap = 0;
	public int bottomGap = 0;
	public int leftGap = 0;
	public int rightGap = 0;
	public int fieldMaxWidth = 25;
	public Adjuster adjuster = null;
	public Initializer initializer = null;

	/**
	 * Supplies the IS_NULL and IS_NOT_NULL captions for NL fields; the bundle is named Res in this
	 * class's package.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(DataSetFilterPanel.class.getPackage()
			.getName() + ".Res");

	/**
	 * Wires the resize listener, the data set listener that clears dependent columns and notifies
	 * FilterListeners, and the clear and refresh buttons. Fields appear only after a build or a
	 * schema selection.
	 */
	public DataSetFilterPanel() {
		super();

		bottomPanel.setLayout(new BorderLayout());

		this.addComponentListener(new ThisComponentListener());

		try {
			// One listener on the whole data set sees changes to any filter column; the checked
			// exceptions of the registration are swallowed.
			filterDataSet.addColumnChangeListener(new ColumnChangeListener() {
				public void changed(DataSet source, Column column, Variant oldValue) {
					if (inColumnChange)
						return;
					inColumnChange = true;
					try {
						// Clear other columns
						String clear = definition.get("F." + column.getColumnName() + ".CLR");
						// F.<column>.CLR lists fields, separated by ';', to null when this column
						// changes. Example: F.REGION.CLR=CITY;STORE nulls CITY and STORE when
						// REGION is edited, skipping names that are blank, not columns, or already
						// null.
						if (clear != null && clear.length() > 0) {
							String[] clears = clear.split(";");
							for (String c : clears) {
								c = c.trim();
								if (c.length() > 0 && filterDataSet.hasColumn(c) != null && !filterDataSet.isNull(c)) {
									filterDataSet.setUnassignedNull(c);
								}
							}
						}

						// Runs after the clearing, so listeners see the row with dependent fields
						// already nulled.
						for (FilterListener filterListener : filterListeners) {
							filterListener.filter(source);
						}
					} finally {
						// Resetting in finally keeps a failing listener from leaving the guard set
						// and silencing later changes.
						inColumnChange = false;
					}
				}

				public void validate(DataSet source, Column column, Variant oldValue) throws Exception, DataSetException {
				}
			});
		} catch (Exception ex) {
		}

		schemaSwitchPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

		clearButton.setText(DataModel.getDefault().getCaption("CLEAR"));
		clearButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				clearFilter();
			}
		});

		refreshButton.setText(DataModel.getDefault().getCaption("REFRESH"));
		refreshButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// An Action attached through getRefreshButton takes over, and this listener then
				// does nothing.
				if (refreshButton.getAction() != null)
					return;
				// This may throw a RuntimeException for a blank required field or for an empty
				// filter that EMP_FBD forbids; it propagates out of the button event and the
				// listeners are skipped.
				ConditionTree filterTree = buildFilterTree();
				for (RefreshListener refreshListener : refreshListeners)
					refreshListener.refresh(filterTree);
			}
		});
	}

	/**
	 * Rebuilds the filter model in two passes over the field list. The first creates the filter
	 * data set's columns, item lists, code pick lists and picker hooks; the second, after the data
	 * set is reopened with those columns, creates a label and a bound editor for each field. Local
	 * maps carry lists, codes, editor types and dynamic sources from the first pass to the second.
	 */
	private void rebuildFields(DataSet sourceDataSet, HashMap<String, String> definition) {
		filterColumns.clear();
		fieldDataTypes.clear();
		fieldOperators.clear();
		fieldLabels.clear();
		// Old editors are detached from the data set, including the children of wrapper panels
		// that hold a pick button, so they stop tracking columns about to be dropped.
		for (JComponent fieldEditor : fieldEditors.values()) {
			if (fieldEditor instanceof ColumnAware)
				((ColumnAware) fieldEditor).setDataSet(null);
			else
				for (Component comp : fieldEditor.getComponents())
					if (comp instanceof ColumnAware)
						((ColumnAware) comp).setDataSet(null);
		}
		fieldEditors.clear();
		// The dynamic tables themselves stay, so tables set earlier seed the editors built below.
		dynamicListComponents.clear();
		dynamicCodeComponents.clear();

		// With no data set or definition the field state is left empty, while the filter data set
		// and the definition field keep their previous contents.
		if (sourceDataSet == null || definition == null)
			return;

		HashMap<String, Object[]> defaultLists = new HashMap<String, Object[]>();
		HashMap<String, Object[][]> defaultCodes = new HashMap<String, Object[][]>();
		HashMap<String, String> dynamicSources = new HashMap<String, String>();

		// FIELDS is a ';'-separated list such as "AMOUNT;AMOUNT#TO;STATUS".
		String fields = definition.get("FIELDS");
		if (fields != null && fields.length() > 0) {
			for (String f : fields.split(";")) {
				f = f.trim();
				int p = f.indexOf('#');
				String f1;
				if (p >= 0)
					f1 = f.substring(0, p);
				else
					f1 = f;
				if (f.length() > 0) {
					// A field the source lacks is still kept when F.<base>.D holds a column
					// description that the Column string constructor accepts. The D key uses the
					// name before '#', while every other per-field key uses the full name with its
					// suffix.
					boolean exists = sourceDataSet.hasColumn(f1) != null;
					if (!exists) {
						try {
							new Column(definition.get("F." + f1 + ".D"));
							exists = true;
						} catch (Exception ex) {
						}
					}
					if (exists)
						filterColumns.add(f);
				}
			}
		}

		Column filterColumn;
		String operator;
		String caption;
		boolean multiple;
		HashMap<String, String> editorFlags = new HashMap<String, String>();
		// Columns for the filter data set: one per field plus a <field>$DESC lookup column for
		// each single-valued code field.
		ArrayList<Column> filterColumns1 = new ArrayList<Column>();
		for (int i = 0; i < filterColumns.size(); i++) {
			String f = filterColumns.get(i);
			String f1 = f;
			int p = f.indexOf('#');
			if (p >= 0)
				f1 = f.substring(0, p);
			filterColumn = sourceDataSet.hasColumn(f1);
			if (filterColumn == null) {
				// Builds the column again from F.<base>.D, which the first loop already checked.
				filterColumn = new Column(definition.get("F." + f1 + ".D"));
			}

			// The operators handled further down are =, >, >=, <, <=, !=, LK, NK, LL, RL and NL.
			operator = definition.get("F." + f + ".OP");
			if (operator == null || operator.length() == 0)
				operator = "=";
			fieldOperators.put(f, operator);

			// The filter column takes the field name, suffix included, and copies caption, type,
			// size, case and display mask from the source column.
			Column column = new Column();
			column.setColumnName(f);
			column.setCaption(filterColumn.getCaption());
			column.setDataType(filterColumn.getDataType());
			column.setPrecision(filterColumn.getPrecision());
			column.setScale(filterColumn.getScale());
			column.setWidth(filterColumn.getWidth());
			column.setCharacterCase(filterColumn.getCharacterCase());
			if (filterColumn.getDisplayMask() != null)
				column.setDisplayMask(filterColumn.getDisplayMask());

			// NL stores a one-character T or F code. A multiple-value field stores its values as
			// one ';'-joined string, so its type becomes STRING and the source type is kept in
			// fieldDataTypes for parsing the parts.
			multiple = !operator.equals("NL") && BoolStr.getBoolean(definition.get("F." + f + ".M"));
			if (operator.equals("NL")) {
				column.setDataType(Variant.STRING);
				column.setPrecision(1);
				column.setScale(0);
			} else if (multiple) {
				column.setDataType(Variant.STRING);
				column.setPrecision(0);
				column.setScale(0);
			}

			filterColumns1.add(column);
			fieldDataTypes.put(f, filterColumn.getDataType());

			boolean hasEditorFlags = false;
			String editorFlags1 = "";
			String editorType = "S";
			String editorFlags2 = "";
			// F.<field>.EF holds '&'-separated parts whose first letter picks the kind: L a value
			// list, C a code list, P a picker. Case is ignored, and a later L or C part replaces
			// an earlier one. Example: "C@STATUS&P@FIND_ORDER" gives a code list named STATUS plus
			// a picker.
			String editorTypeFlags = definition.get("F." + f + ".EF");
			// NL ignores any EF value and gets a two-entry code list, T for is-null and F for
			// is-not-null, captioned from the resource bundle.
			if (operator.equals("NL")) {
				editorTypeFlags = new StringBuilder().append("C(T|")
						.append(resourceBundle.getString("IS_NULL")).append(",").append("F").append("|")
						.append(resourceBundle.getString("IS_NOT_NULL")).append(")").toString();
			}
			if (editorTypeFlags != null && editorTypeFlags.length() > 0) {
				for (String etf : editorTypeFlags.split("&")) {
					if (etf.length() == 0)
						continue;
					String t = Character.toString(etf.charAt(0)).toUpperCase();
					if (t.equals("L")) {
						editorType = t;
						editorFlags2 = etf.substring(1);
					} else if (t.equals("C")) {
						editorType = t;
						editorFlags2 = etf.substring(1);
					} else if (t.equals("P")) {
						hasEditorFlags = true;
						editorFlags1 = etf.substring(1);
					}
				}
			}
			editorFlags.put(f, editorType);

			// List sources: "@name" from ParameterValueLister, "@$V.var" with the name taken from
			// a variable, "@$D.name" from a dynamic table, or an inline "(a,b,c)".
			if (editorType.equals("L")) {
				Object[] defaultList = null;
				if (editorFlags2.length() > 1 && editorFlags2.charAt(0) == '@') {
					String defaultListName = editorFlags2.substring(1);
					if (defaultListName.startsWith("$D.")) {
						String variableName = defaultListName.substring(3);
						// A missing dynamic table is registered as empty, so setDynamicListTable
						// can fill it later, and the field is recorded so its editor joins that
						// table's component list.
						defaultList = dynamicListTables.get(variableName);
						if (defaultList == null) {
							defaultList = new Object[0];
							dynamicListTables.put(variableName, defaultList);
						}
						dynamicSources.put(f, "L@" + variableName);
					} else {
						if (defaultListName.startsWith("$V.")) {
							// If the variable is unset, the literal text including "$V." is passed
							// to the lister as the name.
							Object value = variables.get(defaultListName.substring(3));
							if (value != null)
								defaultListName = value.toString();
						}
						defaultList = ParameterValueLister.defaultLister.get(defaultListName);
					}
					// Single-valued fields get the list as the column's item list for the combo
					// box; multiple-value fields receive it in the picker built in the second
					// pass.
					if (!multiple)
						column.setItemList(new ItemListDescriptor(defaultList, true));
				} else if (editorFlags2.length() > 2 && editorFlags2.charAt(0) == '('
						&& editorFlags2.charAt(editorFlags2.length() - 1) == ')') {
					// Inline entries use the compact literal forms of parseValue. Example on a
					// BIGDECIMAL field: "(10,20,x)" keeps 10 and 20, while x throws and is
					// dropped; an empty entry is added as null.
					String[] defaultListStrings = editorFlags2.substring(1, editorFlags2.length() - 1).split(",");
					ArrayList<Object> defaultList1 = new ArrayList<Object>();
					for (String s : defaultListStrings) {
						try {
							defaultList1.add(parseValue(s, filterColumn.getDataType()));
						} catch (Exception ex) {
						}
					}
					defaultList = defaultList1.toArray();
					if (!multiple)
						column.setItemList(new ItemListDescriptor(defaultList1.toArray(), true));
				}
				if (defaultList != null)
					defaultLists.put(f, defaultList);
			} else if (editorType.equals("C")) {
				Object[][] defaultCode = null;
				String defaultCodeName = null;
				StorageDataSet picklistDataSet = null;
				// Code sources use the same "@name", "@$V.var", "@$D.name" and inline forms as
				// lists, but resolve through ParameterValueCoder and the dynamic code tables.
				if (editorFlags2.length() > 1 && editorFlags2.charAt(0) == '@'
						|| editorFlags2.length() > 2 && editorFlags2.charAt(0) == '('
								&& editorFlags2.charAt(editorFlags2.length() - 1) == ')') {
					if (editorFlags2.charAt(0) != '@') {
						// Each entry is "code|description", and the description defaults to the
						// code. Codes are parsed like list values and stay text where that fails.
						// Example: "(1|Open,2)" on a string field gives {"1","Open"} and {"2","2"}.
						String[] defaultCodeStrings = editorFlags2.substring(1, editorFlags2.length() - 1).split(",");
						defaultCode = new Object[defaultCodeStrings.length][2];
						for (int j = 0; j < defaultCodeStrings.length; j++) {
							String[] defaultCode1 = defaultCodeStrings[j].split("\\|");
							try {
								// A multiple-value column is STRING, so codes are parsed with the
								// source type; otherwise they are parsed with the filter column
								// type, which is STRING for NL and leaves T and F as plain
								// strings.
								defaultCode[j][0] = parseValue(defaultCode1[0], multiple ? filterColumn.getDataType() : column.getDataType());
							} catch (Exception ex) {
							}
							if (defaultCode[j][0] == null)
								defaultCode[j][0] = defaultCode1[0];
							defaultCode[j][1] = defaultCode1.length > 1 ? defaultCode1[1] : defaultCode1[0];
						}
					} else {
						defaultCodeName = editorFlags2.substring(1);
						if (defaultCodeName.startsWith("$D.")) {
							defaultCodeName = defaultCodeName.substring(3);
							defaultCode = dynamicCodeTables.get(defaultCodeName);
							// Same placeholder rule as for lists: an empty table is registered so
							// setDynamicCodeTable can fill it later.
							if (defaultCode == null) {
								defaultCode = new Object[0][];
								dynamicCodeTables.put(defaultCodeName, defaultCode);
							}
							dynamicSources.put(f, "C@" + defaultCodeName);
						} else {
							if (defaultCodeName.startsWith("$V.")) {
								Object value = variables.get(defaultCodeName.substring(3));
								if (value != null)
									defaultCodeName = value.toString();
							}
							defaultCode = ParameterValueCoder.defaultCoder.get(defaultCodeName);
						}
					}
					// Only single-valued fields get a pick list data set, where CODE shares the
					// filter column's type and DESCRIPTION is a 50-character string. The first row
					// has a null code and an empty description, giving the combo box an entry that
					// means no filter.
					if (!multiple) {
						picklistDataSet = new StorageDataSet();
						Column[] columns = new Column[2];
						columns[0] = column.cloneColumn();
						columns[0].setColumnName("CODE");
						columns[1] = new Column();
						columns[1].setDataType(Variant.STRING);
						columns[1].setPrecision(50);
						columns[1].setColumnName("DESCRIPTION");
						picklistDataSet.setColumns(columns);
						picklistDataSet.open();
						picklistDataSet.insertRow(false);
						picklistDataSet.setAssignedNull("CODE");
						picklistDataSet.setString("DESCRIPTION", "");
						picklistDataSet.post();
						Variant v = new Variant();
						for (int j = 0; j < defaultCode.length; j++) {
							picklistDataSet.insertRow(false);
							// Each code is converted to the filter column's type to fit the CODE
							// column.
							v.setAsObject(defaultCode[j][0], column.getDataType());
							picklistDataSet.setVariant("CODE", v);
							picklistDataSet.setString("DESCRIPTION", defaultCode[j][1].toString());
							picklistDataSet.post();
						}
					}
				}
				if (defaultCode != null)
					defaultCodes.put(f, defaultCode);
				if (picklistDataSet != null) {
					Column picklistColumn = new Column();

					// Looks for a source column whose caption can label the code field. The base
					// name loses its last _ID, or else _CODE, or else _NUM. Example: CUSTOMER_ID
					// gives CUSTOMER, and then CUSTOMER_CODE, CUSTOMER_NUM, CUSTOMER_NAME and
					// CUSTOMER_DESC are tried.
					Column resolveColumn = null;
					String fn = f1;
					int pos = f1.lastIndexOf("_ID");
					if (pos >= 0)
						fn = f1.substring(0, pos);
					else {
						pos = f1.lastIndexOf("_CODE");
						if (pos >= 0)
							fn = f1.substring(0, pos);
						else {
							pos = f1.lastIndexOf("_NUM");
							if (pos >= 0)
								fn = f1.substring(0, pos);
						}
					}

					String[] sufs = new String[] { "_CODE", "_NUM", "_NAME", "_DESC" };
					// When the code table name ends in one of the suffixes, that suffix is tried
					// first by swapping it into slot 0. Example: a table named CUSTOMER_NAME gives
					// the order _NAME, _NUM, _CODE, _DESC.
					if (defaultCodeName != null) {
						for (int l = 0; l < sufs.length; l++) {
							if (defaultCodeName.endsWith(sufs[l])) {
								if (l > 0) {
									String suf = sufs[0];
									sufs[0] = sufs[l];
									sufs[l] = suf;
								}
								break;
							}
						}
					}

					// A candidate is accepted if it is not a lookup, or if it is a lookup whose
					// pick list writes exactly one destination column and that column is this
					// field's base name.
					for (String suf : sufs) {
						resolveColumn = sourceDataSet.hasColumn(fn + suf);
						if (resolveColumn != null) {
							if (resolveColumn.getCalcType() != com.borland.dx.dataset.CalcType.LOOKUP) {
								break;
							} else {
								PickListDescriptor pickList = resolveColumn.getPickList();
								if (pickList != null) {
									if (pickList.getDestinationColumns().length == 1) {
										if (pickList.getDestinationColumns()[0].equals(f1)) {
											break;
										}
									}
								}
							}
						}
						// Cleared on every rejected candidate, so an exhausted loop leaves no
						// match and the filter column's own caption is used.
						resolveColumn = null;
					}
					if (resolveColumn != null && resolveColumn.getCaption() != null && resolveColumn.getCaption().length() > 0)
						picklistColumn.setCaption(resolveColumn.getCaption());
					else
						picklistColumn.setCaption(column.getCaption());
					// The <field>$DESC lookup column maps the field's value to CODE in the pick
					// list data set and shows DESCRIPTION; the single-value code combo box binds
					// to this column instead of the field.
					picklistColumn.setColumnName(f + "$DESC");
					picklistColumn.setDataType(Variant.STRING);
					picklistColumn.setCalcType(com.borland.dx.dataset.CalcType.LOOKUP);
					picklistColumn.setPickList(new PickListDescriptor(picklistDataSet, new String[] { "CODE" },
							new String[] { "DESCRIPTION" }, new String[] { f }, "DESCRIPTION", true));

					filterColumns1.add(picklistColumn);
				}
			}

			// Picker syntax: "P@name?key=value|key=value", where a key without '=' maps to null.
			// Because '|' separates entries in a one-line config, it is written "&P&" there and
			// buildFilterDefinition turns it back into '|'.
			if (hasEditorFlags && editorFlags1.length() >= 2 && editorFlags1.charAt(0) == '@') {
				try {
					int second = editorFlags1.indexOf('?');
					String pickerName = null;
					// A '?' right after '@' does not count as a separator, so the whole rest
					// becomes the picker name.
					if (second > 1)
						pickerName = editorFlags1.substring(1, second);
					else
						pickerName = editorFlags1.substring(1);
					final HashMap<String, String> pickerParams = new HashMap<String, String>();
					if (second > 1 && second < editorFlags1.length() - 1) {
						for (String pair : editorFlags1.substring(second + 1).split("\\|")) {
							String[] assignment = pair.split("=");
							pickerParams.put(assignment[0], assignment.length > 1 ? assignment[1] : null);
						}
					}

					final String pickerName1 = pickerName;
					final boolean multiple1 = multiple;
					// Custom-editable columns get a pick button in the second pass, which checks
					// this flag on the filter data set's column.
					column.setCustomEditable(true);
					column.addColumnCustomEditListener(new ColumnCustomEditListener() {
						// Runs when the pick button is used. It passes the nearest window or
						// internal frame as parent and resolves $F., $Q. and $V. parameters at
						// that moment, so they see the current filter values.
						public Variant customEdit(DataSet source, Column column) {
							VariantHolder value = new VariantHolder();
							// Nearest enclosing window or internal frame
							Container parent = getParent();
							while (parent != null) {
								if (parent instanceof Window || parent instanceof JInternalFrame)
									break;
								parent = parent.getParent();
							}
							if (ParameterValuePicker.defaultPicker.pick(parent, pickerName1,
									resolveReferences(pickerParams), multiple1, value)) {
								if (value.value == null)
									return null;
								Variant v = new Variant();
								// Multiple-value fields append the picked values, formatted with
								// the source type, to the ';' list already in the field;
								// single-valued fields take the value converted to the column
								// type.
								if (multiple1) {
									ElementList valueList = new ElementList(source.getString(column.getColumnName()));
									if (value.value.getClass().isArray()) {
										for (Object val : (Object[]) value.value) {
											valueList.add(formatValue(val, fieldDataTypes.get(column.getColumnName())));
										}
									} else {
										valueList.add(formatValue(value.value, fieldDataTypes.get(column.getColumnName())));
									}
									v.setString(valueList.toString());
								} else {
									v.setAsObject(value.value, column.getDataType());
								}
								return v;
							} else
								return null;
						}
					});
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		Column[] newFilterColumns = filterColumns1.toArray(new Column[0]);

		// An open data set is cancelled, reset and closed, then its columns are dropped from the
		// last index down so removals do not shift the indexes still to be visited.
		if (filterDataSet.isOpen()) {
			filterDataSet.cancel();
			filterDataSet.reset();
			filterDataSet.close();
			for (int i = filterDataSet.getColumnCount() - 1; i >= 0; i--) {
				Column column = filterDataSet.getColumn(i);
				filterDataSet.dropColumn(column);
			}
		}

		filterDataSet.setColumns(newFilterColumns);
		filterDataSet.open();

		// Second pass: builds one label and one editor per field against the reopened data set.
		for (int i = 0; i < filterColumns.size(); i++) {
			String f = filterColumns.get(i);
			filterColumn = filterDataSet.getColumn(f);
			// Editor width in characters is the column width capped at 5, unless F.<field>.C sets
			// it; negatives become 0 and unparseable values are ignored. Example: a width-30
			// column gets 5, and C=12 gives 12.
			int width = filterColumn.getWidth();
			if (width > 5)
				width = 5;
			try {
				String width1 = definition.get("F." + f + ".C");
				if (width1 != null && width1.length() > 0)
					width = Integer.parseInt(width1);
			} catch (NumberFormatException ex) {
			}
			if (width < 0)
				width = 0;
			operator = fieldOperators.get(f);
			int dataType = fieldDataTypes.get(f);
			String editorType = editorFlags.get(f);
			multiple = !operator.equals("NL") && BoolStr.getBoolean(definition.get("F." + f + ".M"));
			if (operator.equals("NL")) {
				editorType = "C";
			}

			JLabel label = new JLabel();
			// F.<field>.R marks a required field: its label is colored, and buildFilterTree
			// rejects it when blank.
			if (BoolStr.getBoolean(definition.get("F." + f + ".R")))
				label.setForeground(SystemColor.activeCaption);
			caption = filterColumn.getCaption();
			// Code fields take the caption of their $DESC column, which may be borrowed from a
			// related source column.
			if (editorType.equals("C")) {
				Column descColumn = filterDataSet.hasColumn(f + "$DESC");
				if (descColumn != null) {
					caption = descColumn.getCaption();
				}
			}
			// The operator is shown in the label. Example: caption Amount reads "Amount>=" with >=
			// and "%Amount%" with LK, each followed by the prompt symbol.
			if (operator.equals(">")) {
				caption = caption + ">";
			} else if (operator.equals(">=")) {
				caption = caption + ">=";
			} else if (operator.equals("<=")) {
				caption = caption + "<=";
			} else if (operator.equals("<")) {
				caption = caption + "<";
			} else if (operator.equals("!=")) {
				caption = caption + "!=";
			} else if (operator.equals("LK")) {
				caption = "%" + caption + "%";
			} else if (operator.equals("LL")) {
				caption = caption + "%";
			} else if (operator.equals("RL")) {
				caption = "%" + caption;
			} else if (operator.equals("NK")) {
				caption = caption + "!%";
			}
			label.setText(caption + DataModel.getDefault().promptSymbol);
			fieldLabels.put(f, label);

			JComponent editor = null;
			JPanel editor1 = null;
			// List and code editors fed by a $D. table are added to that table's component list so
			// setDynamicListTable and setDynamicCodeTable can refresh them.
			if (editorType.equals("C") || editorType.equals("L")) {
				ArrayList<Component> valueComponents = null;
				ArrayList<Component> codeComponents = null;
				String dynamicSource = dynamicSources.get(f);
				if (dynamicSource != null && dynamicSource.startsWith("L@")) {
					String sourceName = dynamicSource.substring(2);
					valueComponents = dynamicListComponents.get(sourceName);
					if (valueComponents == null) {
						valueComponents = new ArrayList<Component>();
						dynamicListComponents.put(sourceName, valueComponents);
					}
				} else if (dynamicSource != null && dynamicSource.startsWith("C@")) {
					String sourceName = dynamicSource.substring(2);
					codeComponents = dynamicCodeComponents.get(sourceName);
					if (codeComponents == null) {
						codeComponents = new ArrayList<Component>();
						dynamicCodeComponents.put(sourceName, codeComponents);
					}
				}
				// Multiple values use a picker kept in step with the field both ways. A "changed"
				// event writes the selected values, formatted with the source type and joined by
				// ';', into the field, or nulls it when none are selected; a change of the field
				// parses the text back into the selection. Example: picking 10 and 20 on a
				// BIGDECIMAL field stores "10;20".
				if (multiple) {
					final JMultiValuePicker picker = new JMultiValuePicker();
					picker.setColumns(width);
					editor = picker;
					try {
						if (editorType.equals("L")) {
							Object[] defaultList = defaultLists.get(f);
							if (defaultList != null)
								picker.setSelectableItems(defaultList);
							editor.addPropertyChangeListener("changed", new PropertyChangeListener() {
								public void propertyChange(PropertyChangeEvent event) {
									Object[] selectedValues = picker.getSelectedItems();
									if (selectedValues != null && selectedValues.length != 0) {
										StringBuffer selectedString = new StringBuffer();
										for (Object selectedValue : selectedValues) {
											if (selectedString.length() > 0)
												selectedString.append(';');
											selectedString.append(formatValue(selectedValue, dataType));
										}
										filterDataSet.setString(f, selectedString.toString());
									} else
										filterDataSet.setAssignedNull(f);
								}
							});
							filterDataSet.getColumn(f).addColumnChangeListener(new ColumnChangeAdapter() {
								public void changed(DataSet source, Column column, Variant value) {
									ArrayList<Object> selectedValues = new ArrayList<Object>();
									String text = value.isNull() ? "" : value.getString();
									for (String r : text.split(";")) {
										r = r.trim();
										if (r.length() == 0)
											continue;
										try {
											// Parts that fail to parse are printed and left out of
											// the selection.
											selectedValues.add(parseFormattedValue(r, dataType));
										} catch (Exception ex) {
											ex.printStackTrace();
										}
									}
									picker.setSelectedItems(selectedValues.toArray(new Object[0]));
								}
							});
						} else {
							Object[][] defaultCode = defaultCodes.get(f);
							if (defaultCode != null) {
								// Code pickers show CodeValue items but store only the codes; the
								// reverse direction rebuilds selections as CodeValues with null
								// descriptions.
								ArrayList<CodeValue> codeValues = new ArrayList<CodeValue>();
								for (Object[] code : defaultCode) {
									codeValues.add(new CodeValue(code[0], code[1]));
								}
								picker.setSelectableItems(codeValues.toArray(new CodeValue[0]));
							}
							editor.addPropertyChangeListener("changed", new PropertyChangeListener() {
								public void propertyChange(PropertyChangeEvent event) {
									Object[] selectedValues = picker.getSelectedItems();
									if (selectedValues != null && selectedValues.length != 0) {
										StringBuffer selectedString = new StringBuffer();
										for (Object selectedValue : selectedValues) {
											if (selectedString.length() > 0)
												selectedString.append(';');
											selectedString.append(formatValue(((CodeValue) selectedValue).code, dataType));
										}
										filterDataSet.setString(f, selectedString.toString());
									} else
										filterDataSet.setAssignedNull(f);
								}
							});
							filterDataSet.getColumn(f).addColumnChangeListener(new ColumnChangeAdapter() {
								public void changed(DataSet source, Column column, Variant value) {
									ArrayList<CodeValue> selectedValues = new ArrayList<CodeValue>();
									String text = value.isNull() ? "" : value.getString();
									for (String r : text.split(";")) {
										r = r.trim();
										if (r.length() == 0)
											continue;
										try {
											selectedValues.add(new CodeValue(parseFormattedValue(r, dataType), null));
										} catch (Exception ex) {
											ex.printStackTrace();
										}
									}
									picker.setSelectedItems(selectedValues.toArray(new Object[0]));
								}
							});
						}
						if (valueComponents != null)
							valueComponents.add(picker);
						else if (codeComponents != null)
							codeComponents.add(picker);
					} catch (Exception ex) {
					}
				} else {
					// Single values use a combo box. List fields stay editable so values outside
					// the list can be typed, and code fields bind to the $DESC lookup column so
					// the description is shown.
					JdbComboBox comboBox = new JdbComboBox();
					editor = comboBox;
					if (editorType.equals("L"))
						comboBox.setEditable(true);
					else
						comboBox.setColumnName(f + "$" + "DESC");
					// A prototype of width 'A' characters sizes the combo box.
					comboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', width));
					if (valueComponents != null)
						valueComponents.add(comboBox);
					else if (codeComponents != null)
						codeComponents.add(comboBox);
				}
			} else {
				// The editor follows the filter column's type, so a multiple-value field without a
				// list or code source is STRING here and gets a text field for typing
				// ';'-separated values.
				switch (filterColumn.getDataType()) {
				default:
					JdbTextField textField = new JdbTextField();
					editor = textField;
					textField.setColumns(width);
					break;

				case Variant.DATE:
					JdbDatePicker datePicker = new JdbDatePicker();
					editor = datePicker;
					JSpinner.DefaultEditor datePickerEditor = (JSpinner.DefaultEditor) datePicker.getSpinner().getEditor();
					datePickerEditor.getTextField().setColumns(width);
					break;

				case Variant.TIME:
					JdbTimePicker timePicker = new JdbTimePicker();
					editor = timePicker;
					JSpinner.DefaultEditor timePickerEditor = (JSpinner.DefaultEditor) timePicker.getSpinner().getEditor();
					timePickerEditor.getTextField().setColumns(width);
					break;

				case Variant.TIMESTAMP:
					JdbDateTimePicker dateTimePicker = new JdbDateTimePicker();
					editor = dateTimePicker;
					JSpinner.DefaultEditor dateTimePickerEditor = (JSpinner.DefaultEditor) dateTimePicker.getSpinner()
							.getEditor();
					dateTimePickerEditor.getTextField().setColumns(width);
					break;
				}
			}

			// Picker fields are wrapped in a panel with a find button bound to the same column,
			// and that wrapper is what gets laid out.
			if (filterColumn.isCustomEditable()) {
				editor1 = new JPanel();
				editor1.setLayout(new BorderLayout());
				editor1.add(editor, BorderLayout.CENTER);
				JdbButton pickButton = new JdbButton();
				pickButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/find.png")));
				pickButton.setMargin(new Insets(0, 0, 0, 0));
				pickButton.setDataSet(filterDataSet);
				pickButton.setColumnName(f);
				editor1.add(pickButton, BorderLayout.EAST);
			}

			if (editor != null) {
				if (editor instanceof ColumnAware) {
					ColumnAware columnAwareComponent = (ColumnAware) editor;
					columnAwareComponent.setDataSet(filterDataSet);
					// Code combos already name their $DESC column, so only editors without a
					// column name are bound to the field itself.
					if (columnAwareComponent.getColumnName() == null || columnAwareComponent.getColumnName().length() == 0)
						columnAwareComponent.setColumnName(f);
				}

				fieldEditors.put(f, (editor1 != null) ? editor1 : editor);
			}
		}

		// Assigned after the editors exist; the adjuster and initializer then see the freshly
		// opened data set.
		this.definition = definition;

		if (adjuster != null)
			adjuster.adjust(filterDataSet);

		initializeFilter();
	}

	/**
	 * Places labels and editors in a GridBagLayout whose columns repeat label, editor and gap for
	 * each field slot and whose rows alternate between a field row and a 5-pixel spacer row. The
	 * buttons sit at the right of the top row, and an empty bottom panel takes spare height.
	 */
	private void layoutFields() {
		for (Component component : getComponents()) {
			remove(component);
		}

		// Without a definition the panel is left empty.
		if (definition == null)
			return;

		int fieldsPerRow = -1;
		// FLDS_PER_ROW holds ';'-separated "count@minWidth" entries. The entry with the largest
		// minWidth not above the current width wins, and the smallest larger minWidth sets the
		// upper bound. Example: "1@0;2@600;3@900" at width 700 gives 2 fields per row and a band
		// of 600 to 899.
		String fieldsPerRow1 = definition.get("FLDS_PER_ROW");
		if (fieldsPerRow1 != null && fieldsPerRow1.length() > 0) {
			double width = getSize().getWidth();

			upperWidthLimit = Integer.MAX_VALUE;
			lowerWidthLimit = 0;

			fieldsPerRow = 1;
			for (String fieldsPerRow2 : fieldsPerRow1.split(";")) {
				String[] lowerPair = fieldsPerRow2.split("@");
				int nFields = 0;
				int lWidth = 0;
				try {
					nFields = Integer.parseInt(lowerPair[0]);
					if (lowerPair.length > 1)
						lWidth = Integer.parseInt(lowerPair[1]);
				} catch (NumberFormatException ex) {
				}

				if (width >= lWidth && lowerWidthLimit <= lWidth) {
					fieldsPerRow = nFields;
					lowerWidthLimit = lWidth;
				}

				if (width < lWidth && lWidth < upperWidthLimit) {
					upperWidthLimit = lWidth - 1;
				}
			}
		}
		// With no FLDS_PER_ROW, or a count below 1, one field per row is used; without
		// FLDS_PER_ROW the width band also stays as it was.
		if (fieldsPerRow < 1)
			fieldsPerRow = 1;

		boolean clearButtonVisible = BoolStr.getBoolean(definition.get("CLR_BTN"));
		clearButton.setVisible(clearButtonVisible);

		boolean refreshButtonVisible = BoolStr.getBoolean(definition.get("RFR_BTN"));
		refreshButton.setVisible(refreshButtonVisible);

		Border border = getBorder();
		if (border != null) {
			if (topGap == 0) {
				if (border instanceof TitledBorder && ((TitledBorder) border).getTitle() != null)
					topGap = 0;
				else
					topGap = 1;
			}
			if (bottomGap == 0)
				bottomGap = 1;
			if (leftGap == 0)
				leftGap = 1;
			if (rightGap == 0)
				rightGap = 1;
		}

		// The first pass only computes grid positions and spans; components are added once the
		// layout's column and row sizes are set.
		int[][] fieldPositions = new int[filterColumns.size()][2];
		int[] fieldWidths = new int[filterColumns.size()];

		int gridX = leftGap;
		int gridY = topGap;
		// The schema switch takes the first row plus a spacer row, pushing fields two rows down.
		if (schemaSwitchVisible && schemaDefinitions.size() > 0)
			gridY = topGap + 2;

		// Each field takes a label column, an editor column and a gap column
		int boxRealWidth = leftGap + 3 * fieldsPerRow - 1;
		// Example: leftGap 1 and two fields per row give boxRealWidth 1 + 6 - 1 = 6, since the
		// last slot has no gap. Both buttons and a right gap add 2 + 2 + 1, for a boxWidth of 11.
		int boxWidth = boxRealWidth + ((clearButtonVisible) ? 2 : 0) + ((refreshButtonVisible) ? 2 : 0) + rightGap;
		int i1 = 0;
		int i2 = 0;

		for (String f : filterColumns) {
			int w = 1;
			// F.<field>.W spans that many slots: the editor covers 3W - 2 columns, taking over the
			// gap, label and editor columns of the slots it absorbs. Example: W=2 gives 4 columns.
			String w1 = definition.get("F." + f + ".W");
			if (w1 != null && w1.length() > 0) {
				try {
					w = 1 + 2 * (Integer.parseInt(w1) - 1) + (Integer.parseInt(w1) - 1);
				} catch (NumberFormatException ex) {
				}
				if (w <= 0)
					w = 1;
			}
			// A new row starts two grid rows down when a label and one editor column no longer
			// fit, and a span that runs past the row end is cut back. Example: boxRealWidth 6,
			// second slot at column 4 with W=2: 4 + 4 + 1 > 6, so the span becomes 1.
			if (gridX + 2 > boxRealWidth) {
				gridY += 2;
				gridX = leftGap;
			}
			if (gridX + w + 1 > boxRealWidth) {
				w = boxRealWidth - gridX - 1;
			}

			fieldWidths[i1++] = w;
			fieldPositions[i2][0] = gridX;
			fieldPositions[i2][1] = gridY;
			i2++;

			// Advances past the label, the editor span and one gap column.
			gridX += 1 + w + 1;
		}

		GridBagLayout layout = new GridBagLayout();
		// Column widths act as minimums: gap columns are 5 pixels and label and editor columns 0,
		// so the components size them.
		int[] columnWidths = new int[boxWidth];
		if (leftGap > 0)
			columnWidths[0] = 5;
		if (rightGap > 0)
			columnWidths[columnWidths.length - 1] = 5;
		if (clearButtonVisible) {
			// Each visible button takes a 5-pixel gap column and a button column, with the clear
			// button left of the refresh button and both left of the right gap.
			columnWidths[columnWidths.length - ((rightGap > 0) ? 1 : 0) - ((refreshButtonVisible) ? 2 : 0) - 2] = 5;
			columnWidths[columnWidths.length - ((rightGap > 0) ? 1 : 0) - ((refreshButtonVisible) ? 2 : 0) - 1] = 0;
		}
		if (refreshButtonVisible) {
			columnWidths[columnWidths.length - ((rightGap > 0) ? 1 : 0) - 2] = 5;
			columnWidths[columnWidths.length - ((rightGap > 0) ? 1 : 0) - 1] = 0;
		}
		for (i1 = 0; i1 < fieldsPerRow; i1++) {
			columnWidths[3 * i1 + leftGap] = 0;
			columnWidths[3 * i1 + 1 + leftGap] = 0;
			if (i1 < fieldsPerRow - 1)
				columnWidths[3 * i1 + 2 + leftGap] = 5;
		}
		// The row count covers every row up to the last field row, the bottom gap rows and one
		// final row for the bottom panel.
		int rowCount = gridY + 1 + bottomGap + 1;
		int[] rowHeights = new int[rowCount];
		if (topGap > 0)
			rowHeights[0] = 5;
		if (schemaSwitchVisible && schemaDefinitions.size() > 0) {
			rowHeights[topGap] = 0;
			rowHeights[topGap + 1] = 5;
		}
		if (bottomGap > 0)
			rowHeights[rowHeights.length - 1] = 5;
		rowHeights[rowHeights.length - 1] = 0;
		// From the first field row on, field rows get height 0 and the rows between them 5 pixels.
		for (i1 = topGap + ((schemaSwitchVisible && schemaDefinitions.size() > 0) ? 2 : 0); i1 < rowHeights.length - bottomGap - 1; i1 += 2) {
			rowHeights[i1] = 0;
			if (i1 < rowHeights.length - 1 - 1)
				rowHeights[i1 + 1] = 5;
		}
		layout.columnWidths = columnWidths;
		layout.rowHeights = rowHeights;
		setLayout(layout);

		gridX = 0;
		gridY = 0;
		int gridWidth = 0;

		if (schemaSwitchVisible && schemaDefinitions.size() > 0) {
			gridX = leftGap;
			add(schemaPromptLabel,
					new GridBagConstraints(gridX, topGap, 1, 1, 0, 0, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			gridX++;
			gridY = topGap;
			// The switch panel spans the remaining columns, ending one column before the right
			// gap, and takes extra width.
			gridWidth = columnWidths.length - gridX - 1 - rightGap;
			add(schemaSwitchPanel, new GridBagConstraints(gridX, gridY, gridWidth, 1, 1, 0, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		}

		for (i1 = 0; i1 < filterColumns.size(); i1++) {
			String f = filterColumns.get(i1);
			gridX = fieldPositions[i1][0];
			gridY = fieldPositions[i1][1];
			gridWidth = fieldWidths[i1];

			JLabel label = fieldLabels.get(f);
			if (label != null)
				add(label, new GridBagConstraints(gridX, gridY, 1, 1, 0, 0, GridBagConstraints.WEST,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

			JComponent editor = fieldEditors.get(f);
			if (editor != null)
				add(editor, new GridBagConstraints(gridX + 1, gridY, gridWidth, 1, gridWidth, 0, GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		}

		// After the loop, gridX, gridY and gridWidth describe the last field. When that field sits
		// in grid row 0 and ends before the button columns, a spacer with weightx 1 fills the
		// slack to its right.
		if (filterColumns.size() > 0 && gridX + 1 + gridWidth + ((clearButtonVisible) ? 2 : 0) + ((refreshButtonVisible) ? 2 : 0)
				+ rightGap < boxWidth && gridY == 0) {
			if (spacerPanel == null)
				spacerPanel = new JPanel();
			add(spacerPanel, new GridBagConstraints(gridX + 1 + gridWidth, topGap, 1, 1, 1, 0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		}

		if (clearButtonVisible) {
			// Buttons are placed in the top row at the right end of the grid.
			add(clearButton, new GridBagConstraints(boxWidth - rightGap - ((refreshButtonVisible) ? 2 : 0) - 1, topGap, 1, 1,
					0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		}

		if (refreshButtonVisible) {
			add(refreshButton, new GridBagConstraints(boxWidth - rightGap - 1, topGap, 1, 1, 0, 0,
					GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		}

		// The bottom panel spans every column in the final row with weighty 1, so spare height
		// collects below the fields.
		add(bottomPanel, new GridBagConstraints(0, rowCount - 1, boxWidth, 1, 0, 1, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		for (PropertyChangeListener layoutListener : layoutListeners) {
			layoutListener.propertyChange(new PropertyChangeEvent(this, "layout", null, null));
		}
	}

	/**
	 * Parses literal values written in the definition: BIGDECIMAL as decimal text, DATE as
	 * yyyyMMdd, TIME as HHmmss and TIMESTAMP as yyyyMMddHHmmss. Empty text and unhandled types
	 * give null, and bad text throws.
	 */
	private Object parseValue(String value1, int dataType) throws Exception {
		if (value1.length() == 0)
			return null;
		if (dataType == Variant.BIGDECIMAL) {
			return new BigDecimal(value1);
		} else if (dataType == Variant.DATE) {
			return new SimpleDateFormat("yyyyMMdd").parse(value1);
		} else if (dataType == Variant.TIME) {
			return new SimpleDateFormat("HHmmss").parse(value1);
		} else if (dataType == Variant.TIMESTAMP) {
			return new SimpleDateFormat("yyyyMMddHHmmss").parse(value1);
		} else if (dataType == Variant.STRING) {
			return value1;
		}
		return null;
	}

	/**
	 * Formats a value for the ';'-joined text of multiple-value fields, using the default locale's
	 * MEDIUM date and time styles, and parseFormattedValue must read the same forms back. Null
	 * gives an empty string, and types not listed use toString.
	 */
	private String formatValue(Object value, int dataType) {
		if (value == null)
			return "";
		if (dataType == Variant.BIGDECIMAL) {
			return value.toString();
		} else if (dataType == Variant.DATE) {
			return DateFormat.getDateInstance(DateFormat.MEDIUM).format((Date) value);
		} else if (dataType == Variant.TIME) {
			return DateFormat.getTimeInstance(DateFormat.MEDIUM).format((Date) value);
		} else if (dataType == Variant.TIMESTAMP) {
			return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format((Date) value);
		} else if (dataType == Variant.STRING) {
			return (String) value;
		}
		return value.toString();
	}

	/**
	 * Reverse of formatValue: MEDIUM-style text in the default locale becomes a Date and decimal
	 * text a BigDecimal. Empty text and unhandled types give null; unreadable dates throw
	 * ParseException and bad numbers NumberFormatException.
	 */
	private Object parseFormattedValue(String value1, int dataType) throws ParseException {
		if (value1.length() == 0)
			return null;
		if (dataType == Variant.BIGDECIMAL) {
			return new BigDecimal(value1);
		} else if (dataType == Variant.DATE) {
			return DateFormat.getDateInstance(DateFormat.MEDIUM).parseObject(value1);
		} else if (dataType == Variant.TIME) {
			return DateFormat.getTimeInstance(DateFormat.MEDIUM).parseObject(value1);
		} else if (dataType == Variant.TIMESTAMP) {
			return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).parseObject(value1);
		} else if (dataType == Variant.STRING) {
			return value1;
		}
		return null;
	}

	/**
	 * Returns a new map in which "$F.field" becomes the field's current filter value,
	 * "$Q.name#path" the result of the named query on the filter data set, and "$V.name" a
	 * variable. Null and empty results become null, and other values pass through unchanged.
	 */
	private HashMap<String, String> resolveReferences(HashMap<String, String> references) {
		HashMap<String, String> resolved = new HashMap<String, String>();
		for (String key : references.keySet()) {
			String value = references.get(key);
			if (value != null && value.startsWith("$F.")) {
				String fileterField = value.substring(3);
				// A name that is not a filter column leaves the literal "$F." text as the value.
				if (filterDataSet.hasColumn(fileterField) != null) {
					Variant v = new Variant();
					filterDataSet.getVariant(fileterField, v);
					if (v.isNull()) {
						value = null;
					} else {
						value = v.getAsObject().toString();
						if (value.length() == 0) {
							value = null;
						}
					}
				}
				resolved.put(key, value);
			} else if (value != null && value.startsWith("$Q.")) {
				String queryName = value.substring(3);
				String queryPath = null;
				// Example: "$Q.CUST#ADDR" calls query CUST with path ADDR; without '#' the path is
				// null.
				int pos = queryName.indexOf('#');
				if (pos >= 0) {
					queryPath = queryName.substring(pos + 1);
					queryName = queryName.substring(0, pos);
				}
				ParameterValueQueryable query = queries.get(queryName);
				if (query == null)
					query = ParameterValueQuery.defaultQueries.get(queryName);
				if (query == null) {
					value = null;
				} else {
					Object result = query.query(filterDataSet, queryPath);
					if (result != null)
						value = result.toString();
					else
						value = null;
				}
			} else if (value != null && value.startsWith("$V.")) {
				String variableName = value.substring(3);
				Object variable = variables.get(variableName);
				if (variable == null) {
					value = null;
				} else {
					value = variable.toString();
					if (value.length() == 0) {
						value = null;
					}
				}
			}
			resolved.put(key, value);
		}

		return resolved;
	}

	/**
	 * Parses a one-line definition of '|'-separated key=value entries. "&P&" in a value becomes
	 * '|', so picker parameters can be written inline, and an entry without '=' maps its key to
	 * null. A null config gives a null definition, for which rebuildFields creates no fields.
	 */
	public HashMap<String, String> buildFilterDefinition(String config) {
		HashMap<String, String> definition = null;

		if (config != null) {
			definition = new HashMap<String, String>();
			String[] definitionStrings = config.split("\\|");
			for (String s : definitionStrings) {
				String[] pair = s.split("=");
				if (pair.length > 1) {
					pair[1] = pair[1].replaceAll("&P&", "|");
				}
				definition.put(pair[0], pair.length > 1 ? pair[1] : null);
			}
		}

		return definition;
	}

	/**
	 * Reads a definition from a properties stream; a read failure is ignored and whatever was
	 * loaded is kept. The stream is not closed here, and loadConfig closes its own streams.
	 */
	public HashMap<String, String> buildFilterDefinition(InputStream is) {
		HashMap<String, String> definition = null;

		if (is != null) {
			definition = new HashMap<String, String>();
			Properties properties = new Properties();
			try {
				properties.load(is);
			} catch (IOException ex) {
			}
			for (Object key : properties.keySet()) {
				definition.put((String) key, properties.getProperty((String) key));
			}
		}

		return definition;
	}

	public void build(DataSet sourceDataSet, String config) {
		build(sourceDataSet, buildFilterDefinition(config));
	}

	public void build(DataSet sourceDataSet, InputStream is) {
		build(sourceDataSet, buildFilterDefinition(is));
	}

	/**
	 * Builds from a single definition and leaves schema mode: currentSchema is reset and the
	 * schema switch hidden before the layout runs.
	 */
	public void build(DataSet sourceDataSet, HashMap<String, String> definition) {
		currentSchema = null;

		rebuildFields(sourceDataSet, definition);

		schemaSwitchVisible = false;

		layoutFields();
	}

	/**
	 * Duplicates by equals are ignored; the refresh and layout listener lists follow the same
	 * rule.
	 */
	public void addFilterListener(FilterListener filterListener) {
		if (filterListeners.indexOf(filterListener) < 0) {
			filterListeners.add(filterListener);
		}
	}

	public void removeFilterListener(FilterListener filterListener) {
		filterListeners.remove(filterListener);
	}

	public void addRefreshListener(RefreshListener refreshListener) {
		if (refreshListeners.indexOf(refreshListener) < 0) {
			refreshListeners.add(refreshListener);
		}
	}

	public void removeRefreshListener(RefreshListener refreshListener) {
		refreshListeners.remove(refreshListener);
	}

	public void addLayoutListener(PropertyChangeListener layoutListener) {
		if (layoutListeners.indexOf(layoutListener) < 0) {
			layoutListeners.add(layoutListener);
		}
	}

	public void removeLayoutListener(PropertyChangeListener layoutListener) {
		layoutListeners.remove(layoutListener);
	}

	public HashMap<String, String> getDefinition() {
		return definition;
	}

	public DataSet getFilterDataSet() {
		return filterDataSet;
	}

	/**
	 * Live map: variables used by list or code names take effect on the next rebuild, while picker
	 * parameters read them at pick time.
	 */
	public HashMap<String, Object> getVariables() {
		return variables;
	}

	public HashMap<String, ParameterValueQueryable> getQueries() {
		return queries;
	}

	public Object[] getDynamicListTable(String name) {
		return dynamicListTables.get(name);
	}

	/**
	 * Refreshes the editors registered for this name, then stores the table for later rebuilds. A
	 * list combo box is bound to the field itself, so its column gets a new item list, and a
	 * multi-value picker gets new selectable items.
	 */
	public void setDynamicListTable(String name, Object[] table) {
		ArrayList<Component> components = dynamicListComponents.get(name);
		if (components != null)
			for (Component component : components) {
				if (component instanceof JdbComboBox) {
					JdbComboBox comboBox = (JdbComboBox) component;
					filterDataSet.getColumn(comboBox.getColumnName()).setItemList(new ItemListDescriptor(table, true));
				} else if (component instanceof JMultiValuePicker) {
					((JMultiValuePicker) component).setSelectableItems(table);
				}
			}
		dynamicListTables.put(name, table);
	}

	public Object[][] getDynamicCodeTable(String name) {
		return dynamicCodeTables.get(name);
	}

	/**
	 * Refills each registered combo box's pick list data set in the shape rebuildFields creates: a
	 * blank row with a null code first, then one row per entry with the code converted to the CODE
	 * column's type. The combo is bound to the $DESC column, whose pick list holds that data set.
	 */
	public void setDynamicCodeTable(String name, Object[][] table) {
		ArrayList<Component> components = dynamicCodeComponents.get(name);
		if (components != null)
			for (Component component : components) {
				if (component instanceof JdbComboBox) {
					JdbComboBox comboBox = (JdbComboBox) component;
					DataSet pickListDataSet = filterDataSet.getColumn(comboBox.getColumnName())
							.getPickList().getPickListDataSet();
					pickListDataSet.emptyAllRows();
					pickListDataSet.insertRow(false);
					pickListDataSet.setAssignedNull("CODE");
					pickListDataSet.setString("DESCRIPTION", "");
					pickListDataSet.post();
					int keyType = pickListDataSet.getColumn("CODE").getDataType();
					Variant v = new Variant();
					for (int i = 0; i < table.length; i++) {
						pickListDataSet.insertRow(false);
						v.setAsObject(table[i][0], keyType);
						pickListDataSet.setVariant("CODE", v);
						pickListDataSet.setString("DESCRIPTION", table[i][1].toString());
						pickListDataSet.post();
					}
				} else if (component instanceof JMultiValuePicker) {
					((JMultiValuePicker) component).setSelectableItems(table);
				}
			}
		dynamicCodeTables.put(name, table);
	}

	public JButton getClearButton() {
		return clearButton;
	}

	public JButton getRefreshButton() {
		return refreshButton;
	}

	/**
	 * Tests one row against the entered filter in memory; with the filter data set closed, or with
	 * no row and no edit in progress, every row matches.
	 */
	public boolean match(ReadRow readRow) {
		if (!filterDataSet.isOpen() || !filterDataSet.isEditing() && filterDataSet.getRowCount() == 0)
			return true;

		Variant filterValue = new Variant();
		Variant value = new Variant();

		boolean match = true;
		for (String f : filterColumns) {
			String f1;
			int p = f.indexOf('#');
			if (p >= 0)
				f1 = f.substring(0, p);
			else
				f1 = f;
			// Blank fields, and fields whose base column the row lacks, are skipped.
			if (filterDataSet.isNull(f) || filterDataSet.getColumn(f).getDataType() == Variant.STRING
					&& filterDataSet.getString(f).trim().length() == 0 || readRow.hasColumn(f1) == null) {
				continue;
			}
			filterDataSet.getVariant(f, filterValue);

			// For a row column with a pick list, the value compared is the lookup's display text.
			// The destination column's value is looked up in the pick list data set, and a missing
			// entry compares as null.
			PickListDescriptor pickList = readRow.getColumn(f1).getPickList();
			if (pickList == null) {
				readRow.getVariant(f1, value);
			} else {
				readRow.getVariant(pickList.getDestinationColumns()[0], value);
				DataSet pickListDataSet = pickList.getPickListDataSet();
				DataRow pickListRow = new DataRow(pickListDataSet, pickList.getPickListColumns()[0]);
				pickListRow.setVariant(pickList.getPickListColumns()[0], value);

				// Locate option 32: first matching row
				if (pickListDataSet.locate(pickListRow, 32)) {
					pickListDataSet.getVariant(pickList.getLookupDisplayColumn(), value);
				} else {
					value.setAssignedNull();
				}
			}

			int dataType = fieldDataTypes.get(f);

			String operator = fieldOperators.get(f);
			// String fields are always split on ';', so "A;B" on a string field means A or B.
			boolean multiple = BoolStr.getBoolean((definition == null) ? null : definition.get("F." + f + ".M"));
			if (dataType == Variant.STRING) {
				multiple = true;
			}

			ArrayList<Variant> filterValues = new ArrayList<Variant>();
			if (multiple) {
				for (String s : filterValue.getString().split(";")) {
					Variant v = new Variant();
					s = s.trim();
					if (s.length() == 0)
						continue;
					try {
						v.setAsObject(parseFormattedValue(s, dataType), dataType);
					} catch (Exception ex) {
					}
					filterValues.add(v);
				}
			} else
				filterValues.add(filterValue);

			if (filterValues.size() > 0) {
				// Values within one field combine with OR, except for != and NK, where every value
				// must match. match starts at the neutral value for that combination, and the loop
				// stops at the first value that decides it. Example: = with "A;B" and row value B:
				// A leaves false, and B flips it to true. Fields combine with AND and stop at the
				// first failure.
				if (operator.equals("!=") || operator.equals("NK"))
					match = true;
				else
					match = false;
				for (Variant v : filterValues) {
					// Compare
					int compareResult = value.compareTo(v);
					boolean matching;
					// Like operators on strings wrap the value in % wildcards for
					// StringUtilities.match: LK and NK on both sides, LL after, RL before; NK
					// negates the result.
					if (dataType == Variant.STRING && (operator.equals("LK") || operator.equals("NK") || operator.equals("LL") || operator.equals("RL"))) {
						String pattern = v.getString();
						if (operator.equals("LK") || operator.equals("NK")) {
							pattern = '%' + v.getString() + '%';
						} else if (operator.equals("LL")) {
							pattern = v.getString() + '%';
						} else if (operator.equals("RL")) {
							pattern = '%' + v.getString();
						}
						matching = StringUtilities.match(pattern, value.getString());
						if (operator.equals("NK"))
							matching = !matching;
					} else {
						// NL matches a null row value when the filter code is true and a non-null
						// one when it is false; an operator not listed here never matches.
						matching = operator.equals(">") && compareResult > 0 || operator.equals(">=") && compareResult >= 0
								|| operator.equals("<=") && compareResult <= 0 || operator.equals("<") && compareResult < 0
								|| operator.equals("!=") && compareResult != 0 || operator.equals("=") && compareResult == 0
								|| operator.equals("NL")
										&& (value.isNull() && BoolStr.getBoolean(v.getString()) || !value.isNull() && !BoolStr.getBoolean(v
												.getString()));
					}
					// Logic
					if (match ^ matching) {
						match = matching;
						break;
					}
				}
			}

			if (!match)
				break;
		}

		return match;
	}

	/**
	 * Converts the entered values into a ConditionTree with an AND root and one branch per
	 * non-blank field, posting a pending edit first so text still being typed counts. With
	 * throwRequiredException set, a blank required field is focused and causes a RuntimeException,
	 * and so does an empty result when EMP_FBD is set.
	 */
	public void buildFilterTree(ConditionTree filterTree, boolean throwRequiredException) {
		filterTree.clear();
		if (filterDataSet.isOpen() && filterDataSet.isEditing()) {
			filterDataSet.post();
		}
		if (filterDataSet.isOpen() && filterDataSet.getRowCount() > 0) {
			filterTree.setRoot(new ConditionJointNode("AND"));
			Variant fieldValue = new Variant();
			for (String f : filterColumns) {
				String f1;
				int p = f.indexOf('#');
				if (p >= 0)
					f1 = f.substring(0, p);
				else
					f1 = f;
				if (filterDataSet.isNull(f) || filterDataSet.getColumn(f).getDataType() == Variant.STRING
						&& filterDataSet.getString(f).trim().length() == 0) {
					if (BoolStr.getBoolean((definition == null) ? null : definition.get("F." + f + ".R"))) {
						if (throwRequiredException) {
							JComponent editor = fieldEditors.get(f);
							if (editor != null)
								editor.requestFocusInWindow();
							throw new RuntimeException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"), filterDataSet.getColumn(f)
									.getCaption()));
						}
					}
					continue;
				}

				filterDataSet.getVariant(f, fieldValue);

				int dataType = fieldDataTypes.get(f);
				// Condition value types: 1 number, 11 date, 12 time, 13 timestamp, 22 string
				final int columnType;
				switch (dataType) {
				case Variant.DATE:
					columnType = 11;
					break;
				case Variant.TIME:
					columnType = 12;
					break;
				case Variant.TIMESTAMP:
					columnType = 13;
					break;
				case Variant.BIGDECIMAL:
					columnType = 1;
					break;
				default:
					columnType = 22;
					break;
				}
				String operator = fieldOperators.get(f);

				// String fields split on ';' unless the operator is NL, whose single T or F code
				// must stay whole.
				boolean multiple = BoolStr.getBoolean((definition == null) ? null : definition.get("F." + f + ".M"));
				if (dataType == Variant.STRING && operator.equals("NL") == false) {
					multiple = true;
				}

				ArrayList<Variant> filterValues = new ArrayList<Variant>();
				if (multiple) {
					for (String s : fieldValue.getString().split(";")) {
						Variant v = new Variant();
						s = s.trim();
						if (s.length() == 0)
							continue;
						try {
							v.setAsObject(parseFormattedValue(s, dataType), dataType);
						} catch (Exception ex) {
						}
						filterValues.add(v);
					}
				} else
					filterValues.add(fieldValue);

				if (filterValues.size() == 0)
					continue;
				ConditionJointNode jointNode;
				// Several values go under their own joint node, AND for != and NK and OR
				// otherwise; a single value is added straight under the root. Example: LK with
				// "ACME;BETA" gives an OR of two LK leaves, ACME and BETA; no % wildcards are
				// added here.
				if (filterValues.size() > 1) {
					if (operator.equals("!=") || operator.equals("NK"))
						jointNode = new ConditionJointNode("AND");
					else
						jointNode = new ConditionJointNode("OR");
					filterTree.addChildLast(filterTree.getRoot(), jointNode);
				} else {
					jointNode = (ConditionJointNode) filterTree.getRoot();
				}
				for (Variant v : filterValues) {
					ConditionLeafNode leafNode;
					if (!operator.equals("NL")) {
						// Leaves name the base column, so AMOUNT#FROM and AMOUNT#TO both produce
						// conditions on AMOUNT.
						leafNode = new ConditionLeafNode(f1, columnType, operator);
						switch (columnType) {
						case 11:
							leafNode.setDate(v.getDate());
							break;
						case 12:
							leafNode.setTime(v.getTime());
							break;
						case 13:
							leafNode.setTimestamp(v.getTimestamp());
							break;
						case 1:
							leafNode.setNumber(v.getBigDecimal());
							break;
						case 22:
							leafNode.setString(v.getString());
							break;
						}
					} else {
						// NL becomes ISN for the true code and INN for the false one.
						leafNode = new ConditionLeafNode(f1, columnType, BoolStr.getBoolean(v.getString()) ? "ISN" : "INN");
					}
					filterTree.addChildLast(jointNode, leafNode);
				}
			}
			filterTree.shear();
		}

		// Also checked when the data set was closed or had no row, in which case the tree stays
		// empty.
		if (filterTree.isEmpty() && BoolStr.getBoolean((definition == null) ? null : definition.get("EMP_FBD")) && throwRequiredException)
			throw new RuntimeException(DataModel.getDefault().getSentence("MSG_FILTER_CONDITON_IS_REQUIRED"));
	}

	public void buildFilterTree(ConditionTree filterTree) {
		buildFilterTree(filterTree, true);
	}

	public ConditionTree buildFilterTree(boolean throwRequiredException) {
		ConditionTree filterTree = new ConditionTree();
		buildFilterTree(filterTree, throwRequiredException);
		return filterTree;
	}

	public ConditionTree buildFilterTree() {
		return buildFilterTree(true);
	}

	/**
	 * Cancels any edit and removes the filter row, reruns the initializer and then notifies filter
	 * listeners directly, so they run whether or not emptying fires column change events.
	 */
	public void clearFilter() {
		filterDataSet.cancel();
		filterDataSet.empty();

		if (initializer != null)
			initializer.initialize(filterDataSet);

		for (FilterListener filterListener : filterListeners) {
			filterListener.filter(filterDataSet);
		}
	}

	public void setSchemaPrompt(String prompt) {
		schemaPromptLabel.setText((prompt == null || prompt.length() == 0) ? ""
				: (prompt + DataModel.getDefault().promptSymbol));
	}

	/**
	 * Registers a schema under its name. Only a schema with a caption gets a radio button, whose
	 * selection calls setSchema; one without a caption can still be chosen through setSchema.
	 */
	public void addSchema(final String schemaName, String caption, DataSet schemaDataSet, HashMap<String, String> schemaDefinition) {
		schemaDefinitions.put(schemaName, schemaDefinition);
		schemaDataSets.put(schemaName, schemaDataSet);
		schemaCaptions.put(schemaName, caption);

		if (caption != null && caption.length() > 0) {
			JRadioButton schemaRadioButton = new JRadioButton();
			schemaRadioButton.setText(caption);
			schemaRadioButton.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						setSchema(schemaName);
					}
				}
			});

			schemaSwitchPanel.add(schemaRadioButton);
			schemaButtonGroup.add(schemaRadioButton);
			schemaRadioButtons.put(schemaName, schemaRadioButton);
		}
	}

	public void removeSchema(String schemaName) {
		schemaDefinitions.remove(schemaName);
		schemaDataSets.remove(schemaName);
		schemaCaptions.remove(schemaName);

		JRadioButton schemaRadioButton = schemaRadioButtons.get(schemaName);
		if (schemaRadioButton != null) {
			schemaSwitchPanel.remove(schemaRadioButton);
			schemaSwitchPanel.add(schemaRadioButton, new GridBagConstraints(schemaSwitchPanel.getComponentCount(), 0, 1, 1, 0, 0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

			schemaSwitchPanel.getComponents();
			schemaSwitchPanel.remove(schemaRadioButton);
		}
		schemaRadioButtons.remove(schemaName);
		schemaButtonGroup.remove(schemaRadioButton);

		// Removing the active schema switches to no schema.
		if (currentSchema != null && currentSchema.equals(schemaName))
			setSchema(null);
	}

	public void clearSchema() {
		schemaDefinitions.clear();
		schemaDataSets.clear();
		schemaCaptions.clear();
		for (JRadioButton schemaRadioButton : schemaRadioButtons.values()) {
			schemaSwitchPanel.remove(schemaRadioButton);
			schemaButtonGroup.remove(schemaRadioButton);
		}
		schemaRadioButtons.clear();
		// When no schema was active this returns at once; otherwise it rebuilds with no
		// definition.
		setSchema(null);
	}

	public String getSchema() {
		return currentSchema;
	}

	/**
	 * Switches the active definition. currentSchema changes before the rebuild, so the radio
	 * button selected at the end re-enters through its listener and returns at the first check.
	 */
	public void setSchema(String schemaName) {
		if (currentSchema == schemaName || (currentSchema != null && schemaName != null && currentSchema.equals(schemaName)))
			return;
		if (currentSchema != null) {
			JRadioButton schemaRadioButton = schemaRadioButtons.get(currentSchema);
			if (schemaRadioButton != null)
				schemaRadioButton.setSelected(false);
		}
		currentSchema = schemaName;

		RecordSet savedFilter = null;
		// The current values are saved to a RecordSet before the rebuild drops the columns and
		// loaded into the new data set afterwards, so entries carry over wherever DataSetHelper
		// can place them.
		if (schemaName != null && filterDataSet.isOpen() && !filterDataSet.isEmpty()) {
			savedFilter = new RecordSet();
			DataSetHelper.saveToRecordSet(filterDataSet, savedFilter, true, null);
		}

		rebuildFields(schemaDataSets.get(schemaName), schemaDefinitions.get(schemaName));
		
		if (savedFilter != null)
			DataSetHelper.loadFromRecordSet(filterDataSet, savedFilter);

		layoutFields();

		if (schemaName != null) {
			JRadioButton schemaRadioButton = schemaRadioButtons.get(schemaName);
			if (schemaRadioButton != null)
				schemaRadioButton.setSelected(true);
		}
	}

	public void setSchemaSwitchVisible(boolean visible) {
		// The switch cannot be shown while no schema is active.
		if (schemaSwitchVisible == visible || visible && currentSchema == null)
			return;
		schemaSwitchVisible = visible;
		layoutFields();
	}

	public boolean isSchemaSwitchVisiable() {
		return schemaSwitchVisible;
	}

	/**
	 * Loads a configuration by resource name. If "<name>#.properties" exists, it lists schemas:
	 * TYPE names the prompt, LIST the schemas, DFLT_SCM the initial one and SW_VSBL whether the
	 * switch shows, and each schema is read from "<name>#<schema>.properties". Otherwise
	 * "<name>.properties" is built as one definition.
	 */
	public void loadConfig(DataSet dataSet, String name) {
		clearSchema();

		InputStream is = ResourceLocater.loadStream(name + "#.properties");
		if (is != null) {
			Properties properties = new Properties();
			try {
				properties.load(is);
			} catch (IOException ex) {
			}
			try {
				is.close();
			} catch (IOException ex) {
			}

			ResourceBundle schemaResourceBundle = null;
			try {
				schemaResourceBundle = ResourceBundle.getBundle(name + "#Res");
			} catch (Exception ex) {
			}

			String type = properties.getProperty("TYPE");
			String list = properties.getProperty("LIST");
			String initialSchema = properties.getProperty("DFLT_SCM");
			// Set directly without a layout, since the setSchema call below lays out.
			schemaSwitchVisible = BoolStr.getBoolean(properties.getProperty("SW_VSBL"));
			String firstSchema = null;

			if (type != null) {
				String prompt = null;
				// Captions come from the "<name>#Res" bundle, then from DataModel captions, then
				// from the raw key.
				if (schemaResourceBundle != null && schemaResourceBundle.containsKey(type))
					prompt = schemaResourceBundle.getString(type);
				if (prompt == null)
					prompt = DataModel.getDefault().getCaption(type);
				if (prompt == null)
					prompt = type;
				setSchemaPrompt(prompt);
			}

			if (list != null && list.length() > 0)
				for (String schema : list.split(";")) {
					schema = schema.trim();
					if (schema.length() == 0)
						continue;
					is = ResourceLocater.loadStream(name + "#" + schema + ".properties");
					// Schemas whose file is missing are skipped, and the first one loaded becomes
					// the fallback.
					if (is == null)
						continue;
					if (firstSchema == null)
						firstSchema = schema;
					String prompt = null;
					if (schemaResourceBundle != null && schemaResourceBundle.containsKey(schema))
						prompt = schemaResourceBundle.getString(schema);
					if (prompt == null)
						prompt = DataModel.getDefault().getCaption(schema);
					if (prompt == null)
						prompt = schema;
					addSchema(schema, prompt, dataSet, buildFilterDefinition(is));
					try {
						is.close();
					} catch (IOException ex) {
					}
				}
			// A DFLT_SCM that is absent or was not loaded falls back to the first loaded schema.
			if (!schemaDefinitions.containsKey(initialSchema))
				initialSchema = firstSchema;
			setSchema(initialSchema);
		} else {
			is = ResourceLocater.loadStream(name + ".properties");
			if (is != null) {
				build(dataSet, is);
				try {
					is.close();
				} catch (IOException ex) {
				}
			}
		}
	}

	/**
	 * Reruns the adjuster on the current filter data set without rebuilding.
	 */
	public void adjustFilter() {
		if (adjuster != null)
			adjuster.adjust(filterDataSet);
	}

	/**
	 * Reruns the initializer; rebuildFields also calls this after every rebuild.
	 */
	public void initializeFilter() {
		if (initializer != null)
			initializer.initialize(filterDataSet);
	}
}
