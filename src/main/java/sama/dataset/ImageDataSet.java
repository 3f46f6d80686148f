/*
 * Reads rectangular blocks of pixels from a record-based data file and returns them in viewing
 * line order, flipping line numbers when the storage is bottom-up. A subclass supplies the
 * geometry through initImageSpecification, and initSubclass copies it into the fields: line count,
 * pixels per line, lines per record, and per-plane byte size, sign and record start offset. Every
 * read goes through readLine, which uses seekPixels to map a viewing line to a 1-based record
 * number and a byte position inside that record, then reads under the data file's lock. The
 * getPixels and save methods loop over lines calling readLine. getPixel assembles big-endian bytes
 * into ints, which the formatter methods turn into text. The final accessors without a plane index
 * delegate to index 0.
 */
package sama.dataset;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

import sama.dataset.meta.DataFileFormatEntry;
import sama.image.ColorScale;
import sama.image.ImageData;
import sama.io.DelimitedTextWriter;
import sama.lang.DoubleValue;
import sama.util.Debug;

/**
 * The geometry fields keep their defaults until initSubclass runs; the readers index pixelSize,
 * recordOffset and signed, so initSubclass must run before any read.
 */
public abstract class ImageDataSet extends DataSet implements ImageData {
  /**
   * Total line count; bottom-up flips map line y to lines - 1 - y, so with 100 lines, 0 maps to
   * 99.
   */
  protected int lines;
  protected int pixelsPerLine;
  /**
   * Image lines packed into one file record; recordNumber divides by it and lineOffset takes the
   * remainder, so it must be at least 1.
   */
  protected int linesPerRecord;
  protected int planes;
  /** For now, default to standard 2D image scheme.
   */
  protected boolean lineInterleaved = false;
  /**
   * Bytes per pixel, indexed by plane; getPixel assembles up to four of them.
   */
  protected int[] pixelSize;
  /**
   * Byte position inside a record where each plane's data begins; seekPixels adds it to every
   * seek.
   */
  protected int[] recordOffset;
  /**
   * Per plane, whether getPixel sign-extends the first byte.
   */
  protected boolean[] signed;
  /**
   * When true, recordNumber, lineOffset and getCoordinate flip line numbers between storage and
   * viewing order.
   */
  protected boolean bottomUp;

  /**
   * Filled lazily by getColorScale, one entry per quantity.
   */
  private ColorScale[] colorScales;
    
  protected ImageDataSet(DataFileFormatEntry e, DataSetLocation l)
    throws IOException {
    super(e, l);
  }


  public final int getBytesPerPixel() {
    return getBytesPerPixel(0);
  }
  
    
  public final int getComponentCount() {
    return getComponentCount(0);
  }

    
  public final int getBytesPerComponent() {
    return getBytesPerComponent(0);
  }

    
  public final boolean getSigned() {
    return getSigned(0);
  }

    
  public final String getPixelUnits() {
    return getPixelUnits(0);
  }
  

  public final String getPixelValueString(int v) {
    return getPixelValueString(v, 0);
  }
  
  
  public final ValueFormatter getPixelValueFormatter() {
    return getPixelValueFormatter(0);
  }
  
  
    public ImageData getCoImageData() {
        return null;
    }
    
    
    public final int getRecordOffset() {
        return getRecordOffset(0);
    }
    
    
  /**
   * Supplies the initial scale for quantity q; called once per quantity when getColorScale first
   * builds its cache.
   */
  protected abstract ColorScale getDefaultColorScale(int q);
  
  public int getLineCount() { return lines; }
  public int getPixelsPerLine() { return pixelsPerLine; }
  public int getPlaneCount() { return planes; }
  public boolean isLineInterleaved() { return lineInterleaved; }
  public int getBytesPerPixel(int p) { return pixelSize[p]; }
  public int getComponentCount(int p) { return  1; }
  /**
   * Divides the pixel size by the component count, so 3-byte pixels with a component count of 3
   * give 1 byte per component.
   */
  public int getBytesPerComponent(int p) {
    return pixelSize[p] / getComponentCount(p);
  }
  public boolean getSigned(int p) { return signed[p]; }
  public boolean getBottomUp() { return bottomUp; }

