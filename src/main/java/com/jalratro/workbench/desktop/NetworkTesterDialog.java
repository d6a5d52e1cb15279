/*
 * Measures round trips to the server by echoing a random text payload a chosen number of times
 * through a console stub, showing progress and elapsed seconds. Two spinners set the payload size
 * and repeat count. Start runs the single shared worker, whose hooks build the payload, loop the
 * echo calls, update the progress bar and seconds field, report failures and restore the buttons.
 * Stop, the window's close box and the Close button all interrupt that same worker. The run's
 * start time is kept in a field that the progress and finish updates subtract from.
 */
package com.jalratro.workbench.desktop;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.intf.Console;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Random;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

public class NetworkTesterDialog extends JDialog {
    private JTextField elapsedField;
    private JLabel elapsedLabel;
    private JLabel progressLabel;
    private JPanel spacerPanel;
    private JSpinner timesSpinner;
    private JSpinner packageSizeSpinner;
    private JLabel timesLabel;
    private JLabel packageSizeLabel;
    private JButton stopButton;
    private JButton closeButton;
    private JButton startButton;
    private JProgressBar progressBar;
    private JPanel buttonPanel;
    private JPanel optionPanel;

    /**
     * Null until the worker's prepare hook sets it; stepReached and finished subtract it, so they
     * rely on prepare having run for the current run.
     */
    private Date startTime=null;

    /**
     * Loads the bundle named Res in this class's package; getBundle throws
     * MissingResourceException if it is absent, which fails class initialisation.
     */
    private static ResourceBundle bundle = ResourceBundle
	.getBundle(NetworkTesterDialog.class.getPackage().getName() + ".Res");

    public NetworkTesterDialog(Frame owner){
      super(owner);
      initComponents();

      pack();

      // Registers the content pane under this class's full name as its help key.
      HelpManager.getDefault().registerHelpKey(this.getContentPane(), this.getClass().getName());

    }

