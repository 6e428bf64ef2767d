/*
 * Copies remote files or whole directory trees from a GridFTP server to local disk, or copies one
 * URL with a plain stream. Connections come from gridFTPConnect, which serialises credential
 * lookup and prompting on the shared CredentialManager; checkConnection probes and rebuilds them
 * before each remote step. downloadGSIFTPAux either fetches a single file, streams a whole
 * directory as tar into a pipe that a worker thread untars, or lists a directory and works through
 * a deque of subpaths, calling itself for each chunk. Directory timestamps are first set one
 * second early and queued, then set to the remote time once their contents are written, so an
 * interrupted run leaves them looking out of date.
 */
package org.belvetor.fbirn.utilities.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.URI;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.birncommunity.gridftp.tar.TwoPartyTarClientFactoryI;
import org.birncommunity.gridftp.tar.TwoPartyTarClientFactoryImpl;
import org.birncommunity.gridftp.tar.TwoPartyTarTransfer;
import org.birncommunity.gridftp.tar.UntarFromPipeRunnable;
import org.birncommunity.gridftp.tar.impl.compress.CompressUntar;
import org.birncommunity.gridftp.tar.impl.compress.UntarDirectoryEntryHandlerImplementation;
import org.birncommunity.gridftp.tar.impl.compress.UntarFileEntryHandlerImplementation;
import org.globus.ftp.DataSink;
import org.globus.ftp.DataSinkStream;
import org.globus.ftp.FTPClient;
import org.globus.ftp.GridFTPClient;
import org.globus.ftp.MlsxEntry;
import org.globus.ftp.Session;
import org.globus.myproxy.MyProxyException;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.belvetor.fbirn.utilities.CanceledException;
import org.belvetor.fbirn.utilities.CredentialManager;
import org.belvetor.fbirn.utilities.CredentialManagerException;

/**
 * Subclasses supply isCancelled, publish and setProgress through WorkerProgressReporter; every
 * remote step checks isCancelled first.
 */
