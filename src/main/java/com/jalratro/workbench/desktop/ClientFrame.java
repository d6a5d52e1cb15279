/*
 * Runs the main workbench window: it signs a user in to a remote service, keeps that session
 * alive, and sets client-wide defaults once sign-in succeeds. The constructor reads reconnect
 * settings from the workbench properties resource, registers the frame as a listener on the
 * default Consumer, and installs global report and dataset-error hooks. When the window opens,
 * signIn shows the sign-in dialog and starts background class loading. It then runs a worker that
 * copies system parameters and permission checks into static defaults of grids, frames and panels
 * before calling the prepareData and prepared hooks. connect builds a new session by trying each
 * configured connection in turn, and processConsumerEvent starts it either from a timer or after
 * asking the user. Closing the window signs out, disposes the frame and exits the JVM.
 */
package com.jalratro.workbench.desktop;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.ClientSession;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.ConsumerListener;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CharacterCase;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.intf.Registry;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ConditionExpression;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.LaunchDirectory;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.workbench.client.ClientInformation;
import com.jalratro.workbench.clientdataset.DataSetExceptionAdapter;
import com.jalratro.workbench.clientutil.AddressEditor;
import com.jalratro.workbench.clientutil.BufferPool;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.RemoteReportPrinter;
import com.jalratro.workbench.clientutil.Report;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.panelbase.ChartPanel;
import com.jalratro.workbench.panelbase.ConditionTreeDialog;
import com.jalratro.workbench.panelbase.MdTablePanel;
import com.jalratro.workbench.reportservice.client.SysReportStation;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.PathUtilities;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PrinterJob;
import java.beans.Beans;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Subclasses extend it through beforeSignIn, afterSignIn, prepareData, prepared and checkClosing,
 * whose base versions do nothing or allow everything. The signedIn flag and the reconnect fields
 * are shared by the Swing thread, the worker threads started here and the reconnect timer thread.
 */
public class ClientFrame extends JFrame implements ConsumerListener {

    /**
     * initComponents runs before the design-time check, so a GUI builder still gets the bare
     * frame. At design time the constructor returns right after it, so no properties are loaded
     * and no listeners or global hooks are installed.
     */
    public ClientFrame() {
        super();
        initComponents();

        if (Beans.isDesignTime()) {
            return;
        }

        // A missing properties resource leaves workbenchProperties empty, so every lookup falls
        // back to its default. A read error is swallowed the same way.
        InputStream workbenchPropertiesStream = ResourceLocater
                .loadStream(Workbench.propertiesFileName);
        if (workbenchPropertiesStream != null) {
            try {
                workbenchProperties.load(workbenchPropertiesStream);
                workbenchPropertiesStream.close();
            } catch (IOException e) {
                // Ignored
            }
        }

        try {
            // With reconnect_times absent it becomes 0, which makes processConsumerEvent prompt
            // instead of retrying. The interval is clamped from below: a configured 1000 becomes
            // 3000, while 5000 stays 5000. If reconnect_times is not a number, the exception skips
            // both assignments and both fields keep their initial 0.
            reconnectTimes = Integer
                    .parseInt(workbenchProperties.getProperty(
                            "reconnect_times", "0"));
            // The reconnect interval is never shorter than 3000 ms
            reconnectInterval = Math.max(Integer.parseInt(workbenchProperties
                    .getProperty("reconnect_interval", "0")), 3000);
        } catch (NumberFormatException e) {
            // Ignore
        }

        // The window listener drives the frame's life cycle: windowOpened starts sign-in,
        // windowClosing signs out and disposes, and windowClosed ends the process.
        addWindowListener(new ThisWindowListener());
        // Registering with the default consumer routes its session events to processConsumerEvent.
        // windowClosing removes the listener again before signing out.
        Consumer.getDefaultConsumer().addListener(this);

        // The dataset exception adapter is a process-wide static default, and this frame becomes
        // its owner.
        DataSetExceptionAdapter
                .setDefaultAdapter(new DataSetExceptionAdapter(this));

        // Both report hooks are static, so constructing another ClientFrame replaces them. Report
        // parameters are looked up by key through SysParameterHelper.
        Report.defaultRemotePrinter = new RemoteReportPrinter();
        Report.defaultParameterParser = new Report.ParameterParser() {
            @Override
            public String get(String key) {
                return SysParameterHelper.getValue(key);
            }
        };
    }

    /**
     * Holds the localized texts used here: the reconnect and report-station prompts, plus the
     * current-column caption and the ISCOL caption. It is loaded during class initialization, so a
     * missing Res bundle makes the class fail to initialize.
     */
    private static ResourceBundle resourceBundle = ResourceBundle
            .getBundle(ClientFrame.class.getPackage().getName() + ".Res");

    /**
     * Subclasses provide this pane. windowOpened publishes whatever it holds as Workbench.workArea
     * before sign-in starts.
     */
    protected JDesktopPane workAreaPane;

    /**
     * These credentials are copied from consumer environment entries after the sign-in dialog
     * succeeds. connect sends them again to sign in on a new session without prompting.
     */
    protected String domainId;
    protected String userNumber;
    protected String userPassword;
    /**
     * True while a session is signed in. connect clears it before dropping the old session and
     * sets it only after the remote signIn succeeds, and processConsumerEvent ignores events while
     * it is false.
     */
    protected boolean signedIn = false;
    /**
     * Set for the whole of signIn(Properties) and reset in its finally block, including on the
     * early false returns.
     */
    protected boolean signingIn = false;
    /**
     * Non-null while automatic reconnect attempts are scheduled. The connect worker's failed
     * handler checks it to skip the superclass error handling during retries, and its finished
     * handler cancels and clears it.
     */
    protected Timer reconnectTimer = null;
    /**
     * The number of automatic connect attempts made after a matching consumer event. A value of 0
     * selects the interactive prompt instead.
     */
    protected int reconnectTimes = 0;
    /**
     * The period of the reconnect timer in milliseconds; values read from properties are at least
     * 3000.
     */
    protected int reconnectInterval = 0;
    /**
     * Counts the attempts started by the current timer and is reset to 0 whenever
     * processConsumerEvent creates a new timer.
     */
    protected int reconnectCompletedTimes = 0;
    /**
     * Filled in the constructor and read again by the post-sign-in worker for
     * auto_renewed_setting.
     */
    protected Properties workbenchProperties = new Properties();

