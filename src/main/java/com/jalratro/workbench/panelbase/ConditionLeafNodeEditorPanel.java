/*
 * Edits one leaf condition as a single row of controls: a field combo, an operator combo, data and
 * expression toggles, and up to two value panels. setItems must run first, because the field
 * combo's indices are indices into the loaded ConditionItem list. Choosing a field refills the
 * operator combo from that item, and choosing an operator shows as many value panels as the
 * operator takes arguments. setValue drives those same listeners by selecting indices, so the
 * needed panels are visible before values are loaded into them; getValue reads the controls back
 * into a new ConditionLeafNode. Field and operator combo events fire a "data" property change,
 * except field events during setItems.
 */
package com.jalratro.workbench.panelbase;

import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionLeafNode;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

public class ConditionLeafNodeEditorPanel extends JPanel
{
	private static final long serialVersionUID = -912989361402194448L;

	/**
	 * Keeps the data and expression toggles mutually exclusive.
	 */
	private ButtonGroup buttonGroup = new ButtonGroup();

	private ConditionValuePanel secondValuePanel;

	private ConditionValuePanel firstValuePanel;

	private JToggleButton expressionModeButton;

	private JToggleButton dataModeButton;

	private JPanel modeButtonPanel;

	private JComboBox operatorComboBox;

	private JComboBox fieldComboBox;

	private JPanel operatorSpacerPanel;

	private JPanel valueSpacerPanel;

	private JPanel modeSpacerPanel;

	private JPanel fieldSpacerPanel;

	private JPanel trailingPanel;

	/**
	 * Entries line up one to one with fieldComboBox entries, so the combo's selected index picks
	 * the ConditionItem; setItems refills both together.
	 */
	private ArrayList<ConditionItem> items = new ArrayList<ConditionItem>();

	/**
	 * True while setItems refills the combos, so FieldComboItemListener ignores the item events
	 * that removeAllItems and addItem raise.
	 */
	private boolean itemsUpdating = false;

	/** Message bundle for the panel. */
	private static ResourceBundle resourceBundle = ResourceBundle
			.getBundle(ConditionLeafNodeEditorPanel.class.getPackage()
					.getName()
					+ ".Res");

	/** Creates the leaf node editor panel. */
	public ConditionLeafNodeEditorPanel()
	{
		initComponents();
	}

