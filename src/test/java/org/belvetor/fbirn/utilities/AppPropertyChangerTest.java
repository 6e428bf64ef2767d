/*
 * Checks that the property changer listeners write through a PropertySetManager. A checkbox
 * listener stores "true" or "false" on each selection change. A text field listener stores the
 * field's text only when focus is lost, and an empty text is stored as an empty string.
 */
package org.belvetor.fbirn.utilities;

import static org.junit.Assert.assertEquals;

import java.awt.event.FocusEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

import org.junit.Test;

public class AppPropertyChangerTest
{
  final Map<String, String> properties = new HashMap<String, String>();
  /**
   * Stub manager that records each change in the map, so the tests read back the last value stored
   * under a name.
   */
  final PropertySetManager main = new PropertySetManager() {
    public void changeProperty(String name, String value) { properties.put(name, value); }
  };

  @Test
  public void checkboxStoresTrueAndFalse()
  {
    JCheckBox checkbox = new JCheckBox();
    checkbox.addItemListener(new AppPropertyChangerCheckbox(main, "verbose", checkbox));
    checkbox.setSelected(true);
    assertEquals("true", properties.get("verbose"));
    checkbox.setSelected(false);
    assertEquals("false", properties.get("verbose"));
  }

  @Test
  public void textFieldStoresItsTextWhenFocusLeaves()
  {
    JTextField field = new JTextField("first");
    AppPropertyChangerTextField changer = new AppPropertyChangerTextField(main, "host", field);
    field.setText("example.org");
    // Setting the text alone stores nothing; focusLost is then called directly, without a real
    // focus change.
    assertEquals(null, properties.get("host"));
    changer.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
    assertEquals("example.org", properties.get("host"));
    field.setText("");
    changer.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
    assertEquals("", properties.get("host"));
  }
}