  /**
   * Builds the whole cache on the first call, sized by getQuantityCount at that moment; a q
   * outside that count throws ArrayIndexOutOfBoundsException.
   */
  public ColorScale getColorScale(int q) {
    if (colorScales == null) {
      final int Nq = getQuantityCount();
      colorScales = new ColorScale[Nq];
      for (int i = 0; i < Nq; i++) {
        colorScales[i] = getDefaultColorScale(i);
      }
    }
    return colorScales[q];
  }
    
  
  /**
   * The defaults describe one quantity, named pixel, held in plane 0; getPixel and getColorScale
   * go through these to pick a plane and size the cache.
   */
  public int getQuantityCount() { return 1; }

  public int getQuantityPlaneIndex(int q) { return 0; }

  public String getQuantityName(int q) { return "pixel"; }
  
  /**
   * Returns a new Point, leaving the caller's unchanged; with bottomUp and 100 lines, (5, 0)
   * becomes (5, 99).
   */
  public Point getCoordinate(Point at) {
    Point coord = new Point(at);
    if (bottomUp) {
      coord.y = lines - 1 - coord.y;
    }
    return coord;
  }
  
  public Point getJavaCoordinate(Point at) {
    return getCoordinate(at);
  }

  public String getPixelUnits(int q) { return ""; }
  
  /**
   * The formatter is used as a DoubleValue.StringFormatter; with the default null formatter the
   * value prints as a plain decimal integer.
   */
  public String getPixelValueString(int v, int q) {
    DoubleValue.StringFormatter fmt = getPixelValueFormatter(q);
    if (fmt != null) {
      return fmt.intToString(v);
    } else {
      return Integer.toString(v);
    }
  }

  public ValueFormatter getPixelValueFormatter(int q) { return null; }

    
  /**
   * Maps quantity q to its plane, then reads that plane's buffer at byte offset p with the plane's
   * own size and sign.
   */
  public int getPixel(byte[][] data, int p, int q) {
    final int plane = getQuantityPlaneIndex(q);
    return getPixel(data[plane], p, pixelSize[plane], signed[plane]);
  }

  
  /**
   * Same lookup for a buffer that already holds one plane; the text form of savePixelValues calls
   * it with quantity 0.
   */
  private final int getPixel(byte[] data, int p, int q) {
    final int plane = getQuantityPlaneIndex(q);
    return getPixel(data, p, pixelSize[plane], signed[plane]);
  }

    
  
