/*
 * Opens the machine check-code generator window and validates a configured license key against
 * this machine before a code is produced for another machine string. main reads
 * MachineCkcGenerator.properties, loads the help system it names, then shows
 * MachineCkcGeneratorFrame. loadConfig rereads the same resource as a map from license id to key,
 * with help_system removed. generate looks up the key for the consumer's LICENSE_ID and calls
 * Encrypter.generateCkc only when the decrypted key equals this machine's decrypted string.
 */
package com.jalratro.workbench.desktop;

import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.util.Encrypter;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.workbench.client.ClientInformation;
import com.jalratro.workbench.clientutil.HelpManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.ResourceBundle;

public class MachineCkcGenerator {
  /**
   * Bundle name is the frame's package plus ".Res", the same bundle MachineCkcGeneratorFrame uses
   * for its messages.
   */
  private static ResourceBundle messages = ResourceBundle.
      getBundle(MachineCkcGeneratorFrame.class.getPackage().getName() + ".Res");

  public static void main(String[] args) {
    try {
      Properties properties = new Properties();
      InputStream inputStream = ResourceLocater
          .loadStream(MachineCkcGenerator.class.getSimpleName() +
                      ".properties");

      // A missing resource is tolerated: the properties stay empty, so helpSystem falls back to
      // the class name "MachineCkcGenerator".
      if (inputStream != null) {
        properties.load(inputStream);
        inputStream.close();
      }

      String helpSystem = properties.getProperty("help_system");

      if ( (helpSystem == null) || (helpSystem.length() == 0)) {
        helpSystem = MachineCkcGenerator.class.getSimpleName();
      }

      HelpManager.load(helpSystem);

      new MachineCkcGeneratorFrame().setVisible(true);
    } catch (Exception ex) {
      // Any startup failure is only printed, and in that case no window is shown.
      ex.printStackTrace();
    }
  }

  public static Properties loadConfig() throws IOException {
    InputStream inputStream = ResourceLocater
        .loadStream(MachineCkcGenerator.class.getSimpleName() +
                    ".properties");

    Properties config = new Properties();

    if (inputStream != null) {
      config.load(inputStream);
      // Dropping help_system leaves only license-id entries, which the frame relies on when it
      // tests config.size() == 1.
      config.remove("help_system");
      inputStream.close();
    }

    return config;
  }

  public static String generate(String machStr) throws Exception {
    final String licenseId = (String) Consumer.getDefaultConsumer().getEnv(
        "LICENSE_ID");
    final String key = loadConfig().getProperty(licenseId);

    // Short-circuit order matters: a missing or empty key is rejected before any decrypt call, and
    // otherwise the key decrypted with the license id must equal this machine's decrypted string.
    if ( (key == null) || (key.length() == 0) ||
        !Encrypter.decrypt(licenseId, key).equals(Encrypter.decrypt(
        ClientInformation.getMachineString()))) {
      throw new Exception(messages.getString("MSG_INVALID_KEY"));
    }

    return Encrypter.generateCkc(licenseId, machStr);
  }
}
