/*
 * Decides whether a dotted attribute name is granted by testing the name, then each shorter dotted
 * prefix, against a set built from the consumer's EDITION and ENABLED_ATTRIBUTES environment
 * values. checkEnabled turns a refusal into an exception with a localized message.
 */
package com.jalratro.workbench.clientutil;

import com.jalratro.econnect.client.Consumer;
import com.jalratro.workbench.util.AttributeSet;

import java.util.HashSet;
import java.util.ResourceBundle;

public class AttributeChecker {
	private static HashSet<String> enabledAttributes = null;
	
	private static ResourceBundle resourceBundle =
		ResourceBundle.getBundle(AttributeChecker.class.getPackage().getName() + ".Res");
	
	public static boolean isEnabled(String attribute) {
		// The set is built on the first call and kept for the life of the class, so later changes
		// to the environment are not seen.
		if (null == enabledAttributes)
			enabledAttributes = AttributeSet.build(
					(String)Consumer.getDefaultConsumer().getEnv("EDITION")
					, (String)Consumer.getDefaultConsumer().getEnv("ENABLED_ATTRIBUTES"));	
		boolean enabled = false;
		String attr = attribute;
		// For example "a.b.c" tests "a.b.c", then "a.b", then "a"; a grant on any prefix enables
		// it, and the loop ends once no dot is left.
		for (;;) {
			if (enabled = enabledAttributes.contains(attr)) {
				break;
			} else {
				int k = attr.lastIndexOf('.');
				if (k < 0) {
					break;
				} else {
					attr = attr.substring(0, k);
				}
			}
		}
		return enabled;
	}

	public static void checkEnabled(String attribute) throws Exception {
		if (!isEnabled(attribute))
			throw new Exception(
					resourceBundle.getString("MSG_ATTRIBUTE_HAS_NOT_BEEN_GRANTED"));
	}
}
