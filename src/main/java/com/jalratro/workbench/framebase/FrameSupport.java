package com.jalratro.workbench.framebase;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.SortList;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;

import java.awt.Component;
import java.awt.Container;
import java.beans.Beans;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Static helpers shared by the base frames of this package (SingleDataSetFrame and
 * MasterDetailFrame): calls of an entity interface through the default consumer's session, the
 * criteria of a list call, hot keys, toolbar actions and the desktop a frame is shown in.
 */
final class FrameSupport {

	private FrameSupport() {
	}

	/**
	 * The stub of an entity interface on the default consumer's session.
	 */
	static Object newStub(Class<?> entityClass) {
		if (entityClass == null) {
			throw new IllegalStateException("No entity class.");
		}

		return new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(entityClass);
	}

	/**
	 * Calls entityClass.list(criteria, result, error) with a TransientRecordSet in the result
	 * holder and returns what the holder holds afterwards. A false answer throws the error text.
	 */
	static Object list(Class<?> entityClass, Object criteria) throws Exception {
		VariantHolder<Object> result = new VariantHolder<Object>();
		VariantHolder<String> error = new VariantHolder<String>();

		result.value = new TransientRecordSet();
		call(entityClass, "list", new Object[] { criteria, result, error }, error);

		return result.value;
	}

	/**
	 * Calls entityClass.flush(changes, result, error) and returns the result holder's value (may be
	 * null). A false answer throws the error text.
	 */
	static Object flush(Class<?> entityClass, Object changes) throws Exception {
		VariantHolder<Object> result = new VariantHolder<Object>();
		VariantHolder<String> error = new VariantHolder<String>();

		call(entityClass, "flush", new Object[] { changes, result, error }, error);

		return result.value;
	}

	/**
	 * Calls entityClass.get(key, result, error). result holds what the caller put in first (null
	 * lets the waiter choose the shape) and is returned as the waiter left it.
	 */
	static Object get(Class<?> entityClass, Object key, Object result) throws Exception {
		VariantHolder<Object> holder = new VariantHolder<Object>();
		VariantHolder<String> error = new VariantHolder<String>();

		holder.value = result;
		call(entityClass, "get", new Object[] { key, holder, error }, error);

		return holder.value;
	}

	/**
	 * Calls entityClass.add(key, changes, newKey, result, error); returns {newKey, result}.
	 */
	static Object[] add(Class<?> entityClass, Object key, Object changes) throws Exception {
		VariantHolder<Object> newKey = new VariantHolder<Object>();
		VariantHolder<Object> result = new VariantHolder<Object>();
		VariantHolder<String> error = new VariantHolder<String>();

		call(entityClass, "add", new Object[] { key, changes, newKey, result, error }, error);

		return new Object[] { newKey.value, result.value };
	}

	/**
	 * Calls entityClass.modify(key, changes, newKey, result, error) with newKey starting as
	 * lastKey (the key the row has now); returns {the key the waiter leaves, result}.
	 */
	static Object[] modify(Class<?> entityClass, Object key, Object changes, Object lastKey) throws Exception {
		VariantHolder<Object> newKey = new VariantHolder<Object>();
		VariantHolder<Object> result = new VariantHolder<Object>();
		VariantHolder<String> error = new VariantHolder<String>();

		newKey.value = lastKey;
		call(entityClass, "modify", new Object[] { key, changes, newKey, result, error }, error);

		return new Object[] { newKey.value, result.value };
	}

	/**
	 * Calls entityClass.remove(key, error).
	 */
	static void remove(Class<?> entityClass, Object key) throws Exception {
		VariantHolder<String> error = new VariantHolder<String>();

		call(entityClass, "remove", new Object[] { key, error }, error);
	}

