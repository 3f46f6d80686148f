package sama.io.parser;

import sama.io.parser.graphplot.GraphDataParserObject;
import sama.io.parser.graphplot.GraphModelParserObject;
import sama.io.parser.graphplot.GraphVariableParserObject;

/**
 *<p>Description:</p> Functions to be called from within the Parser
 */
public class Functions {
  
  /**
   * Custom data field
   * 
   * @param args
   * @return
   * @throws ParserException
   */
  public static Object Field(Argument[] args)throws ParserException
  {
      // The field is built straight from the parser arguments, and any ParserException from its
      // constructor reaches the caller unchanged.
      CustomField field = new CustomField(args);
      return field;
  }
  
  /**
   * Graph data
   * 
   * @param args
   * @return
   * @throws ParserException
   */
  public static Object GraphData(Argument[] args)throws ParserException
  {
    // Each graph function returns a new object on every call, built only from the arguments it is
    // given.
    return new GraphDataParserObject(args);
  }
  
  /**
   * Graph Model
   * 
   * @param args
   * @return
   * @throws ParserException
   */
  public static Object GraphModel(Argument[] args)throws ParserException
  {
    return new GraphModelParserObject(args);
  }
  
  /**
   * Graph Variable
   * 
   * @param args
   * @return
   * @throws ParserException
   */
  public static Object GraphVariable(Argument[] args)throws ParserException
  {
    return new GraphVariableParserObject(args);
  }
}
