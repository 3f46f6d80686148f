/*
 * Command-line tool that opens a PDS product file and writes chosen field values from one data set
 * as tab-separated text, one row per record, either to a file or to the tool's output stream.
 * getDefaultOptionArgumentGroup creates the option objects kept in the fields, and process and
 * childProcess read their parsed values, so that method must have run before process. After the
 * listing options are checked, writeData builds a Vector of ExtractedField objects, with nested
 * Vectors for fields repeated per parent element. It then records the largest element count of
 * each variable-length name over all records, writes a header row and the record rows, and pads
 * short rows with tabs so every row has as many columns as the header.
 */
package synerio.cli;

import synerio.EnviViewVersion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import pds.cli.ChildMakerCommandLine;
import pds.cli.PdsArgument;
import pds.io.PdsProductFile;

import sama.cli.Argument;
import sama.cli.ArgumentGroup;
import sama.dataset.DataSet;
import sama.dataset.DataSetRecord;
import sama.dataset.ExtractedField;
import sama.dataset.meta.DataSetRecordFormat;
import sama.dataset.meta.DataSetRecordFormatEntry;
import sama.util.Debug;

/**
 * Extract data from a PDS product file into a flat ascii file.
 *
 */
public final class Pds2Ascii extends ChildMakerCommandLine 
{
	private static final boolean DEBUG = false;
	/**
	 * Built once when the class loads and returned by getVersion.
	 */
	private static final String version		=	EnviViewVersion.versionString();
	/**
	 * The option objects below are replaced on each call to getDefaultOptionArgumentGroup; the
	 * same instances go into the returned group, so parsed values can be read back through these
	 * fields.
	 */
	private PdsArgument.ListDataSetArgument				listArg;
	private Pds2AsciiArgument.FieldListArgument		listFieldArg;
	private Pds2AsciiArgument.OutputFileArgument	outputFileArg;
	private Pds2AsciiArgument.DataSetArgument			dsArg;
	private Pds2AsciiArgument.FieldArgument			fieldArg;
	

public Pds2Ascii(String args[])
{
	super(args);
	
}

public static void main(String[] args)
{
	// main only constructs the tool and drops the instance, so any run must begin inside the
	// superclass constructor.
	new Pds2Ascii(args);	
}

public void printUsage( PrintStream outputStream )
{
	outputStream.println("\nUsage: Pds2Ascii [options] [ProductFile]\n");
	outputStream.println("Where options include:");
	outputStream.println("     -list                          list the datasets");
	outputStream.println("     -listfield dsname              list fields in a dataset");
	outputStream.println("     -ds dsname                     data set to get fields from");
	outputStream.println("     -field fieldname1, fieldname2  fields to get values from");
	outputStream.println("     -file fileName                 the file to output values to");
	
}
public final String getToolName()
{
		return "Pds2Ascii";
}
		
public String getVersion() {
		return version;
}
		
public void printHelp( PrintStream outputStream )
{
	outputStream.println("Pds2Ascii prints the values for fields specified to an ascii text file.");
	outputStream.println("It can be called via the command line or in a batch mode where commands");
	outputStream.println("are written in a file.");	
	outputStream.println("\r\n\ne.g.:  Pds2Ascii <options> <data files> ");
	outputStream.println("\t<data files> is the directory or file to checked.");
	outputStream.println("\r\n or \tPds2Ascii -b <batch file>");
	outputStream.println("\t<batch file> is the file containing a list of commands will be .");
	outputStream.println("\texecuted sequentially. e.g. each line would look like.");
	outputStream.println("\r\n\t <options> <data files> \r\n");
	outputStream.println("\r\n or \tPds2Ascii -h(elp) <option>\r\n");
	outputStream.println("\tHelp information and examples. No product name has to be specified");
	outputStream.println("\tInformation about an option can also be requested by adding the name");
	outputStream.println("\tof the option e.g. Pds2Ascii -help list \n");	
}

public String getFileExtension(){
	return ".txt";
}

// gets the default set of arguments.
public ArgumentGroup getDefaultOptionArgumentGroup()
{
	listArg = new PdsArgument.ListDataSetArgument();
	listFieldArg = new Pds2AsciiArgument.FieldListArgument();
	outputFileArg = new Pds2AsciiArgument.OutputFileArgument();
	dsArg = new Pds2AsciiArgument.DataSetArgument();
	fieldArg = new Pds2AsciiArgument.FieldArgument();
	// The order of this array is the order the options are grouped in; the fields above keep
	// direct references to the same objects.
	return new ArgumentGroup.OptionsArgumentGroup(
			new Argument[]{listArg,listFieldArg,dsArg,fieldArg,outputFileArg});	
}

public void process(File file, ArgumentGroup[] argumentGroups) throws Exception 
{
	// A set output option yields a File; when it is absent, outputFile stays null and childProcess
	// writes to the output stream instead.
	File outputFile = null;
	if ( outputFileArg.getValues() != null ){
		outputFile = (File) outputFileArg.getValues();
	}
	// check a file can be opened at this location.
	if ( outputFile != null ){
		try{
			// Opening and closing the stream creates the file, or empties it if it exists, before
			// any data is written. A failure becomes an IllegalArgumentException naming the
			// option's first accept string.
			FileOutputStream fos = new FileOutputStream(outputFile);
			fos.close();
		}catch(IOException e){
			throw new IllegalArgumentException("-"+ outputFileArg.getAcceptStrings()[0]
			  + " \nThe output file " + outputFile.getAbsolutePath()
			  + " cannot be created. \n"
			  + "Please ensure directory exists. ");
		}
		
	}
	childProcess(file, outputFile, argumentGroups);
}

public void childProcess(File file, File outFile, ArgumentGroup[] argumentGroups) throws Exception
{	
	PrintStream outStream = getOutputStream();
	outStream.println("Processing file " + file.getAbsolutePath());
	PdsProductFile product = openPdsFile( file );
	// A null product means the file could not be opened as a product; this file is skipped without
	// an error.
	if ( product == null ){
		return;
	}
	// Listing data sets is checked before listing fields, so if both options are given only the
	// data sets are listed; either one ends the run for this file.
	if ( listArg.getValues() != null ){
		listArg.listDataSets(product, outStream);
		return;
	}
	if ( listFieldArg.getValues() != null ){
		listFieldArg.listFields(product, outStream);
		return;
	}
	// Without -ds, ds stays null and is still passed to verifyFields; if field names come back,
	// writeData then only prints "no dataset".
	DataSet ds = null;
	// check for the DataSet argument
	if ( dsArg.getValues() != null ){
		ds = dsArg.getSpecifiedDataSet(product);
	}
	// check that fields argument is specified and valid.
	String[] fieldNames = null;
	if ( fieldArg.getValues() != null ){
		fieldNames = fieldArg.verifyFields(ds);
	}
	if ( fieldNames == null ){
		throw new IllegalArgumentException("No field Names Specified \nPlease use -f or " +
			 "-field to specify a field to extract" );
	}
	// The FileWriter replaces the empty file left by the check in process.
	PrintWriter output = null;
	if ( outFile != null ){
		outStream.println("outputing to values to " + outFile.getAbsolutePath());	
		output =  new PrintWriter(new FileWriter(outFile));
	}else{
		outStream.println("no file, using outStream");
		output =  new PrintWriter(outStream);		
	}	
	try{
	writeData(ds, fieldNames, outStream, output);	
	}finally{
	// Closing flushes the remaining text. With no output file it is only flushed, because
	// PrintWriter closes the stream it wraps and later batch lines still write to outStream.
	if ( outFile != null ){
		output.close();
	}else{
		output.flush();
	}
	}
}


/**
 * fields has the record index entry at position 0, then one item per requested name, either an
 * ExtractedField or a sub-Vector of them. Any exception, including NoSuchElementException for an
 * unknown name, has its stack trace printed and is rethrown as IllegalArgumentException.
 */
private void writeData(DataSet ds, String[] fieldNames,
  PrintStream outStream, PrintWriter outputFile ){	
	// extract the data from the selected fields
	if ( ds != null ){
		DataSetRecord dsr;		
		
		try{
			dsr = ds.newDataSetRecord();
			// get the format of the records.
			DataSetRecordFormat format = dsr.getDataSetRecordFormat();
			// create the list that will hold it all
			Vector fields = new Vector();
			// create an extracted field with the
			// RECORD INDEX and add it to the vector.
			fields.addElement(
			  new ExtractedField(ds, DataSet.recordIndexEntry));
			for ( int f=0; f < fieldNames.length; f++ ){
				DataSetRecordFormatEntry entry = getFieldFormat(format, fieldNames[f]);
				// A subfield of an array parent goes in its own sub-Vector, so the writers repeat
				// its columns once per parent element.
				if ( entry.isSubfield() && entry.getParentEntry().isArray() ){
					Vector subVector = new Vector();
					subVector.addElement(new ExtractedField(ds, entry) );
					fields.addElement(subVector);
				}else if ( entry.getMinimumElementCount() != 1 && entry.isComplexField()){
					Vector subVector = new Vector();
					addExtractedFields(ds, entry, subVector );
					fields.addElement(subVector);
				}
				else{
					// add all extracted fields for this to the main list.
					addExtractedFields(ds, entry, fields);				
				}
			}
			// find the maximum elements for any field/subfield 
			Hashtable maxElements =  calculateMaximumElements(fields, ds);
			// write the field names.
			writeHeaders(outputFile, fields, maxElements);	
			// write the data from each field.
			writeDataToFile( outputFile, fields, ds, maxElements );	
			
		} catch(Exception exception){
			exception.printStackTrace();
			throw new IllegalArgumentException("Execption thrown reading field values. "
			  + exception.getMessage());
		}
	}else{
		outStream.println(  "   no dataset" );
	}
}
/**
 * Gets the DataSetFormatEntry that matches the given IDL field name.
 * The returned value will be a simple entry, subfield entry or
 * a virtual atom entry.
 * @param recordFormat the record format to search.
 * @param idlFieldName the IDL field name of the field to find.
 * @return the DataSetRecordFormatEntry that matches the field name,
 * NoSuchElementException if no field matching the field name is
 * found.
 */
public static DataSetRecordFormatEntry getFieldFormat(DataSetRecordFormat recordFormat,
															String idlFieldName) {

	// Names take the form parent.field$atom. For example "POS.XYZ$X" gives parent "POS", field
	// "XYZ" and atom "X". Only the first dot and the first dollar split the name, and a dot or
	// dollar at position 0 is not treated as a separator.
	String fieldName = null;
	String parentName = null;
	String atomName = null;
	DataSetRecordFormatEntry fe;

	// examine the field name to see if it contains a parent dot name.
	int dot = idlFieldName.indexOf('.');
	if (dot > 0) {
		parentName = idlFieldName.substring(0, dot);
		fieldName = idlFieldName.substring(dot + 1);
	} else {
		fieldName = idlFieldName;
	}

	// examine the field name to see if it contains an atom name.
	int dollar = fieldName.indexOf('$');
	if (dollar > 0) {
		atomName = fieldName.substring(dollar + 1);
		fieldName = fieldName.substring(0, dollar);
	}

	try {
		// return the found field entry.
		if (parentName != null) {
			fe = (DataSetRecordFormatEntry)recordFormat.getEntry(parentName);
			fe = fe.getSubfieldEntry(fieldName);
		} else {
			fe = (DataSetRecordFormatEntry)recordFormat.getEntry(fieldName);
		}
	} catch (Exception e){
		Debug.printStackTrace(e);
		throw new NoSuchElementException(idlFieldName);
	}

	// If atom name was specified then find atom and return it
	if (atomName != null) {
		// The atom is matched by exact name; if none of the field's atoms matches, the whole name
		// is reported as not found.
		int A = fe.getAtomCount();
		for ( int i=0; i<A; i++){
			DataSetRecordFormatEntry.Atom ae = fe.getAtom(i);
			if (atomName.equals(ae.getAtomName())){
				return ae;
			}
		}
		throw new NoSuchElementException(idlFieldName);
	}

	// return the find entry	
	return fe;
}

/**
 * Subfields are numbered from 1 to getSubfieldCount inclusive. Each atom of an atomised entry is
 * added as its own ExtractedField, in order and next to the others, which the writers rely on when
 * they read atom names and values at f+a or sf+a.
 */
private void addExtractedFields(DataSet ds, DataSetRecordFormatEntry entry, 
  Vector vector){
	// comlex field, step through each subfield 
	if ( entry.isComplexField() ) {
		for(int sf=1; sf <= entry.getSubfieldCount(); sf++) {
			DataSetRecordFormatEntry subFieldEntry = entry.getSubfieldEntry(sf);
			if(subFieldEntry.isAtomised()) {
				for(int a=0; a < subFieldEntry.getAtomCount() ; a++) {
					vector.addElement
						(new ExtractedField(ds, subFieldEntry.getAtom(a)) );
				}
			} else {
				vector.addElement(
				  new ExtractedField(ds, subFieldEntry) );
			}
		}
	}else if ( entry.isAtomised() ){
		// it is an atomised field.
		for(int a=0; a < entry.getAtomCount() ; a++) {
			vector.addElement(
			  new ExtractedField(ds, entry.getAtom(a)) );
		}
	}else{
		// single element field.
		vector.addElement(
		  new ExtractedField(ds, entry) );
	
	}												
}

/**
 * Column counts come from record 1 plus the padding from CheckForExtra, so a variable-length field
 * gets as many columns as its largest record. For example, a maximum of 5 with 3 elements in
 * record 1 gives 3 + 2 = 5 headers.
 */
private void writeHeaders(PrintWriter outputFile, Vector fields,
  Hashtable maxElements ) throws IOException
{
	for ( int f=0; f < fields.size(); f++ ){

		if (  fields.elementAt(f) instanceof Vector ){
			Vector subVector = (Vector) fields.elementAt(f);
			ExtractedField eField = ((ExtractedField) subVector.elementAt(0));
			// Parent elements are counted for record 1 and padded to the parent's maximum, and
			// every subfield header is prefixed with "parent[p].".
			int parentCount = eField.getParentElementCount(1);
			int parentExtra = CheckForExtra(maxElements,
			  eField.getParentEntry().getFieldName(), parentCount);		
			for ( int p=0; p < parentCount + parentExtra; p++ ){
				for (int sf = 0  ; sf < subVector.size(); sf++){
					eField = (ExtractedField) subVector.elementAt(sf);
					int elements = eField.getElementCount(1);
					int extra = CheckForExtra(maxElements,
					  eField.getFullName(), elements);
					DataSetRecordFormatEntry entry = eField.getFieldMetaEntry();
					String parentName = eField.getParentEntry().getFieldName()
					  + '[' + p + "].";
					// Field is Atomised, so get the atoms of the orginal subField.
					if ( entry.isAtom() && (elements > 1 || extra > 0) ){
						int atoms = ((DataSetRecordFormatEntry.Atom)entry)
						  .getAtomisedEntry().getAtomCount();
						String fieldName = parentName
						  + ((DataSetRecordFormatEntry.Atom)entry).getAtomisedEntry().getFieldName();
						// step through each element
						for ( int e=0; e < elements + extra; e++){
							// step through each atom
							for (int a=0; a < atoms; a++){
								outputFile.print(fieldName + '[' + e
								 + "]." + ((DataSetRecordFormatEntry.Atom)
								   (((ExtractedField)subVector.elementAt(sf+a)))
									.getFieldMetaEntry()).getAtomName() + "\t"
								 );	
							}
						}
						sf = sf + atoms -1;
					}else if (elements == 1 && extra == 0 ){
						outputFile.print(parentName + eField.getTitle() + "\t");
					}else{
						for ( int e=0; e < elements + extra; e++){
							outputFile.print(parentName + eField.getTitle() + 
								'[' + e + "]\t");	
						}
					}
				}
			}
		}else{

			ExtractedField eField = (ExtractedField) fields.elementAt(f);
			int elements = eField.getElementCount(1);
			int extra = CheckForExtra(maxElements, eField.getFullName(), elements);
			DataSetRecordFormatEntry entry = eField.getFieldMetaEntry();
			// Field is Atomised, so get the atoms of the orginal subField.
			if ( entry.isAtom() && (elements > 1 || extra > 0) ){
				int atoms = ((DataSetRecordFormatEntry.Atom)entry).getAtomisedEntry().getAtomCount();
				String fieldname = 
				  ((DataSetRecordFormatEntry.Atom)entry).getAtomisedEntry().getFieldName();
				// step through each element
				for ( int e=0; e < elements +extra; e++){
					// step through each atom
					for (int a=0; a < atoms; a++){
						outputFile.print(fieldname + '[' + e
						 + "]." + ((DataSetRecordFormatEntry.Atom)
						   (((ExtractedField)fields.elementAt(f+a)))
							.getFieldMetaEntry()).getAtomName() + "\t"
						 );	
					}
				}
				// For example, an atomised field with atoms X, Y and Z and 2 elements prints
				// F[0].X F[0].Y F[0].Z F[1].X F[1].Y F[1].Z, and f then skips Y and Z.
				f = f + atoms -1;
			}else if (elements == 1 && extra == 0 ){
				outputFile.print(eField.getFullName() + "\t");
			}else{
				for ( int e=0; e < elements +extra; e++){
					outputFile.print(eField.getFullName() + '[' + e + "]\t");	
				}
			}
		}
	}
	outputFile.println();
	outputFile.flush();
}

private void writeDataToFile(PrintWriter outputFile, Vector fields, DataSet ds, 
  Hashtable maxElements) throws IOException{

	// Records are numbered from 1 to getRecordCount inclusive; each row uses that record's own
	// element counts.
	int records = ds.getRecordCount();
	for ( int r =1; r <= records; r++){
		for ( int f=0; f < fields.size(); f++ ){
			if (  fields.elementAt(f) instanceof Vector ){
				Vector subVector = (Vector) fields.elementAt(f);
				ExtractedField eField = ((ExtractedField) subVector.elementAt(0));
				int parentCount = eField.getParentElementCount(r);
				int parentExtra = CheckForExtra(maxElements,
				  eField.getParentEntry().getFieldName(), parentCount);		
				// Only the parent elements this record actually has are written; the missing ones
				// up to the parent maximum are padded afterwards in one step by the Vector
				// overload of addExtraTabs.
				for ( int p=0; p < parentCount; p++ ){
					for (int sf = 0  ; sf < subVector.size(); sf++){
						eField = (ExtractedField) subVector.elementAt(sf);
						int elements = eField.getElementCount(r);
						int extra = CheckForExtra(maxElements,
						  eField.getFullName(), elements);
						DataSetRecordFormatEntry entry = eField.getFieldMetaEntry();
						// Field is Atomised, so get the atoms of the orginal subField.
						if ( entry.isAtom() && (elements > 1 || extra > 0) ){
							int atoms = ((DataSetRecordFormatEntry.Atom)entry)
							  .getAtomisedEntry().getAtomCount();
							// step through each element
							for ( int e=0; e < elements; e++){
								// step through each atom
								for (int a=0; a < atoms; a++){
									outputFile.print(
									 ((ExtractedField)subVector.elementAt(sf+a))
									 .getStringValue(r, p, e) + "\t");
								}
							}
							// Each missing element stands for one column per atom, so the padding
							// is extra times atoms. For example, 2 atoms with a maximum of 4
							// elements and 1 present gives 3 × 2 = 6 tabs.
							addExtraTabs(outputFile,extra*atoms);
							sf = sf + atoms -1;
						}else {
							for ( int e=0; e < elements; e++){
								outputFile.print(eField.getStringValue(r, p, e) + "\t");
							}
							// Pads to the maximum element count. For example, a maximum of 5 with
							// 2 values in this record prints 2 values and 3 tabs.
							addExtraTabs(outputFile,extra);
						}
					}
				}
				addExtraTabs(outputFile,parentExtra,subVector, maxElements);
			}else{

				ExtractedField eField = (ExtractedField) fields.elementAt(f);
				int elements = eField.getElementCount(r);
				int extra = CheckForExtra(maxElements, eField.getFullName(), elements);
				DataSetRecordFormatEntry entry = eField.getFieldMetaEntry();
				// Field is Atomised, so get the atoms of the orginal subField.
				if ( entry.isAtom() && (elements > 1 || extra > 0) ){
					int atoms = ((DataSetRecordFormatEntry.Atom)entry).getAtomisedEntry().getAtomCount();
					// step through each element
					for ( int e=0; e < elements; e++){
						// step through each atom
						for (int a=0; a < atoms; a++){
							outputFile.print(((ExtractedField)fields.elementAt(f+a))
							  .getStringValue(r, e) + "\t");
						}
					}
					addExtraTabs(outputFile,extra*atoms);
					// Skips the atoms already printed from fields.elementAt(f+a), as in
					// writeHeaders.
					f = f + atoms -1;
				}else{
					for ( int e=0; e < elements; e++){
						outputFile.print( eField.getStringValue(r, e) + "\t");
					}
					addExtraTabs(outputFile,extra);
				}
			}
		}
		// Each record is flushed as soon as its row is complete.
		outputFile.println();
		outputFile.flush();
	}
}

/**
 * Variable-length parents are keyed by the parent field name and variable-length fields by their
 * full name. Names left out of the table get no padding from CheckForExtra, so their element count
 * is taken as the same for every record.
 */
private Hashtable calculateMaximumElements(Vector fields, DataSet ds) throws IOException{
	Hashtable maxElements = new Hashtable();
	for ( int f=0; f < fields.size(); f++ ){
		if (  fields.elementAt(f) instanceof Vector ){
			Vector subVector = (Vector) fields.elementAt(f);

			ExtractedField eField = ((ExtractedField) subVector.elementAt(0));
			if ( eField.getParentEntry().isVariableLength() ){
				maxElements.put(eField.getParentEntry().getFieldName(),
				  new Integer(maxElementsForParent(eField, ds)));		
			}
			for (int sf = 0  ; sf < subVector.size(); sf++){
				eField = (ExtractedField) subVector.elementAt(sf);
				if ( eField.getFieldMetaEntry().isVariableLength() ){
					maxElements.put(eField.getFullName(),
					  new Integer(maxElementsForField(eField, ds)));
				}
			}
		}else{
			ExtractedField eField = (ExtractedField) fields.elementAt(f);
			if ( eField.isVariableLengthPerRecord() ){
				maxElements.put(eField.getFullName(),
				  new Integer(maxElementsForField(eField, ds)));
			}
		}
	}
	return maxElements;
}


/**
 * Scans every record for the largest element count; a data set with no records gives 0.
 */
private int maxElementsForField(ExtractedField field, DataSet ds) throws IOException{
	int records = ds.getRecordCount();
	int max = 0;
	for ( int r =1; r <= records; r++){
		int element = field.getElementCount(r);
		if ( element > max ){
			max = element;
		}
	}
	return max;
}

/**
 * Same scan as maxElementsForField, but over the parent element counts.
 */
private int maxElementsForParent(ExtractedField field, DataSet ds) throws IOException{
	int records = ds.getRecordCount();
	int max = 0;
	for ( int r =1; r <= records; r++){
		int element = field.getParentElementCount(r);
		if ( element > max ){
			max = element;
		}
	}
	return max;
}


/**
 * Returns the stored maximum minus the given count, or 0 for names not in the table. Because the
 * maximum is taken over all records, the result is not negative for any record's own count.
 */
private int CheckForExtra(Hashtable maxElements, String name, int elements ){
	Object obj= maxElements.get(name);
	if (obj != null) {
		return ((Integer) obj).intValue() - elements;
	}else{
		return 0;
	}
}

/**
 * Zero or a negative count prints nothing.
 */
private void addExtraTabs(PrintWriter output, int extra){
	for ( int i=0; i < extra; i++){
		output.print("\t");
	}
}

/**
 * For each missing parent element, every entry in the sub-Vector contributes its padded element
 * count in tabs. For example, an atomised subfield with 3 atoms and a maximum of 2 gives 3 × 2 = 6
 * tabs, the same width its values take in writeDataToFile.
 */
private void addExtraTabs(PrintWriter output, int extra, Vector vector,
  Hashtable maxElements) throws IOException{
	for ( int i=0; i < extra; i++){
	for ( int sf = 0; sf < vector.size(); sf++){
			ExtractedField eField = (ExtractedField) vector.elementAt(sf);
			int elements = eField.getElementCount(1);
			elements = elements + CheckForExtra(maxElements, eField.getFullName(), elements); 
			addExtraTabs(output, elements);
					}
	}
}

}
