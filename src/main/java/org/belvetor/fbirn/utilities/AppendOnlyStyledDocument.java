/*
 * Adapts an AbstractDocument.Content into a StyledDocument that only grows. Text is stored in the
 * content, and a flat tree tracks its offsets: one root element over leaf fragments, each grown up
 * to FRAGMENTSIZE characters before new ones are split off. insertString writes to the content
 * first and then asks the root to extend, split or shift its fragments. The root reports each step
 * to the registered DocumentListeners as an INSERT, REMOVE or CHANGE event. Named styles live in a
 * StyleContext, but attribute and style setters, properties and undo listeners are ignored, and
 * remove, render and getLogicalStyle throw UnsupportedOperationException.
 */
package org.belvetor.fbirn.utilities;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.Segment;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

public class AppendOnlyStyledDocument implements StyledDocument
{
  /**
   * Limit a fragment may reach when grown in place. The check counts a fragment from its start
   * through its end offset inclusive, so a fragment 0..6 counts as 7 against this limit.
   */
  private static final int FRAGMENTSIZE = 8192;
  public AppendOnlyStyledDocument(AbstractDocument.Content content)
  {
    this._content = content;
    this._styles = new StyleContext();
    // The root starts with a single fragment from 0 to 1, so getCharacterElement finds an element
    // for offset 0 before any text is inserted.
    this._rootElement = new RootElement();
    _listeners = new ArrayList<DocumentListener>();
  }
  
  public Style addStyle(String nm, Style parent)
  {
    return _styles.addStyle(nm, parent);
  }

  public void removeStyle(String nm)
  {
    _styles.removeStyle(nm);
  }

  public Style getStyle(String nm)
  {
    return _styles.getStyle(nm);
  }

  public void setCharacterAttributes(int offset, int length, AttributeSet s,
          boolean replace)
  {
    // no attributes for now
  }

  public void setParagraphAttributes(int offset, int length, AttributeSet s,
          boolean replace)
  {
    // no attributes for now
  }

  public void setLogicalStyle(int pos, Style s)
  {
    // no styles for now
  }

  public Style getLogicalStyle(int p)
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  /**
   * Fragments double as paragraphs, so this returns the same fragment as the character lookup at
   * that offset.
   */
  public Element getParagraphElement(int pos)
  {
    return getCharacterElement(pos);
  }

  public Element getCharacterElement(int pos)
  {
    // The root's index lookup is a linear scan; an offset past the last fragment's end gives -1,
    // and then null is returned.
    int ind = _rootElement.getElementIndex(pos);
    if (ind != -1)
      return _rootElement.getElement(ind);
    else
      return null;
  }

  /**
   * Fixed colours, whatever attributes are passed.
   */
  public Color getForeground(AttributeSet attr)
  {
    return Color.BLACK;
  }

  public Color getBackground(AttributeSet attr)
  {
    return Color.WHITE;
  }

  public Font getFont(AttributeSet attr)
  {
    return _styles.getFont(attr);
  }

  /**
   * The content's length is one more than the text length reported here, so a content length of 1
   * gives 0.
   */
  public int getLength()
  {
    return _content.length() - 1;
  }

  public void addDocumentListener(DocumentListener listener)
  {
    _listeners.add(listener);
  }

  public void removeDocumentListener(DocumentListener listener)
  {
    _listeners.remove(listener);
  }

  public void addUndoableEditListener(UndoableEditListener listener)
  {
    // no undoable edits
  }

  public void removeUndoableEditListener(UndoableEditListener listener)
  {
    // no undoable edits
  }

  /**
   * Always null, since putProperty stores nothing.
   */
  public Object getProperty(Object key)
  {
    return null;
  }

  public void putProperty(Object key, Object value)
  {
    // properties are ignored
  }

  public void remove(int offs, int len) throws BadLocationException
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  /**
   * The content is written first. If it throws BadLocationException, the element tree is left as
   * it was. Attributes are dropped.
   */
  public void insertString(int offset, String str, AttributeSet a) throws BadLocationException
  {
    // don't care about attributes
    _content.insertString(offset, str);
    _rootElement.insert(offset, str.length());
  }

  public String getText(int offset, int length) throws BadLocationException
  {
    return _content.getString(offset, length);
  }

  public void getText(int offset, int length, Segment txt) throws BadLocationException
  {
    _content.getChars(offset, length, txt);
  }

  /**
   * Positions come from the content; on BadLocationException this logs and returns null rather
   * than throwing.
   */
  public Position getStartPosition()
  {
    try {
      return _content.createPosition(0);
    } catch (BadLocationException ex) {
      Logger.getLogger(AppendOnlyStyledDocument.class.getName()).log(Level.SEVERE, null, ex);
      return null;
    }
  }

