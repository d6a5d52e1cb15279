package com.jalratro.workbench.swing;

import com.jalratro.econnect.DataModel;

import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

/**
 * Extended version of JOptionPane supporting multiline message and
 * copy-message-to-clipboard from context menu
 */
public class JOptionPane extends javax.swing.JOptionPane
{
	private static final long serialVersionUID = 1395836964352754556L;

	/**
	 * One listener, one popup menu and one copy action are shared by every label this class
	 * creates. sourceLabel holds the label that last opened the menu, so Copy always takes that
	 * label's text. The reference stays after the menu closes and is null until a label first
	 * opens the menu.
	 */
	private static MouseListener copyPopupListener = new MouseAdapter()
    {
        private JLabel sourceLabel = null;

        private JPopupMenu popupMenu = new JPopupMenu();

        private JMenuItem copyMenuItem = new JMenuItem();

        // This runs when the class is first loaded, so DataModel.getDefault() must already answer
        // getCaption by then. The "COPY" caption is read once and never refreshed.
        private Action copyAction = new AbstractAction(DataModel.getDefault()
            .getCaption("COPY"))
        {
            {
                // Ctrl+C is set as the item's accelerator, which the menu item displays beside its
                // caption.
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C,
                    KeyEvent.CTRL_MASK));
            }