	private void initComponents()
	{
		setOpaque(false);
		// One grid row, columns 0 to 9: field, spacer, operator, spacer, mode buttons, spacer,
		// first value, spacer, second value, trailing filler.
		setLayout(new GridBagLayout());
		fieldComboBox = new JComboBox();
		fieldComboBox.addItemListener(new FieldComboItemListener());
		add(fieldComboBox, new GridBagConstraints(0, 0, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		fieldSpacerPanel = new JPanel();
		fieldSpacerPanel.setOpaque(false);
		fieldSpacerPanel.setPreferredSize(new Dimension(5, 5));
		fieldSpacerPanel.setLayout(new BorderLayout());
		add(fieldSpacerPanel, new GridBagConstraints(1, 0, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		operatorComboBox = new JComboBox();
		operatorComboBox.addItemListener(new OperatorComboItemListener());
		add(operatorComboBox, new GridBagConstraints(2, 0, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		operatorSpacerPanel = new JPanel();
		operatorSpacerPanel.setOpaque(false);
		operatorSpacerPanel.setPreferredSize(new Dimension(5, 5));
		operatorSpacerPanel.setLayout(new BorderLayout());
		add(operatorSpacerPanel, new GridBagConstraints(3, 0, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		modeButtonPanel = new JPanel();
		modeButtonPanel.setLayout(new BorderLayout());
		add(modeButtonPanel, new GridBagConstraints(4, 0, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		dataModeButton = new JToggleButton();
		dataModeButton.setToolTipText(resourceBundle.getString("DATA_MODE"));
		buttonGroup.add(dataModeButton);
		dataModeButton
				.setIcon(new ImageIcon(
						ConditionLeafNodeEditorPanel.class.getClassLoader()
								.getResource(
										"com/jalratro/workbench/resources/buttons/data.png")));
		dataModeButton.addActionListener(new DataButtonActionListener());
		// Data mode is the default; the ButtonGroup deselects the other toggle when either one is
		// chosen.
		dataModeButton.setSelected(true);
		dataModeButton.setMargin(new Insets(0, 0, 0, 0));
		modeButtonPanel.add(dataModeButton, BorderLayout.WEST);

		expressionModeButton = new JToggleButton();
		expressionModeButton.setToolTipText(resourceBundle
				.getString("EXPRESSION_MODE"));
		buttonGroup.add(expressionModeButton);
		expressionModeButton
				.setIcon(new ImageIcon(
						ConditionLeafNodeEditorPanel.class.getClassLoader()
								.getResource(
										"com/jalratro/workbench/resources/buttons/field.png")));
		expressionModeButton
				.addActionListener(new ExpressionButtonActionListener());
		expressionModeButton.setMargin(new Insets(0, 0, 0, 0));
		modeButtonPanel.add(expressionModeButton, BorderLayout.EAST);

		modeSpacerPanel = new JPanel();
		modeSpacerPanel.setOpaque(false);
		modeSpacerPanel.setLayout(new BorderLayout());
		modeSpacerPanel.setPreferredSize(new Dimension(5, 5));
		add(modeSpacerPanel, new GridBagConstraints(5, 0, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		firstValuePanel = new ConditionValuePanel();
		// Both value panels have weightx 1.0 and fill horizontally, so they share any extra width.
		add(firstValuePanel, new GridBagConstraints(6, 0, 1, 1, 1.0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		valueSpacerPanel = new JPanel();
		valueSpacerPanel.setOpaque(false);
		valueSpacerPanel.setPreferredSize(new Dimension(5, 5));
		valueSpacerPanel.setLayout(new BorderLayout());
		add(valueSpacerPanel, new GridBagConstraints(7, 0, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		secondValuePanel = new ConditionValuePanel();
		add(secondValuePanel, new GridBagConstraints(8, 0, 1, 1, 1.0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		// The trailing filler also has weightx 1.0 and is shown only while both value panels are
		// hidden, taking the spare width so the visible controls stay packed at the left.
		trailingPanel = new JPanel();
		trailingPanel.setLayout(new BorderLayout());
		trailingPanel.setOpaque(false);
		add(trailingPanel, new GridBagConstraints(9, 0, 1, 1, 1.0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
	}

	/**
	 * Replaces the selectable fields; each item's caption becomes a field combo entry at the same
	 * index the item has in this.items.
	 */
	public void setItems(ArrayList<ConditionItem> items)
	{
		itemsUpdating = true;
		try
		{
			this.items.clear();
			
			fieldComboBox.removeAllItems();
			operatorComboBox.removeAllItems();
			for (ConditionItem item : items)
			{
				this.items.add(item);
				
				fieldComboBox.addItem(item.caption);
			}
		}
		finally
		{
			itemsUpdating = false;
		}

		// Adding the first entry to an empty JComboBox selects it, so this clears the selection;
		// with the flag now off, the listener gets the deselection and only fires the property
		// change.
		fieldComboBox.setSelectedIndex(-1);
	}

	/**
	 * Both value panels get the same listener.
	 */
	public void setNodesExpandedListener(
			ConditionLeafNodesExpandedListener nodesExpandedListener)
	{
		firstValuePanel.setNodesExpandedListener(nodesExpandedListener);
		secondValuePanel.setNodesExpandedListener(nodesExpandedListener);
	}

	/**
	 * Shows a stored node by replaying the user's steps: hide the value controls, select the
	 * node's field so FieldComboItemListener refills the operators, select its operator so
	 * OperatorComboItemListener shows the needed panels, set the mode, then load values only into
	 * panels that are now visible.
	 */
	public void setValue(ConditionLeafNodeWrapper wrapper)
	{
		ConditionLeafNode node = (ConditionLeafNode) wrapper.node;

		fieldSpacerPanel.setVisible(false);
		operatorComboBox.setVisible(false);
		operatorSpacerPanel.setVisible(false);
		modeButtonPanel.setVisible(false);
		modeSpacerPanel.setVisible(false);
		firstValuePanel.setVisible(false);
		valueSpacerPanel.setVisible(false);
		secondValuePanel.setVisible(false);
		trailingPanel.setVisible(!firstValuePanel.isVisible()
				&& !secondValuePanel.isVisible());
		// Resetting to -1 first makes the later setSelectedIndex(i) a real change, so the field
		// listener runs even when the same field was already chosen.
		fieldComboBox.setSelectedIndex(-1);
		for (int i = 0; i < items.size(); i++)
		{
			// Matches by name; if no item has the node's name, the field stays unselected, the
			// operator step is skipped and no value panel becomes visible.
			if (items.get(i).name.equals(node.name))
			{
				fieldComboBox.setSelectedIndex(i);
				break;
			}
		}
		if (fieldComboBox.getSelectedIndex() >= 0)
		{
			// Operator captions were added in item.operators order, so the matching index i also
			// selects the right caption.
			operatorComboBox.setSelectedIndex(-1);
			for (int i = 0; i < items.get(fieldComboBox.getSelectedIndex()).operators
					.size(); i++)
			{
				if (items.get(fieldComboBox.getSelectedIndex()).operators.get(
						i).equals(node.operator))
				{
					operatorComboBox.setSelectedIndex(i);
					break;
				}
			}
		}

		// 101 is the dataType getValue writes in expression mode, so it restores the expression
		// toggle; any other dataType means data mode.
		if (node.dataType == 101)
		{
			expressionModeButton.setSelected(true);
			firstValuePanel.setMode(ConditionValuePanel.Mode.EXPRESSION);
			secondValuePanel.setMode(ConditionValuePanel.Mode.EXPRESSION);
		}
		else
		{
			dataModeButton.setSelected(true);
			firstValuePanel.setMode(ConditionValuePanel.Mode.DATA);
			secondValuePanel.setMode(ConditionValuePanel.Mode.DATA);
		}

		// Index 0 is the first value and 1 the second; a panel still hidden means the operator
		// takes fewer arguments, so its slot is skipped. IN and NIN load lists, other operators a
		// single object.
		for (int i = 0; i < 2; i++)
		{
			ConditionValuePanel panel = i == 0 ? firstValuePanel
					: secondValuePanel;

			if (panel.isVisible())
			{
				if (node.operator.equals("IN")
						|| node.operator.equals("NIN"))
				{
					panel.setValue(node.getObjectList(i));
				}
				else
				{
					panel.setValue(node.getObject(i));
				}
			}
		}

		trailingPanel.setVisible(!firstValuePanel.isVisible()
				&& !secondValuePanel.isVisible());
	}

	/**
	 * Builds a new leaf node from the controls. With inputHint true a missing field, operator or
	 * visible value throws an Exception with the bundle message; with it false a partial node
	 * comes back, e.g. with no field chosen an empty node and a null item.
	 */
	public ConditionLeafNodeWrapper getValue(boolean inputHint)
			throws Exception
	{
		ConditionLeafNode node = new ConditionLeafNode();

		if (fieldComboBox.getSelectedIndex() < 0)
		{
			if (inputHint)
			{
				throw new Exception(resourceBundle
						.getString("MSG_CONDITION_FIELD_IS_REQUIRED"));
			}
			else
			{
				return new ConditionLeafNodeWrapper(node, null);
			}
		}

		ConditionItem item = items.get(fieldComboBox.getSelectedIndex());

		node.name = item.name;
		// Data mode copies the field's own dataType; expression mode stores 101, which setValue
		// and the wrapper read back.
		if (dataModeButton.isSelected())
		{
			node.dataType = item.dataType;
		}
		else
		{
			node.dataType = 101;
		}
		// Without inputHint a missing operator leaves node.operator unset, and the visible values
		// are still read.
		if (operatorComboBox.getSelectedIndex() >= 0)
		{
			if (item != null)
			{
				node.operator = item.operators
						.get(operatorComboBox.getSelectedIndex());
			}
		}
		else
		{
			if (inputHint)
			{
				throw new Exception(resourceBundle
						.getString("MSG_CONDITION_OPERATOR_IS_REQUIRED"));
			}
		}

		// Hidden panels are skipped, so an operator with one argument fills only slot 0.
		for (int i = 0; i < 2; i++)
		{
			ConditionValuePanel panel = i == 0 ? firstValuePanel
					: secondValuePanel;

			if (panel.isVisible())
			{
				Object value = panel.getValue();

				if (inputHint)
				{
					if (value == null)
					{
						throw new Exception(resourceBundle
								.getString("MSG_CONDITION_VALUE_IS_REQUIRED"));
					}
				}

				// In data mode the item's dataType picks both the cast and the typed setter; a
				// null value or a dataType outside these branches leaves slot i unset. Multi-value
				// panels (IN, NIN) return arrays, others a single object.
				if (dataModeButton.isSelected())
				{
					if (value != null)
					{
						if (panel.isMultiValue())
						{
							if (item.dataType == 22)
							{
								node.setStringList(i, (String[]) value);
							}
							else if (item.dataType == 1)
							{
								node.setNumberList(i, (BigDecimal[]) value);
							}
							else if (item.dataType == 11)
							{
								node.setDateList(i, (Date[]) value);
							}
							else if (item.dataType == 12)
							{
								node.setTimeList(i, (Date[]) value);
							}
							else if (item.dataType == 13)
							{
								node.setTimestampList(i, (Date[]) value);
							}
						}
						else
						{
							if (item.dataType == 22)
							{
								node.setString(i, (String) value);
							}
							else if (item.dataType == 1)
							{
								node.setNumber(i, (BigDecimal) value);
							}
							else if (item.dataType == 11)
							{
								node.setDate(i, (Date) value);
							}
							else if (item.dataType == 12)
							{
								node.setTime(i, (Date) value);
							}
							else if (item.dataType == 13)
							{
								node.setTimestamp(i, (Date) value);
							}
						}
					}
				}
				else
				{
					// In expression mode the panel content is stored as expression text, or as a
					// list of texts for a multi-value panel.
					if (node.dataType == 101)
					{
						if (panel.isMultiValue())
						{
							node.setExpressionList(i, (String[]) value);
						}
						else
						{
							node.setExpression(i, (String) value);
						}
					}
				}
			}
		}

		return new ConditionLeafNodeWrapper(node, item);
	}

	private class DataButtonActionListener implements ActionListener
	{
		/**
		 * Puts both value panels into data mode so they match the toggle.
		 */
		public void actionPerformed(ActionEvent e)
		{
			dataModeButton.setSelected(true);
			firstValuePanel.setMode(ConditionValuePanel.Mode.DATA);
			secondValuePanel.setMode(ConditionValuePanel.Mode.DATA);
		}
	}

	private class ExpressionButtonActionListener implements ActionListener
	{
		/**
		 * Puts both value panels into expression mode so they match the toggle.
		 */
		public void actionPerformed(ActionEvent e)
		{
			expressionModeButton.setSelected(true);
			firstValuePanel.setMode(ConditionValuePanel.Mode.EXPRESSION);
			secondValuePanel.setMode(ConditionValuePanel.Mode.EXPRESSION);
		}
	}

	private class FieldComboItemListener implements ItemListener
	{
		public void itemStateChanged(ItemEvent e)
		{
			if (itemsUpdating)
			{
				return;
			}

			// Only a selection rebuilds the row; a deselection still reaches the property change
			// below.
			if (e.getStateChange() == ItemEvent.SELECTED)
			{
				fieldSpacerPanel.setVisible(true);
				operatorComboBox.setVisible(true);

				ConditionItem item = items.get(fieldComboBox
						.getSelectedIndex());

				// Captions are added in item.operators order so a combo index maps back to the
				// operator code. Adding the first caption makes the combo select it and run
				// OperatorComboItemListener; the reset to -1 and the hide calls below undo that.
				operatorComboBox.removeAllItems();
				for (int i = 0; i < item.operators.size(); i++)
				{
					operatorComboBox.addItem(item.getOperatorCaption(
							item.operators.get(i)));
				}

				operatorComboBox.setSelectedIndex(-1);
				operatorSpacerPanel.setVisible(false);
				modeButtonPanel.setVisible(false);
				dataModeButton.setSelected(true);
				// Built once per item and stored on the shared ConditionItem, so later selections
				// and ConditionLeafNodeWrapper.toString reuse it.
				if (item.fields == null)
				{
					// Other fields of the same type (dates and timestamps count as one) usable in expressions
					item.fields = new HashMap<String, String>();
					for (ConditionItem fieldItem : items)
					{
						if (!fieldItem.name.equals(item.name)
								&& (fieldItem.dataType == item.dataType
										|| (fieldItem.dataType == 11
												|| fieldItem.dataType == 13)
										&& (item.dataType == 11
												|| item.dataType == 13)))
						{
							item.fields.put(fieldItem.name, fieldItem.caption);
						}
					}
				}
				// The value panels get the item and start in data mode but stay hidden until an
				// operator is chosen.
				firstValuePanel.setItem(item);
				firstValuePanel.setMode(ConditionValuePanel.Mode.DATA);
				secondValuePanel.setItem(item);
				secondValuePanel.setMode(ConditionValuePanel.Mode.DATA);
				modeSpacerPanel.setVisible(false);
				firstValuePanel.setVisible(false);
				valueSpacerPanel.setVisible(false);
				secondValuePanel.setVisible(false);
				trailingPanel.setVisible(!firstValuePanel.isVisible()
						&& !secondValuePanel.isVisible());
				// A lone operator is chosen automatically; invokeLater defers the selection until
				// this event finishes, and it then runs the operator listener.
				if (item.operators.size() == 1)
				{
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							operatorComboBox.setSelectedIndex(0);
						}
					});
				}
			}

			ConditionLeafNodeEditorPanel.this
					.firePropertyChange("data", 0, 1);
		}
	}

	private class OperatorComboItemListener implements ItemListener
	{
		public void itemStateChanged(ItemEvent e)
		{
			// Hides every value control first, then shows them by argument count: 0 shows none, 1
			// shows the mode buttons and first panel, 2 or more also the second panel.
			if (e.getStateChange() == ItemEvent.SELECTED)
			{
				ConditionItem item = items.get(fieldComboBox
						.getSelectedIndex());

				operatorSpacerPanel.setVisible(false);
				modeButtonPanel.setVisible(false);
				modeSpacerPanel.setVisible(false);
				firstValuePanel.setVisible(false);
				valueSpacerPanel.setVisible(false);
				secondValuePanel.setVisible(false);

				String operator = item.operators.get(operatorComboBox
						.getSelectedIndex());
				int argumentSize = item.getOperatorArgumentSize(operator);
				if (argumentSize > 0)
				{
					operatorSpacerPanel.setVisible(true);
					modeButtonPanel.setVisible(true);
					modeSpacerPanel.setVisible(true);
					firstValuePanel.setVisible(true);
					if (argumentSize > 1)
					{
						valueSpacerPanel.setVisible(true);
						secondValuePanel.setVisible(true);
					}
				}

				// IN and NIN switch both panels to list entry, matching the list handling in
				// setValue and getValue.
				if (operator.equals("IN")
						|| operator.equals("NIN"))
				{
					firstValuePanel.setMultiValue(true);
					secondValuePanel.setMultiValue(true);
				}
				else
				{
					firstValuePanel.setMultiValue(false);
					secondValuePanel.setMultiValue(false);
				}

				trailingPanel.setVisible(!firstValuePanel.isVisible()
						&& !secondValuePanel.isVisible());
			}

			ConditionLeafNodeEditorPanel.this
					.firePropertyChange("data", 0, 1);
		}
	}
}
