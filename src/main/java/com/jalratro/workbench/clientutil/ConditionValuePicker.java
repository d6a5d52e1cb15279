/*
 * Adapts the condition-value picking interface to ParameterValuePicker.defaultPicker, keeping the
 * owner component, type, parameter map and multi-select flag fixed at construction and passing
 * them on with each pick call; the string constructor first fills the map from pipe-separated
 * text.
 */
package com.jalratro.workbench.clientutil;

import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.VariantHolder;

import java.awt.Component;
import java.util.HashMap;

public class ConditionValuePicker implements ConditionValuePickable {
	protected Component ownerComponent;
	protected String type;
	protected HashMap<String, String> parameters;
	protected boolean multiSelect;

	public ConditionValuePicker(Component ownerComponent, String type,
			HashMap<String, String> parameters, boolean multiSelect) {
		super();
		this.ownerComponent = ownerComponent;
		this.type = type;
		this.parameters = parameters;
		this.multiSelect = multiSelect;
	}

	public ConditionValuePicker(Component ownerComponent, String type,
			String paramText, boolean multiSelect) {
		// Items are split on "|" and then on "=", so "a=1|b=2" yields a→1 and b→2; an item with no
		// value, such as "c" or "c=", is skipped, a repeated name keeps its last value, and
		// "d=x=y" stores only x.
		this(ownerComponent, type, new HashMap<String, String>(), multiSelect);

		// paramText has the form "name1=value1|name2=value2|..."
		if (paramText != null && paramText.length() > 0) {
			String[] paramItems = paramText.split("\\|");
			for (String paramItem : paramItems) {
				String[] paramParts = paramItem.split("=");
				if (paramParts.length >= 2) {
					parameters.put(paramParts[0], paramParts[1]);
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.jalratro.econnect.condutil.ConditionValuePickable#pick(com.jalratro
	 * .econnect.condutil.ConditionItem,
	 * com.jalratro.econnect.dataformat.VariantHolder)
	 */
	@Override
	public boolean pick(ConditionItem conditionItem,
			VariantHolder<Object> results) {
		return ParameterValuePicker.defaultPicker.pick(ownerComponent, type,
				parameters, multiSelect, results);
	}
}
