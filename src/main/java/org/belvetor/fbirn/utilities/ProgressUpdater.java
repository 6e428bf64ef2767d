package org.belvetor.fbirn.utilities;

/**
 * Interface that can be implemented by classes that can announce progress to classes that extend {@link ProgressListener ProgressListener}.  
 *
 */
public interface ProgressUpdater {
	/**
	 * ProxyProgressUpdater registers itself here in addUpdater and unregisters in removeUpdater.
	 */
	public void addProgressListener(ProgressListener listener);
	public void removeProgressListener(ProgressListener listener);
}