  /**
   * Assembles up to four bytes big-endian from byte p. When signed, only the first byte is
   * sign-extended and the sign carries up through the shifts: bytes FF 10 with size 2 give -240
   * signed and 65296 unsigned. Sizes above 4 read only four bytes.
   */
  public final int getPixel(byte[] data, int p, int pixelSize, boolean signed) {
    int pixel = data[p];
    if (!signed) { pixel &= 0xff; }
    if (pixelSize > 1) {
      p++; pixel = (pixel << 8) | ((int)data[p] & 0xff);
    }
    if (pixelSize > 2) {
      p++; pixel = (pixel << 8) | ((int)data[p] & 0xff);
    }
    if (pixelSize > 3) {
      p++; pixel = (pixel << 8) | ((int)data[p] & 0xff);
    }
    return pixel;
  }

  
  /**
     <p>
     If the image is bottom-up, assume that the top-most row of the
     buffer data corresponds to the minimum <em>y</em> 
     in viewing coordinates ({@link #getCoordinate(Point)}).
     </p>
   */
  public void getPixels(Rectangle from, byte[][] data,
			int[] dataOffsets, int[] bufferWidths)
    throws IOException {
    final int h = from.height;
    // One buffer per plane: plane i reads into data[i] from dataOffsets[i], with a row stride of
    // bufferWidths[i] bytes. A single plane goes through the bounds-checked overload as plane 0.
    final int N = dataOffsets.length;
    if (N == 1) {
        getPixels(from, data[0], dataOffsets[0], bufferWidths[0], 0);
        return;
    }
    
    // Local copies, because the loops advance the offsets; lineOffsets and lineLengths turn the
    // column range into bytes for each plane's pixel size.
    int[] offsets = new int[N];
    int[] lineOffsets = new int[N];
    int[] lineLengths = new int[N];
    for (int i = 0; i < N; i++) {
      offsets[i] = dataOffsets[i];
      lineOffsets[i] = from.x * pixelSize[i];
      lineLengths[i] = from.width * pixelSize[i];
    }
    int line = from.y;
    // Bottom-up reads start at the last buffer row with line from.y + h - 1 and step both back, so
    // buffer row j still holds line from.y + j. Because recordNumber flips line numbers, the file
    // is then read in ascending record order.
    if (bottomUp) {
      for (int i = 0; i < N; i++) {
	offsets[i] += (h-1) * bufferWidths[i];
      }
    }
    // Line-interleaved reads every plane of one line before the next line; otherwise each plane's
    // full block of h lines is read before the next plane.
    if (lineInterleaved) {
      if (bottomUp) {
	line += (h-1);
	for (int j = 0; j < h; j++) {
	  for (int i = 0; i < N; i++) {
	    readLine(line, lineOffsets[i], lineLengths[i],
		     data[i], offsets[i], i);
	    offsets[i] -= bufferWidths[i];
	  }
	  line--;
        }
      } else {
	for (int j = 0; j < h; j++) {
	  for (int i = 0; i < N; i++) {
	    readLine(line, lineOffsets[i], lineLengths[i],
		     data[i], offsets[i], i);
	    offsets[i] += bufferWidths[i];
	  }
	  line++;
        }
      }
    } else {
      if (bottomUp) {
	for (int i = 0; i < N; i++) {
	  line = from.y + h - 1;
	  for (int j = 0; j < h; j++) {
	    readLine(line, lineOffsets[i], lineLengths[i],
		     data[i], offsets[i], i);
	    line--;
	    offsets[i] -= bufferWidths[i];
	  }
	}
      } else {
	for (int i = 0; i < N; i++) {
	  line = from.y;
	  for (int j = 0; j < h; j++) {
	    readLine(line, lineOffsets[i], lineLengths[i],
		     data[i], offsets[i], i);
	    line++;
	    offsets[i] += bufferWidths[i];
	  }
	}
      }
    }
  }

  
  public void getPixels(Rectangle from, byte[] data, int offset,
			int bufferWidth, int planeIndex)
    throws IOException {

    final int h = from.height;
    final int lineOffset = from.x * pixelSize[planeIndex];
    final int lineLength = from.width * pixelSize[planeIndex];
    int line = from.y;
    // The offset must be non-negative and the buffer must hold h - 1 full strides plus one line;
    // bufferWidth 100, h 3 and lineLength 80 need 280 bytes from offset.
    if (offset < 0) {
	Debug.println("Error: buffer Underflow "+offset);
	Debug.dumpStack();
	throw new RuntimeException("Error: buffer Underflow "+offset);
    }
    if (data.length - offset < bufferWidth * (h - 1) + lineLength) {
	Debug.println("Error: buffer Overflow "+offset);
	Debug.println(data.length+"-"+offset+" < "+
		      (bufferWidth * (h - 1) + lineLength));
	Debug.dumpStack();
	throw new RuntimeException("Error: buffer Overflow "+offset);
    }
    // Starts at the last line and the last buffer row and moves back, so rows stay in viewing
    // order while records are read in ascending order.
    if (bottomUp) {
      line += (h-1);
      offset += (h-1)*bufferWidth;
      for (int i = 0; i < h; i++) {
	readLine(line, lineOffset, lineLength, data, offset, planeIndex);
	line--;
	offset -= bufferWidth;
      }
    } else {
      for (int i = 0; i < h; i++) {
	readLine(line, lineOffset, lineLength, data, offset, planeIndex);
	line++;
	offset += bufferWidth;
      }
    }
  }


    public int getRecordOffset(int plane) { return recordOffset[plane]; }
  
  
  /**
   * Class names appended to the inherited viewer list.
   */
  private static String[] imageViewerNames = {
    "sama.dataset.gui.ImageDataSetViewer"
  };
  /**
   * Static, so the list built on the first call, from that instance's super.getDataViewers, is
   * shared by every ImageDataSet afterwards.
   */
  private static Class[] imageViewers;

  public Class[] getDataViewers() {
    if (imageViewers == null) {
      imageViewers = super.getDataViewers();
      imageViewers = appendDataViewers(imageViewers, imageViewerNames);
    }
    return imageViewers;
  }
  

