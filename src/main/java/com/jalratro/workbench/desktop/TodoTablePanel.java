/*
 * Shows a read-only table of to-do rows held in a local StorageDataSet and lets the user launch
 * the function a row names. A caller fills it through load and may bind a button, which Refresh
 * clicks to fetch again; toggling the display-all box clicks Refresh, so any reload goes through
 * that bound button. Moving to a row enables Open only when the row's QTY is above zero. Open or a
 * double-click then calls launchTodo, which either launches at once or builds a popup of choices
 * parsed from PARM_STR.
 */
package com.jalratro.workbench.desktop;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientdataset.DataSetHelper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.border.TitledBorder;

public class TodoTablePanel extends JPanel {
  private StorageDataSet dataSet;
  private JButton openButton;
  private JPanel spacerPanel;
  private JButton refreshButton;
  private JCheckBox displayAllCheckBox;
  private JdbTable table;
  private JPanel buttonPanel;
  private TableScrollPane scrollPane;
  private JPopupMenu popupMenu;
  private JButton boundButton;
  /**
   * Every popup item shares this listener. It reads MODULE and METHOD from whatever row is current
   * at click time, so it relies on the cursor staying where it was when the menu was built. The
   * item's action command becomes the parameter string.
   */
  private ActionListener launchListener = new ActionListener() {
    public void actionPerformed(ActionEvent event) {
      Workbench.launchFunction(
          dataSet.getString("MODULE"),
          dataSet.getString("METHOD"),
          event.getActionCommand());
    }
  };

  public TodoTablePanel() {
    initComponents();
  }  

  private void launchTodo() {
    String module = dataSet.getString("MODULE");

    // A row with an empty MODULE launches nothing.
    if (module.length() == 0) return;
    
    String method = dataSet.getString("METHOD");
    String parmStr = dataSet.getString("PARM_STR");

    int idx;
    
    // A PARM_STR that opens with a brace group builds a menu of choices. For example,
    // "{A=Alpha,x;B=Beta}tail" gives item "Alpha[x]" with command "<A>tail" and item "Beta" with
    // command "<B>tail".
    if (parmStr.length() > 0 && 
        parmStr.charAt(0) == '{' &&
        (idx = parmStr.indexOf('}')) > 0) {
      // Clears the items from an earlier launch so the menu holds only the current row's choices.
      popupMenu.removeAll();

      String[] fields = parmStr.substring(1, idx).split(";");
      
      for (String f : fields) {
        String[] kv = f.split("=");
        JMenuItem item = new JMenuItem();
        String vs[] = kv[1].split(",");

        item.setText(vs[0] + (vs.length > 1 ? "[" + vs[1] + "]" : ""));
        item.setActionCommand("<" + kv[0] + ">" + parmStr.substring(idx + 1));
        item.addActionListener(launchListener);
        
        popupMenu.add(item);
      }
      
      // The menu opens at the mouse pointer. The screen position is turned into an offset from the
      // bound button, or from (0, 0) when no button is bound.
      if (popupMenu.getComponentCount() > 0) {
        Point p = MouseInfo.getPointerInfo().getLocation();
        Point bp = (boundButton != null) ? boundButton.getLocationOnScreen() 
            : new Point(0, 0);
            
        popupMenu.show(boundButton, p.x - bp.x, p.y - bp.y);
      }
    } else {
      // Any string without a leading brace group, including an empty one, is passed through whole.
      Workbench.launchFunction(module, method, parmStr);
    }
  }
  
  /**
   * The bound button is both the action Refresh triggers and the anchor for the choice popup.
   */
  public void bind(JButton button) {
    boundButton = button;
  }
  
  /**
   * Replaces all rows. Moving to row 0 fires the navigation listener, which sets Open from that
   * row's QTY. With no rows no navigation happens, so Open has to be disabled here.
   */
  public void load(RecordSet rs) {
    dataSet.empty();
    DataSetHelper.loadFromRecordSet(dataSet, rs);

    if (dataSet.getRowCount() > 0) {
      dataSet.goToRow(0);
    } else {
      openButton.setEnabled(false);
    }
  }
  
  public boolean isDisplayAllItems() {
    return displayAllCheckBox.isSelected();
  }
  
  public void setDisplayAllItems(boolean all) {
    // Returns early when the box already matches, so only a real change reaches the item listener
    // and its refresh.
    if (displayAllCheckBox.isSelected() == all) return;
    
    displayAllCheckBox.setSelected(all);
  }
  
