// Stand-in for org.birncommunity.gridftp.tar, which no package registry serves (see README).
package org.birncommunity.gridftp.tar;

import org.globus.ftp.GridFTPClient;
import org.ietf.jgss.GSSCredential;

public class TwoPartyTarClientFactoryImpl implements TwoPartyTarClientFactoryI
{
  public GridFTPClient createClient(String host, int port, GSSCredential credential) throws Exception
  {
    GridFTPClient client = new GridFTPClient(host, port);
    client.authenticate(credential);
    return client;
  }
}
