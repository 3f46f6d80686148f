package pds.gui.swing;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.NoSuchElementException;

import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import pds.io.Dsd;
import pds.io.PdsProductFile;

import sama.dataset.DataSet;
import sama.dataset.geo.GeoLocation;
import sama.dataset.gui.swing.FieldComboBoxModel;
import sama.dataset.gui.swing.MapGraphPanel;
import sama.dataset.meta.DataSetRecordFormat;
import sama.gui.GridBagger;
import sama.gui.swing.LazySwingWorker;
import sama.gui.swing.ViewManager;
import sama.gui.swing.text.BoundedRangeIntDocument;
import sama.util.Debug;

/** Panel showing a map graph of a range of records of a geolocated data set */
public class MapGraphViewPanel extends JPanel
{
MapGraphPanel mgp;

  public MapGraphViewPanel(final ViewManager.View view) {
    super(new BorderLayout());
    // The view's model must be a MapGraphViewPanel.Model.
    Model model = (Model)view.getModel();

    final BoundedRangeIntDocument recPerPlotDoc = model.recPerPlotDoc;

    final JPanel p = this;
    mgp = new MapGraphPanel(model.ds);
    PdsRecordSelector prs = new PdsRecordSelector(model.dsm);

    // Make the records per plot text field
    final JTextField tf = new JTextField(recPerPlotDoc, null, 10);
    tf.addActionListener( new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        // Pressing Enter commits the typed text into the records-per-plot range model. That
        // model's listener then updates the record maximum and the plot.
        recPerPlotDoc.setModelValueFromDocument();
      }
    } );

    // Add the field choosers and the records per plot field to the record selector
    GridBagger gb = new GridBagger( new Insets( 2, 3, 2, 3 ) );
    JComboBox cb = new JComboBox(model.latFieldModel);
    gb.addEastTo( prs, 0, 3, new JLabel("Latitude Field") );
    gb.addFillTo( prs, 1, 3, 4, 1, cb );
    cb = new JComboBox(model.lonFieldModel);
    gb.addEastTo( prs, 5, 3, new JLabel("Longitude Field") );
    gb.addFillTo( prs, 6, 3, 4, 1, cb );
    cb = new JComboBox(model.valFieldModel);
    gb.addEastTo( prs, 5, 2, new JLabel("Value Field") );
    gb.addFillTo( prs, 6, 2, 4, 1, cb );
    gb.addEastTo( prs, 0, 2, new JLabel(" Records / Plot") );
    gb.addWestTo( prs, 1, 2, tf );

    // manage the gui
    p.add( prs, BorderLayout.NORTH );
    p.add( mgp, BorderLayout.CENTER );

    // Setup listeners, to display new record specs
    model.addActionListener( new ActionListener() {
      // Every model update pushes the full state to the graph: data set, all three fields, record
      // count and first record.
      public void actionPerformed(ActionEvent evt) {
        mgp.setDataSet(model.ds);
        mgp.setLatField(model.latFieldModel.getSelectedFieldFormat());
        mgp.setLonField(model.lonFieldModel.getSelectedFieldFormat());
        mgp.setValueField(model.valFieldModel.getSelectedFieldFormat());
        mgp.setRecordCount(model.recPerPlotModel.getValue());
        mgp.setFirstRecord(model.dsm.getRecordModel().getValue());
      }
    });

    // The first load runs in the worker after this panel's listener is registered. Its
    // fireActionPerformed therefore reaches mgp.
    LazySwingWorker slw = new LazySwingWorker(model) {
      public Object construct() {
        Model model = (Model)getWorkerArgument();
        model.updateData();
        return null;
      }
    };
    // The worker is started only after the constructor returns, on the event thread.
    SwingUtilities.invokeLater(slw);
  }

/** Tests whether the document's product contains any Data Sets viewable by this class
@param document the PdsDocument to base the test on
@return true if the PdDocument's product contains any viewable Data Sets
*/
  public static boolean isViewable(PdsDocument document) {
    PdsProductFile prod = document.getPdsProductFile();
    for ( int i = 0; i < prod.adsDsd.length; i++ ) {
      if ( isViewable( prod.adsDsd[i] ) ) return true;
    }
    for ( int i = 0; i < prod.mdsDsd.length; i++ ) {
      if ( isViewable( prod.mdsDsd[i] ) ) return true;
    }
    return false;
  }
