/*
 * Runs the modal sign-in dialog and hands back the connected client session. When the window opens
 * it fills the form from the ".con" connection files, the domain list, the saved preferences and
 * any launch properties, and it can press Sign In by itself. startSignIn checks the input and
 * copies the chosen connection and its alternatives into Workbench.connections. It then starts a
 * background worker that connects to the first entry that answers and, in mode 1, signs in,
 * publishes the server's values, and may start an external upgrader. In mode 2 the worker asks the
 * server to send a wildcard code. The field defaults read at open time are compared again in
 * savePreferences, so that only changed settings are written back.
 */
package com.jalratro.workbench.desktop;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dx.dataset.CharacterCase;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.ClientSession;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.intf.Registry;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.Encrypter;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.LaunchDirectory;
import com.jalratro.econnect.util.LaunchPath;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.client.ClientInformation;
import com.jalratro.workbench.client.TipHelper;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.intf.SysVersion;
import com.jalratro.workbench.security.intf.SysUser;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.Readme;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Because initComponents makes the dialog modal, setVisible inside execute blocks until dispose or
 * close, so the session field serves as the dialog's result.
 */
public class SignInDialog extends JDialog {

    private JCheckBox advancedModeCheckBox;
    private JPanel spacerPanel;
    private JPanel progressPanel;
    private JButton deleteDomainButton;
    private JComboBox domainComboBox;
    private JPanel domainPanel;
    private JLabel domainLabel;
    private JLabel iconLabel;
    private JPanel southPanel;
    private JButton signInButton;
    private JButton cancelButton;
    private JSeparator separator;
    private JPanel formPanel;
    private JLabel connectionLabel;
    private JLabel userNumberLabel;
    private JLabel passwordLabel;
    private JPanel userNumberPanel;
    private JTextField userNumberField;
    private JCheckBox saveCheckBox;
    private JPasswordField passwordField;
    private JPanel connectionPanel;
    private JComboBox connectionComboBox;
    private BorderLayout connectionLayout;
    private JButton connectionConfigButton;
    private JPanel buttonsPanel;
    private BorderLayout southLayout;
    private FlowLayout buttonsLayout;
    private GridBagLayout formLayout;
    private JPanel bottomPanel;
    private JPanel optionsPanel;
    private JCheckBox authorizationCheckBox;
    private JLabel authCodeLabel;
    private JTextField authCodeField;
    private JPanel authCodePanel;
    private JButton authCodeRequestButton;
    private JLabel languageLabel;
    private JComboBox languageComboBox;
    /**
     * Set only by the worker after a connection succeeds. It is reset to null on failure, on
     * interrupt, after a wildcard request and after an upgrade launch, so execute returns a
     * non-null session only after a completed mode 1 sign-in.
     */
    private ClientSession session = null;
    /**
     * Holds the most recently started worker. The keyboard actions check isIdle so Home and Escape
     * do nothing while a request runs, and windowClosing interrupts it.
     */
    private VisibleWireWorker worker = null;
    /**
     * Starts as the "default_advanced_sign_in" setting (true when missing) and may be overridden
     * by launch properties; savePreferences writes the checkbox state only when it differs from
     * this value.
     */
    private boolean defaultAdvancedSignIn = true;
    /**
     * The "default_connection" code read by loadConnections; savePreferences compares the selected
     * connection's code with it to decide whether to rewrite the setting.
     */
    private String defaultConnection = null;
    /**
     * Either "default_domain_id" from the configuration or the first domain marked "T" in the
     * domain file; used as the baseline for the domain preference.
     */
    private String defaultDomainId = null;
    /**
     * Whether the configuration said to remember the user number; a change of the Save checkbox
     * against this value makes savePreferences write "user_number_saved".
     */
    private boolean userNumberSaved = false;
    /**
     * The remembered user number from the configuration; while Save is checked, typing a different
     * number causes it to be rewritten.
     */
    private String defaultUserNumber = null;
    /**
     * Properties given by launcher.
     */
    private Properties launchProperties = null;
    /**
     * Loaded once per class from the "Res" bundle in this package and shared by every dialog
     * instance and by the worker.
     */
    private static ResourceBundle messages = ResourceBundle.getBundle(
            SignInDialog.class.getPackage().getName() + ".Res");
    
