/*
 * Describes the binary record layout of a data set as an ordered list of field entries, built
 * either from an XML description parsed into a DOM or from tab-separated text lines. read walks
 * section and field elements, turning plain fields into entries through readField, which recurses
 * into nested structure fields, and turning a keyword-led run of fields into one grouped entry
 * through readAsciiSubFields. While entries are built, the readers add their byte sizes into
 * minimumLength and set isVariableLength when a count is variable or zero. After loading, the
 * constructor expands atomised entries into a flat list. The rest of the class answers queries
 * about names, offsets and lengths, and writes an HTML summary.
 */
package sama.dataset.meta;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import sama.dataset.types.UnknownObject;
import sama.io.TabbedTextFile;
import sama.util.ArrayBuilder;
import sama.util.HtmlPage;

public class DataSetRecordFormat extends MetaFormat
{
	/**
	 * Running total of fixed byte sizes, added to by read, readSubfields and readAsciiSubfields.
	 * Only read sets it back to zero, so the text readers add onto whatever total is already
	 * there.
	 */
	private int minimumLength;
	/**
	 * Becomes true once any field has a variableCount attribute or a text line has an element
	 * count of zero; nothing in this class sets it back to false.
	 */
	private boolean isVariableLength = false;
        /**
         * Set to UnknownObject.class by the static initialiser below and returned by
         * getDefaultClass.
         */
        private static final Class defaultClass;
	/**
	 * Stays null unless atomiseEntries finds an atomised entry; the two accessors below fall back
	 * to the plain entry list while it is null.
	 */
	private Vector atomisedEntries;

	/**
	 * atomiseEntries only sees entries already present, so it runs after readMetaFile.
	 */
	public DataSetRecordFormat(MetaIndex metaIndex, DataFileFormatEntry entry)
		throws IOException
	{
		super(metaIndex, entry);
		readMetaFile(entry.getMetaFileName());
		atomiseEntries();
	}

	public final sama.dataset.meta.DataFileFormatEntry getDataSetEntry()
	{
		// The superclass holds the entry as a general type; the cast holds because the constructor
		// only accepts a DataFileFormatEntry.
		return (DataFileFormatEntry) entry;
	}

	public DataSetRecordFormatEntry getFieldEntry(int fieldIndex)
	{
		// Field indices are one-based, as the readers number them from 1, so index 1 maps to
		// position 0.
		return (DataSetRecordFormatEntry) getEntry(fieldIndex - 1);
	}

	/**
	 * Counts entries whose isSpareField is false. getFieldNames and getFieldDescriptions size
	 * their arrays from this count, so all three must skip exactly the same entries.
	 */
	public int countNonSpareFields()
	{
		Enumeration fields = entries();
		int count = 0;
		while (fields.hasMoreElements())
		{
			DataSetRecordFormatEntry f = (DataSetRecordFormatEntry) fields.nextElement();
			if (!f.isSpareField()) ++count;
		}

		return(count);
	}


	/**
	 * Returns the names of non-spare fields in entry order, or null rather than an empty array
	 * when there are none.
	 */
	public String[] getFieldNames()
	{
		int count = countNonSpareFields();
		if (count == 0) return(null);
		Enumeration fields = entries();
		String[] fieldNames = new String[count];
		int i = 0;
		while (fields.hasMoreElements())
		{
			DataSetRecordFormatEntry f = (DataSetRecordFormatEntry) fields.nextElement();
			if (!f.isSpareField())
				fieldNames[i++] = f.getFieldName();
		}

		return(fieldNames);
	}


	/**
	 * Parallel to getFieldNames: position i in both arrays refers to the same field, and null is
	 * returned when every field is spare.
	 */
	public String[] getFieldDescriptions()
	{
		int count = countNonSpareFields();
		if (count == 0) return(null);
		Enumeration fields = entries();
		String[] fieldDescriptions = new String[count];
		int i = 0;
		while (fields.hasMoreElements())
		{

			DataSetRecordFormatEntry f = (DataSetRecordFormatEntry) fields.nextElement();
			if (!f.isSpareField())
				fieldDescriptions[i++] = f.getDescription();
		}

		return(fieldDescriptions);
	}



	/**
	 * For variable-length records this is only the fixed part, which metaDataHtmlHead shows as a
	 * lower bound.
	 */
	public int getMinimumLength()
	{
		return(minimumLength);
	}



