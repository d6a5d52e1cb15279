/*
 * Lets the user pick a URL by browsing to it in a modal dialog. select finds an owner window,
 * loads the initial URL by clicking the refresh button, and waits until Select or Cancel disposes
 * the dialog. It then returns the browser location that Select captured, or null. The browser is a
 * class named by a system property, with DefaultEmbeddedBrowser as the fallback. An interceptor
 * keeps the URL field in step with the browser's location.
 */
package com.jalratro.workbench.client;

import com.borland.dbswing.JdbTextField;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.util.URLParser;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class UrlSelectDialog extends JDialog {
	/**
     * JavaBean default constructor.
     */
    public UrlSelectDialog() {
        // Field initializers run after super() returns and before initialize(), so selectAction
        // and cancelAction already exist when buildLayout assigns them.
        super();
        initialize();
    }

    /**
     * Create a new instance of <code>UrlSelectDialog</code> with the
     * specified dialog <code>owner</code>.
     * 
     * @param owner Dialog owner of the dialog box.
     */
    public UrlSelectDialog(Dialog owner) {
        super(owner);
        initialize();
    }

    /**
     * Create a new instance of <code>UrlSelectDialog</code> with the
     * specified frame <code>owner</code>.
     * 
     * @param owner Frame owner of the dialog box.
     */
    public UrlSelectDialog(Frame owner) {
        super(owner);
        initialize();
    }

    private JPanel navigatorPanel;
    private JLabel urlLabel;
    private JdbTextField urlField;
    private JButton refreshButton;
    private JButton selectButton;
    private JButton cancelButton;

    /**
     * Initialize the dialog box.
     */
    private void initialize() {
        // The 800x600 size is fixed here; select later places the dialog relative to the
        // requesting component.
        setBounds(0, 0, 800, 600);

        // buildLayout creates the browser, so it must run before the interceptor is added to it.
        buildLayout();

        // Add static site interceptor.
        browser.addInterceptor(new EmbeddedBrowser.Interceptor() {
            public boolean intercept(URL url) {
                // Do nothing.
                return false;
            }

            // Copies the browser's current location into the field, writing only when the text
            // differs, so the field's existing text is not replaced by an identical value.
            public void locationChanged() {
                String external = browser.getSite().toExternalForm();

                if (!urlField.getText().equals(external)) {
                    urlField.setText(external);
                }
            }
        });

        // Register help
        HelpManager.getDefault().registerHelpKey(getContentPane(),
                getClass().getName());
    }

    /**
     * Navigates to the typed address: an empty field is ignored, otherwise the text goes through
     * URLParser.parse and into a URL. A malformed URL or a failed navigation is only printed, and
     * the dialog stays open.
     */
    private class RefreshButtonActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            String urlFieldText = urlField.getText();

            if (urlFieldText.length() == 0) {
                return;
            }

            String parseResult = URLParser.parse(urlFieldText);

            try {
                URL url = new URL(parseResult);

                browser.gotoSite(url);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    private JPanel buttons;

    private EmbeddedBrowser browser = null;

    /**
     * Build component layout hierarchy.
     */
    private void buildLayout() {
        // Modal, so setVisible(true) in select does not return until an action disposes the
        // dialog.
        setModal(true);

        // The title is the SELECT_OF caption with "URL" substituted as argument {0}.
        setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
                "SELECT_OF"), new Object[] { "URL" }));

        navigatorPanel = new JPanel();
        navigatorPanel.setBorder(new TitledBorder(null, resourceBundle.getString("NAVIGATOR"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        GridBagLayout gbl_navigatorPanel = new GridBagLayout();
        // The 5-pixel columns at both ends act as side margins around the label, field and button
        // in columns 1 to 3; the second row gives a 5-pixel gap below them.
        gbl_navigatorPanel.columnWidths = new int[] {5, 0, 0, 0, 5};
        gbl_navigatorPanel.rowHeights = new int[] {0, 5};
        navigatorPanel.setLayout(gbl_navigatorPanel);
        getContentPane().add(navigatorPanel, BorderLayout.NORTH);

        urlLabel = new JLabel();
        urlLabel.setText("URL" + DataModel.getDefault().promptSymbol); //$NON-NLS-1$
        navigatorPanel.add(urlLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        urlField = new JdbTextField();
        urlField.setEditable(true);
        // Only the field has a horizontal weight, so it takes all extra width when the dialog is
        // resized.
        navigatorPanel.add(urlField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        refreshButton = new JButton();
        refreshButton.addActionListener(new RefreshButtonActionListener());
        refreshButton.setMargin(new Insets(0, 0, 0, 0));
        refreshButton.setIcon(new ImageIcon(UrlSelectDialog.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/refresh.png")));
        navigatorPanel.add(refreshButton, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));

        // The property names a class to create with its no-argument constructor. It must implement
        // EmbeddedBrowser and also be a Component because of the cast below. Any failure is
        // printed and the default browser is used.
        String embeddedBrowser = System.getProperty("desktop_embedded_browser");

        if (embeddedBrowser != null && embeddedBrowser.length() > 0) {
            try {
                browser = (EmbeddedBrowser) Class.forName(embeddedBrowser).newInstance();
            } catch (Throwable t) {
                // Ignore any exception
                System.out.println(ExceptionFormat.format(t));
            }
        }

        if (browser == null) {
            browser = new DefaultEmbeddedBrowser();
        }

        // The browser fills the center region, between the navigator panel and the button row.
        getContentPane().add((Component) browser, BorderLayout.CENTER);

        buttons = new JPanel();
        getContentPane().add(buttons, BorderLayout.SOUTH);
        buttons.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));

        selectButton = new JButton();
        selectButton.setAction(selectAction);
        buttons.add(selectButton);

        cancelButton = new JButton();
        cancelButton.setAction(cancelAction);
        buttons.add(cancelButton);
    }

    /**
     * Only SelectAction sets this to a non-null value, so it stays null when the dialog is
     * cancelled or closed any other way.
     */
    private String selectedUrl = null;

    /**
     * Build a dialog box with the specified parameters and return the selected
     * URL. 
     * @param component Requesting component to be used to be the owner of the 
     * dialog box.
     * @param initialUrl Initial URL to be suggested.
     * @return Selected URL.
     */
    public static String select(Component component, String initialUrl) {
        // The owner is the component itself if it is a Dialog or Frame, otherwise its nearest
        // Dialog or Frame ancestor, otherwise none.
        UrlSelectDialog dialog = null;

        if (component instanceof Dialog) {
            dialog = new UrlSelectDialog((Dialog) component);
        } else if (component instanceof Frame) {
            dialog = new UrlSelectDialog((Frame) component);
        } else {
            // Find closest ancestor that is either a dialog box or a frame.
            Container parent = component.getParent();

            while (parent != null
                    && !(parent instanceof Dialog || parent instanceof Frame)) {
                parent = parent.getParent();
            }

            if (parent != null) {
                if (parent instanceof Dialog) {
                    dialog = new UrlSelectDialog((Dialog) parent);
                } else {
                    dialog = new UrlSelectDialog((Frame) parent);
                }
            } else {
                dialog = new UrlSelectDialog();
            }
        }

        dialog.urlField.setText(initialUrl);
        // doClick runs RefreshButtonActionListener at once, so the browser starts at the parsed
        // initial URL; an empty initial URL leaves it where it is.
        dialog.refreshButton.doClick();

        dialog.setLocationRelativeTo(component);

        // Blocks here because the dialog is modal; once an action disposes it, selectedUrl holds
        // the result.
        dialog.setVisible(true);

        return dialog.selectedUrl;
    }

    private class SelectAction extends AbstractAction {
		SelectAction() {
            super(DataModel.getDefault().getCaption("SELECT"), null);
        }

        public void actionPerformed(ActionEvent e) {
            // Selection is accepted only when the browser's location has non-empty text; otherwise
            // the dialog stays open.
            String external = browser.getSite().toExternalForm();

            if (external.length() > 0) {
                selectedUrl = external;
                dispose();
            }
        }
    }

    private class CancelAction extends AbstractAction {
		CancelAction() {
            super(DataModel.getDefault().getCaption("CANCEL"), null);
        }

        public void actionPerformed(ActionEvent e) {
            // Cancel clears any earlier value, so select returns null.
            selectedUrl = null;
            dispose();
        }
    }

    /**
     * Loaded once when the class is initialized, from a bundle named Res in this class's package;
     * it supplies the NAVIGATOR border title.
     */
    private static ResourceBundle resourceBundle = ResourceBundle
    .getBundle(UrlSelectDialog.class.getPackage().getName() + ".Res");

    private SelectAction selectAction = new SelectAction();

    private CancelAction cancelAction = new CancelAction();
}
