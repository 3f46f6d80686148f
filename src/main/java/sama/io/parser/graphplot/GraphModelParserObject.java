/*
 * Collects the named arguments of a graph-model definition, evaluates them against a variable
 * list, then turns the results into a chart-type constant and axis titles and ranges on a 2D or 3D
 * model. The constructor sorts each argument into its own field and rejects unknown names.
 * runRules fills the matching value fields. The getters and initialiseGraphModel read only those
 * value fields, so runRules must run before them or they see nulls. Quotes are stripped only when
 * values are read, not when they are evaluated.
 */
package sama.io.parser.graphplot;

import java.util.Vector;

import sama.gui.swing.plot.GraphCreator;
import sama.gui.swing.plot.GraphModel;
import sama.gui.swing.plot.graph.GraphModel2D;
import sama.gui.swing.plot.graph.GraphModel3D;
import sama.io.parser.Argument;
import sama.io.parser.ParserException;
import sama.io.parser.ParserObject;

/**
 * New GraphModelParserObject
 * For use by the Graph Parser classes
 */

public class GraphModelParserObject extends ParserObject
{


  /**
   * Unevaluated arguments, set by the constructor when a property of that name is present and left
   * null otherwise; null skips the property in both runRules and initialiseGraphModel.
   */
  private Argument type;
  private Argument[] graphData;
  private Argument xAxisName;
  private Argument yAxisName;
  private Argument zAxisName;
  private Argument xAxisMaximum;
  private Argument yAxisMaximum;
  private Argument zAxisMaximum;
  private Argument xAxisMinimum;
  private Argument yAxisMinimum;
  private Argument zAxisMinimum;

  /**
   * Evaluated text for each argument, possibly still quoted, filled by runRules; it stays null for
   * absent properties or until runRules is called.
   */
  private String typeValue = null;
  private String[] graphDataValue = null;
  private String xAxisNameValue = null;
  private String yAxisNameValue = null;
  private String zAxisNameValue = null;
  private String xAxisMaximumValue = null;
  private String yAxisMaximumValue = null;
  private String zAxisMaximumValue = null;
  private String xAxisMinimumValue = null;
  private String yAxisMinimumValue = null;
  private String zAxisMinimumValue = null;
  /**
   * Number of graphData arguments collected, which is also the length of graphData and
   * graphDataValue; at zero both arrays stay null.
   */
  private int numberOfDatas = 0;

// ---------------------------------------------------------------------------------------------------------------------

  public GraphModelParserObject( Argument[] args ) throws ParserException
  {
    super(args);
    // The number of graphData arguments is not known until the loop ends, so they go into a fixed
    // buffer of 25 that is trimmed afterwards.
    Argument[] tempData = new Argument [25];

    for( int i=0; i<args.length; i++)
    {
      String argName = args[i].getName();

      // Names match exactly, except graphData, which matches any name starting with "graphData"
      // such as "graphData1"; a repeated non-graphData name overwrites the earlier one, so the
      // last occurrence wins.
      if( argName.equals("type"))
      {
        type = args[i];
      }
      else if( argName.indexOf("graphData")==0)
      {
        // The buffer is full after 25 graphData arguments, so a 26th one throws instead of
        // overflowing the array.
        if( numberOfDatas == tempData.length )
          throw( new ParserException( "GraphModel has more than "+tempData.length+" graphData properties"));
        tempData[numberOfDatas++]=args[i];
      }
      else if( argName.equals("xAxisName"))
      {
        xAxisName = args[i];
      }
      else if( argName.equals("yAxisName"))
      {
        yAxisName = args[i];
      }
      else if( argName.equals("zAxisName"))
      {
        zAxisName = args[i];
      }
      else if( argName.equals("xAxisMaximum"))
      {
        xAxisMaximum = args[i];
      }
      else if( argName.equals("yAxisMaximum"))
      {
        yAxisMaximum = args[i];
      }
      else if( argName.equals("zAxisMaximum"))
      {
        zAxisMaximum = args[i];
      }
      else if( argName.equals("xAxisMinimum"))
      {
        xAxisMinimum = args[i];
      }
      else if( argName.equals("yAxisMinimum"))
      {
        yAxisMinimum = args[i];
      }
      else if( argName.equals("zAxisMinimum"))
      {
        zAxisMinimum = args[i];
      }
      else if(argName.equals("name")){}
      else
      {
        // Any name not handled above, other than "name", rejects the whole definition.
        throw( new ParserException( "GraphModel property name '"+argName+"' not recognised"));
      }
    }
    // The copy keeps graphData arguments in the order they appeared in args.
    if( numberOfDatas > 0 )
    {
      graphData  = new Argument[numberOfDatas];
      graphDataValue  = new String[numberOfDatas];
      System.arraycopy( tempData, 0, graphData, 0, numberOfDatas);
    }
  }

// ---------------------------------------------------------------------------------------------------------------------

