package org.belvetor.fbirn.utilities.download;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

import org.belvetor.fbirn.xcede2.catalog.DownloadCatalogEntry;

/**
 * A {@link DownloadCatalogEntry DownloadCatalogEntry} that also keeps the progress bar, message labels and cancel/refresh buttons
 * used to display and control its download progress.
 *
 */
public class DownloaderCatalogEntry extends DownloadCatalogEntry {
	/**
	 * These widgets are only held here, never created or laid out. Each getter returns null until
	 * its setter has been called.
	 */
	private JProgressBar _progbar = null;
	private JLabel _messageLabel = null;
	private JLabel _submessageLabel = null;
	private JButton _cancelButton = null;
	private JButton _refreshButton = null;
	

	/** returns the progress bar for this catalog entry */
	public JProgressBar getProgressBar() {
		return _progbar;
	}
	/** sets the progress bar for this catalog entry */
	public void setProgressBar(JProgressBar progbar) {
		// Replaces the earlier reference without touching the old bar or where it is shown.
		_progbar = progbar;		
	}
	
	/** returns the main message label for this download catalog entry */
	public JLabel getMessageLabel() {
		return _messageLabel;
	}
	/** sets/imports the main message label for this download catalog entry. */
	public void setMessageLabel(JLabel label) {
		_messageLabel = label;
	}
	/** returns the submessage label for this download catalog entry */
	public JLabel getSubMessageLabel() {
		return _submessageLabel;
	}
	/** sets/imports the submessage label for this download catalog entry. */
	public void setSubMessageLabel(JLabel label) {
		_submessageLabel = label;
	}
	
	/** returns the cancel button for this download catalog entry */
	public JButton getCancelButton() {
		return _cancelButton;
	}

	/** sets/imports the cancel button for this download catalog entry */
	public void setCancelButton(JButton button) {
		_cancelButton = button;
	}
	
	/** returns the refresh button for this download catalog entry */
	public JButton getRefreshButton() {
		return _refreshButton;
	}

	/** sets/imports the refresh button for this download catalog entry */
	public void setRefreshButton(JButton button) {
		_refreshButton = button;
	}

}
