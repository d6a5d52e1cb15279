/*
 * Replaces {symbol} placeholders in a string with values taken from the client session or from
 * handler classes. A static block loads env.map once, when the class loads, mapping symbol names
 * to EnvironmentParsable class names. parse walks each brace pair that SymbolParser finds,
 * resolves four built-in names directly and resolves the rest through a newly created handler,
 * copying the text between matches unchanged.
 */
package com.jalratro.workbench.clientutil;

import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.econnect.util.SymbolParser;
import com.jalratro.workbench.intf.SysInformation;

import java.io.InputStream;
import java.util.Properties;

public class EnvironmentExpressionParser {
	public final static String variableMapFileName = "env.map";
	private static Properties variableMap = new Properties();

	static {
		try {
			InputStream is = ResourceLocater
					.loadStream(variableMapFileName);
			if (is != null) {
				variableMap.load(is);
				is.close();
			}
		} catch (Throwable t) {
			System.out.println(t.getMessage());
		}
	}

	public static String parse(String expr) {
		SymbolParser parser = new SymbolParser(expr, '{', '}');
		StringBuffer sb = new StringBuffer();
		int lastEndIndex = 0;

		while (parser.find()) {
			String symbol = parser.getNet().trim();
			Object value = null;

			if (symbol.equals("ownerId")) {
				value = Consumer.getDefaultConsumer().getEnv("OWNER_ID");
			} else if (symbol.equals("userId")) {
				value = Consumer.getDefaultConsumer().getEnv("USER_ID");
			} else if (symbol.equals("globalSessionId")) {
				value = Consumer.getDefaultConsumer().getEnv(
						"GLOBAL_SESSION_ID");
			} else if (symbol.equals("sessionToken")) {
				SysInformation sysInformation = (SysInformation) (new RMIProxy(
						Consumer.getDefaultConsumer().getSession())
						.newStub(SysInformation.class));

				try {
					value = sysInformation.sessionToken();
				} catch (RemoteException e) {
				}
			} else {
				// symbol may take the form "name(parameters)"
				int beginParamIndex = symbol.indexOf('(');
				int endParamIndex = symbol.lastIndexOf(')');
				String paramsPart = null;
				String var = null;

				// For "fmt(a,b)" the parameters are "a,b" and the lookup name is "fmt"; with no
				// ")" after the "(", the whole symbol is looked up and the parameters stay null.
				if ((beginParamIndex < endParamIndex) && (beginParamIndex >= 0)) {
					paramsPart = symbol.substring(beginParamIndex + 1,
							endParamIndex);
					symbol = symbol.substring(0, beginParamIndex);
				}

				var = variableMap.getProperty(symbol);
				if (var != null && var.length() > 0) {
					EnvironmentParsable handler;
					try {
						handler = (EnvironmentParsable) Class.forName(var)
								.newInstance();
						value = handler.parse(symbol, paramsPart);
					} catch (Exception e) {
						System.out.println(e.getMessage());
					}
				}
			}

			// When no value is found, the matched text is copied unchanged; otherwise the text
			// before the match is kept and the value takes the match's place.
			if (value != null) {
				String str = value.toString();
				sb.append(expr.substring(lastEndIndex, parser.getBeginIndex()));
				sb.append(str);
			} else {
				sb.append(expr.substring(lastEndIndex, parser.getEndIndex()));
			}

			lastEndIndex = parser.getEndIndex();
		}

		// Appends the tail after the last match, or the whole expression when nothing matched.
		sb.append(expr.substring(lastEndIndex));

		return sb.toString();
	}
}