/** Tests whether a Dsd has at least two records and geo coordinates
@param dsd the Dsd to test
@return true if the Dsd is viewable by this class
*/
  public static boolean isViewable(Dsd dsd) {
    // A Dsd needs at least two records and a geo coordinate set to be offered.
    // createViewableDsdList applies the same test.
    if ( dsd.dsrCount < 2 ) return false;
    try {
      DataSetRecordFormat meta = dsd.getDataSetRecordFormat();
      if ( GeoLocation.findGeoCoordinates( meta ) == null )
        return false;
    } catch ( java.io.IOException e ) {
      Debug.printStackTrace(e);
      return false;
    } catch ( NoSuchElementException e ) {
      Debug.printStackTrace(e);
      return false;
    }
    return true;
  }
  /** Factory method to create a list of DSD's of the selected
PdsDocument that are viewable by this class
@param document the PdsDocument to get the dsd list from
@return a DefaultListModel containing viewable Dsd's
@see pds.gui.swing.PdsDocument#getDsdListModel
*/
  public static ListModel createViewableDsdList(PdsDocument document) {
    DefaultListModel dlm = new DefaultListModel();
    ListModel lm = document.getDsdListModel();
    // The try surrounds the whole loop, so an I/O or lookup error on one Dsd ends the scan. The
    // list then holds only the Dsd's found before it.
    try {
      for ( int i = 0; i < lm.getSize(); i++ ) {
        Dsd dsd = (Dsd)lm.getElementAt(i);
        if ( dsd.dsrCount < 2 ) continue;
        DataSetRecordFormat meta = dsd.getDataSetRecordFormat();
        if ( GeoLocation.findGeoCoordinates( meta ) != null )
          dlm.addElement( dsd );
      }
    } catch ( java.io.IOException e ) {
      Debug.printStackTrace(e);
    } catch ( NoSuchElementException e ) {
      Debug.printStackTrace(e);
    }
    return dlm;
  }

  /** The Model used to communicate with the Gui components. */
  public static class Model extends ViewManager.ViewModel
  {
    PdsRecordSelector.PdsDataSetRecordModel dsm;
    DataSet ds;
    Dsd lastDsd = null;
    FieldComboBoxModel latFieldModel = new FieldComboBoxModel.FullName();
    FieldComboBoxModel lonFieldModel = new FieldComboBoxModel.FullName();
    FieldComboBoxModel valFieldModel = new FieldComboBoxModel.FullName();
    private BoundedRangeModel recPerPlotModel;      // Records per plot
    BoundedRangeIntDocument recPerPlotDoc;
    protected EventListenerList listenerList = new EventListenerList();

    /** Creates a model showing the first viewable Dsd of the document */
    public Model(PdsDocument document) throws IOException {
      this( document, null );
    }

    /**
    * The constructor and initialiser
    * @param document the PdsDocument to base the test on
    * @param initialDsd currently unused; the first viewable Dsd is loaded
    * @throws IOException if the selected Dsd cannot be viewed
    * @throws NullPointerException if the document does not refer to any viewable Dsd's
    */
    public Model(PdsDocument document, Dsd initialDsd) throws IOException {
      super();
      dsm = new PdsRecordSelector.PdsDataSetRecordModel(
      new PdsDocument.DsdComboBoxModel(createViewableDsdList(document)),
                  document);

        // initialise the recPerPlot to the default
          int maxDsr = dsm.getComboBoxModel().getSelectedDsd().dsrCount;
          // Records per plot starts at 100, or at the record count if that is smaller (40 records
          // gives 40). Its range is 1 to dsrCount with extent 0.
          recPerPlotModel = new DefaultBoundedRangeModel(Math.min( maxDsr, 100 ), 0, 1, maxDsr );
          recPerPlotDoc = new BoundedRangeIntDocument( recPerPlotModel );

         // initialise the maximum record count to correspond to the number of records per
        // plot
        dsm.getRecordModel().setMaximum(
        1 + dsm.getComboBoxModel().getSelectedDsd().dsrCount - recPerPlotModel.getValue() );


      // load the data set of the initially selected Dsd
      initialiseData( dsm.getComboBoxModel().getSelectedDsd() );

      dsm.getRecordModel().addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent evt) {
          // ignore state changes until the user has finished with the slider
          if ( dsm.getRecordModel().getValueIsAdjusting() != true ) {
              // If the record maximum no longer matches the dsd record count
              // reset the absolute maximum (just incase the dsd has gained
              //  some records
              Dsd dsd = dsm.getComboBoxModel().getSelectedDsd();
              // The record slider's maximum is kept at 1 + dsrCount - recordsPerPlot, so the last
              // plotted record never passes the end. For example, 250 records at 100 per plot
              // gives a maximum first record of 151, and 151 + 100 - 1 = 250. Here that formula is
              // reversed to check whether the stored maximum still matches the Dsd.
              int max = dsm.getRecordModel().getMaximum() + recPerPlotModel.getValue() - 1;
              // The Dsd's record count may have changed since the maximum was set, so the maximum
              // is recomputed from the current count.
              if ( max != dsd.dsrCount ) {
                dsm.getRecordModel().setMaximum(
                1 + dsm.getComboBoxModel().getSelectedDsd().dsrCount - recPerPlotModel.getValue() );
              }
            updateData();
          }
        }

      });

      dsm.getComboBoxModel().addListDataListener(new ListDataListener() {
        // only contentsChanged (a new selection) is handled
        public void intervalAdded( ListDataEvent evt ) {
        }
        public void intervalRemoved( ListDataEvent evt ) {
        }
        public void contentsChanged( ListDataEvent evt ) {
          // find the dataset name and the selected dsd
          PdsDocument.DsdComboBoxModel dsdComboModel = dsm.getComboBoxModel();
          String dataSetName = (String) dsdComboModel.getSelectedItem();
          Dsd dsd = dsdComboModel.getSelectedDsd();

      // keep the recordsPerPlot maximum at the dsd record count
      int maxP = dsd.dsrCount;
      // Records per plot can never exceed the new Dsd's record count. DefaultBoundedRangeModel
      // clamps its value when the maximum drops, so this must run before the record maximum below,
      // which reads that value.
      if ( maxP != recPerPlotModel.getMaximum() ) {
        recPerPlotModel.setMaximum( maxP );
      }

        // maintain the maximum record count to correspond to the number of records per
        // plot
        dsm.getRecordModel().setMaximum(
        1 + dsm.getComboBoxModel().getSelectedDsd().dsrCount - recPerPlotModel.getValue() );

          updateFieldLists( dsd );
          // Both lat and lon lists are filled from the same record format, so they hold the same
          // candidates. Latitude takes the first entry and longitude the second.
          latFieldModel.setSelectedItem(latFieldModel.getElementAt(0));
          lonFieldModel.setSelectedItem(lonFieldModel.getElementAt(1));
          // call updateData to loadup the selected dataset and push it out to listners
          updateData();
        }
      });

      ListDataListener ldl = new ListDataListener() {
        public void intervalAdded( ListDataEvent evt ) { }
        public void intervalRemoved( ListDataEvent evt ) { }
        public void contentsChanged( ListDataEvent evt ) {
          updateData();
        }
      };
      // Add in the list data listeners
      latFieldModel.addListDataListener( ldl );
      lonFieldModel.addListDataListener( ldl );
      valFieldModel.addListDataListener( ldl );


    recPerPlotModel.addChangeListener(new ChangeListener() {
          public void stateChanged(ChangeEvent evt) {
            // A change in records per plot moves the highest allowed first record. For example,
            // 250 records at 50 per plot allows a first record of up to 201.
            if ( recPerPlotModel.getValueIsAdjusting() != true ) {
              // maintain the maximum record count to correspond to the number of records per
              // plot
              int maxR = 1 + dsm.getComboBoxModel().getSelectedDsd().dsrCount - recPerPlotModel.getValue();
              if ( maxR != dsm.getRecordModel().getMaximum() )
                dsm.getRecordModel().setMaximum( maxR );
              updateData();
            }
          }
        });

        updateFieldLists( dsm.getComboBoxModel().getSelectedDsd() );
        // These defaults match those set on a Dsd change. The value field gets its own list from
        // updateValueFieldList.
        valFieldModel.setSelectedItem(valFieldModel.getElementAt(0));
        latFieldModel.setSelectedItem(latFieldModel.getElementAt(0));
        lonFieldModel.setSelectedItem(lonFieldModel.getElementAt(1));
    }
    public int getRecordsPerPlot() {
      return recPerPlotModel.getValue();
    }
    public void setRecordsPerPlot(int value) {
      recPerPlotModel.setValue(value);
    }

    public boolean isShowingDataSet( Dsd dsd ) {
      return dsm.isSelectedDsd(dsd);
    }

    /** Does nothing unless the record maximum matches the selected Dsd's record count.
    * Otherwise loads the DataSet if the selected Dsd has changed since the last call
    * and then fires the actionPerformed method.
    * @see #addActionListener
    */
    protected void updateData() {
      Dsd dsd = dsm.getComboBoxModel().getSelectedDsd();
      // This uses the same invariant as the record listener. While the slider maximum and records
      // per plot disagree with dsrCount, a reload would plot past the last record, so the update
      // is skipped until the listeners have reset the maximum.
      int max = dsm.getRecordModel().getMaximum() + recPerPlotModel.getValue() - 1;
      if ( max != dsd.dsrCount )
        // don't do any updating while the record range is not consistent
        return;

      // The DataSet is reloaded only when a different Dsd object is selected. Range or field
      // changes reuse the loaded ds.
      if ( dsd != lastDsd ) try {
          initialiseData( dsd );

      } catch (IOException e) {
        JOptionPane.showMessageDialog(null, "An error occurred reading the data set\n"
        + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        // On a read failure the combo box selection goes back to the last good Dsd by name, and
        // lastDsd is left unchanged. A later call for the same failing Dsd will try to load it
        // again.
        if ( lastDsd != null )
          dsm.getComboBoxModel().setSelectedItem( lastDsd.name );
        return;
      }
      // else use the old dataset, already selected in the combobox
    lastDsd = dsd;
    fireActionPerformed();
  }

  /*--------------------------------------------- listeners */
  /** Add a Action listener - the MapGraphViewPanel view of
  * the updateData method
  * @param l the new ActionListener to register
  * @see #updateData
  */
  public void addActionListener( ActionListener l ) {
      // The ActionListener Class is looked up once and cached in the shared static field.
      listenerList.add( (actionListenerClass == null ? (actionListenerClass = classForName("java.awt.event.ActionListener")) : actionListenerClass), l );
  }
  /** Remove an Action listener - the MapGraphViewPanel view of
  * the updateData method
  * @param l the existing ActionListener to remove
  * @see #updateData
  */
  public void removeActionListener( ActionListener l ) {
        listenerList.remove( (actionListenerClass == null ? (actionListenerClass = classForName("java.awt.event.ActionListener")) : actionListenerClass), l );
  }

  /*--------------------------------------------- dispatch methods */
  /** Method for dispatching an actionPerformed to all listeners of the
  * listenerList matching the filter
  * on the listener class. Call fireActionPerformed( ActionEvent ) with
  * the specified event
  * @see #fireActionPerformed( ActionEvent )
  */
  protected void fireActionPerformed() {
    fireActionPerformed( new ActionEvent( this, ActionEvent.ACTION_PERFORMED, null ) );
  }
  /**
  * Method for dispatching the specified ActionEvent to all listeners of the
  * listenerList matching the filter on the listener class.
  * @param e  ActionEvent to the specified listeners
  */
  protected void fireActionPerformed(ActionEvent e) {
      Object[] listeners = listenerList.getListenerList();
      // EventListenerList stores class/listener pairs in one flat array. Stepping back two at a
      // time visits them, with the most recently added listener notified first.
      for (int i = listeners.length-2; i>=0; i-=2) {
        if ( listeners[i] ==
          (actionListenerClass == null ? (actionListenerClass = classForName("java.awt.event.ActionListener")) : actionListenerClass) )
            ((ActionListener)listeners[i+1]).actionPerformed(e);
      }
  }

  /*---------------------------------------------*/
  /**
  * loads a product's record format to determine what fields are suitable for
  * the Lat, Lon and Value field choosers
  *
  * @param dsd the Dsd to use for the field choosers
  */
    private void updateFieldLists( Dsd  dsd  ) {
    // On a format read error the field lists keep their previous contents.
    PdsProductFile product = dsd.getProduct();
    DataSetRecordFormat meta ;
    try {
      meta = product.getDataSetRecordFormat( dsd.name );
    }catch( IOException e ) {
      Debug.println("addFieldsToListModel : can't load dataset format ");
      Debug.printStackTrace(e);
      return;
    }
    MapGraphPanel.updateLatLonFieldList(latFieldModel, meta);
    MapGraphPanel.updateLatLonFieldList(lonFieldModel, meta);
    MapGraphPanel.updateValueFieldList(valFieldModel, meta);
  }
  /**
  * Loads the associated DataSet and stores it in the instance variable ds
  */
  private void initialiseData( Dsd dsd ) throws IOException {
    ds =  dsd.getDataSet();
  }
  } /* End static inner class Model */

  private static Class actionListenerClass;
static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // A missing class is rethrown as an Error, so callers need not handle a checked exception.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
