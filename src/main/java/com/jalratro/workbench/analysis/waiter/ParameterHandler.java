/*
 * Expands placeholders such as ":name" in SQL-like text into literals taken from a parameter
 * record set, and leaves quoted text alone. parse first records where the quoted spans are, then
 * handles each placeholder it finds. For each one, resolveParameter looks the name up, may apply a
 * default, and renders the value with toSqlLiteral. Array parameters, and parameters that ignore
 * empty values, must sit inside matching <name>...</name> tags. The content of those tags is
 * rebuilt through appendBlock, either once or once per value.
 */
package com.jalratro.workbench.analysis.waiter;

import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.config.types.DataType;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParameterHandler {
    /**
     * Character types are always quoted, even when empty, with single quotes doubled, so O'Brien
     * becomes 'O''Brien'. Any other empty value becomes NULL, and date and time types wrap the
     * quoted text in a per-type marker call. Anything else must parse as a BigDecimal after
     * trimming, but the untrimmed text is what gets returned.
     */
    private static String toSqlLiteral(
        String s,
        String dataType
    ) {
        if (dataType.equals(DataType.CHAR)
            || dataType.equals(DataType.VARCHAR)) {
            return '\'' + s.replace("'", "''") + '\'';
        } else if (s.length() == 0) {
            return "NULL";
        } else if (dataType.equals(DataType.DATE)) {
            return "$STRTODATE$('" + s.replace("'", "''") + "')";
        } else if (dataType.equals(DataType.TIME)) {
            return "$STRTOTIME$('" + s.replace("'", "''") + "')";
        } else if (dataType.equals(DataType.TIMESTAMP)) {
            return "$STRTODATETIME$('" + s.replace("'", "''") + "')";
        } else { // Numeric
            try {
                new BigDecimal(s.trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(
                    "Invalid numeric value: " + s + '.');
            }
            return s;
        }
    }

    /**
     * Returns four slots: [0] the ignore-empty flag, [1] the array flag, [2] the iterator type,
     * and [3] either a String[] for arrays or a String that is empty when there is no value.
     * Throws if no record has this PARM_ID.
     */
    private static Object[] resolveParameter(
        String parmId,
        RecordSet parameters,
        VariableParsable variableParser
    ) throws Exception {
        int i = parameters.locate(0, "PARM_ID", parmId, 1);
        if (i < 0) {
            throw new Exception("Uknown parameter: " + parmId + '.');
        }
        Record parameter = parameters.getRecord(i);
        String dataType = parameter.getField("DATA_TYPE").getString();
        boolean ignoreEmpty
            = BoolStr.getBoolean(parameter.getField("IGN_EMP").getString());
        boolean isArray
            = BoolStr.getBoolean(parameter.getField("IS_ARRAY").getString());
        String iteratorType = parameter.getField("ITR_TYPE").getString();
        String defaultSource
            = parameter.getField("PARM_DFLT_SRC").getString();
        String defaultFormula = parameter.getField("DFLT_FML").getString();
        String formulaValue = parameter.getField("PARM_VAL").getString();
        boolean visible
            = BoolStr.getBoolean(parameter.getField("VISIBLE").getString());
        // A default applies only when the value is empty, a default formula exists and the
        // parameter is hidden. Source C uses the formula as the value, V evaluates it with the
        // variable parser (skipped when the parser is null), and P names another parameter.
        if (formulaValue.length() == 0
            && defaultFormula.length() > 0
            && !visible) {
            if (defaultSource.equals("C")) {
                formulaValue = defaultFormula;
            } else if (defaultSource.equals("V") && variableParser != null) {
                formulaValue = variableParser.get(defaultFormula);
            } else if (defaultSource.equals("P")) {
                // The other parameter is resolved with its own data type and flags, and its whole
                // result is returned in place of this one's.
                return resolveParameter(
                    defaultFormula, parameters, variableParser);
            }
        }
        Object[] result = new Object[4];
        result[0] = ignoreEmpty;
        result[1] = isArray;
        result[2] = iteratorType;
        if (isArray) {
            // Values are separated by ';', so "1;2" gives two literals; String.split drops
            // trailing empty pieces, so "1;" gives one.
            String[] formulaValues = formulaValue.split(";");
            // An empty string splits into one empty piece, which is taken as no values rather than
            // as one empty literal.
            if (formulaValues.length == 1 && formulaValues[0].length() == 0) {
                result[3] = new String[0];
            } else {
                for (i = 0; i < formulaValues.length; i++) {
                    formulaValues[i] = toSqlLiteral(formulaValues[i], dataType);
                }
                result[3] = formulaValues;
            }
        } else {
            if (formulaValue.length() > 0) {
                result[3] = toSqlLiteral(formulaValue, dataType);
            } else {
                result[3] = "";
            }
        }
        return result;
    }

    /**
     * A span counts as quoted when it starts at or after an opening quote and its end, less one,
     * does not pass the matching closing quote.
     */
    private static boolean isInQuotedRange(
        ArrayList<Integer[]> quotedRanges,
        Integer[] range
    ) {
        boolean isInside = false;
        for (Integer[] quotedRange : quotedRanges) {
            if (quotedRange[0] <= range[0] && quotedRange[1] >= range[1] - 1) {
                isInside = true;
                break;
            }
        }
        return isInside;
    }

    /**
     * Writes the expanded pieces of a block with the value at each place the parameter stood.
     */
    private static void appendBlock(
        StringBuffer s,
        ArrayList<String> blockParts,
        String value
    ) {
        // With n pieces the value is written n - 1 times, between them: pieces "ID = " and "" with
        // 5 give "ID = 5".
        for (int k = 0; k < blockParts.size(); k++) {
            if (k > 0) {
                s.append(value);
            }
            s.append(blockParts.get(k));
        }
    }

    public static String parse(
        String text,
        RecordSet parameters,
        VariableParsable variableParser
    ) throws Exception {
        // With no parameter set the text is returned as is. Otherwise this throws on an unknown
        // parameter, an invalid number or a missing scope tag.
        if (parameters == null) {
            return text;
        }
        int state = 0; // Parsing outside quoted literals.
        char quote = 0;
        int quoteStart = -1;
        ArrayList<Integer[]> quotedRanges = new ArrayList<Integer[]>();
        // Each quoted span runs from a quote to the next identical quote character, so 'a"b' is
        // one span. A quote that never closes records no span.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (state != 0) { // Parsing quoted literals.
                if (c == quote) {
                    quotedRanges.add(new Integer[] { quoteStart, i });
                    state = 0;
                }
            } else { // Parsing outside quoted literals.
                if (c == '\'' || c == '"') {
                    state = 1;
                    quote = c;
                    quoteStart = i;
                }
            }
        }
        StringBuffer s = new StringBuffer();
        // ":ID_1" names parameter ID_1: a colon, then a letter or underscore, then letters,
        // digits, underscores or dollar signs.
        Pattern pattern = Pattern.compile(":[a-zA-Z_][0-9a-zA-Z_$]*");
        int lastAppendPosition = 0;
        Matcher matcher = pattern.matcher(text);
        PARAMETER: while (matcher.find()) {
            Integer[] parameter = new Integer[] {
                matcher.start(), matcher.end() - 1 };
            // Matches before lastAppendPosition lie inside a tag block that has already been
            // written.
            if (isInQuotedRange(quotedRanges, parameter)
                || matcher.start() < lastAppendPosition) {
                continue PARAMETER;
            }
            String parmId = matcher.group().substring(1);
            Object[] result = resolveParameter(
                parmId, parameters, variableParser);
            boolean ignoreEmpty = (Boolean)result[0];
            boolean isArray = (Boolean)result[1];
            String iteratorType = (String)result[2];
            // Any other iterator type is read as O; the type matters only for arrays with values.
            if (!iteratorType.equals("E")
                && !iteratorType.equals("A")
                && !iteratorType.equals("O")) {
                iteratorType = "O";
            }
            // The scope is the nearest unquoted <name> before the placeholder and the nearest
            // unquoted </name> after it. A quoted tag is skipped by searching again beyond it.
            if (ignoreEmpty || isArray) {
                int startTag = -1;
                int offset = matcher.start();
                String prefix;
                do {
                    prefix = text.substring(0, offset);
                    startTag = prefix.lastIndexOf('<' + parmId + '>');
                    if (startTag < 0) {
                        break;
                    }
                    // Position of the start tag's '>', so "<ID_1>" at 0 is checked as the span 0
                    // to 5.
                    int startTagEnd = startTag + parmId.length() + 2 - 1;
                    if (isInQuotedRange(
                            quotedRanges,
                            new Integer[] { startTag, startTagEnd })) {
                        offset = startTag;
                        continue;
                    } else {
                        break;
                    }
                } while (true);
                int endTag = -1;
                if (startTag >= 0) {
                    offset = matcher.end();
                    do {
                        endTag = text.indexOf("</" + parmId + '>', offset);
                        if (endTag < 0) {
                            break;
                        }
                        int endTagEnd = endTag + parmId.length() + 3 - 1;
                        if (isInQuotedRange(
                                quotedRanges,
                                new Integer[] { endTag, endTagEnd })) {
                            offset = endTag + parmId.length() + 3;
                            continue;
                        } else {
                            break;
                        }
                    } while (true);
                }
                if (startTag >= 0 && endTag >= 0) {
                    s.append(text.substring(lastAppendPosition, startTag));
                    int prefixStart = startTag + parmId.length() + 2;
                    // The block is cut at each unquoted use of this parameter, and the pieces
                    // are expanded on their own for the other placeholders in them.
                    ArrayList<String> blockParts = new ArrayList<String>();
                    int partStart = prefixStart;
                    // The region begins at this placeholder, so the first piece is the text from
                    // the start tag to this use.
                    Matcher same = pattern.matcher(text).region(matcher.start(), endTag);
                    while (same.find()) {
                        if (same.group().equals(matcher.group())
                            && !isInQuotedRange(quotedRanges,
                                new Integer[] { same.start(), same.end() - 1 })) {
                            blockParts.add(parse(text.substring(partStart, same.start()),
                                parameters, variableParser));
                            partStart = same.end();
                        }
                    }
                    blockParts.add(parse(text.substring(partStart, endTag),
                        parameters, variableParser));
                    // An empty value with ignore-empty set drops the block, tags included, and
                    // writes the always-true "(1 = 1)" in its place. Without that flag the block
                    // is kept, with NULL at each use.
                    if ((isArray && ((String[])result[3]).length == 0)
                        || (!isArray && ((String)result[3]).length() == 0)) {
                        if (ignoreEmpty) {
                            s.append("(1 = 1)");
                        } else {
                            appendBlock(s, blockParts, "NULL");
                        }
                    } else if (isArray) {
                        String[] parameterValues = (String[])result[3];
                        // With E the block is written once with the values joined by commas, so
                        // "ID IN (:ids)" with 1;2 gives "ID IN (1,2)". A and O repeat the block
                        // for each value, so "ID = :ids" with O gives "(ID = 1 OR ID = 2)".
                        if (iteratorType.equals("E")) {
                            appendBlock(s, blockParts, String.join(",", parameterValues));
                        } else {
                            s.append('(');
                            String operator
                                = iteratorType.equals("A") ? " AND " : " OR ";
                            for (int j = 0; j < parameterValues.length; j++) {
                                if (j > 0) {
                                    s.append(operator);
                                }
                                appendBlock(s, blockParts, parameterValues[j]);
                            }
                            s.append(')');
                        }
                    } else {
                        String parameterValue = (String)result[3];
                        appendBlock(s, blockParts,
                            parameterValue.length() == 0 ? "NULL" : parameterValue);
                    }
                    // Output resumes just past the end tag.
                    lastAppendPosition = endTag
                        + (parmId.length() + 3);
                } else {
                    throw new Exception(
                        "Scope tag of parameter '"
                        + parmId
                        + "' not found.");
                }
            } else {
                s.append(text.substring(lastAppendPosition, matcher.start()));
                String parameterValue = (String)result[3];
                if (parameterValue.length() == 0) {
                    s.append("NULL");
                } else {
                    s.append(parameterValue);
                }
                lastAppendPosition = matcher.end();
            }
        }
        s.append(text.substring(lastAppendPosition));
        return s.toString();
    }
}
