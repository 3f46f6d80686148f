/*
 * Builds an instrument's HTML index page and the directory tree for its products. format creates
 * <outDir>/eph/cntr/<ins>/cntr/<ins>df/cntr, with <ins> looked up in _dirHash by instrument name,
 * and writes index.html there. It then sorts the products of each Version child into five groups
 * by a code in the product name and writes one table per group. For each product, the mapper's
 * "NODE" object writes a row into the index, and its "STRUCT" object gets the product's data file,
 * the record directory and a dotted record prefix. outDir and versionString are static, so the
 * constructor that sets them affects every instance.
 */
package export1.fo.new_synerio.xhtml;

import export1.fo.DefaultFormatObject;
import export1.mapper.DefaultMapper;
import export1.types.TypeElement;
import export1.types.synerio.Instrument;
import export1.types.synerio.Product;
import export1.types.synerio.Version;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class formats the instrument element into a HTML file
 */

public class InstrumentFO extends export1.fo.DefaultFormatObject {

    static int NUM_OF_LEVELS = 7;

    /**
     * These are the first two path segments under outDir, and _dirStrs[0] also starts the dotted
     * record prefix.
     */
    static final String[] _dirStrs = {"eph", "cntr"};

    /**
     * Maps an instrument name to its directory name. For a name missing here, insname in format is
     * null, and createDir then throws NullPointerException from new File.
     */
    public static final Hashtable _dirHash = new Hashtable();

    static final String _afterInsDir = "cntr";

    static {

        _dirHash.put("ASA_PRODUCT", "asar");

        _dirHash.put("ATS_PRODUCT", "aatsr");

        _dirHash.put("AUX_AUXDATA", "auxilliary");

        _dirHash.put("DOR_PRODUCT", "doris");

        _dirHash.put("GOM_PRODUCT", "gomos");

        _dirHash.put("MER_PRODUCT", "meris");

        _dirHash.put("MIP_PRODUCT", "mipas");

        _dirHash.put("RA2MWR_PRODUCT", "ra2-mwr");

        _dirHash.put("SCI_PRODUCT", "sciamachy");

    }

    /**
     * Appended to the instrument directory name, so "asar" becomes "asardf".
     */
    static final String _insDirSuffix = "df";

    static final String _afterInsDirAgain = "cntr";

    static final String _level0Dir = "0p";

    static final String _level1Dir = "1p";

    static final String _level2Dir = "2p";

    static final String _browseDir = "bp";

    static final String _auxDir = "aux-prod";

    /**
     * Appended to the instrument directory name for the record directory, so "asar" gives
     * "asarrec".
     */
    static final String _recDirSuffix = "rec";

    static final String _insFileName = "index.html";

    /**
     * These product-name codes pick a group. They are tested in the order 0P, 1P, 2P, BP, AX, so
     * the first code found in the name decides.
     */
    static final String _level0Idend = "0P";

    static final String _level1Idend = "1P";

    static final String _level2Idend = "2P";

    static final String _levelBrowseIdend = "BP";

    static final String _levelAuxIdend = "AX";

    /**
     * Each product gets <group dir>/cntr/<product name>/data/data-formats.html as its data file.
     */
    public static final String _dataDir = "data";

    public static final String _dataFilename = "data-formats.html";

    /**
     * Set by the three-argument constructor to an HTML fragment holding the format version text.
     */
    public static String versionString = null;

    /**
     * Because this is static, an outDir given to any instance applies to every later format call,
     * and null keeps the previous value.
     */
    public static String outDir = ".";

    /**
     * ins is not stored. Only outDir and version are used, and both go into static fields.
     */
    public InstrumentFO(Instrument ins, String outDir, String version) {


        if (outDir != null) {
            InstrumentFO.outDir = outDir;
        }

        versionString = new String("<FONT size=\"-1\"><b>Format Version </b>" + version + " </FONT> \n"
                        + "&nbsp;<BR/>");
    }

