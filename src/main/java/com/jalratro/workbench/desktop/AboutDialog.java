/*
 * Builds a modal About box listing the product name, version, comment, manufacturer and website,
 * taken from Readme constants and the consumer environment, and then appends a version string read
 * from a properties resource. The constructor first builds the components through initComponents.
 * It then extends the version label, makes the website label clickable, packs the dialog and
 * registers a help key. Two inner listeners close the dialog on confirm and pass the website
 * label's text to UIHelper.openWebsite on click.
 */
package com.jalratro.workbench.desktop;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.util.Readme;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

public class AboutDialog extends JDialog {

	/**
	 * Components must be created first, because the version step below reads and extends the text
	 * that initComponents puts in versionLabel.
	 */
	public AboutDialog(Frame owner) {
		super(owner);

		this.initComponents();

		Properties properties = new Properties();

		// Any failure while reading is swallowed. This includes a missing resource, which leaves
		// the stream null so Properties.load throws. The properties then stay empty and the
		// version step is skipped.
		try {
			InputStream is = ResourceLocater
					.loadStream(Workbench.versionControlFileName);

			properties.load(is);
			is.close();
		} catch (Exception e) {
			// Suppress all errors and exceptions
		}

		String version = properties.getProperty("version");

		// Only a non-empty version that differs from the label's current text is appended: label
		// "X" with version "Y" becomes "X - Y", while "X" with "X" stays "X".
		if (version != null && version.length() > 0
				&& !this.versionLabel.getText().equals(version)) {
			this.versionLabel.setText(this.versionLabel.getText() + " - "
					+ version);
		}

		// The website label's text is also the address that WebsiteLabelMouseListener opens, so it
		// is styled as a link with a hand cursor.
		UIHelper.enableHyperlink(this.websiteLabel, true);
		this.websiteLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));

		// Packing after the version text is final sizes the dialog to fit its longest label.
		this.pack();

		// The help key is the fully qualified class name, registered on the content pane.
		HelpManager.getDefault().registerHelpKey(this.getContentPane(),
				this.getClass().getName());
	}

	/**
	 * Titles and button text come from DataModel captions. The content pane's default BorderLayout
	 * puts mainPanel in the centre, and buttonPanel is placed to the south.
	 */
	private void initComponents() {
		this.setTitle(DataModel.getDefault().getCaption("ABOUT"));
		this.setModal(true);
		this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		this.setResizable(true);

		this.mainPanel = new JPanel();
		this.mainPanel.setLayout(new BorderLayout());
		this.mainPanel.setBorder(new EmptyBorder(5, 5, 0, 5));
		this.getContentPane().add(this.mainPanel);

		this.iconLabel = new JLabel();
		this.mainPanel.add(this.iconLabel, BorderLayout.WEST);
		this.iconLabel.setIcon(new ImageIcon(AboutDialog.class
				.getClassLoader()
				.getResource(
						"com/jalratro/workbench/desktop/resources/images/about.png")));

		this.infoPanel = new JPanel();
		this.infoPanel.setBorder(new EmptyBorder(20, 20, 30, 20));

		GridLayout gridLayout = new GridLayout();

		gridLayout.setVgap(5);
		gridLayout.setHgap(5);
		// Five rows by one column match the five labels added below, and the order of the add
		// calls sets their top-to-bottom order.
		gridLayout.setRows(5);
		gridLayout.setColumns(1);
		this.infoPanel.setLayout(gridLayout);

		this.mainPanel.add(this.infoPanel, BorderLayout.CENTER);

		this.productNameLabel = new JLabel();
		this.versionLabel = new JLabel();
		this.manufacturerLabel = new JLabel();
		this.commentLabel = new JLabel();
		this.websiteLabel = new JLabel();
		this.websiteLabel.addMouseListener(new WebsiteLabelMouseListener());
		this.infoPanel.add(this.productNameLabel);
		this.infoPanel.add(this.versionLabel);
		this.infoPanel.add(this.commentLabel);
		this.infoPanel.add(this.manufacturerLabel);
		this.infoPanel.add(this.websiteLabel);
		this.productNameLabel.setText(Readme.PRODUCT_NAME);
		// The constructor later extends this base version text with the version from the
		// properties resource.
		this.versionLabel.setText((String) Consumer.getDefaultConsumer().getEnv("PRODUCT_VERSION"));
		this.commentLabel.setText(Readme.PRODUCT_COMMENT);
		this.manufacturerLabel.setText(Readme.PRODUCT_MANUFACTURER);
		this.websiteLabel.setText(Readme.PRODUCT_WEBSITE);

		this.buttonPanel = new JPanel();

		FlowLayout flowLayout = new FlowLayout();

		flowLayout.setAlignment(FlowLayout.RIGHT);
		this.buttonPanel.setLayout(flowLayout);
		this.getContentPane().add(this.buttonPanel, BorderLayout.SOUTH);

		this.confirmButton = new JButton();
		this.confirmButton
				.addActionListener(new ConfirmButtonActionListener());

		this.confirmButton
				.setText(DataModel.getDefault().getCaption("CONFIRM"));
		this.buttonPanel.add(this.confirmButton);
	}

	/**
	 * Closes and releases the dialog; with DISPOSE_ON_CLOSE the window's close box does the same.
	 */
	private class ConfirmButtonActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			AboutDialog.this.dispose();
		}
	}

	private JButton confirmButton;

	private JPanel buttonPanel;

	private JLabel iconLabel;

	private JPanel mainPanel;

	private JLabel productNameLabel;

	private JLabel versionLabel;

	private JLabel commentLabel;

	private JPanel infoPanel;

	private JLabel manufacturerLabel;

	private JLabel websiteLabel;

	private class WebsiteLabelMouseListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			// The label's visible text is used as the address, so PRODUCT_WEBSITE sets both what
			// is shown and where the click leads.
			UIHelper.openWebsite(AboutDialog.this.websiteLabel.getText());
		}
	}
}
