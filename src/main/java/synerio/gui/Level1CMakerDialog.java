/*
 * Builds a five-page wizard (introduction, filter tabs, calibration checkboxes, data sets, export)
 * over one level 1b product and writes the selection as a level 1c child product. Each time the
 * Export page is shown, prepareExport runs on a low-priority thread. It gathers the filters of
 * every panel, checks them through buildFilters and creates a new SciaL1CMaker, whose granule
 * count it shows. Pressing Export runs exportProduct on another thread: it asks for a file name
 * and has the maker created by the latest prepareExport write the product under a progress dialog.
 * Both methods are synchronized on the dialog and share l1cMaker and the Export button, which each
 * disables while it runs.
 */
package synerio.gui;

import synerio.io.SciaCalibrationFilter;
import synerio.io.SciaCategoryFilter;
import synerio.io.SciaGroupClusterFilter;
import synerio.io.SciaL1CMaker;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.Vector;

import pds.gui.DataSetFilterPanel;
import pds.gui.FilterPanel;
import pds.gui.GeoLocationFilterPanel;
import pds.gui.TimeFilterPanel;
import pds.io.Granule;
import pds.io.PdsProductFile;
import pds.io.ProductFilter;

import sama.gui.Awt;
import sama.gui.BoxBorderPanel;
import sama.gui.CloseWindowHandler;
import sama.gui.ErrorDialog;
import sama.gui.GridBagger;
import sama.gui.LightweightLabel;
import sama.gui.ProgressDialog;
import sama.gui.ShadedFrame;
import sama.gui.TabbedPanel;
import sama.gui.WizardPanel;
import sama.util.Debug;
import sama.util.ThreadRunner;

/**
 * Wizard window that selects the states, clusters, options and calibrations of a SCIAMACHY
 * level 1b product, and writes them as a level 1c child product through SciaL1CMaker. It is the
 * window counterpart of the command-line tool synerio.cli.SciaL1C.
 */
public class Level1CMakerDialog extends ShadedFrame
{
   /**
    * The level 1b product that every filter panel and the maker read; its file title also gives
    * the default output file name.
    */
   private PdsProductFile product;
   private LightweightLabel granuleLabel;
   private Button exButton;
   /**
    * Kept in the order createFilterPanels gives, which is both the tab order and the order in
    * which prepareExport collects their filters.
    */
   private FilterPanel[] filterPanels;
   private FilterPanel dataSetFilterPanel;
   /**
    * Checkbox i stands for name i of SciaCalibrationFilter.getNames(); getCalibrationFilter turns
    * the ticked positions straight into calibration numbers.
    */
   private Checkbox[] calibrationCheckboxes;
   /**
    * Null until the first prepareExport that passes buildFilters; each later one replaces it, and
    * exportProduct writes with whichever is current.
    */
   private SciaL1CMaker l1cMaker = null;
   private Granule[] granules = null;

   public Level1CMakerDialog(Frame parent, PdsProductFile product)
   {
      super("Sciamachy Level 1c Export");
      this.product = product;

      setLayout(new BorderLayout());

      // The panels must exist before addComponents, which adds them as tabs and puts the data set
      // panel on its own page.
      filterPanels = createFilterPanels();
      dataSetFilterPanel = new DataSetFilterPanel(product);

      addComponents();

      addWindowListener(CloseWindowHandler.handler);
      pack();
   }

   /**
    * Puts the panel filters and the calibration filter in the form SciaL1CMaker reads them: a
    * group of cluster filters is replaced by its members, because the maker's user selection
    * tells cluster filters apart by their type. Null filters are dropped. The rules of the
    * command line apply: at most 5 categories, and polarisation (6) or radiometric (7)
    * calibration only together with spectral calibration (5).
    *
    * @exception IllegalArgumentException if the selection breaks one of the rules
    */
   static ProductFilter[] buildFilters(ProductFilter[] panelFilters, SciaCalibrationFilter calibration)
   {
      // Filters keep the order of panelFilters, and the calibration filter, if any, is appended
      // last.
      Vector v = new Vector();
      for (int i = 0; i < panelFilters.length; i++)
      {
         ProductFilter f = panelFilters[i];
         if (f instanceof SciaGroupClusterFilter)
         {
            SciaGroupClusterFilter g = (SciaGroupClusterFilter) f;
            // Only the members are added; the group filter itself is left out of the result.
            for (int j = 0; j < g.getNoOfClusterFilters(); j++)
               v.addElement(g.getClusterFilterAt(j));
         }
         else if (f instanceof SciaCategoryFilter
                  && ((SciaCategoryFilter) f).getSelectedCategories().length > 5)
         {
            throw new IllegalArgumentException("You must select at most 5 categories for the category filter");
         }
         else if (f != null)
         {
            // Category filters with 5 or fewer categories also end up here.
            v.addElement(f);
         }
      }

      if (calibration != null)
      {
         // The values are checkbox positions, so 5, 6 and 7 are compared as such: ticks at 5 and 6
         // pass, while 6 alone sets pol without spec and throws.
         int[] cals = calibration.getCal_array();
         boolean spec = false, pol = false, rad = false;
         for (int i = 0; i < cals.length; i++)
         {
            if (cals[i] == 5) spec = true;
            else if (cals[i] == 6) pol = true;
            else if (cals[i] == 7) rad = true;
         }
         if (!spec && (pol || rad))
            throw new IllegalArgumentException("Cannot process Polarisation or Radiometric " +
                                               "calibration without Spectral Calibration");
         v.addElement(calibration);
      }

      ProductFilter[] filters = new ProductFilter[v.size()];
      v.copyInto(filters);
      return filters;
   }

