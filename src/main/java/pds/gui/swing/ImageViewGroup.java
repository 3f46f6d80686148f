/*
 * Supplies image views for a PdsDocument: each view gets an ImageViewPanel over an
 * ImageViewPanel.Model, and the group is enabled only when ImageViewPanel.isViewable accepts the
 * document. All models created by one group share one DataLoaderArbitrator, which hands out a
 * single SamplingImageProducer.DataLoader per image Dsd and creates it on first request. Printing
 * is passed on to the view's ImageViewPanel.
 */
package pds.gui.swing;

import java.awt.Component;
import java.awt.PrintJob;

import javax.swing.JComponent;

import pds.io.Dsd;

import sama.dataset.ImageDataSet;
import sama.gui.swing.ViewManager;
import sama.image.SamplingImageProducer;

public class ImageViewGroup extends PdsDocument.PdsViewGroup{
    PdsDocument pdsDocument;
    DataLoaderArbitrator dataLoaderArbitrator;
    public ImageViewGroup(PdsDocument pdsDocument){
        super("Image View", true);        
        this.pdsDocument = pdsDocument;
        setEnabled(ImageViewPanel.isViewable(pdsDocument));
        // Created once per group so every view built by newView shares the same loaders.
        dataLoaderArbitrator = new DataLoaderArbitrator(pdsDocument);
    }
    
    
    protected ViewManager.View newView(Dsd dsd){
        return new ViewManager.View(this, new ImageViewPanel.Model(pdsDocument, dataLoaderArbitrator, dsd));
    }
    protected ViewManager.View newView(){
        return new ViewManager.View(this, new ImageViewPanel.Model(pdsDocument, dataLoaderArbitrator));
    }
    
    
    protected JComponent createViewPane(ViewManager.View v){
        return new ImageViewPanel(v);
    }
    

    public boolean canPrint() { return true; }
    
    /**
     * viewComponent must be an ImageViewPanel, as built by createViewPane, or the cast fails.
     */
    public void print(PrintJob job, Component viewComponent, Object viewModel){
        ((ImageViewPanel)viewComponent).printImageView(job);
    }
    

    public static class DataLoaderArbitrator{
        /**
         * Parallel to imageDsds: slot i holds the loader for imageDsds[i] and stays null until
         * first requested.
         */
        SamplingImageProducer.DataLoader[] dataLoaders;
        Dsd[] imageDsds;
        public DataLoaderArbitrator(PdsDocument document){
            PdsDocument.DsdComboBoxModel cbm = new PdsDocument.DsdComboBoxModel(document,
            imageDataSetClass == null ? (imageDataSetClass = loadClass("sama.dataset.ImageDataSet")) : imageDataSetClass );
            imageDsds = new Dsd[cbm.getSize()];
            for( int i = 0; i < imageDsds.length; i++ ) imageDsds[i] = cbm.getDsdAt(i);
            dataLoaders = new SamplingImageProducer.DataLoader[cbm.getSize()];
        }
        
        public DataLoaderArbitrator(Dsd[] imageDsds){
            this.imageDsds = imageDsds;
            dataLoaders = new SamplingImageProducer.DataLoader[imageDsds.length];
        }
        
        public synchronized SamplingImageProducer.DataLoader getSamplingDataLoader(ImageDataSet ids) {
            // Linear search for the first Dsd that describes ids; an unmatched data set raises
            // IllegalArgumentException.
            for( int i = 0; i < imageDsds.length; i++ ){
                if( imageDsds[i].isDsdOf(ids)) return getSamplingDataLoader(i, ids);
            }
            throw new IllegalArgumentException("Unknown Image DataSet : " + ids);
        }
        
        /**
         * Synchronized like the public lookup, so concurrent callers for the same index get one
         * shared loader instead of each creating one.
         */
        protected synchronized SamplingImageProducer.DataLoader getSamplingDataLoader(int i, ImageDataSet ids) {
            if( dataLoaders[i] != null ) return dataLoaders[i];
            dataLoaders[i] = new SamplingImageProducer.DataLoader(ids, 0, 100, 400);
            return dataLoaders[i];
        }
    }
    
    static Class imageDataSetClass;
    
    static Class loadClass(String className){
        // A missing class is rethrown as the unchecked NoClassDefFoundError, so callers need no
        // checked-exception handling.
        try{ return Class.forName(className); }catch( java.lang.ClassNotFoundException e ){ throw new NoClassDefFoundError(e.getMessage()); }
    }
    
}