    public InstrumentFO() {
    }

    /**
     * Only an Instrument is accepted; any other TypeElement throws ClassCastException in the cast.
     */
    public void format(DefaultMapper map, TypeElement ele, FileWriter swriter) {
        format(map, (Instrument) ele, swriter);
    }

    /**
     * Will create a directory for element
     *
     * @param dir     array of directories in order of path
     * @param currDir the current directory
     */

    public static String createDir(String[] dir, String currDir) throws java.io.IOException {
        // Creates dir[0] under currDir, then recurses on the remaining names with the extended
        // path. For example, createDir({"a", "b"}, ".") makes ./a and ./a/b and returns "./a/b"
        // with the platform separator. dir needs at least one entry, and existing directories are
        // reused.
        if (currDir == null) {
            currDir = ".";
        }
        File file = new java.io.File(currDir, dir[0]);
        if (!file.exists()) {
            file.mkdir();
        }
        currDir += File.separator + dir[0];
        String[] cont;
        if (dir.length == 1) {
            return currDir;
        }
        cont = new String[dir.length - 1];
        System.arraycopy(dir, 1, cont, 0, dir.length - 1);
        return createDir(cont, currDir);
    }

    /**
     * swriter is not written to. The page goes to its own index.html, which is closed in the
     * finally block.
     */
    public void format(DefaultMapper map, Instrument ins, FileWriter swriter) {

        FileWriter writer = null;
        try {
            System.out.println(" Ins name " + ins.getName());

            // get instrument directory
            String insname = (String) _dirHash.get(ins.getName());

            // create directories
            String currDir = createDir(new String[]{_dirStrs[0], _dirStrs[1], insname, "cntr", insname + _insDirSuffix, "cntr"}, outDir);
            // For "ASA_PRODUCT", currDir is <outDir>/eph/cntr/asar/cntr/asardf/cntr, and recDir
            // adds asarrec/cntr beneath it.
            String recDir = createDir(new String[]{insname + _recDirSuffix, "cntr"}, currDir);

            File insFile = new File(currDir, "index.html");
            writer = new FileWriter(insFile);

            writeHeader(writer, ins.getName());

            // Products are grouped first so that each table can be written in one pass after the
            // header.
            Vector level0Vec = new Vector();
            Vector level1Vec = new Vector();
            Vector level2Vec = new Vector();
            Vector browseVec = new Vector();
            Vector auxVec = new Vector();

            // The products of every child of ins are sorted first; the tables and the footer,
            // which closes the writer, are then written once.
            for (int i = 0; i < ins.getNoChildren(); i++) {

                TypeElement ele = ins.getChildAt(i);

                // Only Version children are searched. Each of their children is cast to Product,
                // so any other child type throws ClassCastException.
                if (ele instanceof Version) {
                    for (int p = 0; p < ele.getNoChildren(); p++) {
                        Product prod = (Product) ele.getChildAt(p);
                        String name = prod.getName();
                        // For example, "ABC_2P" contains neither 0P nor 1P but does contain 2P, so
                        // it goes to level 2. A name with none of the five codes appears in no
                        // table.
                        if (name.indexOf(_level0Idend) != -1) {
                            level0Vec.add(prod);
                        } else if (name.indexOf(_level1Idend) != -1) {
                            level1Vec.add(prod);
                        } else if (name.indexOf(_level2Idend) != -1) {
                            level2Vec.add(prod);
                        } else if (name.indexOf(_levelBrowseIdend) != -1) {
                            browseVec.add(prod);
                        } else if (name.indexOf(_levelAuxIdend) != -1) {
                            auxVec.add(prod);

                        }

                    }
                }
            }

                String absRecDir = insname + _recDirSuffix + File.separatorChar + _afterInsDir;
                // This dotted prefix is the value passed on; for insname "asar" it is
                // "eph.asar.asardf.asarrec.".
                absRecDir = _dirStrs[0] + "." + insname + "." + insname + _insDirSuffix + "." + insname + _recDirSuffix + ".";

                // Tables are written in the order level 1, level 2, browse, level 0, auxiliary,
                // and each heading and table appears even when its group is empty.
                writer.write("<h4>\nLevel 1 Products\n</h4>\n"
                                + "<table  border=\"1\" width=\"100%\" cellspacing=\"0\" cellpadding=\"2\">\n");


                String level1Dir = null;
                if (level1Vec.size() > 0) {
                    // A group's directory is created only when the group has products. The four
                    // later groups repeat this block with their own directory and vector.
                    level1Dir = createDir(new String[]{_level1Dir, _afterInsDirAgain}, currDir);
                    Enumeration er = level1Vec.elements();
                    while (er.hasMoreElements()) {

                        TypeElement element = (TypeElement) er.nextElement();
                        // Gives <currDir>/1p/cntr/<product name>/data.
                        String prodDir = createDir(new String[]{element.getName(), _dataDir}, level1Dir);

                        File prodFile = new File(prodDir, _dataFilename);


                        String absFileName = _level1Dir + File.separator + _afterInsDirAgain + File.separator + element.getName() + File.separator + _dataDir + File.separator + _dataFilename;
                        absFileName = element.getName() + ".html";

                        // The NODE object writes the product's row into this index and receives
                        // the product name plus ".html". The STRUCT object then gets the array
                        // {data file, recDir, record prefix}.
                        map.map(element, "NODE").format(map, element, writer, absFileName);
                        map.map(element, "STRUCT").format(map, element, writer, new Object[]{prodFile, recDir, absRecDir});
                    }
                }


                writer.write("</table>\n");
                writer.write("<h4>\nLevel 2 Products\n</h4>\n"
                                + "<table  border=\"1\" width=\"100%\" cellspacing=\"0\" cellpadding=\"2\">\n");


                String level2Dir = null;
                if (level2Vec.size() > 0) {
                    // Same as level 1, but under the 2p directory.
                    level2Dir = createDir(new String[]{_level2Dir, _afterInsDirAgain}, currDir);
                    Enumeration er = level2Vec.elements();
                    while (er.hasMoreElements()) {

                        TypeElement element = (TypeElement) er.nextElement();
                        String prodDir = createDir(new String[]{element.getName(), _dataDir}, level2Dir);
                        File prodFile = new File(prodDir, _dataFilename);

                        String absFileName = _level2Dir + File.separator + _afterInsDirAgain + File.separator + element.getName() + File.separator + _dataDir + File.separator + _dataFilename;
                        absFileName = element.getName() + ".html";


                        map.map(element, "NODE").format(map, element, writer, absFileName);
                        map.map(element, "STRUCT").format(map, element, writer, new Object[]{prodFile, recDir, absRecDir});
                    }
                }


                writer.write("</table>\n");
                writer.write("<h4>\nBrowse Products\n</h4>\n"
                                + "<table  border=\"1\" width=\"100%\" cellspacing=\"0\" cellpadding=\"2\">\n");


                String browseDir = null;
                if (browseVec.size() > 0) {
                    // Same as level 1, but under the bp directory.
                    browseDir = createDir(new String[]{_browseDir, _afterInsDirAgain}, currDir);
                    Enumeration er = browseVec.elements();
                    while (er.hasMoreElements()) {

                        TypeElement element = (TypeElement) er.nextElement();
                        String prodDir = createDir(new String[]{element.getName(), _dataDir}, browseDir);
                        File prodFile = new File(prodDir, _dataFilename);

                        String absFileName = _browseDir + File.separator + _afterInsDirAgain + File.separator + element.getName() + File.separator + _dataDir + File.separator + _dataFilename;
                        absFileName = element.getName() + ".html";


                        map.map(element, "NODE").format(map, element, writer, absFileName);
                        map.map(element, "STRUCT").format(map, element, writer, new Object[]{prodFile, recDir, absRecDir});
                    }
                }

                writer.write("</table>\n");
                writer.write("<h4>\nLevel 0 Products\n</h4>\n"
                                + "<table  border=\"1\" width=\"100%\" cellspacing=\"0\" cellpadding=\"2\">\n");


                String level0Dir = null;
                if (level0Vec.size() > 0) {
                    // Same as level 1, but under the 0p directory.
                    level0Dir = createDir(new String[]{_level0Dir, _afterInsDirAgain}, currDir);
                    Enumeration er = level0Vec.elements();
                    while (er.hasMoreElements()) {

                        TypeElement element = (TypeElement) er.nextElement();
                        String prodDir = createDir(new String[]{element.getName(), _dataDir}, level0Dir);
                        File prodFile = new File(prodDir, _dataFilename);

                        String absFileName = _level0Dir + File.separator + _afterInsDirAgain + File.separator + element.getName() + File.separator + _dataDir + File.separator + _dataFilename;
                        absFileName = element.getName() + ".html";


                        map.map(element, "NODE").format(map, element, writer, absFileName);
                        map.map(element, "STRUCT").format(map, element, writer, new Object[]{prodFile, recDir, absRecDir});
                    }
                }

                writer.write("</table>\n");
                writer.write("<h4>\nAuxilliary Products\n</h4>\n"
                                + "<table  border=\"1\" width=\"100%\" cellspacing=\"0\" cellpadding=\"2\">\n");


                String auxDir = null;
                if (auxVec.size() > 0) {
                    // Same as level 1, but under the aux-prod directory.
                    auxDir = createDir(new String[]{_auxDir, _afterInsDirAgain}, currDir);
                    Enumeration er = auxVec.elements();
                    while (er.hasMoreElements()) {

                        TypeElement element = (TypeElement) er.nextElement();
                        String prodDir = createDir(new String[]{element.getName(), _dataDir}, auxDir);
                        File prodFile = new File(prodDir, _dataFilename);

                        String absFileName = _auxDir + File.separator + _afterInsDirAgain + File.separator + element.getName() + File.separator + _dataDir + File.separator + _dataFilename;
                        absFileName = element.getName() + ".html";


                        map.map(element, "NODE").format(map, element, writer, absFileName);
                        map.map(element, "STRUCT").format(map, element, writer, new Object[]{prodFile, recDir, absRecDir});
                    }
                }


                writer.write("</table>\n");
            writeFooter(writer);

        } catch (IOException e) {
            // An IOException stops the remaining output and is only printed, so the caller is not
            // told.
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    private final void writeHeader(FileWriter writer, String name) throws IOException {
        // name is trimmed before convertToHTML, so a null name throws NullPointerException instead
        // of showing "null".
        writer.write("<html version=\"4.0\">\n"
                        + "<head>\n"
                        + " <title>\n"
                        + convertToHTML(name.trim()) + "\n"
                        + "</title>\n"
                        + "</head>\n"
                        + "<body bgcolor=\"#FFFFFF\">\n"
                        + "<h3>\n"
                        + convertToHTML(name.trim()) + "\n"
                        + "</h3>\n");

    }

    private final void writeFooter(FileWriter writer) throws IOException {

        writer.write("<br/>\n"
                        + "<br/>\n"
                        + "</body>\n"
                        + "</html>\n");

        // The writer is closed right after the closing tags, so nothing can be added to the page
        // after the footer.
        writer.close();

    }

    /**
     * null becomes the text "null". '&' is replaced first so the entities added by the later steps
     * are not escaped again. For example, "a<b & c" becomes "a&lt;b &amp; c".
     */
    public static String convertToHTML(String str) {
        if (str == null) return "null";
        str = str.replace('\n', ' ');
        // replaceAll takes a regular expression, but &, < and > are matched literally, and & has
        // no special meaning in the replacement.
        str = str.replaceAll("&", "&amp;");
        str = str.replaceAll("<", "&lt;");
        str = str.replaceAll(">", "&gt;");
        return str;
    }

}
