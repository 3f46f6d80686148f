/*
 * Shows one data set record of a PDS product as read-only text. A record selector picks the DSD
 * and record, and the Model turns that record's bytes into the contents of a PlainDocument shown
 * in a monospaced editor pane. Changes to the record slider or DSD selection call updateData. It
 * reloads the data set when the DSD changes, reads the record's bytes (or the SPH with its DSDs),
 * and hands them to a SwingWorker whose finished step replaces the document text.
 */
package pds.gui.swing;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.NoSuchElementException;

import javax.swing.DefaultListModel;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.EditorKit;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

import pds.io.Dsd;
import pds.io.PdsProductFile;

import sama.dataset.DataSet;
import sama.dataset.DataSetRecord;
import sama.gui.swing.SwingWorker;
import sama.gui.swing.ViewManager;
import sama.util.Debug;

public class AsciiDataSetViewPanel extends JPanel
{
    /**
     * Displays the model's shared document, so text the model writes appears here without further
     * calls.
     */
    final JEditorPane asciiPane;

    public AsciiDataSetViewPanel(ViewManager.View v)
    {
        super(new BorderLayout());
        JPanel p = this;
        Model model = (Model)v.getModel();
        asciiPane = new JEditorPane();
        asciiPane.setDocument(model.asciiDocument);

        asciiPane.setEditable(false);
        Font f = asciiPane.getFont();
        // A monospaced Courier font at the existing size keeps fixed-width ASCII columns aligned.
        asciiPane.setFont(f = new Font("Courier",Font.PLAIN,f.getSize()));
        JScrollPane scroller = new JScrollPane(asciiPane);
        scroller.setPreferredSize(new Dimension(400,300));
        p.add(new PdsRecordSelector(((Model)v.getModel()).dsm), BorderLayout.NORTH);
        p.add(scroller, BorderLayout.CENTER);

        // remove the 'flashing cursor' for what is to be an otherwise non-editable component
        asciiPane.getCaret().deinstall(asciiPane);
        // Fills the document for the initially selected record.
        model.updateData();
    }

    public JTextComponent getAsciiComponent() {return asciiPane;}

    /**
     * Offers the MPH and SPH first, then every DSD whose data set class is AsciiDataSet or a
     * subclass. The try wraps the whole loop, so a NoSuchElementException ends the scan with the
     * DSDs found so far.
     */
    public static ListModel createViewableDsdList(PdsDocument document)
    {
        DefaultListModel thisModel = new DefaultListModel();
        thisModel.addElement(document.getPdsFileModel().getMphDsd());
        thisModel.addElement(document.getPdsFileModel().getSphDsd());

        ListModel lm = document.getDsdListModel();
        try
        {
            for (int i=0; i<lm.getSize(); i++)
            {
                Dsd dsd = (Dsd)lm.getElementAt(i);
                if ((asciiDataSetClass == null ? (asciiDataSetClass = loadClass("sama.dataset.AsciiDataSet")) : asciiDataSetClass).isAssignableFrom(dsd.getDataSetClass())) {thisModel.addElement(dsd);}
            }
        }
        catch(NoSuchElementException e){Debug.printStackTrace(e);}
        return thisModel;
    }

    public static class Model extends ViewManager.ViewModel
    {
        PdsRecordSelector.PdsDataSetRecordModel dsm;
        DefaultEditorKit asciiEditorKit = new DefaultEditorKit();
        PlainDocument asciiDocument = new PlainDocument();
        DataSet ds;
        DataSetRecord dsr;
        Dsd lastDsd = null;
        protected EventListenerList listenerList = new EventListenerList();

        public Model(PdsDocument document) throws IOException {this(document, null);}

        public Model(PdsDocument document, Dsd selectedDsd) throws IOException
        {
            dsm = new PdsRecordSelector.PdsDataSetRecordModel(new PdsDocument.DsdComboBoxModel(AsciiDataSetViewPanel.createViewableDsdList(document)), document);

            // create state change listeners, action listeners as required
            dsm.getRecordModel().addChangeListener(new ChangeListener(){
                // Reacts only once slider adjustment has finished.
                public void stateChanged(ChangeEvent evt){if (dsm.getRecordModel().getValueIsAdjusting() == false){updateData();}}
            });

            dsm.getComboBoxModel().addListDataListener(new ListDataListener()
            {
                public void intervalAdded(ListDataEvent evt){}
                public void intervalRemoved(ListDataEvent evt){}
                public void contentsChanged(ListDataEvent evt){updateData();}
            });

            initialiseData(dsm.getComboBoxModel().getSelectedDsd());
        }

