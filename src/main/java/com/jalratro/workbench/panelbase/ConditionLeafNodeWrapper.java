/*
 * Pairs a ConditionLeafNode with the ConditionItem it was built from and renders it as display
 * text. toString replaces stored names and codes with captions from the item's caption, operator
 * caption, fields map and codeTable. Where the item or a map is absent, it falls back to the
 * node's name or getAsString.
 */
package com.jalratro.workbench.panelbase;

import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionLeafNode;

public class ConditionLeafNodeWrapper extends ConditionNodeWrapper
{
	/**
	 * Null when getValue had no field selected; toString then shows the node's own name and no
	 * operator caption.
	 */
	public ConditionItem item;

	public ConditionLeafNodeWrapper(ConditionLeafNode node, ConditionItem item)
	{
		this.node = node;
		this.item = item;
	}

	@Override
	public String toString()
	{
		ConditionLeafNode leafNode = (ConditionLeafNode) node;

		if (leafNode == null)
		{
			return ""; //$NON-NLS-1$
		}
		else
		{
			StringBuffer buffer = new StringBuffer();

			if (item != null)
			{
				buffer.append(item.caption == null ? item.name : item.caption);
			}
			else
			{
				buffer.append(leafNode.name == null ? "" : leafNode.name);
			}

			buffer.append(' ');
			if (item != null)
			{
				buffer.append(item.getOperatorCaption(leafNode.operator));
			}

			// ISN and INN show no value part; every other non-empty operator shows one value, or
			// two for BT.
			if (leafNode.operator != null && leafNode.operator.length() > 0
					&& !leafNode.operator.equals("ISN")
					&& !leafNode.operator.equals("INN"))
			{
				buffer.append(' ');

				for (int i = 0; i < 2; i++)
				{
					// Expression values (dataType 101) are bracketed, and field names in them are
					// shown by their captions from item.fields.
					if (leafNode.dataType == 101)
					{
						buffer.append('[');
						if (leafNode.operator.equals("IN")
								|| leafNode.operator
										.equals("NIN"))
						{
							if (item != null && item.fields != null)
							{
								buffer.append('(');
								String[] array = leafNode.getExpressionList(i);

								for (int j = 0; j < array.length; j++)
								{
									String str = array[j];

									if (j > 0)
									{
										buffer.append(", "); //$NON-NLS-1$
									}
									if (item.fields.containsKey(str))
									{
										buffer.append(item.fields.get(str));
									}
									else
									{
										buffer.append(str);
									}
								}
								buffer.append(')');
							}
							else
							{
								buffer.append(leafNode.getAsString(i));
							}
						}
						else
						{
							if (item != null && item.fields != null
									&& item.fields.containsKey(leafNode
											.getExpression(i)))
							{
								buffer.append(item.fields.get(leafNode
										.getExpression(i)));
							}
							else
							{
								buffer.append(leafNode.getAsString(i));
							}
						}
						buffer.append(']');
					}
					else
					{
						// Data values mapped by codeTable show its text; others show the raw
						// object or getAsString.
						if (leafNode.operator.equals("IN")
								|| leafNode.operator
										.equals("NIN"))
						{
							if (item != null && item.codeTable != null)
							{
								buffer.append('(');
								Object[] array = leafNode.getObjectList(i);

								for (int j = 0; j < array.length; j++)
								{
									Object obj = array[j];

									if (j > 0)
									{
										buffer.append(", "); //$NON-NLS-1$
									}
									if (item.codeTable.containsKey(obj))
									{
										buffer.append((String) item.codeTable.get(obj));
									}
									else
									{
										buffer.append(obj);
									}
								}
								buffer.append(')');
							}
							else
							{
								buffer.append(leafNode.getAsString(i));
							}
						}
						else
						{
							if (item != null
									&& item.codeTable != null
									&& item.codeTable.containsKey(leafNode
											.getObject(i)))
							{
								buffer.append((String) item.codeTable.get(leafNode
										.getObject(i)));
							}
							else
							{
								buffer.append(leafNode.getAsString(i));
							}
						}
					}

					// Only BT runs a second pass, so both values are appended, each followed by a
					// space.
					if (!leafNode.operator.equals("BT"))
					{
						break;
					}

					buffer.append(' ');
				}
			}

			return buffer.toString();
		}
	}
}