  public void runRules( Vector variables ) throws ParserException
  {
    // The superclass rules run before any of this object's arguments are evaluated.
    super.runRules( variables );

    if( type != null )
      typeValue = type.execute( variables );

    // Each graphData argument is evaluated into the slot with the same index, so values line up
    // with argument order.
    if( numberOfDatas > 0 )
    {
      for ( int i = 0; i < numberOfDatas ; i++)
      {
        graphDataValue[i] = graphData[i].execute( variables );
      }
    }
    if( xAxisName != null )
      xAxisNameValue = xAxisName.execute( variables );

    if( yAxisName != null )
      yAxisNameValue = yAxisName.execute( variables );

    if( zAxisName != null )
      zAxisNameValue = zAxisName.execute( variables );

    if( xAxisMaximum != null )
      xAxisMaximumValue = xAxisMaximum.execute( variables );

    if( yAxisMaximum != null )
      yAxisMaximumValue = yAxisMaximum.execute( variables );

    if( zAxisMaximum != null )
      zAxisMaximumValue = zAxisMaximum.execute( variables );

    if( xAxisMinimum != null )
      xAxisMinimumValue = xAxisMinimum.execute( variables );

    if( yAxisMinimum != null )
      yAxisMinimumValue = yAxisMinimum.execute( variables );

    if( zAxisMinimum != null )
      zAxisMinimumValue = zAxisMinimum.execute( variables );
  }

// ---------------------------------------------------------------------------------
  /**
   * get graph type
   */

  public int getType( ) throws ParserException
  {
    // Quotes are stripped before matching, and the unquoted text is stored back into typeValue.
    // Matching ignores case, so "Pie3D" gives PIECHART3D.
    typeValue= removeQuotes(typeValue);

    // typeValue is null when no type argument was given or runRules has not run, and that case
    // throws; a text that matches none of the names, such as "scatter", throws with that text in
    // the message.
    if( typeValue != null )
    {

      if( typeValue.equalsIgnoreCase("line2d") ) return GraphCreator.LINE2DGRAPH;
      if( typeValue.equalsIgnoreCase("pie")    ) return GraphCreator.PIECHART;
      if( typeValue.equalsIgnoreCase("pie3d")  ) return GraphCreator.PIECHART3D;
      if( typeValue.equalsIgnoreCase("ribbon") ) return GraphCreator.RIBBONCHART;
      if( typeValue.equalsIgnoreCase("radar")  ) return GraphCreator.RADARCHART;
      if( typeValue.equalsIgnoreCase("bar")    ) return GraphCreator.BARCHART;
      if( typeValue.equalsIgnoreCase("line3d") ) return GraphCreator.LINE3D;
      if( typeValue.equalsIgnoreCase("surface3d")) return GraphCreator.SURFACE3D;
      if( typeValue.equalsIgnoreCase("contour")    ) return GraphCreator.CONTOUR;
      if( typeValue.equalsIgnoreCase("density")) return GraphCreator.DENSITYCHART;

      throw (new ParserException("Unknown Chart type, "+ typeValue ));


    }
    else throw( new ParserException( "No Chart type defined"));

  }

// ---------------------------------------------------------------------------------
  /**
   * get graph data
   */

  public String[] getGraphData( )
  {
    // strip quotes if required
    for (int i=0; i<numberOfDatas; i++)
      graphDataValue[i]=removeQuotes(graphDataValue[i]);

    // Quotes are stripped in place, so the returned array is the object's own array and stays
    // stripped. With no graphData arguments the loop does not run and the result is null.
    return graphDataValue;
  }

// ---------------------------------------------------------------------------------
  /**
   * get x axis name
   */

  public String getXAxisName()
  {
    // strip quotes if required
    return removeQuotes(xAxisNameValue);
  }

// ---------------------------------------------------------------------------------
  /**
   * get y axis name
   */

  public String getYAxisName()
  {
    // strip quotes if required
    return removeQuotes(yAxisNameValue);
  }



// ---------------------------------------------------------------------------------
  /**
   * get z axis name
   */

  public String getZAxisName()
  {
    // strip quotes if required
    return removeQuotes(zAxisNameValue);
  }

// ---------------------------------------------------------------------------------