public abstract class WorkerDownload
	extends WorkerProgressReporter
{
	/**
	 *               Fields
	 **************************************************************/

    private static final Logger _logger = Logger.getLogger(WorkerDownload.class.getName());

    /**
     * Chunk budget used by the two short downloadURLGSIFTP overloads; it bounds how far the
     * directory walk expands before whole subtrees are fetched as single chunks.
     */
    private static final int DEFAULT_MINCHUNKS = 100;

    /**
     * When true, progress messages are prefixed with "(not) " and no files are written, renamed or
     * created.
     */
    boolean			_dryrun = false;

	/**
	 *               Constructors
	 **************************************************************/

	protected WorkerDownload(boolean dryrun)
	{
		_dryrun = dryrun;
	}

	// Naive implementation
	Exception downloadURLDefault(URI url, File dest)
	{
		// Returns null on success and returns, rather than throws, any failure from opening the
		// file or copying.
		try {
			FileOutputStream fos = new FileOutputStream(dest);
			Exception e = downloadURLDefault(url, fos);
			fos.close();
			return e;
		} catch(Exception e) {
			return e;
		}

	}

	// Naive implementation
	Exception downloadURLDefault(URI url, OutputStream os)
	{
		// Copies the URL's bytes to os in 1024-byte reads until read returns -1; os itself is left
		// open for the caller.
		try (InputStream is = url.toURL().openStream()) {
			byte buf[] = new byte[1024];
			int bytesread = 0;
			while((bytesread = is.read(buf)) != -1) {
				os.write(buf, 0, bytesread);
			}
			return null;
		} catch (Exception e) {
			return e;
		}
	}

	/**
	 * Puts the server in passive mode and the client in local active mode; callers run it before
	 * each get and mlsd so every data transfer gets its own channel setup.
	 */
	public void resetPassive(FTPClient ftpclient) throws DownloadException {
		try {
			ftpclient.setPassive();
		} catch (Exception e) {
			throw new DownloadException("Error calling GridFTPClient::setLocalPassive()", e);
		}

		try {
			ftpclient.setLocalActive();
		} catch (Exception e) {
			throw new DownloadException("Error calling GridFTPClient::setActive()", e);
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links, so a tar entry named "../x" under base /d
	 * becomes /x and is rejected before anything is written.
	 */
	private static void requireWithinDirectory(File baseDir, File file) throws IOException
	{
		String basePath = baseDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// The trailing separator stops a sibling such as /data2 from passing as inside /data.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!filePath.equals(basePath) && !filePath.startsWith(prefix)) {
			throw new IOException("Tar entry '" + file.getPath() + "' is outside destination directory '" + basePath + "'");
		}
	}

	/**
	 * Fails fast on null arguments, then runs GSI authentication of the client with the given
	 * credential; callers close the client when this throws.
	 */
	private void tryConnect(GridFTPClient ftpclient, GSSCredential cred)
	  throws org.globus.ftp.exception.ServerException, IOException
	{
		if (cred == null) { throw new NullPointerException("tryConnect() received cred==null!"); }
		if (ftpclient == null) { throw new NullPointerException("tryConnect() received ftpclient==null!"); }
		ftpclient.authenticate(cred);
	}

	/**
	 * Returns an authenticated client set to binary (image) type and stream mode, or throws; a
	 * cancel request is honoured only before the credential lock work starts.
	 */
	protected GridFTPClient gridFTPConnect(CredentialManager credman,
														String gridftphost, int gridftpport)
	  throws CanceledException, DownloadException
	{
		// GridFTP Client
		GridFTPClient ftpclient = null;
		try {
			ftpclient = new GridFTPClient(gridftphost, gridftpport);
		} catch (Exception e) {
			throw new DownloadException("Error getting new GridFTP client", e);
		}

		// Locking the shared credential manager keeps concurrent workers from prompting for or
		// replacing the credential at the same time.
		synchronized (credman) {

			if (isCancelled() || credman.wasCanceled()) {
				throw new CanceledException("Operation canceled by user.");
			}
			
			GSSCredential cred = credman.getCredential();
			
			try {
				// A current credential with remaining lifetime is tried once; if that connection
				// fails the method throws instead of falling back to prompting.
				if (cred != null && cred.getRemainingLifetime() > 0) {
					try {
						tryConnect(ftpclient, cred);
						// Connection succeeded
						return ftpclient;
					} catch (Exception e) {
						// Connection failed
						try {
							ftpclient.close();
							ftpclient = null;
						} catch (Exception e2) {
						}
						// Neither branch returns here, so reaching the code below means there was
						// no usable current credential.
						throw new DownloadException("Error  connecting to GridFTP server " + gridftphost
								+ ":" + gridftpport, e);
					}
				}
			} catch (GSSException e) {
				throw new DownloadException("Error getting credential", e);
			}
			
			String msg = "Please enter MyProxy and GridFTP connection parameters";
			
			// Try to get a credential
			while (true) {
				// Each pass first tries a locally stored credential, rebuilding the client if a
				// previous failed attempt closed it.
				cred = credman.getLocalCredential();
				
				// If got a credential, try to connect with it
				if (cred != null) {
					if (ftpclient == null) {
						try {
							ftpclient = new GridFTPClient(gridftphost, gridftpport);
						} catch (Exception e) {
							throw new DownloadException("Error getting new GridFTP client", e);
						}
					}
					try {
						tryConnect(ftpclient, cred);
						break;
					} catch (Exception e) {
						try {
							ftpclient.close();
							ftpclient = null;
						} catch (Exception e2) {
						}
					}
				}
				// At this point, we either didn't have a credential found locally, or haven't successfully connected with it
				
				try {
					// Asks the manager for a new credential, showing msg; in interactive mode a
					// null result or a MyProxy error loops back with a new message, otherwise it
					// throws.
					credman.getNewCredential(msg);
					cred = credman.getCredential();
					if (cred == null) {
						if (credman.canGetUserInput()) {
							msg = "Error in connection parameters.  Try again:";
							continue;
						} else {
							throw new DownloadException("Can't get valid credential (try getting one by running myproxy-logon)");
						}
					}
				} catch (CredentialManagerException e) {
					throw new DownloadException("Error getting new credential", e);
				} catch (MyProxyException e) {
					if (credman.canGetUserInput()) {
						msg = e.toString();
						continue;
					} else {
						throw new DownloadException("Can't get valid credential (" + e.toString() + ").  Alternative: get one by running myproxy-logon.");
					}
				}
				
				// The client may have been closed and nulled by a failed local-credential attempt,
				// so a fresh one is built here.
				if (ftpclient == null) {
					try {
						ftpclient = new GridFTPClient(gridftphost, gridftpport);
					} catch (Exception e) {
						throw new DownloadException("Error getting new GridFTP client", e);
					}
				}
				try {
					tryConnect(ftpclient, cred);
					break;
				} catch (Exception e) {
					try {
						ftpclient.close();
					} catch (Exception e2) {
					}
					// A newly obtained credential that still fails to connect ends the loop with
					// an exception instead of prompting again.
					throw new DownloadException("Error  connecting to GridFTP server " + gridftphost
							+ ":" + gridftpport, e);
				}
			}
		}
		
		// Binary type and stream mode are set once after authentication, outside the credential
		// lock.
		try {
			ftpclient.setType(Session.TYPE_IMAGE);
			ftpclient.setMode(Session.MODE_STREAM);
		} catch (Exception e) {
			throw new DownloadException("Error setting type or mode on FTP client (host " + gridftphost + ", port " + gridftpport + ")", e);
		}
		
		return ftpclient;
	}

	/**
	 * Returns the given client if it still answers, otherwise a newly connected one; a null client
	 * is simply connected.
	 */
	protected GridFTPClient checkConnection(CredentialManager credman,
														 GridFTPClient ftpclient,
														 String gridftphost, int gridftpport)
	  throws CanceledException, DownloadException
	{
		
		if (ftpclient == null) {
			return gridFTPConnect(credman, gridftphost, gridftpport);
		}
		
		try {
			// NOOP is a cheap round trip that shows whether the control connection is still alive.
			ftpclient.quote("NOOP");
			return ftpclient;
		} catch (Exception e) {
			// Connection failed
			try {
				ftpclient.close();
			} catch (Exception e2) {
			}
			return gridFTPConnect(credman, gridftphost, gridftpport);
		}
	}

	Exception downloadURLGSIFTP(URI url, File destFile,
											 CredentialManager credman, boolean updateOnly,
											 TimeZone remoteTimeZone, int timeStampCheckDepth)
		throws CanceledException, DownloadException

	{
		// Downloads to a file or directory with the default chunk budget, covering the whole 0 to
		// 100 progress range.
		return downloadURLGSIFTP(url, destFile, null, credman, DEFAULT_MINCHUNKS, timeStampCheckDepth, updateOnly, remoteTimeZone, 0.0, 100.0);
	}

	Exception downloadURLGSIFTP(URI url, OutputStream os,
											 CredentialManager credman, boolean updateOnly,
											 TimeZone remoteTimeZone, int timeStampCheckDepth)
		throws CanceledException, DownloadException
	{
		// Same as above but writes into os, which only works when the remote path is a single
		// file.
		return downloadURLGSIFTP(url, null, os, credman, DEFAULT_MINCHUNKS, timeStampCheckDepth, updateOnly, remoteTimeZone, 0.0, 100.0);
	}

	/**
	 * Opens one connection for the whole transfer and closes it afterwards; returns null once the
	 * transfer completes, while failures are thrown.
	 */
	Exception downloadURLGSIFTP(URI url, File destFile, OutputStream os,
											 CredentialManager credman, int minChunks, int minDepth,
											 boolean updateOnly,
											 TimeZone remoteTimeZone,
											 double progressStart, double progressEnd)
	  throws CanceledException, DownloadException
	{
		if (isCancelled()) {
			throw new CanceledException("Operation canceled by user.");
		}

		String gridftphost = url.getHost();
		// A URI without an explicit port reports -1, so the standard GridFTP port 2811 is used.
		int    gridftpport = (url.getPort() == -1 ? 2811 : url.getPort());
		String remotepath = url.getPath();
		GridFTPClient ftpclient = gridFTPConnect(credman, gridftphost, gridftpport);
		
		// Strips trailing slashes but keeps a lone root: "/a/b//" becomes "/a/b", while "/" stays
		// "/".
		while (remotepath.length() > 1 && remotepath.endsWith("/")) {
			remotepath = remotepath.substring(0, remotepath.length() - 1);
		}

		ftpclient = checkConnection(credman, ftpclient, gridftphost, gridftpport);

		// An existing destination directory receives the remote item under its last path
		// component, for example remote "/data/run1" into directory D gives D/run1.
		if (destFile != null && destFile.exists() && destFile.isDirectory()) {
			int lastremoteslash = remotepath.lastIndexOf('/');
			if (lastremoteslash == -1) {
				destFile = new File(destFile, remotepath);
			} else {
				destFile = new File(destFile, remotepath.substring(lastremoteslash+1));
			}
		}

		// Passing null for the entry info makes downloadGSIFTPAux fetch it with MLST.
		try {
			downloadGSIFTPAux(ftpclient, gridftphost, gridftpport, remotepath,
											  destFile, os == null ? (DataSink)null : new DataSinkStream(os), null,
											  credman, minChunks, minDepth, updateOnly, remoteTimeZone, progressStart, progressEnd);
		} finally {
			// The connection is closed on the error path too.
			if (ftpclient != null) {
				try {
					ftpclient.close();
				} catch (Exception e) {
				}
			}
		}

		// Success is reported as null; the Exception return type is kept for the overload
		// signatures.
		return null;
	}

	/**
	 * Parses the MLSx "modify" fact as 14 digits, year(4) month(2) day(2) hour(2) minute(2)
	 * second(2), in GMT; any other length gives -1, meaning unknown.
	 */
	private long getTimestamp(MlsxEntry info, TimeZone remoteTimeZone)
	{
		String modifystr = info.get("modify");
		if (modifystr.length() != 14) {
			return -1;
		}

		int year = Integer.parseInt(modifystr.substring(0, 4));
		// Calendar months are zero-based, so the two month digits are reduced by one.
		int mon = Integer.parseInt(modifystr.substring(4, 6)) - 1;
		int mday = Integer.parseInt(modifystr.substring(6, 8));
		int hour = Integer.parseInt(modifystr.substring(8, 10));
		int min = Integer.parseInt(modifystr.substring(10, 12));
		int sec = Integer.parseInt(modifystr.substring(12, 14));
		// The fact is read as GMT; the remoteTimeZone parameter plays no part in the result.
		Calendar cal = GregorianCalendar.getInstance(TimeZone.getTimeZone("GMT"));

		cal.set(year, mon, mday, hour, min, sec);
		// Clearing milliseconds makes the result whole seconds, matching the precision of the
		// remote fact.
		cal.set(Calendar.MILLISECOND, 0);

		return cal.getTimeInMillis();
	}

	/**
	 * Downloads one remote path into localfile, or into localsink for a single file, mapping its
	 * work onto the progress range progressStart to progressEnd. minChunks and minDepth control
	 * whether a directory is fetched whole as a tar stream or expanded further; recursive calls
	 * always pass 1 and 0.
	 */
	void downloadGSIFTPAux(GridFTPClient ftpclient,
											String gridftphost, int gridftpport,
											String remotepath, File localfile, DataSink localsink,
											MlsxEntry info, CredentialManager credman, int minChunks,
											int minDepth, boolean updateOnly, TimeZone remoteTimeZone,
											double progressStart, double progressEnd)
		throws CanceledException, DownloadException
	{
		
		if (isCancelled()) {
			throw new CanceledException("Operation canceled by user.");
		}

		_logger.log(Level.FINE, "downloadGSIFTPAux(gridftphost=''{0}'', gridftpport={1}, remotepath=''{2}'', localfile=''{3}'', localsink=''{4}'', minChunks={5}, minDepth={6}, updateOnly={7}, remoteTimeZone=''{8}, progressStart={9}, progressEnd={10})", new Object[] { gridftphost, Integer.valueOf(gridftpport), remotepath, (localfile == null ? "<null>" : localfile.getAbsolutePath()), (localsink == null ? "<null>" : localsink.toString()), Integer.valueOf(minChunks), Integer.valueOf(minDepth), Boolean.valueOf(updateOnly), (remoteTimeZone == null ? "<null>" : remoteTimeZone.getDisplayName()), Double.valueOf(progressStart), Double.valueOf(progressEnd) });

		DateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

		// Directories whose final timestamp must wait until everything inside them has been
		// written.
		ArrayList<TimeStampQueueEntry> timestampqueue = new ArrayList<TimeStampQueueEntry>();

		// The client handed in may have dropped while earlier chunks ran, so it is probed and
		// possibly replaced.
		ftpclient = checkConnection(credman, ftpclient, gridftphost, gridftpport);

		if (info == null) {
			try {
				// Top-level calls pass no info; recursive calls reuse the entry from the parent's
				// MLSD listing.
				info = ftpclient.mlst(remotepath);
			} catch (Exception e) {
				throw new DownloadException("Error getting file listing for remotepath " + remotepath, e);
			}
		}
		
		String infotype = info.get("type");

		// Handle automatic deletions
		if (localfile != null && localfile.getName().startsWith("__DELETE__")) {
			// Strips the 10-character "__DELETE__" prefix to get the name of the item the marker
			// refers to.
			String delname = localfile.getName().substring(10);
			File delfile = new File(localfile.getParent(), delname);

			// The local item is moved only if it is the same kind as the remote marker, a file for
			// a file marker or a directory for a directory marker.
			if (delfile.exists() && (("file".equals(infotype) && delfile.isFile())
											 || ("dir".equals(infotype) && delfile.isDirectory()))) {
				publish(new ProgressUpdate((_dryrun?"(not) ":"") + "Deleting " + delfile.getAbsolutePath(), null, 0.0, 1));

				if (!_dryrun) {
					// The item is moved into a sibling "__DELETED__" directory instead of being
					// removed, and the marker itself is never downloaded.
					File deldir = new File(localfile.getParent(), "__DELETED__");
					deldir.mkdir();
					delfile.renameTo(new File(deldir, delname));
				}
			}
			return;
		}

		// -1 here means the remote time is unknown, which always counts as out of date below.
		long remotelastmod = getTimestamp(info, remoteTimeZone);
		boolean localoutofdate = true;

		// Determine whether local out of date
		if (updateOnly && localfile != null) {
			String outofdatestr = "out of date";
			// Without updateOnly everything is treated as out of date; with it, a local copy is
			// skipped only if it exists and is at least as new as the remote.
			if (remotelastmod == -1 || !localfile.exists() || remotelastmod > localfile.lastModified()) {
				localoutofdate = true;
			} else {
				localoutofdate = false;
				outofdatestr = "up-to-date";
			}
			_logger.log(Level.FINE, "Local file {0} seems {1} (local {2}, remote {3}) {4}", new Object[] { localfile.getAbsolutePath(), outofdatestr, dateformat.format(new Date(localfile.lastModified())), dateformat.format(new Date(remotelastmod)), localfile.getAbsolutePath() });
		}

		// A plain file is handled completely here and the method returns; other types continue to
		// the directory logic.
		if (infotype.equals("file")) {
			try {
				setProgress((int)progressStart);
				if (localoutofdate) {
					publish(new ProgressUpdate((_dryrun?"(not) ":"") + "Downloading '" + remotepath + "'", null, 0.0, 1));

					if (!_dryrun) {
						// A data channel opened here is used by this transfer; a dry run opens none.
						resetPassive(ftpclient);
						// Records whether the transfer finished, so the finally block can mark a
						// partial file.
						boolean getsucceeded = false;
						try {
							if (localfile != null) {
								ftpclient.get(remotepath, localfile);
							} else {
								ftpclient.get(remotepath, localsink, null);
							}
							getsucceeded = true;
						} finally {
							if (localfile != null && remotelastmod != -1 && localfile.exists()) {
								// A failed transfer gets the remote time minus one second, so
								// remotelastmod > lastModified holds and an updateOnly rerun
								// downloads it again.
								long modtime = getsucceeded ? remotelastmod : remotelastmod - 1000;
								_logger.log(Level.FINE, "Setting timestamp: {0} {1}", new Object[] { localfile.getPath(), dateformat.format(new Date(modtime)) });
								localfile.setLastModified(modtime);
							}
							// The sink is closed after a single file, so one sink serves one
							// transfer.
							if (localsink != null) {
								localsink.close();
							}
						}
					}
				} else {
					_logger.log(Level.FINE, "Skipped up-to-date ''{0}''", remotepath);
					publish(new ProgressUpdate("Skipped up-to-date '" + remotepath + "'", 0.0));
				}
				setProgress((int)progressEnd);
				return;
			} catch (Exception e) {
				if (localfile != null) {
					throw new DownloadException("Error getting file '" + remotepath + "' to local file '" + localfile.toString() + "'", e);
				} else {
					throw new DownloadException("Error getting file '" + remotepath + "'", e);
				}
			}
		}

		// Make directory if it doesn't exist
		if (infotype.equals("dir")) {
			// Directory downloads write many files, so they need a local path; a stream
			// destination is rejected.
			if (localfile == null) {
				throw new DownloadException("localfile must be specified when downloading from a directory!");
			}
			if (!localfile.exists()) {
				publish(new ProgressUpdate((_dryrun?"(not) ":"") + "Making directory '" + localfile.getAbsolutePath() + "'", 0.0));
				if (!_dryrun) {
					localfile.mkdir();
					
					// Add timestamp to queue
					if (remotelastmod != -1) {
						_logger.log(Level.FINE, "Setting temporary timestamp: {0} {1}", new Object[] { localfile.getPath(), dateformat.format(new Date(remotelastmod - 1000)) });
						// The one-second-early time marks the new directory as out of date until
						// the queue sets the real time after its contents are written.
						localfile.setLastModified(remotelastmod - 1000);
						timestampqueue.add(new TimeStampQueueEntry(localfile, remotelastmod));
					}
				}
			}
		}

		// Stays true unless the tar stream or the up-to-date skip has fully handled this
		// directory; false ends the method early.
		boolean fallthrough = true;

		// Download directories that are deeper than minDepth in one big chunk
		if ((minChunks <= 1) && (minDepth <= 0)) {
			// This whole-directory path is taken when the caller asked for a single chunk at depth
			// zero, which every recursive call does.
			if (localoutofdate) {
				ExecutorService executorService = null;
				TwoPartyTarClientFactoryI clientFactory = new TwoPartyTarClientFactoryImpl();

				GSSCredential cred = null;
				// The tar transfer needs a credential object directly: the current one, else a
				// local one, else one obtained by prompting.
				synchronized (credman) {
					cred = credman.getCredential();
					if (cred == null) {
						cred = credman.getLocalCredential();
						if (cred == null) {
							try {
								credman.getNewCredential("Please enter MyProxy and GridFTP connection parameters");
								cred = credman.getCredential();
							} catch (CredentialManagerException e) {
								throw new DownloadException("Error getting new credential", e);
							} catch (MyProxyException e) {
								throw new DownloadException("Error getting new credential", e);
							}
						}
					}
				}
				
				// The tar stream runs over its own client setup built from host, port and
				// credential, separate from ftpclient.
				TwoPartyTarTransfer tptt = new TwoPartyTarTransfer(clientFactory, gridftphost, gridftpport, cred);
				
				boolean dopopen = false;
				try {
					// Only servers with a popen driver can stream a directory as tar; without it
					// fallthrough stays true and the directory is listed below.
					dopopen = tptt.isPopenDriverSupported();
				} catch (Exception e) {
					throw new DownloadException("Error checking if popen is supported", e);
				}
				
				if (dopopen) {

					publish(new ProgressUpdate((_dryrun?"(not) ":"") + "Downloading (with tar-stream) '" + remotepath + "'", null, 0.0, 1));

					if (!_dryrun) {
						// Piped streams need their writer and reader on different threads, so the
						// untar task runs on its own executor while this thread feeds the pipe.
						PipedOutputStream pipeOut = new PipedOutputStream();
						PipedInputStream pipeIn = null;
						try {
							pipeIn = new PipedInputStream(pipeOut);
						} catch (IOException e) {
							throw new DownloadException("Error creating pipe", e);
						}
						
						// Used to trim progress paths to the part below localfile, for example
						// localfile /x/run1 and entry file /x/run1/a.nii show as "/a.nii".
						final int localfilelen = localfile.getAbsolutePath().length();
						executorService = Executors.newSingleThreadExecutor();
						Future<?> untarfuture = null;
						try {
							// Handles each directory entry: moves aside a directory named by a
							// "__DELETE__" marker, or creates the directory and queues its real
							// timestamp.
							UntarDirectoryEntryHandlerImplementation dirhandler = new UntarDirectoryEntryHandlerImplementation() {
								@Override
								public void handleUntarDirectoryEntry(TarArchiveEntry tae, File destDir) throws IOException {
									// Entry names start with the fetched folder's name, so a
									// marker is known by the last part of its name.
									File marker = new File(destDir, tae.getName());
									if (marker.getName().startsWith("__DELETE__")) {
										String delname = marker.getName().substring(10);
										File newfile = new File(marker.getParentFile(), delname);
										// Checked before any rename or creation, so no entry can
										// touch paths outside the untar root.
										requireWithinDirectory(destDir, newfile);
										if (newfile.exists() && newfile.isDirectory()) {
											publish(new ProgressUpdate(null, "...deleting " + newfile.getAbsolutePath().substring(localfilelen), 0.0, -1));
											File deldir = new File(marker.getParentFile(), "__DELETED__");
											deldir.mkdir();
											newfile.renameTo(new File(deldir, delname));
										}
									} else {
										File newfile = new File(destDir, tae.getName());
										requireWithinDirectory(destDir, newfile);
										publish(new ProgressUpdate(null, "..." + newfile.getAbsolutePath().substring(localfilelen), 0.0, -1));
										boolean succeeded = false;
										try {
											// The base handler does the actual creation; the
											// finally block sets the modification time even when
											// it throws, one second early on failure.
											super.handleUntarDirectoryEntry(tae, destDir);
											succeeded = true;
										} finally {
											long modtime = tae.getModTime().getTime();
											newfile.setLastModified(succeeded ? modtime : modtime - 1000);

										}
										// Files extracted later into this directory change its
										// modification time, so the real time is queued and
										// applied after untarring ends.
										timestampqueue.add(new TimeStampQueueEntry(newfile, tae.getModTime().getTime()));
									}
								}
							};
							
							// Handles each file entry the same way: a "__DELETE__" marker moves a
							// file aside, other entries are extracted and stamped straight away.
							UntarFileEntryHandlerImplementation filehandler = new UntarFileEntryHandlerImplementation() {
								@Override
								public void handleUntarFileEntry(TarArchiveInputStream tais, File destDir,
										TarArchiveEntry tae) throws IOException {
									File marker = new File(destDir, tae.getName());
									if (marker.getName().startsWith("__DELETE__")) {
										String delname = marker.getName().substring(10);
										File newfile = new File(marker.getParentFile(), delname);
										requireWithinDirectory(destDir, newfile);
										// A file marker moves a file aside, as a directory marker
										// does a directory.
										if (newfile.exists() && newfile.isFile()) {
											publish(new ProgressUpdate(null, "...deleting " + newfile.getAbsolutePath().substring(localfilelen), 0.0, -1));
											File deldir = new File(marker.getParentFile(), "__DELETED__");
											deldir.mkdir();
											newfile.renameTo(new File(deldir, delname));
										}
									} else {
										File newfile = new File(destDir, tae.getName());
										requireWithinDirectory(destDir, newfile);
										publish(new ProgressUpdate(null, "..." + newfile.getAbsolutePath().substring(localfilelen), 0.0, -1));
										boolean succeeded = false;
										try {
											super.handleUntarFileEntry(tais, destDir, tae);
											succeeded = true;
										} finally {
											long modtime = tae.getModTime().getTime();
											newfile.setLastModified(succeeded ? modtime : modtime - 1000);
										}
									}
								}
							};
							
							// Untarring starts at localfile's parent because tar entry names
							// already begin with the fetched directory's name.
							untarfuture = executorService.submit(new UntarFromPipeRunnable(pipeIn, localfile.getParentFile().getAbsolutePath(), new CompressUntar(dirhandler, filehandler)));
							// Its thread ends once the untar task is done.
							executorService.shutdown();
						} catch (Exception e) {
							throw new DownloadException("Error submitting untar task for execution", e);
						}
						
						setProgress((int)progressStart);

						try {
							// Blocks while writing the remote tar stream into the pipe; the untar
							// thread consumes it concurrently.
							tptt.downloadTarToPipe(remotepath, pipeOut);
						} catch (Exception e) {
							throw new DownloadException("Error downloading tar stream", e);
						}
						
						try {
							// Waits for the untar thread to finish; interruption is reported as a
							// cancel and other failures as download errors.
							untarfuture.get();
						} catch (InterruptedException e) {
							throw new CanceledException("Operation canceled", e);
						} catch (Exception e) {
							throw new DownloadException("Error running untar task", e);
						} finally {
							// Set timestamps on descendant files/directories
							for (int i = 0; i < timestampqueue.size(); i++) {
								// Applied in the finally block, so directories already extracted
								// get their real times even when untarring fails.
								TimeStampQueueEntry e = timestampqueue.get(i);
								_logger.log(Level.FINE, "Setting timestamp: {0} {1}", new Object[] { e._file.getPath(), dateformat.format(new Date(e._timestamp)) });
								e._file.setLastModified(e._timestamp);
							}
						}

						// Set timestamp on directory
						if (remotelastmod != -1) {
							_logger.log(Level.FINE, "Setting timestamp: {0} {1}", new Object[] { localfile.getPath(), dateformat.format(new Date(remotelastmod)) });
							// The top directory is stamped last because extracting its children
							// changed its modification time.
							localfile.setLastModified(remotelastmod);
						}
					}
					
					setProgress((int)progressEnd);
					// The tar stream covered the whole directory, so the listing walk below is
					// skipped.
					fallthrough = false;
				}
			} else {
				_logger.log(Level.FINE, "Skipped up-to-date ''{0}''", remotepath);
				setProgress((int)progressEnd);
				publish(new ProgressUpdate("Skipped up-to-date '" + remotepath + "'", 0.0));
				fallthrough = false;
			}
		}

		if (!fallthrough) {
			return;
		}
		
		setProgress((int)progressStart);

		// One pending remote directory with its local target, the depth still to expand before
		// whole-chunk fetching is allowed, and its listing entry.
		class StackEntry {

			String _remotepath = null;
			File _localfile = null;
			int _mindepth = 0;
			MlsxEntry _info = null;
			StackEntry(String remotepath, File localfile, int mindepth, MlsxEntry info) {
				_remotepath = remotepath;
				_localfile = localfile;
				_mindepth = mindepth;
				_info = info;
			}
		}
		// Used as a deque: new subdirectories go on the tail, and each pass takes from the head or
		// the tail depending on the chunk budget.
		ArrayDeque<StackEntry> stack = new ArrayDeque<StackEntry>();
		// A directory that the tar stream could not fetch (no popen driver) is listed here
		// instead of being handed whole to another call with the same arguments.
		stack.push(new StackEntry(remotepath, localfile, ((minChunks <= 1) && (minDepth <= 0)) ? 1 : minDepth, info));

		// Runs until every queued directory has been fetched whole or expanded, with a cancel
		// check each pass.
		while (!stack.isEmpty()) {

			if (isCancelled()) {
				throw new CanceledException("Operation canceled by user.");
			}

			StackEntry sentry;
			
			// Each pass uses up one unit of the chunk budget, so the check below grows easier to
			// meet over time; after the budget reaches zero or less, every pass takes from the
			// tail.
			minChunks--;
			// Once the queue is at least as large as the remaining budget, the newest entry is
			// taken; before that the oldest is, expanding the tree breadth-first.
			if (stack.size() >= minChunks && minDepth <= 0) {
				sentry = stack.removeLast();
			} else {
				sentry = stack.removeFirst();
			}

			String curremotepath = sentry._remotepath;
			File curlocalfile = sentry._localfile;
			int curmindepth = sentry._mindepth;
			MlsxEntry curinfo = sentry._info;

			_logger.log(Level.FINE, " curremotepath=''{0}'' curlocalfile=''{1}'' stack.size()={2} minChunks={3} minDepth={4}", new Object[] { curremotepath, curlocalfile, Integer.valueOf(stack.size()), Integer.valueOf(minChunks), Integer.valueOf(curmindepth) });
			// For example, with budget 3 the root is listed first (budget 2, queue empty); with
			// four subdirectories queued the budget drops to 1 and each is then fetched whole by a
			// recursive call.
			if (stack.size() >= minChunks && curmindepth <= 0) {
				// Splits the remaining progress range evenly between this entry and those still
				// queued, for example 0 to 100 with three waiting gives a chunk of 25.
				double progressChunk = (progressEnd - progressStart) / (stack.size() + 1);
				downloadGSIFTPAux(ftpclient, gridftphost, gridftpport, curremotepath, curlocalfile, null, curinfo, credman, 1, 0, updateOnly, remoteTimeZone, progressStart, progressStart + progressChunk);
				progressStart += progressChunk;
			} else {
				
				// Listing needs a live control connection, which may have dropped during earlier
				// recursive downloads.
				ftpclient = checkConnection(credman, ftpclient, gridftphost, gridftpport);
				
				// MLSD returns its listing over a data channel, so the channel mode is set again
				// first.
				resetPassive(ftpclient);
				Vector filelist = null;	
				try {
					filelist = ftpclient.mlsd(curremotepath);
				} catch (Exception e) {
					throw new DownloadException("Error getting listing for directory " + curremotepath, e);
				}
				
				// Count regular files and subdirectories, remove dots.
				int numsubfiles = 0;
				int numsubdirs = 0;
				for (int i = 0; i < filelist.size(); i++) {
					
					MlsxEntry linfo = (MlsxEntry)filelist.elementAt(i);
					
					if (linfo.getFileName().equals(".") || linfo.getFileName().equals("..")) {
						// Removing shifts later elements down, so the index steps back to check
						// the one that moved into this slot.
						filelist.remove(i);
						i--;
						continue;
					}

					String linfotype = linfo.get("type");
					if (linfotype.equals("file")) {
						numsubfiles++;
					} else if (linfotype.equals("dir")) {
						numsubdirs++;
					}
				}

				if (numsubdirs == 0 && curmindepth <= 0) {
					
					// Do directories with just files in one big chunk, once the
					// minimum depth is reached

					double progressChunk = (progressEnd - progressStart) / (stack.size() + 1);
					// A directory holding only files is fetched with one recursive call; if that
					// call falls back to listing, it starts at depth 1 and fetches the files one
					// by one instead of recursing again.
					downloadGSIFTPAux(ftpclient, gridftphost, gridftpport, curremotepath, curlocalfile, null, curinfo, credman, 1, 0, updateOnly, remoteTimeZone, progressStart, progressStart + progressChunk);
					progressStart += progressChunk;
				} else {
					// Directory includes other directories i.e. is not a leaf.  Add
					// subfiles/subdirs to stack
					for (int i = 0; i < filelist.size(); i++) {
						
						if (isCancelled()) {
							throw new CanceledException("Operation canceled by user.");
						}

						MlsxEntry subinfo = (MlsxEntry)filelist.elementAt(i);
						
						_logger.log(Level.FINE, "  file {0}", subinfo.getFileName());
						
						File newlocalfile = new File(curlocalfile, subinfo.getFileName());
						// Remote paths are built with "/" whatever the local separator, since
						// remotepath had its trailing slashes stripped.
						String newremotepath = curremotepath + "/" + subinfo.getFileName();
						
						String subinfotype = subinfo.get("type");
						if (subinfotype.equals("dir")) {
							// A subdirectory that had to be created gets depth 0, so it is fetched
							// whole when reached; an existing one keeps the parent's depth minus
							// one.
							if (!newlocalfile.exists()) {
								publish(new ProgressUpdate((_dryrun?"(not) ":"") + "Making directory '" + newlocalfile.getAbsolutePath() + "'", 0.0));
								if (!_dryrun) {
									newlocalfile.mkdir();
									// New subdirectories get the same one-second-early timestamp
									// and queued real time as the top directory.
									long sublastmod = getTimestamp(subinfo, remoteTimeZone);
									if (sublastmod != -1) {
										_logger.log(Level.FINE, "Setting temporary timestamp: {0} {1}", new Object[] { newlocalfile.getPath(), dateformat.format(new Date(sublastmod - 1000)) });
										newlocalfile.setLastModified(sublastmod - 1000);
										timestampqueue.add(new TimeStampQueueEntry(newlocalfile, sublastmod));
									}
								}
								stack.addLast(new StackEntry(newremotepath, newlocalfile, 0, subinfo));
							} else {
								stack.addLast(new StackEntry(newremotepath, newlocalfile, curmindepth - 1, subinfo));
							}
						} else if (subinfotype.equals("file")) {
							
							// Files are downloaded at once through a recursive call, which takes
							// the single-file branch and returns.
							double progressChunk = (progressEnd - progressStart) / (stack.size() + 1);
							downloadGSIFTPAux(ftpclient, gridftphost, gridftpport, newremotepath, newlocalfile, null, subinfo, credman, 1, 0, updateOnly, remoteTimeZone, progressStart, progressStart + progressChunk);
							progressStart += progressChunk;
						}
					}
				}
			}
		}

		// Set timestamps on descendant files/directories
		for (int i = 0; i < timestampqueue.size(); i++) {
			// Entries were added parents first; each directory receives its real remote time only
			// after everything below it has been written.
			TimeStampQueueEntry e = timestampqueue.get(i);
			_logger.log(Level.FINE, "Setting timestamp: {0} {1}", new Object[] { e._file.getPath(), dateformat.format(new Date(e._timestamp)) });
			e._file.setLastModified(e._timestamp);
		}

		// Progress ends at progressEnd even if the chunk fractions did not add up exactly to the
		// range.
		setProgress((int)progressEnd);
	}

}
