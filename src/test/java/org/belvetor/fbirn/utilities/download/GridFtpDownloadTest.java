/*
 * Runs WorkerDownloadFromCatalog against live GridFTP and MyProxy servers whose ports, data folder
 * and user reach the test as system properties, and checks the files, modification times and log
 * messages it leaves behind. setUp builds a fresh remote folder under gsi.data and attaches a
 * Handler to the worker's logger. Each test builds serial catalogs of gsiftp URLs into that folder
 * with start() or run() and inspects the result. count() then scans the messages the handler
 * collected, which start() clears before each run, so every count covers one run only.
 */
package org.belvetor.fbirn.utilities.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.belvetor.fbirn.utilities.CredentialManager;
import org.belvetor.fbirn.utilities.ExceptionCollection;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Catalogs of gsiftp:// URLs against the GridFTP and MyProxy servers that src/test/scripts/run-tests.sh
 * starts; skipped without them.
 */
public class GridFtpDownloadTest
{
  static final long REMOTE_TIME = 1577836800000L; // 2020-01-01T00:00:00Z
  /**
   * Paths under the remote "tree" folder; the nested d1/d2 and the sibling e1 make both the
   * tar-stream and the walking download create intermediate directories.
   */
  static final String[] TREE = { "top.txt", "d1/f2.txt", "d1/d2/f3.txt", "e1/f4.txt" };

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Logger.getLogger returns the one logger of that name, so the handler attached in setUp sees
   * whatever the worker logs through its class-named logger.
   */
  final Logger logger = Logger.getLogger(WorkerDownloadFromCatalog.class.getName());
  /**
   * Synchronized because publish can run on worker threads while the test reads; count() still
   * locks it while iterating, as a synchronized list requires.
   */
  final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
  final Handler handler = new Handler() {
    // formatMessage fills in the record's parameters, so count() matches the text as logged rather
    // than the raw pattern.
    public void publish(LogRecord record) { messages.add(new SimpleFormatter().formatMessage(record)); }
    public void flush() {}
    public void close() {}
  };
  File remote;

  @Before
  public void setUp() throws Exception
  {
    // Skips the test instead of failing it when the servers are absent; it must come before the
    // next line, where a missing gsi.data would make new File(null) throw.
    Assume.assumeTrue("needs the servers of run-tests.sh", System.getProperty("gsi.port") != null);
    // A new folder per test, so the first test's change to tree/top.txt cannot leak into the
    // others.
    remote = Files.createTempDirectory(new File(System.getProperty("gsi.data")).toPath(), "remote").toFile();
    // ownerOnly false grants read and traverse to every user, so a server process under another
    // account can still serve the folder.
    remote.setReadable(true, false);
    remote.setExecutable(true, false);
    write(new File(remote, "single.txt"), "single");
    for (String name : TREE)
      write(new File(remote, "tree/" + name), "content of " + name);
    // An empty remote file with the __DELETE__ prefix; the first test expects fetching it to move
    // the local old.txt into __DELETED__ rather than create a file.
    write(new File(remote, "__DELETE__old.txt"), "");
    // FINE lets records at FINE and above reach the handler; tearDown removes the handler so
    // handlers do not pile up on the shared logger across tests.
    logger.setLevel(Level.FINE);
    logger.addHandler(handler);
  }

  @After
  public void tearDown()
  {
    logger.removeHandler(handler);
  }

  static void write(File file, String content) throws Exception
  {
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    // Every written file, local or remote, gets REMOTE_TIME, so tests can check that downloads
    // keep the server's time and update-only can compare against a known value.
    file.setLastModified(REMOTE_TIME);
  }

