/*
 * Checked exception with a message and optional cause, constructible only within this package.
 */
package org.belvetor.fbirn.utilities;

public class CredentialManagerException extends Exception
{
  CredentialManagerException(String message)
  {
    super(message);
  }
  
  CredentialManagerException(String message, Exception cause)
  {
    super(message, cause);
  }
}