	/**
	 * Sums minimumDataLength times minimumElementCount over the entries before the given one. For
	 * entries of 4 bytes by 1 and 2 bytes by 3, the third entry starts at 4 + 6 = 10. An entry not
	 * in the list yields the sum over every entry.
	 */
	public int getMinimumOffset(DataSetRecordFormatEntry entry)
	{
		Enumeration fields = entries();
		int offset = 0;
		while (fields.hasMoreElements())
		{
			DataSetRecordFormatEntry f = (DataSetRecordFormatEntry) fields.nextElement();
			// Compared by identity, unlike indexOf, which uses equals.
			if (f == entry)	break;
			offset += f.getMinimumDataLength() * f.getMinimumElementCount();
		}

		return(offset);
	}



	public boolean isVariableLength()
	{
		return(isVariableLength);
	}




	/**
	 * Returns atoms in place of any atomised entry, so callers walking this list may see more
	 * items than entryCount reports.
	 */
	public Enumeration getAtomisedEntries()
	{
		if (atomisedEntries == null) return(entries());
		return(atomisedEntries.elements());
	}




	/**
	 * Matches the number of items getAtomisedEntries enumerates, in both the null and the built
	 * case.
	 */
	public final int getAtomisedEntryCount()
	{
		if (atomisedEntries == null) return(entryCount());
		return(atomisedEntries.size());
	}

	// Protected methods

	protected String getTitle() { return(getDataSetEntry().getDataSetTypeName()); }

	protected Class getDefaultClass() { return(defaultClass); }

	static { defaultClass = UnknownObject.class; }

        /**
         * Lets readField and readAsciiSubFields hand back the built entry through an argument
         * while their return value carries the byte length.
         */
        private class LengthAndDataSetRecordFormat extends Object
        {
           int length;
           DataSetRecordFormatEntry entry;
        }
        
        
   	/**
   	 * Builds a DOM from the stream, takes the document's first child as the format element, and
   	 * visits each section child and then each field inside it. Each field yields one entry, added
   	 * in document order and numbered by pIndex from 1. A field whose units attribute is keyword
   	 * hands the rest of the section to readAsciiSubFields, which consumes fields through the
   	 * terminator and reports where it stopped.
   	 */
   	protected void read(InputStream inStream)
		throws IOException, NumberFormatException
	{
                DataSetRecordFormatEntry subfields[]=null;
                String nextHeading= null;
                String unitName=null;
                String name=null;
                String dimensionString = null;
                String variableElementCount =null;
                boolean asciiRecord = false;
                boolean checkForAscii = true;
                int entryIndex = 1;
                int pIndex = 1;
                // Only this reader resets the total, so a fresh parse starts from zero.
                minimumLength=0;
                
                DecoderReader dreader=null;
                Document finsDoc=null;
                
                try
                {
                  // DecoderReader turns the stream into a DOM Document; its I/O errors reach the
                  // caller unchanged.
                  dreader = new DecoderReader();
                  finsDoc = dreader.createDocumentFromStream(inStream);
                  
                }
                catch(IOException e)
                {
                    throw e;
                }
                
                Node formatNode=finsDoc.getFirstChild();
                
                NodeList insList= formatNode.getChildNodes();
                
                int m=0;
                for(int i2=0; i2 < insList.getLength();i2++)
                {
                  Node insNode= insList.item(i2);
                  // Only section children are read; other node types between elements are passed
                  // over.
                  if(insNode.getNodeName().equals("section"))
                  {
                   NodeList fieldList=insNode.getChildNodes();
                   for(m=0;m <fieldList.getLength();m++)
                   {
                      Node fieldNode=fieldList.item(m);
                      if(fieldNode.getNodeName().equals("field"))
                      {
                        LengthAndDataSetRecordFormat entryandlen = new LengthAndDataSetRecordFormat();
                        NamedNodeMap attribNodeMap= fieldNode.getAttributes();
                        // Every field element needs both name and units attributes, since
                        // getNamedItem returns null for a missing one and the next call would
                        // fail.
                        name= attribNodeMap.getNamedItem("name").getNodeValue();
                        unitName= attribNodeMap.getNamedItem("units").getNodeValue();
                        if(unitName != null && "keyword".equals(unitName))
                        {
                           // Keyword fields start an ASCII group that runs up to its terminator
                           int[] w= readAsciiSubFields( fieldList,  m,  entryandlen,  pIndex++);
                           // Scanning resumes from the index where the group ended, and the loop's
                           // m++ then steps past it. If fields 3 to 6 form a group ending at
                           // terminator 6, w[1] is 6 and scanning resumes at 7. Without a
                           // terminator, w[1] equals the list length and the loop ends.
                           m =w[1];
                           minimumLength += w[0];
                        }
                        else
                        {
                           // readField returns the bytes this field occupies, including any nested
                           // structure.
                           minimumLength += readField(  fieldNode,  entryandlen,  pIndex++);
                        }
                        
                        // Both branches fill entryandlen.entry before this point.
                        addEntry(entryandlen.entry);
                      }
                   }
                  }
                }
   
        }
        
        