    protected AbstractAction signInAction = new AbstractAction() {
        {
            // These instance initializers run during field initialization, before the constructor
            // body and before initComponents. So DataModel.getDefault() is consulted while the
            // frame is still being built. NAME takes the pop-up text and the tooltip takes the
            // caption text for the same key.
            putValue(NAME, DataModel.getDefault().getPopUp("SIGN_IN"));
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "SIGN_IN"));
            putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_C));
            // The icon is found through the class loader by its full resource path.
            // clearBufferAction and gcAction instead resolve their icons relative to the package
            // of the anonymous class.
            putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
                    .getResource("com/jalratro/workbench/desktop/resources/buttons/signIn.png")));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Calls signIn(), which uses Workbench.argTable and signs out an existing session
            // before showing the dialog.
            signIn();
        }
    };

    protected AbstractAction connectAction = new AbstractAction() {
        {
            putValue(NAME, DataModel.getDefault().getCaption("CONNECT"));
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "CONNECT"));
            putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_X));
            putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
                    .getResource("com/jalratro/workbench/desktop/resources/buttons/connect.png")));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Reconnects with the domain, user and password saved at the last sign-in, without
            // showing a dialog.
            connect();
        }
    };

    protected AbstractAction connectionSetupAction = new AbstractAction() {
        {
            // The CONFIGURER_OF text is used as a MessageFormat pattern and receives the
            // CONNECTION caption as its only argument. The same pattern is reused for the printer
            // action with the PRINTER caption.
            putValue(NAME, MessageFormat.format(DataModel.getDefault().getPopUp(
                    "CONFIGURER_OF"), DataModel.getDefault().getCaption(
                    "CONNECTION")));
            putValue(SHORT_DESCRIPTION, MessageFormat.format(
                    DataModel.getDefault().getCaption("CONFIGURER_OF"),
                    DataModel.getDefault().getCaption("CONNECTION")));
            putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_V));
            putValue(
                    SMALL_ICON,
                    new ImageIcon(getClass().getClassLoader().getResource(
                            "com/jalratro/workbench/desktop/resources/buttons/connection.png")));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            connectionSetup();
        }
    };

    protected AbstractAction printerSetupAction = new AbstractAction() {
        {
            putValue(NAME, MessageFormat.format(DataModel.getDefault().getPopUp(
                    "CONFIGURER_OF"), DataModel.getDefault().getCaption(
                    "PRINTER")));
            putValue(SHORT_DESCRIPTION, MessageFormat.format(
                    DataModel.getDefault().getCaption("CONFIGURER_OF"),
                    DataModel.getDefault().getCaption("PRINTER")));
            putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_P));
            putValue(
                    SMALL_ICON,
                    new ImageIcon(getClass().getClassLoader().getResource(
                            "com/jalratro/workbench/resources/buttons/printer.png")));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Opens the standard print dialog on a fresh PrinterJob. Neither the job nor the
            // dialog's return value is used afterwards.
            PrinterJob job = PrinterJob.getPrinterJob();
            if (job != null) {
                job.printDialog();
            }
        }
    };

    protected AbstractAction clearBufferAction = new AbstractAction() {
        {
            putValue(NAME, MessageFormat.format(DataModel.getDefault()
                    .getCaption("CLEAR_OBJECT"), DataModel.getDefault()
                    .getCaption("BUFFER")));
            putValue(SHORT_DESCRIPTION, MessageFormat.format(DataModel
                    .getDefault().getCaption("CLEAR_OBJECT"), DataModel
                    .getDefault().getCaption("BUFFER")));
            // The path is relative, so getClass().getResource looks in
            // com/jalratro/workbench/desktop/resources/buttons/clearBuffer.png, the package of the
            // anonymous class.
            putValue(SMALL_ICON, new ImageIcon(getClass().getResource(
                    "resources/buttons/clearBuffer.png")));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Empties the shared client buffer pool, the same step taken after every successful
            // sign-in or reconnect.
            BufferPool.clearBuffer();
        }
    };

    protected AbstractAction gcAction = new AbstractAction() {
        {
            putValue(NAME, DataModel.getDefault().getCaption("GC"));
            putValue(SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("GC"));
            putValue(SMALL_ICON, new ImageIcon(getClass().getResource(
                    "resources/buttons/gc.png")));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // This only asks the JVM for a garbage collection, and the JVM may decline.
            System.gc();
        }
    };

    protected AbstractAction exitAction = new AbstractAction() {
        {
            putValue(NAME, DataModel.getDefault().getCaption("CLOSE"));
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "CLOSE"));
            putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_E));
            putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
                    .getResource("com/jalratro/workbench/resources/buttons/exit.png")));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // exit posts a closing event instead of ending the process directly, so the window
            // listener's checks and prompts apply exactly as for the close button.
            exit();
        }
    };

    protected AbstractAction helpTopicAction = new AbstractAction() {
        {
            putValue(NAME, DataModel.getDefault().getPopUp("HELP_TOPIC"));
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "HELP_TOPIC"));
            putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_C));
            putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
                    .getResource("com/jalratro/workbench/resources/buttons/help.png")));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            HelpManager.getDefault().showTopTopic();
        }
    };

    protected AbstractAction networkTestAction = new AbstractAction() {
        {
            putValue(NAME, MessageFormat.format(DataModel.getDefault().getPopUp(
                    "TESTER_OF"), DataModel.getDefault().getCaption("NETWORK")));
            putValue(SHORT_DESCRIPTION, MessageFormat.format(
                    DataModel.getDefault().getCaption("TESTER_OF"),
                    DataModel.getDefault().getCaption("NETWORK")));
            putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_T));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // A new dialog is created on each invocation and centered on this frame.
            NetworkTesterDialog dialog = new NetworkTesterDialog(ClientFrame.this);
            dialog.setLocationRelativeTo(ClientFrame.this);
            dialog.setVisible(true);
        }
    };

    protected AbstractAction aboutAction = new AbstractAction() {
        {
            putValue(NAME, DataModel.getDefault().getPopUp("ABOUT"));
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "ABOUT"));
            putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_A));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // A new About dialog is built on each invocation and centered on this frame.
            AboutDialog dialog = new AboutDialog(ClientFrame.this);
            dialog.setLocationRelativeTo(ClientFrame.this);
            dialog.setVisible(true);
        }
    };

    /**
     * Drops any current session, tries the entries of Workbench.connections in order until one
     * connects, signs in again with the stored credentials and publishes the server environment.
     * All of this runs in a VisibleWireWorker that is started at the end of the method. It is used
     * by the connect action and by both reconnect paths in processConsumerEvent.
     */
    public void connect() {
        (new VisibleWireWorker(getTitle()) {
            @Override
            protected Object work() throws Throwable {
                ClientSession session = Consumer.getDefaultConsumer()
                        .getSession();
                // An existing session is signed out and closed first. Any error there is
                // swallowed, because the session is abandoned either way.
                if (session != null) {
                    // Cleared before the old session closes, so any event that closing raises is
                    // ignored by processConsumerEvent.
                    signedIn = false;
                    try {
                        VariantHolder okHolder = new VariantHolder();
                        VariantHolder errMsgHolder = new VariantHolder();
                        ((Registry) new RMIProxy(session)
                                .newStub(Registry.class)).signOut(okHolder,
                                errMsgHolder);
                        session.close(true);
                    } catch (Exception e) {
                        // ignore
                    }
                    // Only the local variable is cleared. The loop below relies on session staying
                    // null unless a connect succeeds.
                    session = null;
                }

                // Keeps the first connect error, so the thrown exception explains why the first
                // reachable candidate failed. For example, if entries A and B both refuse, the
                // message is A's. Failures to launch an embedded service only print and skip, and
                // leave errMsg untouched.
                String errMsg = null;
                for (int i = 0; i < Workbench.connections.length; ++i) {
                    String host = Workbench.connections[i].host;
                    int port = Workbench.connections[i].port;
                    String service = Workbench.connections[i].service;

                    // An entry that names a service gets a locally launched embedded service. The
                    // returned port replaces the configured one and is written back into the
                    // shared connection entry, so later reads of that entry see the live port.
                    if (service != null) {
                        try {
                            port = Workbench.launchEmbeddedService(service);
                            Workbench.connections[i].port = port;
                        } catch (Exception e) {
                            System.out.println(ExceptionFormat.format(e));
                            continue;
                        }
                    }

                    try {
                        // activeConnection is set before each attempt and reset to -1 when the
                        // attempt fails. After a successful break it indexes the connected entry,
                        // which the environment registration below reads.
                        Workbench.activeConnection = i;
                        // The consumer receives the host, the port as text, the simple name of the
                        // Workbench class as application, and the fixed family value workbench.
                        Properties consumerArgs = new Properties();
                        consumerArgs.setProperty("host", host);
                        consumerArgs.setProperty("port", Integer.toString(port));
                        consumerArgs.setProperty("application",
                                Workbench.class.getSimpleName());
                        consumerArgs.setProperty("family",
                                "workbench");
                        session = Consumer.getDefaultConsumer().connect(
                                consumerArgs);
                        // Stops at the first success, so later entries are not tried.
                        break;
                    } catch (Exception e) {
                        Workbench.activeConnection = -1;
                        if (errMsg == null) {
                            errMsg = e.getMessage();
                        }
                    }
                }
                // When no entry connected, the exception carries the first connect error. Its
                // message is null if every entry failed while launching its service.
                if (session == null) {
                    throw new Exception(errMsg);
                }

                // The values saved by signIn(Properties) are sent again, together with this
                // machine's id and description from ClientInformation.
                HashMap<String, String> args = new HashMap<String, String>();
                args.put("domain", domainId);
                args.put("user", userNumber);
                args.put("password", userPassword);
                args.put("machineId", ClientInformation.getMachineId());
                args.put("machineString",
                        ClientInformation.getMachineString());

                VariantHolder envHolder = new VariantHolder();
                VariantHolder errMsgHolder = new VariantHolder();
                // The Registry stub is an RMI proxy over the new session. A true result fills
                // envHolder with the server environment, and a false result leaves the reason in
                // errMsgHolder.
                if (((Registry) new RMIProxy(session)
                        .newStub(Registry.class)).signIn(args, envHolder,
                        errMsgHolder)) {
                    // The connected entry's name, alias, host and port are published as consumer
                    // environment entries named CONNECTION_NAME, CONNECTION_ALIAS, CONNECTION_HOST
                    // and CONNECTION_PORT.
                    Consumer.getDefaultConsumer().registerEnv(
                            "CONNECTION_NAME",
                            Workbench.connections[Workbench.activeConnection].name);
                    Consumer.getDefaultConsumer().registerEnv(
                            "CONNECTION_ALIAS",
                            Workbench.connections[Workbench.activeConnection].alias);
                    Consumer.getDefaultConsumer().registerEnv(
                            "CONNECTION_HOST",
                            Workbench.connections[Workbench.activeConnection].host);
                    Consumer.getDefaultConsumer().registerEnv(
                            "CONNECTION_PORT",
                            Workbench.connections[Workbench.activeConnection].port);
                    // Each server environment entry is registered twice: as a topic in the session
                    // context with argument 1, and as a consumer environment value.
                    // envHolder.value is cast to a HashMap, so any other value throws
                    // ClassCastException and the worker fails.
                    for (String k : ((HashMap<String, Object>) envHolder.value)
                            .keySet()) {
                        session.getContext()
                                .registerTopic(
                                        k,
                                        ((HashMap<String, Object>) envHolder.value)
                                                .get(k),
                                        1);
                        Consumer.getDefaultConsumer()
                                .registerEnv(
                                        k,
                                        ((HashMap<String, Object>) envHolder.value)
                                                .get(k));
                    }
                    // SESSION_NAME is registered with the connection's alias, not its name or
                    // host.
                    session.getContext().registerTopic(
                            "SESSION_NAME",
                            Workbench.connections[Workbench.activeConnection].alias,
                            1);
                    // Set only after the environment is published, so consumer events raised
                    // earlier in this method are ignored.
                    signedIn = true;

                    // Buffered data from the previous session is dropped once the new session is
                    // signed in.
                    BufferPool.clearBuffer();
                    return null;
                } else {
                    // A refused sign-in leaves the new session open at this point; the failed
                    // handler below closes the consumer's current session.
                    throw new Exception((String) errMsgHolder.value);
                }
            }

            // While timer-driven retries run (reconnectTimer is set), the superclass failure
            // handling is skipped, so repeated failures are not reported one by one. The
            // consumer's current session is closed either way, so the next attempt starts from no
            // session.
            @Override
            protected void failed(Throwable throwable) {
                if (reconnectTimer == null) {
                    super.failed(throwable);
                }

                ClientSession session = Consumer.getDefaultConsumer()
                        .getSession();
                if (session != null) {
                    session.close(true);
                    session = null;
                }
            }

            // Any pending reconnect timer is cancelled once the worker reaches finished, so a
            // connect started from the action also stops automatic retries.
            @Override
            protected void finished() {
                super.finished();

                if (reconnectTimer != null) {
                    reconnectTimer.cancel();
                    reconnectTimer = null;
                }
            }
        }).start();
    }

    /**
     * Uses the global launch arguments in Workbench.argTable, which windowOpened strips of
     * credentials after the first attempt.
     */
    public boolean signIn() {
        return signIn(Workbench.argTable);
    }

    /**
     * Returns false when checkClosing refuses or the dialog yields null, in which case the frame
     * is disposed. Returns true as soon as the post-sign-in worker has been started. That worker's
     * later success or failure does not change the return value, but a failure closes the frame.
     */
    public boolean signIn(Properties argTable) {
        signingIn = true;
        try {
            // The base checkClosing always returns true, so only a subclass can veto a new sign-in
            // here.
            if (!checkClosing()) {
                return false;
            }

            // Subclass hook that runs before any sign-out or dialog.
            beforeSignIn();

            // Signing in again from the sign-in action ends the current session first and drops
            // buffered data.
            if (signedIn && (Consumer.getDefaultConsumer().getSession() != null)) {
                signOut();
                BufferPool.clearBuffer();
            }

            SignInDialog dialog = new SignInDialog(this);
            Dimension dialogSize = dialog.getSize();
            Dimension frameSize = this.getSize();
            Point loc = this.getLocation();
            // Centers the dialog over this frame. For example, a 1000x800 frame at (100,50) and a
            // 400x300 dialog give (1000-400)/2+100 = 400 and (800-300)/2+50 = 300.
            dialog.setLocation((frameSize.width - dialogSize.width) / 2 + loc.x,
                    (frameSize.height - dialogSize.height) / 2 + loc.y);
            // A null result from execute disposes the whole frame, and windowClosed then ends the
            // process.
            if (dialog.execute(argTable) == null) {
                this.dispose();
                return false;
            } else {
                // The dialog performs the sign-in; the frame only records the state and clears the
                // buffer pool.
                signedIn = true;
                BufferPool.clearBuffer();
            }

            // The credentials are read back from the consumer environment entries DOMAIN_ID,
            // USER_NUMBER and USER_PASSWORD, so connect can sign in again with them later.
            domainId = (String) Consumer.getDefaultConsumer().getEnv(
                    "DOMAIN_ID");
            userNumber = (String) Consumer.getDefaultConsumer().getEnv(
                    "USER_NUMBER");
            userPassword = (String) Consumer.getDefaultConsumer().getEnv(
                    "USER_PASSWORD");

            // afterSignIn runs on the calling thread before any background loading or
            // configuration starts.
            afterSignIn();

            // Post configure

            Properties delayLoadClasses = new Properties();
            // The delay-load resource maps class names to a when:how tag. A missing resource means
            // no classes are loaded, and a read error is printed and whatever was read is used.
            InputStream delayLoadClassesStream = ResourceLocater
                    .loadStream(Workbench.delayLoadClassesFileName);
            if (delayLoadClassesStream != null) {
                try {
                    delayLoadClasses.load(delayLoadClassesStream);
                    delayLoadClassesStream.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            final ArrayList<String[]> delayList = new ArrayList<String[]>();
            for (Iterator<Object> i = delayLoadClasses.keySet().iterator(); i
                    .hasNext();) {
                final String className = (String) i.next();
                String tag = delayLoadClasses.getProperty(className);

                // Each entry is "when:how"; ALONE classes load in their own thread
                String when = "";
                String how = "";
                if (tag != null) {
                    // For example, ALONE:DELAYED gives when=ALONE and how=DELAYED, X gives when=X
                    // and how empty, and an empty tag gives an empty when, because splitting an
                    // empty string returns one empty element.
                    String[] tags = tag.split(":");
                    when = tags[0];
                    if (tags.length > 1) {
                        how = tags[1];
                    }
                }
                // Only ALONE, in any letter case, gets a thread of its own. Every other when
                // value, including an empty one, queues the class for the shared sequential
                // thread.
                if (when.equalsIgnoreCase("ALONE")) {
                    final String myHow = how;
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Class.forName loads and initializes the class. Unless how is
                                // DELAYED, a public method named load with no parameters is then
                                // invoked with the Class object as target; that target is ignored
                                // when load is static.
                                Class aClass = Class.forName(className);
                                if (!myHow.equalsIgnoreCase("DELAYED")) {
                                    Method loadMethod = null;
                                    try {
                                        loadMethod = aClass.getMethod("load");
                                    } catch (NoSuchMethodException e3) {
                                        // Ignore
                                    }
                                    if (loadMethod != null) {
                                        loadMethod.invoke(aClass);
                                    }
                                }
                            } catch (Throwable e) {
                                // Catching Throwable keeps an Error from a class initializer from
                                // escaping this thread, and it is printed instead.
                                System.out.println(ExceptionFormat.format(e));
                            }
                        }
                    });
                    // Daemon threads do not keep the JVM alive, so unfinished loads never hold up
                    // exit.
                    thread.setDaemon(true);
                    thread.start();
                } else {
                    delayList.add(new String[] { className, how });
                }
            }
            // The remaining classes load one after another on a single daemon thread. They follow
            // the key iteration order of the Properties table, which is a hash order rather than
            // the order of the file.
            if (delayList.size() > 0) {
                Thread delayThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < delayList.size(); i++)
                        {
                            String className = delayList.get(i)[0];
                            String how = delayList.get(i)[1];
                            try {
                                Class aClass = Class.forName(className);
                                if (!how.equalsIgnoreCase("DELAYED")) {
                                    Method loadMethod = null;
                                    try {
                                        loadMethod = aClass.getMethod("load");
                                    } catch (NoSuchMethodException e3) {
                                        // Ignore
                                    }
                                    if (loadMethod != null) {
                                        loadMethod.invoke(aClass);
                                    }
                                }
                            } catch (Exception e) {
                                // A class that fails is printed, and the loop continues with the
                                // next entry.
                                System.out.println(ExceptionFormat.format(e));
                            }
                        }
                    }
                });
                delayThread.setDaemon(true);
                delayThread.start();
            }

            (new VisibleWireWorker(getTitle()) {
                // Copies system parameters and permission results into static defaults of frame,
                // grid and panel classes, then returns prepareData's result, which finished passes
                // to prepared. It runs after every successful sign-in, so values set by an earlier
                // sign-in can be overwritten.
                @Override
                protected Object work() throws Throwable {
                    // I/O errors while reading or writing the config file are swallowed, so the
                    // remaining configuration steps still run.
                    try
                    {
                        // Auto-renewed setting
                        String autoRenewedSetting = workbenchProperties
                                .getProperty("auto_renewed_setting");
                        // auto_renewed_setting is a ';'-separated list of configKey:parameterName
                        // pairs. Each named key in the launch-directory config file is refreshed
                        // from the named system parameter; for example, a:B copies the value of
                        // parameter B into key a. Blanks around both names are trimmed.
                        if (autoRenewedSetting != null
                                && autoRenewedSetting.length() > 0) {
                            Properties configData = new Properties();
                            File configFile = new File(LaunchDirectory
                                    .getFileName(Workbench.configFileName));
                            if (configFile.exists()) {
                                InputStream stream = new FileInputStream(
                                        configFile);
                                configData.load(stream);
                                stream.close();
                            }

                            boolean renewed = false;
                            for (String token : autoRenewedSetting.split(";")) {
                                String[] keyValue = token.split(":");
                                // Tokens without a ':' are skipped, and any parts after the second
                                // ':' are ignored.
                                if (keyValue.length < 2) {
                                    continue;
                                }
                                keyValue[0] = keyValue[0].trim();
                                keyValue[1] = keyValue[1].trim();

                                String oldValue = configData
                                        .getProperty(keyValue[0]);
                                String newValue = SysParameterHelper
                                        .getValue(keyValue[1]);
                                // A missing key compares as an empty string, so an empty parameter
                                // value does not trigger a rewrite.
                                if (oldValue == null) {
                                    oldValue = "";
                                }
                                if (!oldValue.equals(newValue)) {
                                    configData.put(keyValue[0], newValue);
                                    renewed = true;
                                }
                            }

                            // The file is rewritten only when at least one value changed, and then
                            // it is stored whole, including keys this setting does not mention.
                            if (renewed) {
                                FileOutputStream stream = new FileOutputStream(
                                        configFile);
                                configData.store(stream, null);
                                stream.close();
                            }
                        }
                    }
                    catch (IOException e) {
                        // Ignore
                    }

                    // DEFAULT_MAX_ROWS applies to both frame bases. A missing, non-numeric or
                    // negative value leaves the current statics untouched, because maxRows stays
                    // -1 or fails the >= 0 test. For example, 500 sets both to 500, 0 sets both to
                    // 0, and abc changes nothing.
                    String parameterValue = SysParameterHelper
                            .getValue("DEFAULT_MAX_ROWS");
                    int maxRows = -1;
                    try {
                        maxRows = Integer.parseInt(parameterValue);
                    } catch (Exception e) {
                        // Ignore
                    }
                    if (maxRows >= 0) {
                        MasterDetailFrame.DEFAULT_MAX_ROWS = maxRows;
                        SingleDataSetFrame.DEFAULT_MAX_ROWS = maxRows;
                    }

                    parameterValue = SysParameterHelper
                            .getValue("MANDATORY_MAX_ROWS");
                    // Reset so a failed parse of MANDATORY_MAX_ROWS cannot reuse the value parsed
                    // for DEFAULT_MAX_ROWS.
                    maxRows = -1;
                    try {
                        maxRows = Integer.parseInt(parameterValue);
                    } catch (Exception e) {
                        // Ignore
                    }
                    if (maxRows >= 0) {
                        MasterDetailFrame.MANDATORY_MAX_ROWS = maxRows;
                        SingleDataSetFrame.MANDATORY_MAX_ROWS = maxRows;
                    }

                    String hotKeysSetting = SysParameterHelper
                            .getValue("DEFAULT_HOT_KEYS");
                    // Hot keys are copied to both frame bases only when the parameter is
                    // non-empty, so an empty value keeps the previous default.
                    if (hotKeysSetting != null && hotKeysSetting.length() > 0) {
                        MasterDetailFrame.DEFAULT_HOT_KEYS = hotKeysSetting;
                        SingleDataSetFrame.DEFAULT_HOT_KEYS = hotKeysSetting;
                    }

                    // The parameter holds name=value pairs separated by ';'. Empty and malformed
                    // pairs are skipped, and only ADV_FL_SYNC_MODE is recognized, in any letter
                    // case. For example, ADV_FL_SYNC_MODE=A;X sets the mode to A and ignores X. A
                    // value that itself contains '=' is cut at it.
                    for (String arg : SysParameterHelper
                            .getValue(
                                    "UI_SINGLE_DATA_SET_FRAME")
                            .split(";")) {
                        if (arg.length() == 0) {
                            continue;
                        }
                        String[] nameValue = arg.split("=");
                        if (nameValue.length < 2) {
                            continue;
                        }
                        if (nameValue[0]
                                .equalsIgnoreCase("ADV_FL_SYNC_MODE")) {
                            SingleDataSetFrame.DEFAULT_ADVANCED_FILTER_SYNC_MODE = nameValue[1];
                        }
                    }

                    // Uses the same pair format for the master-detail frame, which also accepts
                    // TAB_NAME and MD_RS_WEIGHT. Unknown names are ignored.
                    for (String arg : SysParameterHelper
                            .getValue(
                                    "UI_MASTER_DETAIL_FRAME")
                            .split(";")) {
                        if (arg.length() == 0) {
                            continue;
                        }
                        String[] nameValue = arg.split("=");
                        if (nameValue.length < 2) {
                            continue;
                        }
                        if (nameValue[0]
                                .equalsIgnoreCase("ADV_FL_SYNC_MODE")) {
                            MasterDetailFrame.DEFAULT_ADVANCED_FILTER_SYNC_MODE = nameValue[1];
                        } else if (nameValue[0]
                                .equalsIgnoreCase("TAB_NAME")) {
                            MasterDetailFrame.DEFAULT_TAB_NAME = nameValue[1];
                        } else if (nameValue[0]
                                .equalsIgnoreCase("MD_RS_WEIGHT")) {
                            // A weight that is not a number or is negative is ignored. For
                            // example, 0.3 sets 0.3 and -1 keeps the current default.
                            try {
                                double weight = Double
                                        .parseDouble(nameValue[1]);
                                if (weight >= 0) {
                                    MasterDetailFrame.DEFAULT_MAIN_PANE_RESIZE_WEIGHT = weight;
                                }
                            } catch (Exception e) {
                                // Ignore
                            }
                        }
                    }

                    // The ';'-separated list replaces JdbTable.shieldedColumnNames only when the
                    // parameter is non-empty.
                    parameterValue = SysParameterHelper
                            .getValue("GRID_SHIELDED_COLUNM_NAMES");
                    if (parameterValue != null && parameterValue.length() > 0) {
                        JdbTable.shieldedColumnNames = parameterValue
                                .split(";");
                    }

                    // Import and export suffixes and directories are copied every time, and the
                    // directories are passed through PathUtilities.parse first.
                    JdbTable.defaultExportFileSuffix = SysParameterHelper
                            .getValue("GRID_EXPORT_DEFAULT_SUFFIX");
                    JdbTable.defaultExportDirectory = PathUtilities
                            .parse(SysParameterHelper
                                    .getValue("GRID_EXPORT_DEFAULT_DIRECTORY"));
                    JdbTable.defaultImportFileSuffix = SysParameterHelper
                            .getValue("GRID_IMPORT_DEFAULT_SUFFIX");
                    JdbTable.defaultImportDirectory = PathUtilities
                            .parse(SysParameterHelper
                                    .getValue("GRID_IMPORT_DEFAULT_DIRECTORY"));

                    // One holder is shared by every permission check below; each validate call's
                    // boolean result alone sets the default.
                    VariantHolder errMsg = new VariantHolder();
                    // When a control flag is off, the related JdbTable default keeps its current
                    // value. When it is on, the user's right for the named code decides it.
                    if (BoolStr
                            .getBoolean(SysParameterHelper
                                    .getValue("GRID_EXPORT_CONTROL_ENABLED"))) {
                        JdbTable.defaultExportable = SysUserPaHelper
                                .validate(null, "SYS_GRID_EXPORT",
                                        Global.UNKNOWN_ID, errMsg);
                    }
                    if (BoolStr
                            .getBoolean(SysParameterHelper
                                    .getValue("GRID_IMPORT_CONTROL_ENABLED"))) {
                        JdbTable.defaultImportable = SysUserPaHelper
                                .validate(null, "SYS_GRID_IMPORT",
                                        Global.UNKNOWN_ID, errMsg);
                    }
                    // A single right sets both pipe directions.
                    if (BoolStr
                            .getBoolean(SysParameterHelper
                                    .getValue("DATA_PIPELINE_CONTROL_ENABLED"))) {
                        boolean data_pipe_able = SysUserPaHelper.validate(null,
                                "SYS_DATA_PIPELINE", Global.UNKNOWN_ID,
                                errMsg);
                        JdbTable.defaultPipeInputable = data_pipe_able;
                        JdbTable.defaultPipeOutputable = data_pipe_able;
                    }
                    // Map-editing rights are checked only when the matching pipe direction is
                    // allowed, whether by the check just made or by the existing default.
                    if (JdbTable.defaultPipeOutputable) {
                        JdbTable.defaultPipeOutMapEditable = SysUserPaHelper
                                .validate(null, "SYS_DATA_PIPE_OUT_CONFIG",
                                        Global.UNKNOWN_ID, errMsg);
                    }
                    if (JdbTable.defaultPipeInputable) {
                        JdbTable.defaultPipeInMapEditable = SysUserPaHelper
                                .validate(null, "SYS_DATA_PIPE_IN_CONFIG",
                                        Global.UNKNOWN_ID, errMsg);
                    }

                    // Installs the handler that edits a grid column's filter condition in a tree
                    // dialog. It extends the expression parser with an ISCOL operator that
                    // compares against a column. It converts the grid's text form into a tree,
                    // runs the dialog, converts the result back, and stores the new text in
                    // finish.value when the user confirms.
                    JdbTable.columnConditionSetter = new JdbTable.ColumnConditionSetter() {
                        // Operator type that knows ISCOL on top of the base operators. For any
                        // other operator, each method delegates to the base and copies the result
                        // into a new Operator, so parsed lists hold only this type and the
                        // instanceof checks in config can find it.
                        class Operator extends ConditionExpression.OperatorImpl {
                            @Override
                            public String getOperatorCode() {
                                if (this.operator == IS_COLUMN) {
                                    return OPERATOR_CODE_IS_COLUMN;
                                }
                                return super.getOperatorCode();
                            }

                            @Override
                            public Operator parseOperatorCode(String code) {
                                Operator operator = new Operator();
                                if (code.equalsIgnoreCase(OPERATOR_ID_IS_COLUMN)) {
                                    operator.operator = IS_COLUMN;
                                    // In text form ISCOL takes one argument, the bracketed column
                                    // before it. The dialog form used inside config gives it two.
                                    operator.argumentSize = 1;
                                } else {
                                    ConditionExpression.OperatorImpl inner = super
                                            .parseOperatorCode(code);
                                    // An unknown code yields null, just as in the base parser, and
                                    // code matching for ISCOL ignores letter case.
                                    if (inner == null) {
                                        operator = null;
                                    } else {
                                        operator.operator = inner.operator;
                                        operator.argumentSize = inner.argumentSize;
                                    }
                                }
                                return operator;
                            }

                            @Override
                            public Operator parse(String expression) {
                                Operator operator = new Operator();
                                if (expression.equalsIgnoreCase(OPERATOR_ID_IS_COLUMN)) {
                                    operator.operator = IS_COLUMN;
                                    operator.argumentSize = 1;
                                } else {
                                    ConditionExpression.OperatorImpl inner = super
                                            .parse(expression);
                                    // An expression the base parser rejects yields null here as
                                    // well.
                                    if (inner == null) {
                                        operator = null;
                                    } else {
                                        operator.operator = inner.operator;
                                        operator.argumentSize = inner.argumentSize;
                                    }
                                }
                                return operator;
                            }

                            @Override
                            public String getString() {
                                // ISCOL uses the same literal for its display string and its code.
                                if (this.operator == IS_COLUMN) {
                                    return OPERATOR_ID_IS_COLUMN;
                                }
                                return super.getString();
                            }
                        }

                        @Override
                        public boolean config(Component c, String title,
                                JdbTable table, boolean defaultClear,
                                String initiate, VariantHolder<String> finish) {
                            // The initial text is parsed with this Operator type so that ISCOL is
                            // recognized and can be rewritten below.
                            ArrayList<Object> expression = ConditionExpression
                                    .parse(initiate, new Operator(), null);
                            // Turn "[column] ISCOL" into "@COLUMN ISCOL 'column'" for the dialog
                            for (int index = expression.size() - 1; index >= 0; index--) {
                                Object item = expression.get(index);
                                if (item instanceof Operator) {
                                    Operator operator = (Operator) item;
                                    if (operator.operator != IS_COLUMN) {
                                        continue;
                                    }
                                    // Rewritten only when the element before ISCOL is an argument;
                                    // otherwise the operator is left as it is.
                                    if ((index >= 1)
                                            && (expression.get(index - 1) instanceof ConditionExpression.Argument)) {
                                        operator.argumentSize = 2;
                                        // The left operand is the pseudo-field @COLUMN with data
                                        // type 22, the same type given to the current-column item
                                        // offered in the dialog.
                                        ConditionExpression.Argument left = new ConditionExpression.ArgumentImpl() {
                                            {
                                                this.data = FIELD_CURRENT_COLUMN;
                                            }

                                            @Override
                                            public int getDataType() {
                                                return 22;
                                            }
                                        };
                                        String oldString = ((ConditionExpression.Argument) expression
                                                .get(index - 1)).getString();
                                        String value = null;
                                        // A bracketed operand becomes a quoted literal, so the
                                        // text [price] becomes 'price'. Anything else, including
                                        // an empty operand, becomes the empty literal ''.
                                        if ((oldString != null)
                                                && (oldString.length() > 0)
                                                && (oldString.charAt(0) == '[')
                                                && (oldString.charAt(oldString
                                                        .length() - 1) == ']')) {
                                            value = "'"
                                                    + oldString.substring(1,
                                                            oldString.length()
                                                                    - 1) + "'";
                                        } else {
                                            value = "''";
                                        }
                                        ConditionExpression.Argument right = new ConditionExpression.ArgumentImpl()
                                                .parse(value);
                                        // One element is replaced by two. Afterwards left sits at
                                        // index-1, right at index and the operator at index+1.
                                        expression.remove(index - 1);
                                        expression.add(index - 1, left);
                                        expression.add(index, right);
                                        // Together with the loop's own decrement, scanning resumes
                                        // at the element before the inserted pair.
                                        index -= 1;
                                    }
                                }
                            }
                            // The dialog edits this tree in place, and root is read back after it
                            // is confirmed.
                            ConditionTree root = ConditionExpression
                                    .buildConditionTree(expression);
                            ArrayList<ConditionItem> items = new ArrayList<ConditionItem>();
                            // Condition items come from the grid's dataset fields, and a TdDataSet
                            // wrapper is unwrapped to its inner dataset first. A table without a
                            // dataset offers only the current-column item.
                            if (table.getDataSet() != null) {
                                if (table.getDataSet() instanceof TdDataSet) {
                                    ConditionItemsHelper.load(items,
                                            ((TdDataSet) table.getDataSet())
                                                    .getDataSet());
                                } else {
                                    ConditionItemsHelper.load(items,
                                            table.getDataSet());
                                }
                            }
                            // Pseudo-item for the dialog: name @COLUMN, a localized caption, and
                            // ISCOL as its only operator. Its code table, filled below, maps each
                            // field name to its caption.
                            ConditionItem currentColumn = new ConditionItem(
                                    FIELD_CURRENT_COLUMN,
                                    resourceBundle.getString("CURRENT_COLUMN"),
                                    22, 50, 0, 30,
                                    CharacterCase.normal) {
                                {
                                    operators.clear();
                                    operators.add(OPERATOR_ID_IS_COLUMN);
                                }

                                @Override
                                public int getOperatorArgumentSize(
                                        String operatorId) {
                                    // In the dialog ISCOL takes one value, the column name, and a
                                    // null operator takes none.
                                    if (operatorId == null) {
                                        return 0;
                                    }
                                    if (operatorId
                                            .equals(OPERATOR_ID_IS_COLUMN)) {
                                        return 1;
                                    }
                                    return super
                                            .getOperatorArgumentSize(operatorId);
                                }

                                @Override
                                public String getOperatorCaption(
                                        String operatorId) {
                                    // A null operator shows as an empty caption, and ISCOL shows
                                    // the localized IS_COLUMN text. All other operators use the
                                    // base captions.
                                    if (operatorId == null) {
                                        return "";
                                    }
                                    if ((operatorId != null)
                                            && operatorId
                                                    .equals(OPERATOR_ID_IS_COLUMN)) {
                                        return resourceBundle
                                                .getString("IS_COLUMN");
                                    }
                                    return super
                                            .getOperatorCaption(operatorId);
                                }
                            };
                            // Filled before currentColumn is added to items, so the pseudo-item
                            // does not list itself.
                            currentColumn.codeTable = new HashMap<String, String>();
                            for (ConditionItem item : items) {
                                currentColumn.codeTable.put(item.name,
                                        item.caption);
                            }
                            items.add(currentColumn);
                            // When the dialog is not confirmed, the method returns false and
                            // leaves finish untouched.
                            if (ConditionTreeDialog.show(c, title, items, root,
                                    true, null)) {
                                expression = ConditionExpression.parse(root,
                                        null, new Operator(), null);
                                // Turn "@COLUMN ISCOL 'column'" back into "[column] ISCOL"
                                for (int index = expression.size() - 1; index >= 0; index--) {
                                    Object item = expression.get(index);
                                    if (item instanceof Operator) {
                                        Operator operator = (Operator) item;
                                        if (operator.operator != IS_COLUMN) {
                                            continue;
                                        }
                                        // Only the shape is checked: two arguments must precede
                                        // ISCOL. The first of them is dropped whatever it holds.
                                        if ((index >= 2)
                                                && (expression.get(index - 1) instanceof ConditionExpression.Argument)
                                                && (expression.get(index - 2) instanceof ConditionExpression.Argument)) {
                                            operator.argumentSize = 1;
                                            String oldString = ((ConditionExpression.Argument) expression
                                                    .get(index - 1)).getString();
                                            String value = null;
                                            if ((oldString != null)
                                                    && (oldString.length() >= 2)
                                                    && (oldString.charAt(0) == '\'')
                                                    && (oldString.charAt(oldString
                                                            .length() - 1) == '\'')) {
                                                value = "["
                                                        + oldString.substring(
                                                                1,
                                                                oldString.length() - 1)
                                                        + "]";
                                            } else {
                                                value = "[]";
                                            }
                                            ConditionExpression.Argument argument = new ConditionExpression.ArgumentImpl()
                                                    .parse(value);
                                            expression.remove(index - 2);
                                            expression.remove(index - 2);
                                            expression.add(index - 2, argument);
                                            // The operator now sits at index-1. Together with the
                                            // loop's decrement, scanning resumes before the new
                                            // argument.
                                            index -= 2;
                                        }
                                    } else if ((item instanceof ConditionExpression.Argument)
                                            && ((ConditionExpression.Argument) item)
                                                    .getDataType() == 101
                                            && ((ConditionExpression.Argument) item)
                                                    .getString().startsWith(
                                                            "[")
                                            && ((ConditionExpression.Argument) item)
                                                    .getString().endsWith("]")
                                            && ((ConditionExpression.Argument) item)
                                                    .getString().indexOf(' ') < 0) {
                                        // Any other argument of data type 101 whose text is one
                                        // bracketed word, such as [qty], is replaced by parsing
                                        // the inner text qty. Bracketed text that contains a space
                                        // stays as it is.
                                        ConditionExpression.Argument argument = new ConditionExpression.ArgumentImpl()
                                                .parse(((ConditionExpression.Argument) item)
                                                        .getString()
                                                        .substring(
                                                                1,
                                                                ((ConditionExpression.Argument) item)
                                                                        .getString()
                                                                        .length() - 1));
                                        expression.remove(index);
                                        expression.add(index, argument);
                                    }
                                }
                                // The rebuilt text is handed back through the holder, and true is
                                // returned only after it has been set.
                                finish.value = ConditionExpression
                                        .getExpression(expression);
                                return true;
                            }
                            return false;
                        }

                        // Operator value stored in Operator.operator for ISCOL. The operator's
                        // code and its display id are both the literal ISCOL, and @COLUMN is the
                        // pseudo-field used only on the dialog side.
                        public static final int IS_COLUMN = 100;
                        public static final String OPERATOR_ID_IS_COLUMN = "ISCOL";
                        public static final String OPERATOR_CODE_IS_COLUMN = "ISCOL";
                        public static final String FIELD_CURRENT_COLUMN = "@COLUMN";
                    };

                    // The master-detail export right is checked only when its control flag is on.
                    if (BoolStr
                            .getBoolean(SysParameterHelper
                                    .getValue("MD_TABLE_EXPORT_CONTROL_ENABLED"))) {
                        MdTablePanel.defaultExportable = SysUserPaHelper
                                .validate(null, "SYS_MD_TABLE_EXPORT",
                                        Global.UNKNOWN_ID, errMsg);
                    }
                    // Unlike export, the config rights for MdTablePanel and ChartPanel are checked
                    // on every sign-in.
                    MdTablePanel.defaultStorable = SysUserPaHelper
                            .validate(null, "SYS_MD_TABLE_CONFIG",
                                    Global.UNKNOWN_ID, errMsg);
                    if (BoolStr
                            .getBoolean(SysParameterHelper
                                    .getValue("CHART_EXPORT_CONTROL_ENABLED"))) {
                        ChartPanel.defaultExportable = SysUserPaHelper
                                .validate(null, "SYS_CHART_EXPORT",
                                        Global.UNKNOWN_ID, errMsg);
                    }
                    ChartPanel.defaultStorable = SysUserPaHelper.validate(null,
                            "SYS_CHART_CONFIG", Global.UNKNOWN_ID, errMsg);

                    // A non-empty reportServiceEnabled launch argument takes priority, and the
                    // REPORT_SERVICE_ENABLED system parameter is read only when that argument is
                    // absent or empty.
                    boolean reportServiceEnabled = false;
                    String reportServiceValue = (String) Workbench.argTable
                            .get("reportServiceEnabled");
                    if ((reportServiceValue != null)
                            && (reportServiceValue.length() > 0)) {
                        reportServiceEnabled = BoolStr
                                .getBoolean(reportServiceValue);
                    } else {
                        reportServiceEnabled = BoolStr
                                .getBoolean(SysParameterHelper
                                        .getValue("REPORT_SERVICE_ENABLED"));
                    }
                    // The report station is opened or closed on every sign-in, so signing in again
                    // can switch it.
                    if (reportServiceEnabled) {
                        SysReportStation.defaultInstance.open();
                    } else {
                        SysReportStation.defaultInstance.close();
                    }

                    AddressEditor.formula = SysParameterHelper
                            .getValue("ADDRESS_EDITOR_FORMULA");

                    // prepareData runs on this worker after every default above is set. Its result
                    // reaches prepared in finished.
                    return prepareData();
                }

                // An exception from getValue or prepared is shown, and the frame then goes through
                // the normal closing path, where checkClosing can still keep it open.
                @Override
                protected void finished() {
                    try {
                        prepared(getValue());
                    } catch (Exception e) {
                        JOptionPane.showMessageDialog(ClientFrame.this,
                                ExceptionFormat.format(e), ClientFrame.this.getTitle(),
                                JOptionPane.ERROR_MESSAGE);
                        dispatchEvent(new WindowEvent(ClientFrame.this,
                                WindowEvent.WINDOW_CLOSING));
                    }
                }

                @Override
                protected void interrupted() {
                    // An interrupted post-sign-in worker also starts closing the frame.
                    dispatchEvent(new WindowEvent(ClientFrame.this,
                            WindowEvent.WINDOW_CLOSING));
                }

                @Override
                protected void failed(Throwable throwable) {
                    // Any failure while applying parameters or in prepareData is shown, and then
                    // the frame starts closing.
                    JOptionPane.showMessageDialog(ClientFrame.this,
                            ExceptionFormat.format(throwable), ClientFrame.this.getTitle(),
                            JOptionPane.ERROR_MESSAGE);
                    dispatchEvent(new WindowEvent(ClientFrame.this,
                            WindowEvent.WINDOW_CLOSING));
                }
            }).start();

            // Returned once the worker has started, before the configuration finishes.
            return true;
        } finally {
            // Runs on every return path, including both early false returns.
            signingIn = false;
        }
    }

    /**
     * Signs out with a bounded wait. The remote signOut and the session close run on a worker
     * while the caller waits on lock for at most 2000 ms, and the worker is then interrupted
     * whether or not it finished. signedIn is cleared first, so a second call returns at once.
     */
    public void signOut() {
        if (!signedIn) {
            return;
        }

        signedIn = false;

        Object lock = new Object();
        VisibleWireWorker worker = new VisibleWireWorker(getTitle()) {
            @Override
            protected Object work() {
                ClientSession session = Consumer.getDefaultConsumer()
                        .getSession();
                // With no session there is nothing to sign out. Returning here skips the notify,
                // so the caller waits the full 2000 ms.
                if (session == null) {
                    return null;
                }

                VariantHolder okHolder = new VariantHolder();
                VariantHolder errMsgHolder = new VariantHolder();
                Registry registry = (Registry) new RMIProxy(session)
                        .newStub(Registry.class);
                // Errors are swallowed, so the notify below is still reached.
                try {
                    registry.signOut(okHolder, errMsgHolder);
                    session.close(true);
                } catch (Exception e1) {
                    // ignored
                }

                // Entering the lock waits until the caller is inside lock.wait, which releases it.
                // That is why the notify cannot be lost before the wait begins.
                synchronized (lock) {
                    lock.notify();
                }

                return null;
            }
        };

        // Wait at most two seconds for the sign-out to complete
        synchronized (lock) {
            // The worker is started while the caller holds lock, so it cannot notify before the
            // caller starts waiting.
            worker.start();
            try {
                lock.wait(2000);
                // Runs whether the wait ended by notify or by timeout, so a worker still blocked
                // in the remote call is interrupted.
                worker.interrupt();
            } catch (Exception e) {
                // ignore
            }

        }
    }

    public void exit() {
        // Follows the same path as the close button: windowClosing decides whether the frame
        // really closes.
        dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
    }

    public void connectionSetup() {
        // ConnectionDialog.edit is called with this frame as its argument.
        ConnectionDialog.edit(this);
    }

    protected boolean beforeSignIn() {
        // Called at the start of signIn, after checkClosing and before any sign-out or dialog.
        return true;
    }

    /**
     * Called after the credentials are stored and before the delay-loaded classes and the
     * configuration worker start.
     */
    protected void afterSignIn() {
    }

    protected Object prepareData() throws Exception {
        // Runs inside the post-sign-in worker once every static default is set. An exception fails
        // that worker, which shows it and starts closing the frame.
        return null;
    }

    /**
     * Receives prepareData's result in the worker's finished handler. An exception is shown, and
     * the frame then starts closing.
     */
    protected void prepared(Object o) throws Exception {
    }

    /**
     * 
     * @return True if closing, False otherwise.
     */
    protected boolean checkClosing() {
        // Consulted both before a new sign-in and when the window closes. A subclass returning
        // false blocks both.
        return true;
    }

    /**
     * Handles only event kind 1, and only while signed in and for the consumer's current session.
     * With reconnectTimes above 0, a timer calls connect after 500 ms and then every
     * reconnectInterval ms until the attempts are used up or a connect worker finishes. Otherwise
     * the user is asked whether to connect again.
     */
    public void processConsumerEvent(ClientSession session, int kind) {
        if (kind == 1) {
            if (!signedIn) {
                return;
            }
            // Compared with the consumer's current session, so events from a session that has
            // already been replaced are ignored.
            if (!session.equals(Consumer.getDefaultConsumer().getSession())) {
                return;
            }

            if (reconnectTimes > 0) {
                // A timer left from an earlier event is cancelled, so only one retry schedule runs
                // at a time.
                if (reconnectTimer != null) {
                    reconnectTimer.cancel();
                }

                reconnectTimer = new Timer();
                reconnectCompletedTimes = 0;
                // For example, reconnectTimes 3 and an interval of 3000 start attempts at about
                // 500, 3500 and 6500 ms, and then the timer cancels itself. connect only starts a
                // worker, so an attempt does not wait for the previous one to end.
                reconnectTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        connect();
                        // An attempt is counted when it starts, not when it ends.
                        if (++reconnectCompletedTimes >= reconnectTimes) {
                            reconnectTimer.cancel();
                            reconnectTimer = null;
                        }
                    }
                }, 500, reconnectInterval);
            } else {
                // invokeLater shows the confirmation dialog on the Swing event thread, whichever
                // thread delivered the event.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        if (JOptionPane
                                .showConfirmDialog(
                                        ClientFrame.this,
                                        resourceBundle
                                                .getString("MSG_RECONNECT_PROMPT"),
                                        getTitle(),
                                        JOptionPane.YES_NO_OPTION,
                                        JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                            // Any answer other than Yes, including closing the dialog, skips
                            // connect.
                            return;
                        }
                        connect();
                    }
                });
            }
        }
    }

    /**
     * Empty here. The constructor calls it before the design-time check.
     */
    private void initComponents() {

    }

    /**
     * Links the frame's life cycle to window events: opening starts sign-in, closing signs out and
     * disposes, and being closed ends the process.
     */
    private class ThisWindowListener extends WindowAdapter {
        @Override
        public void windowClosing(WindowEvent e) {
            // checkClosing may veto first. A non-empty report station queue then needs
            // confirmation, and confirming closes the station.
            boolean closable = checkClosing();

            // For example, with two queued reports, answering No keeps the window open and the
            // station running.
            if (closable && SysReportStation.defaultInstance.getQueueLength() > 0) {
                closable = JOptionPane.showConfirmDialog(
                        ClientFrame.this,
                        resourceBundle.getString("MSG_REPORT_STATION_CLOSE_PROMPT"),
                        getTitle(), JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION;

                if (closable) {
                    SysReportStation.defaultInstance.close();
                }
            }

            if (closable) {
                // Removed before signing out, so events raised while the session closes no longer
                // reach processConsumerEvent.
                Consumer.getDefaultConsumer().removeListener(ClientFrame.this);
                if (signedIn) {
                    ClientFrame.this.signOut();
                }
                // Disposing leads to windowClosed, which exits the JVM.
                ClientFrame.this.dispose();
            }
        }

        @Override
        public void windowOpened(WindowEvent e) {
            // The work area is published before sign-in, so the hooks and the post-sign-in worker
            // already see it.
            Workbench.workArea = ClientFrame.this.workAreaPane;

            // A refused or abandoned sign-in disposes the frame, which ends the process through
            // windowClosed.
            if (!ClientFrame.this.signIn(Workbench.argTable)) {
                ClientFrame.this.dispose();
            }
            // The launch credentials and the auto sign-in flag are removed after the first
            // attempt, so later calls to signIn() pass a table without them.
            Workbench.argTable.remove("userNumber");
            Workbench.argTable.remove("userPassword");
            Workbench.argTable.remove("userPasswordX");
            Workbench.argTable.remove("autoSignIn");
        }

        @Override
        public void windowClosed(WindowEvent e) {
            // Closing the main frame always ends the application with status 0.
            System.exit(0);
        }
    }
}
