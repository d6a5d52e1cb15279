package com.jalratro.workbench.clientdataset;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ValidationException;

import java.awt.Component;

/**
 * Extension to <code>ValidationException</code> to bear the information
 * of the <code>Component</code> that has triggered the exception.
 */
public class DataAwareException extends ValidationException {
    /**
	 * 
	 */
	private static final long serialVersionUID = 8211736774108398139L;

	/**
	 * component is the control that raised the error and may be null. DataSetExceptionAdapter uses
	 * it to choose which control to focus and highlight.
	 */
	public DataAwareException(int errorType, String errorMessage,
            Column errorColumn, Component requestingComponent) {
        super(errorType, errorMessage, errorColumn);

        this.component = requestingComponent;
    }

    /**
     * Create a new instance of the <code>DataAwareException</code> based on
     * the specified parameters.
     * 
     * @param errorType Code of the error.
     * @param errorMessage Detailed error message.
     * @param errorColumn Column that triggered the validation error.
     */
    public DataAwareException(int errorType, String errorMessage,
            Column errorColumn) {
        this(errorType, errorMessage, errorColumn, null);
    }

    /**
     * A short form constructor for the <code>DataAwareException</code>. 
     * 
     * @param errorColumn Column that triggered the validation error.
     * @param errorMessage Detailed error message.
     */
    public DataAwareException(String errorMessage, Column errorColumn) {
        // The short forms use error type 1012 and carry no component.
        this(1012, errorMessage, errorColumn, null);
    }

    /**
     * A short form constructor for the <code>DataAwareException</code>
     * when there is no column involved.
     * 
     * @param errorMessage Detailed error message.
     */
    public DataAwareException(String errorMessage) {
        this(1012, errorMessage, null, null);
    }

    private Component component;

    /**
     * Obtains the <code>Component</code> that has triggered
     * the exception.
     * 
     * @return Component that has triggered the exception.
     */
    public Component getComponent() {
        return component;
    }
}
