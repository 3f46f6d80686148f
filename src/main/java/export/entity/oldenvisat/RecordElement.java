/*
 * Models a record in the older tree, built under a ProductElement. Only section tags become
 * children, and each is a SectionElement. When the record is a link, it is resolved inside the
 * folder named after its instrument.
 */
package export.entity.oldenvisat;

import export.entity.DefaultElement;
import export.entity.LinkNode;

import java.io.File;

import org.w3c.dom.Node;

/**
 * @see export.entity.common.RecordElement
 */
public class RecordElement extends export.entity.common.RecordElement {

    public static final String FIELD_ID = "field";

    public static final String SECTION_ID = "section";

    public static final String RECORD_ID = "record";

    /**
     * Only section is listed, so field and record tags are not taken as children here.
     */
    public static final String[] CHILD_TAGS = {SECTION_ID};

    private String _name;

    /**
     * @see export.entity.common.RecordElement#RecordElement(Node, ProductElement,
     *  String)
     */
    public RecordElement(Node node, ProductElement element, String relitivePath) {
        super(node, element, relitivePath);
    }

    protected String[] getChildTags() {
        return CHILD_TAGS;
    }

    /**
     * @param childNode
     * @param relitivePath
     * @return
     */
    protected DefaultElement createChildInstance(Node childNode, String relitivePath) {
        return new SectionElement(childNode, this, relitivePath);
    }

    protected String getRelitivtePath() {
        String path = super.getRelitivtePath();
        DefaultElement ele = getParent();
        // Climbs to the nearest InstrumentElement. The record must have one above it; otherwise
        // the walk reaches a null parent and throws a NullPointerException.
        while (!(ele instanceof InstrumentElement)) {
            ele = ele.getParent();
        }

        String insName = ele.getName();

        // For example, a base path "db" and an instrument named "inst" give the absolute form of
        // "db/inst".
        File file = new File(path, insName);
        return file.getAbsolutePath();
    }

    protected Node unlink(Node node) {
        LinkNode link = new LinkNode(node);
        // The structure name and the instance name come from the link node, so _name stays null
        // unless unlink has run.
        setStructureName(link.getStructureName());
        _name = link.getProperty("instanceName");
        return resolveLink(this.getRelitivtePath(), link.getLink());
    }

    public String getInstanceName() {
        return _name;
    }

}
