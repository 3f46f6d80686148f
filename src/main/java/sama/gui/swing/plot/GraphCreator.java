/*
 * Turns chart descriptions or integer type codes into new GraphModel instances. The String
 * overload tests the description against the entries of availPlots in order and passes the
 * matching integer code to the int overload, which builds the concrete graph class. An unknown
 * description or code yields null, as do the RIBBONCHART and RADARCHART codes, which have no case.
 * PIECHART3D is reachable only through the int overload.
 */
package sama.gui.swing.plot;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;

import sama.gui.swing.plot.graph.BarGraph;
import sama.gui.swing.plot.graph.CombPieGraph;
import sama.gui.swing.plot.graph.ContourMapGraph;
import sama.gui.swing.plot.graph.DensityGraph;
import sama.gui.swing.plot.graph.LineGraph2D;
import sama.gui.swing.plot.graph.LineGraph3D;
import sama.gui.swing.plot.graph.SurfaceGraph3D;
import sama.gui.swing.plot.variable.IndexVariable;

public final class GraphCreator{

  /**
   * Message texts exposed for callers; nothing in this class uses them.
   */
  public final static String nameMessage = "Name Already Exists";
  public final static String removeMessage = "Variable Never Added";

  private static DefaultComboBoxModel conGDList = new DefaultComboBoxModel();
  /**
   * A single IndexVariable, placed as the first entry of varList by the static initializer.
   */
  private static final IndexVariable index = new IndexVariable(0);

  private static DefaultListModel varList = new DefaultListModel();

  private final static DefaultListModel barList		      = new DefaultListModel();
  private final static DefaultListModel connectList		  = new DefaultListModel();
  private final static DefaultListModel connect3DList   = new DefaultListModel();
  private final static DefaultListModel contourList     = new DefaultListModel();
  private final static DefaultListModel densityList		  = new DefaultListModel();
  private final static DefaultListModel pieList         = new DefaultListModel();
  private final static DefaultListModel radarList       = new DefaultListModel();
  private final static DefaultListModel ribbonList		  = new DefaultListModel();
  private final static DefaultListModel surfaceList		  = new DefaultListModel();

  static{
    varList.addElement(index);
  }

  /**
   * createGraph(String) matches by position, so reordering these entries changes which graph each
   * description builds; the pie entry's trailing spaces must match exactly.
   */
  private final static String[] availPlots = {
    "New Bar Chart",
    "New 2D Line Graph",
    "New Contour Graph",
    "New Density Graph",
    "New 3D Line Graph",
    "New Pie Graph    ",
    "New 3D Surface Graph"};

  private static VariableCreationPanel[] varPanels = null;

  /**
   * Type codes for the int overload; their order differs from the order of availPlots.
   */
  public static final int LINE2DGRAPH = 0;
  public static final int PIECHART = 1;
  public static final int PIECHART3D = 2;
  public static final int RIBBONCHART = 3;
  public static final int RADARCHART = 4;
  public static final int BARCHART = 5;
  public static final int LINE3D = 6;
  public static final int SURFACE3D = 7;
  public static final int CONTOUR = 8;
  public static final int DENSITYCHART = 9;

  /**
   * Uses equals on type, so a null type throws NullPointerException rather than returning null.
   */
  public static final GraphModel createGraph(final String name, final String type, final GraphManager graphManager){

    //create the desired Plot
    if(type.equals(availPlots[0]))
    {return GraphCreator.createGraph(name, GraphCreator.BARCHART, graphManager);}
    if(type.equals(availPlots[1]))
    {return GraphCreator.createGraph(name, GraphCreator.LINE2DGRAPH, graphManager);}
    if(type.equals(availPlots[2]))
    {return GraphCreator.createGraph(name, GraphCreator.CONTOUR, graphManager);}
    if(type.equals(availPlots[3]))
    {return GraphCreator.createGraph(name, GraphCreator.DENSITYCHART, graphManager);}
    if(type.equals(availPlots[4]))
    {return GraphCreator.createGraph(name, GraphCreator.LINE3D, graphManager);}
    if(type.equals(availPlots[5]))
    {return GraphCreator.createGraph(name, GraphCreator.PIECHART, graphManager);}
    if(type.equals(availPlots[6]))
    {return GraphCreator.createGraph(name, GraphCreator.SURFACE3D, graphManager);}
    return null;
  }

  /**
   * Codes without a case fall through to return null.
   */
  public static final GraphModel createGraph(final String name, final int type, final GraphManager graphManager){
    switch(type){
    case BARCHART:
      return new BarGraph(name, graphManager);
    case LINE2DGRAPH:
      return new LineGraph2D(name, graphManager);
    case PIECHART:
      // The boolean picks the flat (false) or 3D (true) pie variant.
      return new CombPieGraph(name, false, graphManager);
    case PIECHART3D:
      return new CombPieGraph(name, true, graphManager);
    case LINE3D:
      return new LineGraph3D(name, graphManager);
    case DENSITYCHART:
      return new DensityGraph(name, graphManager);
    case CONTOUR:
      return new ContourMapGraph(name, graphManager);
    case SURFACE3D:
      return new SurfaceGraph3D(name, graphManager);
    }
    return null;
  }

  /**
   * Returns the array itself rather than a copy, so a caller that changes an element changes what
   * createGraph(String) matches.
   */
  public static final String[] getChartDescriptions(){
    return availPlots;
  }
}
