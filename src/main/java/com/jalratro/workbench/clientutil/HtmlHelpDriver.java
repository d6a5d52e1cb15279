package com.jalratro.workbench.clientutil;

import com.jalratro.econnect.util.DeployRule;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.ResourceLocater;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * Open a new page of a web browser to display help specified by a topic. It
 * could support two kinds of help file system, local or remote. Local files are
 * file protocol, and remote files are http protocol.
 * 
 * <p>
 * Configuration parameters defined in a *.hps file are:
 * <ul>
 * <li><b><tt>class</tt></b> Class of the help system driver. It's loaded by
 * the <tt>HelpManager</tt> class.
 * <li><b><tt>url</tt></b> (<i>Required</i>) The URL of help file system root
 * path. This URL can be the file path or Web address.
 * <li><b><tt>file_surfix</tt></b> (<i>Optional</i>) The name suffix of the
 * help file, such as <tt>htm</tt>, <tt>html</tt>, <tt>help</tt>, etc.
 * <li><b><tt>map_file</tt></b> (<i>Optional</i>) The name of the help mapping
 * file. If it is not specified, its default value is the *.hps file name plus
 * ".hmm".
 * </ul>
 * </p>
 * 
 * @see HelpManager
 */
public class HtmlHelpDriver implements HelpDriver {
  private String baseUrl = null;
  private String topTopic = null;
  private String mapFile = null;
  private String fileSuffix = ""; //$NON-NLS-1$

  /**
   * Static, so all instances share one mapping list; each loadProperties call clears it and the
   * last load wins.
   */
  private static Vector<String> topicMappings = new Vector<String>();

  public HtmlHelpDriver() {
  }

  public void loadProperties(Properties properties) {
    try {
      baseUrl = properties.getProperty("url"); //$NON-NLS-1$
      topTopic = properties.getProperty("top_topic");//$NON-NLS-1$
      mapFile = properties.getProperty("map_file");//$NON-NLS-1$
      // With no map_file, the name set by HelpManager plus ".hmm" is used.
      if (mapFile == null || mapFile.length() == 0)
        mapFile = properties.getProperty("name") + ".hmm";//$NON-NLS-1$//$NON-NLS-2$

      fileSuffix = properties.getProperty("file_surfix");//$NON-NLS-1$
      if (fileSuffix == null || fileSuffix.length() == 0)
        fileSuffix = "htm"; //$NON-NLS-1$

      topicMappings.clear();

      InputStream inputStream = null;

      // loads *.hmm (HyperText mapping file)
      if (mapFile != null && mapFile.length() > 0)
        inputStream = ResourceLocater.loadStream(mapFile);
      if (inputStream != null) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(
            inputStream));
        String line = null;
        while ((line = reader.readLine()) != null) {
          line = line.trim();
          // Blank lines and lines starting with '#' are skipped; all others are kept in file
          // order.
          if (line.length() > 0 && line.charAt(0) != '#') {
            // is not a comment line
            topicMappings.add(line);
          }
        }
        reader.close();
        inputStream.close();
      } else
        topicMappings.add("{0}={0}"); //$NON-NLS-1$
    } catch (Exception e) {
      System.out.println(ExceptionFormat.format(e));
    }
  }

  /**
   * F1 is bound in the ancestor-of-focused map, so it fires anywhere inside the component;
   * components that are not JComponents are ignored.
   */
  public void registerHelpKey(Component component, final String topic) {
    if (component instanceof JComponent) {
      InputMap inputMap = ((JComponent) component)
          .getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
      ActionMap actionMap = ((JComponent) component).getActionMap();
      inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), "HELP");//$NON-NLS-1$
      actionMap.put("HELP", new AbstractAction() { //$NON-NLS-1$
            public void actionPerformed(ActionEvent e) {
              showTopic(topic);
            }
          });
    }
  }

  @SuppressWarnings("deprecation")
  public void showTopic(String topic) {
    // mapping topic from the mapping definition file
    String hrefTopic = null;
    HashMap<String, String> params = new HashMap<String, String>();
    // The first rule whose left side matches the topic wins; entries without '=' or with an empty
    // side are skipped.
    for (int i = 0; i < topicMappings.size(); i++) {
      String mapping = (topicMappings.get(i));
      int index = mapping.indexOf('=');
      if (index >= 0) {
        String leftEx = mapping.substring(0, index).trim();
        String rightEx = mapping.substring(index + 1).trim();
        if (leftEx.length() == 0 || rightEx.length() == 0)
          continue;
        if (DeployRule.match(leftEx, topic, params)) {
          hrefTopic = DeployRule.apply(rightEx, params);
          break;
        }
      }
    }
    // An unmatched topic opens nothing.
    if (hrefTopic == null || hrefTopic.length() == 0)
      return;

    // href is a URL including protocol, such as http://, file://, ftp://.
    String url = baseUrl + "/" + hrefTopic.replace('.', '/') + //$NON-NLS-1$
        ((fileSuffix != null && fileSuffix.length() > 0) ? "." + fileSuffix //$NON-NLS-1$
            : ""); //$NON-NLS-1$

    boolean opened = false;

    if (!opened)
      try {
        // Desktop is looked up by reflection so this still runs where the class is absent; any
        // failure falls through to the shell command.
        Class<?> desktopClass = Class.forName("java.awt.Desktop");//$NON-NLS-1$
        Method getDesktopMethod = desktopClass.getMethod("getDesktop");//$NON-NLS-1$
        Object desktop = getDesktopMethod.invoke(null);
        Method browseMethod = desktopClass.getMethod("browse", //$NON-NLS-1$
            new Class<?>[] { URI.class });
        browseMethod.invoke(desktop, new Object[] { URI.create(url) });
        opened = true;
      } catch (Exception e) {
      }

    if (!opened)
      try {
        // Falls back to the Windows shell "start" command to open the URL.
        Runtime.getRuntime().exec("cmd /c start " + url);//$NON-NLS-1$
      } catch (Exception e) {
        e.printStackTrace();
      }
  }

  public void showTopTopic() {
    if (topTopic != null && topTopic.length() > 0)
      showTopic(topTopic);
  }
}