  public Position getEndPosition()
  {
    try {
      // The end position sits at the content's full length, one past getLength().
      return _content.createPosition(_content.length());
    } catch (BadLocationException ex) {
      Logger.getLogger(AppendOnlyStyledDocument.class.getName()).log(Level.SEVERE, null, ex);
      return null;
    }
  }
  
  public Position createPosition(int offs) throws BadLocationException
  {
   return _content.createPosition(offs);  
  }

  public Element[] getRootElements()
  {
    return new Element[] { getDefaultRootElement() };
  }

  public Element getDefaultRootElement()
  {
    return _rootElement;
  }

  public void render(Runnable r)
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }
  private AbstractDocument.Content _content;
  private StyleContext _styles;
  /**
   * One shared empty attribute set, returned by the root and by every fragment.
   */
  private static final AttributeSet NULLATTRS = new SimpleAttributeSet();
  
  private class RootElement implements Element
  {
    public RootElement()
    {
      _children.add(new FragmentElement(this, 0, 1));
    }
    /**
     * Updates fragment offsets after strlen characters were added at offset. The fragment holding
     * offset is grown when it stays within FRAGMENTSIZE. Otherwise it is cut at offset, and the
     * cut tail plus the new text are laid out as fresh fragments. Either way, the fragments past
     * the touched ones then shift by strlen.
     */
    public void insert(int offset, int strlen)
    {
      int childcount = getElementCount();
      int childind = getElementIndex(offset);
      FragmentElement child = _children.get(childind);
      int elemStart = child.getStartOffset();
      int elemEnd = child.getEndOffset();
      // Example: the first fragment 0..1 with 5 characters inserted at 0 gives 1 + 1 - 0 + 5 = 7,
      // within the limit. It becomes 0..6, and an INSERT event for offset 0, length 5 is sent.
      if (elemEnd + 1 - elemStart + strlen <= FRAGMENTSIZE) {
        // Just update current elements endOffsets
        child.setEndOffset(elemEnd + strlen);
        notifyListeners(new MyDocumentEvent(offset, strlen, DocumentEvent.EventType.INSERT, null));
        // Step past the grown fragment so the shift loop below starts at the next one.
        childind++;
      }
      else {
        // Current element used up, truncate current to proper size,
        // increment childind, and create 1 or more elements
        int newstrlen = strlen;
        // Example: fragment 0..8000 with 500 characters inserted at 8000 gives 8501, over the
        // limit. It is cut to 0..7999, a REMOVE event for offset 8000, length 1 is sent, and 501
        // characters from 8000 are laid out anew. When offset equals the fragment start nothing is
        // cut, and the new fragments go in before it, leaving it to be shifted.
        if (elemStart != offset) {
          child.setEndOffset(offset - 1);
          notifyListeners(new MyDocumentEvent(offset, elemEnd + 1 - offset,
                  DocumentEvent.EventType.REMOVE, null));
          newstrlen += (elemEnd + 1 - offset);
          childind++;
          elemStart = offset;
        }
        final int insertStart = elemStart;
        final int insertLen = newstrlen;
        final int insertInd = childind;
        // Rounded-up fragment count: 501 characters need (501 + 8191) / 8192 = 1, while 8193 would
        // need 2.
        final Element[] inserted = new Element[(newstrlen + FRAGMENTSIZE - 1) / FRAGMENTSIZE];
        int curind = 0;
        while (newstrlen > 0) {
          int fragsize = FRAGMENTSIZE;
          if (newstrlen < fragsize)
            fragsize = newstrlen;
          // Each new fragment runs from elemStart to elemStart + fragsize, e.g. 8000..8501, and
          // the next one starts at that end.
          FragmentElement newelem = new FragmentElement(this, elemStart, elemStart + fragsize);
          _children.add(childind, newelem);
          childind++;
          inserted[curind] = newelem;
          curind++;
          elemStart += fragsize;
          newstrlen -= fragsize;
        }
        // The fragments after them moved up by as many slots.
        childcount += curind;
        // The CHANGE event reports the new fragments as added to the root at index insertInd, with
        // no children removed; the cut to the old fragment was already sent as its own REMOVE
        // event.
        Map<Element, DocumentEvent.ElementChange> changes =
          new HashMap<Element, DocumentEvent.ElementChange>();
        changes.put(this, new DocumentEvent.ElementChange()
        {
          public Element getElement()
          {
            return RootElement.this;
          }
          public int getIndex()
          {
            return insertInd;
          }
          public Element[] getChildrenRemoved()
          {
            return null;
          }
          public Element[] getChildrenAdded()
          {
            return inserted;
          }
        });
        notifyListeners(new MyDocumentEvent(insertStart, insertLen,
                DocumentEvent.EventType.CHANGE, changes));
      }
      // Every fragment after the grown or newly added ones moves forward by strlen, keeping the
      // children in offset order.
      for (; childind < childcount; childind++) {
        FragmentElement curchild = _children.get(childind);
        curchild.setStartOffset(curchild.getStartOffset() + strlen);
        curchild.setEndOffset(curchild.getEndOffset() + strlen);
      }
    }
    public Document getDocument()
    {
      return AppendOnlyStyledDocument.this;
    }

    public Element getParentElement()
    {
      return null;
    }

    public String getName()
    {
      return "root";
    }

    public AttributeSet getAttributes()
    {
      return NULLATTRS;
    }

    public int getStartOffset()
    {
      return 0;
    }

    public int getEndOffset()
    {
      return _children.get(_children.size()-1).getEndOffset();
    }

    /**
     * Linear scan from the first child. End offsets count as inside, so an offset on a boundary
     * between two fragments matches the earlier one. Returns -1 if the offset is beyond every
     * fragment.
     */
    public int getElementIndex(int offset)
    {
      int n = _children.size();
      for (int i = 0; i < n; i++) {
        Element child = _children.get(i);
        if (offset >= child.getStartOffset() && offset <= child.getEndOffset())
          return i;
      }
      return -1;
    }

    public int getElementCount()
    {
      return _children.size();
    }

    public Element getElement(int index)
    {
      return _children.get(index);
    }

    public boolean isLeaf()
    {
      return false;
    }
    private List<FragmentElement> _children = new ArrayList<FragmentElement>();
    /**
     * Fixed event carrying offset, length, type and an optional map of element changes; getChange
     * gives null when the map is null or lacks the element.
     */
    private class MyDocumentEvent implements DocumentEvent
    {
      public MyDocumentEvent(int offset, int length, DocumentEvent.EventType type,
        Map<Element,DocumentEvent.ElementChange> changes)
      {
        _offset = offset;
        _length = length;
        _type = type;
        _changes = changes;
      }
      public int getOffset()
      {
        return _offset;
      }
      public int getLength()
      {
        return _length;
      }
      public Document getDocument()
      {
        return AppendOnlyStyledDocument.this;
      }
      public DocumentEvent.EventType getType()
      {
        return _type;
      }
      public DocumentEvent.ElementChange getChange(Element elem)
      {
        if (_changes != null && _changes.containsKey(elem))
          return _changes.get(elem);
        else
          return null;
      }
      private final int _offset;
      private final int _length;
      private final DocumentEvent.EventType _type;
      private final Map<Element,DocumentEvent.ElementChange> _changes;
    }
  }
  
  private class FragmentElement implements Element
  {
    public FragmentElement(RootElement root, int startOffset, int endOffset)
    {
      this._root = root;
      this._startOffset = startOffset;
      this._endOffset = endOffset;
    }
    public void setStartOffset(int startOffset)
    {
      this._startOffset = startOffset;
    }
    public void setEndOffset(int endOffset)
    {
      this._endOffset = endOffset;
    }
    @Override
    public Document getDocument()
    {
      return AppendOnlyStyledDocument.this;
    }
    @Override
    public Element getParentElement()
    {
      return _root;
    }
    @Override
    public String getName()
    {
      return "fragment";
    }
    @Override
    public AttributeSet getAttributes()
    {
      return NULLATTRS;
    }
    @Override
    public int getStartOffset()
    {
      return _startOffset;
    }
    @Override
    public int getEndOffset()
    {
      return _endOffset;
    }
    @Override
    public int getElementIndex(int offset)
    {
      return -1;
    }
    @Override
    public int getElementCount()
    {
      return 0;
    }
    @Override
    public Element getElement(int index)
    {
      return null;
    }
    @Override
    public boolean isLeaf()
    {
      return true;
    }
    private RootElement _root;
    private int _startOffset;
    private int _endOffset;
  }

  /**
   * Each listener gets the callback matching the event type, in registration order.
   */
  private void notifyListeners(DocumentEvent e)
  {
    for (DocumentListener listener : _listeners) {
      DocumentEvent.EventType type = e.getType();
      if (type == DocumentEvent.EventType.CHANGE)
        listener.changedUpdate(e);
      else if (type == DocumentEvent.EventType.INSERT)
        listener.insertUpdate(e);
      else if (type == DocumentEvent.EventType.REMOVE)
        listener.removeUpdate(e);
    }
      
  }
  private RootElement _rootElement;
  /**
   * A listener added twice is called twice per event, and remove drops one registration.
   */
  private List<DocumentListener> _listeners;
}
