/*
 * Runs the star catalogue extractor from its command-line arguments on the five-star sample
 * catalogue, which is written into a temporary folder. It then opens the one product written to
 * the output folder and checks how many stars were selected and in what order.
 */
package synerio.cli;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pds.io.PdsProductFile;
import synerio.io.SampleProducts;
import synerio.io.SynerioDataFormat;

public class StarCatalogueExtractorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void extractsTheStarsMatchingTheCriteriaSortedDescending() throws Exception {
        File catalogue = SampleProducts.writeStarCatalogue(tmp.newFolder("in"));
        File out = tmp.newFolder("out");

        new StarCatalogueExtractor(new String[] {
            "-out", out.getPath(), "-sort", "visual_magnitude", "-d",
            "visual_magnitude < 3.5", catalogue.getPath()});

        File[] made = out.listFiles();
        assertEquals(1, made.length);
        PdsProductFile child = new SynerioDataFormat("//formats/").openProduct(made[0]);
        // magnitudes are 1..5, so stars 1 to 3 pass, brightest last
        sama.dataset.DataSet stars = child.getDsd("CAT_STAR_INFORMATION").getDataSet();
        assertEquals(3, stars.getRecordCount());
        // Magnitudes 1, 2 and 3 pass the criterion, and the sort is descending. So record 1 is
        // star 3, with id 100 + 3 = 103.
        assertEquals(SampleProducts.gomStarId(3),
            stars.newDataSetRecord(1).getField("cat_star_id").getDoubleValue(0), 0);
    }
}
