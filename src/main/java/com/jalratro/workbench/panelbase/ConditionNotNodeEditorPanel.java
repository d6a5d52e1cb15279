/*
 * Shows the "NOT" caption next to a cancel button on a transparent panel, for negation nodes.
 * Clicking the button fires a "negation" property change, which ConditionNodeEditor passes on to
 * the tree.
 */
package com.jalratro.workbench.panelbase;

import com.jalratro.econnect.condutil.ConditionJointNode;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel for editor of negation for ConditionJointNode - "NOT"
 * 
 * 
 */
public class ConditionNotNodeEditorPanel extends JPanel {

	/**
	 * ID for Serializable
	 */
	private static final long serialVersionUID = -3764443105570963915L;
	private final JLabel label = new JLabel();
	private final JButton cancelButton = new JButton();
	private final JPanel contentPanel = new JPanel();

	public ConditionNotNodeEditorPanel() {
		super();

		buildLayout();
	}

	private void buildLayout() {
		GridBagLayout gbl_this = new GridBagLayout();
		// Column 1 is a 5-pixel gap between the label in column 0 and the button in column 2.
		gbl_this.columnWidths = new int[] { 0, 5, 0, 0 };
		setLayout(gbl_this);

		// Transparent so the tree's row background shows through while editing.
		this.setOpaque(false);

		this.label.setText(ConditionJointNode.getCaption("NOT"));

		this.add(this.label, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
						0, 0, 0, 0), 0, 0));

		this.cancelButton.addActionListener(new CancelButtonActionListener());
		// The icon is loaded through ConditionValuePanel's class loader from a classpath resource
		// path.
		this.cancelButton
				.setIcon(new ImageIcon(
						ConditionValuePanel.class
								.getClassLoader()
								.getResource(
										"com/jalratro/workbench/resources/buttons/cancel.png")));
		this.cancelButton.setMargin(new Insets(0, 0, 0, 0));

		this.add(this.cancelButton, new GridBagConstraints(2, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

		this.contentPanel.setOpaque(false);
		// Weight 1.0 lets this empty panel take all extra width, which keeps the label and button
		// to the left.
		this.add(this.contentPanel, new GridBagConstraints(3, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		this.contentPanel.setLayout(new BorderLayout(0, 0));
	}

	private class CancelButtonActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// The values 0 and 1 differ, so the event fires on every click.
			ConditionNotNodeEditorPanel.this.firePropertyChange("negation", 0,
					1);
		}
	}

}