   /**
    * Returns the filter of the ticked calibrations, or null if none is ticked. The indices are
    * positions in SciaCalibrationFilter.getNames().
    */
   private SciaCalibrationFilter getCalibrationFilter()
   {
      // cals is sized for every box and trimmed to the n ticked ones; ticks at 0 and 5 of 8 boxes
      // give cals [0,5,0,0,0,0,0,0], n = 2 and selected [0,5].
      int n = 0;
      int[] cals = new int[calibrationCheckboxes.length];
      for (int i = 0; i < calibrationCheckboxes.length; i++)
      {
         if (calibrationCheckboxes[i].getState()) cals[n++] = i;
      }
      if (n == 0) return null;
      int[] selected = new int[n];
      System.arraycopy(cals, 0, selected, 0, n);
      return new SciaCalibrationFilter(selected);
   }

   private synchronized void exportProduct()
   {
      // Disabled so a second export cannot start during this one; every path out of this method
      // enables it again.
      exButton.disable();

      FileDialog fd = new FileDialog(this, "Save Level 1c Product", FileDialog.SAVE);
      String fileName = product.getFileTitle() + ".child";
      fd.setFile(fileName);
      // A FileDialog is modal, so this call returns only once the user has chosen a file or
      // cancelled.
      fd.show();

      fileName = fd.getFile();
      String directory = fd.getDirectory();

      // A null file name means the dialog was cancelled, so nothing is written.
      if (fileName == null)
      {
         exButton.enable();
         return;
      }

      // The progress dialog is given the export thread; after writing, an interrupt of this thread
      // is read as a terminated export rather than a completed one.
      ProgressDialog pd = new ProgressDialog(this, 1, Thread.currentThread());
      pd.pack();

      File file = new File(directory, fileName);

      pd.setHeading("Preparing to Export level 1c product");
      pd.show();

      // Elapsed time is shown in seconds with a fraction, so 12500 ms shows as 12.5 s.
      final long start = System.currentTimeMillis();

      try
      {
         pd.setHeading("Exporting level 1c product");
         // RandomAccessFile in "rw" mode does not truncate, so an existing file is removed first.
         if (file.exists()) file.delete();

         RandomAccessFile outFile = new RandomAccessFile(file.getAbsolutePath(), "rw");

         try
         {
            // Writes with the filters fixed by the most recent prepareExport, not with the panels'
            // current state.
            l1cMaker.writeChildProduct(outFile, pd);
            // Thread.interrupted also clears the interrupt flag, so the state it reports is read
            // only once.
            if (!Thread.interrupted())
            {
               pd.setHeading("Level 1c product export completed.");
               pd.setComplete("Elapsed Time : "+ (System.currentTimeMillis() - start)/1000. + " s");
            }
            else
            {
               pd.setTerminated(null);
               pd.setHeading("Terminated Level 1c product export");
            }
         }
         catch (Throwable ee)
         {
            pd.setTerminated(null);
            ErrorDialog.show("Error Exporting product :", ee);
         }
         finally
         {
            // Closing in finally releases the file whether the write succeeded or not; a failing
            // close is caught by the outer handler.
            outFile.close();
         }
      }
      catch (Throwable e)
      {
         // Reached when the file cannot be opened or closed, or an error escapes the inner
         // handler.
         pd.setTerminated(null);
         Debug.printStackTrace(e);
         ErrorDialog.show("Error Exporting product :", e);
      }

      exButton.enable();
      System.gc();
   }

   /**
    * Runs each time the Export page is shown, so filters edited after going back are read again.
    */
   final synchronized void prepareExport()
   {
      exButton.disable();

      int N = filterPanels.length;
      // One slot more than the panels: the last holds the data set filter, and buildFilters drops
      // any null entries.
      ProductFilter[] panelFilters = new ProductFilter[N+1];
      for (int i = 0; i < N; i++)
      {
         panelFilters[i] = filterPanels[i].getFilter();
      }
      panelFilters[N] = dataSetFilterPanel.getFilter();

      ProductFilter[] filters;
      try
      {
         // Calibration rules are checked together with the panel filters, so one message covers
         // either kind of fault.
         filters = buildFilters(panelFilters, getCalibrationFilter());
      }
      catch (IllegalArgumentException e)
      {
         // The export stays disabled until the selection is mended.
         granuleLabel.setText(e.getMessage());
         return;
      }

      // A fresh maker for each visit to the Export page, so an export after going back uses the
      // new selection.
      l1cMaker = new SciaL1CMaker(product, filters);
      granules = l1cMaker.getGranules();

      // Both a null array and an empty one are shown as "None", yet the button is still enabled.
      if (granules == null || granules.length == 0)
      {
         granuleLabel.setText("None");
      }
      else
      {
         granuleLabel.setText(Integer.toString(granules.length));
      }
      exButton.enable();
   }