  static String read(File file) throws Exception
  {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  URI url(String portProperty, String path)
  {
    return URI.create("gsiftp://localhost:" + System.getProperty(portProperty) + remote.getAbsolutePath() + "/" + path);
  }

  WorkerDownloadFromCatalog start(File dest, CredentialManager credman, boolean updateOnly, boolean dryRun, URI... urls)
  {
    DownloaderCatalog catalog = new DownloaderCatalog("gsi", DownloaderCatalog.SERIAL);
    for (URI url : urls)
      catalog.addEntry(WorkerDownloadFromCatalogTest.entry(url.getPath(), url));
    WorkerDownloadFromCatalog worker = new WorkerDownloadFromCatalog(catalog, dest, null, credman, updateOnly, dryRun, null, 100);
    // Cleared before execute, not after, so no message the worker logs early is lost.
    messages.clear();
    worker.execute();
    return worker;
  }

  /** Runs a serial catalog of the given URLs into dest and waits for its progress to reach 100. */
  WorkerDownloadFromCatalog run(File dest, CredentialManager credman, boolean updateOnly, boolean dryRun, URI... urls) throws Exception
  {
    WorkerDownloadFromCatalog worker = start(dest, credman, updateOnly, dryRun, urls);
    // Waits up to 120 s for the background work, rethrowing its failure wrapped in an
    // ExecutionException; progress is then polled up to 10 s until it reads 100.
    worker.get(120, TimeUnit.SECONDS);
    WorkerDownloadFromCatalogTest.awaitProgress(worker, 100);
    return worker;
  }

  int count(String text)
  {
    int n = 0;
    synchronized (messages) {
      for (String message : messages)
        if (message.startsWith("gsi | ") && message.contains(text))
          n++;
    }
    return n;
  }

  /** Threads of a plain executor that wait for a task that will never come. */
  static int idleExecutorThreads()
  {
    int n = 0;
    for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
      for (StackTraceElement frame : thread.getValue())
        if (thread.getKey().getName().startsWith("pool-") && frame.getClassName().equals("java.util.concurrent.LinkedBlockingQueue")
          && frame.getMethodName().equals("take"))
          n++;
    return n;
  }

  void assertTreeArrived(File tree) throws Exception
  {
    for (String name : TREE) {
      File file = new File(tree, name);
      assertEquals("content of " + name, read(file));
      assertEquals(name, REMOTE_TIME, file.lastModified());
    }
  }

  @Test
  public void popenServerFetchesFileAndTreeThenUpdatesOnlyWhatChanged() throws Exception
  {
    File dest = tmp.newFolder("dest");
    write(new File(dest, "old.txt"), "to be moved");
    // Baseline taken before the run, so idle pool threads left by other tests do not break the
    // later comparison.
    int idleThreads = idleExecutorThreads();
    // With the local proxy no MyProxy dialog opens, though the manager could ask in a window.
    run(dest, new CredentialManager(new JFrame()), false, false, url("gsi.port", "single.txt"), url("gsi.port", "tree"), url("gsi.port", "__DELETE__old.txt"));

    assertEquals("single", read(new File(dest, "single.txt")));
    assertEquals(REMOTE_TIME, new File(dest, "single.txt").lastModified());
    assertTreeArrived(new File(dest, "tree"));
    assertTrue(messages.toString(), count("Downloading (with tar-stream)") > 0);
    // Passes only once the pool threads used during the tar-stream download have ended, bringing
    // the idle count back to the baseline.
    CatalogWindowTest.await("untar threads ended", () -> idleExecutorThreads() == idleThreads);
    assertFalse(new File(dest, "old.txt").exists());
    assertEquals("to be moved", read(new File(dest, "__DELETED__/old.txt")));

    // Update-only: a local change that keeps the remote time stays, the file newer on the server comes again.
    File kept = new File(dest, "tree/d1/f2.txt");
    // write stamps REMOTE_TIME, so this local change keeps the remote time and update-only must
    // leave it alone.
    write(kept, "kept");
    File changed = new File(remote, "tree/top.txt");
    Files.write(changed.toPath(), "changed".getBytes(StandardCharsets.UTF_8));
    // One hour newer on the server than the local copy.
    changed.setLastModified(REMOTE_TIME + 3600000);
    run(dest, new CredentialManager(null), true, false, url("gsi.port", "tree"));

    assertEquals("changed", read(new File(dest, "tree/top.txt")));
    assertEquals("kept", read(kept));
    // Exactly one download, top.txt; the other three tree files have to be skipped.
    assertEquals(messages.toString(), 1, count("Downloading '"));
    assertTrue(messages.toString(), count("Skipped up-to-date") > 0);
  }

  @Test
  public void dryRunCreatesNothing() throws Exception
  {
    File dest = tmp.newFolder("dest");
    // Mixes the popen and non-popen servers, so both the file path and the folder path are
    // dry-run.
    run(dest, new CredentialManager(null), false, true, url("gsi.port", "single.txt"), url("gsi.nopopen.port", "tree"));
    assertEquals(0, dest.list().length);
    assertTrue(messages.toString(), count("(not) Downloading '") > 0);
    assertTrue(messages.toString(), count("(not) Making directory") > 0);
  }

  @Test
  public void serverWithoutPopenWalksTheTree() throws Exception
  {
    File dest = tmp.newFolder("dest");
    run(dest, new CredentialManager(null), false, false, url("gsi.nopopen.port", "tree"));
    assertTreeArrived(new File(dest, "tree"));
    // The server without popen must never be offered a tar stream, so not one message mentions it.
    assertEquals(0, count("tar-stream"));
  }

  /** Options of the MyProxy dialog that shows next: its message and host field, after answering it. */
  static String answerMyProxyDialog(int option) throws Exception
  {
    JOptionPane pane = CatalogWindowTest.find(CatalogWindowTest.awaitDialog(), JOptionPane.class);
    String[] shown = new String[1];
    // Reads the dialog and answers it on the event thread; the one-element array carries the text
    // out of the lambda.
    SwingUtilities.invokeAndWait(() -> {
      shown[0] = ((Object[]) pane.getMessage())[0] + " | " + CatalogWindowTest.find(pane, JTextField.class).getText();
      pane.setValue(option);
    });
    return shown[0];
  }

  @Test
  public void credentialFromMyProxyWithoutLocalProxy() throws Exception
  {
    String proxy = System.getProperty("X509_USER_PROXY");
    // Points the proxy at a file that never exists, so a credential has to come from MyProxy; the
    // finally block restores the old value.
    System.setProperty("X509_USER_PROXY", new File(tmp.getRoot(), "no-proxy.pem").getPath());
    try {
      // In a window the dialog asks again after a refused passphrase; Cancel stops the asking.
      CredentialManager credman = new CredentialManager(new JFrame());
      credman.setMyProxyParameters("localhost", Integer.getInteger("myproxy.port"), System.getProperty("myproxy.user"), "wrong passphrase");
      WorkerDownloadFromCatalog worker = start(tmp.newFolder("asked"), credman, false, false, url("gsi.port", "single.txt"));
      // OK retries with the same wrong passphrase, so a second dialog shows the MyProxy error, and
      // Cancel ends the asking.
      assertEquals("Please enter MyProxy and GridFTP connection parameters | localhost", answerMyProxyDialog(JOptionPane.OK_OPTION));
      assertTrue(answerMyProxyDialog(JOptionPane.CANCEL_OPTION).startsWith("org.globus.myproxy.MyProxyException"));
      try {
        worker.get(60, TimeUnit.SECONDS);
        fail("a canceled credential should fail the catalog");
      } catch (ExecutionException e) {
        // ExecutionException wraps the worker's exception, whose cause is the ExceptionCollection.
        assertEquals("Error getting new credential", ((ExceptionCollection) e.getCause().getCause()).getList().get(0).getMessage());
      }
      assertTrue(credman.wasCanceled());

      File dest = tmp.newFolder("dest");
      // Without a window nothing can ask, so the correct passphrase must be enough.
      credman = new CredentialManager(null);
      credman.setMyProxyParameters("localhost", Integer.getInteger("myproxy.port"), System.getProperty("myproxy.user"), System.getProperty("myproxy.passphrase"));
      run(dest, credman, false, false, url("gsi.port", "single.txt"));
      assertEquals("single", read(new File(dest, "single.txt")));

      credman = new CredentialManager(null);
      credman.setMyProxyParameters("localhost", Integer.getInteger("myproxy.port"), System.getProperty("myproxy.user"), "wrong passphrase");
      try {
        // Without a window a wrong passphrase fails the catalog at once instead of opening a
        // dialog.
        run(tmp.newFolder("dest2"), credman, false, false, url("gsi.port", "single.txt"));
        fail("a wrong passphrase should fail the catalog");
      } catch (ExecutionException e) {
        ExceptionCollection errors = (ExceptionCollection) e.getCause().getCause();
        assertTrue(errors.getList().get(0).getMessage().startsWith("Can't get valid credential ("));
      }
    } finally {
      System.setProperty("X509_USER_PROXY", proxy);
    }
  }
}
