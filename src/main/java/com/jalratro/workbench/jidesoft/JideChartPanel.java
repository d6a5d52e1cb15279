/*
 * Builds a Swing editor and viewer for charts drawn with the JIDE chart library. The user assigns
 * columns of the current record format to a category axis, one or more value columns and an
 * optional series column, and tunes per-mode styling on a second tab. marshalLayout saves these
 * choices into a chart record's CHT_TYPE, CAT_FML, VAL_FML, SER_FML and OPTIONS fields, and
 * loadLayout restores them. build groups records into JIDE chart models through the worker and
 * installs them in its hook; meter mode shows a single number instead. The loading flag, saved and
 * restored around batch changes, keeps listeners from marking the scheme modified or triggering
 * rebuilds.
 */
package com.jalratro.workbench.jidesoft;

import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Index;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordField;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.swing.ExtensionFileFilter;
import com.jalratro.workbench.panelbase.ChartPanel;
import com.jalratro.workbench.panelbase.ChartSeriesDialog;
import com.jalratro.workbench.types.BoolStr;
import com.jidesoft.chart.Chart;
import com.jidesoft.chart.ChartType;
import com.jidesoft.chart.Legend;
import com.jidesoft.chart.Meter;
import com.jidesoft.chart.PointShape;
import com.jidesoft.chart.axis.Axis;
import com.jidesoft.chart.axis.AxisPlacement;
import com.jidesoft.chart.axis.CategoryAxis;
import com.jidesoft.chart.axis.NumericAxis;
import com.jidesoft.chart.axis.TimeAxis;
import com.jidesoft.chart.model.ChartCategory;
import com.jidesoft.chart.model.ChartPoint;
import com.jidesoft.chart.model.DefaultChartModel;
import com.jidesoft.chart.model.Highlight;
import com.jidesoft.chart.render.Bar3DRenderer;
import com.jidesoft.chart.render.BarRenderer;
import com.jidesoft.chart.render.CylinderBarRenderer;
import com.jidesoft.chart.render.DefaultBarRenderer;
import com.jidesoft.chart.render.DefaultPieSegmentRenderer;
import com.jidesoft.chart.render.Pie3DRenderer;
import com.jidesoft.chart.render.PieSegmentRenderer;
import com.jidesoft.chart.render.RaisedBarRenderer;
import com.jidesoft.chart.render.RaisedPieSegmentRenderer;
import com.jidesoft.chart.style.ChartStyle;
import com.jidesoft.range.CategoryRange;
import com.jidesoft.range.NumericRange;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.TooManyListenersException;

import javax.imageio.ImageIO;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Chart panel of JideChart
 */
public class JideChartPanel extends ChartPanel {
	private JCheckBox pointVisibleCheckBox;
	private JComboBox yAxisPlacementCombo;
	private JLabel yAxisPlacementLabel;
	private JComboBox pieStyleCombo;
	private JLabel pieStyleLabel;
	private JSpinner barGroupGapSpinner;
	private JSpinner barGapSpinner;
	private JSpinner barWidthSpinner;
	private JLabel barGroupGapLabel;
	private JLabel barGapLabel;
	private JLabel barWidthLabel;
	private JComboBox barStyleCombo;
	private JLabel barStyleLabel;
	private JComboBox areaFillModeCombo;
	private JLabel areaFillModeLabel;
	private JSpinner lineWidthSpinner;
	private JSpinner pointSizeSpinner;
	private JComboBox pointShapeCombo;
	private JLabel pointSizeLabel;
	private JLabel pointShapeLabel;
	private JLabel lineWidthLabel;
	private JPanel basicSpacerPanel;
	private JPanel piePanel;
	private JPanel barPanel;
	private JPanel areaPanel;
	private JPanel linePanel;
	private JPanel pointPanel;
	private JCheckBox shadowVisibleCheckBox;
	private JCheckBox verticalLineCheckBox;
	private JCheckBox horizontalLineCheckBox;
	private JComboBox xAxisPlacementCombo;
	private JLabel xAxisPlacementLabel;
	private JPanel basicPanel;
	/**
	 * Legend bound to chart; it lives in legendPanel, which build's hook shows only when an XY
	 * chart has more than one model.
	 */
	private Legend legend;
	private JPanel legendPanel;
	private JButton valueRemoveButton;
	private JLabel defaultValueLabel;
	private JPanel valueNamesPanel;
	private JButton seriesRemoveButton;
	private JButton seriesFilterButton;
	private JLabel seriesLabel;
	private JButton categoryRemoveButton;
	private JComboBox targetCombo;
	private JButton appendButton;
	private JPanel columnButtonsPanel;
	private JList columnList;
	private JScrollPane columnScrollPane;
	private JLabel categoryLabel;
	private JPanel columnsPanel;
	private JPanel seriesPanel;
	private JPanel valuePanel;
	private JPanel categoryPanel;
	private JPanel stylePanel;
	private JPanel dataPanel;
	private JTabbedPane tabbedPane;
	/**
	 * The JIDE chart shown on the common card of chartPanel. Axes, models, renderers and grid
	 * options are all applied to this one instance and replaced in place rather than by creating a
	 * new chart.
	 */
	private Chart chart;
	private JPanel commonPanel;
	private JPanel meterPanel;
	/**
	 * Gauge shown on the meter card instead of chart when meter mode is selected. Its colours and
	 * font are edited directly by the meter listeners and saved as METER.* options.
	 */
	private Meter meter;
	private JPanel meterModePanel;
	private JButton meterFaceColorButton;
	private JButton meterNeedleColorButton;
	private JButton meterTickColorButton;
	private JLabel meterFontSizeLabel;
	private JSpinner meterFontSizeSpinner;
	private JPanel meterSpacerPanel;

	/**
	 * Palette handed out by model index in buildChartData and by category index for pie
	 * highlights. Index 0 to 6 get these fixed colours; any later index gets a random colour, so
	 * those colours change on every build.
	 */
	private static Color[] seriesColors = {
			Color.BLUE, Color.CYAN, Color.GREEN, Color.MAGENTA, Color.ORANGE,
			Color.PINK, Color.YELLOW
	};
	/**
	 * Maps each raw category value to its ChartCategory. Only rebuildCategoryAxis fills it, and
	 * only for categories that are neither numeric nor date/time; buildChartData looks points up
	 * here in that case. For other field types it stays null.
	 */
	private HashMap<Object, ChartCategory<Object>> categoryMap = null;
	/**
	 * Cached x axis. A null value means the next build must call rebuildCategoryAxis; resetBuffer
	 * and setCategory clear it.
	 */
	private Axis categoryAxis = null;
	/**
	 * Value axis produced at the end of buildChartData and installed by build's hook. resetBuffer
	 * clears it.
	 */
	private Axis yAxis = null;
	/**
	 * Holds one model per value column, or per value column and enabled series, and is replaced on
	 * every buildChartData. Starts empty so the style listeners can loop over it before the first
	 * build.
	 */
	private DefaultChartModel[] chartModels = new DefaultChartModel[0];
	/**
	 * Kept parallel to chartModels: entry i is the style for model i. The spinner, combo and
	 * checkbox listeners update these styles in place so a change shows without rebuilding the
	 * data.
	 */
	private ChartStyle[] chartStyles = new ChartStyle[0];
	static {
		// Runs once when the class loads, storing this class's constructor as
		// ChartPanel.defaultCreator.
		ChartPanel.defaultCreator = JideChartPanel::new;
	}

	/**
	 * Bundle named after this class's package plus ".Res". It supplies every localised caption
	 * here except the mode panel titles, which come from the base class bundle res.
	 */
	private static ResourceBundle resourceBundle =
		ResourceBundle.getBundle(JideChartPanel.class.getPackage().getName() +
				".Res");
	/**
	 * The three targets offered in targetCombo. They are shared static instances so the drop
	 * listeners and loadLayout can select them by identity. MoveButtonActionListener dispatches on
	 * their codes CATEGORY, VALUE and SERIES.
	 */
	private static CodeValue categoryTarget = new CodeValue("CATEGORY",
			resourceBundle.getString("CHART_CATEGORY"));
	private static CodeValue valueTarget = new CodeValue("VALUE",
			resourceBundle.getString("CHART_VALUE"));
	private static CodeValue seriesTarget = new CodeValue("SERIES",
			resourceBundle.getString("CHART_SERIES"));

	/**
	 * Create a JideChartPanel instance.
	 */
	public JideChartPanel() {
		super();

		// Fixed initial bounds of 800 by 1500 pixels; the surrounding layout can still resize the
		// panel later.
		setBounds(0, 0, 800, 1500);

		// initialize must run first because every combo, spinner, checkbox, the chart and the
		// meter used below are created there.
		initialize();

		// Each setModel, setSelected and setValue below fires the listeners added in initialize.
		// With loading set they still apply the value to the chart, but they skip marking the
		// scheme modified and skip chart.update or repaint. The finally block clears the flag even
		// if a bundle key is missing.
		loading = true;

		try {

			// Axis placement choices carry AxisPlacement enum constants as codes. marshalLayout
			// saves them via toString and loadLayout matches them back by toString.
			DefaultComboBoxModel model = new DefaultComboBoxModel();

			model.addElement(new CodeValue(AxisPlacement.LEADING,
					resourceBundle.getString("AXIS_PLACEMENT_LEADING")));
			model.addElement(new CodeValue(AxisPlacement.TRAILING,
					resourceBundle.getString("AXIS_PLACEMENT_TRAILING")));
			model.addElement(new CodeValue(AxisPlacement.CENTER,
					resourceBundle.getString("AXIS_PLACEMENT_CENTER")));
			model.addElement(new CodeValue(AxisPlacement.FLOATING,
					resourceBundle.getString("AXIS_PLACEMENT_FLOATING")));
			xAxisPlacementCombo.setModel(model);

			// Preselects the entry equal to the chart's current x placement. Identity comparison
			// is enough because the codes are enum constants.
			AxisPlacement placement = chart.getXAxis().getPlacement();

			for (int i = 0; i < model.getSize(); i++) {
				if (((CodeValue)model.getElementAt(i)).code ==
					placement) {
					xAxisPlacementCombo.setSelectedIndex(i);

					break;
				}
			}

			// The y combo gets its own model made of clone() copies, so the two combos do not
			// share one DefaultComboBoxModel and each keeps its own selection.
			DefaultComboBoxModel model1 = new DefaultComboBoxModel();

			for (int i = 0; i < model.getSize(); i++) {
				model1.addElement(((CodeValue)model.getElementAt(i)).clone());
			}

			yAxisPlacementCombo.setModel(model1);
			placement = chart.getYAxis().getPlacement();
			for (int i = 0; i < model1.getSize(); i++) {
				if (((CodeValue)model1.getElementAt(i)).code ==
					placement) {
					yAxisPlacementCombo.setSelectedIndex(i);

					break;
				}
			}

			// These setSelected calls reach the chart through the checkbox item listeners, so the
			// chart starts with both grid line directions on and no shadow.
			horizontalLineCheckBox.setSelected(true);
			verticalLineCheckBox.setSelected(true);
			shadowVisibleCheckBox.setSelected(false);

			// Point shape choices use PointShape constants as codes. buildChartData and
			// PointShapeComboItemListener cast the selected code back to PointShape.
			model = new DefaultComboBoxModel();

			model.addElement(new CodeValue(PointShape.CIRCLE,
					resourceBundle.getString("POINT_SHAPE_CIRCLE")));
			model.addElement(new CodeValue(PointShape.DISC,
					resourceBundle.getString("POINT_SHAPE_DISC")));
			model.addElement(new CodeValue(PointShape.SQUARE,
					resourceBundle.getString("POINT_SHAPE_SQUARE")));
			model.addElement(new CodeValue(PointShape.BOX,
					resourceBundle.getString("POINT_SHAPE_BOX")));
			model.addElement(new CodeValue(PointShape.DIAMOND,
					resourceBundle.getString("POINT_SHAPE_DIAMOND")));
			model.addElement(new CodeValue(PointShape.DOWN_TRIANGLE,
					resourceBundle.getString("POINT_SHAPE_DOWN_TRIANGLE")));
			model.addElement(new CodeValue(PointShape.UP_TRIANGLE,
					resourceBundle.getString("POINT_SHAPE_UP_TRIANGLE")));
			model.addElement(new CodeValue(PointShape.HORIZONTAL_LINE,
					resourceBundle.getString("POINT_SHAPE_HORIZONTAL_LINE")));
			model.addElement(new CodeValue(PointShape.VERTICAL_LINE,
					resourceBundle.getString("POINT_SHAPE_VERTICAL_LINE")));
			model.addElement(new CodeValue(PointShape.UPRIGHT_CROSS,
					resourceBundle.getString("POINT_SHAPE_UPRIGHT_CROSS")));
			pointShapeCombo.setModel(model);
			// DISC becomes the default point shape.
			for (int i = 0; i < model.getSize(); i++) {
				if (((CodeValue)model.getElementAt(i)).code ==
					PointShape.DISC) {
					pointShapeCombo.setSelectedIndex(i);

					break;
				}
			}
			// Default point size 15 and line width 5. The spinners have no bounds, so later values
			// are not range checked here.
			pointSizeSpinner.setValue(15);
			lineWidthSpinner.setValue(5);

			// Points start hidden on line charts. In point mode buildChartData shows points
			// regardless of this box.
			pointVisibleCheckBox.setSelected(false);

			// Area fill codes read by createAreaFill: SAME, LIGHTER and DARKER.
			model = new DefaultComboBoxModel();
			model.addElement(new CodeValue("SAME",
					resourceBundle.getString("AREA_FILL_MODE_SAME")));
			model.addElement(new CodeValue("LIGHTER",
					resourceBundle.getString("AREA_FILL_MODE_LIGHTER")));
			model.addElement(new CodeValue("DARKER",
					resourceBundle.getString("AREA_FILL_MODE_DARKER")));
			areaFillModeCombo.setModel(model);
			for (int i = 0; i < model.getSize(); i++) {
				if (((CodeValue)model.getElementAt(i)).code.equals(
						"AREA_FILL_MODE_DARKER")) {
					areaFillModeCombo.setSelectedIndex(i);

					break;
				}
			}

			// Bar style codes that BarStyleComboItemListener maps to a renderer. Any code it does
			// not recognise falls back to the flat renderer.
			model = new DefaultComboBoxModel();
			model.addElement(new CodeValue("FLAT",
					resourceBundle.getString("BAR_STYLE_FLAT")));
			model.addElement(new CodeValue("RAISE",
					resourceBundle.getString("BAR_STYLE_RAISE")));
			model.addElement(new CodeValue("CYLINDER",
					resourceBundle.getString("BAR_STYLE_CYLINDER")));
			model.addElement(new CodeValue("3D",
					resourceBundle.getString("BAR_STYLE_3D")));
			barStyleCombo.setModel(model);
			for (int i = 0; i < model.getSize(); i++) {
				if (((CodeValue)model.getElementAt(i)).code.equals(
						"BAR_STYLE_CYLINDER")) {
					barStyleCombo.setSelectedIndex(i);

					break;
				}
			}
			// A non-positive bar width is passed to the styles as null, so -1 leaves the bar width
			// to the renderer.
			barWidthSpinner.setValue(-1);
			barGapSpinner.setValue(5);
			barGroupGapSpinner.setValue(10);

			// Pie style codes that PieStyleComboItemListener maps to a segment renderer.
			model = new DefaultComboBoxModel();
			model.addElement(new CodeValue("FLAT",
					resourceBundle.getString("PIE_STYLE_FLAT")));
			model.addElement(new CodeValue("RAISE",
					resourceBundle.getString("PIE_STYLE_RAISE")));
			model.addElement(new CodeValue("3D",
					resourceBundle.getString("PIE_STYLE_3D")));
			pieStyleCombo.setModel(model);
			for (int i = 0; i < model.getSize(); i++) {
				if (((CodeValue)model.getElementAt(i)).code.equals(
						"PIE_STYLE_FLAT")) {
					pieStyleCombo.setSelectedIndex(i);

					break;
				}
			}
		}
		finally {
			loading = false;
		}

		// Each data panel gets its own DropTarget. A drop picks that panel's target and clicks
		// appendButton, so the column moved is whatever columnList currently has selected; the
		// dropped transfer data itself is never read.
		categoryPanel.setDropTarget(new DropTarget());
		try {
			categoryPanel.getDropTarget().addDropTargetListener(
					new DropTargetAdapter() {
						public void drop(DropTargetDropEvent event) {
							targetCombo.setSelectedItem(categoryTarget);
							appendButton.doClick();
						}
					});
		} catch (TooManyListenersException e) {
			// A newly created DropTarget has no listener yet, so adding the first one is not
			// expected to throw; the exception is ignored.
			;
		}

		// The value panel's drop target is later switched on or off by
		// ColumnListListSelectionListener, so only numeric columns can be dropped here.
		valuePanel.setDropTarget(new DropTarget());
		try {
			valuePanel.getDropTarget().addDropTargetListener(
					new DropTargetAdapter() {
						public void drop(DropTargetDropEvent event) {
							targetCombo.setSelectedItem(valueTarget);
							appendButton.doClick();
						}
					});
		} catch (TooManyListenersException e) {
			;
		}

		seriesPanel.setDropTarget(new DropTarget());
		try {
			seriesPanel.getDropTarget().addDropTargetListener(
					new DropTargetAdapter() {
						public void drop(DropTargetDropEvent event) {
							targetCombo.setSelectedItem(seriesTarget);
							appendButton.doClick();
						}
					});
		} catch (TooManyListenersException e) {
			;
		}

		// Seeds the font size spinner from the meter's current font. Its change listener then
		// derives a font of that same size, so the meter looks unchanged.
		meterFontSizeSpinner.setValue(meter.getFont().getSize());

		implemented = true;
	}

