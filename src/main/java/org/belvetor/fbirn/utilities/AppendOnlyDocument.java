/*
 * Implements a Swing Document whose text can only grow or shrink at its end, with an
 * AbstractDocument.Content holding the characters and an array of line elements sorted by offset
 * giving the structure. insertString appends text and adds one line element per newline-ended
 * piece, and remove cuts text off the end and trims the line list. Both fire DocumentEvents to the
 * registered listeners while holding the write lock. The root element exposes the lines plus a
 * trailing zero-length end element, and offset-to-line lookups binary-search the line array. Reads
 * take the read lock, while undo listeners, properties and render are not supported.
 */
package org.belvetor.fbirn.utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;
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

//TODO use a line break model for faster lookups

public class AppendOnlyDocument implements Document {

    //TODO do documentEvents get fired only from abstractdocument?
    
    private AbstractDocument.Content _content;
    /**
     * Called in registration order by notifyListeners; a listener added twice is called twice.
     */
    private List<DocumentListener> _listeners;
    /**
     * The first _linemaplen slots hold the line elements in order of start offset, and the array
     * always keeps at least one slot past them.
     */
    private Element[] _linemap;
    /**
     * Number of line elements; the root reports one more child than this, for the end element.
     */
    private int _linemaplen;
    private RootElement _root;
    /**
     * Empty attribute set shared by the root, line and end elements.
     */
    private static final AttributeSet NULLATTRS = new SimpleAttributeSet();
    /**
     * Passed to RootElement.getElement, it stands for the end element, whose index is _linemaplen.
     */
    private static final int EOFINDEX = Integer.MAX_VALUE;
    /**
     * Returned as the unchanged side of every element change.
     */
    private static final Element[] EMPTYELEMARRAY = new Element[0];
    /**
     * Writers (insertString, remove) take the write lock, and text reads and line lookups take the
     * read lock, which a thread already holding the write lock may also take.
     */
    private ReentrantReadWriteLock _lock;
    private ReentrantReadWriteLock.ReadLock _readLock;
    private ReentrantReadWriteLock.WriteLock _writeLock;
    /**
     * Zero-length element at the end of the text, used to pad _linemap.
     */
    private final EndElement _endElement;

    
    /**
     * Orders line elements by start offset, then by end offset, for the binary searches.
     */
    private final Comparator<Element> ELEMCOMPARATOR = new ElementComparator();

    public AppendOnlyDocument(AbstractDocument.Content content) {
        super();
        _content = content;
        _listeners = new ArrayList<DocumentListener>();
        _lock = new ReentrantReadWriteLock();
        _readLock = _lock.readLock();
        _writeLock = _lock.writeLock();
        _root = new RootElement();
        _endElement = new EndElement();
        // An empty document has no lines, only the end element.
        _linemap = new Element[1];
        _linemap[0] = _endElement;
        _linemaplen = 0;
    }

    public int getLength() {
        // The last character of the content is not counted as text, so the document length is one
        // less than the content length.
        return _content.length() - 1;
    }

    public void addDocumentListener(DocumentListener listener) {
        _listeners.add(listener);
    }

    public void removeDocumentListener(DocumentListener listener) {
        _listeners.remove(listener);
    }

    /**
     * Undo listeners are neither stored nor called.
     */
    public void addUndoableEditListener(UndoableEditListener listener) {
        //NO-OP
    }

    public void removeUndoableEditListener(UndoableEditListener listener) {
        //NO-OP
    }

    /**
     * No properties are kept, so every key reads as null and putProperty discards its value.
     */
    public Object getProperty(Object key) {
        return null; //No method impl
    }

    public void putProperty(Object key, Object value) {
        //no method implemented
    }

