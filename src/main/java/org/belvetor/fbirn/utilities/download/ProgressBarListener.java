package org.belvetor.fbirn.utilities.download;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JProgressBar;

/**
 * Shows a worker's "progress" property on a progress bar, leaving indeterminate mode at the first
 * value.
 */
class ProgressBarListener implements PropertyChangeListener
{
  private final JProgressBar _progbar;

  ProgressBarListener(JProgressBar progbar)
  {
    _progbar = progbar;
  }

  public void propertyChange(PropertyChangeEvent evt)
  {
    // Other worker properties, such as "state", are ignored.
    if ("progress".equals(evt.getPropertyName())) {
      _progbar.setIndeterminate(false);
      // The cast expects the Integer that SwingWorker reports, from 0 to 100.
      _progbar.setValue((Integer)evt.getNewValue());
    }
  }
}
