/*
 * Builds a Swing component tree from an XML description: each element names a component by id,
 * looked up in the caller's map, and may hold a layout element whose type picks a layout manager
 * or a Swing container kind (split pane, tabbed pane, tool bar, menu bar, menu, popup menu).
 * Nested component elements are added to their parent and then laid out recursively with their own
 * element, so XML nesting becomes container nesting. clear walks a tree the other way, detaching
 * children depth first. Ids missing from the map are skipped together with their nested elements.
 */
package com.jalratro.workbench.clientutil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class LayoutUtilities
{
	public LayoutUtilities()
	{
	}

	/**
	 * Parses the stream with dom4j and applies the root element's layout to component; any
	 * exception from parsing or from the layout pass, such as a non-numeric attribute or a missing
	 * constraints element, is printed and ends the pass, leaving children added so far in place.
	 */
	public static void layout(Component component,
			InputStream inpStream, HashMap<String, Component> componentHashMap)
	{
		org.dom4j.io.SAXReader reader = new org.dom4j.io.SAXReader();
		try
		{
			// Turns off loading of external DTDs and of external general and parameter entities,
			// so parsing does not fetch them.
			reader.setFeature(
					"http://apache.org/xml/features/nonvalidating/load-external-dtd"
					, false);
			reader.setFeature(
					"http://xml.org/sax/features/external-general-entities"
					, false);
			reader.setFeature(
					"http://xml.org/sax/features/external-parameter-entities"
					, false);
			applyLayout(component, reader.read(inpStream).getRootElement(),
					componentHashMap);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Applies the layout child of element to component and places the component children of
	 * element into it; returns with nothing changed when the layout element or its type is
	 * missing, the type is unknown, or component is not the kind that type needs.
	 */
	private static void applyLayout(Component component,
			Element element, HashMap<String, Component> componentHashMap)
	{
		Element layoutElement = element.element("layout");
		if (layoutElement == null)
			return;
		String layoutType = layoutElement.attributeValue("type");
		if (layoutType == null)
			return;

		List componentList = element.elements("component");
		if (layoutType.equalsIgnoreCase("GridBagLayout"))
		{
			if (!(component instanceof Container))
				return;

			// The grid interleaves gap cells with component cells: logical column or row n sits at
			// grid index 2n+1 and even indices are gap cells.
			GridBagLayout layout = new GridBagLayout();

			String columnWeights = layoutElement.attributeValue("columnWeights");
			String rowWeights = layoutElement.attributeValue("rowWeights");
			String columnGaps = layoutElement.attributeValue("columnGaps");
			String rowGaps = layoutElement.attributeValue("rowGaps");
			if (columnWeights != null && columnWeights.length() > 0)
			{
				String[] weightStr = columnWeights.split(",");
				// n weights make 2n+1 entries, the weight on odd indices and zero on gap cells, so
				// "1,2" gives [0,1,0,2,0].
				double[] weights = new double[weightStr.length * 2 + 1];
				for (int i = 0; i < weightStr.length; i++)
				{
					weights[i * 2] = 0;
					weights[i * 2 + 1] = Double.parseDouble(weightStr[i]);
				}
				weights[weightStr.length * 2] = 0;
				layout.columnWeights = weights;
			}
			if (rowWeights != null && rowWeights.length() > 0)
			{
				String[] weightStr = rowWeights.split(",");
				double[] weights = new double[weightStr.length * 2 + 1];
				for (int i = 0; i < weightStr.length; i++)
				{
					weights[i * 2] = 0;
					weights[i * 2 + 1] = Double.parseDouble(weightStr[i]);
				}
				weights[weightStr.length * 2] = 0;
				layout.rowWeights = weights;
			}
			if (columnGaps != null && columnGaps.length() > 0)
			{
				String[] gapStr = columnGaps.split(",");
				// Gap values land on the even (gap) indices as minimum widths and component cells
				// get zero, so "5,10,5" gives [5,0,10,0,5].
				int[] gaps = new int[gapStr.length * 2 - 1];
				for (int i = 0; i < gapStr.length; i++)
				{
					gaps[i * 2] = Integer.parseInt(gapStr[i]);
					if (i <= gapStr.length - 2)
						gaps[i * 2 + 1] = 0;
				}
				layout.columnWidths = gaps;
			}
			if (rowGaps != null && rowGaps.length() > 0)
			{
				// Rows follow the same gap, zero, gap pattern as columns.
				String[] gapStr = rowGaps.split(",");
				int[] gaps = new int[gapStr.length * 2 - 1];
				for (int i = 0; i < gapStr.length; i++)
				{
					gaps[i * 2] = Integer.parseInt(gapStr[i]);
					if (i * 2 + 1 < gaps.length)
						gaps[i * 2 + 1] = 0;
				}
				layout.rowHeights = gaps;
			}

			((Container)component).setLayout(layout);

			if (componentList != null)
			{
				for (Iterator iter = componentList.iterator(); iter.hasNext(); )
				{
					Element curComponentElement = (Element)iter.next();
					Component curComponent = componentHashMap.get(curComponentElement.attributeValue("id"));
					if (curComponent == null)
						continue;

					// In this branch constraints is required, with integer x, y, width and height;
					// anchor and fill are optional.
					Element constraintsElement = curComponentElement.element("constraints");

					// Maps logical cells onto the interleaved grid: x=1 and width=2 give gridx 3
					// and gridwidth 3, covering component columns 3 and 5 and gap column 4 between
					// them; constraint weights are zero, so extra space follows only the layout's
					// columnWeights and rowWeights.
					int gridx = Integer.parseInt(constraintsElement.attributeValue("x")) * 2 + 1;
					int gridy = Integer.parseInt(constraintsElement.attributeValue("y")) * 2 + 1;
					int gridwidth = Integer.parseInt(constraintsElement.attributeValue("width")) * 2 - 1;
					int gridheight = Integer.parseInt(constraintsElement.attributeValue("height")) * 2 - 1;
					// WEST is the default; an unrecognized anchor keeps WEST.
					int anchor = GridBagConstraints.WEST;
					String anchorStr = constraintsElement.attributeValue("anchor");
					if (anchorStr != null)
					{
						if (anchorStr.equalsIgnoreCase("west"))
							anchor = GridBagConstraints.WEST;
						else if (anchorStr.equalsIgnoreCase("east"))
							anchor = GridBagConstraints.EAST;
						else if (anchorStr.equalsIgnoreCase("north"))
							anchor = GridBagConstraints.NORTH;
						else if (anchorStr.equalsIgnoreCase("south"))
							anchor = GridBagConstraints.SOUTH;
					}
					// NONE is the default fill.
					int fill = GridBagConstraints.NONE;
					String fillStr = constraintsElement.attributeValue("fill");
					if (fillStr != null)
					{
						if (fillStr.equalsIgnoreCase("horizontal"))
							fill = GridBagConstraints.HORIZONTAL;
						else if (fillStr.equalsIgnoreCase("vertical"))
							fill = GridBagConstraints.VERTICAL;
						else if (fillStr.equalsIgnoreCase("both"))
							fill = GridBagConstraints.BOTH;
						else if (fillStr.equalsIgnoreCase("none"))
							fill = GridBagConstraints.NONE;
					}

					((Container)component).add(curComponent,
							new GridBagConstraints(gridx, gridy, gridwidth, gridheight, 0, 0, anchor, fill, new Insets(0, 0, 0, 0), 0, 0));

					applyLayout(curComponent, curComponentElement, componentHashMap);
				}
			}
		}
		else if (layoutType.equalsIgnoreCase("FlowLayout"))
		{
			if (!(component instanceof Container))
				return;

			String alignmentStr = layoutElement.attributeValue("alignment");
			String hgapStr = layoutElement.attributeValue("hGap");
			String vgapStr = layoutElement.attributeValue("vGap");

			FlowLayout layout = new FlowLayout();
			// An alignment value that matches none of these gives CENTER.
			if (alignmentStr != null)
			{
				int alignment = FlowLayout.CENTER;
				if (alignmentStr.equalsIgnoreCase("leading"))
					alignment = FlowLayout.LEADING;
				else if (alignmentStr.equalsIgnoreCase("trailing"))
					alignment = FlowLayout.TRAILING;
				else if (alignmentStr.equalsIgnoreCase("left"))
					alignment = FlowLayout.LEFT;
				else if (alignmentStr.equalsIgnoreCase("right"))
					alignment = FlowLayout.RIGHT;
				else if (alignmentStr.equalsIgnoreCase("center"))
					alignment = FlowLayout.CENTER;
				layout.setAlignment(alignment);
			}
			// Gaps are pixel counts and must parse as integers, otherwise the exception reaches
			// layout.
			if (hgapStr != null)
				layout.setHgap(Integer.parseInt(hgapStr));
			if (vgapStr != null)
				layout.setVgap(Integer.parseInt(vgapStr));

			((Container)component).setLayout(layout);

			if (componentList != null)
			{
				for (Iterator iter = componentList.iterator(); iter.hasNext(); )
				{
					Element curComponentElement = (Element)iter.next();
					Component curComponent = componentHashMap.get(curComponentElement.attributeValue("id"));
					if (curComponent == null)
						continue;

					((Container)component).add(curComponent);

					applyLayout(curComponent, curComponentElement, componentHashMap);
				}
			}
		}
		else if (layoutType.equalsIgnoreCase("BorderLayout"))
		{
			if (!(component instanceof Container))
				return;

			BorderLayout layout = new BorderLayout();

			String hgapStr = layoutElement.attributeValue("hGap");
			String vgapStr = layoutElement.attributeValue("vGap");

			if (hgapStr != null)
				layout.setHgap(Integer.parseInt(hgapStr));
			if (vgapStr != null)
				layout.setVgap(Integer.parseInt(vgapStr));

			((Container)component).setLayout(layout);

			if (componentList != null)
			{
				for (Iterator iter = componentList.iterator(); iter.hasNext(); )
				{
					Element curComponentElement = (Element)iter.next();
					Component curComponent = componentHashMap.get(curComponentElement.attributeValue("id"));
					if (curComponent == null)
						continue;

					Element constraintsElement = curComponentElement.element("constraints");

					// Unlike GridBagLayout, constraints is optional here; no constraints, no
					// position or an unknown position all place the child in CENTER.
					String position = BorderLayout.CENTER;
					String positionStr = null;
					if (constraintsElement != null)
						positionStr = constraintsElement.attributeValue("position");
					if (positionStr != null)
					{
						if (positionStr.equalsIgnoreCase("north"))
							position = BorderLayout.NORTH;
						else if (positionStr.equalsIgnoreCase("south"))
							position = BorderLayout.SOUTH;
						else if (positionStr.equalsIgnoreCase("east"))
							position = BorderLayout.EAST;
						else if (positionStr.equalsIgnoreCase("west"))
							position = BorderLayout.WEST;
						else if (positionStr.equalsIgnoreCase("center"))
							position = BorderLayout.CENTER;
					}

					((Container)component).add(curComponent, position);

					applyLayout(curComponent, curComponentElement, componentHashMap);
				}
			}
		}
		else if (layoutType.equalsIgnoreCase("JSplitPane"))
		{
			if (!(component instanceof JSplitPane))
				return;

			String orientationStr = layoutElement.attributeValue("orientation");
			String weightStr = layoutElement.attributeValue("resizeWeight");

			// Defaults are a horizontal split and resize weight 0, which gives all extra space to
			// the right or bottom component.
			int orientation = JSplitPane.HORIZONTAL_SPLIT;
			if (orientationStr != null)
			{
				if (orientationStr.equalsIgnoreCase("horizontal"))
					orientation = JSplitPane.HORIZONTAL_SPLIT;
				else if (orientationStr.equalsIgnoreCase("vertical"))
					orientation = JSplitPane.VERTICAL_SPLIT;
			}
			double weight = 0;
			if (weightStr != null)
				weight = Double.parseDouble(weightStr);

			((JSplitPane)component).setOrientation(orientation);
			((JSplitPane)component).setResizeWeight(weight);

			if (componentList != null)
			{
				for (Iterator iter = componentList.iterator(); iter.hasNext(); )
				{
					Element curComponentElement = (Element)iter.next();
					Component curComponent = componentHashMap.get(curComponentElement.attributeValue("id"));
					if (curComponent == null)
						continue;

					// constraints is required here; a child without a position is not placed but
					// is still laid out, while an unknown position skips it entirely.
					String position = curComponentElement.element("constraints").attributeValue("position");
					if (position != null)
					{
						if (position.equalsIgnoreCase("left"))
							((JSplitPane)component).setLeftComponent(curComponent);
						else if (position.equalsIgnoreCase("right"))
							((JSplitPane)component).setRightComponent(curComponent);
						else if (position.equalsIgnoreCase("top"))
							((JSplitPane)component).setTopComponent(curComponent);
						else if (position.equalsIgnoreCase("bottom"))
							((JSplitPane)component).setBottomComponent(curComponent);
						else
							continue;
					}
					applyLayout(curComponent, curComponentElement, componentHashMap);
				}
			}
		}
		else if (layoutType.equalsIgnoreCase("JTabbedPane"))
		{
			if (!(component instanceof JTabbedPane))
				return;

			// Tabs pair with components by position: the i-th tab id must map to a TabDescriptor
			// whose title, icon and tip label the tab holding the i-th component; surplus entries
			// in the longer list are ignored and an unmatched pair is skipped.
			List tabList = element.elements("tab");
			if (tabList == null || componentList == null)
				return;
			for (int i = 0; i < Math.min(tabList.size(), componentList.size()); i++)
			{
				Component tabComponent = componentHashMap.get(((Element)tabList.get(i)).attributeValue("id"));
				if (tabComponent == null)
					continue;

				if (!(tabComponent instanceof TabDescriptor))
					continue;

				TabDescriptor tab = (TabDescriptor)tabComponent;

				Component curComponent = componentHashMap.get(((Element)componentList.get(i)).attributeValue("id"));
				if (curComponent == null)
					continue;

				((JTabbedPane)component).addTab(
						tab.title, tab.icon, curComponent, tab.tip);

				applyLayout(curComponent, (Element)componentList.get(i), componentHashMap);
			}
		}
		else if (layoutType.equalsIgnoreCase("JToolBar"))
		{
			if (!(component instanceof JToolBar))
				return;

			if (componentList != null)
			{
				for (Iterator iter = componentList.iterator(); iter.hasNext(); )
				{
					Element curComponentElement = (Element)iter.next();
					String id = curComponentElement.attributeValue("id");
					Component curComponent = null;
					// An id attribute of length zero adds a separator; any other id, or a missing
					// one looked up as a null key, must be in the map or the element is skipped.
					if (id == null || id.length() > 0)
					{
						curComponent = componentHashMap.get(id);
						if (curComponent == null)
							continue;
					}

					if (curComponent == null)
						((JToolBar)component).addSeparator();
					else
						((JToolBar)component).add(curComponent);

					// For a separator component is null, and every branch's instanceof check
					// rejects null, so nothing is laid out.
					applyLayout(curComponent, curComponentElement, componentHashMap);
				}
			}
		}
		else if (layoutType.equalsIgnoreCase("JMenuBar"))
		{
			if (!(component instanceof JMenuBar))
				return;

			if (componentList != null)
			{
				for (Iterator iter = componentList.iterator(); iter.hasNext(); )
				{
					Element curComponentElement = (Element)iter.next();
					Component curComponent = componentHashMap.get(curComponentElement.attributeValue("id"));
					if (curComponent == null)
						continue;
					// Only JMenu children are accepted; other mapped components are skipped.
					if (!(curComponent instanceof JMenu))
						continue;

					((JMenuBar)component).add((JMenu)curComponent);

					applyLayout(curComponent, curComponentElement, componentHashMap);
				}
			}
		}
		else if (layoutType.equalsIgnoreCase("JMenu"))
		{
			if (!(component instanceof JMenu))
				return;

			if (componentList != null)
			{
				for (Iterator iter = componentList.iterator(); iter.hasNext(); )
				{
					Element curComponentElement = (Element)iter.next();
					String id = curComponentElement.attributeValue("id");
					Component curComponent = null;
					if (id == null || id.length() > 0)
					{
						curComponent = componentHashMap.get(id);
						if (curComponent == null)
							continue;
						// JMenu is itself a JMenuItem, so submenus nest here; separators follow
						// the same zero-length id rule as the tool bar.
						if (!(curComponent instanceof JMenuItem))
							continue;
					}

					if (curComponent == null)
						((JMenu)component).addSeparator();
					else
						((JMenu)component).add((JMenuItem)curComponent);

					applyLayout(curComponent, curComponentElement, componentHashMap);
				}
			}
		}
		else if (layoutType.equalsIgnoreCase("JPopupMenu"))
		{
			if (!(component instanceof JPopupMenu))
				return;

			if (componentList != null)
			{
				for (Iterator iter = componentList.iterator(); iter.hasNext(); )
				{
					Element curComponentElement = (Element)iter.next();
					String id = curComponentElement.attributeValue("id");
					Component curComponent = null;
					if (id == null || id.length() > 0)
					{
						curComponent = componentHashMap.get(id);
						if (curComponent == null)
							continue;
						if (!(curComponent instanceof JMenuItem))
							continue;
					}

					if (curComponent == null)
						((JPopupMenu)component).addSeparator();
					else
						((JPopupMenu)component).add((JMenuItem)curComponent);

					applyLayout(curComponent, curComponentElement, componentHashMap);
				}
			}
		}
		else
			return;
	}

	/**
	 * Detaches the tree under component depth first; with a null list everything is cleared,
	 * otherwise a component not in the list keeps its own children, though its parent still
	 * removes it.
	 */
	public static void clear(Component component,
			ArrayList<Component> componentList)
	{
		if (component == null)
			return;
		if (componentList != null && !componentList.contains(component))
			return;

		// Split panes are checked before the generic Container case so that only their two child
		// slots, chosen by orientation, are cleared and set to null.
		if (component instanceof JSplitPane)
		{
			JSplitPane splitPane = (JSplitPane)component;
			if (splitPane.getOrientation() == JSplitPane.HORIZONTAL_SPLIT)
			{
				clear(splitPane.getLeftComponent(), componentList);
				clear(splitPane.getRightComponent(), componentList);
				splitPane.setLeftComponent(null);
				splitPane.setRightComponent(null);
			}
			else
			{
				clear(splitPane.getTopComponent(), componentList);
				clear(splitPane.getBottomComponent(), componentList);
				splitPane.setTopComponent(null);
				splitPane.setBottomComponent(null);
			}
		}
		else if (component instanceof Container)
		{
			// Runs from the last index down so the remaining indices stay valid as children are
			// removed.
			for (int i = ((Container)component).getComponentCount() - 1; i >= 0; i--)
			{
				clear(((Container)component).getComponent(i), componentList);
				((Container)component).remove(i);
			}
		}
		else
			return;
	}
}