    public SignInDialog(Frame frame) {
        super(frame);

        // Components must exist before pack sizes the dialog and before the key bindings and
        // listeners below refer to them.
        initComponents();
        pack();
        
        HelpManager.getDefault().registerHelpKey(getContentPane(), this.getClass().getName());
        
        // WHEN_IN_FOCUSED_WINDOW makes these bindings fire whichever child currently holds focus.
        InputMap inputMap = ((JComponent)getContentPane()).getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Both Home and Ctrl+Home jump back to the first field, the connection list.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, InputEvent.CTRL_DOWN_MASK), "home");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), "home");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
        
        ActionMap actionMap = ((JComponent)getContentPane()).getActionMap();

        actionMap.put("home", new AbstractAction() {

            public void actionPerformed(ActionEvent ae) {
                // Focus changes are ignored while a request runs, so the user cannot edit the form
                // mid-request.
                if (worker != null && !worker.isIdle()) {
                    return;
                }
                connectionComboBox.requestFocusInWindow();
            }
        });
        actionMap.put("cancel", new AbstractAction() {

            public void actionPerformed(ActionEvent ae) {
                if (worker != null && !worker.isIdle()) {
                    return;
                }
                // Going through doClick reuses the Cancel button's listener, so Escape closes the
                // dialog exactly as the button does, and only when no request is running.
                cancelButton.doClick();
            }
        });
        // The listener sits on the editor component because an editable combo's typed keys reach
        // the editor, not the combo; Enter here moves on to the user number.
        domainComboBox.getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {

            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    userNumberField.requestFocusInWindow();
                }
            }
        });
        Vector<Locale> data = new Vector<Locale>();
        Vector<CodeValue> values = new Vector<CodeValue>();
        // Finds where the JVM's current default locale sits among all available locales so the
        // language list can open on it; a match is by identity or by equal toString, for example
        // "en_US".
        Locale currentLocale = Locale.getDefault();
        int currentLocaleIndex = -1;
        for (Locale locale : Locale.getAvailableLocales()) {
            if (locale == currentLocale || locale.toString().equals((currentLocale.toString()))) {
                // Taking the size before the add gives the index the new item will have, so the
                // recorded index points at the matching entry.
                currentLocaleIndex = values.size();
            }
            values.add(new CodeValue(locale, locale.getDisplayName()));
        }
        // Each entry keeps the Locale as its code and the locale's display name as the text shown.
        languageComboBox.setModel(new DefaultComboBoxModel<CodeValue>(values));
        // If no locale matched, the model's own initial selection stays. Selecting here fires
        // LanguageComboItemListener, which sets the default locale to the one already in use.
        if (currentLocaleIndex >= 0) {
            languageComboBox.setSelectedIndex(currentLocaleIndex);
        }
    }

    /**
     * Shows Caps Lock state tip window.
     * 
     * @param component Component to show the tip on
     * @param hideOnly <code>true</code> if to hide the tip only regardless of Caps Lock state.
     */
    private void showCapsLockTip(Component component, boolean hideOnly) {
        // getLockingKeyState can throw on platforms that cannot report lock keys; such errors are
        // swallowed so the tip simply does not appear.
        try {
            // With hideOnly set the Caps Lock state is not read and the tip is always closed; this
            // is used when the password field loses focus.
            if (!hideOnly && Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK)) {
                TipHelper.showTip(component, messages.getString("MSG_CAPS_LOCK_IS_ENABLED"));
            } else {
                TipHelper.closeTip();
            }
        } catch (Exception e) {
        // Ignore exceptions.
        }
    }

    public ClientSession execute() {
        // Without launch properties, windowOpened skips every launch override and automatic
        // sign-in.
        return execute(null);
    }

    public ClientSession execute(Properties launchProperties) {
        // Stored before setVisible because windowOpened, which runs during setVisible, reads these
        // properties.
        this.launchProperties = launchProperties;
        // Blocks here until the dialog is disposed or hidden, since the dialog is modal.
        setVisible(true);
        // Null after cancel, close, failure, a wildcard request or an upgrade launch; otherwise
        // the session opened by a mode 1 sign-in.
        return session;
    }

    /**
     * Loads all connection configurations in either the current directory or the
     * class path.
     * 
     * <p>
     * File names of all the connection configurations must be end with ".con".
     * </p>
     */
    private void loadConnections() {
        // Cleared first so that reloading after the connection editor changes files does not
        // duplicate entries.
        connectionComboBox.removeAllItems();
        try {
            // The returned names keep the extension, which the substring below removes: "main.con"
            // becomes "main".
            String[] fileNames = LaunchPath.listFileNames(".con");
            String[] accept = null;
            // The optional "connections" argument is a semicolon list that limits which files are
            // offered. For example "Main;test" accepts main.con and TEST.con but not demo.con,
            // because names are compared without case.
            String s = Workbench.argTable.getProperty("connections");

            if (s != null && s.length() > 0) {
                accept = s.split(";");
            }

            for (String entry : fileNames) {
                Properties configuration = new Properties();
                // When the stream cannot be found the configuration stays empty, so the alias
                // falls back to the file name.
                InputStream is = ResourceLocater.loadStream(entry);
                if (is != null) {
                    configuration.load(is);
                    is.close();
                }

                String connectionName = entry.substring(0, entry.length() - 4);
                String connectionAlias = configuration.getProperty("alias");

                if (connectionAlias == null || connectionAlias.length() == 0) {
                    connectionAlias = connectionName;
                }

                boolean accepted = true;
                if (accept != null) {
                    accepted = false;
                    for (String name : accept) {
                        if (name.equalsIgnoreCase(connectionName)) {
                            accepted = true;

                            break;
                        }
                    }
                }
                if (accepted) {
                    // The code is the file name without extension, which startSignIn uses to
                    // reopen the file; the alias is what the user sees.
                    connectionComboBox.addItem(new CodeValue(connectionName,
                            connectionAlias));
                }
            }
            // A second pass reads the general configuration only to choose the initial selection;
            // the "default_connection" value must equal a code exactly, case included.
            Properties configuration = new Properties();
            InputStream is = ResourceLocater.loadStream(Workbench.configFileName);
            if (is != null) {
                configuration.load(is);
                is.close();
            }
            defaultConnection = configuration.getProperty("default_connection");
            if (defaultConnection != null && defaultConnection.length() > 0) {
                for (int i = 0; i < connectionComboBox.getItemCount(); i++) {
                    if (((CodeValue)connectionComboBox.getItemAt(i)).code.equals(defaultConnection)) {
                        connectionComboBox.setSelectedIndex(i);
                        break;
                    }
                }
            }
            // Falls back to the first connection when no default is set or the default was
            // filtered out.
            if (connectionComboBox.getSelectedIndex() < 0 && connectionComboBox.getItemCount() > 0) {
                connectionComboBox.setSelectedIndex(0);
            }
        } catch (Exception e) {
            // Read errors are reported and the method ends; entries already added stay in the
            // list.
            JOptionPane.showMessageDialog(SignInDialog.this, ExceptionFormat.format(e), getTitle(), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * The domain file is a Properties file whose keys are domain IDs; a value of "T" marks the
     * default when the configuration names none.
     */
    private void loadDomains() {
        domainComboBox.removeAllItems();
        Properties domains = new Properties();
        try {
            InputStream is = ResourceLocater.loadStream(Workbench.domainFileName);
            if (is != null) {
                domains.load(is);
                is.close();
            }

            Properties configuration = new Properties();
            is = ResourceLocater.loadStream(Workbench.configFileName);
            if (is != null) {
                configuration.load(is);
                is.close();
            }
            // A configured "default_domain_id" takes precedence over any "T" marker in the domain
            // file.
            defaultDomainId = configuration.getProperty("default_domain_id");

            for (Enumeration<?> e = domains.propertyNames(); e.hasMoreElements();) {
                String key = (String)e.nextElement();
                String value = domains.getProperty(key);

                // Properties enumerates in hash order, so if several keys are marked "T" the one
                // taken is whichever comes first in that order.
                if ((defaultDomainId == null || defaultDomainId.length() == 0) && value != null && value.equals("T")) {
                    defaultDomainId = key;
                }
                domainComboBox.addItem(key);
            }
            if (defaultDomainId != null) {
                // An editable combo accepts a selected item that is not in its list, so a default
                // ID missing from the domain file still appears in the editor.
                domainComboBox.setSelectedItem(defaultDomainId);
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(SignInDialog.this, ExceptionFormat.format(e), getTitle(), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Rewrites the domain file from the current list plus the trimmed text in the editor;
     * Properties keys are unique, so a typed ID already listed is stored once.
     */
    private void saveDomains() {
        try {

            Properties domains = new Properties();

            for (int i = 0; i < domainComboBox.getItemCount(); i++) {
                // Every entry is written with an empty value, so the file keeps the IDs only.
                domains.put(domainComboBox.getItemAt(i), "");
            }
            String s = (String)domainComboBox.getSelectedItem();

            if (s != null && s.trim().length() != 0) {
                domains.put(s.trim(), "");
            }
            // Writes to the launch directory whatever location the list was read from; any error
            // is silently dropped.
            FileOutputStream os = new FileOutputStream(
                    LaunchDirectory.getFileName(Workbench.domainFileName));
            domains.store(os, null);
            os.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Reads the existing configuration file from the launch directory, changes only the keys whose
     * values differ from those read at open time, and writes the file only if something changed.
     */
    private void savePreferences() {
        try {
            File file = new File(
                    LaunchDirectory.getFileName(Workbench.configFileName));
            Properties configuration = new Properties();
            if (file.exists()) {
                InputStream is = new FileInputStream(file);
                configuration.load(is);
                is.close();
            }
            boolean changed = false;

            if (defaultAdvancedSignIn != advancedModeCheckBox.isSelected()) {
                configuration.put("default_advanced_sign_in",
                        (advancedModeCheckBox.isSelected() ? "T" : "F"));
                changed = true;
            }
            // The cast relies on a connection being selected, which startSignIn has already
            // required before mode 1 can finish.
            if (!((CodeValue)connectionComboBox.getSelectedItem()).code.equals(defaultConnection)) {
                configuration.put("default_connection",
                        ((CodeValue)connectionComboBox.getSelectedItem()).code);
                changed = true;
            }
            // The domain is remembered only in advanced mode, where it was actually used to sign
            // in.
            if (advancedModeCheckBox.isSelected() && !domainComboBox.getSelectedItem().equals(defaultDomainId)) {
                configuration.put("default_domain_id",
                        domainComboBox.getSelectedItem().toString());
                changed = true;
            }
            // Written when the Save checkbox was toggled, or when it stays checked and the number
            // changed. Unchecking writes "user_number_saved" as false but leaves the old number in
            // the file, and windowOpened then ignores it.
            if (saveCheckBox.isSelected() != userNumberSaved || (saveCheckBox.isSelected() && !userNumberField.getText().equals(defaultUserNumber))) {
                configuration.put("user_number_saved",
                        BoolStr.getString(saveCheckBox.isSelected()));
                if (saveCheckBox.isSelected()) {
                    configuration.put("default_user_number", userNumberField.getText());
                }
                changed = true;
            }
            // The language choice works by changing the JVM default locale, so that default is
            // what gets stored, and only when the language row is shown and the value differs from
            // the stored "locale".
            if (languageComboBox.isVisible() && languageComboBox.getSelectedItem() != null && !Locale.getDefault().toString().equals(configuration.getProperty("locale"))) {
                configuration.put("locale", Locale.getDefault().toString());
                changed = true;
            }

            if (changed) {
                FileOutputStream os = new FileOutputStream(file);
                configuration.store(os, null);
                os.close();
            }
        } catch (Exception ex) {
            // Failures only print a stack trace; the dialog still closes after a successful
            // sign-in.
            ex.printStackTrace();
        }
    }

    /**
     * Mode 1 signs in and mode 2 asks the server to send a wildcard code. Checks run on the event
     * thread in the order connection, user number, domain, and the first failure shows a message,
     * focuses that field and starts nothing.
     */
    private void startSignIn(final int mode) {
        if (connectionComboBox.getSelectedIndex() < 0) {
            JOptionPane.showMessageDialog(SignInDialog.this, MessageFormat.format(
                    DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                    DataModel.getDefault().getCaption("CONNECTION.CON_NAME")),
                    getTitle(), JOptionPane.ERROR_MESSAGE);
            connectionComboBox.requestFocus();
            return;
        }
        // The trimmed text is written back into the field, so later reads, including the worker's
        // arguments and the saved preference, use the trimmed number.
        userNumberField.setText(userNumberField.getText().trim());
        if (userNumberField.getText().length() == 0) {
            JOptionPane.showMessageDialog(SignInDialog.this, MessageFormat.format(
                    DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                    DataModel.getDefault().getCaption("USER.USER_NUM")),
                    getTitle(), JOptionPane.ERROR_MESSAGE);
            userNumberField.requestFocus();
            return;
        }
        String domainId = null;

        // The domain is required only in advanced mode; otherwise the worker sends a null domain.
        if (advancedModeCheckBox.isSelected()) {
            String s = (String)domainComboBox.getSelectedItem();

            if (s == null || s.trim().length() == 0) {
                JOptionPane.showMessageDialog(SignInDialog.this, MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                        DataModel.getDefault().getCaption("SYS_DOMAIN.DOMAIN_ID")),
                        getTitle(), JOptionPane.ERROR_MESSAGE);
                domainComboBox.requestFocus();
                return;
            }
            domainId = s.trim();
        }
        String connectionName = (String)((CodeValue)connectionComboBox.getSelectedItem()).code;
        // The loop starts with size 1. The first pass reads the primary file's "alternative_list"
        // and grows size, so later passes load the alternatives: "b;c" gives size 3 and loads
        // b.con and c.con. An alternative's own list is not read.
        ArrayList<String> alternativeList = new ArrayList<String>();
        int size = 1;

        for (int i = 0; i < size; i++) {
            String name;
            String alias;
            String host = null;
            int port = 0;
            String service = null;
            Properties configuration = new Properties();

            if (i == 0) {
                name = connectionName;
            } else {
                name = alternativeList.get(i - 1);
            }

            InputStream is = ResourceLocater.loadStream(name + ".con");
            if (is != null) {
                try {
                    configuration.load(is);
                    is.close();
                } catch (Exception ex) {
                }
            }
            alias = configuration.getProperty("alias");
            if (alias == null || alias.length() == 0) {
                alias = name;
            }
            String s;
            host = configuration.getProperty("host");

            // A non-empty port wins over a service; the service name is used only when the port is
            // blank. A port that is not a number leaves port at 0.
            if ((s = configuration.getProperty("port")) == null || s.length() == 0) {
                service = configuration.getProperty("service");
            } else {
                try {
                    port = Integer.valueOf(s);
                } catch (Exception ex) {
                }
            }
            if (i == 0) {
                s = configuration.getProperty("alternative_list");
                if (s != null && s.length() > 0) {
                    for (String entry : s.split(";")) {
                        if (entry.length() > 0) {
                            alternativeList.add(entry);
                        }
                    }
                }
                size = alternativeList.size() + 1;
                // The shared connection table is recreated on every attempt, sized from the
                // primary file's list.
                Workbench.connections = new Workbench.Connection[size];
            }
            // One bad entry stops the whole attempt before any worker starts. For example, port
            // "abc" with no service gives port 0 and no service, so the message names that alias.
            if (host == null || host.length() == 0 || (port <= 0 && service == null)) {
                JOptionPane.showMessageDialog(SignInDialog.this, MessageFormat.format(
                        messages.getString("MSG_INVALID_CONNECTION_CONFIG"), alias),
                        getTitle(), JOptionPane.ERROR_MESSAGE);
                return;
            }
            Workbench.Connection entry = new Workbench.Connection();

            entry.name = name;
            entry.alias = alias;
            entry.host = host;
            entry.port = port;
            entry.service = service;
            Workbench.connections[i] = entry;
        }
        // The worker is given the progress panel and the form, options and buttons panels to
        // manage while the request runs.
        worker = new VisibleWireWorker(getTitle(), 3, progressPanel,
                new Component[]{formPanel, optionsPanel, buttonsPanel}) {

            private String domainName;
            private String userName;
            private String passwordText;

            @Override
            public void initialize(Object[] args) {
                // The argument order domain, user, password must match the array built just before
                // start.
                domainName = (String)args[0];
                userName = (String)args[1];
                passwordText = (String)args[2];
            }

            // Tries each connection in table order and keeps the first that accepts; the rest of
            // the method then signs in or requests a wildcard over that session.
            protected Object work() throws Throwable {
                String host;
                int port;
                String service;
                String exceptionMessage = null;

                for (int i = 0; i < Workbench.connections.length; i++) {
                    host = Workbench.connections[i].host;
                    port = Workbench.connections[i].port;
                    service = Workbench.connections[i].service;
                    worker.stepInto(MessageFormat.format(
                            messages.getString("MSG_CONNECTING_TO_SERVER"), host));
                    // A service entry first launches an embedded service to get its port, and the
                    // port is written back to the table. If the launch fails the entry is skipped
                    // without recording an error message.
                    if (service != null) {
                        try {
                            port = Workbench.launchEmbeddedService(service);
                            Workbench.connections[i].port = port;
                        } catch (Exception ex) {
                            System.out.println(ExceptionFormat.format(ex));
                            continue;
                        }
                    }

                    try {
                        // Set before connecting so that, after the break, it indexes the
                        // connection that succeeded; it is reset to -1 when that connect throws.
                        Workbench.activeConnection = i;
                        Properties properties = new Properties();

                        properties.setProperty("host", host);
                        properties.setProperty("port", Integer.toString(port));
                        properties.setProperty("application",
                                Workbench.class.getSimpleName());
                        properties.setProperty("family", "workbench");

                        session = Consumer.getDefaultConsumer().connect(properties);
                        break;
                    } catch (Exception ex) {
                        Workbench.activeConnection = -1;
                        // Only the first failure's message is kept. If the primary refuses and an
                        // alternative times out, the refusal is what the user sees.
                        if (exceptionMessage == null) {
                            exceptionMessage = ex.getMessage();
                        }
                    }
                }
                // When every entry fails the exception carries the first message, which stays null
                // if every entry was a service that could not be launched.
                if (session == null) {
                    throw new Exception(exceptionMessage);
                } else {
                    if (mode == 1) {
                        worker.stepInto(messages.getString("MSG_SIGNING_IN_TO_SERVER"));
                        String version = null;
                        ArrayList<String> upgradeCommand = null;
                        // A version control file, when present, supplies the local version and the
                        // upgrader command: the java executable under java.home, an optional
                        // classpath, the options as a single argument, then the main class.
                        File file = new File(Workbench.versionControlFileName);
                        Properties controls = new Properties();

                        if (file.exists()) {
                            InputStream is = new FileInputStream(file);
                            controls.load(is);
                            is.close();
                            version = controls.getProperty("version");
                            String mainClass = controls.getProperty("upgrader.mainClass");
                            String options = controls.getProperty("upgrader.options");
                            String classPath = controls.getProperty("upgrader.classPath");

                            upgradeCommand = new ArrayList<String>();
                            upgradeCommand.add(System.getProperty("java.home") +
                                    File.separator + "bin" + File.separator + "java");
                            if (classPath != null && classPath.length() > 0) {
                                upgradeCommand.add("-classpath");
                                upgradeCommand.add(classPath);
                            }
                            if (options != null && options.length() > 0) {
                                upgradeCommand.add(options);
                            }
                            upgradeCommand.add(mainClass);
                        }
                        // The credentials plus machine and terminal identifiers; the authorization
                        // code is added only when the Authorization box is checked.
                        HashMap<String,Object> parameters = new HashMap<String,Object>();
                        parameters.put("domain", domainName);
                        parameters.put("user", userName);
                        parameters.put("password", passwordText);
                        parameters.put("machineId", ClientInformation.getMachineId());
                        parameters.put("machineString", ClientInformation.getMachineString());
                        parameters.put("terminal", ClientInformation.getTerminal());
                        if (authorizationCheckBox.isSelected()) {
                            parameters.put("authCode", authCodeField.getText().trim());
                        }
                        VariantHolder result = new VariantHolder();
                        VariantHolder errorMessage = new VariantHolder();
                        // signIn reports success as its return value, fills result with a map of
                        // server values and fills errorMessage on refusal.
                        boolean signedIn = ((Registry)new RMIProxy(session).newStub(Registry.class)).signIn(parameters, result, errorMessage);

                        if (signedIn) {
                            // Details of the connection that succeeded are published as
                            // environment values for the rest of the client.
                            Consumer.getDefaultConsumer().registerEnv("CONNECTION_NAME", Workbench.connections[Workbench.activeConnection].name);
                            Consumer.getDefaultConsumer().registerEnv("CONNECTION_ALIAS", Workbench.connections[Workbench.activeConnection].alias);
                            Consumer.getDefaultConsumer().registerEnv("CONNECTION_HOST", Workbench.connections[Workbench.activeConnection].host);
                            Consumer.getDefaultConsumer().registerEnv("CONNECTION_PORT", Workbench.connections[Workbench.activeConnection].port);
                            // Each value returned by the server is both registered as a session
                            // topic and published as an environment value.
                            for (String k : ((HashMap<String, Object>)result.value).keySet()) {
                                session.getContext().registerTopic(k,((HashMap<String, Object>)result.value).get(k), 1);
                                Consumer.getDefaultConsumer().registerEnv(k,((HashMap<String, Object>)result.value).get(k));
                            }
                            session.getContext().registerTopic("SESSION_NAME", Workbench.connections[Workbench.activeConnection].alias, 1);
                            // Product details come from server-supplied environment values when
                            // present; otherwise they are decrypted from the resource bundle using
                            // the fixed key held here.
                            String password = "prodinfo";
                            String product = (String)Consumer.getDefaultConsumer().getEnv("PRODUCT_NAME");

                            if (product != null && product.length() > 0) {
                                Readme.PRODUCT_NAME = product;
                            } else {
                                Readme.PRODUCT_NAME = Encrypter.decryptEx(password, messages.getString("PRODUCT_NAME"), "utf-8");
                            }
                            product = (String)Consumer.getDefaultConsumer().getEnv("PRODUCT_MANUFACTOR");
                            if (product != null && product.length() > 0) {
                                Readme.PRODUCT_MANUFACTURER = product;
                            } else {
                                Readme.PRODUCT_MANUFACTURER = Encrypter.decryptEx(password,
                                        messages.getString("PRODUCT_MANUFACTURER"), "utf-8");
                            }
                            product = (String)Consumer.getDefaultConsumer().getEnv("PRODUCT_WEBSITE");
                            if (product != null && product.length() > 0) {
                                Readme.PRODUCT_WEBSITE = product;
                            } else {
                                Readme.PRODUCT_WEBSITE = Encrypter.decryptEx(password, messages.getString("PRODUCT_WEBSITE"), "utf-8");
                            }
                            product = (String)Consumer.getDefaultConsumer().getEnv("PRODUCT_COMMENT");
                            if (product != null && product.length() > 0) {
                                Readme.PRODUCT_COMMENT = product;
                            } else {
                                Readme.PRODUCT_COMMENT = Encrypter.decryptEx(password,
                                        messages.getString("PRODUCT_COMMENT"), "utf-8");
                            }
                            // The server's version; a local version from the control file takes
                            // precedence over it when publishing PRODUCT_VERSION.
                            String ver = (String)((HashMap<String, Object>)result.value).get("PRODUCT_VERSION");
                            if (version == null || version.length() == 0) {
                                version = ver;
                            }
                            session.getContext().registerTopic("PRODUCT_VERSION", version, 1);
                            Consumer.getDefaultConsumer().registerEnv("PRODUCT_VERSION", version);
                            // An upgrade is considered only when the local version is known, the
                            // upgrader command was built, and the local version sorts before the
                            // server's. The comparison is between strings, so "1.10" sorts before
                            // "1.9".
                            if (version != null && version.length() > 0 &&
                                    version.compareTo(ver) < 0 && upgradeCommand != null) {
                                SysVersion sysVersion = (SysVersion)new RMIProxy(session).newStub(SysVersion.class);
                                VariantHolder v = new VariantHolder();
                                VariantHolder l = new VariantHolder();

                                // checkVersion returns the upgrade details in v and the list of
                                // files in l; a false result aborts the sign-in with the server's
                                // message.
                                if (!sysVersion.checkVersion(version, ver, v, l, errorMessage)) {
                                    throw new Exception((String)errorMessage.value);
                                }

                                @SuppressWarnings("unchecked")
                                HashMap<String, Object> info = ((HashMap<String, Object>)v.value);
                                String server = (String)info.get("server");
                                String user = (String)info.get("user");
                                String pswd = (String)info.get("password");
                                String path = (String)info.get("path");
                                boolean required = ((Boolean)info.get("upgradeRequired")).booleanValue();
                                String remarks = (String)info.get("remarks");

                                // When the upgrade is optional the user is asked; answering No
                                // keeps the current session and the sign-in finishes normally.
                                if (!required) {
                                    required = JOptionPane.showConfirmDialog(SignInDialog.this,
                                        messages.getString("MSG_UPGRADE_PROMPT"),
                                        SignInDialog.this.getTitle(), 
                                        JOptionPane.YES_NO_OPTION, 
                                        JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION;
                                }
                                if (required)
                                {
                                    // Starts with every "file$" key in the control file; each key
                                    // the server still lists is taken out again, and whatever
                                    // remains is deleted below.
                                    ArrayList<String> removal = new ArrayList<String>();
                                    for (Iterator<?> i = controls.keySet().iterator(); i.hasNext();) {
                                        String key = (String)i.next();
                                        if (key.indexOf("file$") == 0) {
                                            removal.add(key);
                                        }
                                    }
                                    RecordSet set = (RecordSet)l.value;
                                    for (int i = 0; i < set.recordCount(); ++i) {
                                        Record record = set.getRecord(i);
                                        // Keys take the form "file$" + SOFT_DIR + ";" + FILE_NAME,
                                        // and values the form SVR_DIR + ";" + version.
                                        String k = "file$" + record.getField("SOFT_DIR").getString() + ";" + record.getField("FILE_NAME").getString();
                                        String current = controls.getProperty(k);
                                        // An entry is replaced when it is missing or empty, has no
                                        // ";" part, points to another server directory, or holds a
                                        // version that sorts lower. For example a stored "lib;3"
                                        // against a server record in "lib" with version "4" is
                                        // replaced.
                                        boolean replace = current == null || current.length() == 0;
                                        if (!replace) {
                                            String a[] = current.split(";");
                                            if (a.length > 1) {
                                                replace = !a[0].equals(record.getField("SVR_DIR").getString()) || a[1].compareTo(record.getField("VER_NUM").getString()) < 0;
                                            } else {
                                                replace = true;
                                            }
                                        }
                                        if (replace) {
                                            controls.put(k, record.getField("SVR_DIR").getString() + ";" + record.getField("VER_NUM"));
                                        }
                                        removal.remove(k);
                                    }
                                    for (String k : removal) {
                                        controls.remove(k);
                                    }
                                    // Tells the upgrader which version it is installing; remarks
                                    // are passed along only when the server sent some.
                                    controls.put("version.new", ver);
                                    if (remarks != null && remarks.length() > 0) {
                                        controls.put("remarks", remarks);
                                    }
                                    OutputStream os = new FileOutputStream(file);
                                    controls.store(os, null);
                                    os.close();
                                    String options = "";
                                    // The relaunched client gets the current heap limit in
                                    // megabytes, for example a 512 MiB limit gives "-Xmx512m";
                                    // Long.MAX_VALUE means no limit, so no option is passed.
                                    long maxMemory = Runtime.getRuntime().maxMemory();

                                    if (maxMemory != Long.MAX_VALUE) {
                                        options = "-Xmx" + (maxMemory / (1024 * 1024)) + "m";
                                    }
                                    // The upgrader receives key=value arguments; the "launch."
                                    // entries describe how to start this application again
                                    // afterwards.
                                    upgradeCommand.add("controlFile=" + Workbench.versionControlFileName);
                                    upgradeCommand.add("server=" + server);
                                    upgradeCommand.add("user=" + user);
                                    upgradeCommand.add("password=" + pswd);
                                    upgradeCommand.add("path=" + path);
                                    upgradeCommand.add("launch.mainClass=" + Workbench.class.getCanonicalName());
                                    upgradeCommand.add("launch.classPath=" + System.getProperty("java.class.path"));
                                    upgradeCommand.add("launch.autoStartDelay=" + controls.getProperty("upgrader.autoStartDelay"));
                                    upgradeCommand.add("launch.options=" + options);

                                    ArrayList<String> args = new ArrayList<String>();

                                    // The original arguments are copied except the sign-in ones,
                                    // which are matched without case and replaced below by the
                                    // current form values; arguments without "=" are always kept.
                                    if (Workbench.args != null) {
                                        for (String arg : Workbench.args) {
                                            int ix = arg.indexOf('=');
                                            if (ix >= 0) {
                                                String option = arg.substring(0, ix);

                                                if (option.equalsIgnoreCase("connection") ||
                                                        option.equalsIgnoreCase(
                                                        "domainId") || option.equalsIgnoreCase(
                                                        "userNumber") || option.equalsIgnoreCase(
                                                        "userPasswordX") || option.equalsIgnoreCase(
                                                        "autoSignIn")) {
                                                    continue;
                                                }
                                            }
                                            args.add(arg);
                                        }
                                    }
                                    if (connectionComboBox.getSelectedItem() != null) {
                                        args.add("connection=" + ((CodeValue)connectionComboBox.getSelectedItem()).code);
                                    }
                                    if (domainComboBox.getSelectedItem() != null) {
                                        args.add("domainId=" + domainComboBox.getSelectedItem());
                                    }
                                    String name = userNumberField.getText();
                                    args.add("userNumber=" + name);
                                    // The encryption key is the user number padded with '0'
                                    // characters, cut to its first 8 bytes: "AB" gives "AB000000".
                                    // windowOpened derives the same key to decrypt userPasswordX.
                                    byte[] keyBytes = (name + StringUtilities.stringOfChar('0', 8)).getBytes();
                                    String passwordX = Encrypter.encrypt(new String(keyBytes, 0, 8), new String(passwordField.getPassword()));
                                    args.add("userPasswordX=" + passwordX);
                                    // Makes the relaunched dialog sign in straight away with the
                                    // values passed above.
                                    args.add("autoSignIn=T");
                                    upgradeCommand.add("launch.arguments.size=" + args.size());
                                    for (int i = 0; i < args.size(); ++i) {
                                        upgradeCommand.add("launch.arguments." + i + "=" + args.get(i));
                                    }
                                    // After the upgrader starts, this process drops its session so
                                    // execute returns null, and closes the dialog.
                                    new ProcessBuilder(upgradeCommand).start();
                                    session.close(true);
                                    session = null;
                                    SignInDialog.this.dispose();
                                }

                            }
                        } else {
                            // A refused sign-in becomes an exception with the server's message,
                            // which sends control to failed.
                            throw new Exception((String)errorMessage.value);
                        }
                    } else if (mode == 2) {
                        // Mode 2 uses the connection only to request the wildcard code and always
                        // closes it afterwards, so execute never returns this session.
                        VariantHolder errorMessage = new VariantHolder();
                        SysUser user = (SysUser)new RMIProxy(session).newStub(SysUser.class);
                        HashMap<String, Object> parameters = new HashMap<String, Object>();

                        parameters.put("domain", domainName);
                        parameters.put("user", userName);
                        parameters.put("password", passwordText);
                        if (!user.requestWildCard(parameters, errorMessage)) {
                            throw new Exception((String)errorMessage.value);
                        }
                        session.close(true);
                        session = null;
                    }
                }
                return null;
            }

            protected void finished() {
                // Runs after work returns without error.
                super.finished();
                if (mode == 1) {
                    worker = null;
                    // A domain typed in rather than picked from the list is added to the domain
                    // file; an existing selection needs no save.
                    if (SignInDialog.this.domainComboBox.getSelectedIndex() < 0) {
                        SignInDialog.this.saveDomains();
                    }
                    SignInDialog.this.savePreferences();
                    // Disposing ends the modal wait in execute, which then returns the session.
                    SignInDialog.this.dispose();
                } else {
                    // In mode 2 the dialog stays open: the user enters the received code and signs
                    // in with Authorization checked.
                    JOptionPane.showMessageDialog(SignInDialog.this, 
                            SignInDialog.messages.getString("MSG_SIGN_IN_WILD_CARD_HAS_BEEN_SENT"), 
                            SignInDialog.this.getTitle(), 
                            JOptionPane.INFORMATION_MESSAGE);
                    authCodeField.requestFocusInWindow();
                }
            }

            protected void failed(Throwable throwable) {
                // Runs when work throws, such as every connection failing or the sign-in being
                // refused.
                super.failed(throwable);
                worker = null;
                userNumberField.selectAll();
                userNumberField.requestFocusInWindow();
                // A connection can already be open when the sign-in itself is refused; closing it
                // here keeps execute from returning a session that is not signed in.
                if (session != null) {
                    session.close(true);
                    session = null;
                }
            }

            @Override
            protected void interrupted() {
                // Reached when windowClosing interrupts the worker; it cleans up the same way as
                // failed.
                super.interrupted();
                worker = null;
                userNumberField.selectAll();
                userNumberField.requestFocusInWindow();
                if (session != null) {
                    session.close(true);
                    session = null;
                }
            }
        };
        // The password char array is turned into a String here so the worker holds its own copy of
        // the credentials.
        worker.initialize(new Object[]{domainId, new String(userNumberField.getText()), new String(passwordField.getPassword())});
        worker.start();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        setTitle(DataModel.getDefault().getCaption("SIGN_IN"));
        // Modality is what makes execute block until the dialog is closed.
        setModal(true);
        // Loading happens when the window opens rather than in the constructor, so that launch
        // properties passed to execute are already stored.
        addWindowListener(new ThisWindowListener());
        iconLabel = new JLabel();
        getContentPane().add(iconLabel, BorderLayout.WEST);
        iconLabel.setIcon(new ImageIcon(SignInDialog.class.getClassLoader().getResource(
                "com/jalratro/workbench/desktop/resources/images/signIn.png")));
        southPanel = new JPanel();
        getContentPane().add(southPanel, BorderLayout.SOUTH);
        signInButton = new JButton();
        signInButton.addActionListener(new SignInButtonActionListener());
        cancelButton = new JButton();
        cancelButton.addActionListener(new CancelButtonActionListener());
        separator = new JSeparator();
        buttonsPanel = new JPanel();
        southLayout = new BorderLayout();
        buttonsLayout = new FlowLayout();
        southPanel.setLayout(southLayout);
        signInButton.setText(DataModel.getDefault().getCaption("SIGN_IN"));
        cancelButton.setText(DataModel.getDefault().getCaption("CANCEL"));
        buttonsPanel.setLayout(buttonsLayout);
        buttonsLayout.setAlignment(FlowLayout.RIGHT);
        southPanel.add(separator, BorderLayout.NORTH);
        southPanel.add(buttonsPanel, BorderLayout.EAST);
        buttonsPanel.add(signInButton, null);
        buttonsPanel.add(cancelButton, null);
        optionsPanel = new JPanel();
        ((FlowLayout)optionsPanel.getLayout()).setAlignment(FlowLayout.LEFT);
        southPanel.add(optionsPanel, BorderLayout.CENTER);
        advancedModeCheckBox = new JCheckBox();
        optionsPanel.add(advancedModeCheckBox);
        // Selected before the listener is attached, so no item event fires during construction;
        // windowOpened changes it later only if the default differs.
        advancedModeCheckBox.setSelected(true);
        advancedModeCheckBox.addItemListener(new AdvancedCheckItemListener());
        advancedModeCheckBox.setText(DataModel.getDefault().getCaption("ADVANCED_MODE"));
        authorizationCheckBox = new JCheckBox(DataModel.getDefault().getCaption("AUTHORIZATION"));
        authorizationCheckBox.addItemListener(new AuthorizationCheckItemListener());
        optionsPanel.add(authorizationCheckBox);
        progressPanel = new JPanel();
        progressPanel.setLayout(new BorderLayout());
        southPanel.add(progressPanel, BorderLayout.WEST);
        formPanel = new JPanel();
        getContentPane().add(formPanel);
        formLayout = new GridBagLayout();
        // Row 0 is a 30 pixel spacer and row 7 holds bottomPanel with full weight, so extra height
        // goes to the bottom instead of spreading the fields apart.
        formLayout.columnWidths = new int[]{0, 0, 5};
        formLayout.rowHeights = new int[]{30, 0, 0, 0, 0, 0, 0, 10};
        formPanel.setLayout(formLayout);
        spacerPanel = new JPanel();
        formPanel.add(spacerPanel, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
        connectionLabel = new JLabel();
        domainLabel = new JLabel();
        domainLabel.setText(DataModel.getDefault().getLabel("SYS_DOMAIN.DOMAIN_ID"));
        domainPanel = new JPanel();
        domainPanel.setLayout(new BorderLayout());
        domainComboBox = new JComboBox();
        domainComboBox.setEditable(true);
        ((JTextComponent)domainComboBox.getEditor().getEditorComponent()).setDocument(new DBPlainDocument(CharacterCase.upperCase,
                100));
        domainLabel.setLabelFor(domainComboBox);
        domainPanel.add(domainComboBox);
        deleteDomainButton = new JButton();
        deleteDomainButton.addActionListener(new DomainDeleteButtonActionListener());
        deleteDomainButton.setMargin(new Insets(0, 0, 0, 0));
        deleteDomainButton.setIcon(new ImageIcon(SignInDialog.class.getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/delete.png")));
        domainPanel.add(deleteDomainButton, BorderLayout.EAST);
        userNumberLabel = new JLabel();
        passwordLabel = new JLabel();
        userNumberPanel = new JPanel();
        userNumberPanel.setLayout(new BorderLayout());
        userNumberField = new JTextField();
        userNumberField.addKeyListener(new UserNumFieldKeyListener());
        userNumberField.setColumns(10);
        // Same kind of document as the domain editor, created with an argument of -1.
        userNumberField.setDocument(new DBPlainDocument(CharacterCase.upperCase,
                -1));
        userNumberPanel.add(userNumberField, BorderLayout.CENTER);
        saveCheckBox = new JCheckBox();
        saveCheckBox.setText(DataModel.getDefault().getCaption("SAVE"));
        userNumberPanel.add(saveCheckBox, BorderLayout.EAST);
        passwordField = new JPasswordField();
        passwordField.addFocusListener(new UserPswdFieldFocusListener());
        passwordField.addKeyListener(new UserPswdFieldKeyListener());
        connectionPanel = new JPanel();
        connectionComboBox = new JComboBox();
        connectionComboBox.addKeyListener(new ConnectionComboKeyListener());
        connectionLayout = new BorderLayout();
        connectionConfigButton = new JButton();
        connectionConfigButton.setIcon(new ImageIcon(SignInDialog.class.getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/config.png")));
        connectionConfigButton.setMargin(new Insets(0, 0, 0, 0));
        connectionConfigButton.addActionListener(new ConnectionButtonActionListener());
        bottomPanel = new JPanel();
        connectionLabel.setLabelFor(connectionComboBox);
        connectionLabel.setText(DataModel.getDefault().getLabel("CONNECTION.CON_NAME"));
        userNumberLabel.setLabelFor(userNumberField);
        userNumberLabel.setText(DataModel.getDefault().getLabel("USER.USER_NUM"));
        passwordLabel.setLabelFor(passwordField);
        passwordLabel.setText(DataModel.getDefault().getLabel("SYS_USER.USER_PSWD"));
        connectionPanel.setLayout(connectionLayout);
        connectionPanel.add(connectionComboBox, BorderLayout.CENTER);
        connectionPanel.add(connectionConfigButton, BorderLayout.EAST);
        formPanel.add(connectionLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
        formPanel.add(connectionPanel, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        formPanel.add(domainLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
        formPanel.add(domainPanel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        formPanel.add(userNumberLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
        formPanel.add(userNumberPanel, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        formPanel.add(passwordLabel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
        formPanel.add(passwordField, new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        authCodeLabel = new JLabel();
        // The authorization code row starts hidden; AuthorizationCheckItemListener shows it.
        authCodeLabel.setVisible(false);
        authCodeLabel.setText(DataModel.getDefault().getLabel("AUTH_CODE"));
        formPanel.add(authCodeLabel, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
        authCodePanel = new JPanel();
        authCodePanel.setVisible(false);
        formPanel.add(authCodePanel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        authCodePanel.setLayout(new BorderLayout(0, 0));
        authCodeField = new JTextField();
        authCodePanel.add(authCodeField);
        authCodeRequestButton = new JButton();
        authCodeRequestButton.addActionListener(new AuthCodeRequestButtonActionListener());
        authCodeRequestButton.setMargin(new Insets(0, 0, 0, 0));
        authCodeRequestButton.setIcon(new ImageIcon(SignInDialog.class.getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/apply.png")));
        authCodePanel.add(authCodeRequestButton, BorderLayout.EAST);
        languageLabel = new JLabel();
        languageLabel.setText(DataModel.getDefault().getLabel("LANGUAGE"));
        formPanel.add(languageLabel, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
        // Its items are filled in by the constructor after initComponents returns.
        languageComboBox = new JComboBox();
        languageComboBox.addItemListener(new LanguageComboItemListener());
        formPanel.add(languageComboBox, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        // Spans both columns and takes all spare space.
        formPanel.add(bottomPanel, new GridBagConstraints(0, 7, 2, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));
    }

    private class ThisWindowListener extends WindowAdapter {

        /**
         * Order matters here: configuration, connections and domains first, then the saved user
         * number, then launch-property overrides on top, then visibility switches, and finally
         * focus and the optional automatic sign-in.
         */
        public void windowOpened(WindowEvent e) {
            Properties configuration = new Properties();
            InputStream is = ResourceLocater.loadStream(Workbench.configFileName);

            try {
                if (is != null) {
                    configuration.load(is);
                    is.close();
                }
            } catch (IOException ex) {
            }
            // A missing setting counts as "T", so advanced mode is on by default.
            defaultAdvancedSignIn = BoolStr.getBoolean(
                    configuration.getProperty("default_advanced_sign_in", "T"));
            loadConnections();
            loadDomains();
            userNumberSaved = BoolStr.getBoolean(
                    configuration.getProperty("user_number_saved"));
            saveCheckBox.setSelected(userNumberSaved);
            defaultUserNumber = configuration.getProperty("default_user_number");
            if (userNumberSaved && defaultUserNumber != null) {
                userNumberField.setText(defaultUserNumber);
            }
            boolean fixedSignInMode = false;

            if (SignInDialog.this.launchProperties != null) {
                // "connection" is read first and "connectionName" only as a fallback; a name that
                // matches no loaded code leaves the default selection.
                String connectionName = launchProperties.getProperty("connection");
                if (connectionName == null) {
                    connectionName = launchProperties.getProperty("connectionName");
                }

                if (connectionName != null) {
                    for (int i = 0; i < connectionComboBox.getItemCount(); i++) {
                        CodeValue entry = (CodeValue)connectionComboBox.getItemAt(i);
                        if (entry.code.equals(connectionName)) {
                            connectionComboBox.setSelectedIndex(i);
                            break;
                        }
                    }
                }
                boolean fixedConnection = BoolStr.getBoolean(
                        launchProperties.getProperty("fixedConnection"));
                boolean disableConnectionSetup = BoolStr.getBoolean(
                        launchProperties.getProperty("disableConnectionSetup"));
                // fixedConnection locks both the list and the setup button; disableConnectionSetup
                // locks only the button.
                if (fixedConnection) {
                    connectionComboBox.setEnabled(false);
                }
                if (fixedConnection || disableConnectionSetup) {
                    connectionConfigButton.setEnabled(false);
                }
                String domainId = launchProperties.getProperty("domainId");
                if (domainId != null) {
                    domainComboBox.setSelectedItem(domainId);
                }
                // A fixed domain forces advanced mode so the domain row stays visible but cannot
                // be edited or deleted.
                if (BoolStr.getBoolean(launchProperties.getProperty("fixedDomainId"))) {
                    defaultAdvancedSignIn = true;
                    domainComboBox.setEnabled(false);
                    deleteDomainButton.setEnabled(false);
                }
                String userNumber = launchProperties.getProperty("userNumber");
                if (userNumber != null) {
                    userNumberField.setText(userNumber);
                }
                String userPassword = launchProperties.getProperty(
                        "userPassword");
                String userPasswordX = launchProperties.getProperty("userPasswordX");
                // Needs both the user number and userPasswordX; when they are present the
                // decrypted password replaces a plain "userPassword".
                if (userNumber != null && userPasswordX != null) {
                    byte[] bytes = (userNumber + StringUtilities.stringOfChar('0', 8)).getBytes();
                    userPassword = Encrypter.decrypt(new String(bytes, 0, 8), userPasswordX);
                }
                if (userPassword != null) {
                    passwordField.setText(userPassword);
                }
                String advancedSignIn = launchProperties.getProperty(
                        "advancedSignIn");
                // An explicit advancedSignIn launch value overrides both the configuration and the
                // forcing done by fixedDomainId.
                if (advancedSignIn != null && advancedSignIn.length() > 0) {
                    defaultAdvancedSignIn = BoolStr.getBoolean(advancedSignIn);
                }
                fixedSignInMode = BoolStr.getBoolean(launchProperties.getProperty("fixedSignInMode", "F"));
            }
            // Changing the selection fires AdvancedCheckItemListener, which relabels the user
            // field and shows or hides the domain row.
            if (defaultAdvancedSignIn != advancedModeCheckBox.isSelected()) {
                advancedModeCheckBox.setSelected(defaultAdvancedSignIn);
            }
            if (fixedSignInMode) {
                advancedModeCheckBox.setVisible(false);
            }
            boolean autoSignIn;

            if (SignInDialog.this.launchProperties != null) {
                autoSignIn = BoolStr.getBoolean(launchProperties.getProperty("autoSignIn"));
            } else {
                autoSignIn = false;
            }
            // The properties file is loaded into the same object, so its keys are added to, and
            // can replace, those read from the configuration file.
            InputStream propertiesFileStream = ResourceLocater.loadStream(Workbench.propertiesFileName);
            try {
                if (propertiesFileStream != null) {
                    configuration.load(propertiesFileStream);
                    propertiesFileStream.close();
                }
            } catch (IOException ex) {
            }
            // Both the wildcard request and the language choice stay hidden unless the properties
            // file turns them on.
            if (!BoolStr.getBoolean(configuration.getProperty("sign_in_wild_card_enabled"))) {
                authorizationCheckBox.setVisible(false);
            }
            if (!BoolStr.getBoolean(configuration.getProperty("locale_selectable"))) {
                languageLabel.setVisible(false);
                languageComboBox.setVisible(false);
            }
            // Deferred so focus is requested after the window is actually shown. Focus goes to the
            // first empty field, and the automatic sign-in runs afterwards through the normal
            // button path, validation included.
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    if (connectionComboBox.getSelectedIndex() < 0) {
                        connectionComboBox.requestFocusInWindow();
                    } else if (advancedModeCheckBox.isSelected() && domainComboBox.getSelectedItem() == null) {
                        domainComboBox.requestFocusInWindow();
                    } else if (userNumberField.getText().length() == 0) {
                        userNumberField.requestFocusInWindow();
                    } else {
                        passwordField.requestFocusInWindow();
                    }
                    if (autoSignIn) {
                        signInButton.doClick();
                    }
                }
            });
        }

        public void windowClosing(WindowEvent e) {
            // Interrupting leads to interrupted, which closes any half-open session. A JDialog
            // hides on close by default, which also ends the modal wait in execute.
            if (worker != null) {
                worker.interrupt();
            }
        }
    }

    private class SignInButtonActionListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            startSignIn(1);
        }
    }

    private class CancelButtonActionListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            // Disposing ends the modal wait; with no completed sign-in the session is still null.
            dispose();
        }
    }

    private class DomainDeleteButtonActionListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            // Removes the selected domain and selects the one before it: removing index 2 of 4
            // selects index 1, and removing index 0 selects the new first entry. Typed text not in
            // the list selects the first entry instead.
            if (domainComboBox.getSelectedIndex() >= 0) {
                int index = domainComboBox.getSelectedIndex();
                domainComboBox.removeItemAt(index);
                if (domainComboBox.getItemCount() > 0) {
                    domainComboBox.setSelectedIndex(Math.max(0, index - 1));
                } else {
                    domainComboBox.setSelectedItem(null);
                }
            } else if (domainComboBox.getItemCount() > 0) {
                domainComboBox.setSelectedIndex(0);
            } else {
                domainComboBox.setSelectedItem(null);
            }
            // The domain file is rewritten at once, so the removal persists even if the dialog is
            // cancelled.
            saveDomains();
        }
    }

    private class UserNumFieldKeyListener extends KeyAdapter {

        public void keyPressed(KeyEvent e) {
            // Enter moves on to the password only when a user number has been typed.
            if (e.getKeyCode() == KeyEvent.VK_ENTER &&
                    userNumberField.getText().length() > 0) {
                passwordField.requestFocusInWindow();
            }
        }
    }

    private class AuthorizationCheckItemListener implements ItemListener {

        public void itemStateChanged(ItemEvent e) {
            authCodeLabel.setVisible(authorizationCheckBox.isSelected());
            authCodePanel.setVisible(authorizationCheckBox.isSelected());
        }
    }

    private class AdvancedCheckItemListener implements ItemListener {

        public void itemStateChanged(ItemEvent e) {
            // Advanced mode labels the field as a user number and shows the domain row; otherwise
            // it is labelled as a user code and the domain row is hidden.
            if (e.getStateChange() == ItemEvent.SELECTED) {
                userNumberLabel.setText(DataModel.getDefault().getLabel(
                        "USER.USER_NUM"));
                domainLabel.setVisible(true);
                domainPanel.setVisible(true);
            } else {
                userNumberLabel.setText(DataModel.getDefault().getLabel(
                        "USER.USER_CODE"));
                domainLabel.setVisible(false);
                domainPanel.setVisible(false);
            }
        }
    }

    private class UserPswdFieldFocusListener extends FocusAdapter {

        public void focusGained(FocusEvent e) {
            // The tip is checked on focus and hidden on focus loss, so it only ever appears next
            // to the password field.
            showCapsLockTip(e.getComponent(), false);
        }

        public void focusLost(FocusEvent e) {
            showCapsLockTip(null, true);
        }
    }

    private class UserPswdFieldKeyListener extends KeyAdapter {

        public void keyPressed(KeyEvent e) {
            // Pressing Caps Lock re-checks the state so the tip follows the key while typing.
            if (e.getKeyCode() == KeyEvent.VK_CAPS_LOCK) {
                showCapsLockTip(e.getComponent(), false);
            }
            // Enter in the password field submits the form as if Sign In had been clicked.
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                signInButton.doClick();
            }
        }
    }

    private class LanguageComboItemListener implements ItemListener {

        public void itemStateChanged(ItemEvent arg0) {
            // The listener is notified for both deselection and selection
            if (arg0.getStateChange() == ItemEvent.SELECTED) {
                // Changes the JVM-wide default locale at once; savePreferences later stores that
                // default.
                Locale.setDefault((Locale)((CodeValue)languageComboBox.getSelectedItem()).code);
            }
        }
    }

    private class ConnectionComboKeyListener extends KeyAdapter {

        public void keyPressed(KeyEvent e) {
            // Enter in the connection list moves focus to the domain list.
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                domainComboBox.requestFocusInWindow();
            }
        }
    }

    private class AuthCodeRequestButtonActionListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            // Mode 2 runs the same checks and connection search, but asks the server to send a
            // wildcard code instead of signing in.
            startSignIn(2);
        }
    }

    private class ConnectionButtonActionListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            // Does nothing unless the connection editor reports a change.
            if (!ConnectionDialog.edit(SignInDialog.this)) {
                return;
            }
            // The current code is noted before reloading, since loadConnections resets the
            // selection to the configured default.
            String previousCode = null;

            if (connectionComboBox.getSelectedItem() != null) {
                previousCode = (String)((CodeValue)connectionComboBox.getSelectedItem()).code;
            }
            loadConnections();
            // Restores the previous choice if it still exists; otherwise the selection made by
            // loadConnections stays.
            if (previousCode != null) {
                for (int i = 0; i < connectionComboBox.getItemCount(); i++) {
                    if (((CodeValue)connectionComboBox.getItemAt(i)).code.equals(previousCode)) {
                        connectionComboBox.setSelectedIndex(i);
                        return;
                    }
                }
            }
        }
    }
}
