/*
 * Read-only list of to-do entries, each of which can be opened as a workbench function. The
 * constructor builds the columns and toolbar through initComponents, then turns off insert, delete
 * and modify and hides the editing buttons. listEntity fetches the rows from a remote
 * SysTodoConsole stub, filtered by the "display all" check box, and toggling that box clicks the
 * refresh button. showStatus enables the open action only while rows exist, and OpenAction
 * launches the module, method and parameter string held in each selected row.
 */
package com.jalratro.workbench.todo.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.todo.intf.SysTodoConsole;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.Beans;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;

/**
 * 待办事区窗口
 */
public class SysTodoConsoleFrame extends SingleDataSetFrame
{
    private JCheckBox displayAllCheckBox;

    private JButton openButton;
    
    private OpenAction openAction = new OpenAction();

    protected Object listEntity(Object hint) throws Exception
    {
        // A fresh stub is built on every call from the default consumer's session.
        SysTodoConsole sysTodoConsole = (SysTodoConsole)new RMIProxy(Consumer
            .getDefaultConsumer().getSession())
            .newStub(SysTodoConsole.class);

        // condition is an in/out holder: it goes out holding an empty TransientRecordSet, and
        // whatever enquire leaves in it becomes the list; params is not read afterwards.
        VariantHolder condition = new VariantHolder();
        condition.value = new TransientRecordSet();

        VariantHolder params = new VariantHolder();
        // The flag is the inverse of the check box, so an unchecked box passes true and a checked
        // one passes false.
        sysTodoConsole.enquire(null, null,
            !displayAllCheckBox.isSelected(), condition, params);
        return condition.value;
    }
    
    protected void showStatus()
    {
        super.showStatus();
        
        // An empty result disables Open, so the action never runs with no rows to read.
        if (dataSet.rowCount() <= 0)
            openAction.setEnabled(false);
        else
            openAction.setEnabled(true);
    }

    private void initComponents() throws Exception
    {
        // The hidden MODULE, METHOD and PARM_STR columns are read by name in OpenAction, so their
        // names must stay in step with that code.
        Column todoId = new Column();
        todoId.setModel("SYS_TTP.TTP_ID");
        todoId.setVisible(0);
        
        Column title = new Column();
        title.setModel("SYS_TTP.TITLE");

        Column priv = new Column();
        priv.setModel("SYS_TTP.PRIV_ID");
        priv.setVisible(0);

        Column enquiry = new Column();
        enquiry.setModel("SYS_TTP.ENQUIRY");
        enquiry.setVisible(0);

        Column module = new Column();
        module.setModel("SYS_TTP.MODULE");
        module.setVisible(0);

        Column method = new Column();
        method.setModel("SYS_TTP.METHOD");
        method.setVisible(0);
        
        Column unitId = new Column();
        unitId.setModel("SYS_TODO_SUBS.LSND_UNIT_ID");
        unitId.setVisible(0);

        Column qty = new Column();
        qty.setModel("COL_MDL.INT_QTY");
        qty.setColumnName("QTY");
        
        Column parmStr = new Column();
        parmStr.setModel("SYS_FUNCTION.PARM_STR");
        parmStr.setPrecision(0);
        parmStr.setVisible(0);

        dataSet.setColumns(new Column[] { todoId, title, priv, enquiry, module,
            method, unitId, qty, parmStr });

        this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
            "CONSOLE_OF"), DataModel.getDefault().getCaption("SYS_TODO")));

        openButton = new JButton();
        openButton.setAction(openAction); 
        // The text is cleared so the button shows only the action's icon, with the caption left as
        // the tooltip.
        openButton.setText("");
        this.mainToolBar.add(openButton);
        this.mainToolBar.addSeparator();
        
        this.displayAllCheckBox = new JCheckBox();
        this.displayAllCheckBox
            .addActionListener(new NonEmptyOnlyCheckActionListener());
        this.displayAllCheckBox.setText(DataModel.getDefault().getCaption(
            "DISPLAY_ALL"));
        this.mainToolBar.add(displayAllCheckBox);
    }

    public SysTodoConsoleFrame()
    {
        // This is set before initComponents, so it is already in place while the columns and
        // toolbar are built.
        advancedFilterModeEnabled = false;

        try
        {
            initComponents();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        // These flags are set after initComponents and make the frame read-only.
        canInsert = false;
        canDelete = false;
        canModify = false;

        this.newButton.setVisible(false);
        this.saveButton.setVisible(false);
        this.cancelButton.setVisible(false);
        this.deleteButton.setVisible(false);
        // hide the tool bar separators
        this.mainToolBar.getComponent(mainToolBar.getComponentIndex(newButton) + 1).setVisible(false);
        // This relies on a separator sitting directly after the cancel button; if the toolbar
        // order changes, some other component is hidden instead.
        this.mainToolBar.getComponent(mainToolBar.getComponentIndex(cancelButton) + 1).setVisible(false);
        // Packing after the buttons are hidden sizes the window to the toolbar that is left.
        this.pack();
    }

    private class NonEmptyOnlyCheckActionListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            // The refresh runs listEntity again, which reads the new state of the check box.
            refreshButton.doClick();
        }
    }
    
    private class OpenAction extends AbstractAction
    {
        OpenAction()
        {
            super(DataModel.getDefault().getCaption("OPEN"), null);
            // The icon is loaded from the classpath only at run time, so the action can still be
            // built in a GUI designer.
            if (!Beans.isDesignTime())
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
                    "com/jalratro/workbench/resources/buttons/run.png")));
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("OPEN"));
        }
        
        public void actionPerformed(ActionEvent e)
        {
            // Each selected row launches its own function, one after another; the three Variants
            // are reused on each pass, and the values are trimmed before the launch.
            int[] rows = listTable.getSelectedRows();
            Variant moduleVariant = new Variant();
            Variant methodVariant = new Variant();
            Variant parmVariant = new Variant();
            for (int i = 0; i < rows.length; i++)
            {
                dataSet.getVariant("MODULE", rows[i], moduleVariant);
                dataSet.getVariant("METHOD", rows[i], methodVariant);
                dataSet.getVariant("PARM_STR", rows[i], parmVariant);
                Workbench.launchFunction(
                        moduleVariant.getString().trim(),
                        methodVariant.getString().trim(),
                        parmVariant.getString().trim());
            }
        }
    }
}
