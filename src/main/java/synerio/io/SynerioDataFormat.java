/*
 * Loads the Synerio product format description from synerio/synerio.xml under a root directory.
 * Type classes are looked up through a shared list of package prefixes. A second, browsable view
 * of the same description is built on first request and cached. If building it fails, this format
 * serves as its own browsable index. Each constructor also calls the version check.
 */
package synerio.io;

import java.io.IOException;

import pds.io.PdsDataFormat;

import sama.dataset.meta.MetaData;
import sama.dataset.meta.MetaIndex;
import sama.dataset.meta.MetaIndexEntry;
import sama.util.Debug;

/**
 * A class that loads the Synerio xml description.
 */
public class SynerioDataFormat extends PdsDataFormat {

    protected MetaIndex browsableIndex = null;
    protected String rootDirectory;

    /**
     * Package prefixes handed to the superclass for resolving type names; the synerio types come
     * first.
     */
    static final String[] synerioPackageSearchList = new String[] {
        "synerio.types.", "pds.types.", "sama.dataset.types.",
    };

    public SynerioDataFormat(String rootDirectory) throws IOException, NumberFormatException {
        super(rootDirectory, "synerio/synerio.xml", "Synerio Products", synerioPackageSearchList);
        this.rootDirectory = rootDirectory;
        EnviViewVersion.check();
    }
    
    protected SynerioDataFormat(String rootDirectory, MetaIndexEntry entry) throws IOException, NumberFormatException {
        super(rootDirectory, entry.getMetaFileName(), entry.getDescription(), synerioPackageSearchList);
        this.rootDirectory = rootDirectory;
        this.browsableIndex = browsableIndex;
        EnviViewVersion.check();
    }

    public MetaIndex getBrowsableMetaIndex() throws IOException {
    	// Loaded on first use by parsing synerio/synerio.xml again as a browsable index.
    	if ( browsableIndex == null ) {
            try {
                Debug.println("Loading Browsable index");
                this.browsableIndex = new BrowsableSynerioDataFormat(rootDirectory, "synerio/synerio.xml");
            } catch (Exception e) {
                Debug.printStackTrace(e);
                // Falling back to this instance keeps the field non-null, so a failed load is not
                // retried on later calls.
                browsableIndex = this;
            }
    	}
        return browsableIndex;
    }

    /**
     * Non-static inner class, so each instance is tied to an enclosing SynerioDataFormat; it marks
     * itself as an index of meta indexes.
     */
    public class BrowsableSynerioDataFormat extends PdsDataFormat {

        private BrowsableSynerioDataFormat(String rootDirectory, String metaFileName) throws IOException, NumberFormatException {
            super(rootDirectory, metaFileName, "Synerio Products", synerioPackageSearchList);
        }

        public boolean isIndexOfMetaIndex() {
            return true;
        }


        public MetaData getMeta(MetaIndexEntry dffe) throws IOException {
            // Looks up an entry by resolving it straight to its data file format.
            return getDataFileFormat(dffe);
        }
    }
}
