/*
 * Builds a graph model for a PDS product file from a parsed graph definition, and writes PDS data
 * variables back out in the definition syntax. getGraphModel collects the definition's parser
 * objects, turns its variable definitions into PDS data, expression or index variables, then
 * creates the graph by type and attaches the variables as graph data. Variables are built first
 * because the graph data refers to them by name.
 */
package pds.io.parser.graphplot;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import pds.gui.swing.plot.variable.PdsVariable;
import pds.io.PdsProductFile;

import sama.gui.swing.plot.GraphCreator;
import sama.gui.swing.plot.GraphManager;
import sama.gui.swing.plot.GraphModel;
import sama.gui.swing.plot.Variable;
import sama.gui.swing.plot.variable.ExpressionVariable;
import sama.gui.swing.plot.variable.IndexVariable;
import sama.io.parser.ParserException;
import sama.io.parser.ParserObject;
import sama.io.parser.graphplot.GraphModelParserObject;
import sama.io.parser.graphplot.GraphObject;
import sama.io.parser.graphplot.GraphPlotterParser;
import sama.io.parser.graphplot.GraphVariableParserObject;
import sama.util.ProgressWatcher;

public class PdsGraphPlotterParser extends GraphPlotterParser {

  public PdsGraphPlotterParser(String baseDirectory,
                            String subDirectory,
                            String defaultFileName,
                            GraphManager graphManager) {

    super(baseDirectory, subDirectory, defaultFileName, graphManager);
  }
  public GraphModel getGraphModel(GraphObject graph, PdsProductFile file, ProgressWatcher pw) throws Exception {

    Vector parserObjects = getGraphParserObjects(graph);

    GraphModelParserObject modelParserObject = getGraphModelParserObject(parserObjects);

    Hashtable vars = createVariables(parserObjects, file, pw);

    int graphType = modelParserObject.getType();
    GraphModel graphModel = GraphCreator.createGraph(graph.getName(), graphType, getGraphManager());

    // The graph returned here replaces the one created above, so later steps initialise the
    // returned model.
    graphModel = createAndAddGraphData(graphModel,  vars, parserObjects, graphType, modelParserObject.getGraphData());
    modelParserObject.initialiseGraphModel(graphModel);
    graphModel.setGraphObject(graph);
    return graphModel;
  }

  protected Hashtable createVariables(Vector parserObjects, PdsProductFile file,ProgressWatcher pw) throws Exception {
    Hashtable graphVars = new Hashtable();

    ParserObject parserObj;
    GraphVariableParserObject var;
    Variable graphVar;
    String type;
    // Maps each definition name to the name actually registered whenever addVariable returns true,
    // so later expressions can be rewritten with changeExpression to use those names.
    Hashtable changedVars = new Hashtable();
    // Definitions are processed in list order, so an expression can only use variables defined
    // before it.
    for (int i = 0; i < parserObjects.size(); i++) {
      parserObj = (ParserObject) parserObjects.elementAt(i);
      if (parserObj instanceof GraphVariableParserObject) {
        var = (GraphVariableParserObject) parserObj;
        type = var.getType();
        if (type.equals("pdsdata")) {
          PdsVariable pdsVariable=new PdsVariable(file,var.getNameValue(),var.getDataset(),
                  var.getRecordStart(),var.getRecordLength(),var.getField(), var.getFieldStart(),
                  var.getFieldLength(),var.getSubFieldStart(),var.getSubFieldLength(),pw);
          String increment = var.getIncrement();
          // With no increment the type is INCREMENTNO; an unrecognised increment string leaves the
          // PdsVariable's own setting untouched.
          if(increment==null){
            pdsVariable.setIncrementType(PdsVariable.INCREMENTNO);
          }else if(increment.equals("record")){
            pdsVariable.setIncrementType(PdsVariable.INCREMENTRECORD);
          }else if(increment.equals("field")){
            pdsVariable.setIncrementType(PdsVariable.INCREMENTFIELD);
          }else if(increment.equals("subfield")){
            pdsVariable.setIncrementType(PdsVariable.INCREMENTSUBFIELD);
          }
          graphVar=pdsVariable;
          if (addVariable(graphVar,0)) {
            changedVars.put(var.getNameValue(), graphVar.getName());
          }
          // Keyed by definition name, so a duplicate name replaces the earlier variable in the
          // map.
          graphVars.put(var.getNameValue(), graphVar);
        } else if (type.equals("expression")) {
          // Snapshots every variable created so far, in Hashtable enumeration order, as the
          // expression's operands.
          Variable[] expressionVars = new Variable[graphVars.size()];
          Enumeration elements = graphVars.elements();
          int v=0;
          while(elements.hasMoreElements()){
            expressionVars[v++]=(Variable)elements.nextElement();
          }
          graphVar = new ExpressionVariable(var.getNameValue(),
                  changeExpression(var.getExpression(), changedVars), expressionVars);

          if (addVariable(graphVar,0)) {
            changedVars.put(var.getNameValue(), graphVar.getName());
          }
          graphVars.put(var.getNameValue(), graphVar);
        } else if (type.equals("index")) {
          // Built from size and field start only; the definition name is used only as the map key.
          graphVar = new IndexVariable(var.getSize(), var.getFieldStart());
          if (addVariable(graphVar,0)) {
            changedVars.put(var.getNameValue(), graphVar.getName());
          }
          graphVars.put(var.getNameValue(), graphVar);
        } else {
          // One unknown type aborts the whole variable pass, and no map is returned.
          throw new ParserException("unknown variable type, " + type);
        }
      }
    }
    return graphVars;
  }
  protected void writeGraphVariable(FileWriter writer, Variable v) throws IOException {
    if(v instanceof PdsVariable){
      PdsVariable var=(PdsVariable) v;
      writer.write(v.getName());
      // Produces, for example, name = GraphVariable( type = "pdsdata", <description>); followed by
      // the platform line separator.
      writer.write(" = GraphVariable( type = \"pdsdata\"");
      writer.write(", "+var.getVariableDescription()+");");
      writer.write(System.getProperty("line.separator"));
    }else{
      super.writeGraphVariable(writer,v);
    }
    // Flushes after every variable, including those written by the superclass.
    writer.flush();
  }
}
