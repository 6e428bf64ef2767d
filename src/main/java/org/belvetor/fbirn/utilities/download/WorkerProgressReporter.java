/*
 * SwingWorker base for download tasks. sendUpdate exposes publish so another worker can feed
 * updates into this one's process, and cleanup does nothing unless overridden.
 */
package org.belvetor.fbirn.utilities.download;

import javax.swing.SwingWorker;

import org.belvetor.fbirn.utilities.CanceledException;

public abstract class WorkerProgressReporter extends SwingWorker<Void, ProgressUpdate>
{
	public void sendUpdate(ProgressUpdate update)
	{
		publish(update);
	}

	protected abstract Void doInBackground() throws CanceledException, DownloadException;

	protected void cleanup(boolean error)
	{
	}
}