    /**
     * Append-only: only text that reaches the end can be removed. Removes the text, drops every
     * line element that starts at or after offs and cuts the line that holds offs there.
     */
    public void remove(final int offs, final int len) throws BadLocationException {
        _writeLock.lock();
        try {
            // Example: with length 10, remove(6, 4) passes, but remove(6, 3) throws because 9 does
            // not reach the end.
            if(offs + len != getLength()) {
                throw new BadLocationException("Removes only allowed at end of file (curlength=" + getLength() + ")", offs);
            }
            // The text goes first, so a removal that the content refuses leaves the lines as they
            // were, and listeners see the text without it.
            _content.remove(offs, len);
            
            //find first element to edit
            LineElement compElem = new LineElement(offs, offs);
            // The probe sorts before a line that starts at offs; the insertion point among the
            // line elements (not the end-element padding) is taken as the first line to drop.
            int ind = Arrays.binarySearch(_linemap, 0, _linemaplen, compElem, ELEMCOMPARATOR);
            // Line elements are never empty, so no line equals the probe and the insertion point
            // is decoded from the negative result.
            if ( ind < 0 ) {
                //should always happen
                ind = -1 * (ind + 1);
            }
            // Copy of the dropped lines, kept for getChildrenRemoved. Example: with lines [0,4)
            // [4,8) [8,10) and remove(6, 4), the probe (6,6) sorts between [4,8) and [8,10), so
            // ind is 2 and only [8,10) is dropped.
            final Element[] elems = Arrays.copyOfRange(_linemap, ind, _linemaplen);
            // The line before ind starts before offs, and if it runs past offs, as [4,8) does in
            // the example, its end is cut to offs, here 6.
            if(ind > 0 && _linemap[ind - 1].getEndOffset() > offs) {
                ((LineElement) _linemap[ind - 1])._end = offs;
            }
            // The end element moves into slot ind and the count shrinks to match.
            _linemap[ind] = _endElement;
            _linemaplen = ind;
            //remove the lines
            //replace leftover elem with endelem
            //fire corresponding event
            notifyListeners(new DocumentEvent() {
                public int getOffset() {
                    return offs;
                }

                public int getLength() {
                    return len;
                }

                public Document getDocument() {
                    return AppendOnlyDocument.this;
                }

                public EventType getType() {
                    return EventType.REMOVE;
                }

                // Only the root reports a change; any other element gets null.
                public ElementChange getChange(Element elem) {
                    if(elem == _root) {
                        return new ElementChange() {
                            public Element getElement() {
                                return _root;
                            }

                            public int getIndex() {
                                return 0; //TODO implement
                            }

                            public Element[] getChildrenRemoved() {
                                return elems;
                            }

                            public Element[] getChildrenAdded() {
                                return EMPTYELEMARRAY;
                            }
                        };
                    }
                    return null; //TODO implement
                }
            });
        }
        finally {
            // Released even when the bounds check or the content throws.
            _writeLock.unlock();
        }
    }

    /**
     * Appends str at the current end, where the offset must equal getLength(), and adds line
     * elements covering it.
     */
    public void insertString(int offset, String str, AttributeSet a) throws BadLocationException {
        _writeLock.lock();
        try {
            if(offset != getLength()) {
                throw new BadLocationException("Inserts only allowed at end of file (curlength=" + getLength() + ")", offset);
            }
            // The text is stored before any line is built, so a failure in the content leaves the
            // line list untouched.
            _content.insertString(offset, str);
            final int localLength = str.length();
            // Index of the first new line, reported as the root's change index.
            final int localChangeIndex = _linemaplen;
            int numlines = 0;
            int nlInd = 0;
            
            // Each pass ends one line just after the next newline, or at the end of str. Example:
            // inserting "ab\ncd" at 5 adds [5,8) and [8,10), while "ab\n" adds only [5,8) because
            // the loop stops at the string end. The first new line starts at offset as its own
            // element, even if the previous line had no newline.
            for(int curStrIndex = 0; curStrIndex < localLength; curStrIndex = nlInd + 1) {
                //control size of elem array
                if(_linemaplen + 1 >= _linemap.length) {
                    //copy and remap if too small
                    _linemap = Arrays.copyOf(_linemap, (int) (_linemap.length + (_linemap.length * 0.5) + 1));
                    // Growth is by half plus one (1 to 2, 2 to 4, 4 to 7) and keeps a free slot
                    // past the lines; the new tail is filled with the end element.
                    Arrays.fill(_linemap, _linemaplen, _linemap.length, _endElement);
                }
                nlInd = str.indexOf('\n', curStrIndex);
                _linemap[_linemaplen] = new LineElement(offset + curStrIndex, 
                        nlInd == -1 ? offset + str.length() : offset + nlInd + 1);
                _linemaplen++;
                numlines++;
                // Without a newline, the rest of str forms the last line.
                if(nlInd == -1) break;
            }
            // An empty str adds no lines, yet listeners still get an insert event of length 0.
            final int localNumChanges = numlines;
            notifyListeners(new DocumentEvent() {
                public int getOffset() {
                    return offset;
                }

                public int getLength() {
                    return localLength;
                }

                public Document getDocument() {
                    return AppendOnlyDocument.this;
                }

                public EventType getType() {
                    return EventType.INSERT;
                }

                public ElementChange getChange(Element elem) {
                    if(elem == _root) {
                        return new ElementChange() {
                            public Element getElement() {
                                return _root;
                            }

                            public int getIndex() {
                                return localChangeIndex; //TODO implement
                            }

                            public Element[] getChildrenRemoved() {
                                return EMPTYELEMARRAY;
                            }

                            public Element[] getChildrenAdded() {
                                // Copies the added lines out of _linemap at the time of the call,
                                // from localChangeIndex for localNumChanges slots.
                                return Arrays.copyOfRange(_linemap, localChangeIndex, localChangeIndex + localNumChanges);
                            }
                        };
                    }
                    return null; //TODO implement
                }
            });
        }
        finally {
            _writeLock.unlock();
        }
    }