    private DataSetRecordFormatEntry[] readSubfields(Node structNode) 
                      throws IOException, NumberFormatException {
        
            NodeList childNodes= structNode.getChildNodes();

            DataSetRecordFormatEntry subFields[]= new DataSetRecordFormatEntry[childNodes.getLength()];
            
            for(int i=0;i < childNodes.getLength(); i++)
            {
              
            }
            
            return(null);
        
        
        }
        
        
        
        
    /**
     * Builds one entry from a field element and returns its byte size. Children are optional and
     * may come in any order. A description child sets the text, elementCount sets the count, and
     * scalar sets the class and per-element length. A structure child recurses into its nested
     * field elements to build the subfield array.
     */
    private int readField(Node fieldNode,LengthAndDataSetRecordFormat formatEntry,int index)  
          throws IOException,NumberFormatException
    {
       String name=null;
       String description=null;
       String variableElementCount=null;
       String className=null;
       String unitName=null;
       int elementCount=0;
       int dataLength=0;
       int len = 0;
       int[] dimensionArray = null;
       

       NamedNodeMap attribNodeMap=fieldNode.getAttributes();
       
       name= attribNodeMap.getNamedItem("name").getNodeValue();
       
       
       unitName= attribNodeMap.getNamedItem("units").getNodeValue();
       
       DataSetRecordFormatEntry subFields[]= null ; //Just Initiaization
       NodeList fieldChildren= fieldNode.getChildNodes();
       for(int n=0; n < fieldChildren.getLength();n++)
       {
           Node childNode= fieldChildren.item(n);
           if(childNode.getNodeName().equals("description"))
           {
                NodeList descNodeList=childNode.getChildNodes();
                Node descNode=null;
                // With a single child, that node's value is the text; otherwise the second child
                // node is read, so a description with several children must hold its text at
                // position 1.
                if(descNodeList.getLength()==1)
                {
                  descNode=  childNode.getChildNodes().item(0);
                  
                }
                else
                {
                 descNode=  childNode.getChildNodes().item(1);
                    
                }
                description= descNode.getNodeValue();
           }
           else if(childNode.getNodeName().equals("elementCount"))
           { 
               if(childNode.hasChildNodes())
               {
                  NodeList arrayChildren=childNode.getChildNodes();
                  for(int p=0;p < arrayChildren.getLength();p++)
                  {
                      if(arrayChildren.item(p).getNodeName().equals("dims"))
                      {

                          Node dimsNode=arrayChildren.item(p);

                          NamedNodeMap dimsNodeAttribNodeMap=dimsNode.getAttributes();

                          int dims=Integer.parseInt(dimsNodeAttribNodeMap.getNamedItem("dims").getNodeValue());

                          Node arrayElements = dimsNode.getFirstChild();

                          // The text of dims lists sizes separated by whitespace, and the count is
                          // their product: "3 4" gives 12.
                          StringTokenizer tok=new StringTokenizer(arrayElements.getNodeValue());
                          dimensionArray= new int[tok.countTokens()];
                          int h=0;
                          int arrLen=1;
                   

                          while(tok.hasMoreElements())
                          {

                             dimensionArray[h++]=Integer.parseInt(tok.nextToken()); 
                             arrLen =arrLen *  dimensionArray[h-1];
                          }

                         elementCount =arrLen;


                      }
                  } 
 
               }
               else
               {
                  //Element count is an attribute of the elementCount
                   NamedNodeMap elementCountAttribNodeMap= childNode.getAttributes();
                   // Without child nodes, the count comes from attributes. fixedCount gives a
                   // number. variableCount marks the record as variable length and keeps its
                   // value, which later decides how a structure's size is stored. If neither is
                   // present, the count stays 0.
                   if( elementCountAttribNodeMap.getNamedItem("fixedCount") != null)
                          {
                              elementCount=Integer.parseInt(elementCountAttribNodeMap.getNamedItem("fixedCount").getNodeValue().trim());
                          }
                          if( elementCountAttribNodeMap.getNamedItem("variableCount") != null)
                          {
                              isVariableLength=true;
                              variableElementCount =elementCountAttribNodeMap.getNamedItem("variableCount").getNodeValue();
                          }                                         
                       
               }
              
           }
           else if(childNode.getNodeName().equals("scalar"))
           {
               NamedNodeMap scalarAttribNodeMap= childNode.getAttributes();
               className=scalarAttribNodeMap.getNamedItem("class").getNodeValue();
               String bytelen=scalarAttribNodeMap.getNamedItem("len").getNodeValue();
               // A len of "-" means no fixed per-element size. It is stored as 0, so the field
               // adds nothing to the length.
               if("-".equals(bytelen))
               {
                   dataLength=0;
               }
               else
               {
                  dataLength=Integer.parseInt(bytelen);
               }
                    
           }
           else if(childNode.getNodeName().equals("structure"))
           {
               // Nested fields are read with this same method and numbered from 1 within the
               // structure; offSet accumulates their sizes to give the size of one structure
               // element.
               NodeList subFieldsNodes = childNode.getChildNodes();
               int pIndex=1;
               int nodeLength=  subFieldsNodes.getLength();
               Vector subVector= new Vector();
                int offSet=0;
                for(int i=0;i < nodeLength;i++)
                {
                   if(subFieldsNodes.item(i).getNodeName().equals("field"))
                   {
                      LengthAndDataSetRecordFormat subFieldEntry= new LengthAndDataSetRecordFormat();
                      offSet += readField( subFieldsNodes.item(i), subFieldEntry, pIndex++);  
                      subVector.add(subFieldEntry.entry);

                   }
                   
               }
               
              // For a variably counted structure, the per-element size is kept as dataLength,
              // since elementCount may be 0 and then len alone would not record it.
              if(variableElementCount != null)
                {
                   dataLength=offSet;
                }
                // Example: a fixedCount of 3 around subfields totalling 8 bytes adds 24 here.
                len += (elementCount * offSet);
                
                subFields = new DataSetRecordFormatEntry[subVector.size()];
                for(int p=0;p < subVector.size();p++)
                {
                   subFields[p]=(DataSetRecordFormatEntry)subVector.get(p);
                }
    
           }
       }
       
       // For a plain scalar this is the whole size: a len of 4 with a fixedCount of 10 gives 40.
       // The entry's dimension string is the computed count, not the dims text.
       len += (elementCount * dataLength);
           
       formatEntry.entry= newDataSetRecordFormatEntry(index,  dataLength,  elementCount,
                               String.valueOf(elementCount), subFields,  name,  className,  unitName,  description,  null);
       
       return(len);
    }
       
