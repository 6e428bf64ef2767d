package org.belvetor.fbirn.utilities;

/**
 * Stores a named property as text. The application's main class implements it and hands itself
 * to the AppPropertyChanger* listeners.
 */
public interface PropertySetManager
{
  /**
   * Values are text: a checkbox yields "true" or "false".
   */
  public void changeProperty(String name, String value);
}
