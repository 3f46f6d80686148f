/*
 * Models a structure in the older tree, built under a FieldElement. Its name and structure name
 * both come from its link, so getName returns null until unlink has run. A link is looked for
 * first under the product's folder (or "shared"), and then in a "shared/struct" folder beside the
 * base path.
 */
package export.entity.oldenvisat;

import export.entity.DefaultElement;
import export.entity.LinkNode;

import java.io.File;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * @see export.entity.common.StructureElement
 */
public class StructureElement extends export.entity.common.StructureElement {

    public static final String FIELD_ID = "field";

    public static final String[] CHILD_TAGS = {FIELD_ID};

    private String _name;

    private String _structName;

    /**
     * @see export.entity.common.StructureElement
     */
    public StructureElement(Node node, FieldElement element, String relitivePath) {
        super(node, element, relitivePath);
    }

    /**
     * This overrides the inherited name with the value set only in unlink.
     */
    public String getName() {
        return _name;
    }

    public String getStructureName() {
        return _structName;
    }

    protected DefaultElement createChildInstance(Node childNode, String relitivePath) {
        return new FieldElement(childNode, this, relitivePath);
    }

    protected boolean isLink(Node node) {
        //there is a certain links when structure is used in sub folder.
        if (node.hasAttributes()) {
            NamedNodeMap attribNode = node.getAttributes();
            Node lNode = attribNode.getNamedItem("link");
            // True whenever a "link" attribute is present, whatever its value.
            return lNode != null;
        }
        return false;
    }

    protected String getRelitivtePath() {
        String path = super.getRelitivtePath();
        DefaultElement ele = getParent();
        // Climbs to the nearest ProductElement. One must exist above this structure, or the walk
        // throws a NullPointerException.
        while (!(ele instanceof ProductElement)) {
            ele = ele.getParent();
        }

        String insName = ele.getName();
        File file = new File(path, insName);
        // For example, with base path P and product "prod", it uses P/prod if that exists;
        // otherwise it uses P/shared, which is not checked.
        if (!file.exists()) {
            file = new File(path, "shared");
        }
        return file.getAbsolutePath();
    }

    protected Node unlink(Node node) {
        LinkNode link = new LinkNode(node);
        _name = link.getStructureName();
        _structName = link.getStructureName();

        //There is a certain link , not in the expect folder, it need to linked in
        // the shared folder
        File file = new File(getRelitivtePath(), link.getLink());

        // The link is first looked for under the product-or-shared folder from getRelitivtePath.
        if (file.exists()) {
            return resolveLink(this.getRelitivtePath(), link.getLink());
        } else {
            super.getRelitivtePath();
            // The fallback goes up one level from the superclass path: "/x/db" gives
            // "/x/shared/struct".
            File sharedDir = new File(super.getRelitivtePath());
            sharedDir = sharedDir.getParentFile();
            sharedDir = new File(sharedDir.getAbsolutePath(), "shared");
            sharedDir = new File(sharedDir.getAbsolutePath(), "struct");
            return resolveLink(sharedDir.getAbsolutePath(), link.getLink());
        }

    }
}
