/*
 * A record node, read directly or through a link, has its class and isMultiple attributes captured
 * before the base unmarshalling, and its section children become SectionElement objects. When it
 * is reached through a link, the link node also supplies a description, structure name and
 * instance name, which take precedence over the base element's values.
 */
package export.entity.common;

import export.entity.DefaultElement;
import export.entity.LinkNode;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * <p>Title: RecordElement.java</p>
 * <p>Description: 封装record标签的信息</p>
 */
public class RecordElement extends DefaultElement {

    public static final String SECTION_ID = "section";
    public static final String RECORD_ID = "record";
    public static final String CLASS_ID = "class";
    public static final String MULTIPLE_ID = "isMultiple";

    public static final String[] CHILD_TAGS = {SECTION_ID};

    private String _classStr;
    private boolean _multiple;
    private String _multipleStr;
    private String _name;
    private String _description;

    public RecordElement(Node node, ProductElement element, String relitivePath) {
        super(node, element,relitivePath);
        // This runs after the parent constructor, so it sees _multipleStr only if that constructor
        // has already unmarshalled the node. Any text other than exactly "true" leaves _multiple
        // false.
        if (_multipleStr != null) {
            _multiple = _multipleStr.equals("true");
        }
    }

    protected String[] getChildTags() {
        return CHILD_TAGS;
    }

    public String getClassStr() {
        return _classStr;
    }

    public boolean isMultiple() {
        return _multiple;
    }

    protected void unmarshall(Node node) {
        if (isLink(node)) {
            Node suNode = unlink(node);
            // The attributes are read from the linked target, not from the link node itself.
            NamedNodeMap attrMap = suNode.getAttributes();
            if (attrMap.getNamedItem(CLASS_ID) != null) {
                _classStr = attrMap.getNamedItem(CLASS_ID).getNodeValue();
            }

            if (attrMap.getNamedItem(MULTIPLE_ID) != null) {
                _multipleStr = attrMap.getNamedItem(MULTIPLE_ID).getNodeValue();
            }
            super.unmarshall(suNode);
        } else if (node.getNodeName().equals(RECORD_ID)) {
            NamedNodeMap attrMap = node.getAttributes();
            if (attrMap.getNamedItem(CLASS_ID) != null) {
                _classStr = attrMap.getNamedItem(CLASS_ID).getNodeValue();
            }
            if (attrMap.getNamedItem(MULTIPLE_ID) != null) {
                _multipleStr = attrMap.getNamedItem(MULTIPLE_ID).getNodeValue();
            }
            super.unmarshall(node);
        } else {
            throw new RuntimeException("unmarshall" + node.getNodeName());
        }
    }

    /**
     * Takes the description, structure name and instance name from the link node, stores the link
     * node, then loads the target by resolving the link text against the relative path.
     */
    protected Node unlink(Node node) {
        LinkNode link = new LinkNode(node);
        _description = link.getProperty("description");
        setStructureName(link.getStructureName());
        _name = link.getName();
        setLinkNode(node);
        return resolveLink(getRelitivtePath(), link.getLink());
    }

    public String getDescription() {
        if (_description == null) {
            return super.getDescription();
        }
        return _description;
    }

    /**
     * A name taken from a link wins over the base element's name.
     */
    public String getInstanceName() {
        if (_name == null) {
            return super.getName();
        } else return _name;
    }

    protected DefaultElement createChildInstance(Node childNode, String relitivePath) {
        return new SectionElement(childNode, this,relitivePath);
    }

    /**
     * A node counts as a link whenever it has a link attribute, whatever that attribute's value.
     */
    protected boolean isLink(Node node) {
        if (node.hasAttributes()) {
            NamedNodeMap attribNode = node.getAttributes();
            Node lNode = attribNode.getNamedItem("link");
            return lNode != null;
        }
        return false;
    }

    /**
     * Scans for digit runs: tot restarts at 0 at each new run and stays -1 if no digit occurs.
     * numFound is never reset, so "a7" gives 7, while "12" gives 1 and then 2 + 10*1, which is 13.
     */
    private final int getIntInString(String name) {
        char[] chars = name.toCharArray();
        int tot = -1;
        int numFound = 0;
        boolean continous = false;
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] >= '0' && chars[i] <= '9') {
                if (!continous) {
                    tot = 0;
                }
                tot += chars[i] - (int) '0' + (10 * numFound++);
                continous = true;
            } else {
                continous = false;
            }
        }
        return tot;
    }
}
