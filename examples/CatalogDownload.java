import java.awt.GridBagLayout;
import java.io.File;
import java.net.URI;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.belvetor.fbirn.utilities.CredentialManager;
import org.belvetor.fbirn.utilities.download.DownloaderCatalog;
import org.belvetor.fbirn.utilities.download.DownloaderCatalogEntry;
import org.belvetor.fbirn.utilities.download.WorkerDownloadFromCatalog;

/**
 * Downloads the URLs given after a destination folder into that folder, one row each in a window.
 * A missing GSI credential is asked for in the MyProxy dialog.
 */
public class CatalogDownload
{
  public static void main(String[] args) throws Exception
  {
    // args[0] is the destination folder, and every later argument is a URL to fetch into it.
    File dest = new File(args[0]);
    final JFrame frame = new JFrame("Catalog download");
    final JPanel panel = new JPanel(new GridBagLayout());
    // The frame is built and shown on the event dispatch thread and is visible before any row is
    // added to its panel.
    SwingUtilities.invokeAndWait(() -> {
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      frame.add(panel);
      frame.pack();
      frame.setVisible(true);
    });

    DownloaderCatalog catalog = new DownloaderCatalog(dest.getName(), DownloaderCatalog.PARALLEL);
    for (int i = 1; i < args.length; i++) {
      DownloaderCatalogEntry entry = new DownloaderCatalogEntry();
      entry.setName(args[i]);
      entry.setURI(URI.create(args[i]));
      catalog.addEntry(entry);
    }
    catalog.setParentPanel(panel);
    // Giving the frame as parent lets the MyProxy dialog open over this window; the visible frame
    // keeps the JVM running after main returns.
    new WorkerDownloadFromCatalog(catalog, dest, null, new CredentialManager(frame), false, false, null, 100).execute();
  }
}
