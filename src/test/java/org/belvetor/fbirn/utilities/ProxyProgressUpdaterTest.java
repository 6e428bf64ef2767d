/*
 * Tests a proxy that merges several progress updaters into one stream for its own listeners. A
 * Source stub forwards each call straight to its listeners, and a recording listener turns every
 * event into a string. The expected strings show how the proxy labels messages with an updater's
 * name and counts started updaters. They also show it sending its own finish only after every
 * updater has finished or been removed.
 */
package org.belvetor.fbirn.utilities;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ProxyProgressUpdaterTest
{
  /** An updater that hands its events straight to its listeners. */
  static class Source implements ProgressUpdater
  {
    /**
     * Listeners are called in the order they were added, with the Source passed as the updater.
     */
    final List<ProgressListener> listeners = new ArrayList<ProgressListener>();
    public void addProgressListener(ProgressListener l) { listeners.add(l); }
    public void removeProgressListener(ProgressListener l) { listeners.remove(l); }
    void start(String m) { for (ProgressListener l : listeners) l.progressStart(this, m); }
    void update(double v, String m) { for (ProgressListener l : listeners) l.progressUpdate(this, v, m); }
    void finish(String m) { for (ProgressListener l : listeners) l.progressFinish(this, m); }
  }

  final List<String> events = new ArrayList<String>();

  /**
   * Builds a proxy with the given id whose single listener appends to the shared events list.
   */
  ProxyProgressUpdater proxy(String id)
  {
    ProxyProgressUpdater proxy = new ProxyProgressUpdater(id);
    proxy.addProgressListener(new ProgressListener() {
      public void progressStart(ProgressUpdater u, String m) { events.add("start " + m); }
      public void progressUpdate(ProgressUpdater u, double v, String m) { events.add("update " + v + " " + m); }
      public void progressFinish(ProgressUpdater u, String m) { events.add("finish " + m); }
    });
    return proxy;
  }

  @Test
  public void consolidatesTwoUpdatersIntoOneStartAverageAndFinish()
  {
    ProxyProgressUpdater proxy = proxy("ALL");
    Source named = new Source();
    Source unnamed = new Source();
    proxy.addUpdater(named, "A");
    proxy.addUpdater(unnamed);

    named.start("go");
    unnamed.start("go too");
    named.update(1.5, "half");
    unnamed.update(-1, null);
    named.finish("done");
    unnamed.finish(null);

    // The second start arrives as an update carrying the count of started updaters. An unnamed
    // null message passes through as null, and the named finish arrives as an update. Only after
    // both finish does the proxy send its own finish with its id and "Finished.".
    assertEquals(Arrays.asList("start [A] go", "update 0.0 [2/2] go too", "update 0.5 [A] half",
      "update 0.5 null", "update 0.5 [A] done", "finish null", "finish [ALL] Finished."), events);
  }

  @Test
  public void removedStartedUpdaterNoLongerHoldsBackTheFinish()
  {
    // A null id; the last expected event carries the kept updater's own message "done".
    ProxyProgressUpdater proxy = proxy(null);
    Source kept = new Source();
    Source removed = new Source();
    proxy.addUpdater(kept);
    proxy.addUpdater(removed);
    kept.start("go");
    removed.start("go");
    // Removing a started, unfinished updater must let the kept updater's finish end the proxy's
    // run.
    proxy.removeUpdater(removed);
    kept.finish("done");
    assertEquals("finish done", events.get(events.size() - 1));
  }
}
