package synerio.cli;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StarCatalogueArgumentTest {

    @Test
    public void criteriaTakeOneArgumentBeforeTheFiles() {
        StarCatalogueArgument.CriteriaArgument c = new StarCatalogueArgument.CriteriaArgument();
        assertEquals(1, c.parseArguments(new String[] {"-out", "d", "vmag < 2", "cat.N1"}, 2, null));
        c.verifyCriteria();
        assertEquals("vmag < 2", c.getValues());
    }

    @Test(expected = IllegalArgumentException.class)
    public void missingCriteriaAreRefused() {
        new StarCatalogueArgument.CriteriaArgument().verifyCriteria();
    }
}
