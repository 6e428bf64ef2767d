/*
 * Listens for checkbox state changes and writes the new state into a named property of a
 * PropertySetManager, as the string "true" or "false".
 */
package org.belvetor.fbirn.utilities;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

public class AppPropertyChangerCheckbox implements ItemListener {

	PropertySetManager _propset = null;
	String _propname = null;
	JCheckBox _checkbox = null;
	
	public AppPropertyChangerCheckbox(PropertySetManager main, String propname, JCheckBox checkbox) {
		_propset = main;
		_propname = propname;
		_checkbox = checkbox;
	}
	
	public void itemStateChanged(ItemEvent e) {
		// Any state change other than SELECTED, such as DESELECTED, stores false.
		if ( e.getStateChange() == ItemEvent.SELECTED ) {
			_propset.changeProperty(_propname, Boolean.toString(true));
		}else {
			_propset.changeProperty(_propname, Boolean.toString(false));
		}
		
	}
		
}
