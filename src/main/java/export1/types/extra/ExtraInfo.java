package export1.types.extra;

import export1.util.Utilities;

import java.util.Hashtable;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds extra descriptions for the fields of records, read from an XML file.
 * Each record is keyed by the name taken from its path, each field by its name.
 * <pre>
 *   <record path="synerio/SPH.html">
 *     <field name="..."
 *       description="..."
 *       extra_description="..."
 *     />
 *   </record>
 * </pre>
 */
public class ExtraInfo {
    /**
     * Record infos keyed by the record name taken from the path. A later record with the same name
     * replaces an earlier one.
     */
    private final Hashtable _recHash = new Hashtable();

    public ExtraInfo(String fileName) {
        // If the file can't be parsed, resolveLink returns null and this constructor throws
        // NullPointerException.
        this(Utilities.resolveLink(fileName));
    }

    public ExtraInfo(Node node) {

        NodeList nodes = node.getChildNodes();
        for (int i=0; i<nodes.getLength(); i++) {

            Node pNode = nodes.item(i);
            // Only direct children named "record" are read. Whitespace text nodes and other
            // elements are skipped.
            if (pNode.getNodeName().equals("record")) {
                RecordInfo inf = new RecordInfo(pNode);
                _recHash.put(inf._recName, inf);
            }
        }

    }

    /**
     * Returns null when no record of that name was read.
     */
    public RecordInfo getRecordInfo(String name) {
        return (RecordInfo) _recHash.get(name);
    }

    /**
     * Only parses the file named by the first argument and discards the result.
     */
    public static void main(String[] args) {

        new ExtraInfo(args[0]);
    }

    public class FieldInfo {
        private final String _name;
        private final String _description;
        private final String _extraDescription;

        /**
         * All three attributes are required. getNamedItem returns null for a missing one, so the
         * constructor throws NullPointerException.
         */
        FieldInfo(Node node) {
            NamedNodeMap attriMap = node.getAttributes();
            _name = attriMap.getNamedItem("name").getNodeValue();
            _description = attriMap.getNamedItem("description").getNodeValue();
            _extraDescription = attriMap.getNamedItem("extra_description").getNodeValue();
        }

        public String getDescription() {
            return _description;
        }

        public String getExtraDescription() {
            return _extraDescription;
        }
    }

    public class RecordInfo {
        private final String _recName;

        private final Hashtable _fieldHash = new Hashtable();

        RecordInfo(Node node) {

            NamedNodeMap attriMap = node.getAttributes();
            String path = attriMap.getNamedItem("path").getNodeValue();
            // The path must contain a '/' with a '.' somewhere after it, or substring throws. For
            // example, "synerio/SPH.html" gives "synerio" here and "SPH" below.
            String databaseName = path.substring(0, path.indexOf('/'));

            // record name lies between the first '/' and the first '.'
            _recName = path.substring(path.indexOf('/')+1, path.indexOf('.'));

            NodeList nodes = node.getChildNodes();
            for (int i=0; i<nodes.getLength(); i++) {
                Node pNode = nodes.item(i);
                if (pNode.getNodeName().equals("field")) {
                    FieldInfo inf = new FieldInfo(pNode);
                    _fieldHash.put(inf._name, inf);
                }
            }
        }

        public FieldInfo getFieldInfo(String name) {
            return (FieldInfo) _fieldHash.get(name);
        }
    }
}
