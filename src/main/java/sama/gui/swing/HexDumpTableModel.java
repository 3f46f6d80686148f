/*
 * Shows a byte array as a three-column hex dump table of offset, hex bytes and printable
 * characters, sixteen bytes per row. The row count is recomputed from the array length whenever
 * data is set, and getValueAt builds each cell string on demand from the row's starting offset.
 */
package sama.gui.swing;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

import sama.lang.IntegerNumber;

public class HexDumpTableModel extends AbstractTableModel
{
  private final int columnCount = 3;
  private int rowCount = 0;
  private final int wordsPerRow = 4;
  private final int bytesPerRow = 16;
  private String[] headers = {"Offset", "Data", ""};
  private byte[] data;

  public HexDumpTableModel(byte[] data)
  {
    this.data = data;
    // Rounds up so a partial last row is kept: 20 bytes give one full row plus a row holding four
    // bytes.
    rowCount = data.length / bytesPerRow;
    if(data.length % bytesPerRow > 0) rowCount++;
  }

  public void setData(byte[] data)
  {
    this.data = data;
    rowCount = data.length / bytesPerRow;
    if (data.length % bytesPerRow > 0) rowCount++;
    // Listeners must be told, because the row count may have changed.
    fireTableChanged(new TableModelEvent(this));  //update table
  }

  public int getRowCount()
  { return rowCount; }

  public int getColumnCount()
  { return columnCount; }

  public String getColumnName(int column)
  { return headers[column]; }

  public Object getValueAt(int row, int column)
  {
    int w = 0;
    char ch = 0;
    StringBuffer buf = new StringBuffer();
    // Every column starts reading at row times sixteen, so row 2 begins at offset 32.
    int address = row * bytesPerRow;
    int b;
    final int N = data.length;

    switch(column)
    {
      case 0:
        return IntegerNumber.toHexString(address, 8);
      case 1:
        // Four groups of four bytes, each byte as two hex digits and each group followed by two
        // spaces; positions past the end become blanks so the columns stay aligned.
        for(w=0; w<wordsPerRow; w++)
        {
          for(b=0; b<wordsPerRow; b++)
          {
            if(address < N)
            {
              buf.append(IntegerNumber.toHexString(data[address++], 2));
            }
            else //past the end of the data
            {
              buf.append("  ");
              address++;
            }
          }
          buf.append("  ");
        }
        return buf.toString();
      case 2:
        for(w=0; w<wordsPerRow; w++)
        {
          for(b=0; b<wordsPerRow; b++)
          {
            if(address < N)
            {
              ch = (char)data[address++];
              // Only codes 33 to 126 are printed; a space, control codes and negative bytes, which
              // cast to chars above 126, show as a dot.
              if(ch > 32 && ch < 127)
                buf.append(ch);
              else
                buf.append('.');
            }
            else
            {
              buf.append(' ');
              address++;
            }
          }
        }
        return buf.toString();
    }
    return null;
  }
}
