package org.belvetor.fbirn.utilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.Position;
import javax.swing.text.Segment;
import javax.swing.undo.UndoableEdit;

/**
 * Text content kept as UTF-8 in a file that can only grow at the end or be cut back from the end.
 * length() counts one extra implicit trailing newline.
 */
public class AppendOnlyFileContent implements AbstractDocument.Content
{
  /**
   * Maps one appended chunk's char range to its byte range in the file. Ordering uses strPos only,
   * so binarySearch by char offset finds a chunk.
   */
  class MarkPoint implements Comparable<MarkPoint>
  {
    public MarkPoint(long bytePos, long strPos, long byteLength, long strLength)
    {
      this.bytePos = bytePos;
      this.strPos = strPos;
      this.byteLength = byteLength;
      this.strLength = strLength;
    }
    @Override
    public int compareTo(MarkPoint o)
    {
      if (strPos < o.strPos)
        return -1;
      else if (strPos > o.strPos)
        return 1;
      else
        return 0;
    }
    long bytePos;
    long strPos;
    long byteLength;
    long strLength;
  }
  /**
   * One shared offset record per distinct offset. refCount counts the YourPosition wrappers that
   * point at it.
   */
  class MyPosition implements Comparable<MyPosition>
  {
    MyPosition(int curPos)
    {
      this.curPos = curPos;
      this.refCount = 0;
    }
    // The finalizer thread drops references while createPosition adds them.
    synchronized void incRef()
    {
      refCount++;
    }
    synchronized void decRef()
    {
      refCount--;
    }
    public int compareTo(MyPosition o)
    {
      if (curPos < o.curPos)
        return -1;
      else if (curPos > o.curPos)
        return 1;
      else
        return 0;
    }
    int refCount;
    int curPos;
  }
  /**
   * Handed to callers. Each one holds a reference on its MyPosition, which the finalizer drops
   * when the wrapper is collected.
   */
  class YourPosition implements Position
  {
    YourPosition(MyPosition myPos)
    {
      this.myPos = myPos;
      this.myPos.incRef();
    }
    @Override
    protected void finalize() throws Throwable
    {
      myPos.decRef();
    }
    public int getOffset()
    {
      return myPos.curPos;
    }
    @Override
    public boolean equals(Object obj)
    {
      if (obj == null)
        return false;
      if (obj.getClass() != this.getClass())
        return false;
      return (((YourPosition)obj).myPos.curPos == myPos.curPos);
    }
    MyPosition myPos;
  }

