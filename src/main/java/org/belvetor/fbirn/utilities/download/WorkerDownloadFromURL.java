/*
 * Runs one URL download as a background task. The URI scheme picks the route: gsiftp gets the
 * GridFTP helper with the credential manager, update-only flag, remote time zone and check depth.
 * Any other scheme gets a plain stream copy. Either helper returns its failure instead of
 * throwing, and a returned error is rethrown as a DownloadException naming the URL. Progress is
 * set to 0 at the start and to 100 only on success.
 */
package org.belvetor.fbirn.utilities.download;

import java.io.File;
import java.net.URI;
import java.util.TimeZone;

import org.belvetor.fbirn.utilities.CanceledException;
import org.belvetor.fbirn.utilities.CredentialManager;

/**
 * Downloads one URL: gsiftp:// through GridFTP, any other scheme through
 * {@link java.net.URL#openStream() URL.openStream()}, into dest or, when dest is a directory,
 * into a file of the URL's last path segment inside it.
 */
public class WorkerDownloadFromURL extends WorkerDownload
{
	private URI _url = null;
	private File _dest = null;
	private CredentialManager _credman = null;
	private boolean _updateOnly = false;
	private TimeZone _remoteTimeZone = null;
	private int _timeStampCheckDepth = -1;

	public WorkerDownloadFromURL(URI url, File dest, CredentialManager credman, boolean updateOnly, boolean dryRun,
		TimeZone remoteTimeZone, int timeStampCheckDepth)
	{
		super(dryRun);
		_url = url;
		_dest = dest;
		_credman = credman;
		_updateOnly = updateOnly;
		_remoteTimeZone = remoteTimeZone;
		_timeStampCheckDepth = timeStampCheckDepth;
	}

	protected Void doInBackground() throws CanceledException, DownloadException
	{
		setProgress(0);
		Exception error = null;
		if ("gsiftp".equals(_url.getScheme())) {
			error = downloadURLGSIFTP(_url, _dest, _credman, _updateOnly, _remoteTimeZone, _timeStampCheckDepth);
		} else {
			File dest = _dest;
			// For a directory target the file name is the text after the last '/' of the URL path;
			// for example, /data/run1.nii gives run1.nii inside dest.
			if (dest.isDirectory()) {
				String path = _url.getPath();
				dest = new File(dest, path.substring(path.lastIndexOf('/') + 1));
			}
			// In a dry run the message gets the prefix '(not) ' and the fetch below is skipped.
			publish(new ProgressUpdate((_dryrun ? "(not) " : "") + "Downloading '" + _url + "'", null, 0.0, 1));
			if (!_dryrun)
				error = downloadURLDefault(_url, dest);
		}
		if (error != null)
			throw new DownloadException("Error downloading '" + _url + "': " + error.getMessage(), error);
		setProgress(100);
		return null;
	}
}
