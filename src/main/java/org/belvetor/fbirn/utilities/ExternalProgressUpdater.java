/*
 * Adds start, finish and numeric progress reports, each with text, to ProgressUpdater and
 * Cancelable.
 */
package org.belvetor.fbirn.utilities;

public interface ExternalProgressUpdater extends ProgressUpdater, Cancelable
{
  public void setProgressStart(String text);
  public void setProgressFinish(String text);
  public void setProgress(double progress, String text);
}
