package org.belvetor.fbirn.utilities;

import java.util.ArrayList;

/**
 * Checked exception that collects the errors of several subtasks, so they can be thrown as one.
 */
public class ExceptionCollection extends Exception
{
  /**
   * Kept in the order added; getList hands out this live list itself.
   */
  private final ArrayList<Throwable> _list = new ArrayList<Throwable>();

  public void add(Throwable t)
  {
    _list.add(t);
  }

  public ArrayList<Throwable> getList()
  {
    return _list;
  }

}