    /**
     * Reads a run of field elements from the keyword field at index m, stopping after the first
     * field whose units is terminator, and builds one subfield entry per field. Returns the summed
     * byte size and the index where it stopped. The run is wrapped in a single entry with count 1
     * and "-" as name, units and description; it takes the class and data length of the last field
     * read.
     */
    private int[] readAsciiSubFields( NodeList fieldList, int m, LengthAndDataSetRecordFormat formatEntry, int index)  
          throws IOException,NumberFormatException
    {
       int i=0;    
       String name=null;
       String description=null;
       String variableElementCount=null;
       String className=null;
       String unitName=null;
       int elementCount=0;
       int firstIndex=0;
       int dataLength=0;
       int len = 0;
       int[] dimensionArray = null;
       Node fieldNode=null;
      
       ArrayBuilder subfields = new ArrayBuilder(DataSetRecordFormatEntry.class, 10);
       int pIndex=1;
       for(;m < fieldList.getLength();m++)
       {
           fieldNode= fieldList.item(m);
           if(fieldNode.getNodeName().equals("field"))
           {
               // Reset for each field, so values from the previous field do not carry over when a
               // child element is absent.
               description=null;
               className=null;
               elementCount=0;
               dataLength=0;
               NamedNodeMap attribNodeMap=fieldNode.getAttributes();

               unitName= attribNodeMap.getNamedItem("units").getNodeValue();

               name= attribNodeMap.getNamedItem("name").getNodeValue();


               NodeList fieldChildren= fieldNode.getChildNodes();
               for(int n=0; n < fieldChildren.getLength();n++)
              {
                  Node childNode= fieldChildren.item(n);
                  if(childNode.getNodeName().equals("description"))
                  {
                       // As in readField, the description is the only child, or else the second
                       // child of the description element.
                       Node descNode=  childNode.getChildNodes().item(childNode.getChildNodes().getLength()==1 ? 0 : 1);

                       description= descNode.getNodeValue();
                       description=description.trim();
                  }
                  else if(childNode.getNodeName().equals("elementCount"))
                  { 
                      if(childNode.hasChildNodes())
                      {
                         NodeList arrayChildren=childNode.getChildNodes();
                         for(int p=0;p < arrayChildren.getLength();p++)
                         {
                             if(arrayChildren.item(p).getNodeName().equals("dims"))
                             {

                                 Node dimsNode=arrayChildren.item(p);

                                 NamedNodeMap dimsNodeAttribNodeMap=dimsNode.getAttributes();

                                 int dims=Integer.parseInt(dimsNodeAttribNodeMap.getNamedItem("dims").getNodeValue());

                                 Node arrayElements = dimsNode.getFirstChild();

                                 StringTokenizer tok=new StringTokenizer(arrayElements.getNodeValue());
                                 dimensionArray= new int[tok.countTokens()];
                                 int h=0;
                                 int arrLen=1;


                                 while(tok.hasMoreElements())
                                 {

                                    dimensionArray[h++]=Integer.parseInt(tok.nextToken()); 
                                    arrLen =arrLen *  dimensionArray[h-1];
                                 }

                                elementCount =arrLen;


                             }
                         } 

                      }
                      else
                      {
                         //Element count is an attribute of the elementCount
                          NamedNodeMap elementCountAttribNodeMap= childNode.getAttributes();
                          if( elementCountAttribNodeMap.getNamedItem("fixedCount") != null)
                                 {
                                     elementCount=Integer.parseInt(elementCountAttribNodeMap.getNamedItem("fixedCount").getNodeValue());
                                 }
                                 if( elementCountAttribNodeMap.getNamedItem("variableCount") != null)
                                 {
                                     isVariableLength=true;
                                     variableElementCount =elementCountAttribNodeMap.getNamedItem("variableCount").getNodeValue();
                                 }                                         

                      }

                  }
                  else if(childNode.getNodeName().equals("scalar"))
                  {
                      NamedNodeMap scalarAttribNodeMap= childNode.getAttributes();
                      className=scalarAttribNodeMap.getNamedItem("class").getNodeValue();
                      // Unlike readField, there is no "-" case, so len must be numeric here.
                      dataLength=Integer.parseInt(scalarAttribNodeMap.getNamedItem("len").getNodeValue());
                  }

              }

              // Keyword, units and terminator fields, names starting quote_ and descriptions
              // starting with quotation mark become SpareField. Any other field already classed
              // SpareField becomes SpareSubField, and the rest keep their class.
              if (!("keyword".equals(unitName)  || "units".equals(unitName) || "terminator".equals(unitName) ||
                      name.startsWith("quote_")  ||  (description != null && description.startsWith("quotation mark"))))
                      {
                        if ("SpareField".equals(className))
                        {
                          className = "SpareSubField";
                        }
                        
                      }
                      else
                      {
                          className = "SpareField";
                      }

              // Subfields are numbered from 1 within the group, independent of the caller's entry
              // index.
              subfields.addElement(newDataSetRecordFormatEntry(pIndex++, dataLength,  elementCount,
                               String.valueOf(elementCount), null,  name,  className,  unitName,  description,  null));

              len += (elementCount * dataLength);
             
             
              // The terminator field is added before stopping, so its size counts toward len.
              if(unitName.equals("terminator"))
              {
                  break;
              }
           }
       }
       
       formatEntry.entry= newDataSetRecordFormatEntry(index, dataLength, 1,
                			String.valueOf(1), (DataSetRecordFormatEntry[]) subfields.getArray(),"-",className,"-","-", null);  
       // Index 0 is the byte total; index 1 is the position of the terminator field, or the list
       // length when none was found.
       int[] lengthAndNum= new int[2];
       lengthAndNum[0]=len;
       lengthAndNum[1]=m;
    
       
       return( lengthAndNum);
    }
    
    
    


