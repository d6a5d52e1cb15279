/*
 * Boots a Swing desktop client. main runs on the event thread: it reads a config file, sets the
 * default locale and look and feel, rewrites UI defaults from "look_and_feel." keys, loads help
 * and browser settings, and initializes listed classes before it constructs Workbench. The
 * constructor parses name=value arguments into argTable, picks a single-task or desktop frame,
 * centers and maximizes it, and installs a global exception handler. The static fields are shared
 * by the static helpers: launchEmbeddedService starts a server once and polls for a service's
 * port, and launchFunction loads a class by name and invokes an entry method on it.
 */
package com.jalratro.workbench.desktop;

import com.borland.dbswing.Help;
import com.jalratro.econnect.util.ApplicationGlobal;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.LocaleUtilities;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.workbench.client.FloatingKeypad;
import com.jalratro.workbench.clientutil.BorderUtilities;
import com.jalratro.workbench.clientutil.ColorUtilities;
import com.jalratro.workbench.clientutil.FontUtilities;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Toolkit;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.FontUIResource;

public class Workbench {

	/**
	 * Each name is the simple class name plus an extension, e.g. "Workbench.properties". These
	 * fields are not final, so the constructor can replace configFileName and domainFileName from
	 * arguments.
	 */
	public static String propertiesFileName = Workbench.class.getSimpleName() + ".properties";

	public static String configFileName = Workbench.class.getSimpleName() + ".wkb";

	public static String domainFileName = Workbench.class.getSimpleName() + ".dom";

	public static String lookAndFeelFileName = Workbench.class.getSimpleName() + ".laf";

	public static String autoLoadClassesFileName = Workbench.class.getSimpleName() + ".alc";

	public static String delayLoadClassesFileName = Workbench.class.getSimpleName() + ".dlc";

	public static String toolsFileName = Workbench.class.getSimpleName() + ".tls";

	public static String versionControlFileName = Workbench.class.getSimpleName() + ".ver";

	public static final String PM_LOCALE = "locale";

	public static final String PM_DEFAULT_ADVANCED_SIGN_IN = "default_advanced_sign_in";

	public static final String PM_DEFAULT_CONNECTION = "default_connection";

	public static final String PM_DEFAULT_DOMAIN_ID = "default_domain_id";

	public static final String PM_USER_NUMBER_SAVED = "user_number_saved";

	public static final String PM_DEFAULT_USER_NUMBER = "default_user_number";

	public static final String PM_LOOK_AND_FEEL = "look_and_feel";

	public static final String PM_SOUND_OFF = "sound_off";

	public static String[] args = null;

	/**
	 * Filled by the constructor from name=value arguments; lookups such as "singleTask" or
	 * "module" return null when the argument was not given.
	 */
	public static Properties argTable = new Properties();

	public static class Connection {
		public String name;
		public String alias;
		public String host;
		public int port;
		public String service;
	}

	public static ClientFrame desktopFrame = null;

	public static JDesktopPane workArea = null;

	public static boolean singleTask = false;

	/**
	 * Starts at -1, which is not a valid index into connections.
	 */
	public static int activeConnection = -1;

	public static Connection[] connections = null;

	/**
	 * Loaded during class initialization from the package's "Res" bundle, so a missing bundle
	 * makes the class fail to initialize.
	 */
	private static java.util.ResourceBundle messages = java.util.ResourceBundle.getBundle(Workbench.class.getPackage().getName() + ".Res");

