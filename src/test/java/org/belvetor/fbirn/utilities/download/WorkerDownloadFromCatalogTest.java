/*
 * Runs WorkerDownloadFromCatalog on local file: URIs, with no servers. start() builds a serial
 * catalog holding a.txt plus a parallel subcatalog, runs it into a destination folder and returns
 * the worker. One test checks that every file arrives, the other that a missing source fails the
 * run with one collected error while the other files still arrive. entry, read and awaitProgress
 * are static so GridFtpDownloadTest reuses them.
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
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.belvetor.fbirn.utilities.CredentialManager;
import org.belvetor.fbirn.utilities.ExceptionCollection;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WorkerDownloadFromCatalogTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  static DownloaderCatalogEntry entry(String name, URI uri)
  {
    DownloaderCatalogEntry entry = new DownloaderCatalogEntry();
    entry.setName(name);
    entry.setURI(uri);
    return entry;
  }

  URI source(String name) throws Exception
  {
    // Sources live under src/ in the temporary root, apart from the dest folder each test creates,
    // and each file's content names it, e.g. "content of b.txt".
    File file = new File(tmp.getRoot(), "src/" + name);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), ("content of " + name).getBytes(StandardCharsets.UTF_8));
    return file.toURI();
  }

  static String read(File file) throws Exception
  {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  static void awaitProgress(WorkerDownloadFromCatalog worker, int value) throws Exception
  {
    // Polls at most 200 times, 50 ms apart, about 10 s; it stops early once the value is reached,
    // and the assert reports the last value seen.
    for (int i = 0; i < 200 && worker.getProgress() != value; i++)
      Thread.sleep(50);
    assertEquals(value, worker.getProgress());
  }

  /** A serial catalog "top" holding a.txt and a parallel subcatalog "sub" with the given entries. */
  WorkerDownloadFromCatalog start(File dest, DownloaderCatalogEntry... subEntries) throws Exception
  {
    DownloaderCatalog top = new DownloaderCatalog("top", DownloaderCatalog.SERIAL);
    top.addEntry(entry("a", source("a.txt")));
    DownloaderCatalog sub = new DownloaderCatalog("sub", DownloaderCatalog.PARALLEL);
    for (DownloaderCatalogEntry e : subEntries)
      sub.addEntry(e);
    top.addCatalog(sub);
    // A CredentialManager without a window; file: URIs should need no credential.
    WorkerDownloadFromCatalog worker = new WorkerDownloadFromCatalog(top, dest, null, new CredentialManager(null), false, false, null, 100);
    worker.execute();
    return worker;
  }

  @Test
  public void serialCatalogWithParallelSubcatalogFetchesEveryFile() throws Exception
  {
    File dest = tmp.newFolder("dest");
    WorkerDownloadFromCatalog worker = start(dest, entry("b", source("b.txt")), entry("c", source("c.txt")));
    worker.get(30, TimeUnit.SECONDS);
    for (String name : new String[] { "a.txt", "b.txt", "c.txt" })
      assertEquals("content of " + name, read(new File(dest, name)));
    awaitProgress(worker, 100);
  }

  @Test
  public void missingFileEndsWithCollectedErrorWhileTheOthersArrive() throws Exception
  {
    File dest = tmp.newFolder("dest");
    // A URI to a file that is never written, making one entry of the parallel subcatalog fail.
    URI missing = new File(tmp.getRoot(), "src/missing.txt").toURI();
    WorkerDownloadFromCatalog worker = start(dest, entry("b", source("b.txt")), entry("gone", missing));
    try {
      worker.get(30, TimeUnit.SECONDS);
      fail("the catalog should fail");
    } catch (ExecutionException e) {
      // The failure arrives as a DownloadException whose cause collects the errors of individual
      // entries.
      DownloadException error = (DownloadException) e.getCause();
      ExceptionCollection errors = (ExceptionCollection) error.getCause();
      // Exactly one error, so the good entries added nothing to the collection.
      assertEquals(1, errors.getList().size());
      assertTrue(errors.getList().get(0).getMessage(), errors.getList().get(0).getMessage().contains("missing.txt"));
    }
    assertEquals("content of a.txt", read(new File(dest, "a.txt")));
    assertEquals("content of b.txt", read(new File(dest, "b.txt")));
    // The run failed on its own; it was not cancelled.
    assertFalse(worker.isCancelled());
  }
}