  /**
   * These defaults return null for tie points, flag data and acquisition time, and callers must
   * handle null.
   */
  public ImageTiePointDataSet getTiePointDataSet() {
	    return null;
  }
    
    
  public ImageDataSet getFlagDataSet() {
	return null;
  }

    
  public String getAcquisitionTimeString() { return null; }


  /**
   * Writes plane 0 raw, top viewing line first, reusing one line buffer; each row is width *
   * pixelSize[0] bytes with no header or padding.
   */
  public void savePixels(Rectangle from, OutputStream out)
    throws IOException {

    final int iPLANE = 0;
    final int h = from.height;
    final int lineByteOffset = from.x * pixelSize[0];
    final int lineByteLength = from.width * pixelSize[0];
    byte[] data = new byte[lineByteLength];
    int line = from.y;
    for (int i = 0; i < h; i++) {
      readLine(line, lineByteOffset, lineByteLength, data, 0, iPLANE);
      out.write(data);
      line++;
    }
  }


  /**
   * Writes the same bytes as savePixels, one pixel at a time, to a DataOutput.
   */
  public void savePixelValues(Rectangle from, DataOutput out)
    throws IOException {

	  final int iPLANE = 0;
    final int h = from.height;
    final int lineByteOffset = from.x * pixelSize[0];
    final int lineByteLength = from.width * pixelSize[0];
    byte[] data = new byte[lineByteLength];
    for (int i = 0, line = from.y; i < h; i++, line++) {
      readLine(line, lineByteOffset, lineByteLength, data, 0, iPLANE);
      for (int j = 0, p = 0; j < from.width; j++, p += pixelSize[0]) {
      	// Each pixel's bytes as the data set stores them.
      	out.write(data, p, pixelSize[0]);
      }
    }
  }


  /**
   * Turns each plane-0 pixel into text through getPixel and getPixelValueString, and flushes the
   * writer after every line.
   */
  public void savePixelValues(Rectangle from, DelimitedTextWriter out)
    throws IOException {

	  final int iPLANE = 0;
    final int h = from.height;
    final int lineByteOffset = from.x * pixelSize[0];
    final int lineByteLength = from.width * pixelSize[0];
    byte[] data = new byte[lineByteLength];
    for (int i = 0, line = from.y; i < h; i++, line++) {
      readLine(line, lineByteOffset, lineByteLength, data, 0, iPLANE);
      for (int j = 0, p = 0; j < from.width; j++, p += pixelSize[0]) {
      	out.write(getPixelValueString(getPixel(data, p, iPLANE)));
      }
      out.flush();
    }
  }

  
  /** Mask a particular color component of a pixel value.
   */
  public int getComponentPixelValue(int v, int comp) {
    // Component 0 sits in the highest bits: with three 1-byte components, v 0x123456 and comp 1
    // shift by 8 and give 0x34. Components of 3 or 4 bytes, or any other width, return v
    // unchanged.
    final int components = getComponentCount();
    final int bytesPerComp = getBytesPerComponent();
    switch (bytesPerComp) {
      case 1:
	return (v >> (components - comp - 1)*8) & 0x000000ff;
      case 2:
	return (v >> (components - comp - 1)*16) & 0x0000ffff;
      case 3:
      case 4:
	return v;
    }
    return v;
  }


  /**
   * Subclasses build the geometry here, and initSubclass copies it into the fields.
   */
  protected abstract ImageSpecification initImageSpecification()
    throws IOException;
  

  /**
   * The arrays are shared with the specification rather than duplicated; lineInterleaved is left
   * as it is.
   */
  protected void initSubclass() throws IOException {
    ImageSpecification iSpec = initImageSpecification();
    
    this.linesPerRecord = iSpec.linesPerRecord;
    this.pixelsPerLine = iSpec.pixelsPerLine;
    this.pixelSize = iSpec.pixelSize;
    this.lines = iSpec.lines;
    this.planes = iSpec.planes;
    this.recordOffset = iSpec.recordOffset;
    this.signed = iSpec.signed;
    this.bottomUp = iSpec.bottomUp;
  }

    
  /**
   * Joins the values with ", "; arr[0] is read before the loop, so an empty array throws.
   */
  private String intArrayToString(int[] arr) {
    final int N = arr.length;
    StringBuffer sb = new StringBuffer();
    sb.append(Integer.toString(arr[0]));
    for (int i = 1; i < N; i++) {
      sb.append(", ");
      sb.append(Integer.toString(arr[i]));
    }
    return sb.toString();
  }

  
  /**
   * When pixelSize exceeds 1, writes the low 16 bits big-endian at p and p + 1; otherwise only the
   * low byte at p. Larger sizes also write just two bytes.
   */
  protected final void setPixel(byte[] data, int p, int v, int pixelSize) {
    if (pixelSize > 1) {
      data[p++] = (byte)((v >> 8) & 0xFF);
    }
    data[p] = (byte)(v & 0xFF);
  }


