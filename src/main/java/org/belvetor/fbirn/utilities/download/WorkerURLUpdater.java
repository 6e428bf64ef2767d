/*
 * Downloads one catalog entry's URI through the inherited download logic while driving that
 * entry's cancel and refresh buttons, progress bar and labels, and passing scaled progress and
 * messages to a parent catalog worker. The constructor disables both buttons. doInBackground wires
 * and enables cancel, registers the progress listeners, then delegates the download.
 * propertyChange turns this download's 0–100 progress into increments of the parent's allotted
 * share. done either cleans up the GUI or parks a fresh copy of this worker in the parent's idle
 * list, which a refresh click moves to the active list and starts.
 */
package org.belvetor.fbirn.utilities.download;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

import org.belvetor.fbirn.utilities.CanceledException;
import org.belvetor.fbirn.utilities.CredentialManager;

class WorkerURLUpdater extends WorkerDownloadFromURL implements PropertyChangeListener {
    private static final Logger _logger = Logger.getLogger(WorkerURLUpdater.class.getName());
    /**
     * These copies of the constructor arguments exist so prepareForRestart can build an identical
     * replacement worker.
     */
    private DownloaderCatalogEntry _entry = null;
    private File _dest = null;
    private CredentialManager _credman = null;
    private boolean _updateOnly = false;
    private boolean _dryRun = false;
    private TimeZone _remoteTimeZone = null;
    private int _timeStampCheckDepth = -1;
    private WorkerDownloadFromCatalog _parentWorker = null;
    /**
     * Share of the parent's 0–100 progress this download accounts for; 25 means reaching 100 here
     * adds 25 to the parent.
     */
    private double _parentProgressAmount = -1;
    /**
     * Last progress value seen, with -1 meaning none yet, so that only deltas are sent to the
     * parent.
     */
    private double _lastProgress = -1;
    /**
     * Set only by actionCancel, so done can tell a cancel from this entry's button apart from any
     * other cancellation.
     */
    private boolean _selfCancel = false;


    public WorkerURLUpdater(DownloaderCatalogEntry entry, File dest, CredentialManager credman, boolean updateOnly, boolean dryRun, TimeZone remoteTimeZone, int timeStampCheckDepth, WorkerDownloadFromCatalog parentWorker, double parentProgressAmount) {
        super(entry.getURI(), dest, credman, updateOnly, dryRun, remoteTimeZone, timeStampCheckDepth);

        _logger.log(Level.FINE, "WorkerURLUpdater: URI {0} allotted {1}/100.0 of parent progress", new Object[]{entry.getURI().toString(), parentProgressAmount});

        _entry = entry;
        _dest = dest;
        _credman = credman;
        _updateOnly = updateOnly;
        _dryRun = dryRun;
        _remoteTimeZone = remoteTimeZone;
        _timeStampCheckDepth = timeStampCheckDepth;

        _parentWorker = parentWorker;
        _parentProgressAmount = parentProgressAmount;
        _lastProgress = -1;

        // Both buttons stay disabled until doInBackground enables cancel.
        if(_entry.getCancelButton()!=null) {
            _entry.getCancelButton().setEnabled(false);
        }

        if(_entry.getRefreshButton()!=null) {
            _entry.getRefreshButton().setEnabled(false);
        }
    }

