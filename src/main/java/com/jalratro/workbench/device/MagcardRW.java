/*
 * Contract for a MagcardRW device: configured from properties, identified by id and name, and
 * reading or writing string data on a given track or on its default track.
 */
package com.jalratro.workbench.device;

import java.io.IOException;
import java.util.Properties;

public interface MagcardRW {
  void loadProperties(Properties properties);

  String getId();

  String getName();

  int getDefaultTrack();

  String read() throws IOException, InterruptedException;

  void write(String data) throws IOException, InterruptedException;

  String read(int track) throws IOException, InterruptedException;

  void write(int track, String data) throws IOException, InterruptedException;
}
