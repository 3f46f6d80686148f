/*
 * Builds a wizard window that lets the user pick time, geolocation, category and data set filters
 * for an opened product, then writes only the matching granules to a new file. Showing the
 * wizard's last page runs prepareExport on a low-priority thread. That method turns the filter
 * panels' filters plus the data set filter into a SciaChildMaker and shows its granule count.
 * Pressing Export runs exportProduct on another thread, which asks for a file name and writes the
 * child product through that maker under a progress dialog. Both methods are synchronized on the
 * dialog and share the childMaker field.
 */
package pds.gui;

import synerio.gui.SciaCategoryFilterPanel;
import synerio.io.SynerioDataFormat;
import synerio.io.SciaChildMaker;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import pds.io.ChildMaker;
import pds.io.Granule;
import pds.io.PdsProductFile;
import pds.io.ProductFilter;
import pds.lang.UnknownFileFormatException;

import sama.gui.Awt;
import sama.gui.BoxBorderPanel;
import sama.gui.CloseWindowHandler;
import sama.gui.ErrorDialog;
import sama.gui.GridBagger;
import sama.gui.LightweightLabel;
import sama.gui.MessageDialog;
import sama.gui.ProgressDialog;
import sama.gui.ShadedFrame;
import sama.gui.TabbedPanel;
import sama.gui.WizardPanel;
import sama.image.ImageResourceLoader;
import sama.util.Debug;
import sama.util.ThreadRunner;

class ChildMakerDialog extends ShadedFrame
{
   private PdsProductFile product;
   private LightweightLabel granuleLabel;
   private Button exButton;
   private FilterPanel[] filterPanels;
   private FilterPanel dataSetFilterPanel;
   /**
    * Replaced by prepareExport each time the export page is shown; exportProduct writes through
    * whichever maker was built last.
    */
   private ChildMaker childMaker = null;
   /**
    * Read only for the count shown in granuleLabel.
    */
   private Granule[] granules = null;
   
   /**
    * Per-dialog flag, while the loaded images live in static fields shared by every dialog.
    */
   private boolean iconsLoaded = false;
   
   private static Image productIcon;
   private static Image productSelectedIcon;
   private static Image tickIcon;
   private static Image noTickIcon;
   
   /**
    * Indexes matter: loadIcons assigns entry 0 to productIcon, 1 to productSelectedIcon, 2 to
    * tickIcon and 3 to noTickIcon.
    */
   private static final String[] imageResourceNames =
   {
      "/resources/enviview/images/globe.gif",
      "/resources/enviview/images/selected_globe.gif",
      "/resources/sama/icons/tick.gif",
      "/resources/sama/icons/blank.gif" };
   
   private static Image[] loadedImages = null;
   
   ChildMakerDialog(Frame parent, PdsProductFile product)
   {
      super("Child Product Export");
      this.product = product;
      
      setLayout(new BorderLayout());
      
      // Must run before addComponents, which reads filterPanels and dataSetFilterPanel to build
      // the tab and data set pages.
      filterPanels = createFilterPanels();   
      dataSetFilterPanel = new DataSetFilterPanel(product);
      
      addComponents();
      
      addWindowListener(CloseWindowHandler.handler);
      pack();
   }
   
