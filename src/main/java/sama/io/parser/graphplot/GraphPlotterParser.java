package sama.io.parser.graphplot;

import java.awt.Color;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import sama.gui.swing.plot.GraphCreator;
import sama.gui.swing.plot.GraphData;
import sama.gui.swing.plot.GraphManager;
import sama.gui.swing.plot.GraphModel;
import sama.gui.swing.plot.Variable;
import sama.gui.swing.plot.data.BarSeriesGraphData;
import sama.gui.swing.plot.data.ConnectedSeriesGraphData;
import sama.gui.swing.plot.data.ConnectedSeriesGraphData3D;
import sama.gui.swing.plot.data.ContourGraphData;
import sama.gui.swing.plot.data.GraphData1D;
import sama.gui.swing.plot.data.GraphData2D;
import sama.gui.swing.plot.data.GraphData3D;
import sama.gui.swing.plot.data.GraphDataMatrix;
import sama.gui.swing.plot.data.SurfaceSeriesGraphData;
import sama.gui.swing.plot.graph.BarGraph;
import sama.gui.swing.plot.graph.CombPieGraph;
import sama.gui.swing.plot.graph.ContourMapGraph;
import sama.gui.swing.plot.graph.DensityGraph;
import sama.gui.swing.plot.graph.GraphModel2D;
import sama.gui.swing.plot.graph.GraphModel3D;
import sama.gui.swing.plot.graph.LineGraph2D;
import sama.gui.swing.plot.graph.LineGraph3D;
import sama.gui.swing.plot.graph.SurfaceGraph3D;
import sama.gui.swing.plot.variable.ExpressionVariable;
import sama.gui.swing.plot.variable.IndexVariable;
import sama.io.parser.Parser;
import sama.io.parser.ParserException;
import sama.io.parser.ParserObject;
import sama.util.Debug;

/**
 * This class provides access to the graph files associated with
 * the GraphPlotter. It can parse these files and return GraphModel
 * objects linked to their GraphObject objects.
 */

	
public class GraphPlotterParser
{
    /** Class to do the actual parsing of the file */
    private Parser     parser;
	/**
	 * This is a table containg the graph objects. The graph objects are
	 * organised in groups, where each group corresponds to an entry
	 * in this table. Each entry is a Hashtable.
	 * The graphs are then stored within each groups Hashtable using
	 * its GraphObject's name as a key.
	 */
	private Hashtable groups;
	
	/** used to keep track of how many graphs there are */
	private int numberOfGraphs = 0;
	/** Default group name if none other is given */
	public static final String DEFAULT_GROUP_NAME = "-";
	
	/** This is passed as the source of the ChangeEvent given to stateChanged */
	public static final String GRAPH_ADDED = "added";
	/** This is passed as the source of the ChangeEvent given to stateChanged */
	public static final String GRAPH_REMOVED = "removed";
	
	/**
	 * A list of EventListeners
	 */
	private EventListenerList listenerList = new EventListenerList();
	
	/** The last graph that was successfully saved using the GraphPlotter */
	private GraphObject newSavedGraph = null;
	/** The last graph that was successfully removed using the GraphPlotter */
	private GraphObject removedGraph = null;
    /** the GraphManager associated with this plotter */
    private final GraphManager graphManager;
	
    /**
     * This is the creator of the GraphPlotterParser. It will configure a 
     * Parser object with the correct default file name and the location of 
     * the plots file.
     */	
	public GraphPlotterParser(String baseDirectory,
                    String subDirectory, String defaultFileName,
                    GraphManager graphManager)
	{
		// For example, base "data" and sub "plots" give the user directory "data/plots" and the
		// built-in resource folder "/resources/plots".
		parser = new Parser(baseDirectory + "/" + subDirectory);
		parser.setDefaultFileName(defaultFileName);
		parser.setDefaultLocation("/resources/" + subDirectory);
        this.graphManager = graphManager;
		groups = new Hashtable();
		
		// first read the default plot.txt file
		try
		{
			// Any failure here, including a null URL when the resource is absent, just leaves the
			// default graphs unloaded.
			URL u = getClass().getResource(parser.getDefaultLocation()+"/plots.txt");
			InputStream is = u.openStream();
			try
			{
				readPlotsFile(new LineNumberReader(new InputStreamReader(is)), false);
			}
			finally
			{
				is.close();
			}
		}
		catch (Exception e)	{}
		
		// now read any customised plot file
		try
		{
			// Read second, so user entries replace default ones with the same group and name. A
			// missing file is ignored, and only IOException is caught.
			LineNumberReader userPlots = new LineNumberReader(new FileReader(new File(parser.getBaseDirectory()+"/plots.txt")));
			try
			{
				readPlotsFile(userPlots, true);
			}
			finally
			{
				userPlots.close();
			}
		}
		catch (IOException e) {}
	}
	
