/*
 * Provides the base for windows that display a DataSet, each one attached to a window-menu
 * manager. A shared static registry holds viewers that report onePerDataSet. openViewer returns an
 * existing viewer of the requested class for the same data set if there is one. Otherwise it
 * builds a new one by reflection, registers it and moves it to a record index. dispose takes a
 * viewer out of the registry. getIcon(Class) calls a class's static no-argument getIcon by
 * reflection and falls back to the shared default icon.
 */
package sama.dataset.gui;

import java.awt.Image;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Vector;

import sama.dataset.DataSet;
import sama.gui.WindowMenuManager;
import sama.image.ImageResourceLoader;
import sama.util.Debug;
import sama.util.DebugTimer;

public abstract class DataSetViewer extends DataViewer
{
  protected DataSet ds;
  protected WindowMenuManager wm;

  private static Vector openViewers = new Vector();
  private static Image defaultIcon;
  static
  {
    // Loaded once per class load; if loading fails, the error is logged and the default icon stays
    // null.
    try{defaultIcon = ImageResourceLoader.getImage("/resources/sama/icons/stop.gif");}
    catch (Exception e){Debug.printStackTrace(e);}
  }

// Constructors //////////////////////////////////////////////////////
  public
  DataSetViewer(String title, DataSet ds)
  {
    this(title, ds, null);
  }

  public
  DataSetViewer(String title, DataSet ds, WindowMenuManager wm)
  {
    super(title);
    // Without a supplied manager, the viewer gets a fresh manager of its own, whose window menu is
    // added to this frame's menu bar.
    if (wm == null)
      wm = new WindowMenuManager();
    this.ds = ds;
    this.wm = wm;
    getMenuBar().add(wm.newWindowMenu(this, getName()));
  }

// DataSetViewer /////////////////////////////////////////////////////
  public boolean onePerDataSet()
  {
    return true;
  }

  public void setName(String name)
  {
    wm.rename(this, name);
  }

  public abstract void setRecordIndex(int i);

// Frame /////////////////////////////////////////////////////////////
  public void
  dispose()
  {
DebugTimer.tPrintln("DISPOSE Data Set Viewer");
    // Uses the same test that openViewer used to decide whether to register this viewer.
    if (onePerDataSet())
      openViewers.removeElement(this);
    super.dispose();
  }

// Static ////////////////////////////////////////////////////////////
  public static Image
  getIcon()
  {
    return defaultIcon;
  }

  public static Image
  getIcon(Class dataSetViewerClass)
  {
    if (dataSetViewerClass == null)
      return null;

    if (!DataSetViewer.class.isAssignableFrom(dataSetViewerClass))
    {
      return null;
    }

    Method getIcon = null;

    Class[] parameters = new Class[] {};
    try
    {
      // getMethod also finds public inherited methods, so a subclass without its own static
      // getIcon resolves to this class's one and yields the default icon.
      getIcon = dataSetViewerClass.getMethod("getIcon", parameters);
    }
    catch (Exception e)
    {
      Debug.printStackTrace(e);
    }

    try
    {
      return (Image) getIcon.invoke(null, null);
    }
    catch (InvocationTargetException ite)
    {
      Debug.printStackTrace(ite.getTargetException());
      return defaultIcon;
    }
    catch (Exception e)
    {
      Debug.printStackTrace(e);
      return defaultIcon;
    }
  }

  public static DataSetViewer
  openViewer(Class dataSetViewerClass, DataSet ds, WindowMenuManager wm, int recordIndex)
  {
    if (dataSetViewerClass == null)
      return null;

    if (!DataSetViewer.class.isAssignableFrom(dataSetViewerClass))
    {
      return null;
    }

    // Matches on the data set by reference and on the class through isAssignableFrom, so an open
    // instance of a subclass also satisfies a request for its superclass.
    Enumeration v = openViewers.elements();
    DataSetViewer vw;
    Class vwc;
    while (v.hasMoreElements())
    {
      vw = (DataSetViewer) v.nextElement();
      vwc = vw.getClass();
      if (vw.getClass() != null && dataSetViewerClass.isAssignableFrom(vwc) &&
          vw.ds == ds)
        return vw;
    }

    Constructor constructor = null;
    // Concrete viewer classes must declare a public constructor taking exactly (DataSet,
    // WindowMenuManager).
    Class[] parameters = new Class[] {DataSet.class, WindowMenuManager.class};
    try
    {
      constructor = dataSetViewerClass.getConstructor(parameters);
    }
    catch (Exception e)
    {
      Debug.printStackTrace(e);
    }

    Object[] args = new Object[] {ds, wm};

    try
    {
      // The viewer is registered before setRecordIndex runs; exceptions from the constructor
      // arrive wrapped, are unwrapped for logging, and give null.
      DataSetViewer viewer = (DataSetViewer) constructor.newInstance(args);
      if (viewer.onePerDataSet())
        openViewers.addElement(viewer);
      viewer.setRecordIndex(recordIndex);
      return viewer;
    }
    catch (InvocationTargetException ite)
    {
      Debug.printStackTrace(ite.getTargetException());
      return null;
    }
    catch (Exception e)
    {
      Debug.printStackTrace(e);
      return null;
    }
  }
};
