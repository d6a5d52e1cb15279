/*
 * Lays out report pages for a bill printer: printXml parses an XML report with dom4j, records the
 * page size and the list of page elements, then calls the subclass's doPrint. The subclass turns
 * each page into drawable items with buildPage, which reads text, line and image elements and
 * returns each as a map keyed by strings such as "type", "x" and "text.x". Text placement relies
 * on calculateTextDimension, which measures with the graphics field, so text is measured only once
 * a subclass has set graphics; otherwise each text is treated as filling its box.
 */
package com.jalratro.workbench.device;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public abstract class MatrixBillPrinter implements BillPrinter {
    private String deviceId;
    private String deviceName;
    /**
     * Holds the stream last handed to printXml, assigned only after that stream parsed
     * successfully.
     */
    protected InputStream stream;
    /**
     * Page elements of the last parsed report, null until printXml succeeds; buildPage indexes
     * into it.
     */
    protected List<Element> pageList = null;
    protected int pageWidth = 0;
    protected int pageHeight = 0;
    /**
     * Used for text whose font element is missing or unusable; if it is null and no font is built,
     * the text item gets no "font" entry and measurement falls back to the box size.
     */
    protected Font defaultFont = null;
    /**
     * Pen width for lines that have no pen element.
     */
    protected float defaultLineWidth = 1F;
    /**
     * Left null here; calculateTextDimension measures text only when a subclass has assigned it.
     */
    protected Graphics graphics = null;

    @Override
    public void loadProperties(Properties prop) {
        deviceId = prop.getProperty("id");
        deviceName = prop.getProperty("device_name");
    }

    @Override
    public String getId() {
        return deviceId;
    }

    @Override
    public String getName() {
        return deviceName;
    }

    /**
     * Returns null when graphics or font is missing, so callers fall back to the element's box;
     * otherwise width is the string's advance and height is the font's full line height.
     */
    protected Dimension calculateTextDimension(String text, Font font) {
        if (null == graphics || null == font)
            return null;

        int width = graphics.getFontMetrics(font).stringWidth(text);
        int height = graphics.getFontMetrics(font).getHeight();

        return new Dimension(width, height);
    }

    /**
     * Requires printXml to have filled pageList and a pageIndex within it. Items come out grouped:
     * all non-blank texts in document order, then all lines, then the decodable embedded images. A
     * missing reportElement or a non-numeric coordinate aborts with an exception.
     */
    protected ArrayList<HashMap<String, Object>> buildPage(int pageIndex) {
        ArrayList<HashMap<String, Object>> elementList = new ArrayList<>();

        Element page = pageList.get(pageIndex);
        List<Element> txtList = page.elements("text");
        for (Element txtElem : txtList) {
            String txt = "";
            Element txtContentElem = txtElem.element("textContent");
            if (null != txtContentElem)
                txt = txtContentElem.getText().trim();
            // Blank or missing text content produces no item at all, not even an empty box.
            if (txt.length() <= 0)
                continue;

            HashMap<String, Object> item = new HashMap<>();

            Element repElem = txtElem.element("reportElement");
            int x = Integer.parseInt(repElem.attributeValue("x"));
            int y = Integer.parseInt(repElem.attributeValue("y"));
            int width = Integer.parseInt(repElem.attributeValue("width"));
            int height = Integer.parseInt(repElem.attributeValue("height"));
            String key = repElem.attributeValue("key");

            Font font = defaultFont;
            Element fontElem = txtElem.element("font");
            if (null != fontElem) {
                String fontFace = fontElem.attributeValue("fontName");
                if (null != fontFace) {
                    String fontSize = fontElem.attributeValue("size");
                    // Size comes from the attribute, else the default font's size, else -1; a size
                    // that is not positive keeps the default font.
                    int size = (null == fontSize) ? ((null == defaultFont) ? -1
                            : defaultFont.getSize()) : Integer
                            .parseInt(fontSize);
                    boolean isBold = Boolean.parseBoolean(fontElem
                            .attributeValue("isBold"));
                    boolean isItalic = Boolean.parseBoolean(fontElem
                            .attributeValue("isItalic"));
                    if (size > 0) {
                        // If building the font throws, font keeps its earlier value.
                        try {
                            font = new Font(fontFace,
                                    (isBold ? Font.BOLD : 0x0)
                                            | (isItalic ? Font.ITALIC : 0x0),
                                    size);
                        } catch (Exception ex) {
                        }
                    }
                }
            }

            Dimension txtDim = calculateTextDimension(txt, font);

            int textWidth = 0;
            int textHeight = 0;
            // Without measurement the text is treated as filling its box, so Center and Right
            // alignment both give x, and every vertical choice gives y + height.
            if (null != txtDim) {
                textWidth = txtDim.width;
                textHeight = txtDim.height;
            } else {
                textWidth = width;
                textHeight = height;
            }

            String valVal = txtElem.attributeValue("verticalAlignment");
            String valAlign = txtElem.attributeValue("textAlignment");

            int textX = 0, textY = 0;

            // Horizontal Text Alignment - Default: left
            if (null == valAlign)
                textX = x;
            else {
                // Example: x=20, width=100 and a measured width of 40 give 50 for Center and 80
                // for Right; unknown values act as Left.
                if (valAlign.equalsIgnoreCase("Center"))
                    textX = x + (width - textWidth) / 2;
                else if (valAlign.equalsIgnoreCase("Right"))
                    textX = x + width - textWidth;
                else
                    textX = x;
            }

            // Vertical Text Alignment - Default: center
            if (null == valVal)
                textY = y + textHeight + (height - textHeight) / 2;
            else {
                // textY marks where the text line ends, not its top: Top puts it one text height
                // below y, Bottom at the box bottom. Centering example: y=100, height=30, text
                // height 14 gives 100 + 14 + 8 = 122.
                if (valVal.equalsIgnoreCase("Top"))
                    textY = y + textHeight;
                else if (valVal.equalsIgnoreCase("Bottom"))
                    textY = y + height;
                else
                    textY = y + textHeight + (height - textHeight) / 2;
            }

            item.put("type", "text");
            item.put("x", x);
            item.put("y", y);
            item.put("width", width);
            item.put("height", height);

            item.put("text.x", textX);
            item.put("text.y", textY);
            item.put("text", txt);
            if (null != font)
                item.put("font", font);

            // The key attribute holds semicolon-separated name=value pairs; names match
            // case-insensitively, pairs without exactly one '=' are skipped, and a non-numeric bar
            // size throws.
            if (null != key && key.length() > 0) {
                String[] prop = key.split(";");
                String v_type = null;
                int v_barWidth = 0;
                int v_barHeight = 0;
                String v_textPosition = null;
                for (String item1 : prop) {
                    String[] values = item1.split("=");
                    if (values.length != 2)
                        continue;

                    if (values[0].equalsIgnoreCase("type")) {
                        v_type = values[1];
                    } else if (values[0].equalsIgnoreCase("barWidth")) {
                        v_barWidth = Integer.parseInt(values[1]);
                    } else if (values[0].equalsIgnoreCase("barHeight")) {
                        v_barHeight = Integer.parseInt(values[1]);
                    } else if (values[0].equalsIgnoreCase("textPosition")) {
                        v_textPosition = values[1];
                    }
                }

                // All four barcode entries are written whenever a key is present, as null or 0
                // when a pair was absent.
                item.put("barcode.type", v_type);
                item.put("barcode.barWidth", v_barWidth);
                item.put("barcode.barHeight", v_barHeight);
                item.put("barcode.textPosition", v_textPosition);
            }

            elementList.add(item);
        }

        List<Element> lineList = page.elements("line");
        for (Element lineElem : lineList) {
            HashMap<String, Object> item = new HashMap<>();
            Element repElem = lineElem.element("reportElement");
            int x = Integer.parseInt(repElem.attributeValue("x"));
            int y = Integer.parseInt(repElem.attributeValue("y"));
            int width = Integer.parseInt(repElem.attributeValue("width"));
            int height = Integer.parseInt(repElem.attributeValue("height"));
            // The line runs from the box's top-left corner to its bottom-right corner.
            int x2 = x + width;
            int y2 = y + height;
            float lineWidth = defaultLineWidth;
            Element graElem = lineElem.element("graphicElement");
            if (null != graElem) {
                Element penElem = graElem.element("pen");
                if (null != penElem) {
                    // A pen element must carry lineWidth; parsing a missing value throws.
                    lineWidth = Float.parseFloat(penElem
                            .attributeValue("lineWidth"));
                }
            }

            // A box no wider than the pen collapses to a vertical line, and one no taller than the
            // pen to a horizontal line. Example: x=10, width=1, pen 1 gives x2=11, and 10 >= 10
            // sets x2=10. The cast truncates, so a 1.5 pen is compared as 1.
            if (x >= x2 - (int) lineWidth)
                x2 = x;
            if (y >= y2 - (int) lineWidth)
                y2 = y;

            item.put("type", "line");
            item.put("x", x);
            item.put("y", y);
            item.put("x2", x2);
            item.put("y2", y2);
            item.put("lineWidth", lineWidth);

            elementList.add(item);
        }

        List<Element> imgList = page.elements("image");
        for (Element imgElem : imgList) {
            Element repElem = imgElem.element("reportElement");
            int x = Integer.parseInt(repElem.attributeValue("x"));
            int y = Integer.parseInt(repElem.attributeValue("y"));
            int width = Integer.parseInt(repElem.attributeValue("width"));
            int height = Integer.parseInt(repElem.attributeValue("height"));

            Element srcElem = imgElem.element("imageSource");
            if (null != srcElem) {
                // Only embedded images with non-blank content become items; all others are
                // skipped.
                if (Boolean.parseBoolean(srcElem.attributeValue("isEmbedded"))) {
                    String imgStr = srcElem.getText().trim();
                    if (imgStr.length() > 0) {
                        try {
                            // The MIME decoder ignores line breaks and other characters outside
                            // the Base64 alphabet, so wrapped content decodes; content it rejects
                            // is logged and the image is dropped.
                            byte[] data = Base64.getMimeDecoder().decode(imgStr);

                            HashMap<String, Object> item = new HashMap<>();
                            item.put("type", "image");
                            item.put("x", x);
                            item.put("y", y);
                            item.put("width", width);
                            item.put("height", height);
                            item.put("data", data);

                            elementList.add(item);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        return elementList;
    }

    /**
     * The report root must carry integer pageWidth and pageHeight attributes, or parsing them
     * throws.
     */
    public void printXml(InputStream stream) {
        Document document;

        SAXReader reader = new SAXReader();
        try {
            // Turns off loading the external DTD and both kinds of external entity, so parsing
            // reads only what the stream itself contains.
            reader.setFeature(
                    "http://apache.org/xml/features/nonvalidating/load-external-dtd",
                    false);
            reader.setFeature(
                    "http://xml.org/sax/features/external-general-entities",
                    false);
            reader.setFeature(
                    "http://xml.org/sax/features/external-parameter-entities",
                    false);
            document = reader.read(stream);
        } catch (Exception ex) {
            // A parse failure returns before any field changes, leaving the previous report's
            // state in place.
            ex.printStackTrace();
            return;
        }

        Element root = document.getRootElement();
        if (null == root)
            return;

        // These fields must be set before doPrint, which reads them.
        this.stream = stream;
        pageWidth = Integer.parseInt(root.attributeValue("pageWidth"));
        pageHeight = Integer.parseInt(root.attributeValue("pageHeight"));
        pageList = root.elements("page");

        doPrint();
    }

    /**
     * Called once per successful printXml, after stream, page size and pageList are set.
     */
    protected abstract void doPrint();
}
