/*
 * Registers classes with the name of a public no-argument method on each, and clearBuffer calls
 * every registered method reflectively, ignoring any call that fails.
 */
package com.jalratro.workbench.clientutil;

import java.util.Hashtable;

public class BufferPool {
	
	private static Hashtable<Class<?>, String> registry = new Hashtable<Class<?>, String>();

	public static void register(Class<?> cls, String clearer) {
		// Registering a class again replaces its method name.
		registry.put(cls, clearer);
	}
	
	public static void deregister(Class<?> cls) {
		registry.remove(cls);
	}	

	public static void clearBuffer() {
		synchronized(registry) {
			for (Class<?> cls: registry.keySet()) {
				String clearer = registry.get(cls);
				try {
					cls.getMethod(clearer).invoke(cls);
				} catch (Exception e) {
				}
			}
		}
	}
}