   private synchronized void exportProduct()
   {
      // Disabled so that a second press cannot queue another export while the file dialog is open.
      exButton.disable();
      
      FileDialog fd = new FileDialog(this, "Save Child Product", FileDialog.SAVE);
      String fileName = "child_product.N1";
      fd.setFile(fileName);
      fd.show();
      
      fileName = fd.getFile();
      String directory = fd.getDirectory();
      
      // A cancelled file dialog gives a null name, so the button is re-enabled and nothing is
      // written.
      if (fileName == null)
      {
         exButton.enable();
         return;
      }
      
      String infoEndTextRec = " records written.\n";
      String infoEndTextDs = " data sets written.";
      
      ProgressDialog pd = new ProgressDialog(this, 1, Thread.currentThread());
      pd.pack();
      
      File file = new File(directory, fileName);
      final StringBuffer errors = new StringBuffer();
      
      pd.setHeading("Preparing to Export child product");
      pd.show();
      
      // Elapsed time is reported in fractional seconds, e.g. 2500 ms divided by 1000. gives 2.5 s.
      final long start =  System.currentTimeMillis();            
      
      try
      {
         pd.setHeading("Exporting child product");
         // Deleted first because RandomAccessFile in "rw" mode does not truncate, so a shorter new
         // product would otherwise keep the old file's trailing bytes.
         if (file.exists()) file.delete();
         
         RandomAccessFile outFile = new RandomAccessFile(file.getAbsolutePath(), "rw");
         
         try
         {
            childMaker.writeChildProduct(outFile, pd);
            // Thread.interrupted() both tests and clears the interrupt flag, so it decides whether
            // the run is reported as completed or terminated.
            if (!Thread.interrupted())
            {
               pd.setHeading("Child Product export completed.");
               pd.setComplete("Elapsed Time : "+ (System.currentTimeMillis() - start)/1000. + " s");
            }
            else
            {
               pd.setTerminated(null);   
               pd.setHeading("Terminated Child Product export");
               
            }
         
         }
         catch (Throwable  ee)
         {
            // Failures while writing are shown in an error dialog and are not added to errors, so
            // they do not also produce the summary message below.
            pd.setTerminated(null);
            ErrorDialog.show("Error Exporting product :", ee);
         }
         finally
         {
            Debug.println("Done export");
            // Closed in finally so the file handle is released even when writing throws.
            outFile.close();
         }
         
      }
      catch (Throwable e)
      {
         pd.setTerminated(null);
         Debug.printStackTrace(e);
         errors.append(e.toString());
         
      }
      
      // errors is only filled by the outer catch, i.e. when opening or closing the file fails.
      if (errors.length() != 0)
      {
         MessageDialog.show("Errors occured during product export :\n" + errors);
      }
      
      System.gc();
   }
   
   final synchronized void prepareExport()
   {
      exButton.disable();
      
      int N = filterPanels.length;
      Debug.println("ChildMakerDialog.prepareExport N = " + N);
      // One slot per filter panel plus a final slot for the data set filter, so with three panels
      // the array has four entries and index 3 holds the data set filter.
      ProductFilter[] filters = new ProductFilter[N+1];
      
      for (int i = 0; i < N; i++)
      {
         filters[i] = filterPanels[i].getFilter();
         Debug.println("ChildMakerDialog. prepareExport , FILTER :" + i);
         // A null filter is only logged; it stays in the array and is passed to the maker as it
         // is.
         if (filters[i] == null)
         {
            Debug.println("this filter is null");
         }
      }
      
      filters[N] = dataSetFilterPanel.getFilter();
      
      childMaker = new SciaChildMaker(product, filters);
      granules = childMaker.getGranules();
      
      // Both a null result and an empty array display "None"; otherwise the count is shown, e.g.
      // "12".
      if (granules == null || granules.length == 0)
      {
         granuleLabel.setText("None");
      }
      else
      {
         granuleLabel.setText(Integer.toString(granules.length));
      }
      // Export is enabled only after the maker and granule count are in place.
      exButton.enable();
   }
   
   private FilterPanel[] createFilterPanels()
   {
      // This order sets both the tab order and the filter order that prepareExport passes to the
      // maker.
      return new FilterPanel[]
      {
         new TimeFilterPanel(product),
         new GeoLocationFilterPanel(product),
         new SciaCategoryFilterPanel(product),
      };
   }
   
