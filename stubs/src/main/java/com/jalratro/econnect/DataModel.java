// Stand-in for com.jalratro.econnect.DataModel, written for this project from its callers; not the original library.
package com.jalratro.econnect;

import com.jalratro.econnect.dataformat.CharacterCase;
import com.jalratro.econnect.dataformat.DataType;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The data dictionary: captions, labels, sentences (MessageFormat patterns) and pop-up texts by
 * key, and the formats of record fields. It is read from the classpath resource
 * com/jalratro/econnect/DataModel.properties (UTF-8, line by line, in order), overlaid by
 * DataModel_&lt;language&gt;.properties and DataModel_&lt;language&gt;_&lt;country&gt;.properties
 * for the locale of the calling thread when those exist. Lines:
 *
 * <pre>
 * caption.KEY=text    label.KEY=text    sentence.KEY=pattern    popup.KEY=text
 * field.RECORD.FIELD=TYPE,LENGTH,DECIMAL[,CHARCASE[,WIDTH]]|label
 * </pre>
 *
 * A key with no entry shows as itself.
 */
public class DataModel {
    private static final String RESOURCE = "com/jalratro/econnect/DataModel";

    private static DataModel defaultModel;

    /** Appended to a label that prompts for a value, as in "Name:". */
    public String promptSymbol = ":";

    /** Appended to a menu text that opens a dialog, as in "Open...". */
    public String popUpSymbol = "...";

    private final Map<Locale, Dictionary> dictionaries = new HashMap<Locale, Dictionary>();

    protected DataModel() {
    }

    public static synchronized DataModel getDefault() {
        if (defaultModel == null) {
            defaultModel = new DataModel();
        }
        return defaultModel;
    }

    public String getCaption(String key) {
        return lookup("caption.", key);
    }

    public String getLabel(String key) {
        return lookup("label.", key);
    }

    public String getSentence(String key) {
        return lookup("sentence.", key);
    }

    public String getPopUp(String key) {
        return lookup("popup.", key);
    }

    /** The field formats of the data dictionary by record name. */
    public FormatTable getFormatTable() {
        return new FormatTable(dictionary());
    }

    /**
     * A copy of the dictionary format of "RECORD.FIELD", or null when the dictionary has no such
     * field.
     */
    public RecordFieldFormat getFieldFormat(String qualifiedName) {
        if (qualifiedName == null) {
            return null;
        }
        RecordFieldFormat format = dictionary().fields.get(qualifiedName.toUpperCase());
        return format == null ? null : (RecordFieldFormat) format.clone();
    }

    private String lookup(String prefix, String key) {
        if (key == null) {
            return null;
        }
        Dictionary dictionary = dictionary();
        String text = dictionary.texts.get(prefix + key);
        if (text == null && key.indexOf('.') > 0) {
            RecordFieldFormat field = dictionary.fields.get(key.toUpperCase());
            if (field != null) {
                text = field.getLabel();
            }
        }
        return text != null ? text : key;
    }

    private Dictionary dictionary() {
        Locale locale = ThreadLocale.get();
        synchronized (dictionaries) {
            Dictionary dictionary = dictionaries.get(locale);
            if (dictionary == null) {
                dictionary = new Dictionary();
                ClassLoader loader = DataModel.class.getClassLoader();
                dictionary.read(loader, RESOURCE + ".properties");
                if (locale.getLanguage().length() > 0) {
                    dictionary.read(loader, RESOURCE + "_" + locale.getLanguage() + ".properties");
                    if (locale.getCountry().length() > 0) {
                        dictionary.read(loader, RESOURCE + "_" + locale.getLanguage() + "_"
                                + locale.getCountry() + ".properties");
                    }
                }
                dictionaries.put(locale, dictionary);
            }
            return dictionary;
        }
    }

    /** The record formats of the data dictionary. */
    public static class FormatTable {
        private final Dictionary dictionary;

        FormatTable(Dictionary dictionary) {
            this.dictionary = dictionary;
        }

        /**
         * A new format with the dictionary fields of the record, in the order of the dictionary,
         * or null when the dictionary has no field of that record.
         */
        public RecordFormat getRecord(String name) {
            LinkedHashMap<String, RecordFieldFormat> fields = dictionary.records.get(name.toUpperCase());
            if (fields == null) {
                return null;
            }
            RecordFormat format = new RecordFormat(name);
            for (RecordFieldFormat field : fields.values()) {
                format.appendField((RecordFieldFormat) field.clone());
            }
            return format;
        }
    }