    /**
     * Loads a graph file and returns the graphModel contained within.
     * The GraphModel is linked to the given GraphObject, which contains other
     * information about the graph.
     *
     * @return  the GraphModel described by the graph's file
     */
	public GraphModel getGraphModel(GraphObject graph)
        throws Exception
	{
		// Order matters here. Rules must run before anything is built, variables must exist before
		// the data that refers to them, and model attributes are applied only after all data has
		// been added.
		Vector parserObjects = getGraphParserObjects(graph);
		GraphModelParserObject modelParserObject =
                        getGraphModelParserObject(parserObjects);
		Hashtable vars = createVariables(parserObjects);
		int graphType = modelParserObject.getType();
		GraphModel graphModel =
                    GraphCreator.createGraph(graph.getName(), graphType, graphManager);
		graphModel =
			createAndAddGraphData(graphModel, vars,
			parserObjects, graphType, modelParserObject.getGraphData());
		// set what ever attributes the graph should have
		modelParserObject.initialiseGraphModel(graphModel);
		graphModel.setGraphObject(graph);
		return graphModel;
	}
	
    /**
     * Gets information about what graphs are available.
     *
     * @return  an array of the GraphObjects available for the product,
     *          or null if there are none
     */
	public GraphObject [] getAvailableGraphs(String product)
	{	
		// numberOfGraphs is never decremented and also counts entries that replaced an earlier
		// one. It is therefore an upper bound, and the array is trimmed to count below.
		GraphObject [] graphObjects = new GraphObject [numberOfGraphs];
		GraphObject obj;
		int count = 0;
		
		Enumeration enumeration = groups.elements();
		while (enumeration.hasMoreElements())
		{
			Hashtable graphs = (Hashtable)enumeration.nextElement();
			Enumeration graphEnum = graphs.elements();
			while (graphEnum.hasMoreElements())
			{
				obj = (GraphObject)graphEnum.nextElement();
				if (obj.isAvailable(product))
					graphObjects[count++] = obj;
			}
		}
		// Callers get null, not an empty array, when no graph matches the product.
		if (count > 0)
		{
			GraphObject [] availableGraphs =
				new GraphObject [count];
			System.arraycopy(graphObjects, 0, availableGraphs, 0, count);
			return availableGraphs;
		}
		else
			return null;
	}
	
    /**
     * Returns the GraphManager used.
     */
    protected GraphManager getGraphManager()
    {
        return graphManager;
    }
	
	/**
	 * If the file already exists, then the graph is removed, and a
	 * STATE_CHANGED event is fired with the state changed to "removed".
	 * Then saves the graphModel to file. Adds a GraphObject for the new graph
	 * and fires a STATE_CHANGED event with the state changed to "added".
	 * Writes the user plots file.
	 *
	 * @param	graphModel	the GraphModel that is going to be saved
	 * @param	file		the File to save the graph to
	 * @param	group		the group name to associative the graph with
	 *
	 * @exception IOException if the the file can't be written
	 * @exception SecurityException if the permissions can't be granted
	 */
	public void saveGraph(GraphModel graphModel, File file, String group)
		throws IOException, SecurityException
	{
		if (file.exists())
		{
			// The entry that owns the file is removed under its group and name, so no stale key
			// is left in the table.
			GraphObject owner = findGraphByFileName(file.getName());
			if (owner != null)
			{
				removeGraph(owner, file);
				fireStateChanged(new ChangeEvent(GRAPH_REMOVED));
			}
		}
			
		newSavedGraph = updateGraphObject(graphModel, group, file.getName());
	
		FileWriter writer = new FileWriter(file);
		try
		{
			// Data lines come before the model line because the model names data1 to dataN.
			// writeGraphData writes variables before the data that uses them.
			writeGraphData(writer, graphModel);
			writeGraphModel(writer, graphModel);
			// Ends the file with a line separator after the model line.
			writer.write(System.getProperty("line.separator"));
			writer.flush();
		}
		finally
		{
			writer.close();
		}
		// Registered only after the file has been written, so an exception during the write leaves
		// the table without the new entry.
		addGraphObject(newSavedGraph);
		// Rewrites the whole user list, including the entry just added.
		writeUserPlotsFile();
		fireStateChanged(new ChangeEvent(GRAPH_ADDED));
	}
	
    /**
     * Deletes the file associated with the graph. It then fires a
     * STATE_CHANGED event, with the state changed to "removed".
     * Also updates the plots.txt file.
     *
     * @exception SecurityException if the permissions can't be granted
     */	
	public void removeGraph(GraphObject graph)
		throws IOException, SecurityException
	{
		File file = new File(getBaseDirectory(), graph.getFileName());

		// Permission is checked before anything is changed, so a refusal throws while the table
		// and cache are still intact.
		if (System.getSecurityManager() != null)
            System.getSecurityManager().checkDelete(file.getPath());
		removeGraph(graph, file);
		// Listeners are notified before the plots file is rewritten, so they see the removal even
		// if that write fails.
		fireStateChanged(new ChangeEvent(GRAPH_REMOVED));
		writeUserPlotsFile();
	}
	
