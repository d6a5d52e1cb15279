/*
 * Pads or cuts text to a fixed width, counted either in characters or in bytes of the platform
 * default charset, and fills {field:spec} markers in a template from a map. composeMessage finds
 * each marker with SymbolParser, formats its value, lays out that piece with layoutMessage, copies
 * the text between markers unchanged, and finally lays out the whole result to the requested
 * width.
 */
package com.jalratro.workbench.util;

import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.econnect.util.SymbolParser;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * 本类提供一些有用的消息处理方法。
 * 
 */
public class MessageUtilities {
	/**
	 * 消息按字节处理模式。
	 * 
	 */
	public static final char MODE_BYTE = 'b';

	/**
	 * 消息按左对齐处理模式。
	 * 
	 */
	public static final char ALIGNMENT_LEFT = 'l';

	/**
	 * 消息按字符处理模式。
	 * 
	 */
	public static final char MODE_CHARACTER = 'c';

	/**
	 * 消息按右对齐处理模式。
	 * 
	 */
	public static final char ALIGNMENT_RIGHT = 'r';

	/**
	 * 消息按居中处理模式。
	 * 
	 */
	public static final char ALIGNMENT_CENTER = 'c';

	/**
	 * 按模式和对齐方式对指定消息进行处理。如果消息长度大于指定长度，按处理模式（字节或
	 * 字符）进行截断；如果小于指定长度，按对齐方式填充空格。参数length若小于等于0
	 * 则直接返回message。
	 * 
	 * @param message
	 *            消息
	 * @param length
	 *            长度
	 * @param mode
	 *            处理模式
	 * @param alignment
	 *            对齐方式
	 */
	public static String layoutMessage(String message, int length, char mode,
			char alignment) {
		if (length <= 0) {
			return message;
		}
		int trimmedLength;
		// Only 'b' selects byte mode; any other mode character counts characters.
		if (mode == MODE_BYTE) {
			trimmedLength = message.getBytes().length;
			if (trimmedLength > length) {
				// The byte prefix may end inside a multi-byte character, which decodes to one
				// replacement character. If the same number of original characters then exceeds
				// the limit, one more character is dropped. Example: with two-byte characters,
				// "ab" followed by two such characters (6 bytes) cut to 3 gives "ab".
				String part = new String(message.getBytes(), 0, length);
				if (message.substring(0, part.length()).getBytes().length > length) {
					message = message.substring(0, part.length() - 1);
				} else {
					message = part;
				}
			}
		} else {
			trimmedLength = message.length();
			if (trimmedLength > length) {
				message = message.substring(0, length);
			}
		}
		// Padding is measured from the untruncated length in the chosen unit. Centering puts the
		// odd space on the left: a length of 10 and a text of 5 give 3 spaces before and 2 after.
		// An alignment other than l, r or c leaves the text unpadded.
		if (trimmedLength < length) {
			if (alignment == ALIGNMENT_CENTER) {
				message = StringUtilities.stringOfChar(' ',
						(length - trimmedLength) / 2
								+ (length - trimmedLength) % 2)
						+ message
						+ StringUtilities.stringOfChar(' ',
								(length - trimmedLength) / 2);
			} else if (alignment == ALIGNMENT_LEFT) {
				message = message
						+ StringUtilities.stringOfChar(' ', length
								- trimmedLength);
			} else if (alignment == ALIGNMENT_RIGHT) {
				message = StringUtilities.stringOfChar(' ', length
						- trimmedLength)
						+ message;
			}
		}
		return message;
	}

