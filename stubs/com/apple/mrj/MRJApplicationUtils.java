/* Stand-in for com.apple.mrj.MRJApplicationUtils (Mac OS Runtime for Java, Mac-only, served by no
   registry). Without the Mac runtime there are no application events to deliver, so the register
   methods do nothing and never throw. */
package com.apple.mrj;

public class MRJApplicationUtils {

    public static void registerOpenDocumentHandler(MRJOpenDocumentHandler handler) {
    }

    public static void registerAboutHandler(MRJAboutHandler handler) {
    }
}
