/*
 * Collects the properties of one graph data series from parsed arguments and applies them to a
 * GraphData object. The constructor files each Argument under its property name. runRules then
 * evaluates each supplied argument against the variables into a string. initialiseGraphData reads
 * those strings through the getters, which strip quotes, to bind variables by chart type and to
 * set styling by the data's concrete class. runRules must therefore run before initialiseGraphData
 * or any getter; until then every value is null.
 */
package sama.io.parser.graphplot;

import java.awt.Color;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import sama.gui.swing.plot.GraphCreator;
import sama.gui.swing.plot.GraphData;
import sama.gui.swing.plot.Variable;
import sama.gui.swing.plot.data.BarSeriesGraphData;
import sama.gui.swing.plot.data.ConnectedSeriesGraphData;
import sama.gui.swing.plot.data.ConnectedSeriesGraphData3D;
import sama.gui.swing.plot.data.ContourGraphData;
import sama.gui.swing.plot.data.GraphData2D;
import sama.gui.swing.plot.data.GraphData3D;
import sama.gui.swing.plot.data.GraphDataLabeled;
import sama.gui.swing.plot.data.GraphDataMatrix;
import sama.gui.swing.plot.data.SurfaceSeriesGraphData;
import sama.io.parser.Argument;
import sama.io.parser.ParserException;
import sama.io.parser.ParserObject;

public class GraphDataParserObject extends ParserObject {
  /**
   * Each Argument field stays null when the property was not given, and that null is what later
   * decides whether a property is applied.
   */
  private Argument xVariable;
  private Argument yVariable;
  private Argument zVariable;
  private Argument lineColour;
  private Argument lineType;
  private Argument fillColour;
  private Argument contourCount;
  private Argument soften;
  private Argument wallColour;
  private Argument paletteCount;
  private Argument title;

  /**
   * Evaluated strings written by runRules, still quoted; the getters below strip the quotes.
   */
  private String xVariableValue = null;
  private String yVariableValue = null;
  private String zVariableValue = null;
  private String lineColourValue = null;
  private String lineTypeValue = null;
  private String fillColourValue = null;
  private String contourCountValue = null;
  private String softenValue = null;
  private String wallColourValue = null;
  private String paletteCountValue = null;
  private String titleValue = null;

  /**
   * Matches names exactly and case-sensitively, and a repeated name keeps the last argument given.
   * "name" is accepted but not stored here, and any other unknown name aborts construction with a
   * ParserException.
   */
  public GraphDataParserObject(Argument[] args) throws ParserException {
    super(args);
    String argName;

    for (int i = 0; i < args.length; i++) {
      argName = args[i].getName();
      if (argName.equals("xVariable")) {
        xVariable = args[i];
      }
      else if (argName.equals("yVariable")) {
        yVariable = args[i];
      }
      else if (argName.equals("zVariable")) {
        zVariable = args[i];
      }
      else if (argName.equals("lineColour")) {
        lineColour = args[i];
      }
      else if (argName.equals("lineType")) {
        lineType = args[i];
      }
      else if (argName.equals("fillColour")) {
        fillColour = args[i];
      }
      else if (argName.equals("contourCount")) {
        contourCount = args[i];
      }
      else if (argName.equals("soften")) {
        soften = args[i];
      }
      else if (argName.equals("wallColour")) {
        wallColour = args[i];
      }
      else if (argName.equals("paletteCount")) {
        paletteCount = args[i];
      }
      else if (argName.equals("title")) {
        title = args[i];
      }
      else if (!argName.equals("name")) {
        throw new ParserException("GraphData property name '" + argName + "' not recognised");
      }
    }
  }