            public void actionPerformed(ActionEvent e)
            {
                // The guard covers a Copy made before any label has opened the menu. The copied
                // text is the label's text as wrapMessage left it, so a multiline message is
                // copied in its HTML form with <br> tags. With a null owner, nothing is told when
                // the clipboard contents are later replaced.
                if (sourceLabel != null)
                    Toolkit
                        .getDefaultToolkit()
                        .getSystemClipboard()
                        .setContents(
                            new StringSelection(sourceLabel.getText()), null);
            }
        };

        {
            copyMenuItem.setAction(copyAction);
            popupMenu.add(copyMenuItem);
        }

        // Checked on both press and release because platforms differ on which of the two events is
        // the popup trigger.
        public void mousePressed(MouseEvent ev)
        {
            if (ev.isPopupTrigger())
                showPopup(ev);
        }

        public void mouseReleased(MouseEvent ev)
        {
            if (ev.isPopupTrigger())
                showPopup(ev);
        }

        private void showPopup(MouseEvent ev)
        {
            // A source that is not a JLabel still shows the menu, but sourceLabel keeps its
            // previous value.
            if (ev.getComponent() instanceof JLabel)
                sourceLabel = (JLabel)ev.getComponent();
            popupMenu.show(ev.getComponent(), ev.getX(), ev.getY());
        }
    };

    /**
     * Creates a JOptionPane with the "EMPTY" caption as message, the
     * JOptionPane.PLAIN_MESSAGE message type, and the JOptionPane.DEFAULT
     * option type. Refer to the comment for message in the constructor
     * {@link #JOptionPane(Object)}.
     */
    public JOptionPane()
    {
        // The "EMPTY" caption is looked up on every construction, and like any String message it
        // becomes a copyable label.
        this(DataModel.getDefault().getCaption("EMPTY"));
    }

    /**
     * Creates a JOptionPane with a specified message for display and the
     * JOptionPane.PLAIN_MESSAGE message type and the JOptionPane.DEFAULT
     * option type. The message argument can be an object that translates into
     * the following: 1) If it is a String, then a JLabel is constructed to
     * display the message; and if it contains carriage returns (\n\r, \n, or
     * \r), uses HTML format to display its contents as multiple lines; 2) If it
     * is a JComponent, displays this component; 3) If it is an Icon, this icon
     * is displayed with a JLabel; 4) If the object is an array, recurses for
     * each object and places them along with a strut in a Box; 5) Otherwise,
     * method relies on its toString method to display in a JLabel
     * 
     * @param message
     *            the Object to display
     */
    public JOptionPane(Object message)
    {
        this(message, javax.swing.JOptionPane.PLAIN_MESSAGE);
    }

    /**
     * Creates a JOptionPane with a specified message for display, and
     * specified message type, and the JOptionPane.DEFAULT option type. See
     * {@link #JOptionPane(Object)} constructor for a description of message.
     * 
     * @param message
     *            the Object to display
     * @param messageType
     *            the type of message to be displayed (ERROR_MESSAGE,
     *            INFORMATION_MESSAGE, WARNING_MESSAGE, QUESTION_MESSAGE, or
     *            PLAIN_MESSAGE)
     */
    public JOptionPane(Object message, int messageType)
    {
        this(message, messageType, javax.swing.JOptionPane.DEFAULT_OPTION);
    }

    /**
     * Creates a JOptionPane with a specified message for display, and
     * specified message type and option. See {@link #JOptionPane(Object)}
     * constructor for a description of message.
     * 
     * @param message
     *            the Object to display
     * @param messageType
     *            the type of message to be displayed (ERROR_MESSAGE,
     *            INFORMATION_MESSAGE, WARNING_MESSAGE, QUESTION_MESSAGE, or
     *            PLAIN_MESSAGE)
     * @param optionType
     *            the type of options availble to the user (DEFAULT,
     *            YES_NO_OPTION, or YES_NO_CANCEL_OPTION)
     */
    public JOptionPane(Object message, int messageType, int optionType)
    {
        this(message, messageType, optionType, null);
    }

    /**
     * Creates a JOptionPane with a specified message for display, and
     * specified message type, option type, and icon. See
     * {@link #JOptionPane(Object)} constructor for a description of message.
     * 
     * @param message The Object to display
     * @param messageType the type of message to be displayed (ERROR_MESSAGE,
     *            INFORMATION_MESSAGE, WARNING_MESSAGE, QUESTION_MESSAGE, or
     *            PLAIN_MESSAGE)
     * @param optionType the type of options availble to the user (DEFAULT,
     *            YES_NO_OPTION, or YES_NO_CANCEL_OPTION)
     * @param icon the Icon image to display
     */
    public JOptionPane(Object message, int messageType, int optionType,
        Icon icon)
    {
        this(message, messageType, optionType, icon, null);
    }

    /**
     * Creates a JOptionPane with a specified message for display, the
     * specified message type, option type, icon and options. See
     * {@link #JOptionPane(Object)} constructor for a description of message.
     * 
     * @param message The Object to display.
     * @param messageType the type of message to be displayed (ERROR_MESSAGE,
     *            INFORMATION_MESSAGE, WARNING_MESSAGE, QUESTION_MESSAGE, or
     *            PLAIN_MESSAGE)
     * @param optionType the type of options availble to the user (DEFAULT,
     *            YES_NO_OPTION, or YES_NO_CANCEL_OPTION)
     * @param icon the Icon image to display
     * @param options an array of objects indicating the possible choices the
     *            user can make; if the objects are components, they are
     *            rendered properly; non-Strings are rendered using their
     *            toString values
     */
    public JOptionPane(Object message, int messageType, int optionType,
        Icon icon, Object[] options)
    {
        this(message, messageType, optionType, icon, options, null);
    }

    /**
     * Creates a JOptionPane with a specified message for display, the
     * specified message type, option type, icon, options and the default
     * value. See {@link #JOptionPane(Object)} constructor for a description of
     * message.
     * 
     * @param message The Object to display.
     * @param messageType the type of message to be displayed (ERROR_MESSAGE,
     *            INFORMATION_MESSAGE, WARNING_MESSAGE, QUESTION_MESSAGE, or
     *            PLAIN_MESSAGE)
     * @param optionType the type of options availble to the user (DEFAULT,
     *            YES_NO_OPTION, or YES_NO_CANCEL_OPTION)
     * @param icon the Icon image to display
     * @param options an array of objects indicating the possible choices the
     *            user can make; if the objects are components, they are
     *            rendered properly; non-Strings are rendered using their
     *            toString values
     * @param initialValue the object representing the default value of the
     *            set of options
     */
    public JOptionPane(Object message, int messageType, int optionType,
        Icon icon, Object[] options, Object initialValue)
    {
        // Every constructor ends here, so a String message always reaches the base class as a
        // JLabel built by wrapMessage.
        super(wrapMessage(message), messageType, optionType, icon, options,
            initialValue);
    }

    /**
     * Show a modal information dialog with the message argument. See
     * {@link #JOptionPane(Object)} constructor for a description of message.
     * The dialog title defaults to the "WORKBENCH" caption, and its parent
     * frame defaults to the value returned by
     * {@link javax.swing.JOptionPane#getRootFrame()}.
     * 
     * @param parentComponent defines the parent's frame of the
     *            showMessageDialog component. (Component used to determine the
     *            frame)
     * @param message The Object to Display
     * @exception HeadlessException thrown if GraphicsEnvironment.isHeadless()
     *                returns true
     * @see #JOptionPane(Object)
     * @see javax.swing.JOptionPane#getRootFrame()
     */
    public static void showMessageDialog(Component parentComponent,
        Object message) throws HeadlessException
    {
        // Unqualified calls inside this class resolve to this class's overloads, which hide the
        // base class statics with the same signatures. That keeps every path going through
        // wrapMessage.
        showMessageDialog(parentComponent, message, DataModel.getDefault()
            .getCaption("WORKBENCH"), javax.swing.JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Show a modal dialog with a specified message for display and the title
     * and message type specified. The icon used in this dialog is determined
     * by the messageType parameter. See {@link #JOptionPane(Object)}
     * constructor for a description of message.
     * 
     * @param parentComponent determines the Frame in which the dialog is
     *            displayed; if null, or if the parentComponent has no Frame,
     *            a default Frame is used
     * @param message The Object to display
     * @param title the title string for the dialog
     * @param messageType the type of message to be displayed (ERROR_MESSAGE,
     *            INFORMATION_MESSAGE, WARNING_MESSAGE, QUESTION_MESSAGE, or
     *            PLAIN_MESSAGE)
     * @exception HeadlessException if GraphicsEnvironment.isHeadless returns
     *                true
     * @see #JOptionPane(Object)
     */
    public static void showMessageDialog(Component parentComponent,
        Object message, String title, int messageType)
        throws HeadlessException
    {
        showMessageDialog(parentComponent, message, title, messageType, null);
    }

    /**
     * Show a modal dialog with a specified message for display and a specified
     * title, message type and icon. See {@link #JOptionPane(Object)}
     * constructor for a description of message.
     * 
     * @param parentComponent determines the Frame in which the dialog is
     *            displayed; if null, or if the parentComponent has no Frame,
     *            a default Frame is used
     * @param message The Object to display
     * @param title the title string for the dialog
     * @param messageType the type of message to be displayed (ERROR_MESSAGE,
     *            INFORMATION_MESSAGE, WARNING_MESSAGE, QUESTION_MESSAGE, or
     *            PLAIN_MESSAGE)
     * @param icon the icon to display in the dialog
     * @exception HeadlessException if GraphicsEnvironment.isHeadless returns
     *                true
     * @see #JOptionPane(Object)
     */
    public static void showMessageDialog(Component parentComponent,
        Object message, String title, int messageType, Icon icon)
        throws HeadlessException
    {
        // This resolves to this class's eight-argument showOptionDialog, not the base one.
        // Removing that overload would silently skip the wrapping.
        showOptionDialog(parentComponent, message, title,
            javax.swing.JOptionPane.DEFAULT_OPTION, messageType, icon, null,
            null);
    }

    /**
     * Shows a modal question dialog with YES, NO and CANCEL choices. The
     * dialog title is taken from the "OptionPane.titleText" UI resource. See
     * {@link #JOptionPane(Object)} constructor for a description of message.
     * 
     * @param parentComponent determines the Frame in which the dialog is
     *            displayed; if null, or if the parentComponent has no Frame,
     *            a default Frame is used
     * @param message The Object to display
     * @return the user's choice
     * @exception HeadlessException if GraphicsEnvironment.isHeadless returns
     *                true
     * @see #JOptionPane(Object)
     */
    public static int showConfirmDialog(Component parentComponent,
        Object message) throws HeadlessException
    {
        // The title comes from the current look and feel's resources and is null if it defines no
        // "OptionPane.titleText".
        return showConfirmDialog(parentComponent, message, UIManager
            .getString("OptionPane.titleText"),
            javax.swing.JOptionPane.YES_NO_CANCEL_OPTION);
    }

    /**
     * Shows a modal question dialog with a specified title where the number
     * of choices is determined by the optionType parameter. See
     * {@link #JOptionPane(Object)} constructor for a description of message.
     * 
     * @param parentComponent determines the Frame in which the dialog is
     *            displayed; if null, or if the parentComponent has no Frame,
     *            a default Frame is used
     * @param message The Object to display
     * @param title the title string for the dialog
     * @param optionType an int designating the options available on the
     *            dialog: YES_NO_OPTION, or YES_NO_CANCEL_OPTION
     * @return the user's choice
     * @exception HeadlessException if GraphicsEnvironment.isHeadless returns
     *                true
     * @see #JOptionPane(Object)
     */
    public static int showConfirmDialog(Component parentComponent,
        Object message, String title, int optionType) throws HeadlessException
    {
        return showConfirmDialog(parentComponent, message, title, optionType,
            javax.swing.JOptionPane.QUESTION_MESSAGE);
    }

    /**
     * Shows a modal dialog with a specified title where the number of choices
     * and the icon are determined by optionType and message type parameters.
     * See {@link #JOptionPane(Object)} constructor for a description of
     * message.
     * 
     * @param parentComponent determines the Frame in which the dialog is
     *            displayed; if null, or if the parentComponent has no Frame,
     *            a default Frame is used
     * @param message The Object to display
     * @param title the title string for the dialog
     * @param optionType an integer designating the options available on the
     *            dialog: YES_NO_OPTION, or YES_NO_CANCEL_OPTION
     * @param messageType an integer designating the kind of message this is;
     *            primarily used to determine the icon from the pluggable Look
     *            and Feel: ERROR_MESSAGE, INFORMATION_MESSAGE,
     *            WARNING_MESSAGE, QUESTION_MESSAGE, or PLAIN_MESSAGE
     * @return an integer indicating the option chosen by the user
     * @exception HeadlessException if GraphicsEnvironment.isHeadless returns
     *                true
     * @see #JOptionPane(Object)
     */
    public static int showConfirmDialog(Component parentComponent,
        Object message, String title, int optionType, int messageType)
        throws HeadlessException
    {
        return showConfirmDialog(parentComponent, message, title, optionType,
            messageType, null);
    }

    /**
     * Shows a modal dialog with a specified title where the icon and number of
     * choices are determined by the messageType and optionType parameters. See
     * {@link #JOptionPane(Object)} constructor for a description of message.
     * 
     * @param parentComponent determines the Frame in which the dialog is
     *            displayed; if null, or if the parentComponent has no Frame,
     *            a default Frame is used
     * @param message The Object to display
     * @param title the title string for the dialog
     * @param optionType an int designating the options available on the
     *            dialog: YES_NO_OPTION, or YES_NO_CANCEL_OPTION
     * @param messageType an int designating the kind of message this is;
     *            primarily used to determine the icon from the pluggable Look
     *            and Feel: ERROR_MESSAGE, INFORMATION_MESSAGE,
     *            WARNING_MESSAGE, QUESTION_MESSAGE, or PLAIN_MESSAGE
     * @param icon The icon to display in the dialog
     * @return an integer indicating the option chosen by the user
     * @exception HeadlessException if GraphicsEnvironment.isHeadless returns
     *                true
     * @see #JOptionPane(Object)
     */
    public static int showConfirmDialog(Component parentComponent,
        Object message, String title, int optionType, int messageType,
        Icon icon) throws HeadlessException
    {
        return showOptionDialog(parentComponent, message, title, optionType,
            messageType, icon, null, null);
    }

    /**
     * Brings up a modal dialog with a specified icon, where the initial choice
     * is determined by the initialValue parameter and the number of choices is
     * determined by the optionType parameter. If optionType is
     * YES_NO_OPTION, or YES_NO_CANCEL_OPTION and the options parameter is
     * null, then the options are equivalent to the standard option sets.
     * <p>
     * If optionType is OK_CANCEL_OPTION, or YES_NO_CANCEL_OPTION and options
     * does not contain one of the following values, then the value is given a
     * special wrapper object: YES_OPTION, NO_OPTION, CANCEL_OPTION. On return,
     * if the value[s] returned from the dialog are wrapped, then they are
     * returned as the previously described constants rather than the actual
     * objects.
     * 
     * @param parentComponent determines the Frame in which the dialog is
     *            displayed; if null, or if the parentComponent has no Frame,
     *            a default Frame is used
     * @param message The Object to display
     * @param title The title string for the dialog
     * @param optionType an int designating the options available on the
     *            dialog: YES_NO_OPTION, or YES_NO_CANCEL_OPTION
     * @param messageType an int designating the kind of message this is;
     *            primarily used to determine the icon from the pluggable Look
     *            and Feel: ERROR_MESSAGE, INFORMATION_MESSAGE,
     *            WARNING_MESSAGE, QUESTION_MESSAGE, or PLAIN_MESSAGE
     * @param icon The icon to display in the dialog
     * @param options An array of objects indicating the possible choices the
     *            user can make; if the objects are components, they are
     *            rendered properly; non-Strings are rendered using their
     *            toString value; null implies the options are determined by
     *            the L&F
     * @param initialValue The object representing the default value of the set
     *            of options
     * @return an integer indicating the option chosen by the user, or
     *         CLOSED_OPTION if the user closed the dialog
     * @exception HeadlessException if GraphicsEnvironment.isHeadless returns
     *                true
     * @see #JOptionPane(Object)
     */
    public static int showOptionDialog(Component parentComponent,
        Object message, String title, int optionType, int messageType,
        Icon icon, Object[] options, Object initialValue)
    {
        // This call must be qualified with the base class; an unqualified call would resolve to
        // this same method and recurse without end.
        return javax.swing.JOptionPane.showOptionDialog(parentComponent,
            wrapMessage(message), title, optionType, messageType, icon,
            options, initialValue);
    }

    /**
     * Show an internal information dialog with the message argument used as
     * the display object. See {@link #JOptionPane(Object)} constructor for a
     * description of message. The dialog title defaults to the "WORKBENCH"
     * caption.
     * 
     * @param parentComponent determines the Frame in which the dialog is
     *            displayed; if null, or if the parentComponent has no Frame,
     *            a default Frame is used
     * @param message The Object to display
     * @see #JOptionPane(Object)
     */
    public static void showInternalMessageDialog(Component parentComponent,
        Object message)
    {
        // Uses the same "WORKBENCH" default title as showMessageDialog, but the dialog is shown as
        // an internal frame.
        showInternalMessageDialog(parentComponent, message, DataModel
            .getDefault().getCaption("WORKBENCH"),
            javax.swing.JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Show a modal dialog with a specified message and title and message type.
     * See {@link #JOptionPane(Object)} constructor for a description of
     * message.
     * 
     * @param parentComponent determines the Frame in which the dialog is
     *            displayed; if null, or if the parentComponent has no Frame,
     *            a default Frame is used
     * @param message The Object to display
     * @param title The title string for the dialog
     * @param messageType The type of message to be displayed (ERROR_MESSAGE,
     *            INFORMATION_MESSAGE, WARNING_MESSAGE, QUESTION_MESSAGE, or
     *            PLAIN_MESSAGE)
     * @see #JOptionPane(Object)
     */
    public static void showInternalMessageDialog(Component parentComponent,
        Object message, String title, int messageType)
    {
        showInternalMessageDialog(parentComponent, message, title, messageType,
            null);
    }

    /**
     * Show a modal dialog with a specified message and title and a specified
     * icon. Messages are regular objects; for details, refer to the
     * {@link #JOptionPane(Object)} constructor. Icons are drawn from the
     * current Look and Feel.
     * 
     * @param parentComponent determines the Frame in which the dialog is
     *            displayed; if null, or if the parentComponent has no Frame,
     *            a default Frame is used
     * @param message The Object to display
     * @param title The title string for the dialog
     * @param messageType The type of message to be displayed (ERROR_MESSAGE,
     *            INFORMATION_MESSAGE, WARNING_MESSAGE, QUESTION_MESSAGE, or
     *            PLAIN_MESSAGE)
     * @param icon An icon to display in the dialog that helps the user
     *            visually identify the kind of message that is being displayed
     * @see #JOptionPane(Object)
     */
    public static void showInternalMessageDialog(Component parentComponent,
        Object message, String title, int messageType, Icon icon)
    {
        // This resolves to this class's showInternalOptionDialog, the single point where internal
        // dialogs wrap the message.
        showInternalOptionDialog(parentComponent, message, title,
            javax.swing.JOptionPane.DEFAULT_OPTION, messageType, icon, null,
            null);
    }

    /**
     * Show an internal question dialog with YES, NO and CANCEL choices.
     * Message argument is the object used as the displayed object. See
     * {@link #JOptionPane(Object)} constructor for a description of message.
     * The dialog title is taken from the "OptionPane.titleText" UI resource.
     * 
     * @param parentComponent determines the Frame in which the dialog is
     *            displayed; if null, or if the parentComponent has no Frame,
     *            a default Frame is used
     * @param message The Object to display
     * @return an integer indicating the option chosen by the user
     * @see #JOptionPane(Object)
     */
    public static int showInternalConfirmDialog(Component parentComponent,
        Object message)
    {
        return showInternalConfirmDialog(parentComponent, message, UIManager
            .getString("OptionPane.titleText"),
            javax.swing.JOptionPane.YES_NO_CANCEL_OPTION);
    }

    /**
     * Show an internal question dialog where the number of choices is
     * determined by the optionType parameter and the title by the title
     * parameter. See {@link #JOptionPane(Object)} constructor for a
     * description of message.
     * 
     * @param parentComponent determines the Frame in which the dialog is
     *            displayed; if null, or if the parentComponent has no Frame,
     *            a default Frame is used
     * @param message The Object to display
     * @param title The title string for the dialog
     * @param optionType An int designating the options available on the
     *            dialog: YES_NO_OPTION, or YES_NO_CANCEL_OPTION
     * @return an integer indicating the option chosen by the user
     * @see #JOptionPane(Object)
     */
    public static int showInternalConfirmDialog(Component parentComponent,
        Object message, String title, int optionType)
    {
        return showInternalConfirmDialog(parentComponent, message, title,
            optionType, javax.swing.JOptionPane.QUESTION_MESSAGE);
    }

    /**
     * Show an internal dialog where the number of choices and icon are
     * determined by the optionType and messageType parameters. See
     * {@link #JOptionPane(Object)} constructor for a description of message.
     * 
     * @param parentComponent determines the Frame in which the dialog is
     *            displayed; if null, or if the parentComponent has no Frame,
     *            a default Frame is used
     * @param message The Object to display
     * @param title The title string for the dialog
     * @param optionType An int designating the options available on the
     *            dialog: YES_NO_OPTION, or YES_NO_CANCEL_OPTION
     * @param messageType An int designating the kind of message this is:
     *            ERROR_MESSAGE, INFORMATION_MESSAGE, WARNING_MESSAGE,
     *            QUESTION_MESSAGE, or PLAIN_MESSAGE
     * @return an integer indicating the option chosen by the user
     * @see #JOptionPane(Object)
     */
    public static int showInternalConfirmDialog(Component parentComponent,
        Object message, String title, int optionType, int messageType)
    {
        return showInternalConfirmDialog(parentComponent, message, title,
            optionType, messageType, null);
    }

    /**
     * Show an internal dialog with a specified title, option type, message
     * type and icon. See {@link #JOptionPane(Object)} constructor for a
     * description of message.
     * 
     * @param parentComponent determines the Frame in which the dialog is
     *            displayed; if null, or if the parentComponent has no Frame,
     *            a default Frame is used
     * @param message The Object to display
     * @param title The title string for the dialog
     * @param optionType An int designating the options available on the
     *            dialog: YES_NO_OPTION, or YES_NO_CANCEL_OPTION
     * @param messageType An int designating the kind of message this is:
     *            ERROR_MESSAGE, INFORMATION_MESSAGE, WARNING_MESSAGE,
     *            QUESTION_MESSAGE, or PLAIN_MESSAGE
     * @param icon the icon to display in the dialog
     * @return an integer indicating the option chosen by the user
     * @see #JOptionPane(Object)
     */
    public static int showInternalConfirmDialog(Component parentComponent,
        Object message, String title, int optionType, int messageType,
        Icon icon)
    {
        return showInternalOptionDialog(parentComponent, message, title,
            optionType, messageType, icon, null, null);
    }

    /**
     * Brings up a modal dialog with a specified icon, where the initial choice
     * is determined by the initialValue parameter and the number of choices is
     * determined by the optionType parameter. If optionType is YES_NO_OPTION,
     * or YES_NO_CANCEL_OPTION and the options parameter is null, then the
     * options are equivalent to the standard option sets. If optionType is
     * OK_CANCEL_OPTION, or YES_NO_CANCEL_OPTION and options does not contain
     * one of the following values, then the value is given a special wrapper
     * object: YES_OPTION, NO_OPTION, CANCEL_OPTION. On return, if the value[s]
     * returned from the dialog are wrapped, then they are returned as the
     * previously described constants rather than the actual objects. See
     * {@link #JOptionPane(Object)} constructor for a description of message.
     * 
     * @param parentComponent determines the Frame in which the dialog is
     *            displayed; if null, or if the parentComponent has no Frame,
     *            a default Frame is used
     * @param message The Object to display
     * @param title The title string for the dialog
     * @param optionType An int designating the options available on the
     *            dialog: YES_NO_OPTION, or YES_NO_CANCEL_OPTION
     * @param messageType An int designating the kind of message this is; this
     *            is used to obtain a default icon from the look and feel:
     *            ERROR_MESSAGE, INFORMATION_MESSAGE, WARNING_MESSAGE,
     *            QUESTION_MESSAGE, or PLAIN_MESSAGE
     * @param icon An icon to display in the dialog that helps the user
     *            visually identify the kind of message that is being displayed
     * @param options An array of objects indicating the possible choices the
     *            user can make; if the objects are components, they are
     *            rendered properly; non-String objects are rendered using
     *            their toString methods; if this parameter is null , the
     *            options are determined by the Look and Feel
     * @param initialValue the object representing the default value of the set
     *            of options
     * @return an integer indicating the option chosen by the user, or the
     *         value CLOSED_OPTION if the user closed the dialog without making
     *         a selection
     * @see #JOptionPane(Object)
     */
    public static int showInternalOptionDialog(Component parentComponent,
        Object message, String title, int optionType, int messageType,
        Icon icon, Object[] options, Object initialValue)
    {
        // Qualified for the same reason as in showOptionDialog; unqualified, this method would
        // call itself.
        return javax.swing.JOptionPane.showInternalOptionDialog(
            parentComponent, wrapMessage(message), title, optionType,
            messageType, icon, options, initialValue);
    }

    /**
     * Turns a String message into a JLabel carrying the copy menu. Any other object, null
     * included, is returned unchanged, and Strings inside an array message are not wrapped.
     */
    private static Object wrapMessage(Object message)
    {
        if (message != null && message instanceof String)
        {
            String s = (String)message;
            // Only a string that contains a line break and does not already begin with "<html>"
            // (in any case) is converted. The min() keeps substring in range for strings shorter
            // than six characters, such as "" or "OK". "\r\n" and "\n\r" are replaced before the
            // lone characters so each pair becomes one break, not two: "a\r\nb\nc" becomes
            // "<html>a<br>b<br>c</html>".
            if (!s.substring(0, Math.min(s.length(), 6)).equalsIgnoreCase(
                "<html>")
                && (s.indexOf('\n') >= 0 || s.indexOf('\r') >= 0))
                s = "<html>"
                    + s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                        .replace("\r\n", "<br>").replace("\n\r", "<br>").replace(
                        "\n", "<br>").replace("\r", "<br>") + "</html>";
            // A single-line string also becomes a label, so the base class always displays this
            // component instead of building its own text.
            JLabel label = new JLabel(s);
            label.addMouseListener(copyPopupListener);
            return label;
        }
        else
            return message;
    }
}
