package sama.dataset.meta;

import java.io.IOException;
import java.io.InputStream;
import java.util.NoSuchElementException;

import sama.util.Cache;
import sama.util.HtmlPage;

/**
 A <code>DataFileFormat</code> encapsulates the format of a collection of
 {@link sama.dataset.DataSet DataSet}s containing their own
 {@link sama.dataset.DataSetRecord DataSetRecord}s.

 The DataFileFormat provides a way to reference a collection of DataSets.
 It contains a list of
 {@link DataFileFormatEntry DataFileFormatEntry} objects.  Each
 DataFileFormatEntry object represents a DataSet type included in
 this format.  The DataFileFormatEntry object contains descriptive information
 about the type of data in the DataSet as well as references to the
 DataSet class used to encapsulate the type of data and a reference to
 the DataSetRecordFormat used to describe the structure of a record in the
 type of DataSet.

 The DataFileFormat and its related metadata classes are wrappers
 around a special SAMA metadata file that can be associated with a
 data file.  The details of the layout of this metadata file can be
 found in
 {@link DataFileFormat#read(InputStream in)
 DataSetFormat:read(in)}.
*/
public  class DataFileFormat extends MetaFormat {

  /**
   * The base class stores the entry. The meta file it names is then read, so construction fails
   * with IOException if that file cannot be read.
   */
  protected DataFileFormat(MetaIndex metaIndex, MetaIndexEntry entry)
      throws IOException, NoSuchElementException {

    // Note: this function is partially implemented by the base
    // MetaFormat class
    super(metaIndex, entry);

    // Read in the meta data for this file of multiple data sets.
    readMetaFile(entry.getMetaFileName());      // throws IOException

  }

  public final MetaIndexEntry getMetaIndexEntry() {
    return (MetaIndexEntry)entry;
  }

  /**
    Gets the <code>DataFileFormatEntry</code> based on the DataSet name.
    @param dataSetName The name of the DataFileFormatEntry to return.
    @return The DataFileFormatEntry with the given dataset type name.
  */
  public DataFileFormatEntry getDataSetEntry(String dataSetName) {
    return (DataFileFormatEntry)getEntry(getEntryIndex(dataSetName));
  }

  public DataFileFormatEntry getDataSetEntry(int dataSetEntryIndex) {
    return (DataFileFormatEntry)getEntry(dataSetEntryIndex);
  }

  /**
  <b>setDefaultClass </b> 
  <p>
  This sets the default class of a Format entry; it is
  the class used to hold the data in the entry.
  Other than subclassing DataSet or DataSetRecord there is no requirement
  that the class have any specific relationship with the DFF.
  The class is only set when the entry still uses the generic default class.
  @param dfF          the entry to update
  @param defaultClass the new default class
  */
    public void setDefaultClass(DataFileFormatEntry dfF, Class defaultClass) {
        
        dataSetClass = (null == dataSetClass) ? classForName("sama.dataset.DataSet") 
        : dataSetClass;

        // Accepts a class that extends either DataSet or DataSetRecord. Anything else throws
        // IllegalArgumentException before the entry is touched.
        boolean isExtendedClass = dataSetClass.isAssignableFrom(defaultClass);
        if(!isExtendedClass) {
            
            dataSetRecordClass = (null == dataSetRecordClass) ? 
                classForName("sama.dataset.DataSetRecord") : dataSetRecordClass;
            
            isExtendedClass = dataSetRecordClass.isAssignableFrom(defaultClass);
            if (!isExtendedClass) {
                throw new IllegalArgumentException(defaultClass.getName() + " cannot be made " +
                    "the default class of " + dfF.getDataSetTypeName() +
                    " as it doesn't extend DataSet or DataSetRecord"  );
            }
        }

        //preserve any non default setting already in the entry
        if (null != dfF.dataClass && dfF.dataClass != DataFileFormat.defaultClass) {
            return;
        }
        
        // dfF.dataClassName must be non-null here, since equals is called on it.
        if(!dfF.dataClassName.equals(genericRecordClassName)) return;
        
        dfF.dataClassName = defaultClass.getName();
        dfF.dataClass = defaultClass;
    }
    
    public DataSetRecordFormat getDataSetRecordFormat(String dataSetName)
        throws IOException, NoSuchElementException {
            DataFileFormatEntry dataSetEntry = getDataSetEntry(dataSetName);

            return getDataSetRecordFormat(dataSetEntry);

    }
    
    /**
     * Formats are cached per entry, so repeated lookups return the same DataSetRecordFormat
     * instance.
     */
    public DataSetRecordFormat getDataSetRecordFormat(DataFileFormatEntry entry)
        throws IOException, NoSuchElementException {

        //first a cache look up
        DataSetRecordFormat dsrfEntry = (DataSetRecordFormat) dsrCache.find(entry);
        if (dsrfEntry != null) {
            return dsrfEntry; //found it. Return Success
        }
        //not cached, so make a new one
        dsrfEntry = newDataSetRecordFormat(entry);
        dsrCache.add(entry, dsrfEntry);
        return dsrfEntry ;
    }

    /**
     * Cache created with 20 as its size argument.
     */
    private Cache dsrCache = new Cache( 20);

