/*
 * A section groups fields: its field children become FieldElement objects with the section as
 * their parent. It reads no attributes of its own.
 */
package export.entity.common;

import export.entity.DefaultElement;

import org.w3c.dom.Node;

/**
 * <p>Title: SectionElement.java</p>
 * <p>Description: 封装section标签的信息。</p>
 */
public class SectionElement extends DefaultElement {

    public static final String FIELD_ID = "field";

    public static final String[] CHILD_TAGS = {FIELD_ID};

    public SectionElement(Node node,RecordElement element,String relitivePath) {
        super(node,element,relitivePath);
    }

    protected String[] getChildTags() {
        return CHILD_TAGS;
    }

    /**
     * Passing this section selects the FieldElement constructor that takes a SectionElement
     * parent.
     */
    protected DefaultElement createChildInstance(Node childNode,String relitivePath) {
        return new FieldElement(childNode, this,relitivePath);
    }

}