  public AppendOnlyFileContent(File file)
  {
    this._file = file;
    this._lock = new ReentrantReadWriteLock();
    this._writeLock = _lock.writeLock();
    this._readLock = _lock.readLock();
    setupFile();
    
    // The sweeper runs under the write lock every 10 seconds and drops entries whose refCount
    // reached 0. Its thread is a daemon, so it does not keep the JVM alive.
    ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
      public Thread newThread(Runnable r)
      {
        Thread thread = new Thread(r);
        thread.setDaemon(true);
        return thread;
      }
    });
    executor.submit(new Runnable() { public void run()
    {
      while (true) {
        try {
          _writeLock.lock();
          try {
            int numpos = _positions.size();
            
            // Copies the runs between unreferenced entries. For refCounts [1,0,2,1,0] it keeps
            // indices 0, 2 and 3. The list is replaced only if something was dropped.
            int lastunreferenced = -1;
            List<MyPosition> newPositions = new ArrayList<MyPosition>();
            for (int i = 0; i < numpos; i++) {
              MyPosition mp = _positions.get(i);
              if (mp.refCount == 0) {
                if ((lastunreferenced + 1) != i)
                  newPositions.addAll(_positions.subList(lastunreferenced + 1, i));
                lastunreferenced = i;
              }
            }
            if (lastunreferenced != -1) {
              newPositions.addAll(_positions.subList(lastunreferenced + 1, numpos));
              _positions = newPositions;
            }
          }
          finally {
            _writeLock.unlock();
          }
          Thread.sleep(10000); // sleep for 10 seconds            
        } catch (InterruptedException ex) {
          Logger.getLogger(AppendOnlyFileContent.class.getName())
            .log(Level.SEVERE, null, ex);
          return;
        }
      }
    }});
  }
  
  public Position createPosition(int offset) throws BadLocationException
  {
    // _strLength + 1 is allowed so a position can sit after the implicit final newline.
    if (offset > _strLength + 1)
      throw new BadLocationException("Attempt to access beyond end of file", offset);
    MyPosition myPos = new MyPosition(offset);
    // Reuses an existing record at the same offset. Otherwise it inserts at the binarySearch
    // insertion point so _positions stays sorted by curPos. The sweeper replaces the list under
    // the same lock.
    _writeLock.lock();
    try {
      int ind = Collections.binarySearch(_positions, myPos);
      if (ind >= 0)
        return new YourPosition(_positions.get(ind));
      _positions.add(-1 * (ind + 1), myPos);
      return new YourPosition(myPos);
    }
    finally {
      _writeLock.unlock();
    }
  }

  public int length()
  {
    return (int)_strLength + 1; // final newline - see getChars
  }

  public void setText(String t) throws IOException, BadLocationException
  {
    // The lock is reentrant, so remove, setupFile and insertString can take it again. remove
    // moves existing positions as for any removal; setupFile resets _strLength to 0, which makes
    // the insert at 0 legal.
    _writeLock.lock();
    try {
      remove(0, (int)_strLength);
      _raf.close();
      _file.delete();
      setupFile();
      insertString(0, t);
    }
    finally {
      _writeLock.unlock();
    }
  }

  /**
   * Rebuilds the chunk index and lengths from whatever the file already holds, one line chunk at a
   * time. An I/O failure is logged and thrown.
   */
  private void setupFile()
  {
    _writeLock.lock();
    try {
      _raf = new RandomAccessFile(_file, "rw");
      _markPoints = new ArrayList<MarkPoint>();
      _raf.seek(0);
      _strLength = 0;
      _byteLength = 0;
      String line;
      while ((line = _raf.readLine()) != null)
      {
        // readLine drops the line end and reads bytes as Latin-1, so the line's bytes, its end
        // included, are read again and decoded as UTF-8.
        byte[] bytes = new byte[(int)(_raf.getFilePointer() - _byteLength)];
        _raf.seek(_byteLength);
        _raf.readFully(bytes);
        line = new String(bytes, "UTF-8");
        _markPoints.add(new MarkPoint(_byteLength, _strLength, bytes.length, line.length()));
        _byteLength += bytes.length;
        _strLength += line.length();
      }
    }
    catch (FileNotFoundException ex)
    {
      Logger.getLogger(AppendOnlyFileContent.class.getName()).log(Level.SEVERE, null, ex);
      throw new UncheckedIOException(ex);
    }
    catch (IOException ex)
    {
      Logger.getLogger(AppendOnlyFileContent.class.getName()).log(Level.SEVERE, null, ex);
      throw new UncheckedIOException(ex);
    }
    finally {
      _writeLock.unlock();
    }
  }

  public UndoableEdit insertString(int where, String str) throws BadLocationException
  {
    _writeLock.lock();
    try {
      // Appends must start exactly at the current end.
      if (where != _strLength)
        throw new BadLocationException("Inserts only allowed at end of document" +
          " (curLength=" + _strLength + ")", where);
      try
      {
        _raf.seek(_byteLength);
        byte[] bs = str.getBytes("UTF-8");
        _raf.write(bs);
        // The chunk is recorded at the old byte and char ends once it is written, before the
        // lengths advance.
        _markPoints.add(new MarkPoint(_byteLength, _strLength, bs.length, str.length()));
        _byteLength += bs.length;
        _strLength += str.length();
      }
      catch (IOException ex)
      {
        Logger.getLogger(AppendOnlyFileContent.class.getName()).log(Level.SEVERE, null, ex);
        throw new BadLocationException("Error writing to file", where);
      }
      int posind = Collections.binarySearch(_positions, new MyPosition(where));
      int n = _positions.size();
      if (posind < 0)
        posind = -1 * (posind + 1);
      for (int i = posind; i < n; i++)
      {
        MyPosition pos = _positions.get(i);
        // Positions at or after the end move past the new text, so existing ones keep tracking the
        // end.
        if ((pos.curPos >= where) && (pos.curPos != 0)) // pos 0 should be the same always
          pos.curPos = pos.curPos + str.length();
      }
    }
    finally {
      _writeLock.unlock();
    }
    // Edits are not undoable.
    return null;
  }

  public UndoableEdit remove(int where, int nitems) throws BadLocationException
  {
    if (where < 0)
      throw new BadLocationException("Negative position!", where);
    _writeLock.lock();
    try {
      // Also allow removing the implicit final newline
      if ((where + nitems != _strLength) && (where + nitems != _strLength + 1))
        throw new BadLocationException("Can only remove items from end of document", where);
      int posind = Collections.binarySearch(_positions, new MyPosition(where));
      int n = _positions.size();
      if (posind < 0)
        posind = -1 * (posind + 1);
      for (int i = posind; i < n; i++)
      {
        MyPosition pos = _positions.get(i);
        // Removed positions collapse to just past the new end. Offset 0 stays put.
        if ((pos.curPos >= where) && (pos.curPos != 0)) // pos 0 should be the same always
          pos.curPos = where + 1;
      }
      _strLength = where;
      MarkPoint comparemp = new MarkPoint(0, where, 0, nitems);
      // An exact hit means that chunk starts at where, so it and everything after are dropped
      // whole.
      int mpind = Collections.binarySearch(_markPoints, comparemp); 
      if (mpind < 0) {
        mpind = -1 * (mpind + 1);
        if (mpind != 0) {
          mpind--;
          // Truncate the markpoint containing where
          MarkPoint lastmp = _markPoints.get(mpind);
          if ((lastmp.strPos <= where) && (where < (lastmp.strPos + lastmp.strLength)))
          {
            Segment s = new Segment();
            // A write-lock holder may also take the read lock, so this call does not block.
            // _strLength is already where, which keeps this read in range.
            getChars((int)lastmp.strPos, (int)(where - lastmp.strPos), s);
            CharsetEncoder encoder = Charset.forName("UTF-8").newEncoder();
            CharBuffer cbuf = CharBuffer.wrap(s);
            ByteBuffer bbuf;
            try {
              bbuf = encoder.encode(cbuf);
              // Re-encoding the kept prefix gives its byte length. With chunks at strPos 0 (len 5)
              // and 5 (len 4), removing from 7 keeps 2 chars of the second chunk.
              lastmp.byteLength = bbuf.remaining();
            } catch (CharacterCodingException e) {
              throw new BadLocationException("Error encoding character buffer: '" + cbuf + "'", where);
            }
            lastmp.strLength = where - lastmp.strPos;
            mpind++; // Increment so we won't delete this one
          }
        }
      }
      for (int nummps = _markPoints.size(); mpind < nummps; nummps--)
        _markPoints.remove(mpind);
      MarkPoint endmp = _markPoints.isEmpty() ? null : _markPoints.get(_markPoints.size() - 1);
      // Byte length is recomputed from the last surviving chunk, or 0 when none remain.
      _byteLength = (endmp == null) ? 0 : endmp.bytePos + endmp.byteLength;
      // The file holds UTF-8 bytes, so it is cut at the byte length of the text that stays.
      try
      {
        _raf.setLength(_byteLength);
      }
      catch (IOException ex)
      {
        Logger.getLogger(AppendOnlyFileContent.class.getName()).log(Level.SEVERE, null, ex);
      }
    }
    finally {
      _writeLock.unlock();
    }
    return null;
  }

  public String getString(int where, int len) throws BadLocationException
  {
    Segment txt = new Segment();
    getChars(where, len, txt);
    return txt.toString();
  }

  public void getChars(int where, int len, Segment txt) throws BadLocationException
  {
    if (where < 0)
      throw new BadLocationException("Negative position!", where);
    _readLock.lock();
    try {
      // Reads may cover the implicit trailing newline, one char past the stored text.
      if (where + len > _strLength + 1)
        throw new BadLocationException("Reading beyond end of file!", where);
      
      // first find the markpoint containing where
      MarkPoint comparemp = new MarkPoint(0, where, 0, len);
      int mpind = Collections.binarySearch(_markPoints, comparemp);
      if (mpind < 0)
        mpind = -1 * (mpind + 1);

      // Steps back from the insertion point, then scans forward to the chunk that actually
      // contains where.
      if (mpind > 0) // If pos found, want the one containing the pos 
        mpind--;
      int nummps = _markPoints.size();
      for (; mpind < nummps; mpind++) {
        MarkPoint tmpmp = _markPoints.get(mpind);
        if ((where >= tmpmp.strPos) && (where < (tmpmp.strPos + tmpmp.strLength)))
          break;
      }
      // Now we have the first markpoint
      
      char[] chars = new char[len];
      CharBuffer cbuf = CharBuffer.wrap(chars, 0, len);
      int numread = 0;
      CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder();
      try
      {
        while ((mpind < nummps) && (numread < len)) {
          MarkPoint mp = _markPoints.get(mpind);
          // Read the bytes from the file. Readers share its file pointer, so each seek and read
          // go together.
          byte[] bytes = new byte[(int) mp.byteLength];
          synchronized (_raf) {
            _raf.seek(mp.bytePos);
            _raf.read(bytes);
          }
          ByteBuffer bbuf = ByteBuffer.wrap(bytes);
          if (mp.strPos < where)
            decoder.decode(bbuf, CharBuffer.wrap(new char[(int)(where - mp.strPos)]), false);
          decoder.decode(bbuf, cbuf, true);
          numread = cbuf.position();
          mpind++;
        }
      }
      catch (IOException e)
      {
        throw new BadLocationException("Error reading from file", (int)_markPoints.get(mpind).bytePos);
      }
      // Should we add an ending newline?
      if ((cbuf.position() < len) && (where + cbuf.position() == _strLength))
        cbuf.append('\n');
      if (cbuf.position() < len)
        throw new BadLocationException("Could not find enough data?  Stopped reading",
                where + cbuf.position());
      // txt points at a fresh array, so callers may keep it.
      txt.array = chars;
      txt.offset = 0;
      txt.count = len;
    }
    finally {
      _readLock.unlock();
    }
  }
  File _file;
  long _strLength;
  long _byteLength;
  /**
   * Kept sorted by curPos.
   */
  List<MyPosition> _positions = new ArrayList<MyPosition>();
  RandomAccessFile _raf;
  /**
   * Kept sorted by strPos, with chunks laid end to end in both chars and bytes.
   */
  List<MarkPoint> _markPoints;
  final ReentrantReadWriteLock _lock;
  final ReentrantReadWriteLock.WriteLock _writeLock;
  final ReentrantReadWriteLock.ReadLock _readLock;
}
