/*
 * Maps a list of names and a list of amounts to a string by trying rules parsed from text, in
 * order. The constructor hides ~...~ quoted parts behind numbered placeholders, splits the text
 * into rules of the form source@dest=value, and then puts the quoted parts back. get returns the
 * value of the first rule whose name patterns and amount ranges all match, or null if none does.
 */
package com.jalratro.workbench.util;

import com.jalratro.econnect.util.SymbolParser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * A patterned code table implementation.
 *
 *
 */
public class PatternedCodeTable {
	/**
	 * Each entry holds the source patterns and the dest ranges, either of which may be null to
	 * mean no condition, followed by the value string.
	 */
	private ArrayList<Object[]> rules = new ArrayList<Object[]>();

	/**
	 * Create a patterned code table with given text.
	 *
	 * @param text The code table text
	 */
	public PatternedCodeTable(String text) {
		SymbolParser parser = new SymbolParser(text, '~', '~');
		ArrayList<String[]> strings = new ArrayList<String[]>();
		StringBuffer buffer = new StringBuffer();
		int index = 0;
		// Each quoted part is replaced by ~0~, ~1~ and so on, so ';', '=', '@' and ':' inside
		// quotes do not split rules or items.
		for (; parser.find(); index = parser.getEndIndex()) {
			String symbol;
			strings.add(new String[] { symbol = "~" + strings.size() + "~",
					parser.get() });
			buffer.append(text.substring(index, parser.getBeginIndex()));
			buffer.append(symbol);
		}
		buffer.append(text.substring(index, text.length()));
		for (String ruleText : buffer.toString().split("\\;")) {
			ruleText = ruleText.trim();
			if (ruleText.length() == 0) {
				continue;
			}
			int p = ruleText.indexOf('=');
			String rule, value;
			// Without '=', the whole rule text is the value and the rule has no conditions, so it
			// matches any input.
			if (p >= 0) {
				rule = ruleText.substring(0, p);
				value = ruleText.substring(p + 1);
			} else {
				rule = "";
				value = ruleText;
			}
			int at = rule.indexOf('@');
			String sourceText = (at >= 0 ? rule.substring(0, at) : rule).trim();
			String[] source = sourceText.length() > 0 ? sourceText.split(":")
					: null;
			String destText = (at >= 0 ? rule.substring(at + 1) : "").trim();
			String[] dest = destText.length() > 0 ? destText.split(":") : null;
			// The list of quoted parts is shared by all rules and consumed from its head, which
			// follows the order in which the placeholders appear in the text.
			for (int i = 0; i < 3 && strings.size() > 0; i++) {
				String[] xx;
				if (i == 0) {
					xx = source;
				} else if (i == 1) {
					xx = dest;
				} else {
					xx = value != null && value.length() > 0 ? new String[] { value }
							: null;
				}
				if (xx != null) {
					// Restore the quoted symbols in order; stay on the same part until no more are found in it
					for (int a = 0, s = 0; s < xx.length && strings.size() > 0;) {
						String symbol = strings.get(0)[0];
						String net = strings.get(0)[1];
						int j = xx[s].indexOf(symbol, a);
						if (j >= 0) {
							xx[s] = xx[s].substring(0, j) + net
									+ xx[s].substring(j + symbol.length());
							strings.remove(0);
							// Searching resumes after the inserted text, so quoted content is
							// never scanned for placeholders.
							a = j + net.length();
						} else {
							s++;
							a = 0;
						}
					}
					if (i == 2) {
						value = xx[0];
					}
				}
			}
			rules.add(new Object[] { source, dest, value });
		}
	}

	/**
	 * Get the mapped value of the given source name and amount list.
	 *
	 * @param source Source name enumeration
	 * @param list Amount list with corresponding index with the source name enumeration
	 * @return The mapped value
	 */
	public String get(String[] source, BigDecimal[] list) {
		String value = null;
		// Rules are tried in text order and the first full match wins. Example: with the rule
		// "A*@(0,100]=X", get({"AB"}, {50}) returns "X".
		for (int i = 0; i < rules.size(); i++) {
			Object[] rule = rules.get(i);
			boolean go = true;
			String[] s = (String[]) rule[0];
			String[] d = (String[]) rule[1];
			if (s != null) {
				if (source != null) {
					for (int a = 0; a < s.length; a++) {
						String match = s[a].trim();
						// Source item forms: empty or * matches anything, ~regex~ must match the
						// whole name, *x needs the suffix x, x* needs the prefix x, and anything
						// else must equal the name. A name missing from source fails every form
						// except the wildcards and a regex that accepts an empty string.
						if (match.length() == 0 || match.equals("*")) {
							continue;
						}
						String test = source.length > a ? source[a] : null;
						if (match.startsWith("~") && match.endsWith("~")) {
							go = Pattern
									.compile(
											match.substring(1,
													match.length() - 1))
									.matcher(test == null ? "" : test)
									.matches();
						} else if (match.charAt(0) == '*') {
							go = test != null
									&& test.endsWith(match.substring(1,
											match.length()));
						} else if (match.charAt(match.length() - 1) == '*') {
							go = test != null
									&& test.startsWith(match.substring(0,
											match.length() - 1));
						} else {
							go = match.equals(test);
						}
						if (!go) {
							break;
						}
					}
				} else {
					// A rule with name patterns never matches a null source array.
					go = false;
				}
			}
			if (go) {
				if (d != null) {
					if (list != null) {
						for (int a = 0; a < d.length; a++) {
							String match = d[a].trim();
							BigDecimal test = list.length > a ? list[a] : null;
							// A missing or null amount counts as zero.
							test = test == null ? BigDecimal.ZERO : test;
							// An item of two characters or fewer places no condition. '[' and ']'
							// include their bound and any other bracket excludes it. An empty or
							// unparsable bound stays at the int limits, and a single number sets
							// both bounds. Example: (0,100] matches 0 < x <= 100, and [5] matches
							// only 5.
							if (match.length() > 2) {
								BigDecimal min = new BigDecimal(
										Integer.MIN_VALUE), max = new BigDecimal(
										Integer.MAX_VALUE);
								boolean b, e;
								b = match.charAt(0) == '[';
								e = match.charAt(match.length() - 1) == ']';
								String[] x = match.substring(1,
										match.length() - 1).split(",");
								if (x.length > 0) {
									try {
										min = new BigDecimal(x[0].trim());
									} catch (Exception ex) {
									}
								}
								if (x.length == 1) {
									max = min;
								} else if (x.length > 1) {
									try {
										max = new BigDecimal(x[1].trim());
									} catch (Exception ex) {
									}
								}
								go = (min.compareTo(test) < 0 || b
										&& min.compareTo(test) == 0)
										&& (max.compareTo(test) > 0 || e
												&& max.compareTo(test) == 0);
							}
							if (!go) {
								break;
							}
						}
					} else {
						go = false;
					}
				}
				if (go) {
					value = (String) rules.get(i)[2];
					break;
				}
			}
		}
		return value;
	}
}
