package org.belvetor.fbirn.utilities;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.globus.common.CoGProperties;
import org.globus.gsi.X509Credential;
import org.globus.gsi.gssapi.GlobusGSSCredentialImpl;
import org.globus.myproxy.MyProxy;
import org.globus.myproxy.MyProxyException;
import org.ietf.jgss.GSSCredential;

/**
 * Holds the GSI credential that GridFTP connections use: the user's local proxy, or one fetched
 * from a MyProxy server, with the parameters given beforehand or typed into a dialog.
 * Callers synchronize on the manager.
 */
public class CredentialManager
{
  /**
   * 12 * 3600 = 43200 seconds, the lifetime asked of the MyProxy server.
   */
  private static final int LIFETIME = 12 * 3600;

  private final Component _parent;
  /**
   * Stays null until a local proxy loads or a MyProxy fetch succeeds; a failed attempt leaves the
   * previous value.
   */
  private GSSCredential _credential = null;
  /**
   * Only ever set to true, and nothing resets it.
   */
  private boolean _canceled = false;
  private String _host = null;
  private int _port = MyProxy.DEFAULT_PORT;
  private String _username = null;
  private String _passphrase = null;

  /** @param parent - window for the MyProxy dialog; null: no user input */
  public CredentialManager(Component parent)
  {
    _parent = parent;
  }

  /**
   * Nothing is checked here; a null host, user name or passphrase makes getNewCredential fetch
   * nothing.
   */
  public void setMyProxyParameters(String host, int port, String username, String passphrase)
  {
    _host = host;
    _port = port;
    _username = username;
    _passphrase = passphrase;
  }

  public GSSCredential getCredential()
  {
    return _credential;
  }

  /**
   * Loads the local proxy (system property X509_USER_PROXY, else /tmp/x509up_u<uid>) and holds
   * it; null when there is none or it has expired.
   */
  public GSSCredential getLocalCredential()
  {
    try {
      // Any failure to read the proxy file returns null and keeps _credential as it was.
      X509Credential proxy = new X509Credential(CoGProperties.getDefault().getProxyFile());
      if (proxy.getTimeLeft() <= 0)
        return null;
      _credential = new GlobusGSSCredentialImpl(proxy, GSSCredential.INITIATE_AND_ACCEPT);
      return _credential;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Without a parent, or in a headless JVM, getNewCredential goes straight to the stored
   * parameters.
   */
  public boolean canGetUserInput()
  {
    return _parent != null && !GraphicsEnvironment.isHeadless();
  }

  public boolean wasCanceled()
  {
    return _canceled;
  }

  /**
   * Fetches a credential from the MyProxy server, asking for its parameters first when user input
   * is possible. Without input and without parameters it gets nothing.
   */
  public void getNewCredential(final String message) throws CredentialManagerException, MyProxyException
  {
    if (canGetUserInput()) {
      // A one-element array, because the Runnable can only write into an effectively final local.
      final boolean[] ok = new boolean[1];
      Runnable ask = new Runnable() { public void run() { ok[0] = askParameters(message); } };
      try {
        // The dialog must run on the event dispatch thread, and invokeAndWait throws when called
        // from that thread, so it runs directly there.
        if (SwingUtilities.isEventDispatchThread())
          ask.run();
        else
          SwingUtilities.invokeAndWait(ask);
      } catch (Exception e) {
        throw new CredentialManagerException("Error asking for MyProxy parameters", e);
      }
      // Cancel or closing the dialog both end up here.
      if (!ok[0]) {
        _canceled = true;
        throw new CredentialManagerException("Canceled by user.");
      }
    }
    // Quietly leaves _credential unchanged; an empty dialog field is "" and not null, so it still
    // goes on.
    if (_host == null || _username == null || _passphrase == null)
      return;
    _credential = new MyProxy(_host, _port).get(_username, _passphrase, LIFETIME);
  }

  private boolean askParameters(String message)
  {
    JTextField host = new JTextField(_host == null ? "" : _host, 20);
    JTextField port = new JTextField(String.valueOf(_port));
    JTextField username = new JTextField(_username == null ? "" : _username);
    JPasswordField passphrase = new JPasswordField(_passphrase == null ? "" : _passphrase);
    JPanel panel = new JPanel(new GridLayout(0, 2));
    panel.add(new JLabel("MyProxy host:"));
    panel.add(host);
    panel.add(new JLabel("MyProxy port:"));
    panel.add(port);
    panel.add(new JLabel("User name:"));
    panel.add(username);
    panel.add(new JLabel("Passphrase:"));
    panel.add(passphrase);
    int answer = JOptionPane.showConfirmDialog(_parent, new Object[] { message, panel },
      "MyProxy", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
    if (answer != JOptionPane.OK_OPTION)
      return false;
    // An unparseable port keeps the previous port without telling the user.
    int portnum = _port;
    try {
      portnum = Integer.parseInt(port.getText().trim());
    } catch (NumberFormatException e) {
    }
    // Every field is trimmed except the passphrase, which is taken exactly as typed.
    setMyProxyParameters(host.getText().trim(), portnum, username.getText().trim(),
      new String(passphrase.getPassword()));
    return true;
  }
}
