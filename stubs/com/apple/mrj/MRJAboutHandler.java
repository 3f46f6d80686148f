/* Stand-in for com.apple.mrj.MRJAboutHandler (Mac OS Runtime for Java, Mac-only, served by no
   registry): the callback type the program registers for the Mac "About" menu item. No event
   ever reaches it on other platforms. */
package com.apple.mrj;

public interface MRJAboutHandler {
    void handleAbout();
}
