/*
 * Plain-text editor kit whose document is a DefaultStyledDocument over an AppendOnlyFileContent
 * for the given file; the document is built on the first request and reused afterwards.
 */
package org.belvetor.fbirn.utilities;

import java.io.File;

import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledEditorKit;

public class AppendOnlyStyledEditorKit extends StyledEditorKit
{
  public AppendOnlyStyledEditorKit(File file)
  {
    this._file = file;
  }

  @Override
  public String getContentType()
  {
    return "text/plain";
  }
  @Override
  public Document createDefaultDocument()
  {
    if (_doc == null)
      _doc = new DefaultStyledDocument(new AppendOnlyFileContent(_file),
        new StyleContext());
    return _doc;
  }
  public DefaultStyledDocument getDocument()
  {
    createDefaultDocument();
    return _doc;
  }
  File _file;
  DefaultStyledDocument _doc;
}