  private void initComponents() {
    dataSet = new StorageDataSet();
    dataSet.addNavigationListener(new NavigationListener() {
      public void navigated(NavigationEvent event) {
        // Open follows the sign of QTY: 3 enables it, while 0 or -1 disables it.
        openButton.setEnabled(dataSet.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) > 0);
      }
    });
    
    // Columns hidden with setVisible(0) still carry the data launchTodo reads. column7 is renamed
    // QTY, the name the navigation listener reads.
    Column column1 = new Column("SYS_TTP.TTP_ID");
    column1.setVisible(0);
    
    Column column2 = new Column("SYS_TTP.TITLE");
    
    Column column3 = new Column("SYS_TTP.PRIV_ID");
    column3.setVisible(0);
    
    Column column4 = new Column("SYS_TTP.ENQUIRY");
    column4.setVisible(0);
    
    Column column5 = new Column("SYS_TTP.MODULE");
    column5.setVisible(0);

    Column column6 = new Column("SYS_TTP.METHOD");
    column6.setVisible(0);
    
    Column column7 = new Column("COL_MDL.INT_QTY");
    column7.setColumnName("QTY");
    
    Column column8 = new Column("SYS_FUNCTION.PARM_STR");
    column8.setVisible(0);
    column8.setPrecision(0);
    
    dataSet.setColumns(new Column[] {column1, column2, column3, column4, 
        column5, column6, column7, column8});
    dataSet.open();
    
    setLayout(new BorderLayout());
    setBorder(new TitledBorder(null, DataModel.getDefault().getCaption(
        "SYS_TODO"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
        null, null));

    scrollPane = new TableScrollPane();
    add(scrollPane);

    table = new JdbTable();
    table.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent event) {
          // A double-click launches only while Open is enabled, so rows without a positive QTY
          // can't be launched this way either.
          if (event.getClickCount() >= 2 && openButton.isEnabled()) launchTodo();
      }
    });
    table.setDataSet(dataSet);
    table.setEditable(false);

    scrollPane.setViewportView(table);
    // The preferred size is measured in row heights: 10 rows wide and 15 rows tall.
    scrollPane.setPreferredSize(new Dimension(
        table.getRowHeight() * 10, table.getRowHeight() * 15));

    buttonPanel = new JPanel();
    GridBagLayout layout = new GridBagLayout();
    // Five-pixel gap tracks lie around the component tracks. Columns 1, 3 and 5 hold the check
    // box, Refresh and Open. The weight-1 spacer in column 2 takes the spare width, keeping the
    // check box left and the buttons right.
    layout.rowHeights = new int[] {5, 0, 5};

    layout.columnWidths = new int[] {5, 0, 5, 0, 5, 0, 5};
    buttonPanel.setLayout(layout);
    add(buttonPanel, BorderLayout.SOUTH);

    displayAllCheckBox = new JCheckBox();
    displayAllCheckBox.addItemListener(new ItemListener() {

      public void itemStateChanged(ItemEvent event) {
        // Changing the display-all setting fetches the list again through Refresh.
        refreshButton.doClick();
      }
      
    });
        
    displayAllCheckBox.setText(DataModel.getDefault().getCaption("DISPLAY_ALL"));
    buttonPanel.add(displayAllCheckBox, new GridBagConstraints(1, 1, 1, 1, 0,
        0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0,
            0, 0), 0, 0));

    spacerPanel = new JPanel();
    buttonPanel.add(spacerPanel, new GridBagConstraints(2, 1, 1, 1, 1, 0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));

    refreshButton = new JButton();
    refreshButton.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent event) {
            // Refresh does nothing when no button is bound or the panel is hidden.
            if (boundButton != null && isVisible()) boundButton.doClick();
          }
      
    });
    refreshButton.setText(DataModel.getDefault().getCaption("REFRESH"));
    buttonPanel.add(refreshButton, new GridBagConstraints(3, 1, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));

    openButton = new JButton();
    openButton.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        launchTodo();
          }
      
    });
    openButton.setText(DataModel.getDefault().getCaption("OPEN"));
    buttonPanel.add(openButton, new GridBagConstraints(5, 1, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));
    
    // launchTodo fills this menu anew each time it shows choices.
    popupMenu = new JPopupMenu();
  }
}
