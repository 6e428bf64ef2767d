/*
 * Runs one download catalog as a background SwingWorker. Every entry becomes a WorkerURLUpdater
 * and every subcatalog a nested worker of this class, each started on a pool thread and tracked in
 * _tasks until it finishes. When the catalog has a panel, each entry first gets a progress row
 * built on the event thread. Children push ProgressUpdate objects into this worker through
 * sendUpdate, so process sums their percentage shares and passes messages upward. For a nested
 * worker, propertyChange turns its own progress changes into increments for its parent. Subtask
 * failures are gathered into one ExceptionCollection, which the top-level worker shows in done.
 */
package org.belvetor.fbirn.utilities.download;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import org.belvetor.fbirn.utilities.CanceledException;
import org.belvetor.fbirn.utilities.CredentialManager;
import org.belvetor.fbirn.utilities.ExceptionCollection;
import org.belvetor.fbirn.utilities.ExceptionDialog;

public class WorkerDownloadFromCatalog extends WorkerDownload implements PropertyChangeListener
{
	private static final Logger _logger = Logger.getLogger(WorkerDownloadFromCatalog.class.getName());

	private static final Font NORMALFONT = new Font("Dialog", Font.PLAIN, 12);

	private DownloaderCatalog _catalog = null;
	private File _dest = null;
	private JPanel _topprogpanel = null;
	private TitledBorder _border = null;
	private CredentialManager _credman = null;
	private boolean _updateOnly = false;
	/**
	 * Worker that receives this catalog's messages and progress; it is null for the top-level
	 * catalog, which logs or shows results itself.
	 */
	private WorkerProgressReporter _parentworker = null;
	/**
	 * Percentage points of the parent's progress that this whole catalog is worth, for example 25
	 * when the parent splits among four children.
	 */
	private double _parentProgressAmount = -1;
	/**
	 * This worker's progress at the last progress event, or -1 before the first one, so the first
	 * event forwards its full value.
	 */
	private double _lastprogress = -1;
	/**
	 * Sum of the incremental progress received from children, in percent of this catalog, clamped
	 * to 100 in process.
	 */
	private double _curprogress = 0;
	/**
	 * With no parent and no parent panel, messages whose priority exceeds this are logged at INFO
	 * and the rest go to FINE.
	 */
	private int _logPriority = 0;

	public WorkerDownloadFromCatalog(DownloaderCatalog catalog, File dest, TitledBorder border, CredentialManager credman,
		boolean updateOnly, boolean dryRun, WorkerProgressReporter parentworker, double parentProgressAmount)
	{
		super(dryRun);

		_catalog = catalog;
		_dest = dest;
		_border = border;
		_credman = credman;
		_updateOnly = updateOnly;
		_curprogress = 0;
		_parentworker = parentworker;
		_parentProgressAmount = parentProgressAmount;
		// Both lists exist before the worker runs; the methods below lock the list itself while
		// walking or changing it.
		_tasks = new ArrayList<WorkerProgressReporter>();
		_idletasks = new ArrayList<WorkerProgressReporter>();
	}

	public void setLoggingPriority(int priority)
	{
		_logPriority = priority;
	}

	/**
	 * Builds one entry's row on the event thread. Column 0 of the parent grid holds the title,
	 * progress bar and two message labels; column 1 holds the cancel and refresh buttons. The
	 * component fields are read by doDownload after invokeAndWait returns.
	 */
	private class AddEntryProgressBar implements Runnable
	{
		JPanel _parentpanel = null;
		String _title = null;
		JProgressBar _progbar = null;
		JLabel _messageLabel = null;
		JLabel _submessageLabel = null;
		JButton _cancelButton = null;
		JButton _refreshButton = null;
		int _rownum;

		AddEntryProgressBar(JPanel parentpanel, String title, int rownum)
		{
			_parentpanel = parentpanel;
			_title = title;
			_rownum = rownum;
		}