    private void initComponents() {
      this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption("TESTER_OF"), 
					DataModel.getDefault().getCaption("NETWORK")));
      this.addWindowListener(new ThisWindowListener());
      // Closing through the title bar does nothing by itself, so every close goes through
      // ThisWindowListener, which interrupts the worker before disposing.
      this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
      this.setModal(true);

      optionPanel = new JPanel();
      optionPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("OPTION"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
      final GridBagLayout gridBagLayout = new GridBagLayout();
      // Odd rows 1, 3, 5 and 7 are fixed 5-pixel gaps and components sit in the even rows 0, 2, 4
      // and 6; columns 0 and 3 are 5-pixel margins, labels go in column 1 and inputs in column 2.
      gridBagLayout.rowHeights = new int[] {0,5,0,5,0,5,0,5};
      gridBagLayout.columnWidths = new int[] {5,0,0,5};
      optionPanel.setLayout(gridBagLayout);
      getContentPane().add(optionPanel, BorderLayout.CENTER);

      packageSizeLabel = new JLabel();
      packageSizeLabel.setText(bundle.getString("PACKAGE_SIZE") + DataModel.getDefault().promptSymbol);
      optionPanel.add(packageSizeLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      packageSizeSpinner = new JSpinner();
      SpinnerNumberModel numberModel1 = new SpinnerNumberModel();
      // Payload length is limited to between 1 and 10,000,000 characters.
      numberModel1.setMaximum(new Integer(10000000));
      numberModel1.setMinimum(new Integer(1));
      packageSizeSpinner.setModel(numberModel1);
      // The boxed Integer matches the model's Integer bounds, so the Integer casts in prepare and
      // work hold.
      packageSizeSpinner.setValue(200);
      optionPanel.add(packageSizeSpinner, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

      timesLabel = new JLabel();
      timesLabel.setText(bundle.getString("TIMES") + DataModel.getDefault().promptSymbol);
      optionPanel.add(timesLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      timesSpinner = new JSpinner();
      SpinnerNumberModel numberModel2 = new SpinnerNumberModel();
      // Repeat count ranges from 1 to 10,000, so i*100 in work stays under 1,000,000 and cannot
      // overflow an int.
      numberModel2.setMaximum(new Integer(10000));
      numberModel2.setMinimum(new Integer(1));
      timesSpinner.setModel(numberModel2);
      timesSpinner.setValue(100);
      optionPanel.add(timesSpinner, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

      elapsedLabel = new JLabel();
      elapsedLabel.setText(bundle.getString("ELAPSED_TIME") + DataModel.getDefault().promptSymbol);
      optionPanel.add(elapsedLabel, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      spacerPanel = new JPanel();
      // Gap row 3 gets a height equal to the package-size label's preferred width, and its weighty
      // of 1.0 gives it any extra vertical space.
      spacerPanel.setPreferredSize(new Dimension(0, packageSizeLabel.getPreferredSize().width));
      spacerPanel.setLayout(new BorderLayout());
      optionPanel.add(spacerPanel, new GridBagConstraints(2, 3, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      progressLabel = new JLabel();
      progressLabel.setText(bundle.getString("PROGRESS") + DataModel.getDefault().promptSymbol);
      optionPanel.add(progressLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      progressBar = new JProgressBar();
      optionPanel.add(progressBar, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

      elapsedField = new JTextField();
      elapsedField.setHorizontalAlignment(SwingConstants.RIGHT);
      elapsedField.setText("0");
      elapsedField.setEditable(false);
      optionPanel.add(elapsedField, new GridBagConstraints(2, 6, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

      buttonPanel = new JPanel();
      final FlowLayout flowLayout = new FlowLayout();
      flowLayout.setAlignment(FlowLayout.RIGHT);
      buttonPanel.setLayout(flowLayout);
      getContentPane().add(buttonPanel, BorderLayout.SOUTH);

      startButton = new JButton();
      startButton.addActionListener(new StartButtonActionListener());
      startButton.setText(DataModel.getDefault().getCaption("START"));
      buttonPanel.add(startButton);

      stopButton = new JButton();
      stopButton.addActionListener(new StopButtonActionListener());
      // Stop is only enabled while a run is active; prepare enables it and closed disables it
      // again.
      stopButton.setEnabled(false);
      buttonPanel.add(stopButton);
      stopButton.setText(DataModel.getDefault().getCaption("STOP"));

      closeButton = new JButton();
      closeButton.addActionListener(new CloseButtonActionListener());
      closeButton.setText(DataModel.getDefault().getCaption("CLOSE"));
      buttonPanel.add(closeButton);
   }


    private class ThisWindowListener extends WindowAdapter {

      public void windowClosing(WindowEvent e) {
         // Interrupting first stops any run still in progress before the dialog is disposed.
         worker.interrupt();
         dispose();
      }
   }


   /**
    * As a field initializer this is created before the constructor body runs, so the listeners
    * wired in initComponents always see a non-null worker.
    */
   private WireWorker worker=new WireWorker(){
      private String payload;

      protected void prepare() {
	// Characters are drawn uniformly from the inclusive range 0x28 to 0x7E, which is 0x7E - 0x28 +
	// 1 = 87 possible values.
	int ascii_base=0x28;
	int ascii_random_range=0x7E-ascii_base+1;
	Random rnd=new Random();
          // The payload length comes from the spinner, so the default gives a 200-character
          // payload.
          char[] chs=new char[((Integer)packageSizeSpinner.getValue()).intValue()];
          for(int i=0;i<chs.length;i++){
             chs[i]=(char)(ascii_base+rnd.nextInt(ascii_random_range));
          }
        payload=new String(chs);
        progressBar.setValue(0);
        elapsedField.setText("0");
        startButton.setEnabled(false);
        stopButton.setEnabled(true);
        closeButton.setEnabled(false);
        // Elapsed-time updates are measured from this moment.
        startTime=new Date();
      }

      protected Object work() throws Throwable {
	  // A new Console stub is built for each run from the default consumer's session.
	  Console console = (Console) new RMIProxy(Consumer.getDefaultConsumer().getSession()).
	      newStub(Console.class);

	  VariantHolder echo = new VariantHolder();
	  VariantHolder exception = new VariantHolder();

	  int times = ((Integer) timesSpinner.getValue()).intValue();
	  int base=1;

          for (int i = 0; i < times; i++) {
              // A false return means the echo failed; the message in the exception holder is
              // thrown, which ends the loop and the run.
              if (!console.echo(payload, echo, exception)) {
                  throw new Exception((String) exception.value);
	      }
              // Integer percentage of completed calls. With times 3, i = 0, 1, 2 gives 0, 33, 66.
              // Because base starts at 1, 0 is never reported, and each report raises base by only
              // one, so at most one report happens per call. The loop never reaches 100.
              int progress=i*100/times;
              if(progress>=base){
                 base++;
                 stepReached(progress);
              }
	  }

	return null;
      }

      protected void stepReached(Object o) {
	progressBar.setValue(((Integer) o).intValue());
        Date endTime=new Date();
        // Whole seconds, truncated by integer division, so 2,999 ms shows as 2.
        elapsedField.setText(Long.toString((endTime.getTime()-startTime.getTime())/1000));
      }

      protected void finished() {
        // Forces the bar to 100, because the loop in work stops reporting below that.
        progressBar.setValue(100);
        Date endTime=new Date();
        elapsedField.setText(Long.toString((endTime.getTime()-startTime.getTime())/1000));
      }

      protected void failed(Throwable t) {
        // Shows the formatted throwable in an error dialog titled like this one.
        JOptionPane.showMessageDialog(NetworkTesterDialog.this,ExceptionFormat.format(t),NetworkTesterDialog.this.getTitle(),JOptionPane.ERROR_MESSAGE);
      }

      protected void closed() {
        // Restores the idle button state, undoing what prepare set.
        startButton.setEnabled(true);
        stopButton.setEnabled(false);
        closeButton.setEnabled(true);
      }
   };

   private class StartButtonActionListener implements ActionListener {

     public void actionPerformed  (ActionEvent  e){
         // Every run reuses this one worker instance.
         worker.start();

     }
   }

   private class StopButtonActionListener implements ActionListener {

     public void actionPerformed  (ActionEvent  e){
         worker.interrupt();
     }
   }

   private class CloseButtonActionListener implements ActionListener {

     public void actionPerformed  (ActionEvent  e){

       //  Called when button is released after being pushed.

    	 NetworkTesterDialog.this.dispatchEvent(new WindowEvent(NetworkTesterDialog.this,WindowEvent.WINDOW_CLOSING));
     }
   }
}
