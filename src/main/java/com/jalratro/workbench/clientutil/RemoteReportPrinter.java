/*
 * Prints a report remotely through a report dispatcher reached over RMI with the current session.
 * The printer name may first be resolved from a system parameter, and a failed dispatch or a
 * result of zero becomes an exception.
 */
package com.jalratro.workbench.clientutil;

import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.reportservice.intf.SysReportDispatcher;

import java.util.HashMap;
import java.util.ResourceBundle;

public class RemoteReportPrinter
    implements RemoteReportPrintable {
  private static ResourceBundle messageBundle = ResourceBundle.getBundle(
      RemoteReportPrinter.class.getPackage().getName() + ".Res");

  public RemoteReportPrinter() {
  }

  public void print(String printer, String type,
                    HashMap<String, Object> impDriverConfig, Object data) throws Exception{
    // A printer starting with "@" names a system parameter; "*" means this machine
    if (printer.startsWith("@")) {
      // For example, "@PRN" with the parameter set to "*" prints on this machine. An empty
      // parameter value keeps the original "@PRN" string as the printer.
      String printerName = SysParameterHelper.getValue(printer.substring(1));
      if (printerName.length() != 0) {
        if (printerName.equals("*")) {
          printer = (String) Consumer.getDefaultConsumer().getEnv("MACHINE_ID");
        }
        else {
          printer = printerName;
        }
      }
    }
    // A new stub is made for each call, bound to the default consumer's session.
    SysReportDispatcher dispatcher = (SysReportDispatcher) (new RMIProxy(Consumer.getDefaultConsumer().getSession())).
        newStub(SysReportDispatcher.class);
    VariantHolder result = new VariantHolder();
    VariantHolder message = new VariantHolder();
    // A false return carries its reason in message. A true return with result 0 is reported as
    // printer not found.
    if (!dispatcher.dispatch(printer, type, impDriverConfig, data, false, result, message)) {
      throw new Exception((String) message.value);
    }
    else if ( ( (Integer) result.value).intValue() == 0) {
      throw new Exception(messageBundle.getString("MSG_REMOTE_REPORT_PRINTER_NOT_FOUND"));
    }
  }
}
