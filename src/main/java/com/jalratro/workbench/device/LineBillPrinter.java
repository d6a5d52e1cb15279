/*
 * Lays a page of a coordinate-based XML report out as fixed-width text rows for a character
 * printer. printXml parses the XML, stores the page size and page elements in fields, and calls
 * the subclass's doPrint, which can then call buildPage with a page index. buildPage turns line
 * and text elements into items and groups them into rows by y, adding blank rows for vertical
 * gaps. It then threads vertical rules through the rows, pads each row with spaces and dashes to
 * fill the page width, and adds or removes blank rows so the printed height follows the source
 * layout. loadProperties sets the font metrics and gaps that each of these steps divides by.
 */
package com.jalratro.workbench.device;

import com.jalratro.econnect.util.StringUtilities;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public abstract class LineBillPrinter
    implements BillPrinter {

  /**
   * Page elements of the last document given to printXml; buildPage indexes into this list, so it
   * stays null until printXml has parsed a document.
   */
  protected List<Element> pageList = null;
  /**
   * Page size in report units, read from the root element's pageWidth and pageHeight; buildPage
   * fills rows across to pageWidth and adds blank rows down to pageHeight.
   */
  protected int pageWidth = 0;
  protected int pageHeight = 0;

  /**
   * Vertical space between printed rows and horizontal space between characters, in report units;
   * loadProperties clamps both to zero or more.
   */
  protected float lineGap = 0;
  protected float characterGap = 0;

  /**
   * Font size that counts as one zoom step; a text item's size divided by it gives the row's font
   * multiple, which is capped at fontZoomRange.
   */
  protected int baseFontSize = 12;
  /**
   * Height and width of one character at multiple 1, in report units; a row with multiple 2 takes
   * twice as much space in each direction.
   */
  protected float baseFontHeight = 4;
  protected float baseFontWidth = 3;
  protected int fontZoomRange = 1;

  /**
   * One positioned element of a row: a text box, a horizontal rule, a vertical rule, or a spacer
   * created while padding. text holds the source text and displayText the fixed-width string that
   * goes into the row.
   */
  private class OutputItem {
    final static int KIND_TEXT = 0;
    final static int KIND_HLINE = 1;
    final static int KIND_VLINE = 2;

    final static int ALIGN_LEFT = 0;
    final static int ALIGN_CENTER = 1;
    final static int ALIGN_RIGHT = 2;

    int x = 0;
    int y = 0;
    int width = 0;
    int height = 0;
    int fontSize = 0;
    int kind = KIND_TEXT;
    int alignment = ALIGN_LEFT;
    String text = "";
    String displayText = "";
  };

  /**
   * One printed row: its top and height in report units, the largest font multiple among its
   * items, its items in print order, and the string joined from them.
   */
  private class OutputLine {
    int y = 0;
    int height = 0;
    int fontSizeMultiple = 1;
    String content = "";
    ArrayList<OutputItem> items = new ArrayList<OutputItem>();
  };

  private String deviceId;
  private String deviceName;

  protected InputStream stream;

  /**
   * A missing or empty key keeps the current value, and a non-numeric value throws
   * NumberFormatException. Each value is then clamped, so the divisions by font size, height and
   * width never divide by zero.
   */
  public void loadProperties(Properties properties) {
    deviceId = properties.getProperty("id");
    deviceName = properties.getProperty("device_name");

    String temp;

    temp = properties.getProperty("line_gap");
    if (temp != null && temp.length() > 0) {
      lineGap = Float.parseFloat(temp);
    }
    lineGap = Math.max(lineGap, 0);

    temp = properties.getProperty("character_gap");
    if (temp != null && temp.length() > 0) {
      characterGap = Float.parseFloat(temp);
    }
    characterGap = Math.max(characterGap, 0);

    temp = properties.getProperty("base_font_size");
    if (temp != null && temp.length() > 0) {
      baseFontSize = Integer.parseInt(temp);
    }
    baseFontSize = Math.max(baseFontSize, 1);

    temp = properties.getProperty("base_font_height");
    if (temp != null && temp.length() > 0) {
      baseFontHeight = Float.parseFloat(temp);
    }
    baseFontHeight = Math.max(baseFontHeight, 1);

    temp = properties.getProperty("base_font_width");
    if (temp != null && temp.length() > 0) {
      baseFontWidth = Float.parseFloat(temp);
    }
    baseFontWidth = Math.max(baseFontWidth, 1);

    temp = properties.getProperty("font_zoom_range");
    if (temp != null && temp.length() > 0) {
      fontZoomRange = Integer.parseInt(temp);
    }
    fontZoomRange = Math.max(fontZoomRange, 1);
  }

  public String getId() {
    return deviceId;
  }

  public String getName() {
    return deviceName;
  }

  /**
   * Converts page pageIndex of pageList into printed rows, each returned as a map with
   * fontSizeMultiples (the row's Integer multiple) and content (the row string); needs pageList,
   * pageWidth and pageHeight set by printXml.
   */
  protected ArrayList<HashMap<String, Object>> buildPage(int pageIndex) {
    // Build page
    Element pageElement = pageList.get(pageIndex);

    // Layout components on lines.
    ArrayList<OutputItem> tempList = new ArrayList<OutputItem>();
    // Vertical rules are kept apart and threaded into rows later, because one rule can cross many
    // rows; horizontal rules are sorted with the text because each one takes a position in a row.
    ArrayList<OutputItem> vlineList = new ArrayList<OutputItem>();
    for (Iterator i = pageElement.elements("line").iterator(); i.hasNext();) {
      Element lineElement = (Element) i.next();
      Element reportElement = lineElement.element("reportElement");
      OutputItem item = new OutputItem();
      item.x = Integer.parseInt(reportElement.attributeValue("x"));
      item.y = Integer.parseInt(reportElement.attributeValue("y"));
      item.width = Integer.parseInt(reportElement.attributeValue("width"));
      item.height = Integer.parseInt(reportElement.attributeValue("height"));
      // Boxes with no area are skipped. The shape tests use integer division, so only boxes at
      // least five times longer in one direction become rules: 50x4 gives 12 and is horizontal,
      // while 10x4 gives 2 and 0 and is dropped.
      if (item.width <= 0 || item.height <= 0) {
        continue;
      }
      else if (item.width / item.height >= 5) {
        item.kind = OutputItem.KIND_HLINE;
        tempList.add(item);
      }
      else if (item.height / item.width >= 5) {
        item.kind = OutputItem.KIND_VLINE;
        vlineList.add(item);
      }
    }
    for (Iterator i = pageElement.elements("text").iterator(); i.hasNext(); ) {
      Element textElement = (Element) i.next();
      OutputItem item = new OutputItem();
      Element textContentElement = textElement.element("textContent");
      if (textContentElement != null) {
        item.text = textContentElement.getText().trim();
      }
      Element reportElement =
          textElement.element("reportElement");
      item.x = Integer.parseInt(reportElement.attributeValue("x"));
      item.y = Integer.parseInt(reportElement.attributeValue("y"));
      item.width = Integer.parseInt(reportElement.attributeValue("width"));
      item.height = Integer.parseInt(reportElement.attributeValue("height"));
      // Text without a font size uses baseFontSize, which gives a multiple of one; an unrecognised
      // textAlignment leaves the item left-aligned.
      item.fontSize = baseFontSize;
      Element fontElement = textElement.element("font");
      if (fontElement != null) {
        String temp = fontElement.attributeValue("size");
        if (temp != null) {
          item.fontSize = Integer.parseInt(temp);
        }
      }
      String temp = textElement.attributeValue("textAlignment");
      if (temp != null) {
        if (temp.equalsIgnoreCase("Left")) {
          item.alignment = OutputItem.ALIGN_LEFT;
        }
        else if (temp.equalsIgnoreCase("Center")) {
          item.alignment = OutputItem.ALIGN_CENTER;
        }
        else if (temp.equalsIgnoreCase("Right")) {
          item.alignment = OutputItem.ALIGN_RIGHT;
        }
      }
      tempList.add(item);
    }
    // Orders items top to bottom, then left to right, so the grouping loop below can fill rows in
    // one pass.
    Collections.sort(tempList , new Comparator() {
      public int compare(Object o1, Object o2) {
        OutputItem item1 = (OutputItem) o1;
        OutputItem item2 = (OutputItem) o2;
        return (item1.y == item2.y) ?
            ((item1.x < item2.x) ? -1 : ((item1.x == item2.x) ? 0 : 1)) :
            (item1.y < item2.y ? -1 : 1);
      }
    });
    ArrayList<OutputLine> outputLineList = new ArrayList<OutputLine>();
    ArrayList<Integer[]> lineSpaceList = new ArrayList<Integer[]>();
    OutputLine currentLine = null;
    OutputItem lastItem = null;
    for (Iterator i = tempList.iterator(); i.hasNext(); ) {
      OutputItem item = (OutputItem) i.next();
      // A new row starts at the first item, when the item's top is at or below the current row's
      // bottom, or when the previous item was a horizontal rule reaching past this item's left
      // edge, so a rule never shares a row with something it overlaps.
      if (currentLine == null ||
          currentLine.y + currentLine.height <= item.y ||
          ((lastItem != null) &&
           (lastItem.kind == OutputItem.KIND_HLINE) &&
           (lastItem.x + lastItem.width > item.x))) {
        // Add blank lines between the current line and the new one.
        int baseY = (currentLine == null) ? 0 :
            currentLine.y + currentLine.height;
        // Counts the blank rows that fit the gap. With baseY 0, item.y 20, lineGap 1 and font
        // height 4: round(19 / 5) = 4 blank rows, at y 1, 6, 11 and 16.
        int lineCount = Math.round(
            (item.y - baseY - lineGap) / (baseFontHeight + lineGap));
        if (lineCount > 0) {
          for (int j = 0; j < lineCount; j++) {
            OutputLine blankLine = new OutputLine();
            blankLine.y = Math.round(
                baseY + lineGap + (baseFontHeight + lineGap) * j);
            blankLine.height = Math.round(baseFontHeight);
            blankLine.fontSizeMultiple = 1;
            outputLineList.add(blankLine);
          }
          // Records the run as {first index, original count, target count}; the target is adjusted
          // near the end of the method, and the difference is then inserted or removed.
          lineSpaceList.add(new Integer[] {
                            outputLineList.size() - lineCount,
                            lineCount,
                            lineCount
                            });
        }
        currentLine = new OutputLine();
        currentLine.y = item.y;
        outputLineList.add(currentLine);
      }
      currentLine.items.add(item);

      // An item joins a row at or below the row's top, so it is pulled up to the top, and the row
      // grows to the height of its tallest item.
      if (item.y > currentLine.y) {
        item.y = currentLine.y;
      }
      if (item.height > currentLine.height) {
        currentLine.height = item.height;
      }
      // The division is on ints, so it truncates before Math.round: with base 12, size 20 gives 1
      // and size 24 gives 2. Rules have font size 0 and never raise the multiple.
      int fontSizeMultiple =
          Math.min(Math.round(item.fontSize / baseFontSize), fontZoomRange);
      if (fontSizeMultiple > currentLine.fontSizeMultiple) {
        currentLine.fontSizeMultiple = fontSizeMultiple;
      }
      lastItem = item;
    }
    // Add blank lines to the rest of the page.
    if (currentLine != null) {
      // Blank rows from the last row's bottom down to pageHeight, recorded like the gaps above so
      // they can also be stretched or shrunk.
      int lineCount =
          Math.round(
              (pageHeight - (currentLine.y + currentLine.height)) /
              (baseFontHeight + lineGap));
      if (lineCount > 0) {
        for (int j = 0; j < lineCount; j++) {
          OutputLine blankLine = new OutputLine();
          blankLine.y = Math.round(
              currentLine.y +
              currentLine.height +
              lineGap +
              (baseFontHeight + lineGap) * j);
          blankLine.height = Math.round(baseFontHeight);
          blankLine.fontSizeMultiple = 1;
          outputLineList.add(blankLine);
        }
        lineSpaceList.add(new Integer[] {
                          outputLineList.size() - lineCount,
                          lineCount,
                          lineCount
                          });
      }
    }

    // Inserting vertical lines
    for (Iterator i = vlineList.iterator(); i.hasNext(); ) {
      OutputItem vline = (OutputItem) i.next();
      for (Iterator j = outputLineList.iterator(); j.hasNext(); ) {
        OutputLine outputLine = (OutputLine) j.next();

        // The rule joins a row only when it covers at least half the row's height; a row 10 high
        // needs 5 units of overlap.
        int y0 = Math.max(vline.y, outputLine.y);
        int y1 = Math.min(vline.y + vline.height, outputLine.y + outputLine.height);
        if (y1 > y0 && (y1 - y0) * 2 >= outputLine.height) {
          OutputItem vlineItem = new OutputItem();
          vlineItem.kind = OutputItem.KIND_VLINE;
          vlineItem.x = vline.x;
          vlineItem.y = outputLine.y;
          vlineItem.width = vline.width;
          vlineItem.height = outputLine.height;
          // Finds the position before the first item that starts at or right of the rule's right
          // edge.
          int index = 0;
          for (; index < outputLine.items.size(); index++) {
            OutputItem item = outputLine.items.get(index);
            if (item.x >= vlineItem.x + vlineItem.width) {
              break;
            }
          }
          // Only insert when the preceding item does not overlap the vertical line.
          if ((index - 1 < 0) ||
              outputLine.items.get(index - 1).x +
              outputLine.items.get(index - 1).width <= vlineItem.x) {
            outputLine.items.add(index, vlineItem);
          }
        }
        // Rows are added in increasing y, so once the rule ends within this row, no later row can
        // overlap it.
        if (vline.y + vline.height <= outputLine.y + outputLine.height) {
          break;
        }
      }
    }

    // Expand horizontal lines to make room for the characters taken by
    // vertical lines.
    int padding = 0;
    // Each vertical rule prints as one character of width (baseFontWidth + characterGap) ×
    // multiple, usually wider than the thin source rule. This loop finds the largest shortfall
    // over all rows.
    for (Iterator i = outputLineList.iterator(); i.hasNext(); ) {
      OutputLine outputLine = (OutputLine) i.next();
      int paddingRequired = 0;
      for (Iterator j = outputLine.items.iterator(); j.hasNext(); ) {
        OutputItem item = (OutputItem) j.next();
        if (item.kind == OutputItem.KIND_VLINE) {
          paddingRequired +=
              (
                  (baseFontWidth + characterGap) *
                  outputLine.fontSizeMultiple - item.width);
        }
      }
      padding = Math.max(padding, paddingRequired);
    }
    if (padding > 0) {
      // Horizontal rules are widened by that shortfall relative to the page width and kept
      // centred: padding 10 and pageWidth 200 give rate 0.05, so a 100-wide rule becomes 105 and
      // moves 2 to the left.
      float expandRate = (float) padding / (float) pageWidth;
      for (Iterator i = outputLineList.iterator(); i.hasNext(); ) {
        OutputLine outputLine = (OutputLine) i.next();
        for (Iterator j = outputLine.items.iterator(); j.hasNext(); ) {
          OutputItem item = (OutputItem) j.next();
          if (item.kind == OutputItem.KIND_HLINE) {
            int width = (int) Math.floor(item.width * (1 + expandRate));
            item.x -= Math.max((width - item.width) / 2, 0);
            item.width = width;
          }
        }
      }
    }

    ArrayList<OutputItem> placeHolderList = new ArrayList<OutputItem>();
    StringBuffer sb = new StringBuffer();
    // Convert lines to strings to print and add blanks calculated.
    for (Iterator i = outputLineList.iterator(); i.hasNext(); ) {
      OutputLine outputLine = (OutputLine) i.next();
      // Width of one printed character in this row; a larger font multiple fits fewer characters
      // across the page.
      float characterWidth =
          (baseFontWidth + characterGap) * outputLine.fontSizeMultiple;
      // Spacers and horizontal rules are the stretchable parts of a row; their lengths absorb the
      // difference between the row's fixed strings and the page width.
      placeHolderList.clear();
      int x0 = 0;
      for (int j = 0; j < outputLine.items.size(); ) {
        OutputItem item = outputLine.items.get(j);
        if (item.kind == OutputItem.KIND_HLINE) {
          placeHolderList.add(item);
        }
        // A gap of at least one character plus the gap before this item gets an empty text spacer
        // inserted ahead of it; j is advanced past the spacer so the same item is not visited
        // twice.
        if (item.x - x0 >= characterWidth + characterGap) {
          OutputItem placeHolder =  new OutputItem();
          placeHolder.kind = OutputItem.KIND_TEXT;
          placeHolder.x = x0;
          placeHolder.y = outputLine.y;
          placeHolder.width = item.x - x0;
          placeHolder.height = outputLine.height;
          outputLine.items.add(j, placeHolder);
          placeHolderList.add(placeHolder);
          j++;
        }
        x0 = item.x + item.width;
        j++;
      }
      // Adds a trailing spacer up to the page width, so a row with no items, such as a blank row,
      // becomes one full-width spacer.
      if (pageWidth - x0 >= characterWidth + characterGap) {
        OutputItem placeHolder =  new OutputItem();
        placeHolder.kind = OutputItem.KIND_TEXT;
        placeHolder.x = x0;
        placeHolder.y = outputLine.y;
        placeHolder.width = pageWidth - x0;
        placeHolder.height = outputLine.height;
        outputLine.items.add(placeHolder);
        placeHolderList.add(placeHolder);
      }

      // Sort placeholders in descending order by width.
      Collections.sort(placeHolderList, new Comparator() {
        // Widest first, so the ratio pass and the one-per-part pass below change the largest
        // stretchable parts before the small ones.
        public int compare(Object o1, Object o2) {
          OutputItem item1 = (OutputItem) o1;
          OutputItem  item2 = (OutputItem) o2;
          return (item1.width < item2.width) ? 1 :
              (item1.width == item2.width) ? 0 : -1;
        }
      });

      // Calculate target strings.
      for (Iterator j = outputLine.items.iterator(); j.hasNext(); ) {
        OutputItem item = (OutputItem) j.next();
        // Characters the item's width holds: width 60 with font width 3, gap 0 and multiple 1
        // gives 20.
        int reserveChars =
            Math.round(item.width / (characterWidth + characterGap));
        if (item.kind == OutputItem.KIND_TEXT) {
          // Lengths are counted in bytes of the platform default charset, so text is cut or padded
          // by byte count, not by character count.
          byte[] itemTextBytes = item.text.getBytes();
          if (itemTextBytes.length > reserveChars) {
            item.displayText = new String(itemTextBytes, 0, reserveChars);
          }
          else if (itemTextBytes.length < reserveChars) {
            if (item.alignment == OutputItem.ALIGN_LEFT) {
              item.displayText = item.text +
                  StringUtilities.stringOfChar(
                    (char) 0x20, reserveChars - itemTextBytes.length);
            }
            else if (item.alignment == OutputItem.ALIGN_CENTER) {
              // Centring puts the odd extra space on the right: 10 reserved for 5 bytes gives 2
              // spaces before and 3 after.
              item.displayText = StringUtilities.stringOfChar(
                  (char) 0x20, (reserveChars - itemTextBytes.length) / 2) +
                  item.text +
                  StringUtilities.stringOfChar(
                  (char) 0x20,
                  (reserveChars - itemTextBytes.length) / 2 +
                  (reserveChars - itemTextBytes.length) % 2);
            }
            else {
              item.displayText = StringUtilities.stringOfChar(
                  (char) 0x20, reserveChars - itemTextBytes.length) + item.text;
            }
          }
          else {
            item.displayText = item.text;
          }
        }
        else if (item.kind == OutputItem.KIND_HLINE) {
          item.displayText = StringUtilities.stringOfChar('-', reserveChars);
        }
        else if (item.kind == OutputItem.KIND_VLINE){
          item.displayText = "|";
        }
      }

      int totalLength = 0;
      for (Iterator j = outputLine.items.iterator(); j.hasNext(); ) {
        OutputItem item = (OutputItem) j.next();
        totalLength += item.displayText.getBytes().length;
      }
      int placeHolderLength = 0;
      for (Iterator j = placeHolderList.iterator(); j.hasNext(); ) {
        OutputItem item = (OutputItem) j.next();
        placeHolderLength += item.displayText.getBytes().length;
      }
      // Spare characters left on the row after the current strings; the value is negative when the
      // row is too long, so the stretchable parts shrink instead.
      int placeHolderCount = (int) Math.floor(
          (pageWidth - characterWidth * totalLength) /
          (characterWidth + characterGap));
      // Adjust lengths for place holders by their ratios.
      int delta = placeHolderCount;
      if (delta != 0) {
        // Each stretchable part changes by the same ratio of its length, and delta keeps what
        // rounding leaves over. For example, 4 spare over lengths 6 and 2 gives rate 0.5, new
        // lengths 9 and 3, and delta 0.
        float expandRate = (float)placeHolderCount / (float)placeHolderLength;
        for (Iterator j = placeHolderList.iterator(); j.hasNext(); ) {
          OutputItem item = (OutputItem) j.next();
          int originalLength = item.displayText.getBytes().length;
          int reserveChars =
              Math.round(originalLength * (1 + expandRate));
          // A negative target is ignored, so a part can at most shrink to empty.
          if (reserveChars != originalLength && reserveChars >= 0) {
            item.text = StringUtilities.stringOfChar(
                item.kind == OutputItem.KIND_HLINE ? '-' : (char) 0x20,
                reserveChars);
            item.displayText = item.text;
            delta -= reserveChars - originalLength;
          }
        }
      }
      // Adjust lengths for place holders by one character to each.
      if (delta != 0) {
        // Settles the rounding remainder one character per part, widest first; this is a single
        // pass, so each part gains or loses at most one character.
        for (Iterator j = placeHolderList.iterator(); j.hasNext(); ) {
          OutputItem item = (OutputItem) j.next();
          int originalLength = item.displayText.getBytes().length;
          if (delta > 0) {
            item.text = StringUtilities.stringOfChar(
                item.kind == OutputItem.KIND_HLINE ? '-' : (char) 0x20,
                originalLength + 1);
            item.displayText = item.text;
            delta--;
          }
          else if (originalLength > 0) {
            item.text = StringUtilities.stringOfChar(
                item.kind == OutputItem.KIND_HLINE ? '-' : (char) 0x20,
                originalLength - 1);
            item.displayText = item.text;
            delta++;
          }
          if (delta == 0) {
            break;
          }
        }
      }

      // The row string is the items' display strings joined in list order.
      sb.setLength(0);
      for (Iterator j = outputLine.items.iterator(); j.hasNext(); ) {
        OutputItem item = (OutputItem) j.next();
        sb.append(item.displayText);
      }

      outputLine.content = sb.toString();
    }

    // Calculate how many blank lines to add or remove.
    int lineCountDelta = 0;
    if (outputLineList.size() > 0) {
      // Printed height: each row takes the font height times its multiple plus one line gap,
      // without the gap after the last row.
      int pageHeightUsed = 0;
      for (Iterator i = outputLineList.iterator(); i.hasNext(); ) {
        OutputLine outputLine = (OutputLine) i.next();
        pageHeightUsed +=
            baseFontHeight * outputLine.fontSizeMultiple + lineGap;
      }
      pageHeightUsed -= lineGap;
      OutputLine lastLine =
                             outputLineList.get(outputLineList.size() - 1);
      // Difference, in rows, between the source bottom of the last row and the printed height;
      // positive means the print is shorter and blank rows are added. Bottom 100, used 80 and step
      // 5 give 4.
      lineCountDelta =
          Math.round(
          ((lastLine.y + lastLine.height) - pageHeightUsed) /
          (baseFontHeight + lineGap));
      if (lineCountDelta > 0) {
        // Added rows are dropped one at a time until the printed height fits within pageHeight.
        while (pageHeightUsed +
               (baseFontHeight + lineGap) * lineCountDelta > pageHeight) {
          lineCountDelta--;
        }
      }
    }

    // Adjust blank line counts by ratios.
    if (lineCountDelta != 0) {
      // Total target blank rows over all gaps; the change is spread by ratio, the same way as the
      // spacer widths above.
      int blankCount = 0;
      for (Iterator i = lineSpaceList.iterator(); i.hasNext(); ) {
        Integer[] lineSpace = (Integer[]) i.next();
        blankCount += lineSpace[2].intValue();
      }
      if (blankCount > 0) {
        float expandRate = (float) lineCountDelta / (float) blankCount;
        for (Iterator i = lineSpaceList.iterator(); i.hasNext(); ) {
          Integer[] lineSpace = (Integer[]) i.next();
          int originalCount = lineSpace[2].intValue();
          int reserveCount = Math.round(
              originalCount * (1 + expandRate));
          if (reserveCount != originalCount && reserveCount >= 0) {
            lineSpace[2] = reserveCount;
            lineCountDelta -= reserveCount - originalCount;
          }
        }
      }
    }

    // Adjust blank lines by one line to each.
    if (lineCountDelta != 0) {
      // Settles the remainder one row per gap: rows are added from the last gap backwards, or
      // removed from the first gap forwards, skipping gaps that are already empty.
      int index = lineCountDelta > 0 ? lineSpaceList.size() - 1 : 0;
      while ((lineCountDelta > 0 && index >= 0) ||
             (lineCountDelta <= 0 && index < lineSpaceList.size())) {
        Integer[] lineSpace = lineSpaceList.get(index);
        if (lineCountDelta > 0) {
          lineSpace[2] = lineSpace[2].intValue() + 1;
          lineCountDelta--;
          index--;
        }
        else {
          if (lineSpace[2].intValue() > 0) {
            lineSpace[2] = lineSpace[2].intValue() - 1;
            lineCountDelta++;
          }
          index++;
        }
        if (lineCountDelta == 0) {
          break;
        }
      }
    }

    // Add or remove blank lines.
    int blankLineDelta = 0;
    for (Iterator i = lineSpaceList.iterator(); i.hasNext(); ) {
      Integer[] lineSpace = (Integer[]) i.next();
      // Start indices are shifted by the rows inserted or removed at earlier gaps, because those
      // moved every later position in the list.
      lineSpace[0] = lineSpace[0].intValue() + blankLineDelta;
      int changeCount =
          lineSpace[2].intValue() - lineSpace[1].intValue();
      if (changeCount > 0) {
        // Inserted rows take the y of the row at the gap start and height 0; they are added after
        // the strings were built, so their content stays empty.
        int y = outputLineList.get(lineSpace[0]).y;
        for (int j = 0; j < changeCount; j++) {
          OutputLine blankLine = new OutputLine();
          blankLine.y = y;
          blankLine.height = 0;
          blankLine.fontSizeMultiple = 1;
          outputLineList.add(lineSpace[0].intValue(), blankLine);
        }
      }
      else if (changeCount < 0) {
        for (int j = 0; j < -changeCount; j++) {
          // Removing at the same index repeatedly takes out consecutive rows of the run.
          outputLineList.remove(lineSpace[0].intValue());
        }
      }

      blankLineDelta += changeCount;
    }

    // Write page to buffer.
    ArrayList<HashMap<String, Object>> pageBuffer =
        new ArrayList<HashMap<String, Object>>();
    for (Iterator i = outputLineList.iterator(); i.hasNext(); ) {
      OutputLine outputLine = (OutputLine) i.next();
      HashMap<String, Object> lineBuffer = new HashMap<String, Object>();
      lineBuffer.put("fontSizeMultiples", outputLine.fontSizeMultiple);
      lineBuffer.put("content", outputLine.content);
      pageBuffer.add(lineBuffer);
    }

    return pageBuffer;
  }

  /**
   * Loading external DTDs and resolving external entities are turned off on the reader. A parse
   * failure prints the stack trace and returns without printing; a missing or non-numeric
   * pageWidth or pageHeight throws NumberFormatException.
   */
  public void printXml(InputStream stream) {
    SAXReader reader = new SAXReader();
    Document document;
    try {
      reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",
                        false);
      reader.setFeature("http://xml.org/sax/features/external-general-entities",
                        false);
      reader.setFeature("http://xml.org/sax/features/external-parameter-entities",
                        false);
      document = reader.read(stream);
    }
    catch (Exception e) {
      e.printStackTrace();
      return;
    }

    Element rootElement = document.getRootElement();
    if (rootElement == null) {
      return;
    }

    this.stream = stream;

    pageWidth = Integer.parseInt(rootElement.attributeValue("pageWidth"));
    pageHeight = Integer.parseInt(rootElement.attributeValue("pageHeight"));

    pageList = rootElement.elements("page");

    doPrint();
  }

  /**
   * Runs after printXml has set pageList, pageWidth and pageHeight; buildPage can be called with
   * any index of pageList.
   */
  protected abstract void doPrint();
}
