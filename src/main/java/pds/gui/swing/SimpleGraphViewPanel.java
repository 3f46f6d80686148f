/*
 * Builds a graph view of one PDS data set: a record selector strip with X, Y and Y' field
 * choosers, a records-per-plot field and two symbol choosers, above a SimpleGraphPanel. The nested
 * Model holds all of that selection state and listens to each part of it; each change ends in
 * updateData, which copies the choices into the SimpleGraphPanel.Model and, when that model
 * reports itself updated, starts a PlotDataWorker. When the worker finishes, the Model fires an
 * action event and the panel calls updatePlot. Static helpers decide which Dsds can be graphed,
 * skipping null ones and those named MPH or SPH.
 */
package pds.gui.swing;

import synerio.io.CustomDataSet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import pds.io.Dsd;
import pds.io.PdsProductFile;

import sama.dataset.DataSet;
import sama.dataset.gui.swing.FieldComboBoxModel;
import sama.dataset.gui.swing.SimpleGraphPanel;
import sama.dataset.meta.DataSetRecordFormat;
import sama.gui.GridBagger;
import sama.gui.glyph.StyledSymbol;
import sama.gui.swing.GlyphIcon;
import sama.gui.swing.ViewManager;
import sama.gui.swing.text.BoundedRangeIntDocument;
import sama.gui.symbol.Symbol;
import sama.util.Debug;

public class SimpleGraphViewPanel extends JPanel {
    SimpleGraphPanel graphPanel;

    /**
     * Entries for the Y symbol chooser; they show the same eight shapes in the same order as
     * Model.ySymbols, because ComboBoxModelLinker pairs the two lists by index, so adding or
     * reordering an entry here needs the same change there.
     */
    private final GlyphIcon[] ySymbolIcons = {
        new GlyphIcon(new StrikethroughStyledSymbol(Symbol.POINT, false, Color.black)
                , this)
        , new GlyphIcon(new StrikethroughStyledSymbol(Symbol.CROSS, false, Color.black)
                , this)
        , new GlyphIcon(new StrikethroughStyledSymbol(Symbol.TRIANGLE, true, Color.black)
                , this)
        , new GlyphIcon(new StrikethroughStyledSymbol(Symbol.SQUARE, true, Color.black)
                , this)
        , new GlyphIcon(new StrikethroughStyledSymbol(Symbol.DIAMOND, true, Color.black)
                , this)
        , new GlyphIcon(new StrikethroughStyledSymbol(Symbol.TRIANGLE, false, Color.black)
                , this)
        , new GlyphIcon(new StrikethroughStyledSymbol(Symbol.SQUARE, false, Color.black)
                , this)
        , new GlyphIcon(new StrikethroughStyledSymbol(Symbol.DIAMOND, false, Color.black)
                , this)
    };

    /**
     * Entries for the Y' symbol chooser, index-matched to the Y' symbol model in the same way as
     * ySymbolIcons.
     */
    private final GlyphIcon[] y2SymbolIcons = {
        new GlyphIcon(new StrikethroughStyledSymbol(Symbol.POINT, false, Color.black)
                , this)
        , new GlyphIcon(new StrikethroughStyledSymbol(Symbol.CROSS, false, Color.black)
                , this)
        , new GlyphIcon(new StrikethroughStyledSymbol(Symbol.TRIANGLE, true, Color.black)
                , this)
        , new GlyphIcon(new StrikethroughStyledSymbol(Symbol.SQUARE, true, Color.black)
                , this)
        , new GlyphIcon(new StrikethroughStyledSymbol(Symbol.DIAMOND, true, Color.black)
                , this)
        , new GlyphIcon(new StrikethroughStyledSymbol(Symbol.TRIANGLE, false, Color.black)
                , this)
        , new GlyphIcon(new StrikethroughStyledSymbol(Symbol.SQUARE, false, Color.black)
                , this)
        , new GlyphIcon(new StrikethroughStyledSymbol(Symbol.DIAMOND, false, Color.black)
                , this)
    };

