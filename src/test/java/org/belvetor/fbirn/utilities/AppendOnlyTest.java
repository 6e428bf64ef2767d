/*
 * Tests the append-only text classes. A file-backed content writes inserts at its end and cuts
 * from an offset to the end. A document keeps one line element per line as text is appended or cut
 * from the tail. A styled document splits a long insert into fragments, and an editor kit writes a
 * pane's appended text to its file and loads it again. Each file lives in a JUnit temporary
 * folder.
 */
package org.belvetor.fbirn.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.GapContent;
import javax.swing.text.Position;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AppendOnlyTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Reads the file back as UTF-8, so the asserts compare what reached disk and not what the
   * content holds in memory.
   */
  static String text(File file) throws Exception
  {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  /**
   * Counts live non-daemon threads; comparing the count before and after construction shows
   * whether the content started a thread that would keep the JVM running.
   */
  static int nonDaemonThreads()
  {
    int n = 0;
    for (Thread thread : Thread.getAllStackTraces().keySet())
      if (thread.isAlive() && !thread.isDaemon())
        n++;
    return n;
  }

  @Test
  public void fileContentAppendsReopensAndCutsUtf8Text() throws Exception
  {
    File file = tmp.newFile("log.txt");
    int nonDaemon = nonDaemonThreads();
    AppendOnlyFileContent content = new AppendOnlyFileContent(file);
    assertEquals("its sweeper keeps no JVM alive", nonDaemon, nonDaemonThreads());
    content.insertString(0, "hello\nwörld\n");
    // Offset 12 is the current length: "hello\n" has 6 chars and "wörld\n" 6 more, with ö one char
    // though two UTF-8 bytes.
    content.insertString(12, "third");
    assertEquals("hello\nwörld\nthird", content.getString(0, 17));
    assertEquals("hello\nwörld\nthird", text(file));
    try {
      // Offset 3 lies inside the text, so the content must throw instead of writing.
      content.insertString(3, "x");
      fail("an insert before the end must be refused");
    } catch (BadLocationException expected) {
    }

    AppendOnlyFileContent reopened = new AppendOnlyFileContent(file);
    // The file holds 17 chars; the test expects the reopened content to report a final "\n" after
    // them, 18 in all.
    assertEquals(18, reopened.length());
    assertEquals("hello\nwörld\nthird\n", reopened.getString(0, 18));

    // Cuts from char 9 to the end, leaving "hello\nwör"; on disk that is byte 10, since ö takes
    // two bytes, and the file must be truncated there without splitting ö.
    reopened.remove(9, 8);
    assertEquals("hello\nwör", reopened.getString(0, 9));
    assertEquals("hello\nwör", text(file));

    Position position = reopened.createPosition(5);
    reopened.setText("ab");
    assertEquals("ab", text(file));
    // The position at 5 lies past the 2 chars of "ab", so it is expected at 3.
    assertEquals(3, position.getOffset()); // past the new text, as after any removal and append
  }

  @Test
  public void concurrentReadersEachGetTheirOwnChunk() throws Exception
  {
    // Two 4000-char chunks, each read 2000 times by its own thread; any read that returns the
    // other chunk's data or a mix counts as wrong.
    final AppendOnlyFileContent content = new AppendOnlyFileContent(tmp.newFile("shared.txt"));
    final String[] chunks = { "a".repeat(4000), "b".repeat(4000) };
    content.insertString(0, chunks[0]);
    content.insertString(4000, chunks[1]);
    ExecutorService readers = Executors.newFixedThreadPool(2);
    List<Future<Integer>> wrong = new ArrayList<Future<Integer>>();
    for (int c = 0; c < 2; c++) {
      final int chunk = c;
      wrong.add(readers.submit(() -> {
        int n = 0;
        for (int i = 0; i < 2000; i++)
          if (!chunks[chunk].equals(content.getString(4000 * chunk, 4000)))
            n++;
        return n;
      }));
    }
    // get() waits for each reader and rethrows anything it threw.
    for (Future<Integer> w : wrong)
      assertEquals(Integer.valueOf(0), w.get());
    readers.shutdown();
  }

  @Test
  public void documentMapsOffsetsToLines() throws Exception
  {
    // A GapContent backs this document, so line handling is tested apart from any file.
    JTextArea area = new JTextArea(new AppendOnlyDocument(new GapContent()));
    area.getDocument().insertString(0, "ab\ncd\nef\ngh", null);
    int[] lineOfOffset = { 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3 };
    for (int offset = 0; offset < lineOfOffset.length; offset++)
      assertEquals("offset " + offset, lineOfOffset[offset], area.getLineOfOffset(offset));
    for (int line = 0; line < 4; line++)
      assertEquals(3 * line, area.getLineStartOffset(line));
    assertEquals(4, area.getLineOfOffset(11)); // the end element

    // Cuts "ef\ngh", the last five chars from offset 6, keeping "ab\ncd\n".
    area.getDocument().remove(6, 5);
    assertEquals("ab\ncd\n", area.getText());
    assertEquals(1, area.getLineOfOffset(5));
    Element root = area.getDocument().getDefaultRootElement();
    assertEquals(3, root.getElementCount()); // two lines and the end

    int[] lengthSeen = new int[1];
    area.getDocument().addDocumentListener(new DocumentListener() {
      public void insertUpdate(DocumentEvent e) {}
      public void removeUpdate(DocumentEvent e) { lengthSeen[0] = e.getDocument().getLength(); }
      public void changedUpdate(DocumentEvent e) {}
    });
    // Cuts "d\n" from offset 4; the listener checks that getLength is already 4 when removeUpdate
    // runs.
    area.getDocument().remove(4, 2);
    assertEquals(4, lengthSeen[0]);
    assertEquals(4, root.getElement(1).getEndOffset()); // the kept line ends at the cut
    try {
      // Offset 0 with length 1 leaves text after the cut, so it must be refused and the text left
      // unchanged.
      area.getDocument().remove(0, 1);
      fail("a remove that does not reach the end must be refused");
    } catch (BadLocationException expected) {
    }
    assertEquals("ab\nc", area.getText());
    assertEquals(1, area.getLineOfOffset(3));
  }

  @Test
  public void styledDocumentSplitsALongInsertIntoFragments() throws Exception
  {
    AppendOnlyStyledDocument doc = new AppendOnlyStyledDocument(new AppendOnlyFileContent(tmp.newFile("styled.txt")));
    doc.insertString(0, "head\n", null);
    StringBuilder longText = new StringBuilder();
    for (int i = 0; i < 1000; i++)
      longText.append("line ").append(i % 10).append("..\n");
    // Each of the 1000 lines is "line N..\n", 9 chars, so this inserts 9000 chars after the 5 of
    // "head\n".
    doc.insertString(5, longText.toString(), null);

    assertEquals("head\n" + longText, doc.getText(0, doc.getLength()));
    Element root = doc.getDefaultRootElement();
    assertEquals(3, root.getElementCount()); // "head" and two fragments of the rest
    // Uses <= so the end offset must also map to an element.
    for (int offset = 0; offset <= doc.getLength(); offset++)
      assertNotNull("offset " + offset, doc.getCharacterElement(offset));
  }

  @Test
  public void editorKitKeepsAppendedTextInItsFile() throws Exception
  {
    File file = tmp.newFile("view.txt");
    JTextPane pane = new JTextPane();
    pane.setEditorKit(new AppendOnlyStyledEditorKit(file));
    Document doc = pane.getDocument();
    // Each insert at getLength is an append, so the file grows with every line.
    doc.insertString(doc.getLength(), "first line\n", null);
    doc.insertString(doc.getLength(), "second line\n", null);
    assertEquals("first line\nsecond line\n", text(file));

    JTextPane again = new JTextPane();
    // A new kit on the same file loads the saved text into the second pane.
    again.setEditorKit(new AppendOnlyStyledEditorKit(file));
    assertEquals("first line\nsecond line\n", again.getText());
  }
}
