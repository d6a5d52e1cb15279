/*
 * Provides a desktop window for browsing a server's file system and copying one file from it to a
 * local file. A tree on the left holds the server roots under a hidden "/" node, and a table on
 * the right lists the selected directory's entries from fileDataSet. Every remote call goes
 * through the single wireWorker: each action installs a Worker, which makes the call, and a Hook,
 * which gets the Worker's result, and then calls start. On opening, permissions and boolean codes
 * are loaded first and Refresh is clicked. Refresh then selects the first root, and selecting a
 * tree node triggers a listing. The populating flag keeps selection and click handling quiet while
 * the table is refilled.
 */
package com.jalratro.workbench.maintenance.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker.Hook;
import com.jalratro.econnect.client.WireWorker.Worker;
import com.jalratro.econnect.dataformat.Index;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteInputStream;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.maintenance.intf.SysServerFileSystem;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.io.File;
import java.io.FileOutputStream;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class SysServerFileSystemFrame extends FunctionFrame {
	
	/**
	 * Res bundle from this class's own package; it supplies only the delete and create failure
	 * messages used by the download worker.
	 */
	private static ResourceBundle bundle = ResourceBundle.getBundle(
			
	        SysServerFileSystemFrame.class.getPackage().getName() + ".Res");
	
	/**
	 * User object of every tree node: the server-side name sent to the remote calls, plus whether
	 * its subdirectory nodes have been added yet.
	 */
	class NodeInfo {
		String name;
		boolean loaded = false;
		
		public NodeInfo(String name) {
			this.name = name; 
		}
		
		/**
		 * The tree's default renderer labels a node through its user object's toString, so each
		 * node shows its bare name.
		 */
		@Override
		public String toString() {
			return name;
		}
	}
	
	public SysServerFileSystemFrame() {
		setBounds(0, 0, 600, 400);
		this.initComponents();
		// Width becomes two thirds of the tree's preferred viewport height, e.g. height 300 gives
		// width 200, and both panes get that size.
		Dimension dim = this.directoryTree.getPreferredScrollableViewportSize();
		dim.width = dim.height * 2 / 3;
		this.treeScrollPane.setPreferredSize(dim);
		this.tableScrollPane.setPreferredSize(dim);
		// The asksAllowsChildren flag makes the tree decide leaf status from allowsChildren, so
		// directory nodes created with true show as folders before any child is loaded.
		this.directoryTree.setModel(new DefaultTreeModel(null, true));
		this.directoryTree.getSelectionModel().setSelectionMode(
				TreeSelectionModel.SINGLE_TREE_SELECTION);
		this.listTable.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {

					/* (non-Javadoc)
					 * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
					 */
					@Override
					public void valueChanged(ListSelectionEvent e) {
						// Rows are inserted one by one while a listing is loaded; the hook
						// recomputes the download state once in its finally block instead.
						if (populating) {
							return;
						}
						
						updateDownloadAction();
					}
				});

		// pack is skipped in a GUI designer, where only the fixed bounds above apply.
		if (!Beans.isDesignTime()) {
			this.pack();
		}
	}
	
	/**
	 * The actions are created in field initializers, which run before the constructor body, so
	 * they exist when initComponents binds them to the buttons.
	 */
	private CloseAction closeAction = new CloseAction();
	private RefreshAction refreshAction = new RefreshAction();
	private DownloadAction downloadAction = new DownloadAction();
	
	/**
	 * One row per entry of the selected directory; only the listing hook fills it, and the table
	 * shows it.
	 */
	StorageDataSet fileDataSet;
	/**
	 * Source for the IS_PATH_DESC pick list; it stays empty until the open hook loads the BOOLEAN
	 * codes.
	 */
	private StorageDataSet booleanCodes;
	
	/**
	 * Called by the opening worker, which returns this result for the open hook to apply.
	 */
	private Object fetchBooleanCodes() {
		return SysCodeHelper.getRecordSet("BOOLEAN");
	}
	
	/**
	 * Must run on the hook's result before listings fill fileDataSet, so the pick list can resolve
	 * each IS_PATH value to a description.
	 */
	private void applyBooleanCodes(Object fetched) {
		DataSetHelper.loadFromRecordSet(
				this.booleanCodes,
				(RecordSet) fetched);
	}
	
	/**
	 * Both flags are set by checkPermissions inside the opening worker and read only afterwards,
	 * by the open hook and by updateDownloadAction.
	 */
	private boolean canView;
	private boolean canDownload;
	
	private void checkPermissions() {
		VariantHolder message = new VariantHolder();
		
		// A null first argument and Global.UNKNOWN_ID are passed to both checks; the shared
		// message holder is never read here.
		canView = SysUserPaHelper.validate(
				null,
				"SYS_SERVER_FILE_SYSTEM",
				Global.UNKNOWN_ID,
				message);
		
		canDownload = SysUserPaHelper.validate(
				null,
				"SYS_SERVER_FILE_DOWNLOAD",
				Global.UNKNOWN_ID,
				message);
	}
	
	/**
	 * Download is allowed only with the download permission, a selected row, and a row whose
	 * IS_PATH flag is false, so directories can never be downloaded.
	 */
	final void updateDownloadAction() {
		boolean enabled = this.canDownload && listTable.getSelectedRow() >= 0;
		
		if (enabled) {
			Variant v = new Variant();
			
			// Reads the hidden IS_PATH column at the table's selected row index, which addresses
			// the same row of fileDataSet that the table displays.
			this.fileDataSet.getVariant("IS_PATH",
					this.listTable.getSelectedRow(),
					v);

			enabled = !BoolStr.getBoolean(v.getString());
		}
		
		downloadAction.setEnabled(enabled);
	}
	
	private void initComponents() {
		this.setTitle(DataModel.getDefault().getCaption("SERVER_FILE_SYSTEM"));
		this.setClosable(true);
		this.setResizable(true);
		this.setIconifiable(true);
		this.setMaximizable(true);
		this.addInternalFrameListener(new ThisInternalFrameListener());
		
		this.booleanCodes = new StorageDataSet();
		
		fileDataSet = new StorageDataSet();
		// Read-only for the user; the listing hook still adds rows through insertRow and post.
		fileDataSet.setEditable(false);
		
		Column column = new Column();
		
		column.setModel("FILE.FILE_NAME");
		
		Column column2 = new Column();
		
		column2.setModel("FILE.IS_PATH");
		// The raw flag is hidden but is still read by code; the calculated column below shows its
		// text instead.
		column2.setVisible(0);
		
		Column column3 = new Column();
		
		column3.setModel("SYS_CODE_DESC.IS_PATH_DESC");
		column3.setCalcType(3);
		// Matches the row's IS_PATH value against CODE in booleanCodes and displays that code's
		// DESCRIPTION.
		column3.setPickList(new PickListDescriptor(
				booleanCodes,
				new String[] {"CODE"},
				new String[] {"DESCRIPTION"},
				new String[] {"IS_PATH"},
				"DESCRIPTION",
				true));
		
		Column column4 = new Column();
		
		column4.setModel("FILE.FILE_SIZE");
		
		Column column5 = new Column();
		
		column5.setModel("FILE.UPD_TIME");
		
		fileDataSet.setColumns(new Column[] {
		                                     column,
		                                     column2,
		                                     column3,
		                                     column4,
		                                     column5
		});
		
		// The data set must be open before the listing hook can insert rows or the table can bind
		// to it.
		fileDataSet.open();
		
		toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
		this.getContentPane().add(toolBar, BorderLayout.NORTH);
		
		closeButton = new JButton();
		closeButton.setAction(closeAction);
		// setAction copies the action's name into the button text; clearing it leaves an icon-only
		// button whose tooltip comes from SHORT_DESCRIPTION.
		closeButton.setText("");
		toolBar.add(closeButton);
		
		toolBar.addSeparator();
		
		refreshButton = new JButton();
		refreshButton.setAction(refreshAction);
		refreshButton.setText("");
		toolBar.add(refreshButton);
		
		toolBar.addSeparator();
		
		downloadButton = new JButton();
		downloadButton.setAction(downloadAction);
		downloadButton.setText("");
		toolBar.add(downloadButton);
		
		splitPane = new JSplitPane();
		splitPane.setOneTouchExpandable(true);
		splitPane.setResizeWeight(0.5d);
		this.getContentPane().add(splitPane, BorderLayout.CENTER);
		
		directoryPanel = new JPanel();
		directoryPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("DIRECTORY"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.TOP, null, null));
		directoryPanel.setLayout(new BorderLayout());
		splitPane.setLeftComponent(directoryPanel);
		
		treeScrollPane = new JScrollPane();
		directoryPanel.add(treeScrollPane, BorderLayout.CENTER);
		
		directoryTree = new JTree();
		directoryTree.addTreeSelectionListener(new javax.swing.event.TreeSelectionListener() {

			/* (non-Javadoc)
			 * @see javax.swing.event.TreeSelectionListener#valueChanged(javax.swing.event.TreeSelectionEvent)
			 */
			@Override
			public void valueChanged(TreeSelectionEvent e) {
				// path[0] is the hidden "/" node, path[1] is a server root, and the rest are
				// subdirectories. For example, [/, R, a, b] sends root R with dirs {a, b}.
				// Selecting a root alone sends an empty dirs array.
				// Skips pure removals, such as the cleared selection when Refresh replaces the model.
				if (!e.isAddedPath()) {
					return;
				}
				
				// Every object in the path is a DefaultMutableTreeNode holding a NodeInfo, as
				// Refresh and the listing hook build them.
				Object[] path = e.getPath().getPath();
				
				// A path holding only the hidden node has no root name to send.
				if (path.length <= 1) {
					return;
				}
				
				// The node and names are captured as finals because the worker and hook use them
				// later, after this listener has returned.
				final DefaultMutableTreeNode node =
						(DefaultMutableTreeNode) path[path.length - 1];
				final String rootName =
						((NodeInfo) ((DefaultMutableTreeNode) path[1])
								.getUserObject()).name;
				final String[] dirs = new String[path.length - 2];
				
				for (int i = 2; i < path.length; i++) {
					dirs[i - 2] =
							((NodeInfo) ((DefaultMutableTreeNode) path[i])
									.getUserObject()).name;
				}
				
				SysServerFileSystemFrame.this.wireWorker
						.setWorker(new Worker() {

							/* (non-Javadoc)
							 * @see com.jalratro.econnect.client.WireWorker.Worker#work()
							 */
							@Override
							public Object work() throws Throwable {
								VariantHolder files = new VariantHolder();

								// The output holder starts with an empty TransientRecordSet before
								// listFile fills it.
								files.value = new TransientRecordSet();

								VariantHolder message = new VariantHolder();
								
								if (!((SysServerFileSystem) new RMIProxy(
										Consumer.getDefaultConsumer().getSession())
										.newStub(SysServerFileSystem.class))
										.listFile(rootName, dirs, null, files,
												message)) {
									// A false return becomes an exception carrying the server's
									// message, so the hook below does not run with a result.
									throw new Exception((String) message.value);
								}

								return files.value;
							}
						});
				
				SysServerFileSystemFrame.this.wireWorker
						.setHook(new Hook() {

							/* (non-Javadoc)
							 * @see com.jalratro.econnect.client.WireWorker.Hook#hook(java.lang.Object)
							 */
							@Override
							public void hook(Object fetched) {
								// Detaches itself from the shared worker first; every action
								// installs its own hook before starting.
								SysServerFileSystemFrame.this.wireWorker
										.setHook(null);
								
								populating = true;
								try {
									// Clears the previous directory's rows; the selection listener
									// ignores these changes because populating is set.
									fileDataSet.empty();
									
									RecordSet rs = (RecordSet) fetched;
									
									// Directories after files, each group by name
									Index i =
											new Index(
													new String[] {
															"IS_PATH",
															"FILE_NAME"
													},
													new boolean[] {
															false, true
													},
													false);
									// Sorting here fixes the row order before insertion, since
									// rows are appended in list order.
									i.build(rs);
									Record[] recs = i.list();
									
									// Subdirectory nodes are added only on a node's first listing;
									// later listings refresh the table but leave the tree alone,
									// so a new server directory appears only after Refresh
									// rebuilds the tree.
									boolean loaded =
											((NodeInfo) node.getUserObject()).loaded;
									
									for (Record rec : recs) {
										// Inserting after the current row and posting each record
										// keeps the sorted order in the table.
										fileDataSet.insertRow(false);
										DataSetHelper.loadRowFromRecord(
												fileDataSet, rec);
										fileDataSet.post();
										
										if (!loaded &&
												BoolStr.getBoolean(rec
														.getField("IS_PATH")
														.getString())) {
											// Each subdirectory becomes a child node that may have
											// children, so it can be expanded and listed in turn.
											node
													.add(new DefaultMutableTreeNode(
															new NodeInfo(
																	rec.getField(
																			"FILE_NAME")
																			.getString()),
															true));
										}
									}
									
									if (!loaded) {
										((NodeInfo) node.getUserObject()).loaded = true;
									}
									
									// DownloadAction reads FILE_NAME from the data set's current
									// row, which starts on the first record.
									fileDataSet.first();
								} finally {
									// Reset in finally so a failed fill does not leave the table's
									// selection and click handling disabled.
									populating = false;
									updateDownloadAction();
								}
							}
						});
				
				SysServerFileSystemFrame.this.wireWorker.start();
			}
		});
		
		directoryTree.setRootVisible(false);
		directoryTree.setVisibleRowCount(30);
		treeScrollPane.setViewportView(directoryTree);
		
		listPanel = new JPanel();
		listPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("LIST"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.TOP, null, null));
		listPanel.setLayout(new BorderLayout());
		splitPane.setRightComponent(listPanel);
		
		tableScrollPane = new TableScrollPane();
		listPanel.add(tableScrollPane, BorderLayout.CENTER);
		
		listTable = new JdbTable();
		listTable.addMouseListener(new ListTableMouseListener());
		listTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		listTable
				.setDataSet(fileDataSet);
		tableScrollPane.setViewportView(listTable);
		
		statusPanel = new JPanel();
		statusPanel.setLayout(new BorderLayout());
		this.getContentPane().add(statusPanel, BorderLayout.SOUTH);
	}
	
	private class CloseAction extends AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/"
										+ "resources/buttons/close.png")));
			}
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CLOSE"));
		}
		
		/* (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			// Closes the frame, which leads to internalFrameClosed below.
			SysServerFileSystemFrame.this.dispose();
		}
	}
	
	private class RefreshAction extends AbstractAction {
		RefreshAction() {
			super(
			
					DataModel.getDefault().getCaption("REFRESH"),
					null);
			
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/"
										+ "resources/buttons/refresh.png")));
			}
			
			putValue(Action.SHORT_DESCRIPTION,
					
					DataModel.getDefault().getCaption("REFRESH"));
		}
		
		/* (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			SysServerFileSystemFrame.this.wireWorker.setWorker(new Worker() {

				/* (non-Javadoc)
				 * @see com.jalratro.econnect.client.WireWorker.Worker#work()
				 */
				@Override
				public Object work() throws Throwable {
					// listRoot puts the server's root names, as a String array, into this holder.
					VariantHolder rootDirs = new VariantHolder();
					
					VariantHolder message = new VariantHolder();
					
					if (!((SysServerFileSystem) new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(SysServerFileSystem.class))
							.listRoot(rootDirs, message)) {
						throw new Exception((String) message.value);
					}
					
					return rootDirs.value;
				}
			});
			
			SysServerFileSystemFrame.this.wireWorker.setHook(new Hook() {

				/* (non-Javadoc)
				 * @see com.jalratro.econnect.client.WireWorker.Hook#hook(java.lang.Object)
				 */
				@Override
				public void hook(Object fetched) {
					// Final so the deferred selection below can reach the new root.
					final DefaultMutableTreeNode rootNode;
					
					SysServerFileSystemFrame.this.wireWorker.setHook(null);
					
					// The hidden "/" node carries the roots as children; the tree listener skips
					// it because a path of length one returns early.
					rootNode =
							new DefaultMutableTreeNode(new NodeInfo("/"), true);
					
					// Replacing the model drops the previous tree, its loaded flags and its
					// selection.
					directoryTree.setModel(new DefaultTreeModel(rootNode, true));
					
					DefaultMutableTreeNode node;
					
					final String[] dirs = (String[]) fetched;
					
					for (String dir : dirs) {
						node =
								new DefaultMutableTreeNode(new NodeInfo(dir),
										true);
						
						rootNode.add(node);
					}
					
					((DefaultTreeModel) directoryTree.getModel()).reload();
					
					// Selecting the first root starts its listing on the same wireWorker, so it is
					// deferred until this hook has returned.
					if (rootNode.getChildCount() > 0) {
						SwingUtilities.invokeLater(new Runnable() {

							public void run() {
								directoryTree
										.setSelectionPath(new TreePath(
										
												((DefaultMutableTreeNode) rootNode
														.getChildAt(0))
														.getPath()));
							}
						});
					} else {
						// With no roots no listing is started, so the download state is recomputed
						// here instead.
						updateDownloadAction();
					}
				}
			});
			
			SysServerFileSystemFrame.this.wireWorker.start();
		}
	}
	
	/**
	 * True only while a listing hook refills fileDataSet; the table's selection listener and the
	 * double-click handler return early while it is set.
	 */
	boolean populating = false;
	
	private class ListTableMouseListener extends MouseAdapter {
		
		/* (non-Javadoc)
		 * @see java.awt.event.MouseAdapter#mouseClicked(java.awt.event.MouseEvent)
		 */
		@Override
		public void mouseClicked(MouseEvent e) {
			if (populating) {
				return;
			}
			
			// A double-click on a directory row moves the tree selection into that directory,
			// which triggers its listing; file rows are ignored.
			if (e.getClickCount() >= 2) {
				if (listTable.getSelectedRow() >= 0 &&
						directoryTree.getSelectionPath() != null) {
					Variant v = new Variant();
					
					fileDataSet.getVariant("IS_PATH", listTable.getSelectedRow(),
							v);
					
					if (!BoolStr.getBoolean(v.getString())) {
						return;
					}
					
					fileDataSet.getVariant("FILE_NAME",
							listTable.getSelectedRow(), v);
					
					String name = v.getString();
					
					Object[] path = directoryTree.getSelectionPath().getPath();
					
					DefaultMutableTreeNode node =
							(DefaultMutableTreeNode) path[path.length - 1];
					
					DefaultMutableTreeNode node0;
					
					// Looks for the child node with the clicked row's name; if none matches, the
					// click does nothing.
					for (int i = 0; i < node.getChildCount(); i++) {
						node0 =
								(DefaultMutableTreeNode) node.getChildAt(i);
						
						if (((NodeInfo) node0.getUserObject()).name.equals(name)) {
							directoryTree.setSelectionPath(new TreePath(node0
									.getPath()));
							break;
						}
					}
				}
			}
		}
	}
	
	private class DownloadAction extends AbstractAction {
		DownloadAction() {
			super(
			
					DataModel.getDefault().getCaption("DOWNLOAD"),
					null);
			
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/"
										+ "resources/buttons/export.png")));
			}
			
			putValue(Action.SHORT_DESCRIPTION,
					
					DataModel.getDefault().getCaption("DOWNLOAD"));
		}
		
		/* (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			if (directoryTree.getSelectionPath() != null &&
					!fileDataSet.isEmpty()) {
				Object[] path = directoryTree.getSelectionPath().getPath();
				
				// Only the hidden node is selected, so there is no root to send.
				if (path.length <= 1) {
					return;
				}
				
				final String rootName =
						((NodeInfo) ((DefaultMutableTreeNode) path[1])
								.getUserObject()).name;
				
				// Builds the root name and subdirectory names the same way as the tree listener,
				// e.g. [/, R, a] sends root R and dirs {a}.
				final String[] dirs = new String[path.length - 2];
				
				for (int i = 2; i < path.length; i++) {
					dirs[i - 2] =
							((NodeInfo) ((DefaultMutableTreeNode) path[i])
									.getUserObject()).name;
				}
				
				// The file name comes from the data set's current row, which follows the table's
				// selection.
				final String fileName = fileDataSet.getString("FILE_NAME");
				
				JFileChooser dialog = new JFileChooser();
				
				// The chooser suggests the server file's name as the local file name.
				dialog.setSelectedFile(new File(fileName));
				
				// Cancelling the dialog, or closing it, ends the action before any remote call is
				// made.
				if (dialog.showSaveDialog(getTopLevelAncestor()) !=
						JFileChooser.APPROVE_OPTION) {
					return;
				}
				
				final String localPath =
						dialog.getSelectedFile().getAbsolutePath();
				
				wireWorker.setWorker(
				
						new Worker() {
							
							@Override
							public Object work() throws Throwable {
								VariantHolder message = new VariantHolder();
								
								SysServerFileSystem stub =
										(SysServerFileSystem) new RMIProxy(
												Consumer.getDefaultConsumer()
														.getSession())
												.newStub(SysServerFileSystem.class);
								
								VariantHolder stream =
										new VariantHolder();
								
								if (!stub
										.downloadFile(rootName, dirs, fileName,
												stream, message)) {
									throw new Exception((String) message.value);
								}
								
								// downloadFile returns the file's content as a RemoteInputStream
								// in the holder.
								RemoteInputStream is =
										(RemoteInputStream) stream.value;
								
								File f = new File(localPath);
								
								// An existing local file is deleted and created again, and each
								// failure aborts with a localized message naming the path.
								if (f.exists() && !f.getAbsoluteFile().delete()) {
									throw new Exception(MessageFormat.format(
											bundle.getString("MSG_FAILED_TO_DELETE_FILE"),
											new Object[] {
												localPath
											}));
								}
								
								if (!f.createNewFile()) {
									throw new Exception(MessageFormat.format(
											bundle.getString("MSG_FAILED_TO_CREATE_FILE"),
											new Object[] {
												localPath
											}));
								}
								
								FileOutputStream os = new FileOutputStream(f);
								
								// Copies in 32768-byte chunks (8 × 4096) until read returns a
								// negative value at the end of the stream.
								byte[] buffer = new byte[8 * 4096];
								
								int n;
								
								try {
									while ((n = is.read(buffer)) >= 0) {
										os.write(buffer, 0, n);
									}
									
									os.flush();
								} finally {
									// The local file is closed even if reading or writing fails;
									// the remote stream is closed only after a complete copy.
									os.close();
								}
								
								is.close();
								
								return null;
							}
						});
				
				wireWorker.setHook(new Hook() {
					
					@Override
					public void hook(Object fetched) {
						// Runs only after the worker returns normally, so the message confirms a
						// finished copy.
						JOptionPane.showMessageDialog(
								
								SysServerFileSystemFrame.this,
								
								DataModel.getDefault().getSentence("MSG_DONE"),
								
								getTitle(), JOptionPane.INFORMATION_MESSAGE);
					}
				});
				
				wireWorker.start();
			}
		}
	}
	
	private class ThisInternalFrameListener extends InternalFrameAdapter {
		
		/* (non-Javadoc)
		 * @see javax.swing.event.InternalFrameListener#internalFrameOpened(javax.swing.event.InternalFrameEvent)
		 */
		@Override
		public void internalFrameOpened(InternalFrameEvent e) {
			// attached starts as true and is only ever set to true, so this return never happens
			// in this class.
			if (!attached) {
				return;
			}
			
			// Registers the worker with this frame's title, status panel, tool bar and tree scroll
			// pane before its first start.
			wireWorker.attachDesktop(SysServerFileSystemFrame.this.getTitle(),
					3, statusPanel, new Component[] {
							toolBar, treeScrollPane
					});
			
			
			wireWorker.setWorker(new Worker() {
				
				@Override
				public Object work() throws Throwable {
					// Permission checks and the code fetch run together in one worker; their
					// results are read only in the hook.
					checkPermissions();
					
					return fetchBooleanCodes();
				}
			});
			
			wireWorker.setHook(new Hook() {
				
				@Override
				public void hook(Object fetched) {
					wireWorker.setHook(null);
					
					// Without view permission the frame closes itself instead of loading anything.
					if (canView) {
						applyBooleanCodes(fetched);
						
						updateDownloadAction();
						
						attached = true;
						
						// Clicking Refresh installs a new worker and hook on the shared
						// wireWorker, so it is deferred until this hook has returned.
						SwingUtilities.invokeLater(new Runnable() {
							
							public void run() {
								refreshButton.doClick();
							}
						});
					} else {
						// Fires the same closing event the close button of the frame would fire.
						fireInternalFrameEvent(
								InternalFrameEvent.INTERNAL_FRAME_CLOSING);
					}
				}
			});
			
			wireWorker.start();
		}
		
		/* (non-Javadoc)
		 * @see javax.swing.event.InternalFrameAdapter#internalFrameClosed(javax.swing.event.InternalFrameEvent)
		 */
		@Override
		public void internalFrameClosed(InternalFrameEvent e) {
			// Dispose floating tool bar windows
			for (JToolBar t : new JToolBar[] {
				toolBar
			}) {
				// A floating tool bar lives in its own Window, and that Window is disposed here.
				Container c = t.getTopLevelAncestor();
				if (c instanceof Window) {
					((Window) c).dispose();
				}
			}
			
		}
	}
	
	/**
	 * The one worker shared by the open, Refresh, listing and Download actions; each action sets
	 * its worker and hook just before calling start.
	 */
	VisibleWireWorker wireWorker = new VisibleWireWorker();
	
	private JToolBar toolBar;
	private JButton closeButton;
	private JButton refreshButton;
	private JButton downloadButton;
	private JSplitPane splitPane;
	private JPanel directoryPanel;
	private JScrollPane treeScrollPane;
	private JTree directoryTree;
	private JPanel listPanel;
	private TableScrollPane tableScrollPane;
	private JdbTable listTable;
	private JPanel statusPanel;
	
	private boolean attached = true;
	
}
