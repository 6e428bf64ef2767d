// Stand-in for org.birncommunity.gridftp.tar, which no package registry serves (see README).
package org.birncommunity.gridftp.tar.impl.compress;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

public class UntarFileEntryHandlerImplementation
{
  /** Writes the current entry's bytes to its file under destDir. */
  public void handleUntarFileEntry(TarArchiveInputStream tais, File destDir, TarArchiveEntry tae) throws IOException
  {
    File file = new File(destDir, tae.getName());
    file.getParentFile().mkdirs();
    Files.copy(tais, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }
}
