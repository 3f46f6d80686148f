package pds.gui.swing;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.io.IOException;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import pds.io.Dsd;
import pds.io.PdsProductFile;

import sama.dataset.DataSet;
import sama.dataset.DataSetRecord;
import sama.gui.swing.HexDumpTableModel;
import sama.gui.swing.ViewManager;
import sama.util.Debug;

/**
 * JPanel consisting of hex dump tabular view of data set records
 * within a PDS file.
 */
public class HexDumpViewPanel extends JPanel {
  final JTable table;

  /**
   * Constructor.
   * @param v View object consisting of the hex dump table model and a data set record model.
   */
  public HexDumpViewPanel(ViewManager.View v) {
    super(new BorderLayout());
    final JPanel	p=this;

    this.table=new JTable(((HDModel)v.getModel()).tm);

    // Ensure that we are using a fixed width font
    Font	f=table.getFont();
    // The font size is kept, but the font becomes fixed width. The width computation below relies
    // on this.
    f=new Font("Courier",Font.PLAIN,f.getSize());
    table.setFont(f);
    FontMetrics fm=table.getFontMetrics(f);

    // Set column widths
    TableColumnModel	tcm=table.getColumnModel();
    for (int i=0;i<3;i++)
    {
      TableColumn	tc=tcm.getColumn(i);
      // Each width is the row 0 text plus two spaces. The model needs at least one row, and at
      // least three columns whose row 0 values are Strings. The first two columns are fixed and
      // the last may grow.
      int			w=SwingUtilities.computeStringWidth(fm,
                                  (String)table.getModel().getValueAt(0,i));
      w+=SwingUtilities.computeStringWidth(fm,"  ");
      tc.setPreferredWidth(w);
      tc.setMinWidth(w);
      if (i<2)
        tc.setMaxWidth(w);
    }

    // Restrict column selection to the central column
    final int			C=1;
    // Only intervals that cover column C are accepted, and they collapse to C, so only central
    // column cells can be selected. Other intervals leave the selection unchanged.
    tcm.setSelectionModel(new DefaultListSelectionModel() {
      public void setSelectionInterval(int index0,int index1)
      {
        if ((index0<=C) && (index1>=C))
          super.setSelectionInterval(C,C);
      }
      public void addSelectionInterval(int index0,int index1)
      {
        if ((index0<=C) && (index1>=C))
          super.setSelectionInterval(C,C);
      }
      public void setAnchorSelectionIndex(int anchorIndex)
      {
        if (anchorIndex==C)
          super.setAnchorSelectionIndex(anchorIndex);
      }
      public void setLeadSelectionIndex(int leadIndex)
      {
        if (leadIndex==C)
          super.setLeadSelectionIndex(leadIndex);
      }
    });

    table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
    table.setCellSelectionEnabled(true);
    // Reordering is off so that column 1 stays the central column. Resizing is off because the
    // widths are computed above.
    table.getTableHeader().setReorderingAllowed(false);
    table.getTableHeader().setResizingAllowed(false);

    p.add(new PdsRecordSelector(((HDModel)v.getModel()).dsm),BorderLayout.NORTH);
    p.add(new JScrollPane(table),BorderLayout.CENTER);

    ((HDModel)v.getModel()).updateData();
  }

  public JTable getJTable() {
    return table;
  }

  /**
   * View model holding the data set record selection and the hex dump
   * table model.
   */
  public static class HDModel extends ViewManager.ViewModel {
    PdsRecordSelector.PdsDataSetRecordModel dsm;
    HexDumpTableModel tm;

    DataSet ds;
    DataSetRecord dsr;
    Dsd lastDsd=null;

    /**
     * Constructor.
     * @param document The PdsDocument to reference to update the view with.
     */
    public HDModel(PdsDocument document) throws IOException {
      super();

      dsm=new PdsRecordSelector.PdsDataSetRecordModel(document);
      // The table starts with 555 zero bytes, which setData replaces on the first successful
      // updateData.
      tm=new HexDumpTableModel(new byte[555]);

      this.dsm.getRecordModel().addChangeListener(
        new ChangeListener() {
          public void stateChanged(ChangeEvent e)
          {
            // The record is read only when the record model stops adjusting, so intermediate
            // values are not read.
            if (!HDModel.this.dsm.getRecordModel().getValueIsAdjusting())
              updateData();
          }
        }
      );

      this.dsm.getComboBoxModel().addListDataListener(
        new ListDataListener() {
          public void intervalAdded(ListDataEvent e) {}
          public void intervalRemoved(ListDataEvent e) {}
          public void contentsChanged(ListDataEvent e)
          {
            updateData();
          }
        }
      );

      // lastDsd stays null, so the first updateData initialises again for the selected DSD.
      initialiseData(dsm.getComboBoxModel().getSelectedDsd());
    }



    /**
     * Read the data set record and update the hex dump data.
     */
    protected void updateData() {
      Dsd dsd=dsm.getComboBoxModel().getSelectedDsd();

      //Skip the update until the maximum record value matches the data set record count.
      int		max=dsm.getRecordModel().getMaximum();
      // The record index is used only once the record model's maximum equals this data set's
      // dsrCount. Otherwise the update is skipped until a later event.
      if (max!=dsd.dsrCount) return;

      // This is an identity comparison, so a different Dsd object with the same name still
      // initialises again.
      if (dsd!=lastDsd) {
        try {
          initialiseData(dsd);
        } catch (Throwable e) {
          Debug.printStackTrace(e);
          JOptionPane.showMessageDialog(null,
                "An error occurred reading the data set\n"+e.getMessage(), "Error", 
                JOptionPane.ERROR_MESSAGE);
          // ds and dsr still belong to lastDsd, because initialiseData assigns them only after
          // both calls succeed.
          if (lastDsd!=null)
            dsm.getComboBoxModel().setSelectedItem(lastDsd.name);
          return;
        }
        lastDsd=dsd;
      }

      //Attempt to read the data set record
      int		r=dsm.getRecordModel().getValue();
      byte[] 	data;
      try {
        // The SPH is read whole, and the record index is ignored.
        if ("SPH".equals(dsd.name)) {
        	
          data=((PdsProductFile)ds.getDataFile()).readSphAndDsds();
          
        } else {
          dsr.setRecordIndex(r);
          data=dsr.getData();
        }
      } catch (Throwable e) {
        Debug.printStackTrace(e);
        JOptionPane.showMessageDialog(null,
              "An error occurred reading the data set record: "+r+"\n"+e.getMessage(),
              "Error", JOptionPane.ERROR_MESSAGE);
        // On a read failure the table keeps its previous data.
        return;
      }

      tm.setData(data);
    }

    /**
     * Load the data set and a record reader for the given descriptor.
     * @param	dsd descriptor of the data set to display.
     */
    private void initialiseData(Dsd dsd) throws IOException 
    {
      // Both objects are created before either field is assigned, so a failure leaves the previous
      // pair intact.
      DataSet newds=dsd.getDataSet();
      DataSetRecord newdsr=newds.newDataSetRecord();
      ds=newds;
      dsr=newdsr;
    }

  }
}