  /**
   * Same assembly as the public getPixel, but with the byte count last; being static, it needs no
   * instance state.
   */
  protected static final int getPixel(byte[] data, int p,
    boolean signed, int bytes)
  {
	int pixel = data[p];
	if (!signed) { pixel &= 0xff; }
	if (bytes > 1) {
	  p++; pixel = (pixel << 8) | ((int)data[p] & 0xff);
	}
	if (bytes > 2) {
	  p++; pixel = (pixel << 8) | ((int)data[p] & 0xff);
	}
	if (bytes > 3) {
	  p++; pixel = (pixel << 8) | ((int)data[p] & 0xff);
	}
    return pixel;
  }

  
  /**
   * Geometry a subclass returns from initImageSpecification for initSubclass to copy.
   */
  public static class ImageSpecification {
    protected int lines;
    protected int pixelsPerLine;
    protected int linesPerRecord;
    protected int planes;
    protected int[] pixelSize;
    protected int[] recordOffset;
    protected boolean[] signed;
    protected boolean bottomUp;
    
    /**
     * Multi-plane form: the three arrays are stored as given and indexed by plane.
     */
    public ImageSpecification(int lines, int pix2linePlanes, int linesPerRecord,
      int planes,
      boolean bottomUp,
      int[] pixelSize, int[] recordOffset,
      boolean[] signed)
    {
      this.lines = lines;
      this.pixelsPerLine = pix2linePlanes;
      this.linesPerRecord = linesPerRecord;
      this.planes = planes;
      this.bottomUp = bottomUp;
      this.pixelSize = pixelSize;
      this.recordOffset = recordOffset;
      this.signed = signed;
    }

    /**
     * Single-plane form. planes is set to 1 before the arrays are sized from it; sized from the
     * default 0, they would be empty and index 0 would throw.
     */
    public ImageSpecification(int lines, int pix2linePlanes, int linesPerRecord,
      boolean bottomUp,
      int pixelSize, int recordOffset, boolean signed)
    {
      this.lines = lines;
      this.pixelsPerLine = pix2linePlanes;
      this.linesPerRecord = linesPerRecord;
      this.planes = 1;
      this.bottomUp = bottomUp;
      this.pixelSize = new int[planes];
      this.recordOffset = new int[planes];
      this.signed = new boolean[planes];
      this.pixelSize[0] = pixelSize;
      this.recordOffset[0] = recordOffset;
      this.signed[0] = signed;
    }


    /**
     * Argument order differs from the constructor above: linesPerRecord comes first and lines
     * fourth.
     */
    public ImageSpecification(int linesPerRecord, int pixelsPerLine,
      int pixelSize, int lines,
      int recordOffset, boolean signed, boolean bottomUp)
    {
      this(lines, pixelsPerLine, linesPerRecord,
        bottomUp,
        pixelSize, recordOffset, signed);
    }


    /**
     * Derives a single-plane spec that keeps iSpec's lines, lines per record, orientation and
     * plane-0 record offset, with a new width, pixel size and sign.
     */
    public ImageSpecification(ImageSpecification iSpec,
      int pixelsPerLine, int pixelSize, boolean signed)
    {
      this(iSpec.lines, pixelsPerLine, iSpec.linesPerRecord,
        iSpec.bottomUp,
        pixelSize, iSpec.recordOffset[0], signed);
    }


    public ImageSpecification(ImageSpecification iSpec,
      int pixelsPerLine, int pixelSize, int recordOffset, boolean signed)
    {
      this(iSpec.lines, pixelsPerLine, iSpec.linesPerRecord,
        iSpec.bottomUp,
        pixelSize, recordOffset, signed);
    }


