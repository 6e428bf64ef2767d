/*
 * Turns a throwable into text for an error message box. The stack trace is printed into a string
 * and placed below the message in a read-only text area. That area sits in a fixed 600 by 300
 * scroll pane, which show() puts in an error dialog.
 */
package org.belvetor.fbirn.utilities;

import java.awt.Component;
import java.awt.Dimension;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows an exception's message and stack trace in a scrollable, read-only view.
 */
public class ExceptionDialog
{
  public static String getStackTraceAsString(Throwable t)
  {
    StringWriter writer = new StringWriter();
    t.printStackTrace(new PrintWriter(writer));
    return writer.toString();
  }

  public static JScrollPane getScrollPane(Throwable t)
  {
    // A null message is shown as the word null by string concatenation.
    JTextArea area = new JTextArea(t.getMessage() + "\n\n" + getStackTraceAsString(t));
    area.setEditable(false);
    // Puts the caret at the start so the scroll pane opens on the message rather than on the end
    // of the trace.
    area.setCaretPosition(0);
    JScrollPane pane = new JScrollPane(area);
    pane.setPreferredSize(new Dimension(600, 300));
    return pane;
  }

  public static void show(Component parent, Throwable t)
  {
    JOptionPane.showMessageDialog(parent, getScrollPane(t), "Error", JOptionPane.ERROR_MESSAGE);
  }
}