        /**
         * Return whether or not this panel is currently showing the given DataSet.
         */
        public boolean isShowingDataSet(Dsd dsd) {return dsm.isSelectedDsd(dsd);}

        /**
         * Skips the refresh while the record slider's maximum differs from the selected DSD's
         * record count, so a half-updated selection is never read.
         */
        protected void updateData()
        {
            Dsd dsd = dsm.getComboBoxModel().getSelectedDsd();
            int max = (dsm.getRecordModel().getMaximum());
            if (max != dsd.dsrCount){return;}

            // if dataset has changed, load the new one

            if (dsd != lastDsd)
            {
                // Any Throwable from loading is reported. The selection then reverts to the
                // previous DSD by name, which reruns updateData for it.
                try {initialiseData(dsd);}
                catch(Throwable e)
                {
                    Debug.printStackTrace(e);
                    JOptionPane.showMessageDialog(null,"An error occurred reading the data set\n"+
                                                  e.getMessage(),"Error", JOptionPane.ERROR_MESSAGE);

                    if (lastDsd != null) {dsm.getComboBoxModel().setSelectedItem(lastDsd.name);}
                    return;
                }
                lastDsd = dsd;
            }

            int r = dsm.getRecordModel().getValue();
            byte[] data;
            try
            {
                // The SPH is not read record by record; its bytes come from the product file
                // together with the DSDs.
                if ("SPH".equals(dsd.name)) {data = ((PdsProductFile)(ds.getDataFile())).readSphAndDsds();}
                else
                {
                    // The single DataSetRecord is repositioned for each record rather than
                    // recreated.
                    dsr.setRecordIndex(r);
                    data = dsr.getData();
                }
            }
            catch(Throwable e)
            {
                Debug.printStackTrace(e);
                JOptionPane.showMessageDialog(null,"An error occurred reading the data set record: "+r+"\n"+
                                              e.getMessage(),"Error", JOptionPane.ERROR_MESSAGE);
                return;
            }

            // load the record bytes into the text document
            Object[] args = new Object[]{data, asciiDocument, asciiEditorKit};

            // construct only wraps the bytes in a stream, and finished clears the document and
            // reads the stream into it from offset 0 through the editor kit. The data, document
            // and kit travel in the worker argument array.
            SwingWorker worker = new SwingWorker(args)
            {
                public Object construct()
                {
                    Object[] args = (Object[])getWorkerArgument();
                    byte[] data = (byte[])args[0];
                    ByteArrayInputStream stream = new ByteArrayInputStream(data);
                    return stream;
                }

                public void finished()
                {
                    InputStream stream = (InputStream)getValue();
                    // Without a stream there is nothing to load, and the document keeps its
                    // previous text.
                    if (stream == null) {return;}
                    Object[] args = (Object[])getWorkerArgument();
                    PlainDocument asciiDocument = (PlainDocument)args[1];
                    EditorKit asciiEditorKit = (EditorKit)args[2];
                    try
                    {
                        asciiDocument.remove(0,asciiDocument.getLength());
                        asciiEditorKit.read(stream,asciiDocument,0);
                    }
                    catch(BadLocationException e){Debug.printStackTrace(e);}
                    catch(IOException e){Debug.printStackTrace(e);}
                }
            };
        }

        private void initialiseData(Dsd dsd) throws IOException
        {
            DataSet newds = dsd.getDataSet();
            // The data set and its reusable record are both created before either field changes,
            // so a failure leaves the previous pair intact.
            DataSetRecord newdsr = newds.newDataSetRecord();
            ds = newds;
            dsr = newdsr;
        }
    }

    /**
     * Cached Class for sama.dataset.AsciiDataSet, resolved by name on first use in
     * createViewableDsdList.
     */
    static Class asciiDataSetClass;

    static Class loadClass(String className)
    {
        try {return Class.forName(className);}
        catch(ClassNotFoundException exc) {throw new NoClassDefFoundError(exc.getMessage());}
    }
}
