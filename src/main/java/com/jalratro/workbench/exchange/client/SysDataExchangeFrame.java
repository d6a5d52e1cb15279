/*
 * Lets a privileged user pick a remote connection, a domain, a user number and a password, then
 * runs a data exchange between that remote server and the current session on a background worker,
 * writing each step into a log area. When the frame opens it checks privileges, fills the
 * connection list from the .con files and the domain list from Workbench.dom, and prefills the
 * fields from the consumer environment. The exchange action first validates the input. It then
 * reads host and port from the chosen .con file, or starts an embedded service instead. A
 * VisibleWireWorker connects, optionally builds a subsystem, signs in, calls
 * SysDataExchangeHelper.exchange and signs out. buildSubSystem must be called before an exchange
 * to turn on the subsystem-building branch, and the session field is shared with the worker's
 * finally block so the remote session is closed on each exit after connecting.
 */
package com.jalratro.workbench.exchange.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dx.dataset.CharacterCase;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.ClientSession;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.intf.Registry;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.LaunchPath;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.client.ClientInformation;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.maintenance.intf.SysCreator;
import com.jalratro.workbench.maintenance.intf.SysSubSystem;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.security.intf.SysDomain;
import com.jalratro.workbench.security.intf.SysUser;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.Global;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.text.JTextComponent;

