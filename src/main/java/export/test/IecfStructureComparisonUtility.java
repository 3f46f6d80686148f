/*
 * Compares two text files describing structures, each block introduced by a "DESCRIPTION OF
 * STRUCTURE : " line and read into a CStruct list of CNode members. It writes a report into the
 * output directory listing the structures found in only one file by name, then the members that
 * differ between structures present in both. Structures and members are matched by name only,
 * through their equals methods, which LinkedList contains and indexOf rely on.
 */
package export.test;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Iterator;
import java.util.LinkedList;

public class IecfStructureComparisonUtility{
    private static final String STRUCT_STRING = "DESCRIPTION OF STRUCTURE : ";
    private static final String CLOSE_STRUCT_STRING = "}";
    
    public IecfStructureComparisonUtility(final String refFileName, final String newFileName, String outDir) {
        try {
            CFile refCFile = createStructs(refFileName);
            CFile newCFile = createStructs(newFileName);
            // The report name joins both base names after the last '/', replaces dots with
            // underscores and adds ".txt", so "a/ref.h" and "b/new.h" give "ref_hnew_h.txt"; a
            // path without '/' is used whole.
            String compFileName = refFileName.substring(refFileName.lastIndexOf('/')+1)+
                    newFileName.substring(newFileName.lastIndexOf('/')+1);
            compFileName = compFileName.replace('.','_')+".txt";
            File compFile = new File(outDir, compFileName);
            FileWriter fileWriter = new FileWriter(compFile);
            fileWriter.write("Comparison between "+refFileName+" :: "+newFileName+"\n");
            fileWriter.write("Number of Structures "+refCFile.size()+" :: "+newCFile.size()+"\n");
            fileWriter.write("Not in the New File \n");
            fileWriter.write("\n\n");
            Iterator it = refCFile.iterator();
            Object next;
            while(it.hasNext()){
                next = it.next();
                // contains matches CStruct by name, so structures with equal names but different
                // members are not listed here.
                if(!newCFile.contains(next)){
                    fileWriter.write(next+" \n");
                }
            }
            fileWriter.write("\n\n");
            fileWriter.write("Not in the Old File \n");
            fileWriter.write("\n\n");
            it = newCFile.iterator();
            // Collects the new-file structures whose names also occur in the reference file; their
            // members are compared below.
            LinkedList simular = new LinkedList();
            while(it.hasNext()){
                next = it.next();
                if(!refCFile.contains(next)){
                    fileWriter.write(next+" \n");
                }else{
                    simular.add(next);
                }
            }
            fileWriter.write("\n\n");
            it = simular.iterator();
            CStruct refStruct;
            CStruct newStruct;
            while(it.hasNext()){
                refStruct = (CStruct)it.next();
                // The struct taken from simular comes from the new file, and indexOf finds its
                // same-named counterpart in the reference file; because simular only holds names
                // present there, the index is never -1.
                newStruct = (CStruct)refCFile.get(refCFile.indexOf(refStruct));
                compareStructs(refStruct, newStruct, fileWriter);
            }
            fileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }        
    }
    
    /**
     * Writes the members of the first struct missing from the second, then those of the second
     * missing from the first, matching members by CNode name alone.
     */
    private final void compareStructs(CStruct refStruct, CStruct newStruct,FileWriter fileWriter) throws IOException{
        fileWriter.write("Comparing Structs "+refStruct+" :: "+newStruct+"\n");
        Iterator it = refStruct.iterator();
        Object o;
        while(it.hasNext()){
            o = it.next();
            if(!newStruct.contains(o)){
                fileWriter.write("Not in old :: "+ o+"\n");
            }
        }
        it = newStruct.iterator();
        while(it.hasNext()){
            o = it.next();
            if(!refStruct.contains(o)){
                fileWriter.write("Not in new :: "+o+"\n");
            }            
        }
        
    }

    public static void main(String[] args) {
        if(args.length!=3){
            System.out.println("Usage :: [Reference file path] [file to be tested path] [output dir] ");
        }
        new IecfStructureComparisonUtility(args[0], args[1], args[2]);
    }
    
    /**
     * Each line read is echoed with the marker's position in it, and the reader is closed in the
     * finally block even if parsing throws.
     */
    private final CFile createStructs(final String fileName) throws IOException{
        System.out.println("In CFILE "+fileName);
        File file = new File(fileName);
        LineNumberReader reader = new LineNumberReader(new FileReader(file));
        CFile cFile = new CFile(this, fileName);
        String line = null;
        try {
            while((line = reader.readLine())!=null){
                System.out.println(" line "+line+" :: "+line.indexOf(IecfStructureComparisonUtility.STRUCT_STRING));
                if(line.indexOf(IecfStructureComparisonUtility.STRUCT_STRING)!=-1){
                    cFile.add(createStruct(line,reader));
                }
            }
        } finally {
            reader.close();
        }
        return(cFile);
    }

    private final Object createStruct(String line, LineNumberReader reader) throws IOException {
        // The structure name is everything after the marker, trimmed: "  DESCRIPTION OF STRUCTURE
        // : Foo_t" gives "Foo_t".
        String name = line.substring(line.indexOf(IecfStructureComparisonUtility.STRUCT_STRING)+IecfStructureComparisonUtility.STRUCT_STRING.length()).trim();
        CStruct cStruct = new CStruct(this, name);
        // A structure ends at the first empty line; a line holding only spaces does not end it,
        // and reaching end of file also ends it.
        while((line = reader.readLine())!=null && !line.equals("")){
            // A "MEMBERS :" line is skipped, so the line after it becomes the first member's name
            // line.
            if(line.indexOf("MEMBERS :")!=-1){
                line = reader.readLine();
            }
            // Each member uses two lines, because the CNode constructor reads the description line
            // as well as the name line.
            cStruct.add(createChild(line,reader));
        }
        return cStruct;
    }

    private final Object createChild(String line, LineNumberReader reader) throws IOException {
        return(new CNode(line, reader));
    }

    private final class CNode{
        String _name = null;
        String _description = null;
        CNode(String line, LineNumberReader reader)throws IOException {
            System.out.println(" CNode "+line);
            // The name is the trimmed line; the description is the next raw line, which is null at
            // end of file.
            _name = line.trim();
            _description = reader.readLine();
        }
    
        /**
         * Equality ignores the description, so members whose descriptions differ are not reported.
         */
        public boolean equals(Object obj){
            if((obj!=null)&&(obj instanceof CNode)){
                return(this._name.equals(((CNode)obj)._name));
            }
            return(false);
        }
        public String toString(){
            return ("CNode name :"+_name+":");
        }
    }
    /**
     * A structure is a list of its CNode members plus a name; equality uses the name alone, which
     * drives the contains and indexOf lookups in the comparison.
     */
    private final static class CStruct extends LinkedList{
        private final String _name;
        private final IecfStructureComparisonUtility owner;
        CStruct(IecfStructureComparisonUtility owner, String name){
            this.owner = owner;
            _name = name;
        }
        public boolean equals(Object obj){
            if((obj!=null)&&(obj instanceof CStruct)){
                return(_name.equals(((CStruct)obj)._name));
            }
            return(false);
        }
        public String toString(){
            return("CStruct name "+_name+" size "+size());
        }
    }
    
    /**
     * A file is a list of the CStruct objects read from it, in file order.
     */
    private final static class CFile extends LinkedList{
        private final String _name;
        private final IecfStructureComparisonUtility owner;
        CFile(IecfStructureComparisonUtility owner, String name){
            this.owner = owner;
            _name = name;
        }
    }
}