		public void run()
		{
			GridBagConstraints constraints = new GridBagConstraints();

			JPanel panel = new JPanel(new GridBagLayout());

			constraints.gridx = 0;
			constraints.gridy = _rownum;
			constraints.weightx = 1.0;
			constraints.fill = GridBagConstraints.HORIZONTAL;

			// Rows after the first get 8 pixels of top spacing; the button panel uses the same
			// border so both columns line up.
			panel.setBorder(new EmptyBorder((_rownum == 0 ? 0 : 8), 0, 0, 0));

			_parentpanel.add(panel, constraints);

			constraints = new GridBagConstraints();

			JLabel label = new JLabel((_title == null ? "" : _title));
			constraints.gridx = 0;
			constraints.gridy = 0;
			constraints.anchor = GridBagConstraints.WEST;

			panel.add(label, constraints);

			_progbar = new JProgressBar();
			_progbar.setBorder(new EmptyBorder(0, 10, 0, 0));

			constraints.gridx = 1;
			constraints.gridy = 0;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.weightx = 1.0;
			panel.add(_progbar, constraints);

			// The text is one space rather than empty, so the label already takes a line of height
			// before any message arrives.
			_messageLabel = new JLabel(" ");
			constraints.gridx = 0;
			constraints.gridy = 1;
			constraints.gridwidth = 2;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.weightx = 1.0;
			_messageLabel.setFont(new Font("Dialog", Font.PLAIN, 9));
			panel.add(_messageLabel, constraints);

			_submessageLabel = new JLabel(" ");
			// The submessage sits in column 1 under the progress bar, while the message spans both
			// columns from column 0.
			constraints.gridx = 1;
			constraints.gridy = 2;
			constraints.gridwidth = 1;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.weightx = 1.0;
			_submessageLabel.setFont(new Font("Dialog", Font.PLAIN, 9));
			panel.add(_submessageLabel, constraints);

			_progbar.setStringPainted(true);
			_progbar.setIndeterminate(true); // show animated progress bar until
												// we get a valid progress


			constraints = new GridBagConstraints();
			JPanel buttonpanel = new JPanel(new GridBagLayout());
			constraints.gridx = 1;
			constraints.gridy = _rownum;

			buttonpanel.setBorder(new EmptyBorder((_rownum == 0 ? 0 : 8), 0, 0, 0));

			_parentpanel.add(buttonpanel, constraints);


			constraints = new GridBagConstraints();
			_cancelButton = new JButton();
			// Icons are loaded as classpath resources.
			_cancelButton.setIcon(new ImageIcon(getClass().getResource("/org/belvetor/fbirndownloader/resources/cancel.png")));
			_cancelButton.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
			constraints.gridx = 0;
			constraints.gridy = 0;
			buttonpanel.add(_cancelButton, constraints);

			_refreshButton = new JButton();
			_refreshButton.setIcon(new ImageIcon(getClass().getResource("/org/belvetor/fbirndownloader/resources/refresh.png")));
			_refreshButton.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
			constraints.gridx = 0;
			constraints.gridy = 1;
			buttonpanel.add(_refreshButton, constraints);
		}
	}

	/**
	 * Adds each update's incremental progress to _curprogress and handles its text. With a parent,
	 * the text goes up with zero progress, so only propertyChange moves the parent's bar; without
	 * one, the text is logged. Progress is then set rounded half up, so 33.5 becomes 34 and 33.4
	 * becomes 33.
	 */
	protected void process(List<ProgressUpdate> chunks)
	{
		for (int i = 0; i < chunks.size(); i++)
		{
			ProgressUpdate update = chunks.get(i);

			double incprog = update.getIncrementalProgress();
			_logger.log(Level.FINE,
				"WorkerDownloadFromCatalog: catalog ''{0}'' processing incremental progress {1} (current progress {2}) message=''{3}",
				new Object[] { _catalog.getName(), incprog, _curprogress, update.getMessage() });

			_curprogress += incprog;

			if (update.getMessage() != null || update.getSubMessage() != null)
			{
				// Catalog "A" with message "copying" and submessage "f1" gives "A | copying [f1]".
				String msg = (_catalog == null ? "" : _catalog.getName()) + " | " + update.getMessage()
					+ (update.getSubMessage() == null ? "" : " [" + update.getSubMessage() + "]");

				if (_parentworker != null) // send the message up the chain
				{
					_parentworker.sendUpdate(new ProgressUpdate(msg, null, 0, update.getPriority()));
				}
				else // if we have no parent
				{
					if (_catalog.getParentPanel() == null && update.getPriority() > _logPriority)
					{
						_logger.info(msg);
					}
					else
					{
						_logger.log(Level.FINE, msg);
					}
				}
			}
		}

		// The clamp keeps the value within the 0 to 100 range that SwingWorker's setProgress
		// requires.
		if (_curprogress > 100)
			_curprogress = 100;

		setProgress((int) Math.floor(_curprogress + 0.5));
	}

