/*
 * Turns a hint key into HotHintData by filling an HTML template with values looked up in data
 * objects. parse calls the overridable getTitle, getData, getHtmlTemplet and getDisplayer;
 * composeHtml copies the template text and replaces each symbol SymbolParser finds with a value
 * from a map or Record, optionally translated through a code table. The defaults here give a map
 * holding only KEY, a template resource named after the runtime class, and a displayer that shows
 * data in an information message.
 */
package com.jalratro.workbench.client;

import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordField;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.util.SymbolParser;
import com.jalratro.workbench.clientutil.CodeTable;
import com.jalratro.workbench.clientutil.Pattern;
import com.jalratro.workbench.swing.JOptionPane;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.HashMap;

public class HotHintBasicParser implements HotHintParsable {
  protected String getTitle() {
    return "Title";
  }

  protected Object getData(Object key) {
    HashMap<String, Object> data = new HashMap<String, Object>();

    data.put("KEY", key);

    return data;
  }

  protected String getHtmlTemplet() {
    String htmlTemplet = "";

    // The name comes from the runtime class, so a subclass a.b.OrderHint loads
    // a/b/OrderHintTemplet.htm.
    String resourceName = this.getClass().getName().replace('.', '/')
        + "Templet.htm";
    InputStream is = HotHintBasicParser.class.getClassLoader()
        .getResourceAsStream(resourceName);

    if (is != null) {
      StringBuffer sb = new StringBuffer();
      int available = 0;

      try {
        // Bytes are read until the end of the stream and decoded as a whole with the platform
        // default charset.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];

        while ((available = is.read(buf)) != -1) {
          bytes.write(buf, 0, available);
        }

        sb.append(new String(bytes.toByteArray()));
      } catch (IOException ex) {
        ex.printStackTrace();
      }

      // A read failure leaves sb empty, so like a missing or empty resource it falls through to
      // the built-in template below.
      htmlTemplet = sb.toString();
    }

    if (htmlTemplet.length() == 0) {
      htmlTemplet = "<html>Content of [$KEY$]</html>";
    }

    return htmlTemplet;
  }

  protected String composeHtml(Object data) {
    int dataCount = 0;

    // A null data leaves dataCount at 0, a one-element array is unwrapped to its element, and any
    // other object counts as one.
    if (data != null) {
      if (data.getClass().isArray()) {
        dataCount = ((Object[]) data).length;

        if (dataCount == 1) {
          data = ((Object[]) data)[0];
        }
      } else {
        dataCount = 1;
      }
    }

    StringBuffer html = new StringBuffer();
    SimpleDateFormat dateFormat = new SimpleDateFormat(Pattern.DATE);
    SimpleDateFormat timeFormat = new SimpleDateFormat(Pattern.TIME);
    SimpleDateFormat timestampFormat = new SimpleDateFormat(Pattern.TIMESTAMP);
    String htmlTemplet = getHtmlTemplet();
    SymbolParser parser = new SymbolParser(htmlTemplet);
    int prevEndIndex = 0;

    while (parser.find()) {
      String name = parser.getNet();
      String table = null;
      int pos = name.indexOf('@');

      // A symbol of the form "name@table" is translated through a code table.
      if (pos >= 0) {
        String orgName = name.substring(0, pos);
        String orgTable = name.substring(pos + 1);

        // Example: "STATUS@ORDER_STATUS" looks up STATUS in table ORDER_STATUS, while "@STATUS"
        // and "STATUS@" both use STATUS for name and table.
        if (orgName == null || orgName.length() == 0) {
          orgName = orgTable;
        }

        if (orgTable == null || orgTable.length() == 0) {
          orgTable = orgName;
        }

        name = orgName;
        table = orgTable;
      }

      html.append(htmlTemplet.substring(prevEndIndex, parser.getBeginIndex()));

      Object value = null;

      // Data objects are searched in order and the first that holds the name wins; &DQ and &SQ
      // yield a quote character, but only inside this loop, so with null data every symbol is
      // replaced by nothing.
      for (int i = 0; i < dataCount; i++) {
        Object oneData = dataCount == 1 ? data : ((Object[]) data)[i];
        HashMap dataMap = null;
        Record dataRecord = null;

        if (name.equalsIgnoreCase("&DQ")) {
          value = "\"";

          break;
        } else if (name.equalsIgnoreCase("&SQ")) {
          value = "'";

          break;
        } else if (oneData instanceof HashMap) {
          dataMap = (HashMap) oneData;
        } else if (oneData instanceof Record) {
          dataRecord = (Record) oneData;
        }

        if (dataMap != null) {
          // containsKey, not a null check, decides a hit, so a key mapped to null ends the search
          // and emits nothing.
          if (dataMap.containsKey(name)) {
            value = dataMap.get(name);

            break;
          }
        } else if (dataRecord != null) {
          RecordField field = dataRecord.getField(name);

          if (field != null) {
            if (field.isNull()) {
              value = null;
            } else {
              // Type codes 11, 12 and 13 are formatted with the date, time and timestamp patterns;
              // other types pass their raw object.
              switch (field.getFormat().getType()) {
              case 11:
                value = dateFormat.format(field.getDate());
                break;
              case 12:
                value = timeFormat.format(field.getTime());
                break;
              case 13:
                value = timestampFormat.format(field.getTimestamp());
                break;
              default:
                value = field.getAsObject();
              }
            }

            break;
          }
        }
      }

      if (value != null) {
        if (table != null && table.length() > 0) {
          RecordSet rs = CodeTable.defaultCodeTable.getRecordSet(table);

          if (rs != null) {
            // A code with no matching CODE row, or a table the code table cannot supply, keeps the
            // raw value.
            int row = rs.locate(0, "CODE", value, 0);

            if (row >= 0) {
              value = rs.getRecord(row).getField("DESCRIPTION").getString();
            }
          }
        }

        if (value instanceof BigDecimal) {
          // Appending the double rather than the BigDecimal changes the text: 12.50 becomes 12.5
          // and 10000000 becomes 1.0E7.
          value = ((BigDecimal) value).doubleValue();
        }

        html.append(value);
      }

      prevEndIndex = parser.getEndIndex();
    }

    if (prevEndIndex < htmlTemplet.length()) {
      html.append(htmlTemplet.substring(prevEndIndex));
    }

    return html.toString();
  }

  protected HotHintDetailDisplayable getDisplayer() {
    return new HotHintDetailDisplayable() {
      public void display(Object data) {
        JOptionPane.showMessageDialog(null, data, "Title", JOptionPane.INFORMATION_MESSAGE);
      }
    };
  }

  /**
   * Builds the result in title, content, displayer order; getData's result goes straight into
   * composeHtml.
   */
  public HotHintData parse(Object key) throws Exception {
    HotHintData result = new HotHintData();

    result.title = getTitle();
    result.content = composeHtml(getData(key));
    result.displayer = getDisplayer();

    return result;
  }
}
