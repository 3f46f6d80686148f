/*
 * Loads the shipped synerio database and writes a three-line update file into a temporary folder.
 * Constructing GenericUpdate applies the file to the database it is given. The test then resolves
 * the ignored path and checks that the elements found carry an IgnoreFormatObject.
 */
package export.update;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import export.entity.DefaultElement;
import export.entity.all.DatabaseElement;
import export.format.formatobject.IgnoreFormatObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An update file read into the shipped format database.
 */
public class GenericUpdateTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void anIndentedBlankLineIsSkippedAndTheLinesAfterItApply() throws Exception {
        DatabaseElement db = new DatabaseElement("synerio/synerio.xml", "src/main/resources/formats");
        File update = tmp.newFile("updateStructs.txt");
        // The second line holds only spaces; it must be skipped without ending the read, or the
        // ignore line after it never applies.
        Files.write(update.toPath(), "# structs to leave out\n    \nignore //ASA_CROSS_SPECTRA_MDS\n"
                .getBytes(StandardCharsets.UTF_8));

        new GenericUpdate(update.getPath(), db);

        List found = GenericUpdate.resolvePath("//ASA_CROSS_SPECTRA_MDS", db);
        // Checking for a non-empty result first keeps the loop below from passing vacuously when
        // the path matches nothing.
        assertTrue(!found.isEmpty());
        for (Object ele : found) {
            assertTrue(((DefaultElement) ele).getAdditionalFormatInformation() instanceof IgnoreFormatObject);
        }
    }
}
