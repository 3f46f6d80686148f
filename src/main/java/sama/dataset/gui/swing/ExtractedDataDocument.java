/*
 * Base for an application document that keeps the selected data set and field, each held in an
 * ElementWithRange. close prints the title to standard output and closes all windows of the
 * document. The getters read the object stored in the matching ElementWithRange and cast it to
 * DataSet or Field.
 */
package sama.dataset.gui.swing;

import sama.dataset.DataSet;
import sama.dataset.Field;
import sama.gui.swing.Application;
import sama.gui.swing.ApplicationDocument;
import sama.util.ElementWithRange;

public abstract class ExtractedDataDocument extends ApplicationDocument {
    private DataSet[] dataSetElement;
    private ElementWithRange selectedDataSet;
    private Field fieldElement;
    private ElementWithRange selectedField;
    private Field subFieldElement;
    private ElementWithRange selectedSubField;

    public ExtractedDataDocument(Application app, String title) {
	super(app, title);
    }

    public void close() {
	System.out.println("CLOSE : " + getTitle());
	closeAllWindows();
    }

    //--------------------------------------------------
    // DataSet
    //--------------------------------------------------
    public void setSelectedDataSet(DataSet ds, int firstRecord, int indexCount, int maxIndexCount, boolean selectAll) {
    }

    /**
     * selectedDataSet must hold a DataSet before this is called, or the cast or lookup fails.
     */
    public DataSet getSelectedDataSet() {
	return (DataSet) selectedDataSet.getObject();
    }

    //--------------------------------------------------
    // Field
    //--------------------------------------------------
    public void setSelectedField(int i) {
    }

    public Field getSelectedField() {
	return (Field) selectedField.getObject();
    }
}
