/*
 * Maps WeChat Pay protocol objects to and from flat XML by reflection over their instance fields.
 * getFields gives the fields, toMap and toXML write them out sorted by name, and getObjectFromXML
 * reads them back through getMapFromXML. Signature uses toMap and getMapFromXML, so signing and
 * serialising skip the same empty fields. getRandomStringByLength makes nonce strings.
 */
package com.jalratro.workbench.device.wxpay.common;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Converts the WeChat Pay protocol objects to and from their XML form, where each field of the
 * object is one child element of <xml> named like the field.
 */
public class Util {

	private static Logger logger = LoggerFactory.getLogger(Util.class);

	private static final String NONCE_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom random = new SecureRandom();

	/**
	 * Returns a new tClass object whose fields are set from the same-named elements of xml;
	 * elements without a field are ignored. An empty or unreadable reply gives an object with no
	 * field set, so that its return_code is null.
	 */
	public static Object getObjectFromXML(String xml, Class<?> tClass) {
		Object object;
		try {
			// The type needs a no-argument constructor. Without one the call throws, whatever the
			// reply says.
			object = tClass.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new IllegalArgumentException("cannot create " + tClass.getName(), e);
		}
		Map<String, String> values;
		try {
			values = getMapFromXML(xml);
		} catch (Exception e) {
			// A reply that does not parse is logged and gives an object with no fields set,
			// instead of an exception.
			logger.warn("getObjectFromXML: reply is not readable XML, " + e.getMessage() + ", xml=" + xml);
			return object;
		}
		for (Field field : getFields(tClass)) {
			String value = values.get(field.getName());
			if (value == null) {
				continue;
			}
			try {
				Class<?> type = field.getType();
				if (type == String.class) {
					field.set(object, value);
				} else if (type == int.class || type == Integer.class) {
					// Numbers are trimmed before parsing, so " 100 " gives 100. A non-number is
					// caught below and leaves the field unset. Fields of any other type are never
					// set.
					field.set(object, Integer.valueOf(value.trim()));
				} else if (type == long.class || type == Long.class) {
					field.set(object, Long.valueOf(value.trim()));
				}
			} catch (Exception e) {
				logger.warn("getObjectFromXML: element " + field.getName() + " of " + tClass.getSimpleName()
						+ " is not readable: " + value);
			}
		}
		return object;
	}

	/**
	 * The text of each child element of the root, by element name, in document order. Empty
	 * text gives an empty map.
	 */
	public static Map<String, String> getMapFromXML(String xml) throws Exception {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (xml == null || xml.trim().length() == 0) {
			return map;
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// DOCTYPE declarations are rejected and external entities are not loaded, so a reply with
		// a DOCTYPE fails to parse.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		// DefaultHandler ignores warnings and recoverable errors, so they are not printed. Fatal
		// errors still throw.
		builder.setErrorHandler(new DefaultHandler());
		Document document = builder.parse(new InputSource(new StringReader(xml.trim())));
		NodeList nodes = document.getDocumentElement().getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			// Only element children are kept; whitespace text between them is skipped. A repeated
			// name keeps its last text, and a nested element's text is concatenated by
			// getTextContent.
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				map.put(((Element) node).getTagName(), node.getTextContent());
			}
		}
		return map;
	}

	/**
	 * The non-empty field values of a protocol object by field name, sorted by name.
	 */
	public static TreeMap<String, String> toMap(Object data) {
		TreeMap<String, String> map = new TreeMap<String, String>();
		for (Field field : getFields(data.getClass())) {
			try {
				Object value = field.get(data);
				// Null and empty values are dropped. A primitive field is never null, so an int
				// total_fee of 0 is kept as "0".
				if (value != null && value.toString().length() > 0) {
					map.put(field.getName(), value.toString());
				}
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		return map;
	}

	/**
	 * The XML form of a protocol object: its non-empty fields as child elements of <xml>.
	 */
	public static String toXML(Object data) {
		StringBuilder xml = new StringBuilder("<xml>");
		for (Map.Entry<String, String> entry : toMap(data).entrySet()) {
			// Entries come in name order: {body=a&b, total_fee=1} gives
			// "<xml><body>a&amp;b</body><total_fee>1</total_fee></xml>".
			xml.append('<').append(entry.getKey()).append('>').append(escape(entry.getValue()))
					.append("</").append(entry.getKey()).append('>');
		}
		return xml.append("</xml>").toString();
	}

	/**
	 * A random string of lower-case letters and digits, for nonce_str.
	 */
	public static String getRandomStringByLength(int length) {
		StringBuilder text = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			// Each of the 36 characters is picked uniformly by SecureRandom. A length of 0 gives
			// "".
			text.append(NONCE_CHARS.charAt(random.nextInt(NONCE_CHARS.length())));
		}
		return text.toString();
	}

	private static List<Field> getFields(Class<?> type) {
		List<Field> fields = new ArrayList<Field>();
		// Walks up the superclasses, so inherited fields are included. Subclass fields come first,
		// but toMap sorts them anyway.
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
					// Makes private fields readable and writable by the field get and set calls.
					field.setAccessible(true);
					fields.add(field);
				}
			}
		}
		return fields;
	}

	private static String escape(String text) {
		// "&" is replaced first, so the entities added by the later replacements are not escaped
		// twice.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
