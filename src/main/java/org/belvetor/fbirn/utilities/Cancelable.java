/*
 * Contract for work that can be asked to stop and checked for that request.
 */
package org.belvetor.fbirn.utilities;

public interface Cancelable
{
  public void cancel();
  public boolean isCanceled();   
}
