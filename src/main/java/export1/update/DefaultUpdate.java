package export1.update;

import export1.types.TypeElement;

/**
 * Class to update the structure with more information or reorganise the structure. But should be extended.
 *
 */
public class DefaultUpdate {

    /**
     * Holds no state, so subclasses need nothing from this constructor.
     */
    public DefaultUpdate() {
        super();
    }
    /**
     * The <code>update(TypeElement, DefaultUpdateObject)</code> method does not do anything,
     * but defines a standard method for the class.
     *
     * @param element
     * @param obj
     */
    public void update(TypeElement element, DefaultUpdateObject obj) {
    }
}