    static final class Dictionary {
        final HashMap<String, String> texts = new HashMap<String, String>();

        /** Field formats by "RECORD.FIELD" (upper case). */
        final HashMap<String, RecordFieldFormat> fields = new HashMap<String, RecordFieldFormat>();

        /** Field formats by record (upper case), in file order. */
        final HashMap<String, LinkedHashMap<String, RecordFieldFormat>> records =
                new HashMap<String, LinkedHashMap<String, RecordFieldFormat>>();

        void read(ClassLoader loader, String resource) {
            InputStream stream = loader == null ? ClassLoader.getSystemResourceAsStream(resource)
                    : loader.getResourceAsStream(resource);
            if (stream == null) {
                return;
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream,
                    StandardCharsets.UTF_8))) {
                int lineNumber = 0;
                for (String line; (line = reader.readLine()) != null;) {
                    lineNumber++;
                    if (lineNumber == 1 && line.startsWith("\uFEFF")) {
                        line = line.substring(1);
                    }
                    String trimmed = line.trim();
                    if (trimmed.length() == 0 || trimmed.startsWith("#") || trimmed.startsWith("!")) {
                        continue;
                    }
                    int eq = trimmed.indexOf('=');
                    if (eq <= 0) {
                        continue;
                    }
                    String key = trimmed.substring(0, eq).trim();
                    String value = unescape(trimmed.substring(eq + 1).trim());
                    if (key.startsWith("field.")) {
                        try {
                            putField(key.substring(6), value);
                        } catch (IllegalArgumentException e) {
                            System.err.println(resource + ":" + lineNumber + ": " + e.getMessage() + " (line skipped)");
                        }
                    } else {
                        texts.put(key, value);
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + resource + ": " + e.getMessage(), e);
            }
        }

        private void putField(String qualifiedName, String value) {
            int dot = qualifiedName.lastIndexOf('.');
            if (dot <= 0) {
                throw new IllegalArgumentException("a field key needs RECORD.FIELD");
            }
            String record = qualifiedName.substring(0, dot);
            String name = qualifiedName.substring(dot + 1);
            int bar = value.indexOf('|');
            String spec = bar >= 0 ? value.substring(0, bar) : value;
            String label = bar >= 0 ? value.substring(bar + 1).trim() : name;
            String[] parts = spec.split(",");
            int type = DataType.getType(parts[0]);
            if (type == 0) {
                throw new IllegalArgumentException("unknown data type " + parts[0]);
            }
            int length = parts.length > 1 ? parseInt(parts[1], 0) : 0;
            int decimal = parts.length > 2 ? parseInt(parts[2], 0) : 0;
            CharacterCase characterCase = parts.length > 3 ? CharacterCase.parse(parts[3]) : CharacterCase.normal;
            int width = parts.length > 4 ? parseInt(parts[4], -1) : -1;
            RecordFieldFormat format = new RecordFieldFormat(name, label.length() > 0 ? label : name, type,
                    length, decimal, width, characterCase);
            fields.put(qualifiedName.toUpperCase(), format);
            records.computeIfAbsent(record.toUpperCase(), r -> new LinkedHashMap<String, RecordFieldFormat>())
                    .put(name.toUpperCase(), format);
        }

        private static int parseInt(String text, int defaultValue) {
            try {
                return Integer.parseInt(text.trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }

        private static String unescape(String text) {
            if (text.indexOf('\\') < 0) {
                return text;
            }
            StringBuilder buffer = new StringBuilder(text.length());
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c != '\\' || i + 1 >= text.length()) {
                    buffer.append(c);
                    continue;
                }
                char n = text.charAt(++i);
                switch (n) {
                case 'n':
                    buffer.append('\n');
                    break;
                case 't':
                    buffer.append('\t');
                    break;
                case 'r':
                    buffer.append('\r');
                    break;
                case 'u':
                    if (i + 4 < text.length()) {
                        try {
                            buffer.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
                            i += 4;
                            break;
                        } catch (NumberFormatException e) {
                            // not an escape: keep the text
                        }
                    }
                    buffer.append('\\').append(n);
                    break;
                default:
                    buffer.append(n);
                    break;
                }
            }
            return buffer.toString();
        }
    }
}