    /**
     * Returns the base directory of the GraphPlotterParser.
     */
	public String getBaseDirectory()
	{
		return parser.getBaseDirectory();
	}

    /**
     * Adds a ChangeListener to the GraphPlotterParser.
     */
	public void addChangeListener(ChangeListener l)
	{
		// The ChangeListener class is looked up once and cached. The same object is the key here,
		// in removeChangeListener and in fireStateChanged, so a listener added here is matched
		// there.
		listenerList.add(changeListenerClass == null ? (changeListenerClass = classForName("javax.swing.event.ChangeListener")) : changeListenerClass, l);
	}
	
    /**
     * Removes a ChangeListener from the GraphPlotterParser.
     */
	public void removeChangeListener(ChangeListener l)
	{
		listenerList.remove(changeListenerClass == null ? (changeListenerClass = classForName("javax.swing.event.ChangeListener")) : changeListenerClass, l);
	}
	
    /**
     * Returns the last GraphObject to be successfully saved.
     * 
     * @return  the newly saved GraphObject
     */
	public GraphObject getNewSavedGraph(String product)
	{
		if (newSavedGraph != null && newSavedGraph.isAvailable(product))
			return newSavedGraph;
		else
			return null;
	}
	
    /**
     * Returns the last GraphObject to be successfully removed.
     * 
     * @return  the removed GraphObject
     */
	public GraphObject getRemovedGraph(String product)
	{
		if (removedGraph != null && removedGraph.isAvailable(product))
			return removedGraph;
		else
			return null;
	}
	
	/**
	 * Removes the graph from the GraphObjects and deletes its file.
	 * Sets the removedGraph field to the graph object.
	 */
	protected void removeGraph(GraphObject graph, File graphFile)
	{
		Hashtable graphs = (Hashtable)groups.get(graph.getGroup());
		// If the graph's group is not in the table, the table is left alone, but the cache entry
		// and the file are still removed.
		if (graphs != null)	
		graphs.remove(graph.getName());
		// Dropping the cached parse means a later file saved under the same name is read fresh.
		parser.removeFromCache(graph.getFileName());
		
		// The result of delete is not checked; the debug line shows whether the file still exists.
		graphFile.delete();
		Debug.println("graph file "+graphFile.getName()+" exists = "+graphFile.exists());
		
		removedGraph = graph;
	}
	
	/**
	 * Gets a vector filled with all the parser objects, which are retrieved
	 * by using the Parser object, after running each object's rules.
	 */
	protected Vector getGraphParserObjects(GraphObject graph)
		throws IOException
	{
		Vector parserObjects = parser.parserFile(graph.getFileName());
		ParserObject parserObj;
		for (int i = 0; i < parserObjects.size(); i++)
		{
			parserObj = (ParserObject)parserObjects.elementAt(i);
			parserObj.runRules(parserObjects);
			// Removing and reinserting at the same index leaves the size unchanged, so i stays
			// aligned with the remaining objects. Each object's rules run in file order and see
			// the whole vector.
			parserObjects.removeElementAt(i);
			parserObjects.insertElementAt(parserObj, i);
		}
		return parserObjects;
	}
	
	/**
	 * Searches the given vector for the GraphModelParserObject.
	 */
	protected GraphModelParserObject getGraphModelParserObject(Vector parserObjects)
	{
		GraphModelParserObject modelParserObject = null;
		ParserObject parserObj;
		// If the file holds several GraphModel entries, the last one wins. With none, null is
		// returned and getGraphModel then fails on getType.
		for (int i = 0; i < parserObjects.size(); i++)
		{
			parserObj = (ParserObject)parserObjects.elementAt(i);
			if (parserObj instanceof GraphModelParserObject)
				modelParserObject = (GraphModelParserObject)parserObj;
		}
		return modelParserObject;
	}
	
	/**
	 * Adds the new GraphData to the GraphModel.
	 * Executes initialiseGraphData on the GraphDataParserObject to create the
	 * new GraphData to add.
	 * If a named GraphData can not be found, then a ParserException
	 * is thrown with a message stating which GraphData was missing.
	 */
	protected GraphModel createAndAddGraphData(GraphModel graphModel, Hashtable vars,
			Vector parserObjects, int graphType, String [] dataNames)
		throws ParserException
	{
		GraphDataParserObject dataObj;
		GraphData data;
			
		for (int i = 0; i < dataNames.length; i++)
		{
			dataObj = findGraphData(dataNames[i], parserObjects);
			// Data already added to the model stays there when a later name is missing.
			if (dataObj == null)
				throw new ParserException("trying to add unknown GraphData '"+dataNames[i]+"' to Model");
			data =
				dataObj.initialiseGraphData(graphModel.getNewGraphData(), vars, graphType);
			graphModel.addGraphData(data);
		}
		return graphModel;
	}
	