    /* Helper function to re-add task */
    private void prepareForRestart() {
        // Without a refresh button no replacement is created and the failed or canceled entry
        // stays as it is.
        if(_entry.getRefreshButton()!=null) {
            final WorkerURLUpdater worker = new WorkerURLUpdater(_entry, _dest, _credman, _updateOnly, _dryRun, _remoteTimeZone, _timeStampCheckDepth, _parentWorker, _parentProgressAmount);
            /* Place this worker on the task list's idle list */
            synchronized (_parentWorker._idletasks) {
                _parentWorker._idletasks.add(worker);
            }

            // The replacement starts from this worker's last value, so its first report is a
            // delta; if this worker reached 40, a restart reaching 60 adds (60-40)*share/100
            // rather than 60*share/100.
            worker._lastProgress = _lastProgress;

            /* Add a handler to the refresh button */
           _entry.getRefreshButton().addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    /* Disable refresh button */
                    _entry.getRefreshButton().setEnabled(false);

                    /* Remove all handlers from the refresh button, this one included */
                    ActionListener[] listeners = _entry.getRefreshButton().getActionListeners();
                    // Removing every handler, this one included, means a second click cannot move
                    // and start the same worker twice.
                    for(int i=0;i<listeners.length;i++) {
                        _entry.getRefreshButton().removeActionListener(listeners[i]);
                    }

                    /* Lock the task lists and move the worker between them */
                    synchronized(_parentWorker._idletasks) {
                        // The idle list is locked before the task list, so the worker is never
                        // seen in both lists or in neither by code synchronizing on them.
                        synchronized(_parentWorker._tasks) {
                            _parentWorker._idletasks.remove(worker);
                            _parentWorker._tasks.add(worker);
                        }
                    }

                    /* Start the new worker */
                    Executors.newCachedThreadPool().execute(worker);
                }
            });

            /* Enable the restart button */
            _entry.getRefreshButton().setEnabled(true);
        }
    }

    /* Process cancel event */
    void actionCancel(ActionEvent evt) {
        /* Disable cancel button */
        _entry.getCancelButton().setEnabled(false);

        /* Remove all handlers from the cancel button */
        ActionListener[] listeners = _entry.getCancelButton().getActionListeners();
        // The handler added in doInBackground is removed here so it is not left on the shared
        // button when a replacement worker adds its own.
        for(int i=0;i<listeners.length;i++) {
            _entry.getCancelButton().removeActionListener(listeners[i]);
        }

        /* Setup cancel flags */
        _selfCancel = true;
        // cancel(true) interrupts the background thread; done then gets a CancellationException
        // with _selfCancel set and offers a restart.
        cancel(true);
    }

    /* Clean up after run */
    @Override
    protected void cleanup(boolean error) {
        /* Call super */
        super.cleanup(error);

        /* Leave the GUI alone after a self cancel */
        if(_selfCancel) {
            // After a user cancel the controls are left to prepareForRestart, which enables the
            // refresh button.
            return;
        }

        /* Check progress bar */
        if(_entry.getProgressBar()!=null) {
            _entry.getProgressBar().setIndeterminate(false);
        }

        /* Check cancel button */
        if(_entry.getCancelButton()!=null) {
            _entry.getCancelButton().setEnabled(false);
        }

        /* Check refresh button */
        if(_entry.getRefreshButton()!=null) {
            _entry.getRefreshButton().setEnabled(false);
        }
    }

    /* Process progress reports */
    @Override
    protected void process(List<ProgressUpdate> chunks) {
        /* If we are cancelled, return */
        if(isCancelled()) { return; }

        /* Perform default processing */
        super.process(chunks);

        /* Loop through all progress chunks */
        for(int i=0;i<chunks.size();i++) {
            ProgressUpdate update = chunks.get(i);
            
            /* Update labels */
            if(_entry.getMessageLabel()!=null && (update.getMessage()!=null || update.getSubMessage()==null)) {
                // The main label changes when the update has a message, or when it has neither
                // message nor sub-message (cleared to a space); an update with only a sub-message
                // leaves it unchanged.
                String msg = update.getMessage();
                _entry.getMessageLabel().setText(msg==null?" ":msg);
            }
            if(_entry.getSubMessageLabel()!=null) {
                String msg = update.getSubMessage();
                _entry.getSubMessageLabel().setText(msg==null?" ":msg);
            }

            /* Throw the update to the parent worker */
            if(update.getMessage()!=null) {
                // Only main messages go to the parent, prefixed with the entry name; the amount is
                // 0, so the parent's progress does not advance.
                _parentWorker.sendUpdate(new ProgressUpdate((_entry.getName()==null?"":_entry.getName()) + " | " + update.getMessage(), 0));
            }
        }
    }

    /* long running task */
    @Override
    public Void doInBackground() throws CanceledException, DownloadException {
        /* Link the cancel button */
        if(_entry.getCancelButton()!=null) {
            // The cancel handler is linked only when the download actually starts, not while the
            // worker waits in the idle list.
            _entry.getCancelButton().addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    actionCancel(evt);
                }
            });
        }

        /* Activate cancel button */
        if(_entry.getCancelButton()!=null) {
            _entry.getCancelButton().setEnabled(true);
        }
        /* Deactivate restart button */
        if(_entry.getRefreshButton()!=null) {
            _entry.getRefreshButton().setEnabled(false);
        }

        /* Initialize progress bar */
        if(_entry.getProgressBar()!=null) {
            // The bar stays indeterminate until progress events arrive through the
            // ProgressBarListener.
            this.addPropertyChangeListener(new ProgressBarListener(_entry.getProgressBar()));
            _entry.getProgressBar().setIndeterminate(true);
        }

        /* Initialize status line */
        this.addPropertyChangeListener(this);
        // The initial status reaches the labels through process, like every later update.
        this.publish(new ProgressUpdate("Waiting...", 0));

        /* Run the download */
        return super.doInBackground();
    }

    /* Called to clean up the GUI */
    @Override
    public void done() {
        // get rethrows the background outcome so that each kind of ending can be handled
        // differently.
        try {
            /* Get Results */
            this.get();
            /* Cleanup the GUI from success*/
            cleanup(false);
        } catch (InterruptedException e) {
        } catch (ExecutionException e) {
            // Only an exact CanceledException counts as a finished ending with no restart;
            // subclasses and any other failure take the restart path.
            if(e.getCause()!=null && e.getCause().getClass()==CanceledException.class) {
                cleanup(false);
            } else {
                prepareForRestart();
            }
        } catch (CancellationException e) {
            // A cancellation not started by this entry's button is cleaned up as an error and gets
            // no restart.
            if(isCancelled()) {
                if(_selfCancel) {
                    prepareForRestart();
                } else {
                    /* Cleanup the GUI from error*/
                    cleanup(true);
                }
            }
        }
    }

    @Override
    /* Property Changed */
    public void propertyChange(PropertyChangeEvent evt) {
        String propName = evt.getPropertyName();

        if ("state".equals(propName) && evt.getNewValue()==SwingWorker.StateValue.DONE) {
            Throwable result = null;
            try {
                // get recovers the outcome; interruption and cancellation are both shown as
                // "Operation canceled.", and a failure shows its cause's message.
                this.get();
            } catch (InterruptedException e) {
                result = new CanceledException("Operation canceled.");
            } catch (ExecutionException e) {
                result = e.getCause();
            } catch (CancellationException e) {
                result = new CanceledException("Operation canceled.");
            }

            /* Process Label */
            if(_entry.getMessageLabel()!=null) {
                if(result==null) {
                    _entry.getMessageLabel().setText("Completed.");
                } else {
                    _entry.getMessageLabel().setText("ERR: " + result.getMessage());
                }
            }

            if(_entry.getSubMessageLabel()!=null) {
                _entry.getSubMessageLabel().setText(" ");
            }
        } else if(propName.equals("progress")) {
            // SwingWorker's progress property is an int from 0 to 100.
            int val = (Integer)evt.getNewValue();
            _logger.log(Level.FINE, "WorkerURLUpdater: URI {0} reporting {1}/100.0 progress", new Object[]{_entry.getURI().toString(), val});
            // Repeated equal values are skipped so the parent gets no zero increments.
            if(_lastProgress==-1 || val-_lastProgress!=0) {
                // With a share of 25, a first report of 40 sends 40*0.25=10 and a later 60 sends
                // (60-40)*0.25=5; reaching 100 totals 25.
                double parentincval = (_lastProgress==-1?val:val-_lastProgress) * (_parentProgressAmount/100.0);

                /* Report delta to parent */
                if(_lastProgress==-1) {
                    _logger.log(Level.FINE, "WorkerURLUpdater:   reporting incremental progress of {0} * ( {1} / 100.0) = {2} to parent", new Object[]{val, _parentProgressAmount, parentincval});
                } else {
                    _logger.log(Level.FINE, "WorkerURLUpdater:   reporting incremental progress of ({0} - {1}) * ( {2} / 100.0) = {3} to parent", new Object[]{val, _lastProgress, _parentProgressAmount, parentincval});
                }
                // A null message makes this update change only the parent's progress.
                _parentWorker.sendUpdate(new ProgressUpdate(null, parentincval));
            }
            // Recorded even when nothing was sent, so the next delta is measured from this value.
            _lastProgress = val;
        }
    }
}
