/*
 * Checks that both argument parsers of the star catalogue tool throw IllegalArgumentException in
 * two cases: when no criteria are given, and when the rejected-star log flag has no file name
 * after it.
 */
package synerio.cli;

import org.junit.Test;

public class StarCatalogueArgumentTest {

    @Test(expected = IllegalArgumentException.class)
    public void missingCriteriaAreRefused() {
        new StarCatalogueArgument.CriteriaArgument().verifyCriteria();
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectedStarLogFlagWithoutAFileNameIsRefused() {
        new StarCatalogueArgument.RejectedStarLogArgument().parseArguments(new String[] {"-rejectedstarlog"}, 1, null);
    }
}