    /**
     * Takes the vector and investigates each GraphVariableParserObject
     * (i.e. GraphVariable objects) and creates the corresponding
     * Variables. These Variables are then added to the GraphManager.
     * It also creates a Hashtable that stores the GraphVariableParserObject's
     * name (from Parser file) and the corresponding Variable's name.
     * The Variable names are changed to prevent problems with equal variable
     * names being used by different sources.
     * Returns the Hashtable.
     */
	protected Hashtable createVariables(Vector parserObjects)
		throws Exception
	{
		Hashtable graphVars = new Hashtable();
		Hashtable changedVars = new Hashtable();
        ParserObject parserObj;
		for (int i = 0; i < parserObjects.size(); i++)
		{
			parserObj = (ParserObject)parserObjects.elementAt(i);
			if (parserObj instanceof GraphVariableParserObject)
			{			
				GraphVariableParserObject varObj =
					(GraphVariableParserObject)parserObj;
				String type = varObj.getType();
				if (type.equals("expression"))
				{
					// An expression variable receives every variable built so far from this file,
					// so it can only refer to variables defined above it. The array follows
					// Hashtable enumeration order, not file order.
					Variable [] expressionVars =
								new Variable[graphVars.size()];
					Enumeration elements = graphVars.elements();
					int v = 0;
					while (elements.hasMoreElements())
						expressionVars[v++] = (Variable)elements.nextElement();
					ExpressionVariable expressionVar =
						new ExpressionVariable(varObj.getNameValue(),
								changeExpression(varObj.getExpression(),
												changedVars),
									expressionVars);
                    if (addVariable(expressionVar, 0))
					{
						// Maps the name used in the file to the name the variable was registered
						// under, so later expressions in this file are rewritten to use the new
						// name.
						changedVars.put(varObj.getNameValue(), expressionVar.getName());
					}
					// Keyed by the name used in the file, whether or not the variable was renamed.
					graphVars.put(varObj.getNameValue(), expressionVar);
				}
				else if (type.equals("index"))
				{
					IndexVariable indexVar =
						new IndexVariable(varObj.getSize());
                    if (addVariable(indexVar, 0))
					{
						changedVars.put(varObj.getNameValue(), indexVar.getName());
					}
					graphVars.put(varObj.getNameValue(), indexVar);
				}
				else
					throw new ParserException("unknown variable type, "+type);
			}
		}
		return graphVars;
	}

    /**
     * Adds the Variable to the GraphManager.
     *
     * @return  boolean value as to whether or not there was a name clash
     */
	protected boolean addVariable(Variable var, int index)
	{
		try
		{
			graphManager.addVariable(var);
		}
		catch (IllegalArgumentException e)
		{
			// Only this clash message leads to a rename. Any other IllegalArgumentException is
			// swallowed and the method reports no clash. An index of 0 means the name has not been
			// changed yet.
			if (e.getMessage().equals("Name Already Exists"))
			{
				String name = var.getName();
				if (index != 0)
				{
					String indexString = Integer.toString(index);
					// On a repeated clash the number added last time is cut off before the next
					// one is appended, so a base name "x" goes x1, x2 rather than x1, x12. The cut
					// is at the last occurrence of the previous number, so digits already in the
					// name stay: "a1" becomes "a11", then "a12".
					name = name.substring(0, name.lastIndexOf(indexString));
				}
                StringBuffer buffer = new StringBuffer().append(name);
				index++;
				var.setName(buffer.append(Integer.toString(index)).toString());
				addVariable(var, index);
				// True is returned for any clash, whatever the recursive attempt does, and the
				// caller then records the variable's new name.
				return true;
			}
		}
		return false;
	}
	
    /**
     * Changes the given expression to include the new variable names.
     * This is done to prevent problems where two different variables that are
     * given the same name (by two different files) are used together in the
     * same expression.
     */
	protected String changeExpression(String expression, Hashtable changed)
	{
		// With no renames the expression is returned untouched and keeps its original spacing.
		if (changed.size() == 0)
			return expression;
		else
		{
			// Tokens are split on whitespace only, so a name is replaced only when spaces separate
			// it from operators. With a renamed to a1, "a + b" becomes "a1 + b", but "a+b" is left
			// as it is. Tokens are rejoined with single spaces.
			StringTokenizer tokeniser = new StringTokenizer(expression);
			String token, newExpression = new String();
			boolean firstToken = true;
			while (tokeniser.hasMoreTokens())
			{
				token = tokeniser.nextToken();
				// Check if the expression could be using the old variable
				// definition, and therefore they need to be rplaced with the
				// changed names
				if (changed.containsKey(token))
					token = (String)changed.get(token);
				if (firstToken)
				{
					newExpression = token;
					firstToken = false;
				}
				else
					newExpression = new StringBuffer().append(newExpression).append(" ").append(token).toString();
			}
			return newExpression;
		}
	}
	