	/**
	 * Reads tab-separated subfield lines: count, data length, dimension, name, class, units and a
	 * description that may be quoted. A line belongs to the group only when its first value is 0
	 * and its data length is non-zero. Any other line is pushed back and reading stops, as it also
	 * does on end of input at the first value. Each subfield's size is added to minimumLength.
	 */
	protected DataSetRecordFormatEntry[] readSubfields(BufferedInputStream in)
		throws IOException, NumberFormatException
	{
		int fieldCount, dataLength, elementCount, fieldLength;
		String dimensionString, name, dataClassName, unitName, description,
			sectionHeading;
		DataSetRecordFormatEntry[] subfields;
		sectionHeading = null;

		int fieldIndex = 1;
		ArrayBuilder subfields1 = new ArrayBuilder(
			DataSetRecordFormatEntry.class, 10);
		for ( ; ; )
		{		
			// The reset below returns here, so the first two values of a line must fit within the
			// 25 bytes this mark allows.
			in.mark(25);
			try
			{
				fieldCount = Integer.parseInt (
					TabbedTextFile.readFirstField(in));
			}
			catch (EOFException eofEx)
			{
				break;
			}

                        
                        
			String dataLengthText;
			dataLength = Integer.parseInt(dataLengthText =
				TabbedTextFile.readNextField(in));
			/*
			*   Check whether this is a field entry, else return
			*/
			if (fieldCount != 0 || dataLength == 0)
			{
				// return the stream to the start of this line
				in.reset();
				break;
			}
			dimensionString = TabbedTextFile.readNextField(in);
			// Dimension text such as 2*3 is multiplied out to 6.
			elementCount = parseElementCount(dimensionString);
			name = TabbedTextFile.readNextField(in);
			dataClassName = TabbedTextFile.readNextField(in);
			unitName = TabbedTextFile.readNextField(in);
                        
                        
			// The description is the rest of the line, with surrounding double quotes removed.
			description = stripQuotes(TabbedTextFile.readLastField(in));
			fieldLength = elementCount * dataLength;
			// A zero count means the size is only known per record, so the record becomes variable
			// length while this field adds 0 to minimumLength.
			if (elementCount == 0)
			{
				isVariableLength = true;
			}
			subfields1.addElement(newDataSetRecordFormatEntry(
				fieldIndex, dataLength, elementCount,
				dimensionString, null, name, dataClassName,
				unitName, description, sectionHeading));
			++fieldIndex;
			minimumLength += fieldLength;
		}
		subfields = (DataSetRecordFormatEntry[]) subfields1.getArray();
                
                
		return(subfields);
	}



