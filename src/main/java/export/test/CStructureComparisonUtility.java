/*
 * Compares the typedef structs of two C source files and writes the differences to a text file in
 * an output directory. Each file is read line by line into a CFile list of CStruct lists, each
 * holding one CNode per member line. main checks the three arguments and the constructor does the
 * whole run. Struct presence is judged by name alone and member presence by name and type, through
 * list contains calls that use their equals methods. An IOException is printed, not rethrown.
 */
package export.test;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;

/** Standalone utility to compare definitions within two C Files
 *  and create ouput file on this differences         
 * 
 */
public class CStructureComparisonUtility {
	/**
	 * Only lines containing this text start a struct. The name runs from after the underscore up
	 * to "{", or to the end of the line when the brace is on a later line.
	 */
	private static final String STRUCT_STRING = "typedef struct _";
	/**
	 * Any line holding this character marks the struct body as closed, so a later line with the
	 * struct name can end it.
	 */
	private static final String CLOSE_STRUCT_STRING = "}";
	
	public CStructureComparisonUtility(final String refFileName, final String newFileName,
									   final String outDir)
	{		
		try {
			final CFile refCFile = createStructs(refFileName);
			final CFile newCFile = createStructs(newFileName);
			
			// The report name joins both base names after the last '/', with dots made
			// underscores. For "in/a.h" and "in/b.h" this gives "a_hb_h.txt".
			String compFileName = refFileName.substring(refFileName.lastIndexOf('/')+1) +
   								  newFileName.substring(newFileName.lastIndexOf('/')+1);
			
			compFileName = compFileName.replace('.','_');
			compFileName = compFileName + ".txt";

			final File compFile = new File(outDir,compFileName);
			final FileWriter fileWriter = new FileWriter(compFile); 
			try {
			
			fileWriter.write("Comparison between " + refFileName + " :: " + newFileName + "\n");
			fileWriter.write("Number of Structures "+ refCFile.size() + " :: " +
						     newCFile.size() + "\n");
			fileWriter.write("Not in the New File \n");
			fileWriter.write("\n\n");
			// Writes reference structs with no same-named struct in the new file.
			Iterator it = refCFile.iterator();
			while (it.hasNext()) {
				Object next = it.next(); 
				
				if (!newCFile.contains(next)) {
					fileWriter.write(next + " \n");
				}
			}

			fileWriter.write("\n\n");
			fileWriter.write("Not in the Old File \n");
			fileWriter.write("\n\n");
			// New structs absent from the reference are written; the rest go to simular to be
			// compared member by member.
			it = newCFile.iterator();
			final LinkedList simular = new LinkedList();
			while (it.hasNext()) {
				Object next = it.next(); 
				
				if (!refCFile.contains(next)) {
					fileWriter.write(next + " \n");
				} else {
					simular.add(next);
				}
			}
			fileWriter.write("\n\n");
			it = simular.iterator();
			while (it.hasNext()) {
				final CStruct refStruct = (CStruct)it.next();
				// Pairs each struct from simular, which came from the new file, with its
				// same-named struct in refCFile.
				final CStruct newStruct = (CStruct)refCFile.get(refCFile.indexOf(refStruct));
				compareStructs(refStruct,newStruct,fileWriter);
			}
			} finally {
				fileWriter.close();
			}
		}catch (java.io.IOException e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Writes the members of refStruct that newStruct lacks, then the reverse; since CNode equality
	 * ignores the description, only name and type differences show.
	 */
	private final void compareStructs(final CStruct refStruct, final CStruct newStruct, 
									  final FileWriter fileWriter) throws java.io.IOException
	{
		fileWriter.write("Comparing Structs " + refStruct + " :: " + newStruct +"\n");
		
		Iterator it = refStruct.iterator();
		while (it.hasNext()) {
			Object o = it.next();

			if (!newStruct.contains(o)) {
				fileWriter.write("Not in old :: " + o + "\n");
			}			
		}
		it = newStruct.iterator();
		while (it.hasNext()) {
			Object o = it.next();

			if (!refStruct.contains(o)) {
				fileWriter.write("Not in new :: " + o + "\n");
			}			
		}
	}	
	
	public static void main (String args[]){
		if (args.length != 3) {
			System.out.println("Usage :: [Reference file path] [file to be tested path] [output dir] ");	
			return;
		}		
		new CStructureComparisonUtility(args[0],args[1],args[2]);
	}
	/**
	 * Null-safe equality used by CNode, so two members that both lack a name or type count as
	 * equal.
	 */
	private static boolean same(final String a, final String b) {
		return a == null ? b == null : a.equals(b);
	}
	/**
	 * The reader is handed on to createStruct, which consumes the struct body, so the scan here
	 * resumes after each struct's end.
	 */
	private final CFile createStructs(final String fileName) throws java.io.IOException {
		final File file = new File(fileName);
		final LineNumberReader reader = new LineNumberReader(new FileReader(file));
		final CFile cFile = new CFile(this,fileName);
		String line = null;

		try {
		while((line = reader.readLine()) != null) {
			if (line.indexOf(STRUCT_STRING) != -1) {
				cFile.add(createStruct(line,reader));
			}
		}
		} finally {
			reader.close();
		}
		return cFile; 
	}
	private final Object createStruct(String line, final LineNumberReader reader) 
		throws java.io.IOException
	{
		// For "typedef struct _point {" this yields "point".
		String name = line.substring(line.indexOf(STRUCT_STRING)+
									 STRUCT_STRING.length()).trim();
		if (name.indexOf("{") != -1) {
			name = name.substring(0,name.indexOf("{")).trim();
		}
		
		final CStruct cStruct = new CStruct(this,name);
		
		// Reads member lines until, from the closing "}" on, one contains the struct name,
		// normally the closing "} name;" line. Reading also stops at the end of the file. Lines of
		// 4 characters or fewer, such as "{", are skipped.
		boolean closed = false;
		while ((line = getFullLine(reader)) != null) {
			if (line.indexOf(CLOSE_STRUCT_STRING) != -1) {
				closed = true;
			}
			if (closed && line.indexOf(name) != -1) {
				break;
			}
			if (line != null && line.length() > 4){
				cStruct.add(createChild(line,reader));
			}
		}	 
		
		return cStruct;
	}
	private final String getFullLine(final LineNumberReader reader) throws java.io.IOException{
		String line = reader.readLine();
		
		// join the following lines until an open comment is closed
		if (line != null && line.indexOf("/*") != -1 && line.indexOf("*/") == -1) {
			while ((line = line + reader.readLine()).indexOf("*/") == -1) {
			}
		}
		return line;
	}
	private final Object createChild(final String line,final LineNumberReader reader) 
		throws java.io.IOException
	{
		return new CNode(line,reader);
	}
	/**
	 * Holds one file's CStruct objects in file order; contains and indexOf on it use
	 * CStruct.equals.
	 */
	private static final class CFile extends LinkedList {
		private final String _name;
		private final CStructureComparisonUtility owner; 

		CFile(CStructureComparisonUtility owner, final String name) {
			this.owner = owner;
			_name = name;
		}
	}
	private static final class CStruct extends LinkedList {
			private final String _name;
			private final CStructureComparisonUtility owner;
			
			CStruct(final CStructureComparisonUtility owner, final String  name) {
				this.owner = owner;
				_name = name;
			}	
			
			/**
			 * Equal by name only, so two structs of the same name match whatever their members.
			 */
			public boolean equals(final Object obj) {
				if (obj != null && obj instanceof CStruct) {
					return _name.equals(((CStruct)obj)._name);
				}
				return false;
			}
			public String toString() {
				return "CStruct name " + _name + " size " + size();
			}		
	}
	private final class CNode
	{
		String _type = null;
		String _name = null;
		String _description = new String();
		
		CNode(final String line, final LineNumberReader reader) throws java.io.IOException{
			final StringTokenizer tok = new StringTokenizer(line);
			int i = 0;

			while (tok.hasMoreTokens()) {
				final String sTok  = tok.nextToken();

				switch (i++) {
					case 0:
						_type = sTok.trim();
					break;
					case 1:	
						_name = sTok.trim();
					break;
					default:	
						_description = _description + sTok;
					break;
				}
			}
			if (_name != null && _name.endsWith(";")) {
				_name = _name.substring(0,_name.length()-1);
			} 
			// A one-token line leaves the name null; it is logged, but the node is still added.
			if (_name == null) {
				System.err.println("Name null " + line);
			}
		}
		
		public boolean equals(Object obj) {
			if (obj != null && obj instanceof CNode) {
				return same(_name, ((CNode)obj)._name) && 
				   	   same(_type, ((CNode)obj)._type);
			}
			return false;
		}
				
		public String toString() {
			return "CNode type " + _type + " name " + _name;
		}
	}

	
}