    /**
     * Writes the graph's variables to the file.
     */
	protected void writeGraphVariable(FileWriter writer, Variable variable)
		throws IOException
	{
		// write variable name
		if (variable instanceof ExpressionVariable)
		{
            // Each variable becomes one line, for example x = GraphVariable( type = "index", size
            // = 10, fieldstart = 1); an index keeps its start as the fieldstart.
            writer.write(variable.getName());
			writer.write(" = GraphVariable( type = \"expression\", expression = ");
			writer.write(new StringBuffer().append(((ExpressionVariable)variable).getExpression()).append(");").toString());
		}
		else if (variable instanceof IndexVariable)
		{
            writer.write(variable.getName());
			writer.write(" = GraphVariable( type = \"index\", size = ");
			writer.write(new StringBuffer().append(((IndexVariable)variable).getDataLength()).append(", fieldstart = ").append((int)variable.getMinimumValue(0)).append(");").toString());
		}
		else
			throw new ParserException("Can not save to file, unknown variable type for variable "+variable.getName());
		writer.write(System.getProperty("line.separator"));
		writer.flush();
	}
	
    /**
     * Writes the graph's graphData to the file.
     */
	protected void writeGraphData(FileWriter writer, GraphModel graphModel)
		throws IOException
	{
		DefaultComboBoxModel graphDatas = graphModel.getGraphDataComboBoxModel();
		GraphData data;
		Color colour;
		
		// write all the variables
		Variable [] variables = graphModel.getExclusiveVariables();
		if (variables != null)
		{
			for (int i = 0; i < variables.length; i++)
				writeGraphVariable(writer, variables[i]);
		}
		
		for (int i = 0; i < graphDatas.getSize(); i++)
		{
			// Data entries are numbered from 1 to match the graphDataN = "dataN" references written
			// by writeGraphModel.
			writer.write(new StringBuffer().append("data").append(i+1).append(" = GraphData( ").toString());
			data = (GraphData)graphDatas.getElementAt(i);
			if (data instanceof GraphData1D)
				writer.write(new StringBuffer().append("xVariable = \"").append(((GraphData1D)data).getDataSlice().getVariable().getName()).append("\"").toString());
			else if (data instanceof GraphData2D)
			{
                writer.write(new StringBuffer().append("xVariable = \"").append(((GraphData2D)data).getXSlice().getVariable().getName()).append("\"").toString());
				writer.write(new StringBuffer().append(", yVariable = \"").append(((GraphData2D)data).getYSlice().getVariable().getName()).append("\"").toString());
			}
			else if (data instanceof GraphData3D)
			{
				writer.write(new StringBuffer().append("xVariable = \"").append(((GraphData3D)data).getXSlice().getVariable().getName()).append("\"").toString());
				writer.write(new StringBuffer().append(", yVariable = \"").append(((GraphData3D)data).getYSlice().getVariable().getName()).append("\"").toString());
				writer.write(new StringBuffer().append(", zVariable = \"").append(((GraphData3D)data).getZSlice().getVariable().getName()).append("\"").toString());
			}
			else if (data instanceof GraphDataMatrix)
			{
				writer.write(new StringBuffer().append("xVariable = \"").append(((GraphDataMatrix)data).getDataSlice().getVariable().getName()).append("\"").toString());
			}
			writer.write(new StringBuffer().append(", title = \"").append(data.getName()).append("\"").toString());
			if (data instanceof ConnectedSeriesGraphData)
			{
				colour = ((ConnectedSeriesGraphData)data).getLineColour();
				// Colours are written as decimal red, green and blue in one quoted string, for
				// example "255 0 0".
				writer.write(new StringBuffer().append(", lineColour = \"").append(colour.getRed()).append(" ").append(colour.getGreen()).append(" ").append(colour.getBlue()).append("\"").toString());
				// The fill colour is written only when filling is switched on.
				if (((ConnectedSeriesGraphData)data).getFillFlag())
				{
					colour = ((ConnectedSeriesGraphData) data).getFillColour();
					writer.write(new StringBuffer().append(", fillColour = \"").append(colour.getRed()).append(" ").append(colour.getGreen()).append(" ").append(colour.getBlue()).append("\"").toString());
				}
				// SPLINESERIES is stored as spline and every other value as connected.
				if (((ConnectedSeriesGraphData)data).getInterpolType() == ConnectedSeriesGraphData.SPLINESERIES)
					writer.write(", lineType = spline");
				else
					writer.write(", lineType = connected");
			}
			else if (data instanceof BarSeriesGraphData)
			{
				colour = ((BarSeriesGraphData)data).getFillColour();
				writer.write(new StringBuffer().append(", fillColour = \"").append(colour.getRed()).append(" ").append(colour.getGreen()).append(" ").append(colour.getBlue()).append("\"").toString());
			}
			else if (data instanceof ConnectedSeriesGraphData3D)
			{
				colour = ((ConnectedSeriesGraphData3D)data).getLineColour();
				writer.write(new StringBuffer().append(", lineColour = \"").append(colour.getRed()).append(" ").append(colour.getGreen()).append(" ").append(colour.getBlue()).append("\"").toString());
				if (((ConnectedSeriesGraphData3D)data).getFillFlag())
				{
					colour = ((ConnectedSeriesGraphData3D)data).getFillColour();
					writer.write(new StringBuffer().append(", fillColour = \"").append(colour.getRed()).append(" ").append(colour.getGreen()).append(" ").append(colour.getBlue()).append("\"").toString());
				}
			}
			else if (data instanceof ContourGraphData)
			{
				writer.write(new StringBuffer().append(", contourCount = ").append(((ContourGraphData)data).getContourCount()).toString());
				// Soften is written only when exactly one of 3x3 and 5x5 is set. With both or
				// neither, the key is left out.
				if (((ContourGraphData)data).getSoften3x3() &&
				    !((ContourGraphData)data).getSoften5x5())
					writer.write(", soften = 3x3");
				else if (!((ContourGraphData)data).getSoften3x3()
				    && ((ContourGraphData)data).getSoften5x5())
					writer.write(", soften = 5x5");
			}
			else if (data instanceof SurfaceSeriesGraphData)
			{
				writer.write(new StringBuffer().append(", paletteCount = ").append(((SurfaceSeriesGraphData)data).getPaletteCount()).toString());
				writer.write(new StringBuffer().append(", contourCount = ").append(((SurfaceSeriesGraphData)data).getContourCount()).toString());
			}
			
			writer.write(new StringBuffer().append(");").append(System.getProperty("line.separator")).toString());
			writer.flush();
		}
	}
			
