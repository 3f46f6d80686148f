/*
 * Holds the properties of one graph variable parsed from named arguments. The constructor sorts
 * each argument into a field by its name, collects every argument whose name begins with
 * "variable" in order, and rejects unknown names. runRules must run before any getter: it
 * evaluates each supplied argument against the given vector and stores the resulting strings. The
 * getters then strip quotes from those strings or convert them to integers. Properties that were
 * never supplied keep null values.
 */
package sama.io.parser.graphplot;

import java.util.Vector;

import sama.io.parser.Argument;
import sama.io.parser.MathStatement;
import sama.io.parser.ParserException;
import sama.io.parser.ParserObject;
import sama.io.parser.Statement;

/**
 * Parser Object holding the properties of a graph variable
 */
public class GraphVariableParserObject extends ParserObject
{
  /**
   * Each stays null unless an argument of that name was given; a repeated name keeps only the last
   * one.
   */
  private Argument   product, dataset, field, type, expression, size,
                     recordStart, recordLength, 
                     fieldStart, fieldLength,
                     subFieldStart, subFieldLength, increment;

  private Argument variables[];
  /**
   * Evaluated strings filled in by runRules; variablesValue is allocated only when at least one
   * variable argument exists.
   */
  private String productValue = null, datasetValue = null, fieldValue = null,
                 typeValue = null, expressionValue = null,
                 variablesValue[] = null, sizeValue = null, 
                 recordStartValue = null, recordLengthValue = null,
                 fieldStartValue = null, fieldLengthValue = null,
                 subFieldStartValue = null, subFieldLengthValue = null, 
                 incrementValue = null;
  private int numberOfVariables = 0;

  public GraphVariableParserObject(Argument[] arguments) throws ParserException
  {
    super(arguments);

    // Scratch array for variable arguments, later trimmed to the exact count; it has room for 25.
    Argument tempVar[] = new Argument[25];
    String argumentName = null;
    for(int i=0; i<arguments.length; i++)
    {
      argumentName = arguments[i].getName();
      if(argumentName.equals("product") )
      {
        product = arguments[i];
      }
      else if(argumentName.equals("dataset") )
      {
        dataset = arguments[i];
      }
      else if(argumentName.equals("field") )
      {
        field = arguments[i];
      }
      else if(argumentName.equals("type") )
      {
        type = arguments[i];
      }
      else if( argumentName.equals("expression") )
      {
        expression = arguments[i];
      }
      else if( argumentName.indexOf("variable") == 0)
      {
        // Matches any name with the prefix "variable", such as "variable1", and keeps them in
        // argument order.
        tempVar[numberOfVariables++] = arguments[i];
      }
      else if(argumentName.equals("size"))
      {
        size = arguments[i];
      }
      else if(argumentName.equals("recordstart"))
      {
        recordStart = arguments[i];
      }
      else if(argumentName.equals("recordlength"))
      {
        recordLength = arguments[i];
      }
      else if(argumentName.equals("fieldstart"))
      {
        fieldStart = arguments[i];
      }
      else if(argumentName.equals("fieldlength"))
      {
        fieldLength = arguments[i];
      }
      else if(argumentName.equals("subfieldstart"))
      {
        subFieldStart = arguments[i];
      }
      else if(argumentName.equals("subfieldlength"))
      {
        subFieldLength = arguments[i];
      }
      else if(argumentName.equals("increment"))
      {
        increment = arguments[i];
      }
      else if(!argumentName.equals("name"))
      {
        // The name argument is accepted without being stored here; any other unlisted name stops
        // parsing.
        throw new ParserException("Variable property name '" + argumentName + 
                                  "' not recognised");
      }

    }
    // With no variables both arrays stay null, so getVariables returns null.
    if(numberOfVariables > 0)
    {
      variables = new Argument[numberOfVariables];
      variablesValue = new String[numberOfVariables];
      System.arraycopy(tempVar,0,variables,0,numberOfVariables);
    }
  }

  public void runRules(Vector uos) throws ParserException
  {
    super.runRules(uos);

    if(product != null)
      productValue = product.execute(uos);

    if(dataset != null)
      datasetValue = dataset.execute(uos);

    if(field != null)
      fieldValue = field.execute(uos);

    if(type != null)
    {
      typeValue = type.execute(uos);
    }

    if( expression != null)
    {
      Statement stm[] = expression.getStatements();
      // The expression is not executed: the text of its first statement, which must be a
      // MathStatement, is kept instead.
      expressionValue = ((MathStatement)stm[0]).getExpression();
    }

    if( numberOfVariables > 0 )
    {
      for(int i = 0; i < numberOfVariables; i++)
      {
        // Results line up by index with the variable arguments in their original order.
        variablesValue[i] = variables[i].execute(uos);
      }
    }

    if(size != null)
      sizeValue = size.execute(uos);

    if(recordStart != null)
      recordStartValue = recordStart.execute(uos);

    if(recordLength != null)
      recordLengthValue = recordLength.execute(uos);

    if(fieldStart != null)
      fieldStartValue = fieldStart.execute(uos);

    if(fieldLength != null)
      fieldLengthValue = fieldLength.execute(uos);

    if(subFieldStart != null)
      subFieldStartValue = subFieldStart.execute(uos);

    if(subFieldLength != null)
      subFieldLengthValue = subFieldLength.execute(uos);

    if(increment != null)
      incrementValue = increment.execute(uos);
  }

  public String getType()
  {
    return removeQuotes(typeValue);
  }

  public String getProduct()
  {
    return removeQuotes(productValue);
  }

  public String getDataset()
  {
    return removeQuotes(datasetValue);
  }
 
  public String getField()
  {
    return removeQuotes(fieldValue);
  }

  public String getExpression()
  {
    return removeQuotes(expressionValue);
  }

  public String[] getVariables()
  {
    // Strips quotes in place, so the stored array is changed and the same array is returned on
    // every call.
    for(int i = 0; i < numberOfVariables; i++)
    {
      variablesValue[i] = removeQuotes(variablesValue[i]);
    }
    return variablesValue;
  }

  public int getRecordStart() throws ParserException
  {
    // Each numeric getter converts its stored string with stringToInteger; the second argument is
    // 1 here and for the lengths, and 0 for the field and subfield starts and for size.
    return stringToInteger(recordStartValue, 1);
  }

  public int getRecordLength() throws ParserException
  {
    return stringToInteger(recordLengthValue, 1);
  }

  public int getFieldStart() throws ParserException
  {
    return stringToInteger(fieldStartValue, 0);
  }

  public int getFieldLength() throws ParserException
  {
    return stringToInteger(fieldLengthValue, 1);
  }

  public int getSubFieldStart() throws ParserException
  {
    return stringToInteger(subFieldStartValue, 0);
  }

  public int getSubFieldLength() throws ParserException
  {
    return stringToInteger(subFieldLengthValue, 1);
  }

  public int getSize() throws ParserException
  {
    return stringToInteger(sizeValue, 0);
  }

  public String getIncrement()
  {
    // Unlike the other positional properties, increment is returned as text.
    return removeQuotes(incrementValue);
  }
}
