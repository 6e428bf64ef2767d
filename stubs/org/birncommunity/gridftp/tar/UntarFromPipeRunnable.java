// Stand-in for org.birncommunity.gridftp.tar, which no package registry serves (see README).
package org.birncommunity.gridftp.tar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.birncommunity.gridftp.tar.impl.compress.CompressUntar;

/**
 * Untars a stream under a folder, then reads the stream to its end so the writing side never
 * blocks on tar's padding. A failure surfaces from the Future's get().
 */
public class UntarFromPipeRunnable implements Runnable
{
  private final InputStream _in;
  private final String _destDir;
  private final CompressUntar _untar;

  public UntarFromPipeRunnable(InputStream in, String destDir, CompressUntar untar)
  {
    _in = in;
    _destDir = destDir;
    _untar = untar;
  }

  public void run()
  {
    try {
      _untar.untar(_in, new File(_destDir));
      byte[] buf = new byte[8192];
      while (_in.read(buf) != -1) {
      }
      _in.close();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
