// Stand-in for org.birncommunity.gridftp.tar, which no package registry serves (see README).
package org.birncommunity.gridftp.tar;

import java.io.OutputStream;

import org.globus.ftp.DataSinkStream;
import org.globus.ftp.GridFTPClient;
import org.globus.ftp.Session;
import org.globus.ftp.exception.ServerException;
import org.ietf.jgss.GSSCredential;

/**
 * Fetches a remote folder as one tar stream: the server's popen driver runs tar on the folder and
 * sends its output as the folder's content.
 */
public class TwoPartyTarTransfer
{
  private final TwoPartyTarClientFactoryI _factory;
  private final String _host;
  private final int _port;
  private final GSSCredential _credential;

  public TwoPartyTarTransfer(TwoPartyTarClientFactoryI factory, String host, int port, GSSCredential credential)
  {
    _factory = factory;
    _host = host;
    _port = port;
    _credential = credential;
  }

  private static String diskStack(String remotePath)
  {
    int slash = remotePath.lastIndexOf('/');
    String parent = (slash <= 0 ? "/" : remotePath.substring(0, slash));
    return "SETDISKSTACK popen:argv=#tar#cf#-#-C#" + parent + "#" + remotePath.substring(slash + 1);
  }

  /** Whether the server accepts a popen disk stack. */
  public boolean isPopenDriverSupported() throws Exception
  {
    GridFTPClient client = _factory.createClient(_host, _port, _credential);
    try {
      client.site(diskStack("/."));
      return true;
    } catch (ServerException e) {
      return false;
    } finally {
      client.close();
    }
  }

  /** Writes tar's output of the remote folder into out, then closes out. */
  public void downloadTarToPipe(String remotePath, OutputStream out) throws Exception
  {
    try {
      GridFTPClient client = _factory.createClient(_host, _port, _credential);
      try {
        client.site(diskStack(remotePath));
        client.setType(Session.TYPE_IMAGE);
        client.setMode(Session.MODE_STREAM);
        client.setPassive();
        client.setLocalActive();
        client.get(remotePath, new DataSinkStream(out), null);
      } finally {
        client.close();
      }
    } finally {
      out.close();
    }
  }
}