	/**
	 * Reads the plots.txt file listing the graph files.
	 */
	private void readPlotsFile(LineNumberReader in, boolean userGraph)
		throws IOException
	{
		String str;
		GraphObject obj;
		StringTokenizer tokeniser;

		// Each line is group, name, file name, then any number of product tokens, for example "My
		// Group" "Sales plot" sales.txt prodA prodB. Group and name may be quoted to hold spaces;
		// the file name may not.
		while ((str = in.readLine()) != null)
		{
			// ignore blank lines
			if (!str.equals(""))
			{
				tokeniser = new StringTokenizer(str);
				obj = new GraphObject();
				obj.setGroup(readTokenWithQuotes(tokeniser));
				obj.setName(readTokenWithQuotes(tokeniser));
				obj.setFileName(tokeniser.nextToken());
				while (tokeniser.hasMoreTokens())
					obj.addProduct(tokeniser.nextToken());
				obj.setUserGraph(userGraph);
				addGraphObject(obj);
			}
		}
	}
	
	/**
	 * Writes all the user graphs to the plots.txt file.
	 */
	protected void writeUserPlotsFile()
		throws IOException
	{
		FileWriter plots =
			new FileWriter(new StringBuffer().append(parser.getBaseDirectory()).append("/plots.txt").toString());
		GraphObject obj;
		Hashtable group;
	
		Enumeration elements = groups.elements();
		while (elements.hasMoreElements())
		{
			group = (Hashtable)elements.nextElement();
			Enumeration graphs = group.elements();
			while (graphs.hasMoreElements())
			{
				obj = (GraphObject)graphs.nextElement();
				if (obj.getUserGraph())
				{
					// Group and name are always quoted so readPlotsFile can read back names with
					// spaces. Only user graphs are written, because the defaults come from the
					// built-in resource.
					plots.write(new StringBuffer().append("\"").append(obj.getGroup()).append("\" \"").append(obj.getName()).append("\" ").append(obj.getFileName()).append(" ").append(obj.getProductsAsString()).toString());
					plots.write(System.getProperty("line.separator"));
					plots.flush();
				}
			}
		}
		plots.close();
	}
	
	/**
	 * Adds the given GraphObject to the groups table.
	 */
	private void addGraphObject(GraphObject obj)
	{
		Hashtable graphs = (Hashtable)groups.get(obj.getGroup());
		if (graphs == null)
		{
			graphs = new Hashtable();
			groups.put(obj.getGroup(), graphs);
		}
		// A later entry with the same group and name replaces the earlier one. The user file is
		// read after the defaults, so user entries win.
		graphs.put(obj.getName(), obj);
		// Counted even when the put replaced a graph with the same group and name.
		numberOfGraphs++;
	}
	
