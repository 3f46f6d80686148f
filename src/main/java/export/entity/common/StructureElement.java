/*
 * A structure node, direct or linked, whose field children become FieldElement objects, so
 * structures can nest inside fields. A linked structure takes its name from the link. Its target
 * is looked up against the relative path, with a fallback to a shared folder built from ancestor
 * names when the file is absent and the link starts with "..".
 */
package export.entity.common;

import export.entity.DefaultElement;
import export.entity.LinkNode;

import java.io.File;

import org.w3c.dom.Node;

/**
 * <p>Title: StructureElement.java</p>
 * <p>Description: 封装structure标签的信息。</p>
 */
public class StructureElement extends DefaultElement {

    public static final String FIELD_ID = "field";

    public static final String[] CHILD_TAGS = {FIELD_ID};

    public static final String STRUCTURE_ID = "structure";

    private String _tname;

    private final String _nname = _tname;

    private String _structName;


    public StructureElement(Node node, FieldElement element, String relitivePath) {
        super(node, element, relitivePath);
    }

    protected String[] getChildTags() {
        return CHILD_TAGS;
    }

    protected DefaultElement createChildInstance(Node childNode, String relitivePath) {
        return new FieldElement(childNode, this, relitivePath);
    }

    protected void unmarshall(Node node) {
        if (isLink(node)) {
            Node suNode = unlink(node);
            super.unmarshall(suNode);
        } else if (node.getNodeName().equals(STRUCTURE_ID)) {
            super.unmarshall(node);
        } else throw new RuntimeException("unmarshall" + node.getNodeName());
    }

    protected boolean isLink(Node node) {
        if (node.hasAttributes()) {
            return (node.getAttributes().getNamedItem("link") != null);
        }
        return false;
    }

    protected Node unlink(Node node) {
        LinkNode link = new LinkNode(node);
        String linkStr = link.getLink();
        setName(link.getStructureName());
        setStructureName(link.getStructureName());
        File file = new File(getRelitivtePath(), link.getLink());
        // The fallback applies only when the file is absent and the link begins with ".."; any
        // other absent file is still resolved against the relative path.
        if (!file.exists()) {
            super.getRelitivtePath();
            File sharedDir = new File(super.getRelitivtePath());
            if (linkStr.startsWith("..")) {
                DefaultElement ele = getParent();
                // Three separate upward walks append names in a fixed order: database, then
                // instrument, then product, whatever their depth in the chain. Each matching
                // ancestor adds one segment.
                for (; ele != null; ele = ele.getParent()) {
                    if (ele instanceof DatabaseElement) {
                        sharedDir = new File(sharedDir.getAbsolutePath(), ele.getName());
                    }
                }
                for (ele = getParent(); ele != null; ele = ele.getParent()) {
                    if (ele instanceof InstrumentElement) {
                        sharedDir = new File(sharedDir.getAbsolutePath(), ele.getName());
                    }
                }
                for (ele = getParent(); ele != null; ele = ele.getParent()) {
                    if (ele instanceof ProductElement) {
                        sharedDir = new File(sharedDir.getAbsolutePath(), ele.getStructureName());
                    }
                }
                return resolveLink(sharedDir.getAbsolutePath(), link.getLink());
            }
        }
        return resolveLink(getRelitivtePath(), link.getLink());
    }

}
