package org.belvetor.fbirn.xcede2.catalog;

import java.net.URI;
import java.util.TimeZone;

/**
 * One entry of a download catalog: a name and the URI to fetch, with an optional remote time zone
 * and time stamp check depth (-1 when unset).
 */
public class DownloadCatalogEntry {
	private String _name = null;
	private URI _uri = null;
	private TimeZone _timeZone = null;
	/**
	 * -1 when unset.
	 */
	private int _timeStampCheckDepth = -1;

	public DownloadCatalogEntry() {
	}

	public String getName() { return _name; }
	/**
	 * Plain holder: the setters take null and any depth, with no check.
	 */
	public void setName(String name) { _name = name; }

	public URI getURI() { return _uri; }
	/**
	 * The URI is stored as given, with no check of its scheme or form.
	 */
	public void setURI(URI uri) { _uri = uri; }

	public TimeZone getTimeZone() { return _timeZone; }
	public void setTimeZone(TimeZone timeZone) { _timeZone = timeZone; }

	public int getTimeStampCheckDepth() { return _timeStampCheckDepth; }
	public void setTimeStampCheckDepth(int depth) { _timeStampCheckDepth = depth; }
}
