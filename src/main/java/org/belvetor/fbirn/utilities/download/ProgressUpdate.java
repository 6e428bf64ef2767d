package org.belvetor.fbirn.utilities.download;

/**
 * Class that encapsulates the information that a {@link org.belvetor.fbirn.utilities.ProgressUpdater ProgressUpdater} might send to a {@link org.belvetor.fbirn.utilities.ProgressListener ProgressListener}.
 * 
 *
 */
public class ProgressUpdate {
	/**
	 * There are no setters, so an update keeps the values it was built with.
	 */
	private String _message = null;	// main message - e.g. "Downloading downloadfilename.dat"
	private String _submessage = null;	// secondary message
	private double _incrementalProgress = 0;	// broadcasting class needs to determine by how much *this* operation increases the upstream progress.  
	private int _priority = 0;
	
	/**
	 * Leaves the submessage null and the priority 0.
	 */
	public ProgressUpdate(String message, double incrementalProgress) {
		_message = message;
		_incrementalProgress = incrementalProgress;
	}
	
	/**
	 * Leaves the priority 0.
	 */
	public ProgressUpdate(String message, String submessage, double incrementalProgress) {
		_message = message;
		_submessage = submessage;
		_incrementalProgress = incrementalProgress;
	}
	
	public ProgressUpdate(String message, String submessage, double incrementalProgress, int priority) {
		_message = message;
		_submessage = submessage;
		_incrementalProgress = incrementalProgress;
		_priority = priority;
	}

	public String getMessage() { return _message; }
	public String getSubMessage() { return _submessage; }
	public double getIncrementalProgress() { return _incrementalProgress; }
	public int getPriority() { return _priority; } 
}
