/*
 * Gives the package's base frames one place for their shared helpers. Entity calls go from list,
 * flush, get, add, modify and remove through call, which finds the method by reflection on a fresh
 * stub of the default consumer's session and turns a false answer into a RemoteException carrying
 * the error holder's text. The other helpers build list criteria, bind hot keys, decorate toolbar
 * actions, find the desktop a frame is shown in and refuse a frame without the view right.
 * AdvancedFilter holds a frame's own conditions and sort: the frame calls prepared first, then
 * edit in a modal dialog, and buildFilterTree merges the result into the frame's filter.
 */
package com.jalratro.workbench.framebase;

import com.borland.dx.dataset.DataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.SortItem;
import com.jalratro.econnect.condutil.SortList;
import com.jalratro.econnect.condutil.SortNode;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientutil.FilterSchemeSaveAsDialog;
import com.jalratro.workbench.clientutil.FilterSchemeStore;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.clientutil.SortItemsHelper;
import com.jalratro.workbench.panelbase.ConditionTreePanel;
import com.jalratro.workbench.panelbase.SortListPanel;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.Beans;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Static helpers shared by the base frames of this package (SingleDataSetFrame and
 * MasterDetailFrame): calls of an entity interface through the default consumer's session, the
 * criteria of a list call, hot keys, toolbar actions, the desktop a frame is shown in, the refusal
 * of a frame without the view right and the advanced filter with its schemes.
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

		// Each call makes a new stub, so nothing is kept between calls and the session in use is
		// whatever the default consumer holds at that moment.
		return new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(entityClass);
	}

	/**
	 * Calls entityClass.list(criteria, result, error) with a TransientRecordSet in the result
	 * holder and returns what the holder holds afterwards. A false answer throws the error text.
	 */
	static Object list(Class<?> entityClass, Object criteria) throws Exception {
		VariantHolder<Object> result = new VariantHolder<Object>();
		VariantHolder<String> error = new VariantHolder<String>();

		// The waiter gets an empty TransientRecordSet to fill. The method returns whatever the
		// holder holds afterwards, so a waiter that replaces the value decides what comes back.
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

		// The caller's value goes into the holder before the call, so the waiter either fills that
		// object or sets a new one.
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

		// Starting the holder at lastKey means a waiter that leaves newKey alone returns the row's
		// current key rather than null.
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
		// The method is found before the stub is made, so a wrong name or argument shape fails
		// with NoSuchMethodException before the session is touched.
		Method method = findMethod(entityClass, name, args);
		Object stub = newStub(entityClass);
		Object answer;

		try {
			answer = method.invoke(stub, args);
		} catch (InvocationTargetException e) {
			// Unwrapping the reflection wrapper lets callers catch the waiter's own exception,
			// such as a RemoteException, instead of InvocationTargetException.
			Throwable cause = e.getCause();

			if (cause instanceof Exception) {
				throw (Exception) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw e;
		}

		// Only a Boolean false counts as refusal. A void method gives a null answer, and any other
		// value is ignored, so neither throws.
		if (answer instanceof Boolean && !((Boolean) answer).booleanValue()) {
			throw new RemoteException(error.value);
		}
	}

	private static Method findMethod(Class<?> entityClass, String name, Object[] args) throws NoSuchMethodException {
		if (entityClass == null) {
			throw new IllegalStateException("No entity class.");
		}

		// The first public method in getMethods order that fits wins, including inherited ones.
		// When overloads differ only in parameter types the choice depends on that order.
		for (Method method : entityClass.getMethods()) {
			Class<?>[] types = method.getParameterTypes();

			if (!method.getName().equals(name) || types.length != args.length) {
				continue;
			}

			boolean fits = true;

			for (int i = 0; i < types.length && fits; i++) {
				// A null argument fits any reference parameter but never a primitive one. A
				// non-null argument must be an instance of the declared type, so a primitive
				// parameter never fits a boxed argument here.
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

		// Worked values: default 500 and mandatory 200 give 200; default 100 and mandatory 200
		// give 100; default 0 and mandatory 200 give 200; default 100 and mandatory 0 give 100;
		// both 0 put no "maxRows" at all.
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
			// Example: "SAVE=ctrl S;;X=; FIND = F3 " yields SAVE to "ctrl S" and FIND to "F3". The
			// empty entry and "X=" are dropped, and both sides are trimmed.
			for (String entry : hotKeys.split(";")) {
				int p = entry.indexOf('=');

				if (entry.length() != 0 && p >= 0 && p != entry.length() - 1) {
					// A duplicate name keeps the last entry, because put overwrites the earlier
					// one.
					configured.put(entry.substring(0, p).trim(), entry.substring(p + 1).trim());
				}
			}
		}

		for (int i = 0; i < names.length; i++) {
			String keyText = configured.get(names[i]);
			KeyStroke keyStroke = KeyStrokeHelper.buildKeyStroke(keyText);

			if (keyStroke == null) {
				// A configured text that gives no stroke is skipped, not replaced by the default,
				// so an unreadable setting unbinds the action. The default is tried only when the
				// name was not configured at all.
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
					// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes the key work while focus is
					// anywhere inside the component. The name links the input map entry to the
					// action map entry, so names must be unique across the arrays.
					component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(keyStroke, names[i]);
					component.getActionMap().put(names[i], actions[i]);
				}
			}

			Object description = actions[i].getValue(Action.SHORT_DESCRIPTION);

			// The tooltip shows the key. Example: "Save" with "ctrl S" becomes "Save ctrl S"; with
			// no description it becomes just "ctrl S". Calling bindHotKeys twice on the same
			// actions appends the key twice.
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
		// At design time no resource is loaded, so the action shows only its caption in a GUI
		// builder.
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
		// A desktop pane itself is accepted as parent. Otherwise the nearest enclosing desktop
		// pane in the component hierarchy is used.
		Container c = parent == null ? null
				: parent instanceof JDesktopPane ? (Container) parent
						: SwingUtilities.getAncestorOfClass(JDesktopPane.class, parent);

		if (c != null) {
			return (JDesktopPane) c;
		}
		// This covers an internal frame whose component ancestry does not reach a desktop pane,
		// while the frame still reports the pane it belongs to.
		if (parent instanceof JInternalFrame && ((JInternalFrame) parent).getDesktopPane() != null) {
			return ((JInternalFrame) parent).getDesktopPane();
		}

		try {
			// The program's work area, looked up by name so that this package does not need the
			// desktop classes.
			Object workArea = Class.forName("com.jalratro.workbench.desktop.Workbench").getField("workArea").get(null);

			// Any failure of the lookup, such as a missing class or field or a value that is not a
			// desktop pane, gives null, and the caller must handle having no desktop.
			return workArea instanceof JDesktopPane ? (JDesktopPane) workArea : null;
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Refuses a frame without the view right: throws the privilege-not-granted sentence of the
	 * security client's resources with the frame's title. Called on the worker after
	 * checkPrivileges, so that the worker shows the message and the frame then closes.
	 */
	static void checkView(boolean canView, String title) throws Exception {
		if (canView) {
			return;
		}

		String message;

		try {
			ResourceBundle bundle = ResourceBundle.getBundle("com.jalratro.workbench.security.client.Res");

			// The title fills the sentence's first placeholder.
			message = MessageFormat.format(bundle.getString("MSG_USER_PRIVILEGE_NOT_GRANTED"), title);
		} catch (MissingResourceException ex) {
			// Without the bundle or key, the bare title is the message, so the frame is still
			// refused.
			message = title;
		}

		throw new Exception(message);
	}

	/**
	 * The advanced filter of a frame: its own conditions and sort, edited in a modal dialog, and
	 * the named schemes a FilterSchemeStore keeps for the frame's class. The first listed scheme
	 * (the default one) is applied when the frame opens. A scheme holds FLTR_COND (the marshalled
	 * ConditionTree as ISO-8859-1 text) and SORT_LST ("NAME A;NAME D").
	 */
	static final class AdvancedFilter {

		/** The advanced filter's own conditions; a copy of them goes into the frame's filter. */
		private ConditionTree tree = new ConditionTree();

		/**
		 * Package visible and replaced as a whole by apply and by Confirm in edit, so holders of
		 * an old reference do not see later changes.
		 */
		SortList sortList = new SortList();

		/**
		 * The columns the sort panel offers, rebuilt by prepared.
		 */
		private final ArrayList<SortItem> sortItems = new ArrayList<SortItem>();

		/** The listed schemes: the store's own (cached) list. */
		private RecordSet schemes = null;

		/** The store's schemes of the query (on the worker); null when they cannot be listed. */
		static RecordSet list(FilterSchemeStore store, String queryId) {
			try {
				// Only runtime failures are absorbed; the caller gets null and edit then shows no
				// scheme controls.
				return store.list(queryId);
			} catch (RuntimeException ex) {
				// Without its schemes the frame still works.
				return null;
			}
		}

		/**
		 * Builds the sort items from the columns of the data set (less omitSortItems) and applies
		 * the first of the listed schemes.
		 */
		void prepared(DataSet dataSet, String[] omitSortItems, RecordSet listed) {
			sortItems.clear();
			SortItemsHelper.load(sortItems, dataSet, omitSortItems);
			schemes = listed;
			// Example: with schemes "Open orders" and "All", only "Open orders" (record 0) is
			// applied. With null or no records, the conditions and sort stay as they were.
			if (schemes != null && schemes.recordCount() > 0) {
				apply(schemes.getRecord(0));
			}
		}

		/**
		 * filterTree = the panel's conditions and the advanced ones: with the sync mode "REPLACE"
		 * advanced conditions take the place of the panel's, else both apply (AND).
		 */
		void buildFilterTree(ConditionTree panelTree, String syncMode, ConditionTree filterTree) {
			ConditionTree advanced = new ConditionTree();
			// The round trip through marshal gives an independent copy, so filterTree never shares
			// nodes with the advanced filter's own tree.
			advanced.unmarshal(tree.marshal());
			// REPLACE only takes effect when there are advanced conditions. With none, the panel's
			// conditions still apply.
			boolean replace = "REPLACE".equalsIgnoreCase(syncMode) && !advanced.isEmpty();

			ArrayList<ConditionTree> parts = new ArrayList<ConditionTree>();
			if (!replace && panelTree != null && !panelTree.isEmpty()) {
				parts.add(panelTree);
			}
			if (!advanced.isEmpty()) {
				parts.add(advanced);
			}

			// The target is cleared in place, so the caller's reference stays valid. With no parts
			// it is left empty.
			filterTree.clear();
			if (parts.size() == 1) {
				filterTree.unmarshal(parts.get(0).marshal());
			} else if (parts.size() > 1) {
				filterTree.setRoot(new ConditionJointNode("AND"));
				// Inserting from the last part to the first with addChildFirst leaves the children
				// in list order: the panel's conditions, then the advanced ones.
				for (int i = parts.size() - 1; i >= 0; i--) {
					filterTree.addChildFirst(filterTree.getRoot(), parts.get(i), parts.get(i).getRoot());
				}
			}
		}

		private void apply(Record scheme) {
			// The tree object is cleared and reused, while sortList gets a new object. edit
			// depends on this to load a scheme into a scratch tree.
			tree.clear();
			sortList = new SortList();
			if (scheme.getField("FLTR_COND") != null) {
				String text = scheme.getField("FLTR_COND").getString();
				try {
					// The text is turned back into bytes with the same charset save used to make
					// it, so every byte survives the round trip.
					tree.unmarshal(text.getBytes(StandardCharsets.ISO_8859_1));
				} catch (RuntimeException ex) {
					// A condition this client cannot read is left out.
					tree.clear();
				}
			}
			if (scheme.getField("SORT_LST") != null) {
				// "NAME A;NAME D": a column and its trend per entry.
				for (String entry : scheme.getField("SORT_LST").getString().split(";")) {
					// Example: "NAME A;CODE D; QTY" gives NAME with trend "A", CODE with "D" and
					// QTY with the default "A". An empty entry splits to one empty token and is
					// skipped.
					String[] parts = entry.trim().split("\\s+");
					if (parts.length > 0 && parts[0].length() > 0) {
						sortList.add(new SortNode(parts[0], parts.length > 1 ? parts[1] : "A"));
					}
				}
			}
		}

		/**
		 * Writes the same "NAME A;NAME D" shape apply reads: a node that is not ascending is
		 * written as "D".
		 */
		private static String sortText(SortList list) {
			StringBuilder text = new StringBuilder();
			for (SortNode node : list) {
				if (text.length() > 0) {
					text.append(';');
				}
				text.append(node.name).append(' ').append(node.isAscending() ? "A" : "D");
			}
			return text.toString();
		}

		/**
		 * Modal dialog editing the conditions (over conditionItems) and the sort of the frame; with
		 * a store it offers the frame's schemes and Save As. True when confirmed.
		 */
		boolean edit(final JInternalFrame frame, final FilterSchemeStore store, ArrayList<ConditionItem> conditionItems) {
			// APPLICATION_MODAL makes setVisible block until the dialog is disposed, so confirmed
			// is read only after the user closes it.
			final JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(frame), DataModel.getDefault()
					.getCaption("FILTER"), Dialog.ModalityType.APPLICATION_MODAL);
			final ConditionTreePanel treePanel = new ConditionTreePanel();
			treePanel.setItems(conditionItems);
			// The panels start from the current conditions and sort.
			treePanel.setTree(tree);
			treePanel.setEditable(true);
			final SortListPanel sortPanel = new SortListPanel();
			sortPanel.setItems(sortItems);
			sortPanel.setList(sortList);

			JTabbedPane tabs = new JTabbedPane();
			tabs.addTab(DataModel.getDefault().getCaption("FILTER_CONDITIONS"), treePanel);
			tabs.addTab(DataModel.getDefault().getCaption("SORT"), sortPanel);
			dialog.getContentPane().setLayout(new BorderLayout());
			dialog.getContentPane().add(tabs, BorderLayout.CENTER);

			if (store != null && schemes != null) {
				JPanel schemePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
				schemePanel.add(new JLabel(DataModel.getDefault().getCaption("SCHEME")
						+ DataModel.getDefault().promptSymbol));
				final JComboBox schemeBox = new JComboBox();
				DefaultComboBoxModel model = new DefaultComboBoxModel();
				for (int i = 0; i < schemes.recordCount(); i++) {
					Record r = schemes.getRecord(i);
					model.addElement(new CodeValue(r.getField("QRP_ID").getString(), r.getField("QRP_NAME")
							.getString()));
				}
				schemeBox.setModel(model);
				// No scheme is preselected. The listener is added after this, so opening the
				// dialog applies nothing.
				schemeBox.setSelectedIndex(-1);
				schemeBox.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						int index = schemeBox.getSelectedIndex();
						if (index >= 0) {
							// apply writes into the fields, so they are pointed at scratch
							// objects, loaded into the panels and then restored. Picking a scheme
							// only changes what the dialog shows until Confirm.
							ConditionTree oldTree = tree;
							SortList oldSortList = sortList;
							tree = new ConditionTree();
							apply(schemes.getRecord(index));
							treePanel.setTree(tree);
							sortPanel.setList(sortList);
							tree = oldTree;
							sortList = oldSortList;
						}
					}
				});
				schemePanel.add(schemeBox);
				JButton saveAsButton = new JButton(DataModel.getDefault().getCaption("SAVE_AS"));
				saveAsButton.setEnabled(store.isEditable());
				saveAsButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Save As stores what the panels show now, confirmed or not.
						save(dialog, frame, store, treePanel.getTree(), sortPanel.getList());
					}
				});
				schemePanel.add(saveAsButton);
				dialog.getContentPane().add(schemePanel, BorderLayout.NORTH);
			}

			// A one-element array, because the anonymous listener can only capture final locals
			// yet must report the result.
			final boolean[] confirmed = new boolean[1];
			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			JButton clear = new JButton(DataModel.getDefault().getCaption("CLEAR"));
			clear.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Clear only resets the panels; the filter keeps its conditions unless Confirm
					// follows.
					treePanel.setTree(new ConditionTree());
					sortPanel.setList(new SortList());
				}
			});
			buttons.add(clear);
			JButton confirm = new JButton(DataModel.getDefault().getCaption("CONFIRM"));
			confirm.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Only Confirm moves the panels' conditions and sort into the filter. Cancel
					// and closing the window leave them unchanged.
					tree = treePanel.getTree();
					sortList = sortPanel.getList();
					confirmed[0] = true;
					dialog.dispose();
				}
			});
			buttons.add(confirm);
			JButton cancel = new JButton(DataModel.getDefault().getCaption("CANCEL"));
			cancel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					dialog.dispose();
				}
			});
			buttons.add(cancel);
			dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
			dialog.getRootPane().setDefaultButton(confirm);
			dialog.pack();
			dialog.setLocationRelativeTo(frame);
			dialog.setVisible(true);
			return confirmed[0];
		}

		/**
		 * Stores the conditions and sort under the id and name the user gives (an existing id is
		 * replaced) and puts them into the listed schemes, so that the store's cached list shows
		 * them too.
		 */
		private void save(Component parent, JInternalFrame frame, FilterSchemeStore store, ConditionTree conditions,
				SortList sort) {
			// A null input means the user backed out, and nothing is stored.
			HashMap<String, Object> input = FilterSchemeSaveAsDialog.input(parent);
			if (input == null) {
				return;
			}
			String id = (String) input.get("QRP_ID");
			RecordFormat format = new RecordFormat("@");
			format.appendField(new RecordFieldFormat("SYS_QRP.QRP_NAME"));
			format.appendField(new RecordFieldFormat("SYS_QRP.FLTR_COND"));
			format.appendField(new RecordFieldFormat("SYS_QRP.SORT_LST"));
			Record content = new Record(format);
			content.getField("QRP_NAME").setString((String) input.get("QRP_NAME"));
			// ISO-8859-1 maps each byte to one character, so the marshalled bytes can be kept in a
			// text field and read back by apply.
			content.getField("FLTR_COND").setString(new String(conditions.marshal(), StandardCharsets.ISO_8859_1));
			content.getField("SORT_LST").setString(sortText(sort));
			try {
				Record listed = null;
				// The loop does not stop at a match, so if an id appears twice the last record
				// with it is the one updated.
				for (int i = 0; i < schemes.recordCount(); i++) {
					if (schemes.getRecord(i).getField("QRP_ID").getString().equals(id)) {
						listed = schemes.getRecord(i);
					}
				}
				// An id already listed is modified in the store. A new id is added and also
				// appended to the listed schemes, so the combo box and later edits see it without
				// listing again.
				if (listed != null) {
					store.modify(frame.getClass().getName(), id, content);
				} else {
					store.add(frame.getClass().getName(), id, content);
					listed = schemes.append();
					listed.getField("QRP_ID").setString(id);
				}
				for (String name : new String[] { "QRP_NAME", "FLTR_COND", "SORT_LST" }) {
					listed.getField(name).setString(content.getField(name).getString());
				}
				listed.post();
			} catch (RuntimeException ex) {
				// A store failure is shown over the Save As parent with the frame's title. The
				// filter dialog stays open, and the listed schemes are left as far as they got.
				JOptionPane.showMessageDialog(parent, ex.getMessage(), frame.getTitle(), JOptionPane.ERROR_MESSAGE);
			}
		}
	}
}
