/*
 * Copies a text field's text into a named property of a PropertySetManager each time the field
 * loses focus, so typing alone changes nothing until focus leaves.
 */
package org.belvetor.fbirn.utilities;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;

public class AppPropertyChangerTextField implements FocusListener
{
	JTextField _textField = null;
	String _propname = null;
	PropertySetManager _propset = null;
	
	public AppPropertyChangerTextField(PropertySetManager propset, String propname, JTextField textField) {
		_propset = propset;
		_propname = propname;
		_textField = textField;
	}
	
	/**
	 * Gaining focus is ignored, and only losing focus commits the value.
	 */
	public void focusGained(FocusEvent e) {}

	public void focusLost(FocusEvent e)
	{
		String selected = _textField.getText();
		if ( selected != null ) {
			_propset.changeProperty(_propname, selected);
		}
	}
	
	
}