public class SysDataExchangeFrame
    extends FunctionFrame {
  private JTextField subsystemNameField;
  private JLabel subsystemNameLabel;
  private JTextField subsystemIdField;
  private JPanel subsystemPanel;
  private JLabel subsystemIdLabel;
  private JButton exchangeButton;
  private JButton closeButton;
  private JToolBar toolBar;
  private JPanel statusPanel;
  private JPanel logPanel;
  private JLabel domainIdLabel;
  private JLabel connectionNameLabel;
  private JComboBox connectionComboBox;
  private JComboBox domainIdComboBox;
  private JLabel userNumberLabel;
  private JTextField userNumberField;
  private JLabel userPasswordLabel;
  private JPasswordField userPasswordField;
  private JScrollPane logScrollPane;
  private JTextArea logArea;
  private JPanel mainPanel;
  private JPanel connectionPanel;

  /**
   * Source of the domain list, read by loadDomains through ResourceLocater; only its property
   * names are used.
   */
  private static String domainConfigFile = "Workbench.dom";

  /**
   * Remote session opened by the exchange worker, kept here so the worker's finally block can
   * close it; it is reset to null once closed.
   */
  private ClientSession session = null;

  /**
   * Set by checkPrivileges when the frame opens; false makes the opened listener close the frame
   * before anything is loaded.
   */
  private boolean privileged = false;
  /**
   * Holds whichever worker was started last: the subsystem lookup started on open, then each
   * exchange run replaces it. Both close handlers interrupt whatever it refers to.
   */
  private VisibleWireWorker worker;

  /**
   * Turned on only by buildSubSystem; when true, the exchange worker validates the user and builds
   * subSystemId on the remote side before exchanging.
   */
  private boolean initializeSystem = false;
  private String subSystemId;

  /**
   * Messages come from the Res bundle in this class's package, e.g.
   * com.jalratro.workbench.exchange.client.Res.
   */
  private static ResourceBundle resourceBundle = ResourceBundle.getBundle(SysDataExchangeFrame
      .class.getPackage().getName() + ".Res");

  private CloseAction closeAction = new CloseAction();

  private ExchangeAction exchangeAction = new ExchangeAction();

  /**
   * Checks the three required inputs in order (connection, domain, user number) and stops at the
   * first missing one with an error dialog, focusing that field; an empty password is accepted. It
   * then resolves the endpoint and starts the worker, returning at once while the worker runs.
   */
  private void exchange() {
    if (this.connectionComboBox.getSelectedIndex() < 0) {
      JOptionPane.showMessageDialog(
          this,
          java.text.MessageFormat.format(
              DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
              new Object[] {
              DataModel.getDefault().getCaption("CONNECTION.CON_NAME")
          }), this.getTitle(), JOptionPane.ERROR_MESSAGE);
      this.connectionComboBox.requestFocus();
      return;
    }

    // The combo holds CodeValue items built by loadConnections, whose code is the file name
    // without .con rather than the alias shown, so it names the file read below.
    final String connectionName = (String) ( (CodeValue)
                                            this.connectionComboBox.
                                            getSelectedItem()).code;

    // The domain combo is editable, so this may be typed text not in the list; it is trimmed only
    // after the null and blank check.
    String domainId = (String) this.domainIdComboBox.getSelectedItem();
    if (domainId == null || domainId.trim().length() == 0) {
      JOptionPane.showMessageDialog(
          this,
          java.text.MessageFormat.format(
              DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
              new Object[] {
              DataModel.getDefault().getCaption("SYS_DOMAIN.DOMAIN_ID")
          }), this.getTitle(), JOptionPane.ERROR_MESSAGE);
      this.domainIdComboBox.requestFocus();
      return;
    }

    domainId = domainId.trim();

    // Writes the trimmed number back into the field, so the worker later receives it without
    // surrounding spaces.
    this.userNumberField.setText(this.userNumberField.getText().trim());
    if (this.userNumberField.getText().length() == 0) {
      JOptionPane.showMessageDialog(
          this,
          java.text.MessageFormat.format(
              DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
              new Object[] {
              DataModel.getDefault().getCaption("USER.USER_NUM")
          }), this.getTitle(), JOptionPane.ERROR_MESSAGE);
      this.userNumberField.requestFocus();
      return;
    }

    String host = null;
    int port = 0;
    String service = null;

    // A missing file leaves the properties empty; a read error or a non-numeric port ends in the
    // empty catch. In either case host or port stays unset, and the check below reports an invalid
    // configuration.
    try {
      Properties configProperties = new Properties();
      InputStream in = ResourceLocater.loadStream(connectionName + ".con");
      if (in != null) {
        configProperties.load(in);
        in.close();
      }
      host = configProperties.getProperty("host");
      String stringValue = configProperties.getProperty("port");
      // A non-empty port wins; service is read only when port is absent or empty, so a file that
      // has both uses the port.
      if (stringValue != null && stringValue.length() != 0) {
        port = Integer.valueOf(stringValue);
      }
      else {
        service = configProperties.getProperty("service");
      }
    }
    catch (Exception ex) {
    }

    // && binds tighter than ||, so the config is rejected when host is blank, or when there is
    // neither a positive port nor a service. port=8080 passes; no port with service=x passes with
    // port 0; port=0 fails because service was never read.
    if (host == null || host.length() == 0 || port <= 0 && service == null) {
      JOptionPane.showMessageDialog(
          this, resourceBundle.getString("MSG_INVALID_CONNECTION_CONFIG"),
          this.getTitle(), JOptionPane.ERROR_MESSAGE);
      return;
    }

    // Launches the embedded service, and the port it returns replaces the 0 left by the config; a
    // launch failure is shown and no worker starts.
    if (service != null) {
      try {
        port = Workbench.launchEmbeddedService(service);
      }
      catch (Exception ex) {
        JOptionPane.showMessageDialog(this, ex.getMessage(),
                                      this.getTitle(),
                                      JOptionPane.ERROR_MESSAGE);
        return;
      }
    }

    // Clears the previous run's log before stepReached starts appending.
    this.logArea.setText("");

    // The anonymous subclass overrides initialize, work and stepReached; work reads only the six
    // copies captured by initialize, not the live input fields.
    worker = new VisibleWireWorker(
        this.getTitle(),
        3,
        this.statusPanel, new Component[] {this.statusPanel, this.toolBar}) {
      private String connectionName;
      private String host;
      private int port;
      private String domain;
      private String user;
      private String password;

      @Override
      public void initialize(Object[] parameter) {
        // Indexes must match the array passed to initialize below: name, host, port, domain, user,
        // password; the port arrives boxed and is unboxed here.
        connectionName = (String) parameter[0];
        host = (String) parameter[1];
        port = (Integer) parameter[2];
        domain = (String) parameter[3];
        user = (String) parameter[4];
        password = (String) parameter[5];
      }

      // Connects, optionally builds the subsystem, signs in, exchanges and signs out. Any failed
      // step throws an Exception carrying the server message from msgHolder, and the finally block
      // closes the remote session on each path after the connect.
      protected Object work() throws Throwable {
        try {
          stepInto(java.text.MessageFormat.format(resourceBundle.getString(
              "MSG_DATA_EXCHANGE_CONNECTING_TO_CONNECTION"),
                                                  new Object[] {connectionName}));

          // One message holder is shared by every remote call below; a failing call leaves its
          // text there, and the following throw uses it.
          VariantHolder msgHolder = new VariantHolder();

          Properties properties = new Properties();
          properties.setProperty("host", host);
          properties.setProperty("port", Integer.toString(port));
          properties.setProperty("application",
                                 Workbench.class.getSimpleName());
          properties.setProperty("family", "workbench");

          // Opens the remote session with the resolved host and port; it is stored in the outer
          // field at once, so the finally block can close it even if a later step throws.
          ClientSession s = Consumer.getDefaultConsumer().
              connect("remote", properties);
          SysDataExchangeFrame.this.session = s;

          BigDecimal unitId;
          BigDecimal userId;
          VariantHolder domainVh;
          RecordSet domainRs;
          SysUser userStub;
          VariantHolder userVh;
          RecordSet userRs;
          // Runs only after buildSubSystem was called. The domain, user and subsystem stubs use
          // the default consumer's session, while SysCreator runs on the new remote session s.
          if (initializeSystem) {
            stepInto(resourceBundle.getString("MSG_DATA_EXCHANGE_VALIDATING"));

            SysDomain domainStub = (SysDomain) new RMIProxy(Consumer.getDefaultConsumer().
                getSession()).
                newStub(SysDomain.class);

            domainVh = new VariantHolder();
            domainRs = new TransientRecordSet();
            domainVh.value = domainRs;
            // A false return from any stub call aborts the worker, using the server's message as
            // the exception text.
            if (!domainStub.get(domain, domainVh, msgHolder)) {
              throw new Exception((String) msgHolder.value);
            }
            // UNIT_ID from the first domain record keys the user lookup as {user, unitId} and then
            // the password check as {userId, unitId}.
            unitId = ((RecordSet) domainVh.value).getRecord(0).getField("UNIT_ID").getNumber();

            userStub = (SysUser) new RMIProxy(Consumer.getDefaultConsumer().
                                          getSession()).newStub(SysUser.class);

            userVh = new VariantHolder();
            userRs = new TransientRecordSet();
            userVh.value = userRs;
            if (!userStub.get(new Object[] {user, unitId}, userVh, msgHolder)) {
              throw new Exception((String) msgHolder.value);
            }
            userId = ((RecordSet) userVh.value).getRecord(0).getField("USER_ID").getNumber();

            if (!userStub.
                validatePassword(new Object[] {userId, unitId}, password,
                                 msgHolder)) {
              throw new Exception((String) msgHolder.value);
            }

            stepInto(java.text.MessageFormat.format(resourceBundle.getString(
                "MSG_DATA_EXCHANGE_INITIALIZATING_SYSTEM"),
                                                    new Object[] {connectionName}));

            // The same map is passed to generate and, after clear, refilled as the build
            // parameters.
            Map map = new HashMap();

            SysSubSystem subSystemStub = (SysSubSystem) new RMIProxy(
                Consumer.getDefaultConsumer().getSession()).newStub(
                SysSubSystem.class);

            if (!subSystemStub.generate(subSystemId, map, msgHolder)) {
              throw new Exception((String) msgHolder.value);
            }

            // Pauses the worker thread for one second between generating the subsystem and reading
            // it back.
            Thread.sleep(1000);

            VariantHolder subsystemVh = new VariantHolder();
            // The get fills an array of two record sets; only slot 0 is prepared here, and only
            // slot 0 is read, for DB_CRTD_TIME.
            RecordSet[] subsystemRss = new RecordSet[2];
            RecordSet subsystemRs = new TransientRecordSet();
            subsystemRss[0] = subsystemRs;
            subsystemVh.value = subsystemRss;
            if (!subSystemStub.get(subSystemId, subsystemVh, msgHolder)) {
              throw new Exception((String) msgHolder.value);
            }

            // The creation time of the subsystem's first record becomes databaseCreatedTime in the
            // build map.
            Date dbCrtdTime = ((RecordSet[]) subsystemVh.value)[0].getRecord(0).getField(
                "DB_CRTD_TIME").getTimestamp();

            // Drops anything generate may have put in the map, so build sees only the keys set
            // below.
            map.clear();
            map.put("systemId", subSystemId);
            map.put("databaseVersion", com.jalratro.workbench.config.client.
                    SysParameterHelper.getValue("DATABASE_VERSION"));
            map.put("databaseCreatedTime", dbCrtdTime);
            map.put("unitId", unitId);
            map.put("unitCode", domain);
            map.put("userId", userId);
            map.put("userCode", user);
            map.put("userPassword", password);
            map.put("menuId",
                    com.jalratro.workbench.config.client.SysParameterHelper.
                    getValue("DEFAULT_SA_MENU_ID"));
            map.put("machineId",
                    Consumer.getDefaultConsumer().getEnv("MACHINE_ID"));
            map.put("machineString",
                    Consumer.getDefaultConsumer().getEnv("MACHINE_STRING"));

            // SysCreator runs on the remote session; a false result aborts before sign-in.
            if (!((SysCreator) new RMIProxy(s).newStub(SysCreator.class)).
                build(map, msgHolder)) {
              throw new Exception((String) msgHolder.value);
            }
          }

          // Sign-in topics. The server returns its own topic map through topicsVh; that map is
          // registered on the remote session's context and later handed back to signOut.
          final Map topics = new HashMap();
          topics.put("domain", domain);
          topics.put("user", user);
          topics.put("password", password);
          topics.put("machineId", Consumer.getDefaultConsumer().getEnv("MACHINE_ID"));
          topics.put("machineString", Consumer.getDefaultConsumer().getEnv("MACHINE_STRING"));
          topics.put("terminal", ClientInformation.getTerminal());
          VariantHolder topicsVh = new VariantHolder();

          Registry registry = (Registry) new RMIProxy(s).newStub(Registry.class);

          if (registry.signIn(topics, topicsVh, msgHolder)) {
            // Each returned topic is registered under its own name, then SESSION_NAME is added
            // with the connection name.
            for (String topic : ((HashMap<String,Object>) topicsVh.value).keySet()) {
              s.getContext().registerTopic(topic, ((HashMap<String,Object>) topicsVh.value).get(topic),
                  1);
            }
            s.getContext().registerTopic("SESSION_NAME", connectionName, 1);
            SysDataExchangeFrame.this.session = s;

            // Exchanges data between the remote session s and the default consumer session. The
            // Stepper forwards each progress text to the worker, so stepReached appends it to the
            // log.
            SysDataExchangeHelper.exchange(s,
                Consumer.getDefaultConsumer().getSession(), new SysDataExchangeHelper.Stepper() {
                public void stepInto(String text) {
                  SysDataExchangeFrame.this.worker.stepInto(text);
                }
              });

            stepInto(java.text.MessageFormat.format(resourceBundle.getString(
                "MSG_DATA_EXCHANGE_DISCONNECTING_FROM_CONNECTION"),
                                                    new Object[] {connectionName}));

            // Signs out with the topic map the server returned at sign-in, then returns null; the
            // finally block closes the session afterwards.
            registry.signOut(topicsVh, msgHolder);

            return null;
          }
          else {
            // Sign-in was refused: the session is closed here and the field cleared, so the
            // finally block does not close it a second time.
            s.close(true);
            s = null;
            SysDataExchangeFrame.this.session = null;
            throw new Exception((String) msgHolder.value);
          }
        }
        finally {
          // Covers each exit after the connect, including exceptions thrown by validation, the
          // build or the exchange.
          if (SysDataExchangeFrame.this.session != null) {
            SysDataExchangeFrame.this.session.close(true);
            SysDataExchangeFrame.this.session = null;
          }
        }
      }

      // Each step text becomes one log line ended by the platform line separator.
      protected void stepReached(Object info) {
        logArea.append(info + System.getProperty("line.separator"));
      }
    };
    // Takes a snapshot of the inputs at start, so later edits to the fields do not reach the
    // running worker; getPassword returns a char array, which is turned into a String here.
    worker.initialize(new Object[] {
                      connectionName,
                      host,
                      port,
                      domainId,
                      new String(this.userNumberField.getText()),
                      new String(this.userPasswordField.getPassword())
    });
    // The hook receives the worker's result, which is null from work, and reports completion in an
    // information dialog.
    worker.setHook(new WireWorker.Hook() {
      public void hook(Object result) {
        JOptionPane.showMessageDialog(
            SysDataExchangeFrame.this,
            SysDataExchangeFrame.resourceBundle.getString(
            "MSG_DATA_EXCHANGE_DONE"),
            SysDataExchangeFrame.this.getTitle(),
            JOptionPane.INFORMATION_MESSAGE);
      }
    });
    worker.start();
  }

  /**
   * Toolbar action that interrupts any running worker and then disposes the frame.
   */
  private class CloseAction
      extends AbstractAction {
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);

      // The icon is loaded only at run time, so a visual designer can create the action without
      // resolving the image resource.
      if (!Beans.isDesignTime()) {
        this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().
            getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/close.png")));
      }

      this.putValue(Action.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("CLOSE"));
    }

    /**
     * Interrupting first lets a running exchange or lookup stop before the frame is gone; if no
     * worker was ever started, the frame is simply disposed.
     */
    public void actionPerformed(ActionEvent event) {
      if (worker != null) {
        worker.interrupt();
      }

      SysDataExchangeFrame.this.dispose();
    }
  }

  /**
   * Toolbar action that starts an exchange run from the event thread.
   */
  private class ExchangeAction
      extends AbstractAction {
    ExchangeAction() {
      super(DataModel.getDefault().getCaption("EXCHANGE"), null);

      if (!Beans.isDesignTime()) {
        this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().
            getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/run.png")));
      }

      this.putValue(Action.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("EXCHANGE"));
    }

    public void actionPerformed(ActionEvent ae) {
      exchange();
    }
  }

  /**
   * setBounds sets an initial size, but pack then resizes the frame to its preferred layout size;
   * the subsystem panel stays hidden until buildSubSystem shows it.
   */
  public SysDataExchangeFrame() {
    this.setBounds(0, 0, 800, 400);

    try {
      this.buildLayout();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }

    this.pack();

    // User numbers are entered in upper case through this document; it can only be set after
    // buildLayout has created the field.
    this.userNumberField.setDocument(new DBPlainDocument(
        CharacterCase.upperCase, -1));

    this.subsystemPanel.setVisible(false);
  }

  /**
   * Places the toolbar at the north, the status panel at the south and a main panel in the centre.
   * The main panel's grid holds the subsystem panel in row 0, the connection panel in row 1 and
   * the log panel in row 2; only the log row has weighty 1.0, so it takes all extra height.
   */
  private void buildLayout() throws java.lang.Exception {
    this.setTitle(java.text.MessageFormat.format(
        DataModel.getDefault().getCaption("EXCHANGE_OF"),
                                                 new Object[] {
                                                 DataModel.getDefault().
                                                 getCaption("DATA")}));

    // DO_NOTHING_ON_CLOSE hands closing to ThisInternalFrameListener, which interrupts the worker
    // before disposing.
    this.setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
    this.setClosable(true);
    this.setResizable(true);
    this.setIconifiable(true);
    this.setMaximizable(true);
    this.addInternalFrameListener(new ThisInternalFrameListener());

    this.toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
    this.getContentPane().add(this.toolBar, java.awt.BorderLayout.NORTH);

    closeButton = new JButton();
    closeButton.setAction(this.closeAction);
    // Clearing the text after setAction leaves an icon-only button, with the caption kept as its
    // tooltip.
    closeButton.setText("");
    this.toolBar.add(closeButton);

    this.toolBar.addSeparator();

    exchangeButton = new JButton();
    exchangeButton.setAction(this.exchangeAction);
    exchangeButton.setText("");
    this.toolBar.add(exchangeButton);

    this.mainPanel = new JPanel();
    GridBagLayout mainPanelLayout = new GridBagLayout();
    this.mainPanel.setLayout(mainPanelLayout);
    this.getContentPane().add(this.mainPanel, java.awt.BorderLayout.CENTER);

    this.subsystemPanel = new JPanel();
    this.subsystemPanel.setBorder(new TitledBorder(null,
        DataModel.getDefault().getCaption("SYS_SUBSYS"),
        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    GridBagLayout subsystemPanelLayout = new GridBagLayout();
    // In these grids the zero entries are content rows or columns and the fives are 5-pixel gaps:
    // columns 0, 3 and 6 are spacers, so labels sit in columns 1 and 4 and fields in columns 2 and
    // 5.
    subsystemPanelLayout.rowHeights = new int[] {0, 5};
    subsystemPanelLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    this.subsystemPanel.setLayout(subsystemPanelLayout);
    this.mainPanel.add(this.subsystemPanel,
                       new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new java.awt.Insets(0, 0, 0, 0),
                                              0, 0));

    subsystemIdLabel = new JLabel();
    this.subsystemPanel.add(subsystemIdLabel,
                            new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                                   GridBagConstraints.CENTER,
                                                   GridBagConstraints.NONE,
                                                   new java.awt.Insets(0, 0, 0,
        0), 0, 0));
    subsystemIdLabel.setText(DataModel.getDefault().getLabel(
        "SYS_SUBSYS.SUBSYS_ID"));

    subsystemIdField = new JTextField();
    subsystemIdField.setEditable(false);
    subsystemPanel.add(subsystemIdField,
                       new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new java.awt.Insets(0, 0, 0, 0),
                                              0, 0));
    subsystemIdField.setColumns(10);

    subsystemNameLabel = new JLabel();
    subsystemNameLabel.setText(DataModel.getDefault().getLabel(
        "SYS_SUBSYS.SUBSYS_NAME"));
    subsystemPanel.add(subsystemNameLabel,
                       new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.NONE,
                                              new java.awt.Insets(0, 0, 0, 0),
                                              0, 0));

    subsystemNameField = new JTextField();
    subsystemNameField.setEditable(false);
    subsystemNameField.setColumns(15);
    subsystemPanel.add(subsystemNameField,
                       new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new java.awt.Insets(0, 0, 0, 0),
                                              0, 0));

    this.connectionPanel = new JPanel();
    GridBagLayout connectionPanelLayout = new GridBagLayout();
    // Rows 1 and 3 are 5-pixel gaps, so the connection and domain fields use row 0 and the user
    // number and password use row 2.
    connectionPanelLayout.rowHeights = new int[] {0, 5, 0, 5};
    connectionPanelLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    this.connectionPanel.setLayout(connectionPanelLayout);
    this.connectionPanel.setBorder(new TitledBorder(null,
        DataModel.getDefault().getCaption("CONNECTION"),
        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    this.mainPanel.add(this.connectionPanel,
                       new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new java.awt.Insets(0, 0, 0, 0),
                                              0, 0));

    connectionNameLabel = new JLabel();
    connectionNameLabel.setText(DataModel.getDefault().getLabel(
        "CONNECTION.CON_NAME"));
    this.connectionPanel.add(connectionNameLabel,
                             new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                                    GridBagConstraints.WEST,
                                                    GridBagConstraints.NONE,
                                                    new java.awt.Insets(0, 0,
        0, 0), 0, 0));

    connectionComboBox = new JComboBox();
    // A ten-character prototype fixes the combo's preferred width instead of sizing it from its
    // longest item.
    connectionComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar(
        'A', 10));
    this.connectionPanel.add(connectionComboBox,
                             new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                                                    GridBagConstraints.CENTER,
                                                    GridBagConstraints.HORIZONTAL,
                                                    new java.awt.Insets(0, 0,
        0, 0), 0, 0));

    domainIdLabel = new JLabel();
    domainIdLabel.setText(DataModel.getDefault().getLabel(
        "SYS_DOMAIN.DOMAIN_ID"));
    this.connectionPanel.add(domainIdLabel,
                             new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                                                    GridBagConstraints.WEST,
                                                    GridBagConstraints.NONE,
                                                    new java.awt.Insets(0, 0,
        0, 0), 0, 0));

    domainIdComboBox = new JComboBox();
    // Editable, so a domain not listed in Workbench.dom can be typed; the editor's document puts
    // typed text in upper case.
    domainIdComboBox.setEditable(true);
    ( (JTextComponent) domainIdComboBox.getEditor().getEditorComponent()).
        setDocument(new DBPlainDocument(CharacterCase.upperCase, 100));
    domainIdComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',
        10));
    this.connectionPanel.add(domainIdComboBox,
                             new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
                                                    GridBagConstraints.CENTER,
                                                    GridBagConstraints.HORIZONTAL,
                                                    new java.awt.Insets(0, 0,
        0, 0), 0, 0));

    userNumberLabel = new JLabel();
    userNumberLabel.setText(DataModel.getDefault().getLabel("USER.USER_NUM"));
    this.connectionPanel.add(userNumberLabel,
                             new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                                                    GridBagConstraints.WEST,
                                                    GridBagConstraints.NONE,
                                                    new java.awt.Insets(0, 0,
        0, 0), 0, 0));

    userNumberField = new JTextField();
    this.connectionPanel.add(userNumberField,
                             new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
                                                    GridBagConstraints.CENTER,
                                                    GridBagConstraints.HORIZONTAL,
                                                    new java.awt.Insets(0, 0,
        0, 0), 0, 0));

    userPasswordLabel = new JLabel();
    userPasswordLabel.setText(DataModel.getDefault().getLabel(
        "SYS_USER.USER_PSWD"));
    this.connectionPanel.add(userPasswordLabel,
                             new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
                                                    GridBagConstraints.WEST,
                                                    GridBagConstraints.NONE,
                                                    new java.awt.Insets(0, 0,
        0, 0), 0, 0));

    userPasswordField = new JPasswordField();
    this.connectionPanel.add(userPasswordField,
                             new GridBagConstraints(5, 2, 1, 1, 1.0, 0.0,
                                                    GridBagConstraints.CENTER,
                                                    GridBagConstraints.HORIZONTAL,
                                                    new java.awt.Insets(0, 0,
        0, 0), 0, 0));

    this.logPanel = new JPanel();
    this.logPanel.setBorder(new TitledBorder(null,
                                             DataModel.getDefault().getCaption(
        "LOG"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null,
                                             null));
    this.logPanel.setLayout(new java.awt.BorderLayout());
    this.mainPanel.add(this.logPanel,
                       new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.BOTH,
                                              new java.awt.Insets(0, 0, 0, 0),
                                              0, 0));

    logScrollPane = new JScrollPane();
    this.logPanel.add(logScrollPane);

    logArea = new JTextArea();
    logScrollPane.setViewportView(logArea);
    // Rows and columns set the preferred size inside the scroll pane; the area is read-only, so
    // only stepReached writes to it.
    logArea.setRows(10);
    logArea.setColumns(18);
    logArea.setEditable(false);

    // Passed to the workers as the area where they show their status.
    this.statusPanel = new JPanel();
    this.statusPanel.setLayout(new java.awt.BorderLayout());
    this.getContentPane().add(this.statusPanel,
                              java.awt.BorderLayout.SOUTH);
  }

  /**
   * Fills the connection combo with one CodeValue per .con file found by LaunchPath. The code is
   * the file name without its extension, and the display text is the alias property, falling back
   * to that name. The connection the consumer already uses (CONNECTION_NAME) is left out. A
   * failure shows a dialog and stops the loop, keeping the items added so far.
   */
  private void loadConnections() {
    this.connectionComboBox.removeAllItems();

    try {
      String[] fileNames = LaunchPath.listFileNames(".con");

      for (String fileName : fileNames) {
        Properties configProperties = new Properties();
        InputStream in = ResourceLocater.loadStream(fileName);
        if (in != null) {
          configProperties.load(in);
          in.close();
        }

        // Drops the four characters of .con, e.g. main.con gives main.
        String connectionName = fileName.substring(0, fileName.length() - 4);

        String alias = configProperties.getProperty("alias");
        if (alias == null || alias.length() == 0) {
          alias = connectionName;
        }

        if (!Consumer.getDefaultConsumer().getEnv("CONNECTION_NAME").equals(connectionName)) {
          this.connectionComboBox.addItem(new CodeValue(connectionName, alias));
        }
      }

      Properties properties = new Properties();
      InputStream in = ResourceLocater.loadStream(Workbench.
                                                  configFileName);
      if (in != null) {
        properties.load(in);
        in.close();
      }
    }
    catch (Exception ex) {
      JOptionPane.showMessageDialog(this, ExceptionFormat.format(ex),
                                    this.getTitle(),
                                    JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Domain ids are the property names in Workbench.dom; the values are ignored. Properties
   * enumerates in hash order, so the list does not follow the file order.
   */
  private void loadDomains() {
    // Cleared first so items never accumulate across calls.
    this.domainIdComboBox.removeAllItems();

    Properties domainProperties = new Properties();
    try {
      InputStream in = ResourceLocater.loadStream(domainConfigFile);
      if (in != null) {
        domainProperties.load(in);
        in.close();
      }
      Enumeration names = domainProperties.propertyNames();
      for (; names.hasMoreElements(); ) {
        String name = (String) names.nextElement();
        this.domainIdComboBox.addItem(name);
      }
    }
    catch (Exception ex) {
      JOptionPane.showMessageDialog(this, ExceptionFormat.format(ex),
                                    this.getTitle(),
                                    JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Checks user privileges of this function frame.
   * @throws Exception
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder msgHolder = new VariantHolder();

    // The result replaces privileged, which the opened listener reads right after this call
    // returns.
    this.privileged = SysUserPaHelper.validate(null, "SYS_DATA_EXCHANGE",
                                               Global.UNKNOWN_ID, msgHolder);
  }

  /**
   * Switches the frame into building mode for subSystemId: shows the subsystem panel with the id
   * and makes the frame visible. Both fields are set before setVisible, so the opened listener
   * sees subSystemId and starts the name lookup, and exchange later takes the build branch.
   */
  public void buildSubSystem(String subSystemId) {
    this.initializeSystem = true;
    this.subSystemId = subSystemId;

    this.subsystemPanel.setVisible(true);

    this.subsystemIdField.setText(subSystemId);

    this.setVisible(true);
  }

  /**
   * Handles the frame's lifecycle: privilege check and data loading on open, interrupt and dispose
   * on closing, and disposing the enclosing window on close.
   */
  private class ThisInternalFrameListener
      extends InternalFrameAdapter {
    public void internalFrameOpened(InternalFrameEvent event) {
      try {
        checkPrivileges();
      }
      catch (Exception ex) {
        // Any privilege-check failure is rethrown unchecked with only its message, so handling of
        // the opening event stops there.
        throw new RuntimeException(ex.getMessage());
      }

      if (!SysDataExchangeFrame.this.privileged) {
        // Without the privilege, the closing event is fired; internalFrameClosing below interrupts
        // any worker and disposes the frame, and nothing is loaded.
        fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        return;
      }

      loadConnections();
      loadDomains();
      if (connectionComboBox.getItemCount() > 0) {
        connectionComboBox.setSelectedIndex(0);
      }

      // Prefills from the consumer environment. On the editable combo a domain that is not in the
      // list is still shown, but getSelectedIndex stays -1, which steers focus below.
      String domain = (String) Consumer.getDefaultConsumer().getEnv("DOMAIN_ID");
      domainIdComboBox.setSelectedItem(domain);

      String number = (String) Consumer.getDefaultConsumer().getEnv("USER_NUMBER");
      String password = (String) Consumer.getDefaultConsumer().getEnv("USER_PASSWORD");
      userNumberField.setText(number);
      userPasswordField.setText(password);

      // Focus goes to the first field still unresolved: the connection when no item was found,
      // otherwise the domain when the environment value is not among the listed ones.
      if (SysDataExchangeFrame.this.connectionComboBox.getSelectedIndex() < 0) {
        SysDataExchangeFrame.this.connectionComboBox.requestFocus();
      }
      else if (SysDataExchangeFrame.this.domainIdComboBox.getSelectedIndex() < 0) {
        SysDataExchangeFrame.this.domainIdComboBox.requestFocus();
      }

      // When buildSubSystem supplied an id, a separate lookup worker fetches the subsystem record
      // on the default session to show its name; a later exchange replaces this worker in the
      // field.
      if (subSystemId != null && subSystemId.length() > 0) {
        worker = new VisibleWireWorker();
        worker.attachDesktop(
            SysDataExchangeFrame.this.getTitle(),
            3, statusPanel,
            new Object[] {
            toolBar, mainPanel});
        worker.setWorker(new WireWorker.Worker() {
          public Object work() throws Throwable {
            SysSubSystem subSystemStub = (SysSubSystem) new
                RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(
                SysSubSystem.class);

            VariantHolder subsystemVh = new VariantHolder();
            RecordSet[] subsystemRss = new RecordSet[2];
            RecordSet subsystemRs = new TransientRecordSet();
            subsystemRss[0] = subsystemRs;
            VariantHolder messageVh = new VariantHolder();
            subsystemVh.value = subsystemRss;

            if (!subSystemStub.get(subSystemId, subsystemVh, messageVh)) {
              throw new Exception((String) messageVh.value);
            }

            // Returns slot 0 of the filled array, the subsystem record set, as the hook's result.
            return ((RecordSet[]) subsystemVh.value)[0];
          }
        });
        worker.setHook(new WireWorker.Hook() {
          public void hook(Object result) {
            // The hook removes itself first, so it runs once for this lookup.
            worker.setHook(null);

            // A null result leaves the name field empty; otherwise SUBSYS_NAME of the first record
            // is shown.
            if (result != null) {
              Record subsystem = ( (RecordSet) result).getRecord(0);
              subsystemNameField.setText(subsystem.getField("SUBSYS_NAME").
                                         getString());
            }
          }
        });
        worker.start();
      }
    }

    public void internalFrameClosed(InternalFrameEvent event) {

      // Disposes the toolbar's top-level ancestor only when it is a Window; any other or missing
      // ancestor is left alone.
      Container container = toolBar.getTopLevelAncestor();
      if (container instanceof Window) {
        ( (Window) container).dispose();
      }
    }

    /**
     * Reached when the title-bar close is used or after a failed privilege check: any worker is
     * interrupted before the frame is disposed.
     */
    public void internalFrameClosing(InternalFrameEvent event) {
      if (worker != null) {
        worker.interrupt();
      }

      dispose();
    }
  }
}
