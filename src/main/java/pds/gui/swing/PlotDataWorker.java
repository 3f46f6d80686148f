/*
 * Loads plot data for a graph model behind a progress dialog, then has the owning
 * SimpleGraphViewPanel.Model notify its listeners so the panel redraws. The worker argument must
 * be an Object array with the SimpleGraphPanel.Model at index 0 and the PdsDocument at index 1, as
 * Model.updateData builds it.
 */
package pds.gui.swing;

import java.awt.Frame;
import java.io.IOException;

import sama.dataset.gui.swing.SimpleGraphPanel;
import sama.gui.ProgressDialog;
import sama.gui.swing.SwingWorker;
import sama.util.Debug;

class PlotDataWorker extends SwingWorker {

    private final SimpleGraphViewPanel.Model model;

    PlotDataWorker(SimpleGraphViewPanel.Model model, Object workerArgument) {
        super(workerArgument);
        this.model = model;
    }

    public Object construct() {
        try {
            Object[] args = (Object[])getWorkerArgument();
            SimpleGraphPanel.Model graphModel = (SimpleGraphPanel.Model)args[0];
            PdsDocument pdsDocument = (PdsDocument)args[1];
            // The document's top window must be a Frame, or this cast throws ClassCastException.
            ProgressDialog pd = new ProgressDialog((Frame)pdsDocument.getTopWindow(), 1);
            pd.getProgressPanel().setHeading("Gathering plot data.");
            pd.getProgressPanel().setInfoEndText(" records.");
            try {
                graphModel.loadData(pd);
            } finally {
                // Disposing in finally closes the dialog even when loadData throws.
                pd.dispose();
            }
        } catch (IOException e) {
            Debug.printStackTrace(e);
        }

        return null;
    }

    public void finished() {
        model.fireActionPerformed();
    }
}