	/**
	 * Text-format counterpart of readAsciiSubFields: reads lines until a terminator line or end of
	 * input, and, unlike readSubfields, never pushes a line back. Lines whose first two values are
	 * both 0 are skipped; if such a line has terminator units, it ends the group without being
	 * added.
	 */
	protected DataSetRecordFormatEntry[] readAsciiSubfields(BufferedInputStream in)
		throws IOException, NumberFormatException
	{
            
            
		int fieldCount, dataLength, elementCount, fieldLength;
		String dimensionString, name, dataClassName, unitName, description,
			sectionHeading = null;

		int fieldIndex = 1;
                
		ArrayBuilder subfields1 = new ArrayBuilder(
			DataSetRecordFormatEntry.class, 10);

                
		for ( ; ; )
		{
                        
			try
			{
				fieldCount = Integer.parseInt (
					TabbedTextFile.readFirstField(in));
                               
       
                                if(fieldCount== -1) {
                                    // A count of -1 marks a line to skip; read the count from the next line
                                    TabbedTextFile.skipLine(in);
                                    fieldCount = Integer.parseInt (
					TabbedTextFile.readFirstField(in));
                                    
                                }
			}
			catch (EOFException eofEx)
			{
				break;
			}

                        
			String dataLengthText;
			dataLength = Integer.parseInt(dataLengthText =
				TabbedTextFile.readNextField(in));
			
			dimensionString = TabbedTextFile.readNextField(in);
                        
			elementCount = parseElementCount(dimensionString);
                    
			name = TabbedTextFile.readNextField(in);
			dataClassName = TabbedTextFile.readNextField(in);
			unitName = TabbedTextFile.readNextField(in);
                        
			description = stripQuotes(TabbedTextFile.readLastField(in));
			// Computed before the IntegerU1 rewrite below, so the contribution to minimumLength
			// uses the line's original length and count.
			fieldLength = elementCount * dataLength;
                        if (fieldCount == 0 && dataLength == 0)
                        {
                            if ("terminator".equals(unitName)) break;
                            continue;
                        }
                        
                        // A DSD line ends the whole read. The stream is drained to its end, and an
                        // empty array is returned in place of any subfields gathered so far,
                        // though their sizes stay in minimumLength.
                        if("DSD".equals(unitName))
                        {
                            // Consume the rest of the stream
                            int inChar=-1;
                            do
                             {
                                inChar =  in.read();
                                
                             }while(inChar >= 0);
                             return(new DataSetRecordFormatEntry[0]);
                        }
                         
                        // Single-byte unsigned integers are treated as one text string: a line of
                        // length 1 and count 12 becomes an AsciiString of length 12 and count 1.
                        if ("IntegerU1".equals(dataClassName))
                        {
                        	dataClassName = "AsciiString";
                        	dataLength = elementCount;
                        	elementCount = 1;
                        }
                        
			if (elementCount == 0)
			{
				isVariableLength = true;
			}
                        /*
                        Keywords, units, terminators and quotation marks
                        become spare fields; other spare fields become
                        spare subfields.
                        */
                        if (!("keyword".equals(unitName)  || "units".equals(unitName) || "terminator".equals(unitName) ||
                              name.startsWith("quote_")  ||  description.startsWith("quotation mark")))
                      {
                        if ("SpareField".equals(dataClassName))
                        {
                                dataClassName = "SpareSubField";
                        }
                        
                      }
                      else
                      {
                          dataClassName = "SpareField";
                      }
                     
			subfields1.addElement(newDataSetRecordFormatEntry(
				fieldIndex, dataLength, elementCount,
				dimensionString, null, name, dataClassName,
				unitName, description, sectionHeading));
			++fieldIndex;
			minimumLength += fieldLength;
			// A terminator with non-zero values is added before stopping; one whose first two
			// values are both zero was handled above without being added.
			if ("terminator".equals(unitName)) break;
		}
		DataSetRecordFormatEntry[] subfields =
			(DataSetRecordFormatEntry[]) subfields1.getArray();

		return(subfields);
	}