    /**
     * Holding the read lock keeps this read from overlapping an append or removal.
     */
    public String getText(int offset, int length) throws BadLocationException {
        _readLock.lock();
        try {
            return _content.getString(offset, length);
        }
        finally {
            _readLock.unlock();
        }
    }

    public void getText(int offset, int length, Segment txt) throws BadLocationException {
        _readLock.lock();
        try {
            _content.getChars(offset, length, txt);
        }
        finally {
            _readLock.unlock();
        }
    }

    /**
     * Taken without the lock; on failure the error is logged and null is returned.
     */
    public Position getStartPosition() {
        try {
            return _content.createPosition(0);
        } catch (BadLocationException ex) {
            Logger.getLogger(AppendOnlyDocument.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    public Position getEndPosition() {
        _readLock.lock();
        try {
            // The end position sits at the full content length, one past getLength().
            return _content.createPosition(_content.length());
        }
        catch (BadLocationException ex) {
            Logger.getLogger(AppendOnlyDocument.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally {
            _readLock.unlock();
        }
        return null;
    }

    /**
     * Maps an offset to the index of the line that encloses it, searching the line elements only.
     */
    private int findEnclosingLineIndex(int offset) {
        _readLock.lock();
        try {
            // Offsets at or past the text length belong to the end element.
            if(offset >= getLength()) {
                return _linemaplen;
            }
            
            //use insertion point property of bsearch to find enclosing elements: the probe
            //sorts after every line that starts at or before offset
            Element compElem = new LineElement(offset, Integer.MAX_VALUE);
            // Example: with lines [0,4) [4,8) [8,10) and offset 4, the probe (4,MAX) sorts after
            // [4,8), so the insertion point is 2 and the result is 1. A negative offset gives -1.
            int ind = Arrays.binarySearch(_linemap, 0, _linemaplen, compElem, ELEMCOMPARATOR);
            if(ind < 0) {
                //the line before the insertion point encloses offset
                ind = -1 * (ind + 1) - 1;
            }
            else if(ind >= _linemaplen) {
                ind = _linemaplen - 1;
            }
            return ind;
        }
        finally {
            _readLock.unlock();
        }
    }
    
    public Position createPosition(int offs) throws BadLocationException {
        // Positions come straight from the Content, without taking the lock.
        return _content.createPosition(offs);
    }

    public Element[] getRootElements() {
        // A single root holds every line.
        return new Element[] {_root};
    }

    public Element getDefaultRootElement() {
        return _root;
    }

    public void render(Runnable r) {
        // Callers that render through this document get an exception.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Called by insertString and remove while they hold the write lock, so listeners run on the
     * writer's thread, and readers on other threads wait until the listeners return.
     */
    private void notifyListeners(DocumentEvent e) {
        //TODO notify based on doc change
        for (DocumentListener listener : _listeners) {
            DocumentEvent.EventType type = e.getType();
            if(type == DocumentEvent.EventType.CHANGE) {
                listener.changedUpdate(e);
            }
            else if(type == DocumentEvent.EventType.INSERT) {
                listener.insertUpdate(e);
            }
            else if(type == DocumentEvent.EventType.REMOVE) {
                listener.removeUpdate(e);
            }
        }
    }
        
    /**
     * Root of the element tree; its children are the lines followed by the end element.
     */
    private class RootElement implements Element {

        public RootElement() {
        }

        public Document getDocument() {
            return AppendOnlyDocument.this;
        }

        public Element getParentElement() {
            return null;
        }

        public String getName() {
            return "root";
        }

        public AttributeSet getAttributes() {
            return NULLATTRS;
        }

        public int getStartOffset() {
            return 0;
        }

        public int getEndOffset() {
            // Spans the whole content, including the character past the text.
            return _content.length();
        }

        public int getElementIndex(int offset) {
            // Offsets at or past the text length map to the end element's index, _linemaplen.
            return findEnclosingLineIndex(offset);
        }

        public int getElementCount() {
            // Counts the end element as the last child.
            return _linemaplen + 1;
        }

        public Element getElement(int index) {
            // EOFINDEX stands for the end element.
            if(index == EOFINDEX) {
                return _linemap[_linemaplen];
            }
            // Index _linemaplen reaches the end element's slot directly as well.
            return _linemap[index];
        }

        public boolean isLeaf() {
            return false;
        }
        
    }

    /**
     * One line as the half-open range [_start, _end), ending just after its newline or at the end
     * of the inserted text; _end is not final because remove cuts it.
     */
    private class LineElement implements Element {
        int _start;
        int _end;
        public LineElement(int start, int end) {
            _start = start;
            _end = end;
        }

        public Document getDocument() {
            return AppendOnlyDocument.this;
        }

        public Element getParentElement() {
            return _root;
        }

        public String getName() {
            return "line";
        }

        public AttributeSet getAttributes() {
            return NULLATTRS;
        }

        public int getStartOffset() {
            return _start;
        }

        public int getEndOffset() {
            return _end;
        }

        public int getElementIndex(int offset) {
            return -1; //TODO throw not implemented exception
        }

        public int getElementCount() {
            return 0;
        }

        public Element getElement(int index) {
            return null;
        }

        public boolean isLeaf() {
            return true;
        }
    }
    
    /**
     * Zero-length child placed after the last line; its offsets follow the current length, so a
     * single instance can pad any number of slots.
     */
    private class EndElement implements Element {

        public Document getDocument() {
            return AppendOnlyDocument.this;
        }

        public Element getParentElement() {
            return _root;
        }

        public String getName() {
            return "end-of-file";
        }

        public AttributeSet getAttributes() {
            return NULLATTRS;
        }

        public int getStartOffset() {
            return AppendOnlyDocument.this.getLength();
        }

        public int getEndOffset() {
            return AppendOnlyDocument.this.getLength();
        }

        public int getElementIndex(int offset) {
            return -1; //TODO throw not implemented exception
        }

        public int getElementCount() {
            return 0;
        }

        public Element getElement(int index) {
            return null;
        }

        public boolean isLeaf() {
            return true;
        }
    }
    /**
     * Orders by start offset, then by end offset. The end element sorts before anything, but the
     * searches cover only line slots, where it does not appear.
     */
    private class ElementComparator implements Comparator<Element> {
        public int compare(Element o1, Element o2) {
            if(o1 == _endElement) {
                return -1;
            }
            else if(o2 == _endElement) {
                return 1;
            }
            int off1 = o1.getStartOffset();
            int off2 = o2.getStartOffset();
            if(off1 < off2) {
                return -1;
            }
            else if(off1 > off2) {
                return 1;
            }
            int end1 = o1.getEndOffset();
            int end2 = o2.getEndOffset();
            if(end1 < end2) {
                return -1;
            }
            else if(end1 > end2) {
                return 1;
            }
            return 0;
        }
    }
}
