// Stand-in for org.birncommunity.gridftp.tar, which no package registry serves (see README).
package org.birncommunity.gridftp.tar.impl.compress;

import java.io.File;
import java.io.IOException;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;

public class UntarDirectoryEntryHandlerImplementation
{
  /** Creates the entry's directory under destDir. */
  public void handleUntarDirectoryEntry(TarArchiveEntry tae, File destDir) throws IOException
  {
    File dir = new File(destDir, tae.getName());
    if (!dir.isDirectory() && !dir.mkdirs())
      throw new IOException("Cannot create directory " + dir);
  }
}
