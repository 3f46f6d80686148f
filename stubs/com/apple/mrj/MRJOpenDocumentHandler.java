/* Stand-in for com.apple.mrj.MRJOpenDocumentHandler (Mac OS Runtime for Java, Mac-only, served by
   no registry): the callback type the program registers for Finder "open document" events. No
   event ever reaches it on other platforms. */
package com.apple.mrj;

import java.io.File;

public interface MRJOpenDocumentHandler {
    void handleOpenFile(File file);
}
