package com.jalratro.workbench.clientutil;

import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;

/**
 * FilterSchemeStore defines operations used to manage filter schemes.
 */
public interface FilterSchemeStore {

  /**
   * Reports whether the schemes in this store may be changed.
   */
  boolean isEditable();
  
  /**
   * Gets the available filter schemes of a component.
   * 
   * @param component ID of the component whose filter schemes are listed
   */
  RecordSet list(String component);

  /**
   * Creates a new filter scheme.
   * 
   * @param component ID of the component to which the filter scheme belongs
   * @param id Filter Scheme ID
   * @param content The content of the filter scheme.
   */
  void add(String component, String id, Record content);

  /**
   * Modifies an existing filter scheme.
   * 
   * @param component ID of the component to which the filter scheme belongs
   * @param id Filter Scheme ID
   * @param content The content of the filter scheme.
   */
  void modify(String component, String id, Record content);

  /**
   * Removes an existing filter scheme.
   * 
   * @param component ID of the component to which the filter scheme belongs
   * @param id Filter scheme ID
   */
  void remove(String component, String id);
}