	/**
	 * Invoked when task's state or progress property changes.
	 */
	public void propertyChange(PropertyChangeEvent evt)
	{
		String propName = evt.getPropertyName();

		// On completion, get() shows whether the run failed; a failure or cancel is appended to
		// the catalog's border title.
		if ("state".equals(propName) && (StateValue.DONE == evt.getNewValue()))
		{
			Throwable result = null;

			try
			{
				get();
			}
			catch (InterruptedException ignore)
			{
				result = new CanceledException("Operation canceled.");
			}
			catch (ExecutionException e)
			{
				result = e.getCause();
			}
			catch (CancellationException e)
			{
				result = new CanceledException("Operation canceled.");
			}

			if (_border != null && result != null)
			{
				String title = _border.getTitle();

				// Any earlier " (ERR: ...)" suffix is cut off first, so "Cat (ERR: old)" becomes
				// "Cat (ERR: new)" instead of stacking.
				int errind = title.indexOf(" (ERR: ");

				if (errind != -1)
					title = title.substring(0, errind);

				title = title + " (ERR: " + result.getMessage() + ")";

				_border.setTitle(title);
			}
		}
		else if (propName.equals("progress"))
		{
			int val = ((Integer) evt.getNewValue()).intValue();

			_logger.log(Level.FINE, "WorkerDownloadFromCatalog: catalog ''{0}'' got progress {1} (last progress {2})", new Object[] { _catalog.getName(), val, _lastprogress });

			// progress updated to the same value as last time is ignored
			if (_lastprogress == -1 || val - _lastprogress != 0)
			{
				// Converts the change in this worker's 0 to 100 progress into the parent's units.
				// With a share of 25, a first value of 40 sends 10, and a later 60 sends (60 - 40)
				// * 0.25 = 5.
				double parentincval = (_lastprogress == -1 ? val : val - _lastprogress) * (_parentProgressAmount / 100.0);

				if (_lastprogress == -1)
				{
					_logger.log(Level.FINE,
						"WorkerDownloadFromCatalog:   reporting incremental progress of {0} * ( {1} / 100.0) = {2} to parent",
						new Object[] { val, _parentProgressAmount, parentincval });
				}
				else
				{
					_logger.log(
						Level.FINE,
						"WorkerDownloadFromCatalog:   reporting incremental progress of ({0} - {1}) * ( {2} / 100.0) = {3} to parent",
						new Object[] { val, _lastprogress, _parentProgressAmount, parentincval });
				}

				// The increment arrives in the parent's process, which adds it to the parent's own
				// _curprogress.
				_parentworker.sendUpdate(new ProgressUpdate(null, parentincval));
			}

			_lastprogress = val;
		}
	}

	/**
	 * Workers started by doDownload that have not yet been reaped. The wait loops remove each one
	 * once it is done; cancelTasks and cleanup act on whatever remains.
	 */
	final ArrayList<WorkerProgressReporter> _tasks;
	final ArrayList<WorkerProgressReporter> _idletasks;

	/**
	 * Cancels every listed subtask with interruption. They stay in _tasks so the finally block in
	 * doDownload can wait for them and call their cleanup.
	 */
	void cancelTasks()
	{
		synchronized (_tasks)
		{
			_logger.log(Level.FINE, "Canceling {0} subtasks for catalog ''{1}''.", new Object[] { _tasks.size(), _catalog.getName() });

			for (int i = 0; i < _tasks.size(); i++)
			{
				_tasks.get(i).cancel(true);
			}
		}
	}

	/**
	 * Status label for the catalog's hidden panel, in NORMALFONT.
	 */
	private class HiddenPanelLabel extends JLabel
	{
		public HiddenPanelLabel(String text)
		{
			super(text);

			super.setFont(NORMALFONT);
		}
	}

