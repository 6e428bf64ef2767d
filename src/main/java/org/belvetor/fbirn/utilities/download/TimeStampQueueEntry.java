/*
 * Pairs a local file with the modification time, in milliseconds, to apply to it later.
 */
package org.belvetor.fbirn.utilities.download;

import java.io.File;

class TimeStampQueueEntry
{
	File _file = null;
	long _timestamp = 0;

	TimeStampQueueEntry(File file, long timestamp) {
		_file = file;
		_timestamp = timestamp;
	}
}