	public Workbench(String[] args) {
		super();

		Workbench.args = args;

		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				// Splits each argument on "=": "module=a.B" stores module -> "a.B", and a bare
				// "singleTask" stores an empty value. For "a=b=c" only "b" is kept, and an
				// argument with an empty name such as "=x" is skipped.
				String[] tokens = args[i].split("=");
				if (tokens[0].length() > 0) {
					argTable.put(tokens[0], tokens.length > 1 ? tokens[1] : "");
				}
			}
		}

		try {
			// Forces the data model class to initialize before any frame is built; a failure is
			// only printed, and startup continues.
			Class.forName("com.jalratro.econnect.DataModel");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		singleTask = BoolStr.getBoolean(argTable.getProperty("singleTask"));

		if (singleTask) {
			desktopFrame = new SingleTaskFrame(argTable.getProperty("module"), argTable.getProperty("method"), argTable.getProperty("parmStr"));
		} else {
			desktopFrame = new DesktopFrame();
		}

		String fileName = argTable.getProperty("domainFile");

		if (fileName != null && fileName.length() > 0) {
			domainFileName = fileName;
		}

		// This runs after main has already read configFileName, so the new name only reaches code
		// that reads the field later.
		fileName = argTable.getProperty("configFile");

		if (fileName != null && fileName.length() > 0) {
			configFileName = fileName;
		}

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

		Dimension frameSize = desktopFrame.getSize();

		// Clamping keeps the centering offsets non-negative. Example: with a 1920x1080 screen and
		// an 800x600 frame, the location is (560, 240).
		if (frameSize.height > screenSize.height) {
			frameSize.height = screenSize.height;
		}

		if (frameSize.width > screenSize.width) {
			frameSize.width = screenSize.width;
		}

		desktopFrame.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
		// The frame is then maximized, so the centered location acts as the position the frame
		// returns to when it is restored.
		desktopFrame.setExtendedState(JFrame.MAXIMIZED_BOTH);
		desktopFrame.setVisible(true);

		// The handler's static frame is set before the handler is installed, so the first uncaught
		// exception already has a parent window for its report.
		com.jalratro.workbench.desktop.ExceptionHandler.desktopFrame = desktopFrame;
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			private com.jalratro.workbench.desktop.ExceptionHandler handler = new com.jalratro.workbench.desktop.ExceptionHandler();

			@Override
			public void uncaughtException(Thread t, Throwable e) {
				handler.handle(e);
			}
		});
		// Names the handler class through the system property that older AWT event dispatch
		// threads read for exceptions thrown on that thread.
		System.setProperty("sun.awt.exception.handler", "com.jalratro.workbench.desktop.ExceptionHandler");
	}

	public static void main(final String[] args) {
		// All look-and-feel and UIManager changes run on the event thread before the frame is
		// created, so the first components pick them up.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					Properties config = new Properties();
					InputStream input = ResourceLocater.loadStream(configFileName);

					// A missing config file leaves config empty, so every setting below keeps its
					// default.
					if (input != null) {
						config.load(input);
						input.close();
					}

					String newLocaleName = config.getProperty(PM_LOCALE);

					if (newLocaleName != null && newLocaleName.length() > 0 && !Locale.getDefault().toString().equals(newLocaleName)) {
						Locale.setDefault(LocaleUtilities.getLocale(newLocaleName));
					}

					String lookAndFeelName = config.getProperty(PM_LOOK_AND_FEEL);

					if (lookAndFeelName != null && lookAndFeelName.length() > 0) {
						try {
							// If the named look and feel cannot be set, the failure is ignored and
							// the current one stays.
							UIManager.setLookAndFeel(lookAndFeelName);
						} catch (Exception e) {
						}
					}

					UIDefaults defaults = UIManager.getLookAndFeelDefaults();

					Object[] temp = FontUtilities.parse(config.getProperty("look_and_feel.defaults.font"));

					String family = (String) temp[0];
					int style = ((Integer) temp[1]).intValue();
					int size = ((Integer) temp[2]).intValue();

					if (family != null || style >= 0 || size >= 0) {
						// After uppercasing, this matches keys that contain a dot and end in FONT.
						// "Button.font" becomes "BUTTON.FONT" and matches; "defaultFont" has no
						// dot and does not.
						Pattern pattern = Pattern.compile(".*[.].*FONT");

						for (Enumeration e = defaults.keys(); e.hasMoreElements();) {
							Object key = e.nextElement();

							if (key instanceof String) {
								if (pattern.matcher(((String) key).toUpperCase()).matches()) {
									Font existing = defaults.getFont(key);
									if (existing != null) {
										defaults.put(key, new FontUIResource(family == null ? existing.getName() : family, style < 0 ? existing.getStyle() : style, size < 0 ? existing.getSize() : size));
									}
								}
							}
						}
					}

					for (Iterator it = config.keySet().iterator(); it.hasNext();) {
						String key = (String) it.next();

						if (key.indexOf("look_and_feel.") != 0) {
							continue;
						}

						String value = config.getProperty(key);

						// Strips the prefix, so "look_and_feel.Panel.background" becomes
						// "Panel.background". The "look_and_feel.defaults.font" key also passes
						// through here and is skipped unless the look and feel defines
						// "defaults.font".
						key = key.substring("look_and_feel".length() + 1);

						// The current value's type chooses the parser, so only keys that already
						// exist can be set, and each keeps its type.
						Object object = defaults.get(key);

						if (object == null) {
							continue;
						}

						try {
							if (object instanceof Border) {
								Border border = BorderUtilities.getBorder(value);
								if (border != null) {
									defaults.put(key, border);
								}
							} else if (object instanceof Color) {
								Color color = ColorUtilities.getColor(value);
								if (color != null) {
									defaults.put(key, color);
								}
							} else if (object instanceof Dimension) {
								// Expects "(width, height)", e.g. "(120, 24)". An empty value
								// throws here, and the catch at the end of the loop reports it.
								if (value.charAt(0) == '(' && value.charAt(value.length() - 1) == ')') {
									String[] ss = value.substring(1, value.length() - 1).split(",");
									if (ss.length >= 2) {
										defaults.put(key, new Dimension(Integer.parseInt(ss[0].trim()), Integer.parseInt(ss[1].trim())));
									}
								}
							} else if (object instanceof Font) {
								temp = FontUtilities.parse(value);

								family = (String) temp[0];
								style = ((Integer) temp[1]).intValue();
								size = ((Integer) temp[2]).intValue();

								if (family != null || style >= 0 || size >= 0) {
									Font existing = defaults.getFont(key);

									if (existing != null) {
										existing = new FontUIResource(family == null ? existing.getName() : family, style < 0 ? existing.getStyle() : style, size < 0 ? existing.getSize() : size);
									}
									defaults.put(key, existing);
								}
							} else if (object instanceof Insets) {
								// Expects "(top, left, bottom, right)" in Insets constructor
								// order, e.g. "(2, 4, 2, 4)".
								if (value.charAt(0) == '(' && value.charAt(value.length() - 1) == ')') {
									String[] ss = value.substring(1, value.length() - 1).split(",");
									if (ss.length >= 4) {
										defaults.put(key, new Insets(Integer.parseInt(ss[0].trim()), Integer.parseInt(ss[1].trim()), Integer.parseInt(ss[2].trim()), Integer.parseInt(ss[3].trim())));
									}
								}
							} else if (object instanceof Integer) {
								defaults.put(key, new Integer(value));
							} else if (object instanceof Icon) {
								// The value is a class-path resource path resolved through this
								// class's loader.
								defaults.put(key, new ImageIcon(Workbench.class.getClassLoader().getResource(value)));
							} else if (object instanceof InputMap) {
								// The existing InputMap is changed in place rather than replaced.
								// Example value: "ctrl C=copy; ctrl V=paste". Entries without "="
								// or with an empty side, and key strokes that cannot be built, are
								// skipped.
								InputMap inputMap = (InputMap) object;

								for (String s : value.split(";")) {
									s = s.trim();
									if (s.length() == 0) {
										continue;
									}

									String[] ss = s.split("=");
									if (ss.length >= 2) {
										ss[0] = ss[0].trim();
										ss[1] = ss[1].trim();
										if (ss[0].length() != 0 && ss[1].length() != 0) {
											KeyStroke keyStroke = KeyStrokeHelper.buildKeyStroke(ss[0]);
											if (keyStroke != null) {
												inputMap.put(keyStroke, ss[1]);
											}
										}
									}
								}
							} else if (object instanceof String) {
								defaults.put(key, value);
							}
						} catch (Exception e) {
							System.out.println(ExceptionFormat.format(e));
						}
					}

					// Sound stays on unless sound_off is true; in that case every auditory cue is
					// put in the play list.
					if (!BoolStr.getBoolean(config.getProperty(PM_SOUND_OFF))) {
						UIManager.put("AuditoryCues.playList", UIManager.get("AuditoryCues.allAuditoryCues"));
					}

					boolean enabled = BoolStr.getBoolean(config.getProperty("floating_keypad_enabled"));
					String formula = config.getProperty("floating_keypad_formula");

					if (enabled && formula != null && formula.length() > 0) {
						FloatingKeypad.install(formula);
					}

					Properties p = new Properties();
					input = ResourceLocater.loadStream(propertiesFileName);

					if (input != null) {
						p.load(input);
						input.close();
					}

					String helpSystemName = p.getProperty("help_system");

					// With no help_system entry, the help system is named after the class, i.e.
					// "Workbench".
					if (helpSystemName == null || helpSystemName.length() == 0) {
						helpSystemName = Workbench.class.getSimpleName();
					}

					HelpManager.load(helpSystemName);

					// These two settings are copied into system properties so other code can read
					// them without loading the properties file.
					String[] names = { "desktop_embedded_browser", "hot_hint_embedded_browser" };

					for (String name : names) {
						String value = p.getProperty(name);

						if (value != null && value.length() > 0) {
							System.setProperty(name, value);
						}
					}

					// Sends help keys registered through the dbswing Help class to HelpManager's
					// default instance.
					Help.engine = new Help.Engine() {
						@Override
						public void registerHelpKey(Component component, String helpKey) {
							HelpManager.getDefault().registerHelpKey(component, helpKey);
						}
					};

					p = new Properties();
					input = ResourceLocater.loadStream(autoLoadClassesFileName);

					if (input != null) {
						p.load(input);
						input.close();
					}

					for (Iterator it = p.keySet().iterator(); it.hasNext();) {
						String key = (String) it.next();

						// Only entries whose value is true are loaded. Class.forName also
						// initializes each class.
						if (!BoolStr.getBoolean(p.getProperty(key))) {
							continue;
						}

						try {
							// Throwable is caught so that one class failing to initialize does not
							// stop the rest.
							Class.forName(key);
						} catch (Throwable e) {
							System.out.println(ExceptionFormat.format(e));
						}
					}
				} catch (Exception e) {
					// Any failure ends setup early, but the frame is still built below with
					// whatever settings were already applied.
					e.printStackTrace();
				}

				new Workbench(args);
			}
		});
	}

	public static boolean signIn() {
		// Needs the constructor to have run, because desktopFrame stays null until then.
		return desktopFrame.signIn();
	}

	public static void signOut() {
		desktopFrame.signOut();
	}

	/**
	 * Returns the port a named embedded service publishes through ApplicationGlobal, starting the
	 * server first when needed.
	 */
	public static int launchEmbeddedService(String serviceName) throws Exception {
		int portNo = -1;

		Object value = ApplicationGlobal.get("SERVER.LOADED");

		// The server is created only while the SERVER.LOADED flag is not Boolean true. If creating
		// it throws, the flag stays unset and the exception reaches the caller.
		if (value == null || !(value instanceof Boolean) || !((Boolean) value).booleanValue()) {
			Class.forName("com.jalratro.econnect.server.Server").newInstance();

			ApplicationGlobal.set("SERVER.LOADED", true);
		}

		// Poll until the service publishes its port, giving up after 25 tries.
		for (int i = 0; i < 25; i++) {
			// For service "report" the key is "SERVICE.report.PORT_NO". With 25 waits of 200 ms,
			// the method gives up after about 5 seconds.
			value = ApplicationGlobal.get("SERVICE." + serviceName + ".PORT_NO");

			if (value != null && value instanceof Integer) {
				portNo = ((Integer) value).intValue();
				break;
			}

			try {
				Thread.sleep(200L);
			} catch (InterruptedException e) {
				// An interrupt stops the waiting at once. If no port has been found, the method
				// then throws as below.
				break;
			}
		}

		// A missing port or one that is zero or less is reported with a localized message that
		// names the service.
		if (portNo <= 0) {
			throw new Exception(java.text.MessageFormat.format(messages.getString("MSG_EMBEDDED_SERVICE_HAS_NOT_BEEN_LAUNCHED"), serviceName));
		}

		return portNo;
	}

	/**
	 * Returns true after the entry method runs. Any failure is shown in an error dialog over
	 * desktopFrame, and the method returns false.
	 */
	public static boolean launchFunction(String moduleName, String methodName, String parmStr) {
		try {
			String s = moduleName.trim();

			// A leading "#" marks a module as under development; the call stops with that message
			// before any class is loaded.
			if (s.startsWith("#")) {
				throw new Exception(java.text.MessageFormat.format(messages.getString("MSG_MODULE_IS_UNDER_DEVELOPING"), s));
			}

			Class c = Class.forName(s);

			Method m = null;

			// With no method name, the entry point is setVisible(boolean); otherwise it is a
			// public method that takes one String.
			if (methodName == null || methodName.length() == 0) {
				m = c.getMethod("setVisible", new Class[] { boolean.class });
			} else {
				m = c.getMethod(methodName, new Class[] { String.class });
			}

			if (m == null) {
				throw new Exception(java.text.MessageFormat.format(messages.getString("MSG_METHOD_NOT_FOUND"), s, methodName == null || methodName.length() == 0 ? "setVisible" : methodName));
			}

			if (Modifier.isStatic(m.getModifiers())) {
				// A static entry method receives parmStr directly, and no instance is created.
				m.invoke(null, new Object[] { parmStr });
			} else {
				// Needs a public no-argument constructor. Internal frames are added to workArea
				// before the entry method runs, so they are in the desktop when they become
				// visible.
				Object instance = c.getConstructor(new Class[] {}).newInstance(new Object[] {});
				if (instance instanceof JInternalFrame) {
					workArea.add((JInternalFrame) instance);
				}
				if (methodName == null || methodName.length() == 0) {
					m.invoke(instance, new Object[] { Boolean.TRUE });
				} else {
					m.invoke(instance, new Object[] { parmStr });
				}
			}

			return true;
		} catch (Exception e) {
			String text;

			if (e instanceof java.lang.ClassNotFoundException) {
				// For a missing class, the exception message (the class name) fills the localized
				// "module not found" text.
				text = java.text.MessageFormat.format(messages.getString("MSG_MODULE_NOT_FOUND"), e.getMessage());
			} else {
				text = ExceptionFormat.format(e);
			}

			// Stack traces are printed only when a "debug" environment variable exists.
			if (System.getenv("debug") != null) {
				e.printStackTrace();
			}

			JOptionPane.showMessageDialog(desktopFrame, text, desktopFrame.getTitle(), JOptionPane.ERROR_MESSAGE);
		}

		return false;
	}
}