	/**
	 * Runs every entry and subcatalog. Type PARALLEL runs them in parallel; any other type waits
	 * for each one in turn. Subtask errors are collected and thrown as one ExceptionCollection
	 * after all tasks finish. A CanceledException from a subtask aborts at once.
	 */
	void doDownload(DownloaderCatalog catalog) throws InvocationTargetException, CanceledException, ExceptionCollection
	{
		int i;
		final int numentries = catalog.getNumEntries();
		final int numcatalogs = catalog.getNumCatalogs();
		final int downloadtype = catalog.getDownloadType();
		final TimeZone remoteTimeZone = catalog.getTimeZone();
		final int timeStampCheckDepth = catalog.getTimeStampCheckDepth();
		final JPanel hiddenPanel = (catalog.getSubPanels() == null ? null : catalog.getSubPanels().getHiddenPanel());
		final JPanel basePanel = (catalog.getSubPanels() == null ? catalog.getParentPanel() : catalog.getSubPanels().getSubPanel());
		// Share of each chunk held back from the child and published by this worker when the child
		// finishes. At 0, the child gets the whole chunk and those publishes add nothing; with 0.2
		// and a chunk of 25, a child would get 20 and 5 would be published on completion.
		final double subfrac = 0;

		// An empty catalog jumps straight to 100 so its parent still receives its whole share.
		if (numentries + numcatalogs <= 0)
		{
			// nothing to download
			setProgress(100);
			return;
		}

		ExceptionCollection result = new ExceptionCollection();

		WorkerProgressReporter subworker;

		try
		{
			// Progress rows and subpanels are made only when there is a panel to show them in.
			if (basePanel != null)
			{
				for (i = 0; i < numentries; i++)
				{
					DownloaderCatalogEntry entry = catalog.getEntry(i);


					AddEntryProgressBar invokee = new AddEntryProgressBar(basePanel, entry.getName(), i);
					// Waits for the row to exist on the event thread before handing its components
					// to the entry; an interrupt here ends in the InterruptedException handler
					// below.
					SwingUtilities.invokeAndWait(invokee);
					// In serial mode, each row's bar starts disabled.
					if (downloadtype != DownloaderCatalog.PARALLEL)
						invokee._progbar.setEnabled(false);
					entry.setProgressBar(invokee._progbar);
					entry.setMessageLabel(invokee._messageLabel);
					entry.setSubMessageLabel(invokee._submessageLabel);
					entry.setCancelButton(invokee._cancelButton);
					entry.setRefreshButton(invokee._refreshButton);
				}

				for (i = 0; i < numcatalogs; i++)
				{
					DownloaderCatalog subcat = catalog.getCatalog(i);
					// Each subcatalog gets its own panels under basePanel, which its nested worker
					// reads through getSubPanels.
					subcat.setSubPanels(new DownloaderCatalogPanels(basePanel, subcat.getName()));
				}

				// call pack() on the top-level frame...

				JFrame frame = (JFrame) basePanel.getTopLevelAncestor();

				// The top-level ancestor is cast to JFrame, and pack resizes it to fit the new
				// rows.
				frame.pack();
			}

			if (hiddenPanel != null)
			{
				hiddenPanel.removeAll();
				hiddenPanel.add(new HiddenPanelLabel("In progress..."));
			}

			// Each entry and subcatalog is worth an equal share, so 3 entries and 1 subcatalog
			// give 25 percent each.
			final double progressChunk = (100.0 / (numentries + numcatalogs));

			for (i = 0; i < numentries; i++)
			{
				DownloaderCatalogEntry entry = catalog.getEntry(i);

				// Entry settings take priority. The catalog's time zone and time stamp check depth
				// fill in only when the entry has none; for the depth, -1 means unset.
				TimeZone tz = entry.getTimeZone();
				if (remoteTimeZone != null && tz == null)
					tz = remoteTimeZone;

				int tscd = entry.getTimeStampCheckDepth();
				if (tscd == -1 && timeStampCheckDepth != -1)
					tscd = timeStampCheckDepth;

				// The child reports to this worker, so its updates arrive in process.
				WorkerURLUpdater worker = new WorkerURLUpdater(entry, _dest, _credman, _updateOnly, _dryrun, tz, tscd, this, (1.0 - subfrac) * progressChunk);
				synchronized (_tasks)
				{
					_tasks.add(worker);
				}

				// Each task runs on a thread from its own new cached pool. It is added to _tasks
				// first so that a cancel can reach it.
				Executors.newCachedThreadPool().execute(worker);

				// Serial mode waits for this entry before starting the next one; parallel mode
				// leaves all waiting to the loop below.
				if (catalog.getDownloadType() != DownloaderCatalog.PARALLEL)
				{
					_logger.log(Level.FINE, "Doing serial download of entry {0}", entry.getURI().toString());

					try
					{
						worker.get();

						publish(new ProgressUpdate(null, subfrac * progressChunk));
					}
					catch (ExecutionException e)
					{
						Throwable ret = e.getCause();

						// Only an exact CanceledException aborts the catalog. Any other failure
						// leaves the finished worker in _tasks, where the wait loop collects its
						// error.
						if (ret != null && ret.getClass() == CanceledException.class)
						{
							if (hiddenPanel != null)
							{
								hiddenPanel.removeAll();
								hiddenPanel.add(new HiddenPanelLabel("Canceled."));
							}

							throw (CanceledException) ret;
						}
					}
					catch (CancellationException e)
					{
						// Canceled from its own row: the wait below counts it, as in a parallel
						// download, and the next entry starts.
					}

				}
				else
				{
					_logger.log(Level.FINE, "Doing parallel download of entry {0}", entry.getURI().toString());
				}
			}

			for (i = 0; i < numcatalogs; i++)
			{
				// make a new WorkerDownloadFromCatalog to download subcatalog
				DownloaderCatalog subcat = catalog.getCatalog(i);

				// An unset time zone or depth is filled in on the subcatalog object itself, so its
				// own entries inherit it in turn.
				if (remoteTimeZone != null && subcat.getTimeZone() == null)
					subcat.setTimeZone(remoteTimeZone);
				if (timeStampCheckDepth != -1 && subcat.getTimeStampCheckDepth() == -1)
					subcat.setTimeStampCheckDepth(timeStampCheckDepth);

				WorkerDownloadFromCatalog worker = new WorkerDownloadFromCatalog(subcat, _dest, subcat.getBorder(), _credman, _updateOnly,
					_dryrun, this, (1.0 - subfrac) * progressChunk);
				// The nested worker listens to itself, so its propertyChange forwards its progress
				// to this catalog and marks its own border on failure.
				worker.addPropertyChangeListener(worker);
				synchronized (_tasks)
				{
					_tasks.add(worker);
				}

				Executors.newCachedThreadPool().execute(worker);

				if (catalog.getDownloadType() != DownloaderCatalog.PARALLEL)
				{
					_logger.log(Level.FINE, "Doing serial download of catalog {0}", subcat.getName());

					// TODO: WE MAY NEED TO HAVE A CALL TO isCancelled() HERE, or at least a MAX WAIT TIME...

					try
					{
						worker.get();

						publish(new ProgressUpdate(null, subfrac * progressChunk));
					}
					catch (ExecutionException e)
					{
						Throwable ret = e.getCause();

						if (ret != null && ret.getClass() == CanceledException.class)
						{
							if (hiddenPanel != null)
							{
								hiddenPanel.removeAll();
								hiddenPanel.add(new HiddenPanelLabel("Canceled."));
							}

							throw (CanceledException) ret;
						}
					}
				}
				else
				{
					_logger.log(Level.FINE, "Doing parallel download of catalog {0}", subcat.getName());
				}
			}


			int numerrs = 0;

			_logger.log(Level.FINE, "Catalog ''{0}'' waiting for {1} subtasks to complete.", new Object[] { _catalog.getName(), _tasks.size() });

			// Polls every 250 ms until every task in _tasks is done, reaping finished ones and
			// collecting their errors. A cancel of this worker is turned into an
			// InterruptedException for the handler below.
			while (true)
			{
				if (isCancelled())
				{
					if (hiddenPanel != null)
					{
						hiddenPanel.removeAll();
						hiddenPanel.add(new HiddenPanelLabel("Canceled."));
					}

					throw new InterruptedException("Catalog '" + _catalog.getName() + "' was canceled.  Throwing interrupt...");
				}

				boolean allDone = true;

				synchronized (_tasks)
				{
					for (i = 0; i < _tasks.size(); i++)
					{
						subworker = _tasks.get(i);

						if (subworker.isDone())
						{
							_logger.log(Level.FINE, "Catalog ''{0}'' removing completed task {1} ({2} tasks remaining)", new Object[] { _catalog.getName(), i, _tasks.size() - 1 });

							// Removing shifts later tasks down, so i is stepped back to visit the
							// next one.
							_tasks.remove(i);

							i--;

							Throwable subresult = null;

							try
							{
								// Call get() to get a return value.  We don't need this for WorkerURLUpdaters,
								// but for WorkerFileDownloaders and others a return value can be the parent of a
								// cause, which gives us the actual exception that occured.  If we don't call it
								// we won't see the individual subtask exceptions and will only have a final
								// result from the doInBackground() method for the entire catalog.

								subworker.get();

								// the entire subdirectory was processed, so make sure the
								// subfraction is added

								if (catalog.getDownloadType() == DownloaderCatalog.PARALLEL)
									publish(new ProgressUpdate(null, subfrac * progressChunk));
							}
							catch (CancellationException e)
							{
								subresult = e;
							}
							catch (ExecutionException e)
							{
								subresult = e.getCause();

								if (subresult != null && subresult.getClass() == CanceledException.class)
								{
									if (hiddenPanel != null)
									{
										hiddenPanel.removeAll();
										hiddenPanel.add(new HiddenPanelLabel("Canceled."));
									}

									throw (CanceledException) subresult;
								}
							}

							// i + 1 is the index the removed task had, since i was just
							// decremented.
							_logger.log(Level.FINE, "Task {0} return value is {1}", new Object[] { i + 1, subresult });

							if (subresult != null)
							{
								// A nested catalog fails with a DownloadException wrapped around
								// an ExceptionCollection, and that list is flattened into result.
								// A subcatalog with three errors therefore adds three entries but
								// counts as one in numerrs.
								if (subresult.getClass() == DownloadException.class && subresult.getCause() != null
									&& subresult.getCause().getClass() == ExceptionCollection.class)
								{
									ArrayList<Throwable> errlist = ((ExceptionCollection) subresult.getCause()).getList();
									for (int errind = 0; errind < errlist.size(); errind++)
										result.add(errlist.get(errind));
								}
								else
									result.add(subresult);

								numerrs++;

								if (hiddenPanel != null)
								{
									hiddenPanel.removeAll();
									hiddenPanel.add(new HiddenPanelLabel("In progress... (" + numerrs + " errors)"));
								}
							}
						}
						else
						{
							allDone = false;
						}
					}

					if (allDone)
						break;
				}

				try
				{
					// An interrupted sleep is ignored; cancellation is noticed through isCancelled
					// on the next pass.
					Thread.sleep(250);
				}
				catch (InterruptedException e)
				{
				}
			}

			// On success, the hidden panel shows the error count, for example "Completed with 2
			// errors.", and hide is called on the catalog's subpanels.
			if (hiddenPanel != null)
			{
				hiddenPanel.removeAll();
				hiddenPanel.add(new HiddenPanelLabel("Completed " + (numerrs == 0 ? "without" : "with " + numerrs) + " errors."));
				catalog.getSubPanels().hide();
			}

		}
		catch (InterruptedException e)
		{
			// Reached from invokeAndWait, a serial wait or the cancel check above. Subtasks are
			// canceled and the interrupt is reported as a CanceledException.
			_logger.log(Level.FINE, "Catalog ''{0}'' got interrupted.", _catalog.getName());

			cancelTasks();

			throw new CanceledException("Operation canceled.", e);
		}
		catch (CanceledException e)
		{
			// Every catalog cancels its own subtasks, so the finally below does not wait for
			// them to finish; a nested catalog also lets the exception rise to its parent.
			if (_parentworker == null)
			{
				_logger.log(Level.FINE, "Catalog ''{0}'' got a CanceledException.", _catalog.getName());
			}
			else
			{
				_logger.log(Level.FINE, "Catalog ''{0}'' got a CanceledException.  Passing it up to parent.", _catalog.getName());
			}

			cancelTasks();

			throw e;
		}
		finally
		{
			// Runs on every exit path. This call returns only after each started subtask reports
			// done, and each gets its cleanup as it is removed.
			while (true)
			{
				boolean allDone = true;

				synchronized (_tasks)
				{
					for (i = 0; i < _tasks.size(); i++)
					{
						subworker = _tasks.get(i);

						if (subworker.isDone())
						{
							_logger.log(Level.FINE, "(Dying) Catalog ''{0}'' removing completed task {1} out of {2}", new Object[] {
								_catalog.getName(), i, _tasks.size() });

							subworker.cleanup(false);
							_tasks.remove(i);
							i--;
						}
						else
						{
							allDone = false;
						}
					}

					if (allDone)
						break;
				}

				try
				{
					Thread.sleep(250);
				}
				catch (InterruptedException e)
				{
				}
			}

			_logger.log(Level.FINE, "All tasks for catalog ''{0}'' completed.", _catalog.getName());

			// _tasks is empty by now, so this call reaches only the idle tasks.
			cleanup(false);
		}

		// Errors are thrown only after the finally block, so every subtask has reported done by
		// then.
		if (!result.getList().isEmpty())
		{
			_logger.log(Level.FINE, "doDownload() returning {0}", result);
			throw result;
		}

		_logger.log(Level.FINE, "doDownload() returning null");
	}

