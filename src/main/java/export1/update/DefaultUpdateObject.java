package export1.update;

/**
 * Class to just represent the XML in a Structured Way. This is the top level Hierarchy apply when further information is provides. <br>
 * An example of a further action could be getting a Product/Record/Fields and update the records using the
 * extra information.
 *
 */
public class DefaultUpdateObject {

    /**
     * Carries no data itself. Subclasses hold whatever their update needs.
     */
    public DefaultUpdateObject() {
        super();
    }
}
