/*
 * Expands {key} markers in a path from Java system properties and copies the text around the
 * markers unchanged.
 */
package com.jalratro.workbench.util;

import com.jalratro.econnect.util.SymbolParser;

/**
 * 路径工具类。
 * 
 */
public class PathUtilities {
	/**
	 * 对指定的路径字符串中的系统属性表达式进行解析，属性表达式的格式为：<br>
	 * {propertyKey}<br>
	 * <br>
	 * 如果对指定键名的系统属性存在且不为空，则用其值替换表达式，否则原样输出。属性键名
	 * 转换为小写后再查找。
	 * <br>
	 * <br>
	 * 一个实例如下：
	 * 
	 * <pre>
	 * System.setProperty(&quot;datamodelroot&quot;, &quot;C:\\work&quot;);
	 * PathUtilities.parse(&quot;{datamodelRoot}\\datamodel\\trial.xml&quot;);
	 * </pre>
	 * 
	 * 这将返回：C:\\work\\datamodel\\trial.xml
	 * 
	 * @param pathExpression
	 *            路径表达式
	 */
	public static String parse(String pathExpression) {
		StringBuffer stringBuffer = new StringBuffer();
		SymbolParser symbolParser = new SymbolParser(pathExpression, '{', '}');
		int index = 0;
		while (symbolParser.find()) {
			stringBuffer.append(pathExpression.substring(index, symbolParser
					.getBeginIndex()));
			// The key is lower-cased before lookup, so {datamodelRoot} reads the property
			// datamodelroot; a property stored under upper-case letters is not found.
			String property = System.getProperty(symbolParser.getNet()
					.toLowerCase());
			// An unset or empty property leaves the marker as written, taken from
			// symbolParser.get().
			if (property != null && property.length() > 0) {
				stringBuffer.append(property);
			} else {
				stringBuffer.append(symbolParser.get());
			}
			index = symbolParser.getEndIndex();
		}
		// The text after the last marker, or the whole path when there is no marker, is appended
		// here.
		stringBuffer.append(pathExpression.substring(index));
		return stringBuffer.toString();
	}
}
