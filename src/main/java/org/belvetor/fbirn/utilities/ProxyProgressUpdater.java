package org.belvetor.fbirn.utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Progress updater that works kind of like a {@link ProgressUpdater ProgressUpdater} proxy combined with a 
 * {@link ProgressListener ProgressListener} proxy, but the main difference is that it will take several {@link ProgressUpdater ProgressUpdater}s that it has gotten registered and 
 * provide a consolidated message to the parent {@link ProgressListener ProgressListener}s.
 */
public class ProxyProgressUpdater extends ProgressListener implements ProgressUpdater {
	List<ProgressListener> _listeners = null;
	List<ProgressUpdater> _updaters = new ArrayList<ProgressUpdater>();
	List<String> _updaterIDs = new ArrayList<String>();
	
	String _ID = null;
	int _numUpdaters = 0;
	int _numStarted = 0;
	
	/**
	 * Slot i of both arrays belongs to _updaters.get(i). Only the first _numUpdaters slots count;
	 * the rest is spare capacity.
	 */
	double[] _progressArray = new double[0];
	boolean[] _startedArray = new boolean[0];	
		
	/** Constructor to create an updater with no ID */
	public ProxyProgressUpdater() { this(null); }
	
	/**
	 *  Constructor to create an updater with an ID for this proxy updater.
	 *  @param ID - ID to be used within messages (for individual updaters this is placed within [], e.g. "[ID] message string") 
	 */
	public ProxyProgressUpdater(String ID) {
		_ID = ID;
	}
	

	/**
	 * Add a ProgressUpdater that this object will listen to.  For Updaters where an ID is desirable (generally because several will be added), use {@link #addUpdater(ProgressUpdater, String) addUpdater(ProgressUpdater, String)}.
	 * @param updater
	 */
	public void addUpdater(ProgressUpdater updater) {
		addUpdater(updater, null);
	}
	

	/**
	 * Add a ProgressUpdater that this object will listen to, and designate an ID for this class that can be used in the generated messages (e.g. the ID will appear as "[ID] message string") 
	 * @param updater
	 * @param id
	 */
	public void addUpdater(ProgressUpdater updater, String id) {
		_updaters.add(updater);
		_updaterIDs.add(id);
		_numUpdaters++;
		updater.addProgressListener(this);
		
		// Grows to twice the updater count so later additions rarely copy. For example, the third
		// add takes the length from 2 to 6.
		if (_progressArray.length < _numUpdaters) {
			_progressArray = Arrays.copyOf(_progressArray, _updaters.size() * 2);
			_startedArray = Arrays.copyOf(_startedArray, _updaters.size() * 2);
		}
		
		_progressArray[_numUpdaters - 1] = 0;
		_startedArray[_numUpdaters - 1] = false;
	}
	
	public void removeUpdater(ProgressUpdater updater) {
		int ind = _updaters.indexOf(updater);
		if (ind == -1) {
			return;
		}
		
		// A started updater no longer holds back the aggregate finish.
		if (_startedArray[ind]) _numStarted--;
		// Shift later slots down one so they still line up with the list indices after the removal
		// below.
		if (ind+1 < _numUpdaters) {
			System.arraycopy(_progressArray, ind+1, _progressArray, ind, _numUpdaters-(ind+1));
			System.arraycopy(_startedArray, ind+1, _startedArray, ind, _numUpdaters-(ind+1));
		}
		updater.removeProgressListener(this);
		_updaters.remove(ind);
		_updaterIDs.remove(ind);
		_numUpdaters--;
		// Skipped at zero updaters, where the average would divide by zero.
		if (_numUpdaters > 0) reportAggregateProgress(null);
	}
	
	public void removeAllUpdaters() {
		for (ProgressUpdater updater : _updaters) updater.removeProgressListener(this);
		_updaters.clear();
		_updaterIDs.clear();
		// We don't need to clear the _progressArray & _startedArray because if it's re-used the corresponding values will be assigned to.
		_numUpdaters = 0;
		_numStarted = 0;
	}
		
	public void addProgressListener(ProgressListener listener) {
		if (_listeners == null)
			_listeners = new ArrayList<ProgressListener>();
		_listeners.add(listener);
	}
	public void removeProgressListener(ProgressListener listener) {
		if (_listeners == null) return;
		_listeners.remove(listener);
	}
	
	private String getIDPrefix(int ind) {
		String ID = _updaterIDs.get(ind);
		if (ID == null) {
			// Unnamed updaters get a 1-based position when there are several, e.g. "[2/3] ". A
			// lone one gets no prefix.
			if (_numUpdaters > 1) ID = "[" + (ind+1) + "/" + _numUpdaters + "] ";
			else ID = "";
		} else {
			ID = "[" + ID + "] ";
		}
		
		return ID;
	}
	
	private void reportAggregateProgress(String msg) {
		double sum = 0;
		for (int i = 0; i < _numUpdaters; i++) {	// Only the slots of registered updaters are valid
			sum += _progressArray[i];
		}
		// Every updater weighs the same. For example, progress 0.5, 1 and 0 across three updaters
		// reports 0.5.
		setProgress(sum/_numUpdaters, msg);
	}
	
	
	public void progressStart(ProgressUpdater updater, String msg) {
		int ind = _updaters.indexOf(updater);
		if (ind == -1) {
			return;
		}

		if (msg != null) msg = getIDPrefix(ind) + msg;
		
		if (_numStarted == 0)
			setProgressStart(msg);	// only start the whole thing once.
		else
			reportAggregateProgress(msg);
		
		// A repeated start from the same updater is counted only once.
		if (!_startedArray[ind]) {
			_startedArray[ind] = true;
			_numStarted++;
		}
	}
	
	
	
	public void progressUpdate(ProgressUpdater updater, double progress, String msg) {
		
		int ind = _updaters.indexOf(updater);
		if (ind == -1) {
			return;
		}
		
		// Clamp so one out-of-range value cannot push the average outside 0..1. For example, 1.3
		// counts as 1.
		if (progress < 0) 
			progress = 0;
		else if (progress > 1)
			progress = 1;
		_progressArray[ind] = progress;
		
		if (msg != null)
			msg = getIDPrefix(ind) + msg;
		
		reportAggregateProgress(msg);
	}
	

	
	public void progressFinish(ProgressUpdater updater, String msg) {
		int ind = _updaters.indexOf(updater);
		if (ind == -1) {
			return;
		}

		// Finishing an updater that never started leaves the count unchanged.
		if (_startedArray[ind]) {
			_startedArray[ind] = false;
			_numStarted--;
		} 

		if (msg != null) 
			msg = getIDPrefix(ind) + msg;
		
		if (_numStarted == 0)	// Only end the aggregate message if all started updaters are finished.
			setProgressFinish(msg);
		else
			reportAggregateProgress(msg);
		
		// With an ID, listeners get a second finish event carrying this summary right after the
		// first.
		if (_numStarted == 0 && _ID != null)
			setProgressFinish("[" + _ID + "] Finished.");
	}
	
	protected void setProgressStart(String msg) {
		if (_listeners == null) return;
		for (ProgressListener listener: _listeners) { 
			listener.progressStart(this, msg);
		}	
	}
	
	protected void setProgressFinish(String msg) {
		if (_listeners == null) return;
		for (ProgressListener listener: _listeners) { 
			listener.progressFinish(this, msg);
		}	
	}
	
	protected void setProgress(double progress, String msg) {
		if (_listeners == null) return;

		for (ProgressListener listener: _listeners) { 
			listener.progressUpdate(this, progress, msg);
		}
	}

}