    /**
     * The id is treated as a data set name.
     */
    public MetaData getMeta(String id) throws IOException {
        return getDataSetRecordFormat(id);
    }

  /**
    Gets the title of the metadata collection.  Used for metadata HTML
    output.
  */
  protected String getTitle() {
    return (getMetaIndexEntry().getDataType());
  }

/**
  The default class used to instantiate the objects
  referenced by this Class.  This is a DataSet object.
  */

  private static final Class defaultClass = (null == DataFileFormat.dataSetClass)
      ? (DataFileFormat.dataSetClass = classForName("sama.dataset.DataSet")) : DataFileFormat.dataSetClass;

    /**
     * Marks an entry as still using the generic class. It must stay below defaultClass, because
     * static fields initialize in textual order.
     */
    private static final String genericRecordClassName = defaultClass.getName();

    /**
     * Must keep no initializer. The defaultClass initializer assigns this field first, and an
     * explicit "= null" here would reset it afterwards.
     */
    static Class dataSetClass;
    static Class dataSetRecordClass;

    /**
     * Turns the checked ClassNotFoundException into an Error so this can be called from static
     * initializers.
     */
    static Class classForName(String className) throws NoClassDefFoundError {
        try{
            return Class.forName(className);
        }catch (ClassNotFoundException e){
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

  protected Class getDefaultClass() {
    return (defaultClass);
  }

  /**
   * The first child of the document must be the format element. Each "linkToRecord" child needs
   * "link", "name" and "class" attributes. If one is missing, getNamedItem returns null and
   * getNodeValue throws NullPointerException.
   */
  protected void read(InputStream in) throws IOException, NumberFormatException {
    // read, process and parse file

     String insFileName = null, insName = null, className = null, description = null;
    DecoderReader reader = new  DecoderReader();
    org.w3c.dom.Document insDoc = reader.createDocumentFromStream(in);
    org.w3c.dom.Node formatNode = insDoc.getFirstChild();
    org.w3c.dom.NodeList insList = formatNode.getChildNodes();
    for (int i = 0; i < insList.getLength(); i++) {
      org.w3c.dom.Node insNode = insList.item(i);
      if (insNode.getNodeName().equals("linkToRecord")) {
        // Reset per record so one record's description never carries over to the next.
        description = null;
        org.w3c.dom.NamedNodeMap attribNodeMap = insNode.getAttributes();
        insFileName = attribNodeMap.getNamedItem("link").getNodeValue();
        insName = attribNodeMap.getNamedItem("name").getNodeValue();
        className = attribNodeMap.getNamedItem("class").getNodeValue();
        org.w3c.dom.NodeList fieldChildren = insNode.getChildNodes();
        for (int n = 0; n < fieldChildren.getLength(); n++) {
          org.w3c.dom.Node childNode = fieldChildren.item(n);
          if (childNode.getNodeName().equals("description")) {
            // Only the second child node of the description element is read.
            org.w3c.dom.Node descNode = childNode.getChildNodes().item(1);
            if (descNode != null)
              description = descNode.getNodeValue();
          }
        }
        if (className.equals("-"))  // symbol represents missing value
          className = genericRecordClassName;
        if (description == null)
          description = " ";
        // The name attribute serves as both the type name and the descriptive name.
        addEntry(newDataFileFormatEntry(insName, className, insFileName, insName, description));
      }
    }

  }

  protected DataFileFormatEntry newDataFileFormatEntry(String dataSetTypeName,
      String dataClassName,
      String dataSetRecordMetaFileName,
      String dataSetDescriptiveName,
      String dataSetDescription) {
        return (new DataFileFormatEntry(dataSetTypeName, dataClassName,
            dataSetRecordMetaFileName,
            dataSetDescriptiveName, dataSetDescription));
  }

    /**
     * Subclasses can override this to build another record format type. Whatever it returns is
     * cached by getDataSetRecordFormat.
     */
    protected DataSetRecordFormat newDataSetRecordFormat(DataFileFormatEntry entry) throws IOException {
        return (new DataSetRecordFormat(metaIndex, entry));
    }

    /**
  * Specialize metaDataHtmlHead() to output a description of the data
  * file this format describes to HTML file.
  */
    protected void metaDataHtmlHead(HtmlPage page) {
        page.beginTable(null, null, 0, null, "100%", 0, 2, false);
        page.beginTableRow();
        page.beginTableCell(null, null, null, null, 0, 1, null, false);
        page.addHeading(getTitle(), 3);
        page.addParagraph(getMetaIndexEntry().getDescription());
        page.endTag();
        page.endTag(2);
        page.addHeading("File Structure", 4);
        page.beginTable(null, null, 0, null, null, 0, 2, false);
        page.beginTableRow();
        page.addTableCell("<b>" + "Data Sets" + "</b>");
        // Shows one count per "linkToRecord" entry read.
        page.addTableCell(Integer.toString(entryCount()));
        page.endTag(); // /TR
        page.endTag(); // /TABLE
    }


  /**
   * Empties the record format cache before base finalization.
   */
  protected void finalize() throws Throwable{
    dsrCache.clear();
    super.finalize();
  }
}