  public void initialiseGraphModel(GraphModel model) throws ParserException
  {

    // Titles are set only for axes whose name argument was given, so the model keeps its existing
    // titles otherwise.
    if(model instanceof GraphModel2D)
    {
      if(xAxisName != null)((GraphModel2D)model).getXAxis().setTitle(getXAxisName());
      if(yAxisName != null)((GraphModel2D)model).getYAxis().setTitle(getYAxisName());
      // Only limits that were supplied are written. Each one is parsed with the axis's current
      // limit passed alongside the text, and set in one range with the other limit (the saved
      // minimum with the maximum), so neither order leaves the maximum below the minimum.
      if(xAxisMaximum != null)
      {
        double maximum = stringToDouble(removeQuotes(xAxisMaximumValue),((GraphModel2D)model).getXAxis().getMaxValue());
        ((GraphModel2D)model).getXAxis().setRange(stringToDouble(removeQuotes(xAxisMinimumValue),((GraphModel2D)model).getXAxis().getMinValue()), maximum);
      }
      if(yAxisMaximum != null)
      {
        double maximum = stringToDouble(removeQuotes(yAxisMaximumValue),((GraphModel2D)model).getYAxis().getMaxValue());
        ((GraphModel2D)model).getYAxis().setRange(stringToDouble(removeQuotes(yAxisMinimumValue),((GraphModel2D)model).getYAxis().getMinValue()), maximum);
      }
      // This runs after the maximum block and reads back the axis's current maximum, which may
      // already be the new one; e.g. minimum "0" and maximum "10" set the range (0, 10) twice.
      if(xAxisMinimum != null)
      {
        double minimum = stringToDouble(removeQuotes(xAxisMinimumValue),((GraphModel2D)model).getXAxis().getMinValue());
        ((GraphModel2D)model).getXAxis().setRange(minimum, ((GraphModel2D)model).getXAxis().getMaxValue());
      }
      if(yAxisMinimum != null)
      {
        double minimum = stringToDouble(removeQuotes(yAxisMinimumValue),((GraphModel2D)model).getYAxis().getMinValue());
        ((GraphModel2D)model).getYAxis().setRange(minimum, ((GraphModel2D)model).getYAxis().getMaxValue());
      }
  }
  // The 3D branch follows the same steps as the 2D one and adds the z axis. It is a separate test
  // rather than an else, so a model matching both types gets both branches.
  if(model instanceof GraphModel3D)
  {
    if(xAxisName != null)((GraphModel3D)model).getXAxis().setTitle(getXAxisName());
    if(yAxisName != null)((GraphModel3D)model).getYAxis().setTitle(getYAxisName());
    if(zAxisName != null)((GraphModel3D)model).getZAxis().setTitle(getZAxisName());
    if(xAxisMaximum != null)
    {
      double maximum = stringToDouble(removeQuotes(xAxisMaximumValue),((GraphModel3D)model).getXAxis().getMaxValue());
      ((GraphModel3D)model).getXAxis().setRange(stringToDouble(removeQuotes(xAxisMinimumValue),((GraphModel3D)model).getXAxis().getMinValue()), maximum);
    }
    if(yAxisMaximum != null)
    {
      double maximum = stringToDouble(removeQuotes(yAxisMaximumValue),((GraphModel3D)model).getYAxis().getMaxValue());
      ((GraphModel3D)model).getYAxis().setRange(stringToDouble(removeQuotes(yAxisMinimumValue),((GraphModel3D)model).getYAxis().getMinValue()), maximum);
    }
    if(zAxisMaximum != null)
    {
      double maximum = stringToDouble(removeQuotes(zAxisMaximumValue),((GraphModel3D)model).getZAxis().getMaxValue());
      ((GraphModel3D)model).getZAxis().setRange(stringToDouble(removeQuotes(zAxisMinimumValue),((GraphModel3D)model).getZAxis().getMinValue()), maximum);
    }
    if(xAxisMinimum != null)
    {
      double minimum = stringToDouble(removeQuotes(xAxisMinimumValue),((GraphModel3D)model).getXAxis().getMinValue());
      ((GraphModel3D)model).getXAxis().setRange(minimum, ((GraphModel3D)model).getXAxis().getMaxValue());
    }
    if(yAxisMinimum != null)
    {
      double minimum = stringToDouble(removeQuotes(yAxisMinimumValue),((GraphModel3D)model).getYAxis().getMinValue());
      ((GraphModel3D)model).getYAxis().setRange(minimum, ((GraphModel3D)model).getYAxis().getMaxValue());
    }
    // The z minimum is applied last and keeps whatever z maximum the block above left on the axis.
    if(zAxisMinimum != null)
    {
      double minimum = stringToDouble(removeQuotes(zAxisMinimumValue),((GraphModel3D)model).getZAxis().getMinValue());
      ((GraphModel3D)model).getZAxis().setRange(minimum, ((GraphModel3D)model).getZAxis().getMaxValue());
    }
}
  }
}
