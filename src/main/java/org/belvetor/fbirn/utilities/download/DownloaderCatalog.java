/*
 * Holds one catalog node for the download worker: its name, entries and nested catalogs, whether
 * they run serially or in parallel, an optional remote time zone, a time stamp check depth, and
 * the Swing panels its rows are drawn into. Entries and subcatalogs keep insertion order and are
 * read back by index. The two lists are never replaced, so they grow only through addEntry and
 * addCatalog.
 */
package org.belvetor.fbirn.utilities.download;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * A named list of entries and subcatalogs that {@link WorkerDownloadFromCatalog WorkerDownloadFromCatalog} downloads, serially or,
 * with download type {@link #PARALLEL PARALLEL}, in parallel.
 */
public class DownloaderCatalog {
	/**
	 * Download type codes; the constructor stores any int it is given without checking it against
	 * these two.
	 */
	public static final int SERIAL = 1;
	public static final int PARALLEL = 2;

	private String _name = null;
	private List<DownloaderCatalogEntry> _entries = new ArrayList<DownloaderCatalogEntry>();
	private List<DownloaderCatalog> _catalogs = new ArrayList<DownloaderCatalog>();
	/**
	 * Always overwritten by the constructor, so this initial SERIAL never shows.
	 */
	private int _downloadType = SERIAL;
	private TimeZone _timeZone = null;
	/**
	 * Stays -1 until setTimeStampCheckDepth is called.
	 */
	private int _timeStampCheckDepth = -1;
	private JPanel _parentPanel = null;
	/**
	 * Null until setSubPanels; once set, getBorder returns that panel set's titled border.
	 */
	private DownloaderCatalogPanels _subPanels = null;

	public DownloaderCatalog(String name, int downloadType) {
		_name = name;
		_downloadType = downloadType;
	}

	public String getName() { return _name; }

	public void addEntry(DownloaderCatalogEntry entry) { _entries.add(entry); }
	public int getNumEntries() { return _entries.size(); }
	public DownloaderCatalogEntry getEntry(int i) { return _entries.get(i); }

	public void addCatalog(DownloaderCatalog catalog) { _catalogs.add(catalog); }
	public int getNumCatalogs() { return _catalogs.size(); }
	public DownloaderCatalog getCatalog(int i) { return _catalogs.get(i); }

	public int getDownloadType() { return _downloadType; }

	public TimeZone getTimeZone() { return _timeZone; }
	public void setTimeZone(TimeZone timeZone) { _timeZone = timeZone; }

	public int getTimeStampCheckDepth() { return _timeStampCheckDepth; }
	public void setTimeStampCheckDepth(int depth) { _timeStampCheckDepth = depth; }

	/** The panel, inside a JFrame, that a top-level catalog's rows go into; null without a window. */
	public JPanel getParentPanel() { return _parentPanel; }
	public void setParentPanel(JPanel panel) { _parentPanel = panel; }

	public DownloaderCatalogPanels getSubPanels() { return _subPanels; }
	public void setSubPanels(DownloaderCatalogPanels panels) { _subPanels = panels; }

	/**
	 * Returns null while no sub panels have been set, so callers must check before changing the
	 * title.
	 */
	public TitledBorder getBorder() { return (_subPanels == null ? null : _subPanels.getBorder()); }
}