	/**
	 * Wraps everything except CanceledException in a DownloadException. An ExceptionCollection
	 * stays as the cause, which is the shape the parent's wait loop and done look for.
	 */
	protected Void doInBackground() throws CanceledException, DownloadException
	{
		setProgress(0);

		try
		{
			doDownload(_catalog);

			return null;
		}
		catch (CanceledException e)
		{
			throw e;
		}
		catch (ExceptionCollection e)
		{
			throw new DownloadException("Error in download", e);
		}
		catch (Exception e)
		{
			throw new DownloadException("Error in download", e);
		}
	}

	/**
	 * Passes cleanup on to each task still in either list.
	 */
	protected void cleanup(boolean error)
	{
		synchronized (_tasks)
		{
			if (_tasks != null)
				for (int i = 0; i < _tasks.size(); i++)
				{
					_tasks.get(i).cleanup(error);
				}
		}
		
		synchronized (_idletasks)
		{
			if (_idletasks != null)
				for (int i = 0; i < _idletasks.size(); i++)
				{
					_idletasks.get(i).cleanup(error);
				}
		}
	}

	public void done()
	{
		// if done() is being called, the catalog was canceled or else completed -- either
		// way, we report any error, OR if it has a parent we just ignore it

		if (_parentworker != null)
			return;

		// get() rethrows the outcome: a DownloadException arrives wrapped in an
		// ExecutionException, and a cancel arrives as a CancellationException.
		try
		{
			get();
		}
		catch (Exception e)
		{
			_logger.log(Level.FINE, "Download resulted in Exception ''{0}'': {1}", new Object[] { e.getClass().getCanonicalName(), e.getMessage() });

			// Results are shown only when the catalog has a parent panel for the dialogs; without
			// one, failures reach only the FINE log above.
			if (_catalog.getParentPanel() != null)
			{
				if (e.getClass() == ExecutionException.class && e.getCause() != null && e.getCause().getClass() == DownloadException.class
					&& e.getCause().getCause() != null && e.getCause().getCause().getClass() == ExceptionCollection.class)
				{
					// Something failed in one or more subtasks, and we've got an exception
					// collection.  Display the list.

					ExceptionCollection ec = (ExceptionCollection) e.getCause().getCause();

					ArrayList<Throwable> errlist = ec.getList();

					// create a scrolling, tabbed pane with each exception

					JTabbedPane tp = new JTabbedPane();

					// One tab per collected error, numbered from 0; each error is also logged at
					// SEVERE with its stack trace.
					for (int i = 0; i < errlist.size(); i++)
					{
						_logger.log(Level.SEVERE, ExceptionDialog.getStackTraceAsString(errlist.get(i)));

						JScrollPane pane = ExceptionDialog.getScrollPane(errlist.get(i));

						tp.addTab("Error " + i, pane);
					}

					// use a plain JOptionPane to show the tabbed JScrollPanes

					javax.swing.JOptionPane.showMessageDialog(_catalog.getParentPanel(), tp);
				}
				else if (e.getClass() == CancellationException.class
					|| (e.getClass() == ExecutionException.class && e.getCause() != null && e.getCause().getClass() == CanceledException.class))
				{
					// no need to show cancelled
				}
				else
				{
					ExceptionDialog.show(_catalog.getParentPanel(), new DownloadException("Error getting result of download", e));
				}
			}
		}

		// Runs for the top-level worker whether or not the download failed.
		cleanup(false);
	}

}