	/**
	 * Exports the visible chart or meter as a JPEG chosen through a save dialog. Cancelling the
	 * dialog does nothing. Any failure while rendering or writing is only printed, not reported to
	 * the user.
	 */
	protected void saveToFile() {
		JFileChooser chooser = new JFileChooser();

		chooser.setFileFilter(new ExtensionFileFilter(new String[] {
				"JPG"
		}, DataModel.getDefault().getCaption("FFD_JPG")));
		if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}

		String fileName = chooser.getSelectedFile().getAbsolutePath();

		// The ".jpg" suffix is added only when the whole absolute path contains no dot. A dot in
		// any folder name counts as well, in which case no suffix is added.
		if (fileName.indexOf('.') < 0) {
			fileName += ".jpg";
		}

		try {
			// In meter mode the meter card is visible and the chart card hidden, so the export
			// follows the mode button.
			Component component = meterModeButton.isSelected() ? meter : chart;
			// The image takes the component's current on-screen size. A component that has never
			// been laid out has zero size, and the BufferedImage constructor then throws; the
			// catch below swallows that. TYPE_INT_RGB is used because JPEG stores no alpha.
			BufferedImage image = new BufferedImage(
					((JComponent)component).getWidth(),
					((JComponent)component).getHeight(),
					BufferedImage.TYPE_INT_RGB);

			((JComponent)component).paint(image.createGraphics());
			ImageIO.write(image, "jpg", new File(fileName));
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drops both cached axes so the next build recomputes them from the data. categoryMap is
	 * rebuilt along with the category axis inside rebuildCategoryAxis.
	 */
	protected void resetBuffer() {
		categoryAxis = null;
		yAxis = null;
	}

	/**
	 * Refills columnList with one CodeValue per field of format, with the field name as code and
	 * its label as text. All fields are listed, including ones already assigned; loadLayout calls
	 * clearLayout before re-adding columns from the list.
	 */
	protected void loadColumns() {
		DefaultListModel model = new DefaultListModel();

		for (int i = 0; i < format.fieldCount(); i++) {
			RecordFieldFormat rff = format.getFields().get(i);

			model.addElement(new CodeValue(rff.getName(), rff.getLabel()));
		}
		columnList.setModel(model);
		// Selecting the first row fires ColumnListListSelectionListener, which fills targetCombo
		// and enables appendButton. With an empty format the list has nothing selected and
		// appendButton stays as it was.
		if (model.getSize() > 0) {
			columnList.setSelectedIndex(0);
		}
	}

	protected void loadLayout() {
		// The caller's loading value is saved and restored in finally, so a call made while the
		// constructor or another batch is running does not clear the flag too early.
		boolean loading = this.loading;

		this.loading = true;
		try {
			String categoryName = null;
			ArrayList valueNames = new ArrayList();
			String seriesName = null;

			// Read from RecordDataSet
			if ((chartRs != null) && (chartId != null)) {
				// Looks up the chart record by CHT_ID. When none matches, the method returns
				// before clearing or rebuilding anything; finally still restores loading, but
				// showStatus is skipped.
				int index = chartRs.locate(0, "CHT_ID", chartId, 0);

				if (index < 0) {
					return;
				}

				Record record = chartRs.getRecord(index);
				String chartType = record.getField("CHT_TYPE").getString();
				String catFml = record.getField("CAT_FML").getString();
				String valFml = record.getField("VAL_FML").getString();
				String serFml = record.getField("SER_FML").getString();
				String options = record.getField("OPTIONS").getString();

				// Clicking the mode button goes through its own listeners, so mode-dependent state
				// is switched exactly as a user click would switch it. Unknown or empty types fall
				// back to bar mode.
				if (chartType.equals("POINT")) {
					pointModeButton.doClick();
				} else if (chartType.equals("LINE")) {
					lineModeButton.doClick();
				} else if (chartType.equals("AREA")) {
					areaModeButton.doClick();
				} else if (chartType.equals("BAR")) {
					barModeButton.doClick();
				} else if (chartType.equals("PIE")) {
					pieModeButton.doClick();
				} else if (chartType.equals("METER")) {
					meterModeButton.doClick();
				} else {
					// Default is bar mode
					barModeButton.doClick();
				}

				// An empty CAT_FML or SER_FML becomes null, meaning no category or series column.
				categoryName = catFml.trim();
				if (categoryName.length() == 0) {
					categoryName = null;
				}

				// VAL_FML holds value column names separated by semicolons. Blanks are dropped, so
				// "A; ;B" yields A and B.
				String[] valueNamer = valFml.trim().split(";");

				for (String vn : valueNamer) {
					vn = vn.trim();
					if (vn.length() > 0) {
						valueNames.add(vn);
					}
				}

				seriesName = serFml.trim();
				if (seriesName.length() == 0) {
					seriesName = null;
				}

				// OPTIONS is a list of NAME=VALUE entries separated by semicolons, as written by
				// marshalLayout. Entries with no "=" or with an empty name or value are skipped.
				// Only the first two parts of a split are used, so anything after a second "=" is
				// ignored. Unknown names are ignored.
				for (String option : options.split(";")) {
					String[] nv = option.split("=");

					if (nv.length < 2) {
						continue;
					}

					String name = nv[0].trim();
					String value = nv[1].trim();

					if ((name.length() == 0) || (value.length() == 0)) {
						continue;
					}

					if (name.equals("OPT_VSBL")) {
						boolean visible = BoolStr.getBoolean(value);

						// The setter is called only on a real change, to avoid firing the menu
						// item's listeners for nothing.
						if (schemeOptionsMenuItem.isSelected() != visible) {
							schemeOptionsMenuItem.setSelected(visible);
						}
					} else if (name.equals("GL.X_PLMT")) {
						// Placement codes are matched through toString because the saved value is
						// the enum's text form. A value with no matching entry leaves the current
						// selection unchanged.
						int codeIndex = -1;

						for (int i = 0;
							i < xAxisPlacementCombo.getModel().getSize();
							i++) {
							if (((CodeValue)xAxisPlacementCombo.getItemAt(i))
								.code.toString().equals(value)) {
								codeIndex = i;

								break;
							}
						}
						if (codeIndex >= 0) {
							xAxisPlacementCombo.setSelectedIndex(codeIndex);
						}
					} else if (name.equals("GL.Y_PLMT")) {
						int codeIndex = -1;

						for (int i = 0;
							i < yAxisPlacementCombo.getModel().getSize();
							i++) {
							if (((CodeValue)yAxisPlacementCombo.getItemAt(i))
								.code.toString().equals(value)) {
								codeIndex = i;

								break;
							}
						}
						if (codeIndex >= 0) {
							yAxisPlacementCombo.setSelectedIndex(codeIndex);
						}
					} else if (name.equals("GL.H_LN_VSBL")) {
						horizontalLineCheckBox.setSelected(BoolStr.getBoolean(
								value));
					} else if (name.equals("GL.V_LN_VSBL")) {
						verticalLineCheckBox.setSelected(BoolStr.getBoolean(
								value));
					} else if (name.equals("GL.SHDW_VSBL")) {
						shadowVisibleCheckBox.setSelected(BoolStr.getBoolean(
								value));
					} else if (name.equals("PNT.SHAPE")) {
						int codeIndex = -1;

						for (int i = 0;
							i < pointShapeCombo.getModel().getSize();
							i++) {
							if (((CodeValue)pointShapeCombo.getItemAt(i))
								.code.toString().equals(value)) {
								codeIndex = i;

								break;
							}
						}
						if (codeIndex >= 0) {
							pointShapeCombo.setSelectedIndex(codeIndex);
						}
					} else if (name.equals("PNT.SIZE")) {
						// Integer options that do not parse are skipped and the spinner keeps its
						// current value.
						try {
							pointSizeSpinner.setValue(Integer.parseInt(value));
						}
						catch(NumberFormatException e) {
							;
						}
					} else if (name.equals("LN.WIDTH")) {
						try {
							lineWidthSpinner.setValue(Integer.parseInt(value));
						}
						catch(NumberFormatException e) {
							;
						}
					} else if (name.equals("LN.PNT_VSBL")) {
						pointVisibleCheckBox.setSelected(BoolStr.getBoolean(
								value));
					} else if (name.equals("AR.FL_MD")) {
						int codeIndex = -1;

						for (int i = 0;
							i < areaFillModeCombo.getModel().getSize();
							i++) {
							// Area, bar and pie codes are plain strings, so equals on the code
							// compares directly with the saved text.
							if (((CodeValue)areaFillModeCombo.getItemAt(i))
								.code.equals(value)) {
								codeIndex = i;

								break;
							}
						}
						if (codeIndex >= 0) {
							areaFillModeCombo.setSelectedIndex(codeIndex);
						}
					} else if (name.equals("BAR.STYLE")) {
						int codeIndex = -1;

						for (int i = 0;
							i < barStyleCombo.getModel().getSize();
							i++) {
							if (((CodeValue)barStyleCombo.getItemAt(i)).code.
								equals(value)) {
								codeIndex = i;

								break;
							}
						}
						if (codeIndex >= 0) {
							barStyleCombo.setSelectedIndex(codeIndex);
						}
					} else if (name.equals("BAR.WIDTH")) {
						try {
							barWidthSpinner.setValue(Integer.parseInt(value));
						}
						catch(NumberFormatException e) {
							;
						}
					} else if (name.equals("BAR.GAP")) {
						try {
							barGapSpinner.setValue(Integer.parseInt(value));
						}
						catch(NumberFormatException e) {
							;
						}
					} else if (name.equals("BAR.GRP_GAP")) {
						try {
							barGroupGapSpinner.setValue(Integer.parseInt(value));
						}
						catch(NumberFormatException e) {
							;
						}
					} else if (name.equals("PIE.STYLE")) {
						int codeIndex = -1;

						for (int i = 0;
							i < pieStyleCombo.getModel().getSize();
							i++) {
							if (((CodeValue)pieStyleCombo.getItemAt(i)).code.
								equals(value)) {
								codeIndex = i;

								break;
							}
						}
						if (codeIndex >= 0) {
							pieStyleCombo.setSelectedIndex(codeIndex);
						}
					} else if (name.equals("METER.FCE_CLR")) {
						// Meter colours are stored as the signed int from Color.getRGB. new
						// Color(int) reads only the low 24 RGB bits, so -1 (opaque white) becomes
						// white again.
						meter.setFaceColor(new Color(Integer.parseInt(value)));
					} else if (name.equals("METER.NDL_CLR")) {
						meter.setNeedleColor(
								new Color(Integer.parseInt(value)));
					} else if (name.equals("METER.TCK_CLR")) {
						meter.setTickColor(new Color(Integer.parseInt(value)));
					} else if (name.equals("METER.FNT_SZ")) {
						// deriveFont with a float argument changes only the size; the saved value
						// is an integer point size.
						meter.setFont(meter.getFont().deriveFont(
								(float)Integer.parseInt(value)));
					}
				}
			}
			// Build
			clearLayout();

			// Saved columns are re-added by selecting them in columnList, picking the target and
			// clicking appendButton, the same path as the UI. Names missing from the list, for
			// example columns no longer in the format, are skipped silently.
			if (categoryName != null) {
				int codeIndex = -1;

				for (int i = 0;
					 i < columnList.getModel().getSize();
					 i++) {
					if (categoryName.equals(
							((CodeValue)columnList.getModel().getElementAt(i))
							.code)) {
						codeIndex = i;

						break;
					}
				}
				if (codeIndex >= 0) {
					columnList.setSelectedIndex(codeIndex);
					targetCombo.setSelectedItem(categoryTarget);
					appendButton.doClick();
				}
			}
			// Values are re-added in their saved order, so the order of valueNames and of the
			// value rows in the panel matches VAL_FML.
			for (int i = 0; i < valueNames.size(); i++) {
				int codeIndex = -1;

				for (int j = 0;
					 j < columnList.getModel().getSize();
					 j++) {
					if (((String)valueNames.get(i)).equals(
							((CodeValue)columnList.getModel().getElementAt(j))
							.code)) {
						codeIndex = j;

						break;
					}
				}
				if (codeIndex >= 0) {
					columnList.setSelectedIndex(codeIndex);
					targetCombo.setSelectedItem(valueTarget);
					appendButton.doClick();
				}
			}
			if (seriesName != null) {
				int codeIndex = -1;

				for (int i = 0;
					 i < columnList.getModel().getSize();
					 i++) {
					if (seriesName.equals(
							((CodeValue)columnList.getModel().getElementAt(i))
							.code)) {
						codeIndex = i;

						break;
					}
				}
				if (codeIndex >= 0) {
					columnList.setSelectedIndex(codeIndex);
					targetCombo.setSelectedItem(seriesTarget);
					appendButton.doClick();
				}
			}
		}
		finally {
			this.loading = loading;
		}
		// Runs after loading is restored so the mode panels and the chart card match the restored
		// mode.
		showStatus();
	}

	/**
	 * Writes the current layout into the record in the format loadLayout reads. OPTIONS gets
	 * OPT_VSBL plus only the entries for the selected mode, for example
	 * "OPT_VSBL=..;PNT.SHAPE=DISC;PNT.SIZE=15;" after the grid entries in point mode. A null
	 * categoryName or seriesName is passed to setString as is.
	 */
	protected void marshalLayout(Record record) {
		// Starts as BAR so that, with no mode button selected, the saved type matches loadLayout's
		// fallback.
		String chartType = "BAR";

		if (pointModeButton.isSelected()) {
			chartType = "POINT";
		} else if (lineModeButton.isSelected()) {
			chartType = "LINE";
		} else if (areaModeButton.isSelected()) {
			chartType = "AREA";
		} else if (barModeButton.isSelected()) {
			chartType = "BAR";
		} else if (pieModeButton.isSelected()) {
			chartType = "PIE";
		} else if (meterModeButton.isSelected()) {
			chartType = "METER";
		}
		record.getField("CHT_TYPE").setString(chartType);
		record.getField("CAT_FML").setString(categoryName);

		// Joins value column names with semicolons: ["QTY", "AMT"] becomes "QTY;AMT", and an empty
		// list becomes "".
		String temp = "";

		for (int i = 0; i < valueNames.size(); i++) {
			if (i > 0) {
				temp += ';';
			}
			temp += valueNames.get(i);
		}
		record.getField("VAL_FML").setString(temp);
		record.getField("SER_FML").setString(seriesName);

		StringBuffer options = new StringBuffer();

		options.append("OPT_VSBL=" + BoolStr.getString(
				schemeOptionsMenuItem.isSelected()) + ';');
		// Axis placement and grid options are saved for every mode except meter.
		if (!meterModeButton.isSelected()) {
			if (xAxisPlacementCombo.getSelectedItem() != null) {
				options.append("GL.X_PLMT=" + ((CodeValue)xAxisPlacementCombo
						.getSelectedItem()).code + ';');
			}
			if (yAxisPlacementCombo.getSelectedItem() != null) {
				options.append("GL.Y_PLMT=" + ((CodeValue)yAxisPlacementCombo
						.getSelectedItem()).code + ';');
			}
			options.append("GL.H_LN_VSBL=" + BoolStr.getString(
					horizontalLineCheckBox.isSelected()) + ';');
			options.append("GL.V_LN_VSBL=" + BoolStr.getString(
					verticalLineCheckBox.isSelected()) + ';');
			options.append("GL.SHDW_VSBL=" + BoolStr.getString(
					shadowVisibleCheckBox.isSelected()) + ';');
		}
		if (pointModeButton.isSelected()) {
			if (pointShapeCombo.getSelectedItem() != null) {
				options.append("PNT.SHAPE=" + ((CodeValue)pointShapeCombo
						.getSelectedItem()).code + ';');
			}
			options.append("PNT.SIZE=" + pointSizeSpinner.getValue() + ';');
		}
		if (lineModeButton.isSelected()) {
			options.append("LN.WIDTH=" + lineWidthSpinner.getValue() + ';');
			options.append("LN.PNT_VSBL=" + BoolStr.getString(
					pointVisibleCheckBox.isSelected()) + ';');
		}
		if (areaModeButton.isSelected()) {
			if (areaFillModeCombo.getSelectedItem() != null) {
				options.append("AR.FL_MD=" + ((CodeValue)areaFillModeCombo
						.getSelectedItem()).code + ';');
			}
		}
		if (barModeButton.isSelected()) {
			if (barStyleCombo.getSelectedItem() != null) {
				options.append("BAR.STYLE=" + ((CodeValue)barStyleCombo
						.getSelectedItem()).code + ';');
			}
			options.append("BAR.WIDTH=" + barWidthSpinner.getValue() + ';');
			options.append("BAR.GAP=" + barGapSpinner.getValue() + ';');
			options.append("BAR.GRP_GAP=" + barGroupGapSpinner.getValue() + ';');
		}
		if (pieModeButton.isSelected()) {
			if (pieStyleCombo.getSelectedItem() != null) {
				options.append("PIE.STYLE=" + ((CodeValue)pieStyleCombo
						.getSelectedItem()).code + ';');
			}
		}
		if (meterModeButton.isSelected()) {
			// getRGB includes the alpha byte, so an opaque colour is saved as a negative number;
			// loadLayout reverses this with new Color(int).
			options.append("METER.FCE_CLR=" + meter
					.getFaceColor().getRGB() + ';');
			options.append("METER.NDL_CLR=" + meter
					.getNeedleColor().getRGB() + ';');
			options.append("METER.TCK_CLR=" + meter
					.getTickColor().getRGB() + ';');
			options.append("METER.FNT_SZ=" + meter
					.getFont().getSize() + ';');
		}
		record.getField("OPTIONS").setString(options.toString());
	}

	/**
	 * Removes the category, every value column and the series by clicking their remove buttons, so
	 * each one takes the normal path back into columnList. loading is forced on so none of these
	 * steps marks the scheme modified or starts a build.
	 */
	protected void clearLayout() {
		boolean loading = this.loading;

		this.loading = true;
		try {
			if (categoryRemoveButton.isEnabled()) {
				categoryRemoveButton.doClick();
			}
			// Buttons are clicked from the last to the first. Each click shrinks valueNameButtons
			// through refreshValueNames, so walking backwards keeps the remaining indexes valid.
			// With no values the list is empty and the loop does not run.
			for (int i = valueNameButtons.size() - 1; i >= 0; i--) {
				valueNameButtons.get(i).doClick();
			}
			if (seriesRemoveButton.isEnabled()) {
				seriesRemoveButton.doClick();
			}
		}
		finally {
			this.loading = loading;
		}
	}

	/**
	 * Replaces the category column; null just removes it. The old column goes back to the end of
	 * columnList, and the new one is taken out of the list so it cannot be assigned twice. The
	 * chart is emptied and categoryAxis cleared, so the next build rebuilds the x axis from data.
	 */
	private void setCategory(String name) {
		DefaultListModel model = (DefaultListModel)columnList.getModel();

		if (categoryName != null) {
			model.addElement(new CodeValue(categoryName, format.getField(
					categoryName).getLabel()));
			columnList.setSelectedIndex(model.getSize() - 1);
			categoryName = null;
			categoryLabel.setText(DataModel.getDefault().getCaption("EMPTY"));
		}
		if (name != null) {
			categoryName = name;
			categoryLabel.setText(format.getField(categoryName).getLabel());
			for (int i = 0; i < model.size(); i++) {
				if (((CodeValue)model.getElementAt(i)).code.equals(name)) {
					model.remove(i);
					// Keeps a selection near the removed row: the row that moved into its place,
					// or the previous row when the last row was removed.
					if (model.getSize() > i) {
						columnList.setSelectedIndex(i);
					} else if (i > 1) {
						columnList.setSelectedIndex(i - 1);
					}

					break;
				}
			}
		}
		categoryRemoveButton.setEnabled(categoryName != null);
		// Panner and zoomer are removed along with the models. The x axis is reset to a
		// placeholder until rebuildCategoryAxis runs during the next build.
		chart.removeMousePanner();
		chart.removeMouseZoomer();
		chart.removeModels();
		categoryAxis = null;
		chart.setXAxis(new NumericAxis(DataModel.getDefault().getCaption(
				"EMPTY")));
		// Outside loading, the first edit marks the scheme modified, but only when it can be
		// stored (schemeStore set, storable and a gridId). With autoGenerate on, the chart is
		// rebuilt immediately. The same pattern appears in the other edit handlers below.
		if (!loading) {
			if (!modified && (schemeStore != null) && storable
					&& (gridId != null)) {
				modified = true;
				showStatus();
			}
			if (autoGenerate) {
				build();
			}
		}
	}

	/**
	 * Rebuilds the x axis from the category column's values across recordSet. Numeric fields get a
	 * padded numeric range, date, time and timestamp fields get a time range, and every other type
	 * gets one category per distinct value. With no category column a placeholder axis is
	 * installed.
	 */
	private void rebuildCategoryAxis() {
		categoryAxis = new NumericAxis(DataModel.getDefault().getCaption(
				"EMPTY"));
		categoryMap = null;
		if (categoryName == null) {
			chart.setXAxis(categoryAxis);

			return;
		}
		prepareRecordSet();

		// Field types: 1 is numeric, 11/12/13 are date, time and timestamp
		int catType = format.getField(categoryName).getType();

		// Numeric category: the range is padded by a tenth of the span on each side. For example,
		// values 20 to 120 give gap 10 and axis 10 to 130. With no non-null values the span
		// defaults to 0 to 1, giving -0.1 to 1.1. If every value is equal, gap is 0 and the range
		// has zero width.
		if (catType == 1) {
			BigDecimal min = null;
			BigDecimal max = null;

			for (int i = 0; i < recordSet.recordCount(); i++) {
				RecordField rf = recordSet.getRecord(i).getField(categoryName);

				if (!rf.isNull()) {
					BigDecimal v = rf.getNumber();

					if ((min == null) || (v.compareTo(min) < 0)) {
						min = v;
					}
					if ((max == null) || (v.compareTo(max) > 0)) {
						max = v;
					}
				}
			}
			if ((min == null) || (max == null)) {
				min = BigDecimal.ZERO;
				max = BigDecimal.ONE;
			}

			double gap = max.subtract(min).doubleValue() / 10.0;

			categoryAxis = new NumericAxis(new NumericRange(min.doubleValue() -
					gap, max.doubleValue() + gap));
		} else if ((catType == 11) || (catType == 12) ||
				(catType == 13)) {
			Date min = null;
			Date max = null;

			for (int i = 0; i < recordSet.recordCount(); i++) {
				RecordField rf = recordSet.getRecord(i).getField(categoryName);

				if (!rf.isNull()) {
					Date date;

					// The getter is chosen by field type so each kind of date/time field is read
					// with its own accessor.
					if (catType == 11) {
						date = rf.getDate();
					} else if (catType == 12) {
						date = rf.getTime();
					} else {
						date = rf.getTimestamp();
					}

					if ((min == null) || (date.compareTo(min) < 0)) {
						min = date;
					}
					if ((max == null) || (date.compareTo(max) > 0)) {
						max = date;
					}
				}
			}
			// With no non-null dates, the axis covers the year up to the current time.
			if ((min == null) || (max == null)) {
				max = new Date();

				Calendar cal = Calendar.getInstance();

				cal.setTime(max);
				cal.add(Calendar.YEAR, -1);
				min = cal.getTime();
			}
			categoryAxis = new TimeAxis(min.getTime(), max.getTime());
		} else {
			// Collects distinct non-null values using equals through indexOf, keeping first-seen
			// order before sorting. The cost grows with the square of the number of distinct
			// values.
			ArrayList categoryValues = new ArrayList();

			for (int j = 0; j < recordSet.recordCount(); j++) {
				RecordField rf = recordSet.getRecord(j).getField(categoryName);

				if (!rf.isNull()) {
					Object temp = rf.getAsObject();

					if (categoryValues.indexOf(temp) < 0) {
						categoryValues.add(temp);
					}
				}
			}

			Object[] values = categoryValues.toArray();

			// Sorted by text, not by natural order, so "10" sorts before "9". buildChartData
			// places points through categoryMap, so they follow this order.
			Arrays.sort(values, new Comparator() {
				public int compare(Object arg0, Object arg1) {
					return arg0.toString().compareTo(arg1.toString());
				}
			});
			// With no non-null categories, the placeholder axis is installed without a label and
			// categoryMap stays null.
			if (categoryValues.size() == 0) {
				chart.setXAxis(categoryAxis);

				return;
			}

			categoryMap = new HashMap<Object, ChartCategory<Object>>();

			CategoryRange range = new CategoryRange();

			for (int j = 0; j < values.length; j++) {
				// The ChartCategory gets the value's text as its name and keeps the raw value,
				// which is also the categoryMap key. buildChartData later looks points up with the
				// same raw object.
				ChartCategory cc = new ChartCategory(values[j] == null ?
						"" : values[j].toString(), values[j]);

				categoryMap.put(values[j], cc);
				range.add(cc);
			}
			categoryAxis = new CategoryAxis(range);
		}

		// Reached by the numeric, date and category branches; the axis label is the category
		// field's label.
		categoryAxis.setLabel(format.getField(categoryName).getLabel());

		chart.setXAxis(categoryAxis);
	}

	/**
	 * Adds a value column. A name already present is ignored, so a column is never plotted twice.
	 * The column is removed from columnList the same way setCategory removes a category.
	 */
	private void addValueName(String name) {
		if (valueNames.indexOf(name) >= 0) {
			return;
		}
		valueNames.add(name);
		refreshValueNames();

		DefaultListModel model = (DefaultListModel)columnList.getModel();

		for (int i = 0; i < model.size(); i++) {
			if (((CodeValue)model.getElementAt(i)).code.equals(name)) {
				model.remove(i);
				if (model.getSize() > i) {
					columnList.setSelectedIndex(i);
				} else if (i > 1) {
					columnList.setSelectedIndex(i - 1);
				}

				break;
			}
		}
		if (!loading) {
			if (!modified && (schemeStore != null) && storable
					&& (gridId != null)) {
				modified = true;
				showStatus();
			}
			if (autoGenerate) {
				build();
			}
		}
	}

	/**
	 * Returns a value column to the end of columnList and selects it, then drops it from
	 * valueNames and rebuilds the value rows. Called through the row buttons, whose names carry
	 * the column name.
	 */
	private void removeValueName(String name) {
		DefaultListModel model = (DefaultListModel)columnList.getModel();

		model.addElement(new CodeValue(name, format.getField(
				name).getLabel()));
		columnList.setSelectedIndex(model.getSize() - 1);
		// Removes by object, so only the first matching name is removed; addValueName never allows
		// duplicates.
		valueNames.remove(name);
		refreshValueNames();
		if (!loading) {
			if (!modified && (schemeStore != null) && storable
					&& (gridId != null)) {
				modified = true;
				showStatus();
			}
			if (autoGenerate) {
				build();
			}
		}
	}

	/**
	 * Makes the value rows match valueNames. Row 0 always uses the permanent defaultValueLabel and
	 * valueRemoveButton and is never removed from the panel. Rows past the current count are
	 * dropped, missing rows are created, and then every label and button is refreshed. For
	 * example, going from three names to two drops the third label and button; going to none
	 * leaves row 0 showing EMPTY with its button disabled.
	 */
	private void refreshValueNames() {
		for (int i = valueNameLabels.size() - 1; i > valueNames.size() - 1;
				 i--) {
			JLabel label = valueNameLabels.get(i);

			valueNameLabels.remove(i);

			// Index 0 is only taken out of the tracking list, not the panel, so the permanent
			// widgets stay in place and get reused when a value is added again.
			if (i > 0) {
				valueNamesPanel.remove(label);
			}
		}
		for (int i = valueNameButtons.size() - 1; i > valueNames.size() - 1;
				 i--) {
			JButton button = valueNameButtons.get(i);

			valueNameButtons.remove(i);

			if (i > 0) {
				valueNamesPanel.remove(button);
			}
		}
		if (valueNames.size() == 0) {
			defaultValueLabel.setText(DataModel.getDefault().
					getCaption("EMPTY"));
			// Clearing the button name means a stray click would pass an empty name to
			// removeValueName; the button is also disabled.
			valueRemoveButton.setName("");
			valueRemoveButton.setEnabled(false);
		} else {
			for (int i = valueNameLabels.size(); i < valueNames.size(); i++) {
				JLabel label;

				if (i == 0) {
					label = defaultValueLabel;
				} else {
					label = new JLabel();
					valueNamesPanel.add(label,
							new GridBagConstraints(0, i, 1, 1, 1.0, 0.0,
									GridBagConstraints.CENTER,
									GridBagConstraints.HORIZONTAL,
									new Insets(0, 0, 0, 0), 0, 0));
				}
				valueNameLabels.add(label);
			}
			for (int i = valueNameButtons.size(); i < valueNames.size(); i++) {
				JButton button;

				if (i == 0) {
					button = valueRemoveButton;
				} else {
					// Extra row buttons reuse the first button's icon and its ActionListener. One
					// ValueColumnRemoveButtonActionListener serves every row and finds the column
					// from the clicked button's name.
					button = new JButton();
					button.setMargin(new Insets(0, 0, 0, 0));
					button.setText("");
					button.setIcon(valueRemoveButton.getIcon());
					button.addActionListener(valueRemoveButton.getActionListeners()[0]);
					// Each new button goes in column 1 and each new label in column 0 of row i, so
					// row i lines up with valueNames index i.
					valueNamesPanel.add(button,
							new GridBagConstraints(1, i, 1, 1, 0.0, 0.0,
									GridBagConstraints.CENTER,
									GridBagConstraints.NONE,
									new Insets(0, 0, 0, 0), 0, 0));
				}
				valueNameButtons.add(button);
			}
			for (int i = 0; i < valueNames.size(); i++) {
				valueNameLabels.get(i).setText(format.getField(
						valueNames.get(i)).getLabel());
				// The button name is the value column name, which
				// ValueColumnRemoveButtonActionListener passes to removeValueName.
				valueNameButtons.get(i).setName(valueNames.get(i));
				valueNameButtons.get(i).setEnabled(true);
			}
		}
	}

	/**
	 * Replaces the series column; null removes it. The list handling matches setCategory. Both
	 * seriesList and enabledSeriesList are cleared, so build or the filter button recomputes them
	 * with buildSeries before use.
	 */
	private void setSeries(String name) {
		DefaultListModel model = (DefaultListModel)columnList.getModel();

		if (seriesName != null) {
			model.addElement(new CodeValue(seriesName, format.getField(
					seriesName).getLabel()));
			columnList.setSelectedIndex(model.getSize() - 1);
			seriesName = null;
			seriesLabel.setText(DataModel.getDefault().getCaption("EMPTY"));
		}
		if (name != null) {
			seriesName = name;
			seriesLabel.setText(format.getField(seriesName).getLabel());
			for (int i = 0; i < model.size(); i++) {
				if (((CodeValue)model.getElementAt(i)).code.equals(name)) {
					model.remove(i);
					if (model.getSize() > i) {
						columnList.setSelectedIndex(i);
					} else if (i > 1) {
						columnList.setSelectedIndex(i - 1);
					}

					break;
				}
			}
		}
		// The filter dialog only makes sense with a series column, so its button follows
		// seriesName just as the remove button does.
		seriesFilterButton.setEnabled(seriesName != null);
		seriesRemoveButton.setEnabled(seriesName != null);
		seriesList = null;
		enabledSeriesList = null;
		if (!loading) {
			if (!modified && (schemeStore != null) && storable
					&& (gridId != null)) {
				modified = true;
				showStatus();
			}
			if (autoGenerate) {
				build();
			}
		}
	}

	/**
	 * Builds a vertical gradient for area fills: the series line colour at the top (y = 0) and a
	 * mode-dependent colour at the bottom, at chartPanel's current height. SAME ends in the line
	 * colour, so the area looks solid. DARKER ends in half-transparent black. Any other code,
	 * including LIGHTER, ends fully transparent.
	 */
	private Paint createAreaFill(ChartStyle style) {
		String modeKey = (String)((CodeValue)areaFillModeCombo
				.getSelectedItem()).code;
		Color startColor;

		if (modeKey.equals("SAME")) {
			startColor = style.getLineColor();
		} else if (modeKey.equals("DARKER")) {
			startColor = new Color(0, 0, 0, 128);
		} else {
			startColor = new Color(0, 0, 0, 0);
		}

		Color endColor;

		endColor = style.getLineColor();

		return new GradientPaint(0, 0, endColor, 0, chartPanel.getHeight(),
				startColor);
	}

	/**
	 * Aggregates records into chartModels and chartStyles and computes yAxis. It needs
	 * categoryAxis and categoryMap from rebuildCategoryAxis and, when a category is set, a
	 * non-null enabledSeriesList; build arranges both first. It checks the thread's interrupt flag
	 * once per category group and throws InterruptedException when it is set.
	 */
	private void buildChartData() throws InterruptedException {
		yAxis = new Axis(DataModel.getDefault().getCaption("EMPTY"));
		// Without a category or any value column, both arrays are emptied and yAxis stays the
		// unlabeled placeholder set above, so the hook installs an empty chart.
		if ((categoryName == null) || (valueNames == null) ||
				(valueNames.size() == 0)) {
			chartModels = new DefaultChartModel[0];
			chartStyles = new ChartStyle[0];

			return;
		}

		boolean isPie = pieModeButton.isSelected();
		String sn = seriesName;

		// A pie uses no series split. A series column whose enabled list is empty is also treated
		// as absent, so every record goes into the unsplit models.
		if (isPie || (enabledSeriesList.size() == 0)) {
			sn = null;
		}

		ArrayList vn = valueNames;

		// A pie plots only the first value column, whatever else is assigned.
		if (isPie) {
			vn = new ArrayList();
			vn.add((String)valueNames.get(0));
		}
		// One model per value column per enabled series, laid out series-major. For example, 2
		// values and 3 series give 6 models, and model k * 2 + j holds value j of series k. Its
		// name is "series|value label", such as "East|Amount".
		chartModels = new DefaultChartModel[vn.size() * (sn == null ? 1 :
			enabledSeriesList.size())];
		chartStyles = new ChartStyle[chartModels.length];
		for (int i = 0; i < chartModels.length; i++) {
			String name;

			if (sn != null) {
				name = enabledSeriesList.get(i / vn.size()) + "|" +
						format.getField((String)vn.get(i % vn.size())).getLabel();
			} else {
				name = format.getField((String)vn.get(i)).getLabel();
			}
			chartModels[i] = new DefaultChartModel(name);

			Color color;

			if (i < seriesColors.length) {
				color = seriesColors[i];
			} else {
				Random random = new Random();

				color = new Color(random.nextInt(256), random.nextInt(256),
						random.nextInt(256));
			}
			chartStyles[i] = new ChartStyle(color);
			// Points show in point mode, or in other modes when the line tab's points box is
			// ticked. Lines show in line and area mode, and bars only in bar mode.
			chartStyles[i].setPointsVisible(pointModeButton.isSelected() ||
					pointVisibleCheckBox.isSelected());
			chartStyles[i].setLinesVisible(lineModeButton.isSelected() ||
					areaModeButton.isSelected());
			chartStyles[i].setBarsVisible(barModeButton.isSelected());
			// Point shape, size and line width are set on every style whatever the mode, so
			// switching modes later reuses the same styles.
			chartStyles[i].setPointShape((PointShape)((CodeValue)pointShapeCombo
					.getSelectedItem()).code);
			chartStyles[i].setPointSize((Integer)pointSizeSpinner.getValue());
			chartStyles[i].setLineWidth((Integer)lineWidthSpinner.getValue());
			if (areaModeButton.isSelected()) {
				chartStyles[i].setLineFill(createAreaFill(chartStyles[i]));
			}

			int temp = (Integer)barWidthSpinner.getValue();

			// A width of zero or less becomes null, as in BarWidthSpinnerChangeListener.
			chartStyles[i].setBarWidth((temp <= 0) ? null : temp);
		}

		prepareRecordSet();

		String[] names;

		if (sn == null) {
			names = new String[] {
					categoryName
			};
		} else {
			names = new String[] {
					categoryName,
					seriesName
			};
		}

		// Index over the category column, plus the series column when split, gives records in key
		// order. The loop below merges a record only into the most recent group, so equal keys
		// must come out next to each other for their values to be summed into one point.
		Index index = new Index(names);

		index.build(recordSet);

		ArrayList catList = new ArrayList();
		ArrayList valList = new ArrayList();
		Record[] records = index.list();

		for (Record record : records) {
			boolean catGot = false;

			if (catList.size() > 0) {
				Object[] catSer = (Object[])catList.get(catList.size() - 1);

				catGot = true;
				// The record belongs to the last group only if every key field matches, with null
				// equal only to null. For example, key (2024, East) merges into group (2024, East)
				// but starts a new group after (2024, West).
				for (int j = names.length - 1; j >= 0; j--) {

					if (catSer[j] == null) {
						if (!record.getField(names[j]).isNull()) {
							catGot = false;

							break;
						}
					} else {
						if (!catSer[j].equals(record.getField(names[
							j]).getAsObject())) {
							catGot = false;

							break;
						}
					}
				}
			}
			// Sums each value column into the open group, so rows sharing a category and series
			// become one point.
			if (catGot) {
				BigDecimal[] values = (BigDecimal[])valList.get(catList.size() -
						1);

				for (int j = 0; j < vn.size(); j++) {
					values[j] = values[j].add(record.getField((String)vn.get(j))
							.getNumber());
				}
			} else {
				// Starts a new group from this record's key values and its value columns as
				// initial totals.
				Object[] catSer = new Object[names.length];
				BigDecimal[] values = new BigDecimal[vn.size()];

				for (int j = 0; j < names.length; j++) {
					catSer[j] = record.getField(names[j])
							.getAsObject();
				}
				for (int j = 0; j < vn.size(); j++) {
					values[j] = record.getField((String)vn.get(j)).getNumber();
				}
				catList.add(catSer);
				valList.add(values);
			}
		}

		Random random = new Random();
		BigDecimal min = null;
		BigDecimal max = null;
		int catType = format.getField(categoryName).getType();

		for (int i = 0; i < catList.size(); i++) {
			Object[] catSer = (Object[])catList.get(i);
			BigDecimal[] values = (BigDecimal[])valList.get(i);

			for (int j = 0; j < vn.size(); j++) {
				DefaultChartModel model;

				if (sn == null) {
					model = chartModels[j];
				} else {
					// Groups whose series is not in enabledSeriesList, meaning the user filtered
					// it out in the dialog, are skipped for every value column.
					int k = enabledSeriesList.indexOf(catSer[1]);

					if (k >= 0) {
						model = chartModels[k * vn.size() + j];
					} else {
						model = null;
					}
				}
				if (model == null) {
					continue;
				}

				BigDecimal value = values[j];

				// Groups with a null category are not plotted and do not count toward the value
				// range.
				if (catSer[0] == null) {
					continue;
				}
				// min and max cover every plotted value across all models; computeAxisRange turns
				// them into the y range.
				if ((min == null) || (min.compareTo(value) > 0)) {
					min = value;
				}
				if ((max == null) || (max.compareTo(value) < 0)) {
					max = value;
				}

				ChartPoint cp;

				// The point's x value follows the axis built in rebuildCategoryAxis: a number for
				// numeric categories and epoch milliseconds for date and time categories. Pies
				// wrap the raw value in a new ChartCategory. Other types are looked up in
				// categoryMap, so the point shares the axis's ChartCategory instance.
				if (catType == 1) {
					if (isPie) {
						cp = new ChartPoint(new ChartCategory(catSer[0]),
								value.doubleValue());
					} else {
						cp = new ChartPoint(((BigDecimal)catSer[0]).
								doubleValue(), value.doubleValue());
					}
				} else if ((catType == 11) ||
						(catType == 12) ||
						(catType == 13)) {
					if (isPie) {
						cp = new ChartPoint(new ChartCategory(catSer[0]),
								value.doubleValue());
					} else {
						cp = new ChartPoint(((Date)catSer[0]).getTime(),
								value.doubleValue());
					}
				} else {
					cp = new ChartPoint(categoryMap.get(catSer[0]), value
							.doubleValue());
				}
				// Each pie segment gets its own highlight named by its group index, with a colour
				// from seriesColors by that index. The style is registered on the chart, so
				// segment i keeps the same colour as point i.
				if (isPie) {
					Highlight highlight = new Highlight((Integer.toString(i)));
					Color color;

					if (i < seriesColors.length) {
						color = seriesColors[i];
					} else {
						color = new Color(random.nextInt(256),
								random.nextInt(256), random.nextInt(256));
					}
					chart.setHighlightStyle(highlight, new ChartStyle(color));
					cp.setHighlight(highlight);
				}
				model.addPoint(cp);
			}
			// Checked after each group so that a long aggregation can stop promptly when the
			// thread running it is interrupted.
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
		}
		// With nothing plotted the y range is computed from 0 to 1.
		if ((min == null) || (max == null)) {
			min = BigDecimal.ZERO;
			max = BigDecimal.ONE;
		}

		// The y axis label joins the value labels with slashes, for example "Quantity/Amount".
		String label = "";

		for (int j = 0; j < vn.size(); j++) {
			if (j > 0) {
				label += "/";
			}
			label += format.getField((String)vn.get(j)).getLabel();
		}
		yAxis = new Axis(computeAxisRange(min, max), label);
	}

	/**
	 * Rounds the larger absolute value up to a step of one tenth of its power of ten, then places
	 * zero by the signs of min and max. For 347: precision 3 minus scale 0 gives magnitude 3,
	 * bound 1000 and delta 100. The loop lowers bound while bound - delta stays above 347, ending
	 * at 400. With min -50 and max 347 the signs differ, so the result is -400 to 400.
	 */
	private NumericRange computeAxisRange(BigDecimal min, BigDecimal max) {
		BigDecimal value = min.abs().compareTo(max.abs()) > 0 ? min.abs() : max
				.abs();
		// precision minus scale counts the digits before the decimal point: 347 gives 3, 0.5 gives
		// 0 and 0.05 gives -1.
		int magnitude = value.precision() - value.scale();
		BigDecimal bound;

		// For values below 0.1, bound starts at 10 to the power of magnitude. For 0.05 that is
		// 0.1, with delta 0.01, and the loop stops at 0.06.
		if (magnitude < 0) {
			bound = BigDecimal.ONE.divide(BigDecimal.TEN.pow(-magnitude),
					-magnitude, BigDecimal.ROUND_HALF_UP);
		} else if (magnitude == 0) {
			bound = BigDecimal.ONE;
		} else {
			bound = BigDecimal.TEN.pow(magnitude);
		}

		// Dividing a power of ten by ten is exact, so the delta has no rounding error.
		BigDecimal delta = bound.divide(BigDecimal.TEN);

		while (bound.subtract(delta).compareTo(value) > 0) {
			bound = bound.subtract(delta);
		}
		// All-negative values give -bound to 0, all non-negative give 0 to bound, and mixed signs
		// give a range symmetric around zero.
		if ((min.doubleValue() < 0) && (max.doubleValue() < 0)) {
			return new NumericRange(-bound.doubleValue(), 0);
		} else if ((min.doubleValue() >= 0) && (max.doubleValue() >= 0)) {
			return new NumericRange(0, bound.doubleValue());
		} else {
			return new NumericRange(-bound.doubleValue(), bound.doubleValue());
		}
	}

	/**
	 * Shows the card for the current mode and the matching style panels. It runs after mode
	 * changes, after loading and after the first edit.
	 */
	protected void showStatus() {
		super.showStatus();

		if (meterModeButton.isSelected()) {
			// Cards are shown by the component names given in initialize; the show call is skipped
			// when that card is already visible.
			if (!meterPanel.isShowing()) {
				((CardLayout)chartPanel.getLayout()).show(chartPanel,
					meterPanel.getName());
			}
		} else {
			if (!commonPanel.isShowing()) {
				((CardLayout)chartPanel.getLayout()).show(chartPanel,
					commonPanel.getName());
			}
		}

		// Meter mode uses no category or series and no grid options, and a pie takes no series, so
		// those panels are hidden in these modes.
		categoryPanel.setVisible(!meterModeButton.isSelected());
		seriesPanel.setVisible(!pieModeButton.isSelected() &&
				!meterModeButton.isSelected());
		basicPanel.setVisible(!meterModeButton.isSelected());
		// Every mode panel is hidden first, then only the one for the selected mode is shown.
		barPanel.setVisible(false);
		linePanel.setVisible(false);
		pointPanel.setVisible(false);
		areaPanel.setVisible(false);
		piePanel.setVisible(false);
		meterModePanel.setVisible(false);
		if (barModeButton.isSelected()) {
			barPanel.setVisible(true);
		} else if (lineModeButton.isSelected()) {
			linePanel.setVisible(true);
		} else if (pointModeButton.isSelected()) {
			pointPanel.setVisible(true);
		} else if (areaModeButton.isSelected()) {
			areaPanel.setVisible(true);
		} else if (pieModeButton.isSelected()) {
			piePanel.setVisible(true);
		} else if (meterModeButton.isSelected()) {
			meterModePanel.setVisible(true);
		}
	}

	/**
	 * Draws the current layout. Meter mode sets the gauge directly from the data set. Other modes
	 * hand the work to the worker: its work callback rebuilds the cached x axis and the series
	 * lists if needed, then the models; its hook callback installs the results in the chart.
	 */
	protected void build() {
		if (dataSet == null) {
			return;
		}
		if (meterModeButton.isSelected()) {
			double value = 0;

			// The meter shows the first value column as read by dataSet.getVariant into a Variant,
			// or 0 when the data set has no rows, no value column is assigned or the value is not
			// numeric.
			if ((dataSet.getRowCount() > 0) && (valueNames.size() > 0)) {
				Variant v = new Variant();

				dataSet.getVariant(valueNames.get(0), v);
				if (v.isNumeric()) {
					value = v.getAsDouble();
				}
			}
			meter.setValue(value);
			// Resizing to the preferred size and laying out the parent again makes colour or value
			// changes show at once.
			meter.setSize(meter.getPreferredSize());
			meter.getParent().doLayout();
		} else {
			// Export is turned off while the chart is being rebuilt and turned back on in the
			// hook, following the exportable flag.
			exportAction.setEnabled(false);
			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					// The axis and series lists are rebuilt only when cleared by setCategory,
					// setSeries or resetBuffer, so style-only rebuilds reuse them.
					if (categoryAxis == null) {
						rebuildCategoryAxis();
					}
					if ((seriesList == null) || (enabledSeriesList == null)) {
						buildSeries();
					}
					buildChartData();

					return null;
				}
			});
			worker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					// The chart is fully cleared before the new models are added, so repeated
					// builds never stack old models. Panner and zoomer are reattached at the end.
					chart.removeMousePanner();
					chart.removeMouseZoomer();
					chart.removeModels();
					chart.setBarsGrouped(barModeButton.isSelected());
					if (pieModeButton.isSelected()) {
						chart.setChartType(ChartType.PIE);
					} else {
						chart.setChartType(ChartType.XY);
					}
					chart.setYAxis(yAxis);
					if (chartModels != null) {
						// Legend columns equal the model count, so all entries sit in one row. The
						// legend panel shows only for an XY chart with more than one model.
						legend.setColumns(chartModels.length);
						if ((chartModels.length > 1) &&
								(chart.getChartType() == ChartType.XY)) {
							legendPanel.setVisible(true);
						} else {
							legendPanel.setVisible(false);
						}
						// Models and styles are paired by index, which relies on buildChartData
						// keeping the two arrays the same length.
						for (int i = 0; i < chartModels.length; i++) {
							chart.addModel(chartModels[i], chartStyles[i]);
						}
					}
					chart.addMousePanner();
					chart.addMouseZoomer();
					exportAction.setEnabled(exportable);
				}
			});
			worker.start();
		}
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	protected void initialize() {
		// Builds the options tabs in schemeOptionsPanel: a data tab for assigning columns and a
		// style tab for per-mode settings. It also puts the chart and meter cards into chartPanel.
		// The int arrays given to GridBagLayout fix the width or height of spacer columns and rows
		// at 5 pixels; zero entries leave a column or row to its content.
		tabbedPane = new JTabbedPane();
		schemeOptionsPanel.add(tabbedPane);

		dataPanel = new JPanel();
		GridBagLayout dataLayout = new GridBagLayout();
		dataPanel.setLayout(dataLayout);
		tabbedPane.addTab(resourceBundle.getString("CHART_DATA"), null,
				dataPanel, null);

		// Category row: the assigned column's label and a remove button, which starts disabled
		// until setCategory assigns a column.
		categoryPanel = new JPanel();
		GridBagLayout categoryLayout = new GridBagLayout();
		int[] categoryColumnWidths = new int[4];
		categoryColumnWidths[0] = 5;
		categoryColumnWidths[3] = 5;
		categoryLayout.columnWidths = categoryColumnWidths;
		int[] categoryRowHeights = new int[2];
		categoryRowHeights[1] = 5;
		categoryLayout.rowHeights = categoryRowHeights;
		categoryPanel.setLayout(categoryLayout);
		categoryPanel.setBorder(new TitledBorder(null, resourceBundle.getString(
				"CHART_CATEGORY"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		dataPanel.add(categoryPanel,
				new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 0, 0), 0, 0));

		categoryLabel = new JLabel();
		categoryLabel.setText(DataModel.getDefault().getCaption("EMPTY"));
		categoryPanel.add(categoryLabel,
				new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));

		categoryRemoveButton = new JButton();
		categoryRemoveButton.addActionListener(
				new CategoryColumnRemoveButtonActionListener());
		categoryRemoveButton.setEnabled(false);
		categoryRemoveButton.setMargin(new Insets(0, 0, 0, 0));
		categoryRemoveButton.setIcon(new ImageIcon(JideChartPanel.class.getClassLoader().
				getResource("com/jalratro/workbench/resources/buttons/delete.png")));
		categoryPanel.add(categoryRemoveButton,
				new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		// Value block: valueNamesPanel holds one label and remove button per value column, in rows
		// 0 and up, managed by refreshValueNames.
		valuePanel = new JPanel();
		GridBagLayout valueLayout = new GridBagLayout();
		int[] valueColumnWidths = new int[3];
		valueColumnWidths[0] = 5;
		valueColumnWidths[2] = 5;
		valueLayout.columnWidths = valueColumnWidths;
		int[] valueRowHeights = new int[2];
		valueRowHeights[1] = 5;
		valueLayout.rowHeights = valueRowHeights;
		valuePanel.setLayout(valueLayout);
		valuePanel.setBorder(new TitledBorder(null, resourceBundle.getString(
				"CHART_VALUE"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		dataPanel.add(valuePanel,
				new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 0, 0), 0, 0));

		valueNamesPanel = new JPanel();
		GridBagLayout valueNamesLayout = new GridBagLayout();
		int[] valueNamesColumnWidths = new int[2];
		valueNamesColumnWidths[1] = 7;
		valueNamesLayout.columnWidths = valueNamesColumnWidths;
		valueNamesPanel.setLayout(valueNamesLayout);
		valuePanel.add(valueNamesPanel,
				new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 0, 0), 0, 0));

		// Row 0's label and button are permanent and reused for the first value column;
		// refreshValueNames adds further rows beneath them.
		defaultValueLabel = new JLabel();
		defaultValueLabel.setText(DataModel.getDefault().getCaption("EMPTY"));
		valueNamesPanel.add(defaultValueLabel,
				new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));

		valueRemoveButton = new JButton();
		valueRemoveButton.addActionListener(
				new ValueColumnRemoveButtonActionListener());
		valueRemoveButton.setEnabled(false);
		valueRemoveButton.setMargin(new Insets(0, 0, 0, 0));
		valueRemoveButton.setIcon(new ImageIcon(JideChartPanel.class.getClassLoader().
				getResource("com/jalratro/workbench/resources/buttons/delete.png")));
		valueNamesPanel.add(valueRemoveButton,
				new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		// Series row: label, filter button that opens ChartSeriesDialog, and remove button. Both
		// buttons are enabled by setSeries.
		seriesPanel = new JPanel();
		GridBagLayout seriesLayout = new GridBagLayout();
		int[] seriesRowHeights = new int[2];
		seriesRowHeights[1] = 5;
		seriesLayout.rowHeights = seriesRowHeights;
		int[] seriesColumnWidths = new int[5];
		seriesColumnWidths[0] = 5;
		seriesColumnWidths[4] = 5;
		seriesLayout.columnWidths = seriesColumnWidths;
		seriesPanel.setLayout(seriesLayout);
		seriesPanel.setBorder(new TitledBorder(null, resourceBundle.getString(
				"CHART_SERIES"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		dataPanel.add(seriesPanel,
				new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 0, 0), 0, 0));

		seriesLabel = new JLabel();
		seriesLabel.setText(DataModel.getDefault().getCaption("EMPTY"));
		seriesPanel.add(seriesLabel,
				new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));

		seriesFilterButton = new JButton();
		seriesFilterButton.addActionListener(
				new SerialColumnFilterButtonActionListener());
		seriesFilterButton.setEnabled(false);
		seriesFilterButton.setMargin(new Insets(0, 0, 0, 0));
		seriesFilterButton.setIcon(new ImageIcon(JideChartPanel.class.getClassLoader().
				getResource("com/jalratro/workbench/resources/buttons/filter.png")));
		seriesPanel.add(seriesFilterButton,
				new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		seriesRemoveButton = new JButton();
		seriesRemoveButton.addActionListener(
				new SerialColumnRemoveButtonActionListener());
		seriesRemoveButton.setEnabled(false);
		seriesRemoveButton.setMargin(new Insets(0, 0, 0, 0));
		seriesRemoveButton.setIcon(new ImageIcon(JideChartPanel.class.getClassLoader().
				getResource("com/jalratro/workbench/resources/buttons/delete.png")));
		seriesPanel.add(seriesRemoveButton,
				new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		// Column picker: columnList holds the unassigned fields, and its south strip has
		// appendButton and targetCombo for choosing where the selected field goes.
		columnsPanel = new JPanel();
		columnsPanel.setLayout(new BorderLayout());
		columnsPanel.setBorder(new TitledBorder(null, resourceBundle.getString(
				"CHART_COLUMNS"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		dataPanel.add(columnsPanel,
				new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 0, 0), 0, 0));

		columnScrollPane = new JScrollPane();
		columnsPanel.add(columnScrollPane);

		columnList = new JList();
                // Drag is enabled so a list row can be dragged onto the category, value or series
                // panel, whose drop listeners move the current selection.
                columnList.setDragEnabled(true);
                columnList.addListSelectionListener(
                                new ColumnListListSelectionListener());
		columnScrollPane.setViewportView(columnList);

		columnButtonsPanel = new JPanel();
		GridBagLayout columnButtonsLayout = new GridBagLayout();
		int[] columnButtonsColumnWidths = new int[5];
		columnButtonsColumnWidths[0] = 5;
		columnButtonsColumnWidths[2] = 5;
		columnButtonsColumnWidths[4] = 5;
		columnButtonsLayout.columnWidths = columnButtonsColumnWidths;
		int[] columnButtonsRowHeights = new int[3];
		columnButtonsRowHeights[0] = 5;
		columnButtonsRowHeights[2] = 5;
		columnButtonsLayout.rowHeights = columnButtonsRowHeights;
		columnButtonsPanel.setLayout(columnButtonsLayout);
		columnsPanel.add(columnButtonsPanel, BorderLayout.SOUTH);

		appendButton = new JButton();
		appendButton.addActionListener(
				new MoveButtonActionListener());
		appendButton.setEnabled(false);
		appendButton.setText(resourceBundle.getString("APPEND_TO"));
		columnButtonsPanel.add(appendButton,
				new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		targetCombo = new JComboBox();
		targetCombo.setModel(new DefaultComboBoxModel());
		targetCombo.setEditable(false);
		// The prototype value of eight letters fixes the combo's width, so it does not resize as
		// its items change.
		targetCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',
				8));
		columnButtonsPanel.add(targetCombo,
				new GridBagConstraints(3, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));

		// Style tab; its zero preferred size lets the scroll or tab container decide its size
		// instead of its contents.
		stylePanel = new JPanel();
                stylePanel.setPreferredSize(new Dimension(0, 0));
		GridBagLayout styleLayout = new GridBagLayout();
		// Only the last row, the meter panel, takes extra height, so the other panels stay packed
		// at the top.
		styleLayout.rowWeights = new double[] {
				0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0
		};
		styleLayout.columnWeights = new double[] {
				1.0
		};
		stylePanel.setLayout(styleLayout);
		tabbedPane.addTab(resourceBundle.getString("CHART_STYLE"), null,
				stylePanel, null);

		basicPanel = new JPanel();
		GridBagLayout basicLayout = new GridBagLayout();
		int[] basicRowHeights = new int[6];
		basicRowHeights[1] = 5;
		basicRowHeights[3] = 5;
		basicRowHeights[5] = 5;
		basicLayout.rowHeights = basicRowHeights;
		int[] basicColumnWidths = new int[7];
		basicColumnWidths[0] = 5;
		basicColumnWidths[3] = 5;
		basicColumnWidths[6] = 5;
		basicLayout.columnWidths = basicColumnWidths;
		basicPanel.setLayout(basicLayout);
		basicPanel.setBorder(new TitledBorder(null, DataModel.getDefault().
				getCaption("BASIC"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		stylePanel.add(basicPanel,
				new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 5, 0), 0, 0));

		xAxisPlacementLabel = new JLabel();
		xAxisPlacementLabel.setText(resourceBundle.getString(
				"X_AXIS_PLACEMENT") + DataModel.getDefault().promptSymbol);
		basicPanel.add(xAxisPlacementLabel,
				new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		xAxisPlacementCombo = new JComboBox();
		xAxisPlacementCombo.addItemListener(
				new XAxisPlacementComboItemListener());
		xAxisPlacementCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
				'A', 5));
		basicPanel.add(xAxisPlacementCombo,
				new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));

		yAxisPlacementLabel = new JLabel();
		yAxisPlacementLabel.setText(resourceBundle.getString(
				"Y_AXIS_PLACEMENT") + DataModel.getDefault().promptSymbol);
		basicPanel.add(yAxisPlacementLabel,
				new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		yAxisPlacementCombo = new JComboBox();
		yAxisPlacementCombo.addItemListener(
				new YAxisPlacementComboItemListener());
		yAxisPlacementCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
				'A', 5));
		basicPanel.add(yAxisPlacementCombo,
				new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));

		horizontalLineCheckBox = new JCheckBox();
		horizontalLineCheckBox.addItemListener(
				new HLineVisibleCheckItemListener());
		horizontalLineCheckBox.setText(resourceBundle.getString(
				"H_LINE_VISIBLE"));
		basicPanel.add(horizontalLineCheckBox,
				new GridBagConstraints(1, 2, 2, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		verticalLineCheckBox = new JCheckBox();
		verticalLineCheckBox.addItemListener(
				new VLineVisibleCheckItemListener());
		verticalLineCheckBox.setText(resourceBundle.getString("V_LINE_VISIBLE"));
		basicPanel.add(verticalLineCheckBox,
				new GridBagConstraints(4, 2, 2, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		shadowVisibleCheckBox = new JCheckBox();
		shadowVisibleCheckBox.addItemListener(
				new ShadowVisibleCheckItemListener());
		shadowVisibleCheckBox.setText(resourceBundle.getString(
				"SHADOW_VISIBLE"));
		basicPanel.add(shadowVisibleCheckBox,
				new GridBagConstraints(1, 4, 2, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		// Empty panel with vertical weight in the bottom row that takes up extra height inside
		// basicPanel.
		basicSpacerPanel = new JPanel();
		basicSpacerPanel.setLayout(new BorderLayout());
		basicPanel.add(basicSpacerPanel,
				new GridBagConstraints(1, 5, 1, 1, 0.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		// The mode panels below start hidden; showStatus shows the one for the selected mode.
		pointPanel = new JPanel();
		pointPanel.setVisible(false);
		GridBagLayout pointLayout = new GridBagLayout();
		int[] pointColumnWidths = new int[7];
		pointColumnWidths[0] = 5;
		pointColumnWidths[3] = 5;
		pointColumnWidths[6] = 5;
		pointLayout.columnWidths = pointColumnWidths;
		int[] pointRowHeights = new int[2];
		pointRowHeights[1] = 5;
		pointLayout.rowHeights = pointRowHeights;
		pointPanel.setLayout(pointLayout);
		pointPanel.setBorder(new TitledBorder(null, res.getString(
				"CHART_POINT_MODE"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		stylePanel.add(pointPanel,
				new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 5, 0), 0, 0));

		pointShapeLabel = new JLabel();
		pointShapeLabel.setText(resourceBundle.getString("POINT_SHAPE") +
				DataModel.getDefault().promptSymbol);
		pointPanel.add(pointShapeLabel,
				new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		pointShapeCombo = new JComboBox();
		pointShapeCombo.addItemListener(
				new PointShapeComboItemListener());
		pointShapeCombo.setPrototypeDisplayValue("");
		pointPanel.add(pointShapeCombo,
				new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));

		pointSizeLabel = new JLabel();
		pointSizeLabel.setText(resourceBundle.getString("POINT_SIZE") +
				DataModel.getDefault().promptSymbol);
		pointPanel.add(pointSizeLabel,
				new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		// A JSpinner made with no model uses an unbounded integer model. Listeners cast its value
		// to Integer, and values can go negative.
		pointSizeSpinner = new JSpinner();
		pointSizeSpinner.addChangeListener(
				new PointSizeSpinnerChangeListener());
		pointPanel.add(pointSizeSpinner,
				new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));

		linePanel = new JPanel();
		linePanel.setVisible(false);
		GridBagLayout lineLayout = new GridBagLayout();
		int[] lineColumnWidths = new int[6];
		lineColumnWidths[0] = 5;
		lineColumnWidths[3] = 5;
		lineColumnWidths[5] = 5;
		lineLayout.columnWidths = lineColumnWidths;
		int[] lineRowHeights = new int[2];
		lineRowHeights[1] = 5;
		lineLayout.rowHeights = lineRowHeights;
		linePanel.setLayout(lineLayout);
		linePanel.setBorder(new TitledBorder(null, res.getString(
				"CHART_LINE_MODE"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		stylePanel.add(linePanel,
				new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 5, 0), 0, 0));

		lineWidthLabel = new JLabel();
		linePanel.add(lineWidthLabel,
				new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
		lineWidthLabel.setText(resourceBundle.getString("LINE_WIDTH") +
				DataModel.getDefault().promptSymbol);

		lineWidthSpinner = new JSpinner();
		lineWidthSpinner.addChangeListener(
				new LineWidthSpinnerChangeListener());
		linePanel.add(lineWidthSpinner,
				new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));

		pointVisibleCheckBox = new JCheckBox();
		pointVisibleCheckBox.setSelected(true);
		pointVisibleCheckBox.addItemListener(
				new PointVisibleCheckItemListener());
		pointVisibleCheckBox.setText(resourceBundle.getString(
				"POINT_VISIBLE"));
		linePanel.add(pointVisibleCheckBox,
				new GridBagConstraints(4, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));

		areaPanel = new JPanel();
		areaPanel.setVisible(false);
		GridBagLayout areaLayout = new GridBagLayout();
		int[] areaColumnWidths = new int[4];
		areaColumnWidths[0] = 5;
		areaColumnWidths[3] = 5;
		areaLayout.columnWidths = areaColumnWidths;
		int[] areaRowHeights = new int[2];
		areaRowHeights[1] = 5;
		areaLayout.rowHeights = areaRowHeights;
		areaPanel.setLayout(areaLayout);
		areaPanel.setBorder(new TitledBorder(null, res.getString(
				"CHART_AREA_MODE"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		stylePanel.add(areaPanel,
				new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 5, 0), 0, 0));

		areaFillModeLabel = new JLabel();
		areaFillModeLabel.setText(resourceBundle.getString(
				"AREA_FILL_MODE") + DataModel.getDefault().promptSymbol);
		areaPanel.add(areaFillModeLabel,
				new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		areaFillModeCombo = new JComboBox();
		areaFillModeCombo.addItemListener(
				new AreaFillModeComboItemListener());
		areaFillModeCombo.setPrototypeDisplayValue("");
		areaPanel.add(areaFillModeCombo,
				new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));

		barPanel = new JPanel();
		barPanel.setVisible(false);
		GridBagLayout barLayout = new GridBagLayout();
		int[] barRowHeights = new int[4];
		barRowHeights[1] = 5;
		barRowHeights[3] = 5;
		barLayout.rowHeights = barRowHeights;
		int[] barColumnWidths = new int[7];
		barColumnWidths[0] = 5;
		barColumnWidths[3] = 5;
		barColumnWidths[6] = 5;
		barLayout.columnWidths = barColumnWidths;
		barPanel.setLayout(barLayout);
		barPanel.setBorder(new TitledBorder(null, res.getString(
				"CHART_BAR_MODE"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		stylePanel.add(barPanel,
				new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 5, 0), 0, 0));

		barStyleLabel = new JLabel();
		barStyleLabel.setText(resourceBundle.getString("BAR_STYLE") +
				DataModel.getDefault().promptSymbol);
		barPanel.add(barStyleLabel,
				new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		barStyleCombo = new JComboBox();
		barStyleCombo.addItemListener(
				new BarStyleComboItemListener());
		barStyleCombo.setPrototypeDisplayValue("");
		barPanel.add(barStyleCombo,
				new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));

		barWidthLabel = new JLabel();
		barWidthLabel.setText(resourceBundle.getString("BAR_WIDTH") +
				DataModel.getDefault().promptSymbol);
		barPanel.add(barWidthLabel,
				new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		barWidthSpinner = new JSpinner();
		barWidthSpinner.addChangeListener(
				new BarWidthSpinnerChangeListener());
		barPanel.add(barWidthSpinner,
				new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));

		barGapSpinner = new JSpinner();
		barGapSpinner.addChangeListener(
				new BarGapLabelSpinnerChangeListener());
		barPanel.add(barGapSpinner,
				new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));

		barGapLabel = new JLabel();
		barGapLabel.setText(resourceBundle.getString("BAR_GAP") +
				DataModel.getDefault().promptSymbol);
		barPanel.add(barGapLabel,
				new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		barGroupGapLabel = new JLabel();
		barGroupGapLabel.setText(resourceBundle.getString("BAR_GROUP_GAP") +
				DataModel.getDefault().promptSymbol);
		barPanel.add(barGroupGapLabel,
				new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		barGroupGapSpinner = new JSpinner();
		barGroupGapSpinner.addChangeListener(
				new BarGroupGapSpinnerChangeListener());
		barPanel.add(barGroupGapSpinner,
				new GridBagConstraints(5, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));

		piePanel = new JPanel();
		piePanel.setVisible(false);
		GridBagLayout pieLayout = new GridBagLayout();
		int[] pieRowHeights = new int[2];
		pieRowHeights[1] = 5;
		pieLayout.rowHeights = pieRowHeights;
		int[] pieColumnWidths = new int[4];
		pieColumnWidths[0] = 5;
		pieColumnWidths[3] = 5;
		pieLayout.columnWidths = pieColumnWidths;
		piePanel.setLayout(pieLayout);
		piePanel.setBorder(new TitledBorder(null, res.getString(
				"CHART_PIE_MODE"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		stylePanel.add(piePanel,
				new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 5, 0), 0, 0));

		pieStyleLabel = new JLabel();
		pieStyleLabel.setText(resourceBundle.getString("PIE_STYLE") +
				DataModel.getDefault().promptSymbol);
		piePanel.add(pieStyleLabel,
				new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		pieStyleCombo = new JComboBox();
		pieStyleCombo.addItemListener(
				new PieStyleComboItemListener());
		pieStyleCombo.setPrototypeDisplayValue("");
		piePanel.add(pieStyleCombo,
				new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));

		meterModePanel = new JPanel();
		meterModePanel.setBorder(new TitledBorder(null, ChartPanel.res.getString("CHART_METER_MODE"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		meterModePanel.setVisible(false);
		stylePanel.add(meterModePanel, new GridBagConstraints(0, 6, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		GridBagLayout meterModeLayout = new GridBagLayout();
		int[] meterModeColumnWidths = new int[4];
		meterModeColumnWidths[0] = 5;
		meterModeColumnWidths[3] = 5;
		meterModeLayout.columnWidths = meterModeColumnWidths;
		int[] meterModeRowHeights = new int[8];
		meterModeRowHeights[1] = 5;
		meterModeRowHeights[3] = 5;
		meterModeRowHeights[5] = 5;
		meterModeRowHeights[7] = 5;
		meterModeLayout.rowHeights = meterModeRowHeights;
		meterModePanel.setLayout(meterModeLayout);
		meterFaceColorButton = new JButton();
		meterFaceColorButton.setText(resourceBundle.getString("METER_FACE_COLOR"));
		meterFaceColorButton.addActionListener(new MeterFaceColorButtonActionListener());
		meterModePanel.add(meterFaceColorButton, new GridBagConstraints(1, 0, 2, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		meterTickColorButton = new JButton();
		meterTickColorButton.setText(resourceBundle.getString("METER_TICK_COLOR"));
		meterTickColorButton.addActionListener(new MeterTickColorButtonActionListener());
		meterNeedleColorButton = new JButton();
		meterNeedleColorButton.setText(resourceBundle.getString("METER_NEEDLE_COLOR"));
		meterNeedleColorButton.addActionListener(new MeterNeedleColorButtonActionListener());
		meterModePanel.add(meterNeedleColorButton, new GridBagConstraints(1, 2, 2, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		meterModePanel.add(meterTickColorButton, new GridBagConstraints(1, 4, 2, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		meterFontSizeLabel = new JLabel();
		meterFontSizeLabel.setText(resourceBundle.getString("METER_FONT_SIZE") + DataModel.getDefault().promptSymbol);
		meterModePanel.add(meterFontSizeLabel, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		meterFontSizeSpinner = new JSpinner();
		// Font size spinner: integers from 0 upward in steps of 1, with no upper limit.
		meterFontSizeSpinner.setModel(new SpinnerNumberModel(new Integer(0), new Integer(0), null, new Integer(1)));
		meterFontSizeSpinner.addChangeListener(new MeterFontSizeSpinnerChangeListener());
		meterModePanel.add(meterFontSizeSpinner, new GridBagConstraints(2, 6, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		meterSpacerPanel = new JPanel();
		meterModePanel.add(meterSpacerPanel, new GridBagConstraints(1, 7, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		meterSpacerPanel.setLayout(new BorderLayout(0, 0));

		// chartPanel holds two cards, commonPanel for charts and meterPanel for the gauge. Each is
		// added under its component name, which showStatus uses to switch.
		chartPanel.setLayout(new CardLayout(0, 0));

		commonPanel = new JPanel();
		commonPanel.setName("commonPanel");
		chartPanel.add(commonPanel, commonPanel.getName());
		commonPanel.setLayout(new BorderLayout(0, 0));

		chart = new Chart();
		commonPanel.add(chart, BorderLayout.CENTER);
                // A threshold of 0 is passed to setLazyRenderingThreshold.
                chart.setLazyRenderingThreshold(0);

		legend = new Legend(chart);
		legendPanel = new JPanel();
		commonPanel.add(legendPanel, BorderLayout.SOUTH);
		legendPanel.setLayout(new BorderLayout());
		legendPanel.add(legend);

		meterPanel = new JPanel();
		meterPanel.setName("meterPanel");
		chartPanel.add(meterPanel, meterPanel.getName());
		GridBagLayout meterLayout = new GridBagLayout();

		meterPanel.setLayout(meterLayout);
		meter = new Meter();
		meterPanel.add(meter, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

		progressPanel = new JPanel();
		progressPanel.setLayout(new BorderLayout());
		add(progressPanel, BorderLayout.SOUTH);

	}

	/**
	 * Applies a new y axis placement. Each selection change fires DESELECTED for the old item and
	 * SELECTED for the new one; only the SELECTED event is acted on. During loading the placement
	 * is set but the chart is not updated.
	 */
	private class YAxisPlacementComboItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent event) {
			if (event.getItem() == null) {
				return;
			}
			if (event.getStateChange() != ItemEvent.SELECTED) {
				return;
			}
			if (!loading) {
				if (!modified && (schemeStore != null) && storable &&
						(gridId != null)) {
					modified = true;
					showStatus();
				}
			}
			chart.getYAxis().setPlacement((AxisPlacement)((CodeValue)
					event.getItem()).
					code);
			if (!loading) {
				chart.update();
			}
		}
	}

	/**
	 * Same as the y axis listener, for the x axis.
	 */
	private class XAxisPlacementComboItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent event) {
			if (event.getItem() == null) {
				return;
			}
			if (event.getStateChange() != ItemEvent.SELECTED) {
				return;
			}
			if (!loading) {
				if (!modified && (schemeStore != null) && storable &&
						(gridId != null)) {
					modified = true;
					showStatus();
				}
			}
			chart.getXAxis().setPlacement((AxisPlacement)((CodeValue)
					event.getItem()).
					code);
			if (!loading) {
				chart.update();
			}
		}
	}

	/**
	 * Applies the shadow setting to the chart. It runs on both check and uncheck, so the chart
	 * always follows the box.
	 */
	private class ShadowVisibleCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent event) {
			if (!loading) {
				if (!modified && (schemeStore != null) && storable &&
						(gridId != null)) {
					modified = true;
					showStatus();
				}
			}
			// Applied even while loading, so constructor defaults and restored options reach the
			// chart; only the repaint is skipped.
			chart.setShadowVisible(shadowVisibleCheckBox.isSelected());
			if (!loading) {
				chart.repaint();
			}
		}
	}

	private class VLineVisibleCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent event) {
			if (!loading) {
				if (!modified && (schemeStore != null) && storable &&
						(gridId != null)) {
					modified = true;
					showStatus();
				}
			}
			chart.setVerticalGridLinesVisible(verticalLineCheckBox.isSelected());
			if (!loading) {
				chart.repaint();
			}
		}
	}

	private class HLineVisibleCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent event) {
			if (!loading) {
				if (!modified && (schemeStore != null) && storable &&
						(gridId != null)) {
					modified = true;
					showStatus();
				}
			}
			chart.setHorizontalGridLinesVisible(horizontalLineCheckBox
					.isSelected());
			if (!loading) {
				chart.repaint();
			}
		}
	}

	/**
	 * Maps the pie style code to a segment renderer: FLAT to the default renderer, RAISE to the
	 * raised one and 3D to the 3D one. Any other code falls back to the default.
	 */
	private class PieStyleComboItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent event) {
			if (event.getItem() == null) {
				return;
			}
			if (event.getStateChange() != ItemEvent.SELECTED) {
				return;
			}
			if (!loading) {
				if (!modified && (schemeStore != null) && storable &&
						(gridId != null)) {
					modified = true;
					showStatus();
				}
			}

			String renderKey = (String)((CodeValue)event.getItem()).code;
			PieSegmentRenderer renderer;

			if (renderKey.equals("FLAT")) {
				renderer = new DefaultPieSegmentRenderer();
			} else if (renderKey.equals("RAISE")) {
				renderer = new RaisedPieSegmentRenderer();
			} else if (renderKey.equals("3D")) {
				renderer = new Pie3DRenderer();
			} else {
				renderer = new DefaultPieSegmentRenderer();
			}
			chart.setPieSegmentRenderer(renderer);
			if (!loading) {
				chart.repaint();
			}
		}
	}

	/**
	 * Group gap is a chart-wide setting, so it applies to all bars without touching chartStyles.
	 */
	private class BarGroupGapSpinnerChangeListener implements ChangeListener {
		public void stateChanged(ChangeEvent event) {
			if (!loading) {
				if (!modified && (schemeStore != null) && storable &&
						(gridId != null)) {
					modified = true;
					showStatus();
				}
			}
			chart.setBarGroupGap((Integer)barGroupGapSpinner.getValue());
			if (!loading) {
				chart.repaint();
			}
		}
	}

	private class BarGapLabelSpinnerChangeListener implements ChangeListener {
		public void stateChanged(ChangeEvent event) {
			if (!loading) {
				if (!modified && (schemeStore != null) && storable &&
						(gridId != null)) {
					modified = true;
					showStatus();
				}
			}
			chart.setBarGap((Integer)barGapSpinner.getValue());
			if (!loading) {
				chart.repaint();
			}
		}
	}

	/**
	 * Bar width is stored per style, so it is pushed into every existing style, and buildChartData
	 * reads the spinner for new ones. Zero or less becomes null, as in buildChartData.
	 */
	private class BarWidthSpinnerChangeListener implements ChangeListener {
		public void stateChanged(ChangeEvent event) {
			if (!loading) {
				if (!modified && (schemeStore != null) && storable && (gridId != null)) {
					modified = true;
					showStatus();
				}
			}

			int value = (Integer)barWidthSpinner.getValue();

			for (int i = 0; i < chartStyles.length; i++) {
				chartStyles[i].setBarWidth((value <= 0) ? null : value);
			}
			if (!loading) {
				chart.update();
			}
		}
	}

	/**
	 * Maps the bar style code to a renderer: FLAT to the default renderer, RAISE, CYLINDER and 3D
	 * to their renderers, and anything else to the default.
	 */
	private class BarStyleComboItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent event) {
			if (event.getItem() == null) {
				return;
			}
			if (event.getStateChange() != ItemEvent.SELECTED) {
				return;
			}
			if (!loading) {
				if (!modified && (schemeStore != null) && storable && (gridId != null)) {
					modified = true;
					showStatus();
				}
			}

			String renderKey = (String)((CodeValue)event.getItem()).code;
			BarRenderer renderer;

			if (renderKey.equals("FLAT")) {
				renderer = new DefaultBarRenderer();
			} else if (renderKey.equals("RAISE")) {
				renderer = new RaisedBarRenderer();
			} else if (renderKey.equals("CYLINDER")) {
				renderer = new CylinderBarRenderer();
			} else if (renderKey.equals("3D")) {
				renderer = new Bar3DRenderer();
			} else {
				renderer = new DefaultBarRenderer();
			}
			chart.setBarRenderer(renderer);
			if (!loading) {
				chart.repaint();
			}
		}
	}

        /**
         * Lets the user pick the meter face colour, starting from the current one. The chooser
         * returns null on cancel, which leaves the meter unchanged. Meter colours reach storage
         * only through marshalLayout's METER.* options.
         */
        private class MeterFaceColorButtonActionListener implements ActionListener {
                public void actionPerformed(ActionEvent e) {
    			Color color = JColorChooser.showDialog(JideChartPanel.this, JideChartPanel.resourceBundle.getString("METER_FACE_COLOR"), meter.getFaceColor());

                        if (color != null) {
                                meter.setFaceColor(color);
                                meter.setSize(meter.getPreferredSize());
                                meter.getParent().doLayout();
                        }
                }
        }

        /**
         * Applies the spinner's size to the meter font and redoes its layout, since a new font
         * size changes the meter's preferred size.
         */
        private class MeterFontSizeSpinnerChangeListener implements ChangeListener {
                public void stateChanged(ChangeEvent e) {
                        meter.setFont(meter.getFont().deriveFont((float)((Integer)meterFontSizeSpinner.getValue()).intValue()));
                        meter.setSize(meter.getPreferredSize());
                        meter.getParent().doLayout();
                }
        }

        /**
         * Needle colour picker; cancel returns null and leaves the colour unchanged.
         */
        private class MeterNeedleColorButtonActionListener implements ActionListener {
                public void actionPerformed(ActionEvent e) {
    			Color color = JColorChooser.showDialog(JideChartPanel.this, JideChartPanel.resourceBundle.getString("METER_NEEDLE_COLOR"), meter.getNeedleColor());

                        if (color != null) {
                                meter.setNeedleColor(color);
                                meter.setSize(meter.getPreferredSize());
                                meter.getParent().doLayout();
                        }
                }
        }

        /**
         * Tick colour picker; cancel returns null and leaves the colour unchanged.
         */
        private class MeterTickColorButtonActionListener implements ActionListener {
                public void actionPerformed(ActionEvent e) {
    			Color color = JColorChooser.showDialog(JideChartPanel.this, JideChartPanel.resourceBundle.getString("METER_TICK_COLOR"), meter.getTickColor());

                        if (color != null) {
                                meter.setTickColor(color);
                                meter.setSize(meter.getPreferredSize());
                                meter.getParent().doLayout();
                        }
                }
        }

        /**
         * Regenerates the gradient fill of every style from the new mode. The listener acts only
         * in area mode; other modes never set a line fill in buildChartData.
         */
        private class AreaFillModeComboItemListener implements ItemListener {
                public void itemStateChanged(ItemEvent event) {
                        if ((event.getItem() == null) ||
                                (event.getStateChange() != ItemEvent.SELECTED) ||
                                !areaModeButton.isSelected()) {
                                return;
                        }
                        if (!loading) {
                                if (!modified && (schemeStore != null) && storable &&
                                        (gridId != null)) {
                                        modified = true;
                                        showStatus();
                                }
                        }
                        for (int i = 0; i < chartStyles.length; i++) {
                                chartStyles[i].setLineFill(createAreaFill(chartStyles[i]));
                        }
                        if (!loading) {
                                chart.update();
                        }
                }
        }

        /**
         * Pushes the selected shape into every existing style. It marks the scheme modified before
         * filtering events, so the DESELECTED half of a change also reaches that step.
         */
        private class PointShapeComboItemListener implements ItemListener {
                public void itemStateChanged(ItemEvent event) {
                        if (!loading) {
                                if (!modified && (schemeStore != null) && storable &&
                                        (gridId != null)) {
                                        modified = true;
                                        showStatus();
                                }
                        }
                        if ((event.getItem() == null) || (event.getStateChange() != ItemEvent.SELECTED)) {
                                return;
                        }
                        for (int i = 0; i < chartStyles.length; i++) {
                                chartStyles[i].setPointShape((PointShape)((CodeValue)pointShapeCombo.getSelectedItem())
                                        .code);
                        }
                        if (!loading) {
                                chart.update();
                        }
                }
        }

        /**
         * Pushes the new point size into every existing style; buildChartData reads the spinner
         * for styles it creates later.
         */
        private class PointSizeSpinnerChangeListener implements ChangeListener {
                public void stateChanged(ChangeEvent event) {
                        if (!loading) {
                                if (!modified && (schemeStore != null) && storable &&
                                        (gridId != null)) {
                                        modified = true;
                                        showStatus();
                                }
                        }
                        for (int i = 0; i < chartStyles.length; i++) {
                                chartStyles[i].setPointSize((Integer)pointSizeSpinner.getValue());
                        }
                        if (!loading) {
                                chart.update();
                        }
                }
        }

	/**
	 * Pushes the new line width into every existing style; later builds read the spinner again.
	 */
	private class LineWidthSpinnerChangeListener implements ChangeListener {
		public void stateChanged(ChangeEvent event) {
			if (!loading) {
				if (!modified && (schemeStore != null) && storable &&
						(gridId != null)) {
					modified = true;
					showStatus();
				}
			}
			for (int i = 0; i < chartStyles.length; i++) {
				chartStyles[i].setLineWidth((Integer)lineWidthSpinner
						.getValue());
			}
			if (!loading) {
				chart.update();
			}
		}
	}

        /**
         * The checkbox changes point visibility only in line mode. In point mode points are always
         * shown, and other modes keep the visibility chosen when buildChartData ran.
         */
        private class PointVisibleCheckItemListener implements ItemListener {
                public void itemStateChanged(ItemEvent event) {
                        if (!loading) {
                                if (!modified && (schemeStore != null) && storable &&
                                        (gridId != null)) {
                                        modified = true;
                                        showStatus();
                                }
                        }
                        if (lineModeButton.isSelected()) {
                                for (int i = 0; i < chartStyles.length; i++) {
                                        chartStyles[i].setPointsVisible(pointVisibleCheckBox.isSelected());
                                }
                                if (!loading) {
                                        chart.update();
                                }
                        }
                }
        }

        /**
         * Opens the series filter dialog over seriesList and enabledSeriesList. When the lists
         * were cleared by setSeries, the worker first rebuilds them with buildSeries and opens the
         * dialog in its hook, so the dialog gets filled lists. When the dialog returns true and
         * autoGenerate is on, the chart is rebuilt.
         */
        private class SerialColumnFilterButtonActionListener implements ActionListener {
                public void actionPerformed(ActionEvent e) {
                        if ((seriesList == null) || (enabledSeriesList == null)) {
                                worker.setWorker(new WireWorker.Worker() {
                                        public Object work() throws Throwable {
                                                buildSeries();

                                                return null;
                                        }
                                });
                                worker.setHook(new WireWorker.Hook() {
                                        public void hook(Object result) {
                                                if (ChartSeriesDialog.config(JideChartPanel.this, seriesList,
                                                        enabledSeriesList) && autoGenerate) {
                                                        build();
                                                }
                                        }
                                });
                                worker.start();
                        } else if (ChartSeriesDialog.config(JideChartPanel.this, seriesList, enabledSeriesList) &&
                                autoGenerate) {
                                build();
                        }
                }
        }

	/**
	 * Moves the selected column to the selected target. Both selections must be present; a target
	 * code other than CATEGORY, VALUE or SERIES does nothing. Drops, loadLayout and the append
	 * button all go through this listener.
	 */
	private class MoveButtonActionListener implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			if ((targetCombo.getSelectedItem() == null) ||
					(columnList.getSelectedValue() == null)) {
				return;
			}

			String targetKey = (String)(((CodeValue)targetCombo
					.getSelectedItem()).code);
			String columnName = (String)(((CodeValue)columnList
					.getSelectedValue()).code);

			if (targetKey.equals("CATEGORY")) {
				setCategory(columnName);
			} else if (targetKey.equals("VALUE")) {
				addValueName(columnName);
			} else if (targetKey.equals("SERIES")) {
				setSeries(columnName);
			}
		}
	}

	/**
	 * Shared by every value row button; the clicked button's name is the value column to remove,
	 * as set in refreshValueNames.
	 */
	private class ValueColumnRemoveButtonActionListener implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			removeValueName(((JButton)event.getSource()).getName());
		}
	}

	private class SerialColumnRemoveButtonActionListener implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			setSeries(null);
		}
	}

	private class CategoryColumnRemoveButtonActionListener implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			setCategory(null);
		}
	}

        /**
         * Offers only the targets a column can take. Numeric fields (type 1) can be category,
         * value or series; other fields only category or series. The two sets differ in size, so
         * comparing the item count with 3 or 2 tells whether the list must be rebuilt. After a
         * rebuild, DefaultComboBoxModel selects the first item added, so Category becomes the
         * default target.
         */
        private class ColumnListListSelectionListener implements ListSelectionListener {
                public void valueChanged(ListSelectionEvent event) {
                        DefaultComboBoxModel model = (DefaultComboBoxModel)targetCombo.getModel();

                        // With no list selection there is nothing to move, so the targets are
                        // cleared and the append button disabled.
                        if (columnList.getSelectedValue() == null) {
                                model.removeAllElements();
                                appendButton.setEnabled(false);
                        } else {
                                String columnName = (String)(((CodeValue)columnList.getSelectedValue())
                                                .code);
                                int targetCount;

				// Only numeric columns (type 1) can be used as values
				if (format.getField(columnName).getType() == 1) {
                                        targetCount = 3;
                                } else {
                                        targetCount = 2;
                                }
                                if (model.getSize() != targetCount) {
                                        model.removeAllElements();
                                        model.addElement(categoryTarget);
					if (format.getField(columnName).getType() ==
						1) {
                                                model.addElement(valueTarget);
                                        }
                                        model.addElement(seriesTarget);
                                }
                                appendButton.setEnabled(true);
                                // Switching the value panel's drop target off for non-numeric
                                // columns makes a drop there be refused instead of assigning a
                                // column that cannot be summed.
                                valuePanel.getDropTarget().setActive(targetCount == 3);
                        }
                }
        }
}
