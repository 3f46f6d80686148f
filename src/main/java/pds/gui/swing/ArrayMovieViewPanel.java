/*
 * Shows a "movie" of one-dimensional array fields from a PDS product's data sets. The view is a
 * record selector strip, extended with controls for field, records per plot, overlap and plot
 * direction, above an ArrayMoviePanel that draws the curves. The nested Model owns all control
 * state, and each listener on its combo, range and record models keeps the record slider's maximum
 * consistent with the records-per-plot value before calling updateData. updateData reloads the
 * data set when the selected DSD changes and then fires an action event. The panel's action
 * listener copies the whole model state into the ArrayMoviePanel, so drawing only follows
 * updateData.
 */
package pds.gui.swing;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.swing.AbstractAction;
import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import pds.io.Dsd;
import pds.io.PdsProductFile;

import sama.dataset.DataSet;
import sama.dataset.gui.swing.ArrayMoviePanel;
import sama.dataset.gui.swing.FieldComboBoxModel;
import sama.dataset.meta.DataSetRecordFormat;
import sama.dataset.meta.DataSetRecordFormatEntry;
import sama.gui.GridBagger;
import sama.gui.swing.ViewManager;
import sama.gui.swing.text.BoundedRangeIntDocument;
import sama.image.ImageResourceLoader;
import sama.util.Debug;

/**
 * This is the top level panel in which a data set 'movie' can be viewed.
 *
 */
public class ArrayMovieViewPanel extends JPanel
{
    /**
     * Drawing component; it receives every setting through the model's action events rather than
     * reading the models itself.
     */
    ArrayMoviePanel wsp;

