/*
 * Shows a hint popup while the user holds only Ctrl and moves the mouse over a data-bound control
 * or table cell whose column has an entry in the HotHint.def properties. A global mouse-motion
 * listener reads the column's value from the component's DataSet and posts a {column, value,
 * screen point} array to a shared EventDelayer. Its processor turns that array into HotHintDialog
 * calls on the Swing thread, using a HotHintParsable to build the content. All-null arrays, posted
 * when no hint applies or Ctrl is released, close the popup. Everything is set up once, in the
 * static initializer.
 */
package com.jalratro.workbench.client;

import com.borland.dbswing.DBTableModel;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.ColumnAware;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.client.EventDelayer;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.ResourceLocater;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;

public class HotHintHelper {
	private static final String HOT_HINT_FILE;
	
	/**
	 * Keyed by column name; each value is parserClass;columns;windowClassRegex;width:height, split
	 * on ';', and only the parser class is required to show a hint.
	 */
	private static Properties hintProperties;
	private static EventDelayer eventDelayer;
	/**
	 * Caches one parser instance per class name, created on first use and reused for every later
	 * hint naming that class.
	 */
	private static HashMap<String, HotHintParsable> parsers;
	
	static {
		HOT_HINT_FILE = "HotHint.def";
		hintProperties = new Properties();
		parsers = new HashMap<String, HotHintParsable>();
		
		// If the stream is null or loading throws, the error is printed and whatever was read is
		// kept; with no entries, no listeners are installed and eventDelayer stays null.
		try {
			InputStream in = ResourceLocater.loadStream(HOT_HINT_FILE);
			
			if (in != null) {
				hintProperties.load(in);
				in.close();
			}
		} catch (Throwable t) {
			System.out.println(ExceptionFormat.format(t));
		}
		
		if (hintProperties.size() > 0) {
			eventDelayer = new EventDelayer(30000, 200, new EventDelayer.Processor() {
				private String lastKey = null;
				private Object lastValue = null;
				private Point lastPoint = null;
				
				@Override
				public void process(final Object data) {
					// Data has the shape the listeners post, {column, value, screen point}, with
					// all three null when no hint applies.
					final String key = data == null ? null : (String) ((Object[]) data)[0];
					final Object value = data == null ? null : ((Object[]) data)[1];
					final Point point = data == null ? null : (Point) ((Object[]) data)[2];
					
					if (key != null && value != null && point != null) {
						// Same column and an equal value while the hint is shown means only the
						// popup moves; arrays are compared element by element, so a stored {1,
						// "A"} matches a new {1, "A"}.
						if (HotHintDialog.isHintVisible() && lastKey != null && lastValue != null && lastKey.equals(key) && (lastValue.equals(value) || (lastValue.getClass().isArray() && value.getClass().isArray() && Arrays.equals((Object[]) lastValue, (Object[]) value)))) {
							if (lastPoint == null || !lastPoint.equals(point)) {
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {										
										HotHintDialog.moveHint(point.x, point.y);
									}
								});
							}
						} else {
							String hotHint = hintProperties.getProperty(key);
							
							if (hotHint == null || hotHint.length() == 0)
								return;
							
							String[] hotHints = hotHint.split(";");	
							String parserClass = hotHints[0].trim();
							
							if (parserClass.length() == 0)
								return;
							
							int hintWidth = -1;
							int hintHeight = -1;
							// The fourth field gives the size as width:height, so "300:200" yields
							// a 300x200 Dimension; without it the dimension passed on is null.
							String hintSize = hotHints.length > 3 ? hotHints[3] : null;
							
							if (hintSize != null && hintSize.length() > 0) {
								int x = hintSize.indexOf(':');
								
								if (x >= 0) {
									hintWidth = Integer.parseInt(hintSize.substring(0, x));
									hintHeight = Integer.parseInt(hintSize.substring(x + 1));
								}
							}
							
							final Dimension hintDimension = hintWidth >= 0 || hintHeight >= 0 ? new Dimension(hintWidth, hintHeight) : null;
							HotHintData data1 = null;
							// Parser classes are loaded by name through a public no-arg
							// constructor; any failure, including a parse exception, is printed
							// and no hint is shown.
							HotHintParsable parser = parsers.get(parserClass);
							
							try {
								if (parser == null) {
									Class<?> parserClazz = Class.forName(parserClass);
									parser = (HotHintParsable) parserClazz.newInstance();
									parsers.put(parserClass, parser);
								}
								
								data1 = parser.parse(value);
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							if (data1 != null) {
								final HotHintData data1a = data1;
								
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										HotHintDialog.showHint(value, data1a.title, data1a.content, data1a.displayer, hintDimension, point);
									}
								});
							}
						}
						
					} else if (HotHintDialog.isHintVisible()) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								HotHintDialog.closeHint();
							}
						});
					}
					
					// Remembered even when null, so after a close the next hover takes the else
					// branch and is parsed again.
					lastKey = key;
					lastValue = value;
				}
			});
			
			Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
				@Override
				public void eventDispatched(AWTEvent event) {
					MouseEvent mouseEvent = (MouseEvent) event;

					// Requires exactly Ctrl: Ctrl+Shift or a held mouse button changes the mask,
					// so the event is ignored and nothing is posted or closed.
					if (mouseEvent.getModifiersEx() != InputEvent.CTRL_DOWN_MASK) {
						return;
					}
					
					Component component = mouseEvent.getComponent();
					Point point = mouseEvent.getPoint();
					Point location = component.getLocationOnScreen();
					
					// When the pointer is over the visible popup, compared in screen coordinates,
					// the delayer is reset and nothing is posted, so the hint is neither replaced
					// nor closed.
					if (HotHintDialog.isHintVisible() && HotHintDialog.getInstance().getBounds().contains(new Point(location.x + point.x, location.y + point.y))) {
						eventDelayer.reset();
						
						return;
					}
					
					boolean found = false;
					DataSet dataSet = null;
					String column = null;
					long row = -1;
					Object value = null;

					// Bound single-value controls give no row index, so row stays -1 and values
					// come from the data set's current row.
					if (component instanceof ColumnAware) {
						ColumnAware columnAware = (ColumnAware) component;
						
						dataSet = columnAware.getDataSet();
						column = columnAware.getColumnName();
					} else if (component instanceof JdbTable) {
						JdbTable jdbTable = (JdbTable) component;

						dataSet = jdbTable.getDataSet();
						row = jdbTable.rowAtPoint(point);

						int col = jdbTable.columnAtPoint(point);
						
						if (col >= 0) {
							// Maps the view column to its model index so that reordered table
							// columns still resolve to the right data column.
							int modelIndex = jdbTable.getColumnModel().getColumn(col).getModelIndex();
							DBTableModel model = (DBTableModel) jdbTable.getModel();
							
							column = model.getColumn(modelIndex).getColumnName();
						}
					}

					if (column != null && column.length() > 0) {
						String hotHint = hintProperties.getProperty(column);
						
						if (hotHint != null && hotHint.length() > 0) {
							String[] hotHints = hotHint.split(";");
							// The second field lists columns to read: '+' joins parts into a
							// multi-value array and '|' gives alternatives, the first present in
							// the data set winning, so "A|B+C" with no A yields {B, C}; any part
							// with no match means no hint.
							String expressionList = hotHints.length >= 2 && hotHints[1].length() > 0 ? hotHints[1] : null;
							
							if (expressionList != null) {
								String[] expressions = hotHints[1].split("\\+");
								found = expressions.length > 0;
							
								for (int i = 0; i < expressions.length; ++i) {
									String expression = expressions[i].trim();
									String[] columns = expression.indexOf('|') >= 0 ? expression.split("\\|") : new String[] { expression };
									boolean found1 = false;
									
									for (int j = 0; j < columns.length; ++j) {
										if (dataSet.hasColumn(columns[j]) != null) {
											expressions[i] = columns[j];
											found1 = true;
											
											break;
										}
									}
									
									if (!found1) {
										found = false;
										
										break;
									}
								}
								
								if (found) {
									if (expressions.length == 1) {
										Variant v = new Variant();

										if (row < 0) {
											dataSet.getVariant(expressions[0], v);
										} else {
											dataSet.getVariant(expressions[0], row, v);
										}

										value = v.getAsObject();
									} else if (expressions.length > 1) {
										Variant v = new Variant();
										Object[] values = new Object[expressions.length];
										
										for (int i = 0; i < expressions.length; ++i) {
											if (row < 0) {
												dataSet.getVariant(expressions[i], v);
											} else {
												dataSet.getVariant(expressions[i], row, v);
											}
											
											values[i] = v.getAsObject();
										}
										
										value = values;
									}
								}
							} else {
								found = true;
								
								Variant v = new Variant();

								if (row < 0) {
									dataSet.getVariant(column, v);
								} else {
									dataSet.getVariant(column, row, v);
								}

								value = v.getAsObject();
							}
							
							// The third field is a regex that must match the whole class name of
							// the nearest enclosing Frame, Dialog or JInternalFrame; with no such
							// ancestor the hint is dropped.
							String className = found && hotHints.length >= 3 && hotHints[2].length() > 0 ? hotHints[2] : null;
							
							if (className != null) {
								Component component1 = component;
								
								while (component1 != null && !(component1 instanceof Frame) && !(component1 instanceof Dialog) && !(component1 instanceof JInternalFrame)) {
									component1 = component1.getParent();
								}
								
								if (component1 != null) {
									component1.getClass().getName();
									found = Pattern.compile(className).matcher(component1.getClass().getName()).matches();
								} else {
									found = false;
								}
							}
							
							if (found) {
								// Converts to screen coordinates plus one pixel, so (10, 5) in a
								// component at (100, 200) becomes (111, 206).
								point.translate(location.x + 1, location.y + 1);
								
								eventDelayer.postEvent(new Object[] { column, value, point });
							}
						}
					}
					
					// An all-null array makes the processor close any visible hint.
					if (!found) {
						eventDelayer.postEvent(new Object[3]);
					}
				}
			}, AWTEvent.MOUSE_MOTION_EVENT_MASK);

			Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
				@Override
				public void eventDispatched(AWTEvent event) {
					KeyEvent keyEvent = (KeyEvent) event;

					// Releasing Ctrl closes the hint the same way, even if the pointer has not
					// moved.
					if (keyEvent.getID() == KeyEvent.KEY_RELEASED) {
						if (keyEvent.getKeyCode() == KeyEvent.VK_CONTROL) {
							eventDelayer.postEvent(new Object[3]);
						}
					}
				}
			}, AWTEvent.KEY_EVENT_MASK);
		}
	}
}