   private void addComponents()
   {
      // Wizard panel containing the introduction, filter, data set and export pages
      WizardPanel wiz = new WizardPanel();
      
      add(wiz, "Center");
      
      // Introduction panel
      Panel p = new Panel(new GridBagLayout());
      GridBagger.simply.addTo(p, 1, 1, new LightweightLabel
      (
          "A PDS Child Product is a subset of a standard Level 1 or Level 2 PDS Product.\n \n" +
          "It is created by specifying parameters to one or more filters, such as time\n" +
          "range or geographic location. Use the navigation buttons below to configure\n" +
          "the filters.\n \n" +
          "NOTE : A PDS product consists of a set of \"granules\" representing a block\n" +
          "of measurements. Only whole granules may be exported to a child product.",
          
          Awt.getDialogAnnotationFont())
      );
      
      // Pages are added in the order the wizard's navigation buttons visit them.
      wiz.addPanel(p, "Introduction");            
      
      // Panel containing Filter panels
      p = new Panel(new BorderLayout());
      TabbedPanel tp = new TabbedPanel();
      
      for (int i = 0; i < filterPanels.length; i++)
      {
         tp.addTab(filterPanels[i], filterPanels[i].getTitle());
      }
      
      p.add(tp, "Center");
      wiz.addPanel(p, "Filters");
      
      // Data set panel
      p = new Panel(new BorderLayout());
      Container pb = new BoxBorderPanel(new BorderLayout(), "Data Sets");
      pb.add(dataSetFilterPanel, "Center");
      p.add(pb, "Center");
      wiz.addPanel(p, "Data Sets");                        
      
      // Panel containing export
      p = new Panel(new BorderLayout());
      // Fires each time the export page becomes visible, so going back to change filters and
      // returning rebuilds the maker and refreshes the count.
      p.addComponentListener(new ComponentAdapter ()
      {
         public void componentShown(ComponentEvent evt)
         {
            // Run off the event thread so granule selection does not freeze the window.
            ThreadRunner.startLowPriority(new Runnable ()
            {
               public void run() {prepareExport ();}                  
            }, "PrepareChildExportThread");
         }
      });       
      
      pb = new BoxBorderPanel(new GridBagLayout(), "Export");
      
      GridBagger.simply.addTo(pb, 1, 1, 10, 2, GridBagConstraints.WEST, 
      new LightweightLabel
      (
          "To export the selected Granules and Data Sets press the Export button below,\n" +
          "and choose a location for the new file.\n \n" + 
          "For an additional child product, use the back button to modify the filters,\n" +
          "and then return to this panel.\n \n",
          
          Awt.getDialogAnnotationFont())
      );                  
      
      GridBagger.simply.addTo(pb, 1, 3, 1, 3, GridBagConstraints.EAST, 
      new LightweightLabel("Granules : "));
      // granuleLabel is created inline here and later updated by prepareExport.
      GridBagger.simply.addTo(pb, 2, 3, 1, 3, GridBagConstraints.WEST, 
      granuleLabel = new LightweightLabel("", Awt.getDialogAnnotationFont()));
      
      exButton = new Button("Export");
      
      exButton.addActionListener(new ActionListener ()
      {
         public void actionPerformed(ActionEvent evt)
         {
            // Export runs on its own thread so that the file dialog, the progress dialog and the
            // write do not block the event thread.
            ThreadRunner.startLowPriority(new Runnable ()
            {
               public void run() {exportProduct ();}                  
            }, "ChildExportThread");
         }
      });
      
      GridBagger.simply.addTo(pb, 1, 10, 10, 1, GridBagConstraints.SOUTH, exButton);
      p.add(pb, "Center");
      wiz.addPanel(p, "Export");         
   }
   
   private void loadIcons()
   {
      // iconsLoaded only becomes true when the loader reports success, so a failed load is tried
      // again on the next call.
      if (iconsLoaded) return;
      
      // The static array is allocated once and reused by every dialog instance.
      if (loadedImages == null)
      {
         loadedImages = new Image[imageResourceNames.length];
      }
      
      iconsLoaded = ImageResourceLoader.load(this, imageResourceNames, loadedImages);
      
      productIcon = loadedImages[0];
      productSelectedIcon = loadedImages[1];
      tickIcon = loadedImages[2];
      noTickIcon = loadedImages[3];
   }
   
   public static void main(String[] args) throws IOException, UnknownFileFormatException
   {
      // Runs the dialog on its own with a format archive and a product file named relative to the
      // working directory, and no parent frame.
      SynerioDataFormat pdsFormat = new SynerioDataFormat("formats.dddb.2.3b.ev.1.1.zip");
      PdsProductFile prod = pdsFormat.openProduct("sciaProd.N1");
      
      Frame f = new ChildMakerDialog(null, prod);
      f.pack();
      f.setResizable(false);
      f.show();
   }
}