	/**
	 * Returns the first GraphObject in the groups table with the given file
	 * name, or null if there is none.
	 */
	private GraphObject findGraphByFileName(String fileName)
	{
		Enumeration elements = groups.elements();
		while (elements.hasMoreElements())
		{
			Enumeration graphs = ((Hashtable)elements.nextElement()).elements();
			while (graphs.hasMoreElements())
			{
				GraphObject obj = (GraphObject)graphs.nextElement();
				if (fileName.equals(obj.getFileName()))
					return obj;
			}
		}
		return null;
	}
	
	/**
	 * Reads the next token from the tokeniser; if it starts with " then
	 * tokens are joined up to the closing " and the quotation marks removed.
	 */
	private String readTokenWithQuotes(StringTokenizer tokeniser)
	{
		// A token starting with a quote is joined with the following tokens until one ends with a
		// quote. Runs of spaces inside become a single space, and a missing closing quote makes
		// nextToken throw NoSuchElementException.
		String token = tokeniser.nextToken();
		if (token.startsWith("\"")) // check for quote token
		{
			token = token.substring(1);
			while (!token.endsWith("\"")) // find end quotes
				token = new StringBuffer().append(token).append(" ").append(tokeniser.nextToken()).toString();
			token = token.substring(0, token.length()-1); // remove closing quote
		}
		return token;
	}
	
	/**
	 * Searches the vector for a GraphDataParserObject with the given name,
	 * and returns it. If one isn't found, then null is returned.
	 */
	private GraphDataParserObject findGraphData(String dataName, Vector parserObjects)
	{
		ParserObject parserObj;
		GraphDataParserObject dataObj;
		for (int i = 0; i < parserObjects.size(); i++)
		{
			parserObj = (ParserObject)parserObjects.elementAt(i);
			if (parserObj instanceof GraphDataParserObject)
			{
				dataObj = (GraphDataParserObject)parserObj;
				// Names are compared without quotes, and the first match is used.
				if (dataName.equals(dataObj.getNameWithoutQuotes()))
					return dataObj;
			}
		}
		return null;
	}
			
	/**
	 * Saves the given GraphModel to a graph file, so that it can be parsed back
	 * again later.
	 */
	private void writeGraphModel(FileWriter writer, GraphModel graphModel)
		throws IOException
	{
		// The leading line separator leaves a blank line between the data lines and the model
		// line.
		writer.write(new StringBuffer().append(System.getProperty("line.separator")).append("model = GraphModel( type = ").toString());

		// find out what type of graph this is
		if (graphModel instanceof LineGraph2D)
			writer.write("line2d");
		else if (graphModel instanceof CombPieGraph)
		{
			if (((CombPieGraph)graphModel).is3DGraph())
				writer.write("pie3d");
			else
				writer.write("pie");
		}
		else if (graphModel instanceof BarGraph)
			writer.write("bar");
		else if (graphModel instanceof LineGraph3D)
			writer.write("line3d");
		else if (graphModel instanceof SurfaceGraph3D)
			writer.write("surface3d");
		else if (graphModel instanceof ContourMapGraph)
			writer.write("contour");
		else if (graphModel instanceof DensityGraph)
			writer.write("density");
		else
			throw new ParserException(new StringBuffer().append("Unknown Chart type, ").append(graphModel.getClass()).toString());

		// write name or index of GraphData's that the GraphModel has
		for (int i = 1; i <= graphModel.getGraphDataComboBoxModel().getSize(); i++)
			writer.write(new StringBuffer().append(", graphData").append(Integer.toString(i)).append(" = \"data").append(Integer.toString(i)).append("\"").toString());
		
		// include axes names if applicable
		if (graphModel instanceof GraphModel2D)
		{
			writer.write(new StringBuffer().append(", xAxisName = \"").append(((GraphModel2D) graphModel).getXAxis().getTitle()).append("\"").toString());
			writer.write(new StringBuffer().append(", yAxisName = \"").append(((GraphModel2D) graphModel).getYAxis().getTitle()).append("\"").toString());
			writer.write(new StringBuffer().append(", xAxisMaximum = ").append(((GraphModel2D) graphModel).getXAxis().getMaxValue()).toString());
			writer.write(new StringBuffer().append(", yAxisMaximum = ").append(((GraphModel2D) graphModel).getYAxis().getMaxValue()).toString());
			writer.write(new StringBuffer().append(", xAxisMinimum = ").append(((GraphModel2D) graphModel).getXAxis().getMinValue()).toString());
			writer.write(new StringBuffer().append(", yAxisMinimum = ").append(((GraphModel2D) graphModel).getYAxis().getMinValue()).toString());
		}
		// Checked separately from the 2D case, so a model that is both writes both sets of axis
		// fields.
		if (graphModel instanceof GraphModel3D)
		{	
			writer.write(new StringBuffer().append(", xAxisName = \"").append(((GraphModel3D) graphModel).getXAxis().getTitle()).append("\"").toString());
			writer.write(new StringBuffer().append(", yAxisName = \"").append(((GraphModel3D) graphModel).getYAxis().getTitle()).append("\"").toString());
			writer.write(new StringBuffer().append(", zAxisName = \"").append(((GraphModel3D) graphModel).getZAxis().getTitle()).append("\"").toString());
			writer.write(new StringBuffer().append(", xAxisMaximum = ").append(((GraphModel3D) graphModel).getXAxis().getMaxValue()).toString());
			writer.write(new StringBuffer().append(", yAxisMaximum = ").append(((GraphModel3D) graphModel).getYAxis().getMaxValue()).toString());
			writer.write(new StringBuffer().append(", zAxisMaximum = ").append(((GraphModel3D) graphModel).getZAxis().getMaxValue()).toString());
			writer.write(new StringBuffer().append(", xAxisMinimum = ").append(((GraphModel3D) graphModel).getXAxis().getMinValue()).toString());
			writer.write(new StringBuffer().append(", yAxisMinimum = ").append(((GraphModel3D) graphModel).getYAxis().getMinValue()).toString());
			writer.write(new StringBuffer().append(", zAxisMinimum = ").append(((GraphModel3D) graphModel).getZAxis().getMinValue()).toString());
		}

		writer.write(new StringBuffer().append(");").append(System.getProperty("line.separator")).toString());
		writer.flush();
	}
		
