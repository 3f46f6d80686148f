/*
 * Reads two C header files, collects each "typedef struct" block into a Struct holding its name
 * and one Element per member line, and then prints the struct count of each file. It also prints
 * every struct from the second file whose name is not found among the first file's structs. Both
 * the Struct and the Element constructors read further lines from the shared LineNumberReader, so
 * the outer scan resumes after whatever they consumed. writeDSDs turns the members typed "DSD" or
 * "dsd_sp" of structs whose name contains "SPH" or "sph" into XML field fragments, one .xml file
 * per struct.
 */
package export.test;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class CompareStructs {

	public CompareStructs(String[] args) {
		try {
			// Needs at least two arguments; fewer throws ArrayIndexOutOfBoundsException, which the
			// IOException handler does not catch.
			String fFileName = args[0], sFileName = args[1];
			String outputName = fFileName.substring(0, fFileName.length() - 2);
			Vector fVec = new Vector(), sVec = new Vector();
			File firstFile = new File(args[0]);
			File secFile = new File(args[1]);
			LineNumberReader freader = new LineNumberReader(new FileReader(firstFile));
			LineNumberReader sreader = new LineNumberReader(new FileReader(secFile));
			String line = null;

			while ((line = freader.readLine()) != null) {
				// Any line containing "typedef struct" anywhere, even inside a comment, starts a
				// struct; the Struct constructor reads on to the closing-brace line before control
				// returns here.
				if (line.indexOf("typedef struct") != -1) {
					// start of typedef struct find out name
					fVec.add(new Struct(line, freader));
				}
			}
			freader.close();
			line = null;
			while ((line = sreader.readLine()) != null) {
				if (line.indexOf("typedef struct") != -1) {
					// start of typedef struct find out name
					sVec.add(new Struct(line, sreader));
				}
			}
			sreader.close();
			System.out.println(" Size fVec " + fFileName + " " + fVec.size());
			System.out.println(" Size sVec " + sFileName + " " + sVec.size());
			// compare the structs
			Vector out = new Vector();
			Enumeration er = sVec.elements();
			Object test;
			while (er.hasMoreElements()) {
				test = er.nextElement();
				// contains relies on Struct.equals, which compares names only, so a same-named
				// struct with different members still counts as present.
				if (!fVec.contains(test)) {
					System.out.println(" Not in " + fFileName + " " + test);
				}
			}

		} catch (IOException e) {
			// A read failure is only printed; the constructor then returns normally with whatever
			// output was already produced.
			e.printStackTrace();
		}

	}

	public static void main(String[] args) {
		new CompareStructs(args);
	}

	private void writeDSDs(Vector vec, String insName) throws IOException {
		System.out.println(" writeDSDs ");
		Enumeration er = vec.elements();
		Struct struct;
		Element ele;
		while (er.hasMoreElements()) {
			struct = (Struct) er.nextElement();
			// The match is case-sensitive on exactly "SPH" or "sph", so a name like "Sph_rec" is
			// skipped; each matching struct writes "<name>.xml" in the working directory,
			// replacing any earlier file of that name.
			if (struct.name.indexOf("SPH") != -1 || struct.name.indexOf("sph") != -1) {
				Enumeration sr = struct.elementVec.elements();
				FileWriter writer = new FileWriter(struct.name + ".xml");
				while (sr.hasMoreElements()) {
					ele = (Element) sr.nextElement();
					if (ele.type.equals("DSD")) {
						// substring(1) drops the first character of the struct name, e.g.
						// "_SPH_REC" becomes "SPH_REC"; names reaching here contain "SPH" or
						// "sph", so they are never empty.
						writer.write(writeDSD(ele, insName, struct.name.substring(1)));
					} else if (ele.type.equals("dsd_sp")) {
						writer.write(writeBlankDSD(ele, insName, struct.name.substring(1)));
					}
				}
				writer.close();
			}
		}
	}

	/**
	 * Returns a fixed XML field block in which only the member name, its description, insName and
	 * typeName vary; index and pos are always 139 and typemax is "DSD".
	 */
	private final String writeDSD(Element ele, String insName, String typeName) {
		String name = ele.name;
		String xml =
			"	<field name=\"" + name + "\" instanceName=\"" + name + "\" units=\"-\" index=\"139\"> \n"
				+ "	 <description> \n" + "		  " + ele.description + " \n" + "	</description> \n"
				+ "	 <oldDb> \n" + "	 <datadefiniton value=\"" + insName + "\"/> \n" + "	  <type_name value=\""
				+ typeName + "\"/> \n" + "	  <union_flag value=\"0\"/> \n" + "	  <lib value=\"\"/> \n"
				+ "	  <type_c value=\"\"/> \n" + "	  <name value=\"" + name + "\"/> \n"
				+ "	  <pointerStr value=\"0\"/> \n" + "	  <typemax value=\"DSD\"/> \n" + "	  <inlib>  "
				+ ele.description + " </inlib> \n" + "	  <nbc value=\"1\"/> \n" + "	  <pos value=\"139\"/> \n"
				+ "	  <n value=\"2\"/> \n" + "	  <units value=\"-\"/> \n" + "	  <validity value=\"\"/> \n"
				+ "	  <is value=\"0\"/> \n" + "	  <header value=\"\"/> \n" + "	  <footer value=\"\"/> \n"
				+ "	  <castL value=\"0\"/> \n" + "	  </oldDb> \n" + "	  <elementCount fixedCount=\"1\"/> \n"
				+ "	  <scalar class=\"-\" type=\"DSD\" len=\"0\"/> \n" + "	</field> 	\n";
		return (xml);
	}

	/**
	 * Same block as writeDSD except that typemax and the scalar type are "dsd_sp".
	 */
	private final String writeBlankDSD(Element ele, String insName, String typeName) {
		String name = ele.name;
		String xml =
			"	<field name=\"" + name + "\" instanceName=\"" + name + "\" units=\"-\" index=\"139\"> \n"
				+ "	 <description> \n" + "		  " + ele.description + " \n" + "	</description> \n"
				+ "	 <oldDb> \n" + "	 <datadefiniton value=\"" + insName + "\"/> \n" + "	  <type_name value=\""
				+ typeName + "\"/> \n" + "	  <union_flag value=\"0\"/> \n" + "	  <lib value=\"\"/> \n"
				+ "	  <type_c value=\"\"/> \n" + "	  <name value=\"" + name + "\"/> \n"
				+ "	  <pointerStr value=\"0\"/> \n" + "	  <typemax value=\"dsd_sp\"/> \n" + "	  <inlib>  "
				+ ele.description + " </inlib> \n" + "	  <nbc value=\"1\"/> \n" + "	  <pos value=\"139\"/> \n"
				+ "	  <n value=\"2\"/> \n" + "	  <units value=\"-\"/> \n" + "	  <validity value=\"\"/> \n"
				+ "	  <is value=\"0\"/> \n" + "	  <header value=\"\"/> \n" + "	  <footer value=\"\"/> \n"
				+ "	  <castL value=\"0\"/> \n" + "	  </oldDb> \n" + "	  <elementCount fixedCount=\"1\"/> \n"
				+ "	  <scalar class=\"-\" type=\"dsd_sp\" len=\"0\"/> \n" + "	</field> 	\n";
		return (xml);
	}

	private class Struct {
		Vector elementVec = new Vector();
		String name = null;

		Struct(String line, LineNumberReader reader) throws IOException {
			// start of typedef struct find out name
			int start = line.indexOf("struct") + 6, end = line.indexOf("{");
			name = line.substring(start, end == -1 ? line.length() : end).trim();
			// Members are read until the first line containing "}", and that line is consumed
			// without being parsed even if it also holds a member; lines of five characters or
			// fewer, such as "{" or blank lines, are skipped.
			while ((line = reader.readLine()) != null) {
				if (line.indexOf("}") == -1) {
					if (line.length() > 5) {
						elementVec.add(new Element(line, reader));
					}
				} else {
					break;
				}
			}
		}

		public String toString() {
			return ("struct :" + name + ":");
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof Struct) {
				// Equality is by name alone; name is always set by the constructor, so it is never
				// null here.
				if (((Struct) obj).name.equals(name)) {
					return (true);
				}
			}
			return (false);
		}
	}

	private class Element {
		String name, type, description;
		{
			// Starts empty so the description tokens can be appended with +=.
			description = new String();
		}

		Element(String line, LineNumberReader reader) throws IOException {
			String gline = new String(line);
			if (line.indexOf("/*") != -1) {
				if (line.indexOf("*/") == -1) {
					while ((line = reader.readLine()) != null) {
						gline += line;
						if (line.indexOf("*/") != -1) {
							break;
						}
					}
				}
			}
			gline = gline.trim();
			StringTokenizer st = new StringTokenizer(gline);
			int i = 0;
			String cur;
			while (st.hasMoreTokens()) {
				cur = st.nextToken();
				switch (i) {
				case 0:
					type = cur;
					break;
				case 1:
					name = cur;
					break;
				default:
					if (!("/*".equals(cur) || "*/".equals(cur) || ";".equals(cur))) {
						description += cur + " ";
					}
					break;
				}
				i++;
			}
		}
	}

}
