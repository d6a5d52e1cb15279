/*
 * Base class for Dog devices that holds a machine id and a machine string and converts them to and
 * from properties-format text with the keys id and str. parseData reads both values and, for any
 * that is missing, falls back to MachineInformation.defaultGetter. buildData writes the values
 * back in the same format. Separately, loadProperties takes the device's own id and display name
 * from its configuration.
 */
package com.jalratro.workbench.device;

import com.jalratro.econnect.util.MachineInformation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Properties;

public abstract class AbstractDog implements Dog {
  protected void parseData(String data) {
    Properties dogProperties = new Properties();

    try {
      dogProperties.load(new ByteArrayInputStream(data.getBytes()));
      machineId = dogProperties.getProperty("id");
      machineString = dogProperties.getProperty("str");
    } catch (IOException e) {
      // A read failure clears both values, so the fallbacks below fill them in.
      machineId = null;
      machineString = null;
    }

    // Fall back to this machine's values when the data lacks them
    if (machineId == null) {
      try {
        // A failing getter is ignored, and the value stays null.
        machineId = MachineInformation.defaultGetter.getId();
      } catch (Exception e) {
        ;
      }
    }
    if (machineString == null) {
      try {
        machineString = MachineInformation.defaultGetter.getGene();
      } catch (Exception e) {
        ;
      }
    }
  }

  protected String buildData() {
    // For machineId A and machineString B this builds "id=A", the line separator, then "str=B"; a
    // null value is written as the text null.
    return new StringBuilder("id=").append(this.machineId).append(
        System.getProperty("line.separator")).append("str=").append(
        this.machineString).toString();
  }

  public void loadProperties(Properties p) {
    dogId = p.getProperty("id");
    deviceName = p.getProperty("device_name");
  }

  public String getId() {
    return dogId;
  }

  public String getName() {
    return deviceName;
  }

  public String getMachineId() {
    return this.machineId;
  }

  public void setMachineId(String id) {
    this.machineId = id;
  }

  public String getMachineString() {
    return this.machineString;
  }

  public void setMachineString(String string) {
    this.machineString = string;
  }

  @SuppressWarnings("unused")
  private String dogId;

  @SuppressWarnings("unused")
  private String deviceName;

  /**
   * Both start empty and are replaced by parseData or the setters.
   */
  protected String machineId = "";

  protected String machineString = "";
}