    public ArrayMovieViewPanel(ViewManager.View v)
    {
        super(new BorderLayout());
        // The view's model must be an ArrayMovieViewPanel.Model, otherwise this cast throws
        // ClassCastException.
        final ArrayMovieViewPanel.Model model = (ArrayMovieViewPanel.Model)v.getModel();
        final BoundedRangeIntDocument recPerPlotDoc = model.recPerPlotDoc;
        JPanel p = this;

        wsp = new ArrayMoviePanel(model.ds);

        PdsRecordSelector prs = new PdsRecordSelector(model.dsm);

        // The field edits the records-per-plot document; typed text only reaches recPerPlotModel
        // when Enter fires the action below.
        JTextField tf = new JTextField(recPerPlotDoc,null,3);
        tf.addActionListener(new ActionListener(){
          public void actionPerformed(ActionEvent evt){
              recPerPlotDoc.setModelValueFromDocument();
          }
        });

        GridBagger gb = new GridBagger(new Insets(2,3,2,3));
        JComboBox cb = new JComboBox(model.fieldModel);

        // The extra controls go onto row 3 of the record selector's own grid, in columns 0 to 10,
        // so they share its strip.
        int ypos = 3;
        gb.addEastTo(prs,0,ypos,new JLabel("Field"));
        gb.addWestTo(prs,1,ypos,3,1,cb);

        gb.addEastTo(prs,4,ypos,new JLabel(" Records / Plot"));

        gb.addWestTo(prs,5,ypos,tf);

        // cb is reused for the overlap combo, since the field combo has already been placed in the
        // grid.
        cb = new JComboBox(model.overlapModel);
        gb.addEastTo(prs,6,ypos,new JLabel(" Overlap"));
        gb.addWestTo(prs,7,ypos,cb);

        JToolBar tb = new JToolBar();
        tb.setFloatable(false);
        // The button is bound to the model's direction action, which flips topToBottom and fires
        // an action event.
        JButton b = tb.add(model.directionAction);
        b.setToolTipText("Reverse Order");
        gb.addEastTo(prs,10,ypos,tb);

        p.add(prs,BorderLayout.NORTH);
        p.add(wsp,BorderLayout.CENTER);

        // Reapplies every setting on each model event, even when only one changed; the first
        // record comes from the record selector's slider value.
        model.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent evt){
                wsp.setDataSet(model.ds);
                wsp.setField(model.fieldModel.getSelectedFieldFormat());
                wsp.setNumCurves(model.recPerPlotModel.getValue());
                wsp.setOverlapFactor(model.overlapFactor);
                wsp.setTopToBottom(model.topToBottom);
                wsp.setFirstRecord(model.dsm.getRecordModel().getValue());
            }
        });
        // Fires the first event now that the listener is registered, so the movie panel starts
        // with the model's current state.
        model.updateData();
    }

    /**
     * Returns true if any MDS data set in the product has a one-dimensional array field of at
     * least 5 elements. The try is the loop body, so a DSD whose format fails to load is logged
     * and skipped, and the scan continues with the next one.
     */
    public static boolean isViewable(PdsDocument document)
    {
        PdsProductFile prod = document.getPdsProductFile();
        for (int i=0; i<prod.mdsDsd.length; i++)
        try
        {
            DataSetRecordFormat fmt = prod.mdsDsd[i].getDataSetRecordFormat();
            for (Enumeration fields=fmt.entries(); fields.hasMoreElements(); )
            {
                DataSetRecordFormatEntry f = (DataSetRecordFormatEntry)fields.nextElement();
                if ((f.isArray()) && (f.isMultidimensionalArray() == false) && (f.getArraySize() >= 5)) {return true;}
            }
        }
        catch(IOException e){Debug.printStackTrace(e);}
        catch(NoSuchElementException e){Debug.printStackTrace(e);}
        return false;
    }

    /**
     * Keeps each DSD holding at least 10 records that has a one-dimensional array field of at
     * least 5 elements, adding it once at its first such field. Here the try wraps the whole loop,
     * so a failure stops the scan and returns only the DSDs found before it.
     */
    public static ListModel createViewableDsdList(PdsDocument document)
    {
        DefaultListModel thisModel = new DefaultListModel();
        ListModel lm = document.getDsdListModel();
        try
        {
            for (int i=0; i<lm.getSize(); i++)
            {
                Dsd dsd = (Dsd)lm.getElementAt(i);

                if (dsd.dsrCount < 10){}
                else
                {
                    DataSetRecordFormat fmt = dsd.getDataSetRecordFormat();
                    for (Enumeration fields=fmt.entries(); fields.hasMoreElements(); )
                    {
                        DataSetRecordFormatEntry f = (DataSetRecordFormatEntry)fields.nextElement();
                        if ((f.isArray()) && (f.isMultidimensionalArray() == false) && (f.getArraySize() >= 5))
                        {
                            thisModel.addElement(dsd); break;
                        }
                    }
                }
            }
        }
        catch(IOException e){Debug.printStackTrace(e);}
        catch(NoSuchElementException e){Debug.printStackTrace(e);}
        return thisModel;
    }

    /**
     * Holds the state behind the controls and reacts to their changes; views attach through
     * addActionListener to learn when to redraw.
     */
    public static class Model extends ViewManager.ViewModel
    {
        PdsRecordSelector.AnimatedPdsDataSetRecordModel dsm;
        DataSet ds;
        Dsd lastDsd = null;
        /**
         * Parallel to overlapValues by index: "0 %" maps to 1.0, "25 %" to 1.5 and "50 %" to 2.0.
         */
        private static final String[] overlapNames = new String[]{"0 %", "25 %", "50 %"};
        private static final double[] overlapValues = new double[]{1.0, 1.5, 2.0};

        FieldComboBoxModel fieldModel = new FieldComboBoxModel();
        private BoundedRangeModel recPerPlotModel;
        DefaultComboBoxModel overlapModel = new DefaultComboBoxModel(overlapNames);

        BoundedRangeIntDocument recPerPlotDoc;
        boolean topToBottom = false;
        private AbstractAction directionAction;
        /**
         * Starts at 2.0 to match item 2 ("50 %"). The constructor selects that item before the
         * overlap listener exists, so the listener never converts it.
         */
        private double overlapFactor = 2.0;
        protected EventListenerList listenerList = new EventListenerList();

        public Model(PdsDocument document) throws IOException {this(document, null);}

        public Model(PdsDocument document, Dsd selectedDsd) throws IOException
        {
            // The DSD choice is limited to createViewableDsdList, so every selectable DSD has at
            // least 10 records.
            dsm = new PdsRecordSelector.AnimatedPdsDataSetRecordModel(new PdsDocument.DsdComboBoxModel(createViewableDsdList(document)), document);
            // The icon is static, so it is loaded once and shared by every model.
            if (directionIcon == null)
            {
                directionIcon = new ImageIcon(ImageResourceLoader.getImage("/resources/icons/UpDown16.gif"));
            }

            // default is six records
            recPerPlotModel = new DefaultBoundedRangeModel(6,0,1,Math.min(50,dsm.getComboBoxModel().getSelectedDsd().dsrCount));
            // recPerPlotModel has value 6, minimum 1 and maximum min(50, dsrCount). Because
            // selectable DSDs hold at least 10 records, that maximum is at least 10, so 6 is in
            // range.
            recPerPlotDoc = new BoundedRangeIntDocument(recPerPlotModel);
            overlapModel.setSelectedItem(overlapModel.getElementAt(2));
            // Record slider rule: maximum = 1 + dsrCount - recordsPerPlot. With 100 records and 6
            // per plot the maximum is 95, and updateData checks the same relation as 95 + 6 - 1 =
            // 100.
            dsm.getRecordModel().setMaximum(1+dsm.getComboBoxModel().getSelectedDsd().dsrCount-recPerPlotModel.getValue());

            // Loads the initial data set. lastDsd stays null, so the first updateData loads it
            // again through initialiseData.
            initialiseData(dsm.getComboBoxModel().getSelectedDsd());

            // create state change listeners, action listeners as required
            directionAction = new AbstractAction(null, directionIcon)
            {
                public void actionPerformed(ActionEvent evt)
                {
                    // Flipping direction touches no other model, so the event is fired directly
                    // instead of through updateData.
                    topToBottom = !topToBottom;
                    fireActionPerformed();
                }
            };

            dsm.getRecordModel().addChangeListener(new ChangeListener()
            {
                public void stateChanged(ChangeEvent evt)
                {
                    // Waits until adjustment ends, so data is not refreshed at every intermediate
                    // slider position.
                    if (dsm.getRecordModel().getValueIsAdjusting() == false)
                    {
                        Dsd dsd = dsm.getComboBoxModel().getSelectedDsd();
                        // Recovers the record count implied by the current maximum. If that no
                        // longer matches the selected DSD, the maximum is reset from the rule
                        // before refreshing.
                        int max = dsm.getRecordModel().getMaximum()+recPerPlotModel.getValue()-1;
                        if (max != dsd.dsrCount){dsm.getRecordModel().setMaximum(1+dsm.getComboBoxModel().getSelectedDsd().dsrCount-recPerPlotModel.getValue());}
                        updateData();
                    }
                }
            });

            dsm.getComboBoxModel().addListDataListener(new ListDataListener()
            {
                public void intervalAdded(ListDataEvent evt){}
                public void intervalRemoved(ListDataEvent evt){}
                // Runs when a new DSD is selected. It caps records per plot at min(50, dsrCount),
                // re-derives the record maximum, reloads the field list and selects its first
                // field; updateData does nothing until the maximum fits the new DSD.
                public void contentsChanged(ListDataEvent evt)
                {
                    PdsDocument.DsdComboBoxModel dsdComboModel = dsm.getComboBoxModel();
                    String dataSetName = (String)dsdComboModel.getSelectedItem();
                    Dsd dsd = dsdComboModel.getSelectedDsd();
                    int maxP = Math.min(50,dsd.dsrCount);
                    // Lowering the maximum can clamp the current value, which fires the
                    // records-per-plot listener below.
                    if (maxP != recPerPlotModel.getMaximum()){recPerPlotModel.setMaximum(maxP);}
                    dsm.getRecordModel().setMaximum(1+dsm.getComboBoxModel().getSelectedDsd().dsrCount-recPerPlotModel.getValue());

                    updateFieldList(dsd);
                    // Selecting the first field fires the field listener, which also calls
                    // updateData.
                    fieldModel.setSelectedItem(fieldModel.getElementAt(0));
                    updateData();
                }
            });

            fieldModel.addListDataListener(new ListDataListener()
            {
                public void intervalAdded(ListDataEvent evt){}
                public void intervalRemoved(ListDataEvent evt){}
                public void contentsChanged(ListDataEvent evt){updateData();}
            });

            overlapModel.addListDataListener(new ListDataListener()
            {
                public void intervalAdded(ListDataEvent evt){}
                public void intervalRemoved(ListDataEvent evt){}
                public void contentsChanged(ListDataEvent evt)
                {
                    // Looks up the factor by the selected item's index; with "25 %" selected the
                    // factor becomes 1.5.
                    overlapFactor = overlapValues[overlapModel.getIndexOf(overlapModel.getSelectedItem())];
                    updateData();
                }
            });

            recPerPlotModel.addChangeListener(new ChangeListener()
            {
                public void stateChanged(ChangeEvent evt)
                {
                    if (recPerPlotModel.getValueIsAdjusting() == false)
                    {
                        // Ties the record maximum to the new plot size: with 100 records and 10
                        // per plot it becomes 91.
                        int maxR = 1+dsm.getComboBoxModel().getSelectedDsd().dsrCount - recPerPlotModel.getValue();
                        if (maxR != dsm.getRecordModel().getMaximum())
                        {
                            dsm.getRecordModel().setMaximum(maxR);
                        }
                        updateData();
                    }
                }
            });

            // Fills the field list after the listeners exist, so selecting the first field already
            // runs updateData.
            updateFieldList(dsm.getComboBoxModel().getSelectedDsd());
            fieldModel.setSelectedItem(fieldModel.getElementAt(0));
        }

        /**
         * Return the number of records that will be visible in each plot.
         */
        public int getRecordsPerPlot() {return recPerPlotModel.getValue();}

        /**
         * Set the number of records that will be visible in each plot.
         */
        public void setRecordsPerPlot(int v) {recPerPlotModel.setValue(v);}

        /**
         * Return whether or not this panel is currently showing the given DataSet.
         */
        public boolean isShowingDataSet(Dsd dsd) {return dsm.isSelectedDsd(dsd);}

        /**
         * Refreshes only when the record maximum and records per plot agree with the selected
         * DSD's record count. In a half-updated state, where one model has changed before the
         * other, it returns without loading or firing.
         */
        protected void updateData()
        {
            Dsd dsd = dsm.getComboBoxModel().getSelectedDsd();
            int max = dsm.getRecordModel().getMaximum()+recPerPlotModel.getValue()-1;
            if (max != dsd.dsrCount){return;}

            // if dataset has changed, load the new one

            if (dsd != lastDsd)
            {
                // Loads the newly selected DSD's data set; ds changes only if getDataSet succeeds.
                try {initialiseData(dsd);}
                catch(IOException e)
                {
                    JOptionPane.showMessageDialog(null,"An error occurred reading the data set\n"+
                                                  e.getMessage(),"Error", JOptionPane.ERROR_MESSAGE);

                    // On failure the selection reverts to the previous DSD by name, which fires
                    // the combo listener and reruns updateData for it. With no previous DSD, no
                    // event is fired.
                    if (lastDsd != null) {dsm.getComboBoxModel().setSelectedItem(lastDsd.name);}
                    return;
                }
                // lastDsd is set only after a successful load, so a DSD that failed is retried the
                // next time it is chosen.
                lastDsd = dsd;
            }

            // notify action listeners
            fireActionPerformed();
        }

        /**
         * ActionListener's Class object, looked up by name once and cached; it is the key under
         * which listeners are stored in listenerList.
         */
        static private Class actionListenerClass;
        public void addActionListener(ActionListener l) {listenerList.add((actionListenerClass == null ? (actionListenerClass = loadClass("java.awt.event.ActionListener")) : actionListenerClass),l);}
        public void removeActionListener(ActionListener l) {listenerList.remove((actionListenerClass == null ? (actionListenerClass = loadClass("java.awt.event.ActionListener")) : actionListenerClass),l);}

        protected void fireActionPerformed() {fireActionPerformed(new ActionEvent(this,ActionEvent.ACTION_PERFORMED,null));}

        /**
         * listenerList holds flat (class, listener) pairs, so stepping back from the end by 2
         * visits each class entry and notifies the most recently added listener first.
         */
        protected void fireActionPerformed(ActionEvent e)
        {
            // Guaranteed to return a non-null array
            Object[] listeners = listenerList.getListenerList();
            // Process the listeners last to first, notifying
            // those that are interested in this event
            for (int i=listeners.length-2; i>=0; i-=2)
            {
                if (listeners[i]==(actionListenerClass == null ? (actionListenerClass = loadClass("java.awt.event.ActionListener")) : actionListenerClass))
                {((ActionListener)listeners[i+1]).actionPerformed(e);}
            }
        }

        /**
         * Reloads the field combo from the DSD's record format. If the format cannot be read, the
         * error is logged and the combo keeps its previous fields.
         */
        private void updateFieldList(Dsd selectedDsd)
        {
            DataSetRecordFormat meta;
            PdsProductFile product = selectedDsd.getProduct();
            try {meta = product.getDataSetRecordFormat(selectedDsd.name);}
            catch(IOException i)
            {
                Debug.println("addFieldsToListModel : can't load dataset format ");
                Debug.printStackTrace(i);
                return;
            }

            ArrayMoviePanel.updateFieldList(fieldModel, meta);
        }

        /**
         * ds is assigned only after getDataSet returns, so a thrown IOException leaves the
         * previous data set in place.
         */
        private void initialiseData(Dsd dsd) throws IOException
        {
            DataSet newds = dsd.getDataSet();
            ds = newds;
        }
    }

    /**
     * Shared by every Model and created by the first one constructed.
     */
    private static ImageIcon directionIcon;

    /**
     * Resolves a class by name, turning ClassNotFoundException into NoClassDefFoundError so
     * callers need no checked-exception handling.
     */
    static Class loadClass(String className)
    {
        try {return Class.forName(className);}
        catch(ClassNotFoundException exc) {throw new NoClassDefFoundError(exc.getMessage());}
    }
}
