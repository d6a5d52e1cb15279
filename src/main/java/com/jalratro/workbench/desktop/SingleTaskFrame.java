/*
 * Runs one function in a window whose desktop pane shows that function's internal frame with no
 * title bar, border or window controls, maximised to fill the window. After sign-in it launches
 * the function from the id, method and parameters given at construction. It then takes the pane's
 * first component as the active frame and mirrors its title on the outer window. Closing asks each
 * internal frame to close and stops at the first one that stays visible. Removing the active frame
 * disposes the window unless a sign-in is under way.
 */
package com.jalratro.workbench.desktop;

import com.jalratro.econnect.DataModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.SystemColor;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.WindowConstants;
import javax.swing.plaf.basic.BasicInternalFrameUI;

/**
 * Single Task Frame.
 */
@SuppressWarnings("serial")
public class SingleTaskFrame extends ClientFrame {

  /**
   * Constructor.
   * 
   * @param funcId the function id
   * @param methodName the method name
   * @param parmStr the parameter string
   */
  public SingleTaskFrame(String funcId, String methodName, String parmStr) {
    initComponents2();
    this.funcId = funcId;
    this.methodName = methodName;
    this.parmStr = parmStr;
    // Must follow initComponents2, which creates desktopPane. Before that call the field would
    // still be null.
    this.workAreaPane = desktopPane;
  }

  /**
   * Init components.
   */
  private void initComponents2() {
    setTitle(DataModel.getDefault().getCaption("WORKBENCH"));

    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

    desktopPane = new JDesktopPane();
    getContentPane().add(desktopPane, BorderLayout.CENTER);
    desktopPane.setBackground(SystemColor.desktop);
    desktopPane.addContainerListener(new WorkAreaPaneContainerListener());
  }

  @Override
  protected void afterSignIn() {
    // Launch the function
    Workbench.launchFunction(funcId, methodName, parmStr);
    // Single task mode
    if (desktopPane.getComponentCount() > 0
        && desktopPane.getComponent(0) instanceof JInternalFrame) {
      // Only the pane's first component is taken as the task frame. Removing its north pane
      // removes the title bar and its buttons.
      activeFrame = (JInternalFrame) desktopPane.getComponent(0);
      ((BasicInternalFrameUI) activeFrame.getUI()).setNorthPane(null);
      activeFrame.setResizable(false);
      activeFrame.setIconifiable(false);
      try {
        // A vetoed maximise is ignored, and the frame keeps its current size.
        activeFrame.setMaximum(true);
      } catch (java.beans.PropertyVetoException e) {
      }
      activeFrame.setMaximizable(false);
      activeFrame.setClosable(false);
      activeFrame.setBorder(null);

      setTitle(activeFrame.getTitle());
      // Keeps the outer window's title in step with later title changes of the task frame.
      activeFrame.addPropertyChangeListener(
        JInternalFrame.TITLE_PROPERTY,
        new PropertyChangeListener() {
          public void propertyChange(PropertyChangeEvent evt) {
            setTitle((String) evt.getNewValue());
          }
        }
      );
    }
  }

  @Override
  protected boolean checkClosing() {
    boolean result = true;

    for (Component component : desktopPane.getComponents()) {
      if (component instanceof JInternalFrame) {
        JInternalFrame subFrame = (JInternalFrame) component;

        // An iconified frame is restored and brought to front before its close action runs. A veto
        // on restoring aborts the whole close.
        if (subFrame.isIcon()) {
          try {
            subFrame.setIcon(false);
          } catch (PropertyVetoException pve) {
            return false;
          }
          subFrame.moveToFront();
        }

        subFrame.doDefaultCloseAction();

        // A frame still visible after its default close action refused to close. Closing stops
        // there, and later frames are not asked.
        if (subFrame.isVisible()) {
          return false;
        }
      }
    }

    return result;
  }

  private JDesktopPane desktopPane;
  private JInternalFrame activeFrame = null;

  private String funcId;
  private String methodName;
  private String parmStr;

  /**
   * Work Area Pane Container Listener.
   */
  private class WorkAreaPaneContainerListener extends ContainerAdapter {
    @Override
    public void componentRemoved(ContainerEvent e) {
      // Losing the active frame closes the whole window, except while the inherited signingIn flag
      // is set.
      if (e.getChild() == activeFrame) {
        if (!signingIn) {
          dispose();
        }
      }
    }
  }
}
