/*
 * Checked exception for canceled work, with a message and optional cause.
 */
package org.belvetor.fbirn.utilities;

public class CanceledException extends Exception
{
  public CanceledException(String message)
  {
    super(message);
  }
  public CanceledException(String message, Exception cause)
  {
    super(message, cause);
  }
}