	/**
	 * All readers create entries through this method, so class-specific setup applies to both the
	 * DOM and the text formats. A Geolocation field gets two GeoCoordinate atoms, lat and lon.
	 * When the entry reports itself atomised, createAtomisedEntryList lists those atoms in place
	 * of the field.
	 */
	protected DataSetRecordFormatEntry newDataSetRecordFormatEntry(int fieldIndex,
		int dataLength, int elementCount, String dimensionString,
		DataSetRecordFormatEntry[] subfields, String fieldName,
		String dataClassName, String unitName, String description,
		String sectionHeading)
	{
		DataSetRecordFormatEntry entry = new DataSetRecordFormatEntry(fieldIndex,
			dataLength, elementCount, dimensionString, subfields,
			fieldName, dataClassName, unitName, description,
			sectionHeading);
		if ("Geolocation".equals(dataClassName))
		{
			entry.addAtom(4, 0, "lat", "GeoCoordinate", null,
				"Latitude");
			entry.addAtom(4, 4, "lon", "GeoCoordinate", null,
				"Longitude");
		}

		return(entry);
	}



	/**
	 * Stops at the first atomised entry and builds the flat list once; if no entry is atomised,
	 * atomisedEntries stays null.
	 */
	protected void atomiseEntries()
	{
		int	fCount = entryCount();
		Enumeration fieldFormats = entries();
		for (int i = 0;i < fCount; i++)
		{
			DataSetRecordFormatEntry fe =
				(DataSetRecordFormatEntry) fieldFormats.nextElement();
			if (fe.isAtomised())
			{
				createAtomisedEntryList();
				return;
			}
		}
	}



	/**
	 * Rebuilds the list from scratch in entry order. Each atomised entry is replaced by its atoms
	 * in its place, and every other entry is kept as is. An atomised entry with two atoms followed
	 * by a plain entry gives three items.
	 */
	protected void createAtomisedEntryList()
	{
		int	fCount = entryCount();
		Enumeration fieldFormats = entries();
		atomisedEntries = new Vector(fCount);
		for (int i = 0; i < fCount; i++)
		{
			DataSetRecordFormatEntry fe =
				(DataSetRecordFormatEntry) fieldFormats.nextElement();
			if (fe.isAtomised())
			{
				int	aCount = fe.getAtomCount();
				for (int j = 0; j < aCount; j++)
					atomisedEntries.addElement(fe.getAtom(j));
			}
			else atomisedEntries.addElement(fe);
		}
	}



	/**
	 * Writes one header row of six columns whose widths add up to 100%. Each cell opens a header
	 * cell, a font colour and bold text, and endTag(3) closes those three; the last call closes
	 * four, so the row is ended too.
	 */
	protected void metaDataHtmlTableHeader(HtmlPage page)
	{
		/*
		//  Write the table headers
		*/
		page.beginTableRow("BGCOLOR=#777777 ALIGN=center");
		page.beginTableHeaderCell("#777777", null,
			null, "5%", 0, 1, null, false);
		page.beginFontColor(0xFFFFFF);
		page.beginBoldText();
		page.add("#");
		page.endTag(3);
		page.beginTableHeaderCell("#777777", null,
			null, "45%", 0, 1, null, false);
		page.beginFontColor(0xFFFFFF);
		page.beginBoldText();
		page.add("Description");
		page.endTag(3);
		page.beginTableHeaderCell("#777777", null,
			null, "10%", 0, 1, null, false);
		page.beginFontColor(0xFFFFFF);
		page.beginBoldText();
		page.add("Count");
		page.endTag(3);
		page.beginTableHeaderCell("#777777", null,
			null, "10%", 0, 1, null, false);
		page.beginFontColor(0xFFFFFF);
		page.beginBoldText();
		page.add("Type");
		page.endTag(3);
		page.beginTableHeaderCell("#777777", null,
			null, "20%", 0, 1, null, false);
		page.beginFontColor(0xFFFFFF);
		page.beginBoldText();
		page.add("Size");
		page.endTag(3);
		page.beginTableHeaderCell("#777777", "left",
			null, "10%", 0, 1, null, false);
		page.beginFontColor(0xFFFFFF);
		page.beginBoldText();
		page.add("Units");
		page.endTag(4);
	}