	/**
	 * Calls the public method of entityClass with this name and number of parameters whose
	 * parameters take the arguments; a false answer becomes a RemoteException with the error
	 * text.
	 */
	private static void call(Class<?> entityClass, String name, Object[] args, VariantHolder<String> error)
			throws Exception {
		Method method = findMethod(entityClass, name, args);
		Object stub = newStub(entityClass);
		Object answer;

		try {
			answer = method.invoke(stub, args);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();

			if (cause instanceof Exception) {
				throw (Exception) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw e;
		}

		if (answer instanceof Boolean && !((Boolean) answer).booleanValue()) {
			throw new RemoteException(error.value);
		}
	}

	private static Method findMethod(Class<?> entityClass, String name, Object[] args) throws NoSuchMethodException {
		if (entityClass == null) {
			throw new IllegalStateException("No entity class.");
		}

		for (Method method : entityClass.getMethods()) {
			Class<?>[] types = method.getParameterTypes();

			if (!method.getName().equals(name) || types.length != args.length) {
				continue;
			}

			boolean fits = true;

			for (int i = 0; i < types.length && fits; i++) {
				fits = args[i] == null ? !types[i].isPrimitive() : types[i].isInstance(args[i]);
			}
			if (fits) {
				return method;
			}
		}

		throw new NoSuchMethodException(entityClass.getName() + "." + name + " (" + args.length + " arguments)");
	}

	/**
	 * The criteria of a list call: "bound" and "filter" when the tree has nodes, "sort" when the
	 * list has nodes, "maxRows" (Integer) = defaultMaxRows when above 0, capped by
	 * mandatoryMaxRows when that is above 0 (no default and a mandatory limit give the mandatory
	 * limit); no "maxRows" without a limit.
	 */
	static HashMap<String, Object> buildCriteria(ConditionTree bound, ConditionTree filter, SortList sort,
			int defaultMaxRows, int mandatoryMaxRows) {
		HashMap<String, Object> criteria = new HashMap<String, Object>();

		if (bound != null && !bound.isEmpty()) {
			criteria.put("bound", bound);
		}
		if (filter != null && !filter.isEmpty()) {
			criteria.put("filter", filter);
		}
		if (sort != null && sort.iterator().hasNext()) {
			criteria.put("sort", sort);
		}

		int maxRows = defaultMaxRows;

		if (mandatoryMaxRows > 0 && (maxRows <= 0 || maxRows > mandatoryMaxRows)) {
			maxRows = mandatoryMaxRows;
		}
		if (maxRows > 0) {
			criteria.put("maxRows", Integer.valueOf(maxRows));
		}

		return criteria;
	}

	/**
	 * Binds actions to keys. hotKeys is "NAME=STROKE;NAME=STROKE" (split at the first '='; empty
	 * entries, entries without '=' and entries ending with it are skipped). A name with a
	 * configured stroke that does not parse stays unbound; a name not configured takes its
	 * default. Each bound stroke goes into the WHEN_ANCESTOR_OF_FOCUSED_COMPONENT input map and the
	 * action map (key = the name) of every component, and its text is appended to the action's
	 * short description.
	 */
	static void bindHotKeys(String hotKeys, String[] names, String[] defaultStrokes, Action[] actions,
			JComponent... components) {
		HashMap<String, String> configured = new HashMap<String, String>();

		if (hotKeys != null) {
			for (String entry : hotKeys.split(";")) {
				int p = entry.indexOf('=');

				if (entry.length() != 0 && p >= 0 && p != entry.length() - 1) {
					configured.put(entry.substring(0, p).trim(), entry.substring(p + 1).trim());
				}
			}
		}

		for (int i = 0; i < names.length; i++) {
			String keyText = configured.get(names[i]);
			KeyStroke keyStroke = KeyStrokeHelper.buildKeyStroke(keyText);

			if (keyStroke == null) {
				if (keyText != null || defaultStrokes[i] == null) {
					continue;
				}
				keyText = defaultStrokes[i];
				keyStroke = KeyStrokeHelper.buildKeyStroke(keyText);
				if (keyStroke == null) {
					continue;
				}
			}

			for (JComponent component : components) {
				if (component != null) {
					component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(keyStroke, names[i]);
					component.getActionMap().put(names[i], actions[i]);
				}
			}

			Object description = actions[i].getValue(Action.SHORT_DESCRIPTION);

			actions[i].putValue(Action.SHORT_DESCRIPTION, (description == null ? "" : description + " ") + keyText);
		}
	}

	/**
	 * Gives an action the caption of captionKey as name and tooltip, and the icon
	 * com/jalratro/workbench/resources/buttons/<icon>.png when there is one.
	 */
	static void decorate(Action action, String captionKey, String icon) {
		String caption = DataModel.getDefault().getCaption(captionKey);

		action.putValue(Action.NAME, caption);
		action.putValue(Action.SHORT_DESCRIPTION, caption);
		if (icon != null && !Beans.isDesignTime()) {
			URL url = FrameSupport.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/" + icon
					+ ".png");

			if (url != null) {
				action.putValue(Action.SMALL_ICON, new ImageIcon(url));
			}
		}
	}

	/**
	 * An action running the given code, decorated as {@link #decorate(Action, String, String)}.
	 */
	static Action action(String captionKey, String icon, final Runnable run) {
		Action action = new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(java.awt.event.ActionEvent e) {
				run.run();
			}
		};

		decorate(action, captionKey, icon);

		return action;
	}

	/**
	 * The desktop a frame opened from parent goes to: the desktop pane holding parent, else the
	 * program's work area (desktop.Workbench.workArea), else null.
	 */
	static JDesktopPane findDesktop(Component parent) {
		Container c = parent == null ? null
				: parent instanceof JDesktopPane ? (Container) parent
						: (Container) SwingUtilities.getAncestorOfClass(JDesktopPane.class, parent);

		if (c != null) {
			return (JDesktopPane) c;
		}
		if (parent instanceof JInternalFrame && ((JInternalFrame) parent).getDesktopPane() != null) {
			return ((JInternalFrame) parent).getDesktopPane();
		}

		try {
			// The program's work area, looked up by name so that this package does not need the
			// desktop classes.
			Object workArea = Class.forName("com.jalratro.workbench.desktop.Workbench").getField("workArea").get(null);

			return workArea instanceof JDesktopPane ? (JDesktopPane) workArea : null;
		} catch (Throwable e) {
			return null;
		}
	}
}
