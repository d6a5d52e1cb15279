/*
 * Shows a JInternalFrame inside a real JDialog so that it appears as a top-level, optionally modal
 * window. The constructors only pass flags on to JInternalFrame, and showModal hands this frame to
 * the static showAsDialog. showAsDialog picks the nearest JDialog or JFrame ancestor of a
 * component as the owner, removes the frame's own title bar and border, and puts the frame in the
 * dialog. Two listeners tie the two lifetimes together: closing the frame disposes the dialog, and
 * the dialog's close box runs the frame's close action.
 */
package com.jalratro.workbench.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.plaf.basic.BasicInternalFrameUI;

/**
 * Simple dialog box based on JInternalFrame
 */
public class JInternalDialog extends JInternalFrame
{
    private static final long serialVersionUID = -5057014492015629504L;

	public JInternalDialog()
    {
        this("", false, false, false, false);
    }

    public JInternalDialog(String title)
    {
        this(title, false, false, false, false);
    }

    public JInternalDialog(String title, boolean resizable)
    {
        this(title, resizable, false, false, false);
    }

    public JInternalDialog(String title, boolean resizable, boolean closable)
    {
        this(title, resizable, closable, false, false);
    }

    public JInternalDialog(String title, boolean resizable, boolean closable,
        boolean maximizable)
    {
        this(title, resizable, closable, maximizable, false);
    }

    public JInternalDialog(String title, boolean resizable, boolean closable,
        boolean maximizable, boolean iconifiable)
    {
        super(title, resizable, closable, maximizable, iconifiable);
    }

    public void showModal()
    {
        this.showModal(null);
    }

    /**
     * The argument only chooses the owner window and the centring point; this frame is what gets
     * shown, and null gives an unowned dialog centred on screen.
     */
    public void showModal(JInternalFrame dialog)
    {
        showAsDialog(dialog, this);
    }

    public static void showAsDialog(Component c, JInternalFrame frame)
    {
        showAsDialog(c, frame, true);
    }
    
    public static void showAsDialog(Component c, JInternalFrame frame,
        boolean modal)
    {
        final JInternalFrame frame0 = frame;
        final JDialog dialog;
        Container p = null;
        // The walk starts at c's parent, so a c that is itself a JFrame has no parent and yields
        // an unowned dialog.
        if (c != null)
            for (p = c.getParent();
                p != null && !(p instanceof JDialog) && !(p instanceof JFrame);
                p = p.getParent());
        if (p == null)
            dialog = new JDialog();
        else if (p instanceof JDialog)
            dialog = new JDialog((JDialog)p);
        else if (p instanceof JFrame)
            dialog = new JDialog((JFrame)p);
        else
            dialog = new JDialog();
        // The window listener below decides when to close, so a frame whose close action does
        // nothing keeps the dialog open.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        ((BasicInternalFrameUI)frame.getUI()).setNorthPane(null);
        frame.setBorder(null);
        // The listener removes itself after disposing, so a frame shown again later does not
        // dispose this old dialog a second time.
        frame.addInternalFrameListener(new InternalFrameAdapter()
        {
            public void internalFrameClosed(InternalFrameEvent e)
            {
                dialog.dispose();
                frame0.removeInternalFrameListener(this);
            }
        });
        // A new JInternalFrame starts hidden, so without this the dialog would pack and show an
        // empty area.
        frame.setVisible(true);
        dialog.setTitle(frame.getTitle());
        dialog.getContentPane().setLayout(new BorderLayout());
        dialog.getContentPane().add(frame, BorderLayout.CENTER);
        dialog.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                frame0.doDefaultCloseAction();
                // The frame is still visible only when its default close action refused to close
                // it.
                if (!frame0.isVisible())
                    dialog.dispose();
            }
        });
        dialog.setModal(modal);
        dialog.pack();
        dialog.setLocationRelativeTo(c);
        // With modal true, this call blocks until the dialog is disposed.
        dialog.setVisible(true);
    }
}