  /**
   * Calls the superclass rules first, then evaluates only the properties that were supplied, so
   * absent properties keep null values.
   */
  public void runRules(Vector variables) throws ParserException {
    super.runRules(variables);

    if (xVariable != null) {
      xVariableValue = xVariable.execute(variables);
    }
    if (yVariable != null) {
      yVariableValue = yVariable.execute(variables);
    }
    if (zVariable != null) {
      zVariableValue = zVariable.execute(variables);
    }
    if (lineColour != null) {
      lineColourValue = lineColour.execute(variables);
    }
    if (lineType != null) {
      lineTypeValue = lineType.execute(variables);
    }
    if (fillColour != null) {
      fillColourValue = fillColour.execute(variables);
    }
    if (contourCount != null) {
      contourCountValue = contourCount.execute(variables);
    }
    if (soften != null) {
      softenValue = soften.execute(variables);
    }
    if (wallColour != null) {
      wallColourValue = wallColour.execute(variables);
    }
    if (paletteCount != null) {
      paletteCountValue = paletteCount.execute(variables);
    }
    if (title != null) {
      titleValue = title.execute(variables);
    }
  }

  /**
   * The graphType decides which subtype data is cast to and how many axes are bound, so data must
   * already be of the class matching that chart type or the cast fails. Each axis looks up a
   * Variable in the table by its unquoted name and binds it as slice 0.
   */
  public GraphData initialiseGraphData(GraphData data, Hashtable variables, int graphType) throws ParserException {
    switch (graphType) {
      case GraphCreator.LINE2DGRAPH :
      case GraphCreator.RIBBONCHART :
        ( (GraphData2D) data).setXSlice( (Variable) variables.get(getXVariable()), 0);
        ( (GraphData2D) data).setYSlice( (Variable) variables.get(getYVariable()), 0);
        break;
      // Labeled charts such as pie, radar and bar take an X and a Y slice just like the 2D line
      // charts, but through GraphDataLabeled.
      case GraphCreator.PIECHART :
      case GraphCreator.PIECHART3D :
      case GraphCreator.RADARCHART :
      case GraphCreator.BARCHART :
        ( (GraphDataLabeled) data).setXSlice( (Variable) variables.get(getXVariable()), 0);
        ( (GraphDataLabeled) data).setYSlice( (Variable) variables.get(getYVariable()), 0);
        break;
      case GraphCreator.LINE3D :
        ( (GraphData3D) data).setXSlice( (Variable) variables.get(getXVariable()), 0);
        ( (GraphData3D) data).setYSlice( (Variable) variables.get(getYVariable()), 0);
        ( (GraphData3D) data).setZSlice( (Variable) variables.get(getZVariable()), 0);
        break;
      // Matrix charts bind a single variable, the one named by xVariable; yVariable and zVariable
      // are not read for these types.
      case GraphCreator.SURFACE3D :
      case GraphCreator.CONTOUR :
      case GraphCreator.DENSITYCHART :
        ( (GraphDataMatrix) data).setSlice( (Variable) variables.get(getXVariable()));
        break;
      default:
        throw new ParserException("Unknown Chart type, " + graphType);
    }

    // Checks the evaluated value rather than the Argument, unlike the styling checks below, which
    // test whether the Argument was supplied.
    if (titleValue != null) {
      data.setName(getTitle());
    }
    // Only the first matching class in this chain gets its styling, and each branch sets just the
    // properties that class supports, so properties irrelevant to the data's class are silently
    // ignored.
    if (data instanceof ConnectedSeriesGraphData) {
      if (lineColour != null) {
        ( (ConnectedSeriesGraphData) data).setLineColour(getColour(getLineColour()));
      }
      // Giving a fill colour is enough to switch filling on, because the flag is set together with
      // the colour.
      if (fillColour != null) {
        ( (ConnectedSeriesGraphData) data).setFillColour(getColour(getFillColour()));
        ( (ConnectedSeriesGraphData) data).setFillFlag(true);
      }
      if (lineType != null) {
        ( (ConnectedSeriesGraphData) data).setLineType(getLineType());
      }
    }
    else if (data instanceof BarSeriesGraphData) {
      if (fillColour != null) {
        ( (BarSeriesGraphData) data).setFillColour(getColour(getFillColour()));
      }
    }
    else if (data instanceof ConnectedSeriesGraphData3D) {
      if (lineColour != null) {
        ( (ConnectedSeriesGraphData3D) data).setLineColour(getColour(getLineColour()));
      }
      if (fillColour != null) {
        ( (ConnectedSeriesGraphData3D) data).setFillColour(getColour(getFillColour()));
        ( (ConnectedSeriesGraphData3D) data).setFill(true);
      }
    }
    else if (data instanceof ContourGraphData) {
      if (contourCount != null) {
        ( (ContourGraphData) data).setContourCount(getContourCount());
      }
      if (soften != null) {
        String temp = getSoften();
        // Only the exact strings "3x3" and "5x5" are accepted; any other value, including a
        // differently cased one, raises a ParserException.
        if (temp.equals("3x3")) {
          ( (ContourGraphData) data).setSoften3x3(true);
        }
        else if (temp.equals("5x5")) {
          ( (ContourGraphData) data).setSoften5x5(true);
        }
        else {
          throw new ParserException("unknown soften '" + temp + "' for a Contour graph");
        }
      }
    }
    else if (data instanceof SurfaceSeriesGraphData) {
      if (paletteCount != null) {
        ( (SurfaceSeriesGraphData) data).setPaletteCount(getPaletteCount());
      }
      if (contourCount != null) {
        ( (SurfaceSeriesGraphData) data).setContourCount(getContourCount());
      }
    }

    return data;
  }