   private FilterPanel[] createFilterPanels()
   {
      // Panel order here decides the tab order and the positions in panelFilters.
      return new FilterPanel[]
      {
         new TimeFilterPanel(product),
         new GeoLocationFilterPanel(product),
         new SciaCategoryFilterPanel(product),
         new SciaTypeFilterPanel(product),
         new SciaClusterFilterPanel(product),
         new SciaOptionsFilterPanel(product),
      };
   }

   private void addComponents()
   {
      WizardPanel wiz = new WizardPanel();

      add(wiz, "Center");

      // Introduction panel
      Panel p = new Panel(new GridBagLayout());
      GridBagger.simply.addTo(p, 1, 1, new LightweightLabel
      (
          "A SCIAMACHY Level 1c product holds the measurements of a Level 1b product\n" +
          "together with the calibrations chosen here, to be applied by the user.\n \n" +
          "Use the navigation buttons below to select states by time, location,\n" +
          "category and type, the clusters and options to include, the calibrations\n" +
          "and the data sets.\n \n" +
          "NOTE : Only whole states (\"granules\") are exported.",

          Awt.getDialogAnnotationFont())
      );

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

      // Calibration panel
      p = new Panel(new BorderLayout());
      Container pb = new BoxBorderPanel(new BorderLayout(), "Calibrations");
      String[] names = SciaCalibrationFilter.getNames();
      // One grid row per calibration name plus one for the note above them.
      Panel cp = new Panel(new GridLayout(names.length + 1, 1));
      cp.add(new LightweightLabel(
          "Polarisation and Radiance Sensitivity need WaveLength Calibration.",
          Awt.getDialogAnnotationFont()));
      calibrationCheckboxes = new Checkbox[names.length];
      for (int i = 0; i < names.length; i++)
      {
         // Added in the order of getNames, so box index and calibration position stay equal.
         cp.add(calibrationCheckboxes[i] = new Checkbox(names[i]));
      }
      pb.add(cp, "Center");
      p.add(pb, "Center");
      wiz.addPanel(p, "Calibrations");

      // Data set panel
      p = new Panel(new BorderLayout());
      pb = new BoxBorderPanel(new BorderLayout(), "Data Sets");
      pb.add(dataSetFilterPanel, "Center");
      p.add(pb, "Center");
      wiz.addPanel(p, "Data Sets");

      // Panel containing export
      p = new Panel(new BorderLayout());
      // Recomputing on show keeps the granule count in step with the earlier pages.
      p.addComponentListener(new ComponentAdapter ()
      {
         public void componentShown(ComponentEvent evt)
         {
            // Runs off the event thread, so building the maker and counting granules does not
            // freeze the window; synchronization keeps it from overlapping an export.
            ThreadRunner.startLowPriority(new Runnable ()
            {
               public void run() {prepareExport ();}
            }, "PrepareL1CExportThread");
         }
      });

      pb = new BoxBorderPanel(new GridBagLayout(), "Export");

      GridBagger.simply.addTo(pb, 1, 1, 10, 2, GridBagConstraints.WEST,
      new LightweightLabel
      (
          "To export the selected states as a Level 1c product press the Export button\n" +
          "below, and choose a location for the new file.\n \n" +
          "For an additional product, use the back button to modify the selection,\n" +
          "and then return to this panel.\n \n",

          Awt.getDialogAnnotationFont())
      );

      GridBagger.simply.addTo(pb, 1, 3, 1, 3, GridBagConstraints.EAST,
      new LightweightLabel("Granules : "));
      GridBagger.simply.addTo(pb, 2, 3, 1, 3, GridBagConstraints.WEST,
      granuleLabel = new LightweightLabel("", Awt.getDialogAnnotationFont()));

      exButton = new Button("Export");

      exButton.addActionListener(new ActionListener ()
      {
         public void actionPerformed(ActionEvent evt)
         {
            // The export runs on its own thread, so the event thread stays free for the file and
            // progress dialogs it opens.
            ThreadRunner.startLowPriority(new Runnable ()
            {
               public void run() {exportProduct ();}
            }, "L1CExportThread");
         }
      });

      GridBagger.simply.addTo(pb, 1, 10, 10, 1, GridBagConstraints.SOUTH, exButton);
      p.add(pb, "Center");
      wiz.addPanel(p, "Export");
   }
}
