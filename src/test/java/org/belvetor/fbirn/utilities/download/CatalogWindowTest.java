/*
 * Drives WorkerDownloadFromCatalog in a real JFrame and checks what its rows, borders and error
 * dialog show. start() opens the frame on the event thread, hangs the catalog on the shared
 * GridBagLayout panel and runs the worker. Helpers poll for conditions, find the showing dialog
 * and read its tabs. One test uses local files, one present and one missing. The cancel tests use
 * a local HTTP server that holds requests on a latch, so buttons can be clicked while a download
 * is open.
 */
package org.belvetor.fbirn.utilities.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.belvetor.fbirn.utilities.CredentialManager;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/** A catalog with a parent panel in a JFrame, under Xvfb. */
public class CatalogWindowTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Assigned inside start() on the event thread; the CredentialManager gets it as the parent for
   * its dialog.
   */
  JFrame frame;
  final JPanel panel = new JPanel(new GridBagLayout());

  @After
  public void tearDown() throws Exception
  {
    // Disposes every window, dialogs the worker opened included, so a later test's awaitDialog
    // finds none of them.
    SwingUtilities.invokeAndWait(() -> { for (Window w : Window.getWindows()) w.dispose(); });
  }

  static void await(String what, BooleanSupplier condition) throws Exception
  {
    // Polls every 50 ms for up to 600 tries, about 30 seconds, then asserts once more so a timeout
    // fails with the given text.
    for (int i = 0; i < 600 && !condition.getAsBoolean(); i++)
      Thread.sleep(50);
    assertTrue(what, condition.getAsBoolean());
  }

  WorkerDownloadFromCatalog start(DownloaderCatalog catalog) throws Exception
  {
    SwingUtilities.invokeAndWait(() -> {
      frame = new JFrame("catalog");
      frame.add(panel);
      frame.pack();
      frame.setVisible(true);
    });
    // Set before execute(), so the panel is in place before the worker starts.
    catalog.setParentPanel(panel);
    WorkerDownloadFromCatalog worker = new WorkerDownloadFromCatalog(catalog, tmp.newFolder("dest"), null, new CredentialManager(frame), false, false, null, 100);
    worker.execute();
    return worker;
  }

  static JDialog awaitDialog() throws Exception
  {
    JDialog[] dialog = new JDialog[1];
    await("a dialog", () -> {
      // Scans all windows for a showing JDialog; when several are found, the last one wins.
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w.isShowing())
          dialog[0] = (JDialog) w;
      return dialog[0] != null;
    });
    return dialog[0];
  }

  /** The error dialog that done() opens: its tabs' texts, after closing it. */
  static String closeErrorDialog() throws Exception
  {
    JDialog[] dialog = { awaitDialog() };
    StringBuilder text = new StringBuilder();
    SwingUtilities.invokeAndWait(() -> {
      JTabbedPane tabs = find(dialog[0], JTabbedPane.class);
      for (int i = 0; i < tabs.getTabCount(); i++)
        text.append(tabs.getTitleAt(i)).append(": ").append(find((Container) tabs.getComponentAt(i), JTextArea.class).getText());
      dialog[0].dispose();
    });
    return text.toString();
  }

  /**
   * Depth-first search that returns the first component of the type, or null when there is none.
   */
  static <T> T find(Container c, Class<T> type)
  {
    for (Component child : c.getComponents()) {
      if (type.isInstance(child))
        return type.cast(child);
      T found = (child instanceof Container ? find((Container) child, type) : null);
      if (found != null)
        return found;
    }
    return null;
  }

  @Test
  public void rowsShowResultsAndErrorsReachBorderAndDialog() throws Exception
  {
    File good = tmp.newFile("good.txt");
    // top runs serially: its own entry first, then the parallel subcatalog whose "missing" entry
    // points at a file that does not exist.
    DownloaderCatalog top = new DownloaderCatalog("top", DownloaderCatalog.SERIAL);
    DownloaderCatalogEntry first = WorkerDownloadFromCatalogTest.entry("first", good.toURI());
    top.addEntry(first);
    DownloaderCatalog sub = new DownloaderCatalog("sub", DownloaderCatalog.PARALLEL);
    DownloaderCatalogEntry ok = WorkerDownloadFromCatalogTest.entry("ok", good.toURI());
    DownloaderCatalogEntry missing = WorkerDownloadFromCatalogTest.entry("missing", new File(tmp.getRoot(), "missing.txt").toURI());
    sub.addEntry(ok);
    sub.addEntry(missing);
    top.addCatalog(sub);
    // Height before any rows; the final assert shows the panel grew to hold them.
    int height = panel.getHeight();
    start(top);

    String dialog = closeErrorDialog();
    assertTrue(dialog, dialog.startsWith("Error 0: Error downloading '") && dialog.contains("missing.txt"));
    // Exactly one error tab is expected, from the missing file.
    assertEquals(1, dialog.split("Error \\d: ").length - 1);
    // The rows and border may still be updating after the dialog opens, so they are polled for.
    await("rows and border finished", () -> "Completed.".equals(ok.getMessageLabel().getText())
      && missing.getMessageLabel().getText().startsWith("ERR: ") && sub.getBorder().getTitle().startsWith("sub (ERR: "));
    assertEquals(100, ok.getProgressBar().getValue());
    assertEquals("Completed.", first.getMessageLabel().getText());
    assertTrue(missing.getMessageLabel().getText(), missing.getMessageLabel().getText().contains("missing.txt"));
    // The first child of the status line under the subcatalog's title holds its summary.
    assertEquals("Completed with 1 errors.", ((JLabel) sub.getSubPanels().getHiddenPanel().getComponent(0)).getText());
    assertTrue(ok.getCancelButton().getIcon().getIconWidth() > 0 && ok.getRefreshButton().getIcon().getIconWidth() > 0);
    // The parallel subcatalog's rows sit in its own sub panel, not directly in the top panel.
    assertTrue(SwingUtilities.isDescendingFrom(ok.getProgressBar(), sub.getSubPanels().getSubPanel()));
    assertTrue(panel.getHeight() > height);
  }

  @Test
  public void canceledEntryOfAParallelCatalogRunsAgainFromRefresh() throws Exception
  {
    cancelAndRefresh(DownloaderCatalog.PARALLEL);
  }

  @Test
  public void canceledEntryOfASerialCatalogRunsAgainFromRefreshWhileTheNextStarts() throws Exception
  {
    cancelAndRefresh(DownloaderCatalog.SERIAL);
  }

  void cancelAndRefresh(int downloadType) throws Exception
  {
    // slowRequests counts requests to /slow, slowArrived signals each held one, and hold keeps
    // requests waiting until it is released.
    AtomicInteger slowRequests = new AtomicInteger();
    Semaphore slowArrived = new Semaphore(0);
    CountDownLatch hold = new CountDownLatch(1);
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", exchange -> {
      try {
        // The first two /slow requests block and are never answered; the third is answered at
        // once.
        if (exchange.getRequestURI().getPath().equals("/slow") && slowRequests.incrementAndGet() <= 2) {
          slowArrived.release();
          hold.await(30, TimeUnit.SECONDS); // the two canceled tries get no answer
        } else {
          // /other also waits on hold, so it stays unfinished while /slow is canceled and retried.
          if (!exchange.getRequestURI().getPath().equals("/slow"))
            hold.await(30, TimeUnit.SECONDS);
          byte[] body = ("content of " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
          exchange.sendResponseHeaders(200, body.length);
          try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
          }
        }
      } catch (InterruptedException e) {
      }
      exchange.close();
    });
    server.start();
    try {
      // The server was bound to port 0; the port the system chose is read back here.
      String base = "http://127.0.0.1:" + server.getAddress().getPort();
      DownloaderCatalog catalog = new DownloaderCatalog("catalog", downloadType);
      DownloaderCatalogEntry slow = WorkerDownloadFromCatalogTest.entry("slow", URI.create(base + "/slow"));
      DownloaderCatalogEntry other = WorkerDownloadFromCatalogTest.entry("other", URI.create(base + "/other"));
      catalog.addEntry(slow);
      catalog.addEntry(other);
      WorkerDownloadFromCatalog worker = start(catalog);

      // Each round waits for a /slow request and clicks cancel. It then expects an "ERR: " row
      // with refresh enabled and clicks refresh to start a new try, so the third try after two
      // rounds succeeds.
      for (int attempt = 1; attempt <= 2; attempt++) {
        assertTrue(slowArrived.tryAcquire(30, TimeUnit.SECONDS));
        JButton cancel = slow.getCancelButton();
        await("cancel enabled", cancel::isEnabled);
        SwingUtilities.invokeAndWait(cancel::doClick);
        JButton refresh = slow.getRefreshButton();
        await("refresh enabled", refresh::isEnabled);
        assertTrue(slow.getMessageLabel().getText(), slow.getMessageLabel().getText().startsWith("ERR: "));
        SwingUtilities.invokeAndWait(refresh::doClick);
      }

      await("slow entry completed again", () -> "Completed.".equals(slow.getMessageLabel().getText()));
      File dest = new File(tmp.getRoot(), "dest");
      assertEquals("content of /slow", new String(java.nio.file.Files.readAllBytes(new File(dest, "slow").toPath()), StandardCharsets.UTF_8));
      // Three requests: two canceled tries and the one that completed.
      assertEquals(3, slowRequests.get());
      // other is still held by the latch, whether it runs beside slow or after it.
      assertTrue(!other.getMessageLabel().getText().startsWith("Completed"));
      // Releases /other so the catalog can finish and open its error dialog.
      hold.countDown();
      String errors = closeErrorDialog(); // each canceled try counts once as the catalog's error
      assertEquals(errors, 2, errors.split("Error \\d: ").length - 1);
      await("catalog done", worker::isDone);
      assertEquals("content of /other", new String(java.nio.file.Files.readAllBytes(new File(dest, "other").toPath()), StandardCharsets.UTF_8));
    } finally {
      // countDown has no effect once the count is zero; here it frees any handler still waiting
      // when an assert failed earlier.
      hold.countDown();
      // Stops at once, without waiting for open exchanges.
      server.stop(0);
    }
  }
}