	/**
	 * Writes a title table with the data set's name and description, then a two-row table giving
	 * the entry count and the record length. Variable records show the length as a lower bound,
	 * such as Variable (>120 bytes); fixed records show 120 bytes.
	 */
	protected void metaDataHtmlHead(HtmlPage page)
	{
		page.beginTable(null, null, 0, null, "100%", 0, 2, false);
		page.beginTableRow();
		page.beginTableCell(null, null, null, null, 0, 1,
			null, false);
		page.addHeading(getTitle(), 4);
		page.addParagraph(getDataSetEntry().getDescription());

		page.endTag();	// TD
		page.endTag(2);	// TR, TABLE
		page.addHeading("Record Format", 4);
		page.beginTable(null, null, 0, null, null, 0, 2, false);
		page.beginTableRow();

		page.addTableCell("<b>Fields</b>");
		// Counts every top-level entry, spare ones included, not the atomised list.
		page.addTableCell(Integer.toString(entryCount()));
		page.endTag();	// TR
		page.beginTableRow();

		page.addTableCell("<b>Record Length</b>");
		if (isVariableLength())
			page.addTableCell(new StringBuffer("Variable (>")
				.append(getMinimumLength())
				.append(" bytes)").toString());
		else page.addTableCell(new StringBuffer(
			String.valueOf(getMinimumLength()))
			.append(" bytes").toString());
		page.endTag();	// TR
		page.endTag();	// TABLE
	}

	/**
	 * Splits on '*' and multiplies the parts: 4*3*2 gives 24. Text without '*' is parsed whole,
	 * and non-numeric or empty text throws NumberFormatException.
	 */
	protected static int parseElementCount(String ecStr)
	{
		if (ecStr.indexOf('*') != -1)
		{
			StringTokenizer st = new StringTokenizer(ecStr, "*");
			int elementCount = Integer.parseInt((String)st.nextElement());
			while (st.hasMoreElements())
				elementCount *= Integer.parseInt((String)st.nextElement());
			return(elementCount);
		}
		else return(Integer.parseInt(ecStr));
	}

	/**
	 * Removes a leading double quote and, if there is one, a trailing one, so a value wrapped in
	 * quotes or with only an opening quote yields the inner text. Null, empty and unquoted text is
	 * returned unchanged.
	 */
	protected static String stripQuotes(String str)
	{
		if (str == null)
			return(str);
		if (str.length() == 0)
			return(str);
		if (str.charAt(0) != '"')
			return(str);
		int dL = str.length() - 1;
		if (str.charAt(dL) == '"')
			return(str.substring(1, dL));
		else return(str.substring(1));
	}

	/**
	 * Returns the zero-based position of the first entry equal to the given one, or -1 if none
	 * matches. With consecutive numbering this is one less than the entry's one-based fieldIndex.
	 */
	public int indexOf(DataSetRecordFormatEntry entry)
	{
		int idx = -1;
		Enumeration e = entries();
		int i=0;
		while (e.hasMoreElements()) {
			DataSetRecordFormatEntry element =
				(DataSetRecordFormatEntry) e.nextElement();
			if (element.equals(entry)) {
				idx = i;
				break;
			}
			i++;
		}
		return idx;
	}

	/**
	 * After the superclass removes the entry, every entry now at position idx or later has its
	 * fieldIndex lowered by one. With fields numbered 1, 2, 3, removing position 1 renumbers the
	 * former third field from 3 to 2, keeping getFieldEntry's one-based lookup in step.
	 */
	public MetaDataEntry removeEntry(int idx) {
		MetaDataEntry mde = super.removeEntry(idx);
		Enumeration e = entries();
		int i=0;
		while (e.hasMoreElements()) {
			DataSetRecordFormatEntry element = (DataSetRecordFormatEntry) e.nextElement();
			if (i >= idx) {
				element.fieldIndex--;
			}
			i++;
		}
		return mde;
	}

}
