package org.belvetor.fbirn.utilities.download;

/**
 * Checked exception for a download that failed.
 */
public class DownloadException extends Exception
{
  public DownloadException(String message)
  {
    super(message);
  }
  /**
   * The cause keeps the underlying failure, so its trace prints with this one.
   */
  public DownloadException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