	/**
	 * Loops through all the listeners and notifies those that
	 * are registered as ChangeListeners.
	 */
	private void fireStateChanged(ChangeEvent changeEvent)
	{
		// The list holds pairs of class and listener. The loop steps by two from the last pair, so
		// the listener registered last is notified first. The event source is GRAPH_ADDED or
		// GRAPH_REMOVED.
		Object[] listeners = listenerList.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i = listeners.length-2; i>=0; i-=2)
		{
			if (listeners[i]== (changeListenerClass == null ? (changeListenerClass = classForName("javax.swing.event.ChangeListener")) : changeListenerClass))
				((ChangeListener)listeners[i+1]).stateChanged(changeEvent);
		}
	}

	/**
	 * Updates the GraphObject associated with the GraphModel.
	 * This is a new GraphObject, so the one the GraphModel had (a shipped
	 * graph's or an earlier save's) stays as it was. The GraphModel is then linked
	 * to this GraphObject, using the setGraphObject method.
	 */
	private GraphObject updateGraphObject(GraphModel model, String group, String fileName)
	{
		GraphObject obj = new GraphObject();
		obj.setName(model.getName());
		obj.setGroup(group);
		obj.setFileName(fileName);
		// Saved graphs are always user graphs, so they go into the user plots file.
		obj.setUserGraph(true);
	
		// get the products of the variables in the vector of GraphData
		DefaultComboBoxModel graphDatas = model.getGraphDataComboBoxModel();
		Vector products = new Vector();
		GraphData data;
		for (int i = 0; i < graphDatas.getSize(); i++)
		{
			data = (GraphData)graphDatas.getElementAt(i);
			if (data instanceof GraphData1D)
				products.addElement(((GraphData1D)data).getDataSlice().getVariable().getProductName());
			else if (data instanceof GraphData2D)
			{
				products.addElement(((GraphData2D)data).getXSlice().getVariable().getProductName());
				products.addElement(((GraphData2D)data).getYSlice().getVariable().getProductName());
			}
			else if (data instanceof GraphData3D)
			{
				products.addElement(((GraphData3D)data).getXSlice().getVariable().getProductName());
				products.addElement(((GraphData3D)data).getYSlice().getVariable().getProductName());
				products.addElement(((GraphData3D)data).getZSlice().getVariable().getProductName());
			}
			else if (data instanceof GraphDataMatrix)
				products.addElement(((GraphDataMatrix)data).getDataSlice().getVariable().getProductName());
		}
		// Old products are cleared first so a re-save lists only the products of the current data.
		// Null product names are skipped.
		obj.clearProducts();
		String prod;
		Enumeration elements = products.elements();
		while (elements.hasMoreElements())
		{
			prod = (String)elements.nextElement();
			if (prod != null && !obj.isAvailable(prod))
				obj.addProduct(prod);
		}
		model.setGraphObject(obj);
		
		return obj;
	}

    /** cached ChangeListener class, used as the listener type key */
    static Class changeListenerClass;

    /**
     * use to trap ClassNotFoundException at runtime
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            // A missing class is reported as NoClassDefFoundError, an unchecked error, so callers
            // need no checked handling.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