	/**
	 * 按模式和对齐方式对指定消息进行处理。和layoutMessage()不同的是，消息常量可以
	 * 包含格式化标记，其具体形式为：<br>
	 * {fieldName[:formatSpecifier]}<br>
	 * <br>
	 * 其中：<br>
	 * <li>fieldName是内容字段名，字段的值由data参数提供。
	 * 
	 * <li>formatSpecifier是以分号分隔的若干“键=值”项，支持如下几项：
	 * <li>f=format 字段值的格式，日期按java.text.SimpleDateFormat处理，
	 * 数字按java.text.DecimalFormat处理。
	 * <li>l=length 字段内容的长度，由layoutMessage()处理。
	 * <li>m=mode 字段内容的处理模式
	 * <li>a=alignment 字段内容的对齐方式
	 * 
	 * <li>未指定的项取默认值：不限长度，按字节处理，右对齐。
	 * 
	 * <li>如果某个fieldName在data中没有对应的值，代之以空字符串。
	 * 一个实例如下：
	 * 
	 * <pre>
	 * MessageUtilities.composeMessage(&quot;{CNAME:l=48;m=c;a=l}&quot;, 0, 'b', 'r',
	 * 		new HashMap&lt;String, Object&gt;() {
	 * 			{
	 * 				put(&quot;CNAME&quot;, &quot;这是一个测试外人名&quot;);
	 * 			}
	 * 		});
	 * </pre>
	 * 
	 * 这将返回一个长度为48，字符对齐方式，左对齐，右边填充空格的字符串。
	 * 
	 * @param message
	 *            消息常量
	 * @param length
	 *            长度
	 * @param mode
	 *            处理模式
	 * @param alignment
	 *            对齐方式
	 * @param data
	 *            内容字段值的映射
	 */
	public static String composeMessage(String message, int length, char mode,
			char alignment, HashMap<String, Object> data) {
		StringBuffer stringBuffer = new StringBuffer();
		if (message != null && message.length() > 0) {
			SymbolParser symbolParser = new SymbolParser(message, '{', '}');
			symbolParser.reset();
			int index = 0;
			while (symbolParser.find()) {
				stringBuffer.append(message.substring(index, symbolParser
						.getBeginIndex()));
				String fieldName = symbolParser.getNet();
				int k = fieldName.indexOf(':');
				String formatSpecifier = null;
				// Per-marker defaults: an l of -1 makes layoutMessage return the value unchanged,
				// with byte mode and right alignment.
				int l = -1;
				char m = MODE_BYTE;
				char a = ALIGNMENT_RIGHT;
				if (k >= 0) {
					String formatter = fieldName.substring(k + 1);
					fieldName = fieldName.substring(0, k);
					// Items are split on ';' and '=', so a value cannot itself contain either
					// character. Items without '=' and unknown keys are ignored, and a, unlike m,
					// must be a single character.
					for (String item : formatter.split(";")) {
						String[] kv = item.split("=");
						if (kv.length >= 2) {
							if (kv[0].equalsIgnoreCase("f")) {
								formatSpecifier = kv[1];
							} else if (kv[0].equalsIgnoreCase("l")) {
								try {
									l = Integer.parseInt(kv[1]);
								} catch (Exception e) {
								}
							} else if (kv[0].equalsIgnoreCase("m")) {
								m = Character.toLowerCase(kv[1].charAt(0));
							} else if (kv[0].equalsIgnoreCase("a")
									&& kv[1].length() == 1) {
								a = Character.toLowerCase(kv[1].charAt(0));
							}
						}
					}
				}
				Object value = null;
				if (data != null) {
					value = data.get(fieldName);
				}
				String fieldValue;
				if (value != null) {
					fieldValue = value.toString();
					// The pattern applies only to Date and Number values; a bad pattern is ignored
					// and toString is kept. Example: {AMT:f=#,##0.00;l=10} with 1234.5 gives
					// "1,234.50" with two leading spaces.
					if (formatSpecifier != null) {
						try {
							if (value instanceof Date) {
								fieldValue = new SimpleDateFormat(
										formatSpecifier)
										.format((Date) value);
							} else if (value instanceof Number) {
								fieldValue = new DecimalFormat(formatSpecifier)
										.format((Number) value);
							}
						} catch (Exception e) {
						}
					}
				} else {
					// A missing key, or a null data map, yields an empty string, which is still
					// padded when l is set.
					fieldValue = "";
				}
				stringBuffer.append(layoutMessage(fieldValue, l, m, a));
				index = symbolParser.getEndIndex();
			}
			stringBuffer.append(message.substring(index));
		}
		// The outer layout runs even for a null or empty template, so the result is then blank
		// padding to length under l, r or c alignment.
		return layoutMessage(stringBuffer.toString(), length, mode, alignment);
	}
}
