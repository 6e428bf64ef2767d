// Stand-in for org.birncommunity.gridftp.tar, which no package registry serves (see README).
package org.birncommunity.gridftp.tar;

import org.globus.ftp.GridFTPClient;
import org.ietf.jgss.GSSCredential;

/**
 * Makes GridFTP clients for a {@link TwoPartyTarTransfer TwoPartyTarTransfer}.
 */
public interface TwoPartyTarClientFactoryI
{
  /** A client connected to host:port and authenticated with the credential. */
  GridFTPClient createClient(String host, int port, GSSCredential credential) throws Exception;
}