    /**
     * Keeps iSpec's plane-0 sign while replacing the record offset.
     */
    public ImageSpecification(ImageSpecification iSpec,
      int pixelsPerLine, int pixelSize, int recordOffset)
    {      
      this(iSpec.lines, pixelsPerLine, iSpec.linesPerRecord,
        iSpec.bottomUp,
        pixelSize, recordOffset, iSpec.signed[0]);
    }


    /**
     * Keeps iSpec's plane-0 record offset and sign.
     */
    public ImageSpecification(ImageSpecification iSpec,
      int pixelsPerLine, int pixelSize)
    {
        this(iSpec.lines, pixelsPerLine, iSpec.linesPerRecord,
            iSpec.bottomUp,
            pixelSize, iSpec.recordOffset[0], iSpec.signed[0]);
    }
  }


  /**
   * Always passes false for bottomUp.
   */
  public static class TopDownImageSpecification extends ImageSpecification {
    public TopDownImageSpecification(int lines, int pix2line, int lpr, 
      int planes, int[] pixelSize, int[] recordOffset, boolean[] signed)
    {
      super(lines, pix2line, lpr, planes, false, pixelSize, recordOffset,
        signed);
    }
    
    
    public TopDownImageSpecification(ImageSpecification iSpec,
      int pixelsPerLine, int pixelSize)
    {
      // Goes through the linesPerRecord-first constructor, so lines and linesPerRecord swap places
      // here.
      super(iSpec.linesPerRecord, pixelsPerLine, pixelSize,
        iSpec.lines, iSpec.recordOffset[0], iSpec.signed[0], false);
    }
    
    public TopDownImageSpecification(ImageSpecification iSpec,
      int pixelsPerLine, int pixelSize, boolean signed)
    {
      super(iSpec.linesPerRecord, pixelsPerLine, pixelSize,
        iSpec.lines, iSpec.recordOffset[0], signed, false);
    }
  }


  private final int recordNumber(int lineNumber) throws IOException {
    if (bottomUp) {
      lineNumber = lines - 1 - lineNumber;
    }
    return lineNumber / linesPerRecord + 1;
  }


  private final int lineOffset(int lineNumber, int plane) throws IOException {
    if (linesPerRecord == 1) return 0;
    if (bottomUp) {
      lineNumber = lines - 1 - lineNumber;
    }
    return (lineNumber % linesPerRecord) * (pixelsPerLine * pixelSize[plane]);
  }
  
  
  /**
   * The lineOffset parameter is a byte offset within the line, separate from the lineOffset
   * method. The seek target is plane start + line start in the record + that offset. Seek failures
   * are logged and rethrown.
   */
  private void seekPixels(int lineNumber, int lineOffset, int plane) throws IOException {
    int pos = recordNumber(lineNumber);
    try { 
      location.seekRecord(pos, recordOffset[plane] + lineOffset + lineOffset(lineNumber, plane));
    } catch (IOException e) {
      Debug.println(e);
      Debug.println("at line:"+lineNumber+", "+lineOffset+" pos "+pos);
      throw e;
    }
  }


  /**
   * Reads byteCount bytes of viewing line lineNumber, starting lineOffset bytes into that line,
   * into data at dataOffset.
   */
  private void readLine(int lineNumber, int lineOffset, int byteCount,
    byte[] data, int dataOffset, int plane)
    throws IOException
  {
	  // The seek and the read share one file pointer, so both run under the file's lock; another
	  // thread seeking in between would make this read the wrong line. A failed read is logged
	  // and then thrown.
	  synchronized (location.dataFile.LOCK) { 
		  seekPixels(lineNumber, lineOffset, plane);
		  // Position kept only for the failure message.
		  long ptr = location.dataFile.in.getFilePointer();
		  try { 
			  location.dataFile.in.readFully(data, dataOffset, byteCount);
          } catch (IOException e) {
		      Debug.println(e);
			  Debug.println("at line:"+lineNumber+", "+lineOffset+" length "+byteCount+
			      " pos "+ptr);
			  throw e;
            }
    }
  }

 
    private static final boolean DEBUG = false;
}