   /**
    * Creates a graph panel for the PDS viewer.
    *
    * @param v the view whose model backs this panel.
    */
    public SimpleGraphViewPanel(ViewManager.View v) {
        super(new BorderLayout());
        // The view must carry a SimpleGraphViewPanel.Model, or this cast throws
        // ClassCastException.
        Model model = (Model)v.getModel();

        // create panels and components for display
        final BoundedRangeIntDocument recPerPlotDoc = model.recPerPlotDoc;
        JPanel p = this;

        this.graphPanel = new SimpleGraphPanel(model.graphModel);

        PdsRecordSelector prs = new PdsRecordSelector(model.dsm);

        // The text field edits recPerPlotDoc, the document view of the records-per-plot range
        // model.
        JTextField tf = new JTextField(recPerPlotDoc, null, 10);
        tf.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Pressing Enter pushes the typed number into the records-per-plot range model,
                // whose change listener in Model resizes the record selector and calls updateData.
                recPerPlotDoc.setModelValueFromDocument();
            }
        });

        // Controls go on rows 3 and 2 of the record selector's grid: the X field and records per
        // plot start at column 0, the Y fields at column 5 and the symbol choosers at column 10.
        GridBagger gb = new GridBagger(new Insets(2, 3, 2, 3));
        JComboBox cb = new JComboBox(model.xFieldModel);
        gb.addEastTo(prs, 0, 3, new JLabel("X Field"));
        gb.addFillTo(prs, 1, 3, 4, 1, cb);

        cb = new JComboBox(model.yFieldModel);
        gb.addEastTo(prs, 5, 3, new JLabel("Y Field"));
        gb.addFillTo(prs, 6, 3, 4, 1, cb);

        cb = new JComboBox(model.y2FieldModel);
        gb.addEastTo(prs, 5, 2, new JLabel("Y' Field"));
        gb.addFillTo(prs, 6, 2, 4, 1, cb);

        gb.addEastTo(prs, 0, 2, new JLabel(" Records / Plot"));
        gb.addWestTo(prs, 1, 2, tf);

        p.add(prs, BorderLayout.NORTH);
        p.add(graphPanel, BorderLayout.CENTER);

        cb = new JComboBox(ySymbolIcons);
        cb.setToolTipText("Choose a symbol for the Y points");
        gb.addFillTo(prs, 10, 3, cb);
        // The view's icon list and the model's symbol list are kept at the same selected index, so
        // picking an icon selects the matching StyledSymbol, which triggers updateData through the
        // Model's listener.
        new ComboBoxModelLinker(model.ySymbolModel, (DefaultComboBoxModel)cb.getModel());

        cb = new JComboBox(y2SymbolIcons);
        cb.setToolTipText("Choose a symbol for the Y' points");
        gb.addFillTo(prs, 10, 2, cb);
        new ComboBoxModelLinker(model.y2SymbolModel, (DefaultComboBoxModel)cb.getModel());

        // Runs each time the Model fires after a PlotDataWorker finishes, redrawing from the data
        // it loaded.
        model.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                SimpleGraphViewPanel.this.graphPanel.updatePlot();
            }
        });

        // Pushes the current selections into the graph model before the first draw.
        model.updateData();
        this.graphPanel.updatePlot();
    }

    /**
     * A StyledSymbol with strikethrough switched on; used here to draw the choices in the symbol
     * combo boxes.
     */
    public static class StrikethroughStyledSymbol extends StyledSymbol {
        public StrikethroughStyledSymbol(int symbolType, boolean fill, Color color) {
            super(symbolType, fill, color);
            setStrikethrough(true);
        }
    }

    /**
     * Keeps two DefaultComboBoxModels at the same selected index, whatever items they hold, so
     * both lists need the same length and order for the pairing to mean anything; listening to
     * both makes the link work in either direction.
     */
    public static class ComboBoxModelLinker implements ListDataListener {
        DefaultComboBoxModel cb1;
        DefaultComboBoxModel cb2;

        public ComboBoxModelLinker(DefaultComboBoxModel cb1, DefaultComboBoxModel cb2) {
            this.cb1 = cb1;
            this.cb2 = cb2;
            cb1.addListDataListener(this);
            cb2.addListDataListener(this);
            // Starts cb2 at cb1's selected index.
            contentsChanged(cb1);
        }

        public void intervalAdded(ListDataEvent evt) {
        }

        public void intervalRemoved(ListDataEvent evt) {
        }

        public void contentsChanged(ListDataEvent evt) {
            contentsChanged((DefaultComboBoxModel)evt.getSource());
        }

        public void contentsChanged(DefaultComboBoxModel source) {
            // The model that did not fire is the one to update.
            DefaultComboBoxModel dest = source == cb1 ? cb2 : cb1;
            int si = source.getIndexOf(source.getSelectedItem());
            int di = dest.getIndexOf(dest.getSelectedItem());
            // Stops the echo: setting dest's selection fires contentsChanged back to this listener
            // with dest as source, and the two indexes then match.
            if (di == si) {
                return;
            }
            // If source has no selection, si is -1 and DefaultComboBoxModel.getElementAt returns
            // null, clearing dest's selection. Example: source moves to index 3 while dest sits at
            // 0, so dest selects its own element 3.
            dest.setSelectedItem(dest.getElementAt(si));
        }
    }

    /**
    * Convenience method to determine whether a given PDS document supports the graph view.
    */
    public static boolean isViewable(PdsDocument document) {
        // Returns true at the first viewable Dsd, looking through the MDS Dsds before the ADS
        // Dsds; both arrays must be non-null.
        PdsProductFile prod = document.getPdsProductFile();
        for (int i = 0; i < prod.mdsDsd.length; i++) {
            if (isViewable(prod.mdsDsd[i])) {
                return true;
            }
        }
        for (int i = 0; i < prod.adsDsd.length; i++) {
            if (isViewable(prod.adsDsd[i])) {
                return true;
            }
        }
        return false;
    }

    /**
    * Convenience method to determine whether a given Dsd can be viewed by the
    * graph view.
    */
    public static boolean isViewable(Dsd dsd) {
        // Only the null, MPH and SPH cases are rejected; any other Dsd counts as viewable.
        if (dsd == null
        || "MPH".equals(dsd.name)
        || "SPH".equals(dsd.name)) {
            return false;
        }
        return true;
    }

    /**
    * Creates a list model of the Dsds of a document that can be viewed.
    */
    public static ListModel createViewableDsdList(PdsDocument document) {
        // The list holds viewable MDS Dsds first, then viewable ADS Dsds, each group in array
        // order; the Model's Dsd combo box is built from it.
        DefaultListModel thisModel = new DefaultListModel();
        document.getDsdListModel();
        PdsProductFile prod = document.getPdsProductFile();
        for (int i = 0; i < prod.mdsDsd.length; i++) {
            if (isViewable(prod.mdsDsd[i])) {
                thisModel.addElement(prod.mdsDsd[i]);
            }
        }
        for (int i = 0; i < prod.adsDsd.length; i++) {
            if (isViewable(prod.adsDsd[i])) {
                thisModel.addElement(prod.adsDsd[i]);
            }
        }
        return thisModel;
    }

    /**
    * The Model for the graph view - complicated by the need for all the GUI stuff
    */
    public static class Model extends ViewManager.ViewModel {
        /**
        * The parent PdsDocument
        */
        PdsDocument pdsDocument;

        /**
        * Model for the dataset / record selection component.
        */
        PdsRecordSelector.PdsDataSetRecordModel dsm;

        /**
        * The dataset currently shown, from dsm
        */
        DataSet ds;

        /**
        * Identifies the existing dataset.
        */
        Dsd lastDsd = null;

        // combo box models for field selection
        FieldComboBoxModel xFieldModel = new FieldComboBoxModel.FullName();
        FieldComboBoxModel yFieldModel = new FieldComboBoxModel.FullName();
        FieldComboBoxModel y2FieldModel = new FieldComboBoxModel.FullName();

        /**
        * BoundedRangeModel for the records per plot selection
        */
        private BoundedRangeModel recPerPlotModel;

        /**
        * Document model for the recPerPlotModel
        */
        BoundedRangeIntDocument recPerPlotDoc;

        /**
        * Model for the graph panel.
        */
        SimpleGraphPanel.Model graphModel = new SimpleGraphPanel.Model();

        /**
        * Listeners notified when the plot data has been updated.
        */
        protected EventListenerList listenerList = new EventListenerList();

        /**
         * Symbols handed to the graph model; each index must match the icon at the same index in
         * the panel's ySymbolIcons.
         */
        private final StyledSymbol[] ySymbols = {
            new StyledSymbol(Symbol.POINT, false, Color.black)
            , new StyledSymbol(Symbol.CROSS, false, Color.black)
            , new StyledSymbol(Symbol.TRIANGLE, true, Color.black)
            , new StyledSymbol(Symbol.SQUARE, true, Color.black)
            , new StyledSymbol(Symbol.DIAMOND, true, Color.black)
            , new StyledSymbol(Symbol.TRIANGLE, false, Color.black)
            , new StyledSymbol(Symbol.SQUARE, false, Color.black)
            , new StyledSymbol(Symbol.DIAMOND, false, Color.black)
        };

        private final StyledSymbol[] y2Symbols = {
            new StyledSymbol(Symbol.POINT, false, Color.black)
            , new StyledSymbol(Symbol.CROSS, false, Color.black)
            , new StyledSymbol(Symbol.TRIANGLE, true, Color.black)
            , new StyledSymbol(Symbol.SQUARE, true, Color.black)
            , new StyledSymbol(Symbol.DIAMOND, true, Color.black)
            , new StyledSymbol(Symbol.TRIANGLE, false, Color.black)
            , new StyledSymbol(Symbol.SQUARE, false, Color.black)
            , new StyledSymbol(Symbol.DIAMOND, false, Color.black)
        };

        /**
         * The selection here drives setYSymbolType in updateData; the panel's linked icon combo
         * mirrors it.
         */
        DefaultComboBoxModel ySymbolModel = new DefaultComboBoxModel(ySymbols);

        DefaultComboBoxModel y2SymbolModel = new DefaultComboBoxModel(ySymbols);

        public Model(PdsDocument document)
            throws IOException {
            this(document, null);
        }

        public Model(final PdsDocument document, Dsd selectedDsd)
            throws IOException {
            super();
            // The Dsd combo lists only the viewable Dsds, so the selected Dsd used below comes
            // from that list.
            this.dsm = new PdsRecordSelector.PdsDataSetRecordModel(
                        new PdsDocument.DsdComboBoxModel(createViewableDsdList(document))
                        , document
                    );

            this.pdsDocument = document;

            // The records-per-plot range runs from 1 to the selected Dsd's record count and starts
            // at 1; DefaultBoundedRangeModel throws IllegalArgumentException if that count is
            // below 1.
            int maxDsr = dsm.getComboBoxModel().getSelectedDsd().dsrCount;
            recPerPlotModel = new DefaultBoundedRangeModel(1, 0, 1, maxDsr);
            recPerPlotDoc = new BoundedRangeIntDocument(recPerPlotModel);
            // The record selector maximum is 1 + dsrCount - recordsPerPlot, so the last window
            // still fits in the data set. Example: 100 records at 10 per plot gives 91, and 91 +
            // 10 - 1 = 100; updateData and the listeners below test this same relation.
            this.dsm.getRecordModel().setMaximum(
                1 + dsm.getComboBoxModel().getSelectedDsd().dsrCount - recPerPlotModel.getValue()
            );
            // The data set is loaded before the field lists are filled at the end, because
            // updateFieldLists reads ds.
            initialiseData(dsm.getComboBoxModel().getSelectedDsd());

            dsm.getRecordModel().addChangeListener(
                new ChangeListener() {
                    public void stateChanged(ChangeEvent evt) {
                        // Ignores intermediate values while the record selector is being dragged;
                        // only the settled value replots.
                        if (dsm.getRecordModel().getValueIsAdjusting()) {
                            return;
                        }
                        Dsd dsd = dsm.getComboBoxModel().getSelectedDsd();
                        // Reverses the relation to recover the record count the current maximum
                        // was sized for; a mismatch means the Dsd or records per plot changed, so
                        // the maximum is recomputed first.
                        int max = dsm.getRecordModel().getMaximum() + recPerPlotModel.getValue() - 1;
                        if (max != dsd.dsrCount) {
                            dsm.getRecordModel().setMaximum(
                                1 + dsm.getComboBoxModel().getSelectedDsd().dsrCount - recPerPlotModel.getValue()
                            );
                        }
                        updateData();
                    }
                }
            );
            // Reacts to a different Dsd being chosen: resize both range models, reload the data
            // set if needed, refill the field choosers, reset them to their first entries, then
            // replot.
            dsm.getComboBoxModel().addListDataListener(
                new ListDataListener() {
                    public void intervalAdded(ListDataEvent evt) {
                    }

                    public void intervalRemoved(ListDataEvent evt) {
                    }

                    public void contentsChanged(ListDataEvent evt) {
                        PdsDocument.DsdComboBoxModel dsdComboModel = dsm.getComboBoxModel();
                        String dataSetName = (String)dsdComboModel.getSelectedItem();
                        Dsd dsd = dsdComboModel.getSelectedDsd();
                        int maxP = dsd.dsrCount;
                        // Setting the maximum can clamp the records-per-plot value, so the record
                        // maximum below is computed after it, from the possibly reduced value.
                        if (maxP != recPerPlotModel.getMaximum()) {
                            recPerPlotModel.setMaximum(maxP);
                        }
                        dsm.getRecordModel().setMaximum(1 + dsm.getComboBoxModel().getSelectedDsd().dsrCount - recPerPlotModel.getValue());
                        // ds has to match the selected dataset before updateFieldLists.
                        if (dsd != lastDsd) {
                            try {
                                initialiseData(dsd);
                                // Recording the Dsd here stops updateData from loading it a second
                                // time.
                                lastDsd = dsd;
                            } catch (IOException e) {
                                // updateData reads the dataset again and reports the error.
                            }
                        }
                        // Field lists are rebuilt from the newly loaded ds, then each chooser is
                        // reset to its first entry.
                        updateFieldLists(dsd);
                        xFieldModel.setSelectedItem(xFieldModel.getElementAt(0));
                        yFieldModel.setSelectedItem(yFieldModel.getElementAt(0));
                        y2FieldModel.setSelectedItem(y2FieldModel.getElementAt(0));
                        updateData();
                    }
                }
            );

            // One listener shared by the three field choosers and both symbol models: a change in
            // any of them replots through updateData.
            ListDataListener ldl = new ListDataListener() {
                public void intervalAdded(ListDataEvent evt) {
                }

                public void intervalRemoved(ListDataEvent evt) {
                }

                public void contentsChanged(ListDataEvent evt) {
                    updateData();
                }
            };

            xFieldModel.addListDataListener(ldl);
            yFieldModel.addListDataListener(ldl);
            y2FieldModel.addListDataListener(ldl);

            ySymbolModel.addListDataListener(ldl);
            y2SymbolModel.addListDataListener(ldl);

            // Records-per-plot changes, whether typed in the panel or set through
            // setRecordsPerPlot, resize the record selector so the window stays inside the data
            // set, then replot; mid-drag values are skipped.
            recPerPlotModel.addChangeListener(
                new ChangeListener() {
                    public void stateChanged(ChangeEvent evt) {
                        if (recPerPlotModel.getValueIsAdjusting()) {
                            return;
                        }
                        // Example: with 50 records, raising records per plot from 5 to 20 lowers
                        // the record maximum from 46 to 31.
                        int maxR = 1 + dsm.getComboBoxModel().getSelectedDsd().dsrCount
                                        - recPerPlotModel.getValue();
                        if (maxR != dsm.getRecordModel().getMaximum()) {
                            dsm.getRecordModel().setMaximum(maxR);
                        }
                        updateData();
                    }
                }
            );


            // Initial field lists come from the first selected Dsd's format, with each chooser
            // starting at its first entry.
            updateFieldLists(dsm.getComboBoxModel().getSelectedDsd());
            xFieldModel.setSelectedItem(xFieldModel.getElementAt(0));
            yFieldModel.setSelectedItem(yFieldModel.getElementAt(0));
            y2FieldModel.setSelectedItem(y2FieldModel.getElementAt(0));
        }


        /**
         * Returns the number of records per plot used for the graph panel
         */
        public int getRecordsPerPlot() {
            return recPerPlotModel.getValue();
        }

        /**
         * Sets the number of records per plot used for the graph panel
         */
        public void setRecordsPerPlot(int v) {
            // DefaultBoundedRangeModel clamps v into the range from 1 to the record count, and a
            // changed value fires the listener that resizes the record selector and replots.
            recPerPlotModel.setValue(v);
        }

        /**
         * Determines whether a specified dataset is currently being displayed.
         * @return true if the specified dataset is currently being displayed.
         */
        public boolean isShowingDataSet(Dsd dsd) {
            // Delegates to the record selector model, which owns the Dsd selection.
            return dsm.isSelectedDsd(dsd);
        }

        protected void updateData() {
            // Each listener ends here; it either returns early or hands a fresh request to a
            // PlotDataWorker.
            Dsd dsd = dsm.getComboBoxModel().getSelectedDsd();


            // There are a multitude of ways of getting into updateData
            // This check avoids out-of-bounds etc. errors after changing dataset
            int max = dsm.getRecordModel().getMaximum() + recPerPlotModel.getValue() - 1;
            // The relation fails between a Dsd change and the matching setMaximum call, so the
            // replot waits for a call made once the maximum is consistent again.
            if (max != dsd.dsrCount) {
                return;
            }

            // Loads the data set lazily when the selected Dsd differs from the one last loaded.
            if (dsd != lastDsd) {
                lastDsd = dsd;
                try {
                    initialiseData(dsd);
                } catch (IOException e) {
                    // Level0 script problems get their own dialog from
                    // exceptionDueToLevel0Parsing; any other read error gets this generic one, and
                    // either way graphModel keeps its previous settings.
                    if (!exceptionDueToLevel0Parsing(e, "reading")) {
                        JOptionPane.showMessageDialog(
                            null
                            , "An error occurred reading the data set\n"+e.getMessage(), "Error"
                            , JOptionPane.ERROR_MESSAGE
                        );
                    }
                    return;
                }
            }
            // Copies each current choice into the graph model; the plotted window is the
            // selector's first record plus the records-per-plot count.
            graphModel.setXField(xFieldModel.getSelectedFieldFormat());
            graphModel.setYField(yFieldModel.getSelectedFieldFormat());
            graphModel.setY2Field(y2FieldModel.getSelectedFieldFormat());
            graphModel.setYSymbolType((StyledSymbol)ySymbolModel.getSelectedItem());
            graphModel.setY2SymbolType((StyledSymbol)y2SymbolModel.getSelectedItem());
            graphModel.setRecordCount(recPerPlotModel.getValue());
            graphModel.setFirstRecord(dsm.getRecordModel().getValue());
            // A worker starts only when the graph model reports a change, and the array must keep
            // this order because PlotDataWorker reads index 0 as the graph model and index 1 as
            // the document.
            if (graphModel.isUpdated()) {
                Object[] args = { graphModel, pdsDocument };
                new PlotDataWorker(this, args);
            }
        }

        /** Adds an ActionListener. This listener listens for updated data events. */
        public void addActionListener(ActionListener l) {
            listenerList.add(ActionListener.class, l);
        }

        /** Removes an ActionListener */
        public void removeActionListener(ActionListener l) {
            listenerList.remove(ActionListener.class, l);
        }

        /** Notifies all listeners. */
        protected void fireActionPerformed() {
            // The event carries this Model as source and a null command string.
            fireActionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
        }

        /** Notifies all listeners of the specified event */
        protected void fireActionPerformed(ActionEvent e) {
            // Guaranteed to return a non-null array
            Object[] listeners = listenerList.getListenerList();
            // Process the listeners last to first, notifying
            // those that are interested in this event
            for (int i = listeners.length-2; i >= 0; i-=2) {
                // The listener array holds class and listener in alternating slots, which is why
                // the loop starts at length - 2 and steps by 2.
                if (listeners[i] == ActionListener.class) {
                    ((ActionListener)listeners[i+1]).actionPerformed(e);
                }
            }
        }

        /**
         * Needs ds already loaded for selectedDsd: a CustomDataSet supplies its own record format,
         * while for any other data set the format is looked up on the product by Dsd name.
         */
        private void updateFieldLists(Dsd selectedDsd) {
            // fill the list with viewable fields
            DataSetRecordFormat meta;
            PdsProductFile product = selectedDsd.getProduct();
            try {
                if (ds instanceof CustomDataSet) {
                    meta = ds.getDataSetRecordFormat();
                } else {
                    meta = product.getDataSetRecordFormat(selectedDsd.name);
                }
            } catch (IOException e) {
                Debug.println("addFieldsToListModel : can't load dataset format ");
                Debug.printStackTrace(e);
                // On failure the three field lists are left as they were.
                return;
            }

            // The Y and Y' choosers are filled by the same helper, so they offer the same fields;
            // X uses its own helper.
            SimpleGraphPanel.updateXFieldList(xFieldModel, meta);
            SimpleGraphPanel.updateYFieldList(yFieldModel, meta);
            SimpleGraphPanel.updateYFieldList(y2FieldModel, meta);
        }

        /**
        * Detects level0 script errors by parsing the exception message, and
        * reports them to the user.
        */
        private boolean exceptionDueToLevel0Parsing(Throwable e, String type) {
            // Returns false without showing anything when the message is null or lacks the
            // nested-exception layout.
            String errorString = e.getMessage();
            if (errorString == null) {
                return false;
            }
            // Example: for the message 'read failed:\n  x.ParserException: bad token', pos finds
            // ':\n  ', pos1 is the colon after ParserException, the class part is ':\n
            // x.ParserException' and errorMessage is ' bad token', so the parser dialog is shown
            // and true is returned.
            int pos = errorString.indexOf(":\n  ");
            if(pos != -1) {
                // The search starts past the first colon so it finds the one after the class name.
                int pos1 = errorString.indexOf(":", pos + 2);
                if(pos1 != -1) {
                    String originalExceptionClass = errorString.substring(pos, pos1);
                    String errorMessage = errorString.substring(pos1 + 1, errorString.length());
                    // Only ParserException and FileNotFoundException count; true tells updateData
                    // that the user has already been told.
                    if(originalExceptionClass.indexOf("ParserException") != -1) {
                        JOptionPane.showMessageDialog(null, "An error occurred " + type + " the level0 script file for this data set:\n" + errorMessage, "Error", JOptionPane.ERROR_MESSAGE);
                        return true;
                    } else if(originalExceptionClass.indexOf("FileNotFoundException") != -1) {
                        JOptionPane.showMessageDialog(null, "There is no level0 script file for this data set:\n" + errorMessage, "Warning", JOptionPane.WARNING_MESSAGE);
                        return true;
                    }
                }
            }
            return false;
        }

        private void initialiseData(Dsd dsd)
            throws IOException {
            // If getDataSet throws, neither ds nor the graph model changes.
            this.ds = dsd.getDataSet();
            this.graphModel.setDataSet(ds);

        }
    }
}
