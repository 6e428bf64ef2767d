// Stand-in for org.birncommunity.gridftp.tar, which no package registry serves (see README).
package org.birncommunity.gridftp.tar.impl.compress;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

/**
 * Reads a tar stream with commons-compress and hands each entry to its handler.
 */
public class CompressUntar
{
  private final UntarDirectoryEntryHandlerImplementation _dirHandler;
  private final UntarFileEntryHandlerImplementation _fileHandler;

  public CompressUntar(UntarDirectoryEntryHandlerImplementation dirHandler, UntarFileEntryHandlerImplementation fileHandler)
  {
    _dirHandler = dirHandler;
    _fileHandler = fileHandler;
  }

  public void untar(InputStream in, File destDir) throws IOException
  {
    TarArchiveInputStream tais = new TarArchiveInputStream(in);
    TarArchiveEntry tae;
    while ((tae = tais.getNextEntry()) != null) {
      if (tae.isDirectory())
        _dirHandler.handleUntarDirectoryEntry(tae, destDir);
      else if (tae.isFile())
        _fileHandler.handleUntarFileEntry(tais, destDir, tae);
    }
  }
}