  public String getXVariable() {
    return removeQuotes(xVariableValue);
  }

  public String getYVariable() {
    return removeQuotes(yVariableValue);
  }

  public String getZVariable() {
    return removeQuotes(zVariableValue);
  }

  public String getLineColour() {
    return removeQuotes(lineColourValue);
  }

  /**
   * Comparison is case-sensitive, so "Spline" is rejected with a ParserException.
   */
  public int getLineType() throws ParserException {
    String type = removeQuotes(lineTypeValue);

    // Maps the keyword to the interpolation type the series expects.
    if (type.equals("spline")) {
      return ConnectedSeriesGraphData.SPLINESERIES;
    }
    else if (type.equals("connected")) {
      return ConnectedSeriesGraphData.CONNECTEDSERIES;
    }
    else {
      throw new ParserException("unknown line type '" + type + "' for a Line2D graph");
    }
  }

  public String getFillColour() {
    return removeQuotes(fillColourValue);
  }

  public int getContourCount() throws ParserException {
    // Converts the unquoted text through the inherited stringToInteger helper, whose
    // ParserException passes through to initialiseGraphData.
    return stringToInteger(removeQuotes(contourCountValue), 0);
  }

  public String getSoften() {
    return removeQuotes(softenValue);
  }

  public String getWallColour() {
    return removeQuotes(wallColourValue);
  }

  public int getPaletteCount() throws ParserException {
    return stringToInteger(removeQuotes(paletteCountValue), 0);
  }

  public String getTitle() {
    return removeQuotes(titleValue);
  }

  /**
   * Expects three whitespace-separated integers for red, green and blue, so "255 128 0" gives
   * Color(255,128,0); tokens after the third are ignored.
   */
  public Color getColour(String colour) throws ParserException {
    try {
      StringTokenizer tokeniser = new StringTokenizer(colour);

      // These throw NumberFormatExceptions if they fail
      int red = Integer.parseInt(tokeniser.nextToken());
      int green = Integer.parseInt(tokeniser.nextToken());
      int blue = Integer.parseInt(tokeniser.nextToken());

      return new Color(red, green, blue);
    }
    catch (IllegalArgumentException e) {
      throw new ParserException("Do not recognise colour, " + colour + ", for GraphData Object " + getNameValue());
    }
    catch (NoSuchElementException e) {
      throw new ParserException("Do not recognise colour, " + colour + ", for GraphData Object " + getNameValue());
    }
  }
}
