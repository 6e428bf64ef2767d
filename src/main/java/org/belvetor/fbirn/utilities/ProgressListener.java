package org.belvetor.fbirn.utilities;

/**
 * Abstract class that can listen to progress reported by a {@link ProgressUpdater ProgressUpdater}. Convenience methods without a message
 * ({@link #progressStart(ProgressUpdater) progressStart(ProgressUpdater)}, {@link #progressUpdate(ProgressUpdater, double) 
 * progressUpdate(ProgressUpdater, double)} and {@link #progressFinish(ProgressUpdater) progressFinish(ProgressUpdater)}) pass a null message.  
 *
 */
public abstract class ProgressListener {
	
	/**
	 * Final, so each message-less call always reaches the abstract form with a null message.
	 * Subclasses override only the message-taking methods.
	 */
	public final void progressStart(ProgressUpdater updater) { progressStart(updater, null); }
	
	/**
	 * Signal that the initialization required before tracking progress is complete and progress can now be tracked starting from 0.
	 * @param updater
	 * @param message
	 */
	public abstract void progressStart(ProgressUpdater updater, String message);
	
	
	/**
	 * Nothing here keeps value within 0..1. ProxyProgressUpdater clamps it before averaging.
	 */
	public final void progressUpdate(ProgressUpdater updater, double value) { progressUpdate(updater, value, null); }

	/**
	 * Signal which fraction of the operation being tracked is complete.
	 * @param updater
	 * @param value - value between 0 and 1. 
	 * @param message - suggested message
	 */
	public abstract void progressUpdate(ProgressUpdater updater, double value, String message);
	
	
	/**
	 * ProxyProgressUpdater leaves a null message null and adds no ID prefix to it.
	 */
	public final void progressFinish(ProgressUpdater updater) { progressFinish(updater, null); }
	
	/**
	 * Signal that there will be no more events from the updater.
	 * @param updater
	 * @param message
	 */
	public abstract void progressFinish(ProgressUpdater updater, String message);
}
