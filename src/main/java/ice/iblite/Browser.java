/*
 * Adds to Document a process-wide cache of page sources and back and forward history. Every
 * navigation through gotoLocation or setCurrentLocation first pushes a Queue snapshot of the main
 * frame onto the back stack and clears the forward stack. goBack and goForward each push the
 * current snapshot onto the opposite stack before restoring the popped one, so the two stacks
 * trade entries.
 */
package ice.iblite;

import java.io.Reader;
import java.net.URL;
import java.util.Stack;
import java.util.Vector;

public class Browser extends Document {
    
   // Navigation
    
   protected Stack backHistory = new Stack();
   protected Stack fwdHistory = new Stack();
   /**
    * Static, so every Browser instance shares it; null means caching is off.
    */
   private static LexCache cache = null;

   public static void main(String[] argv) {
      ICEBrowser.main (argv);
   }

   public Browser() {
      // create the shared cache if there is none yet
      if (cache == null) {
         // A new Browser recreates the default cache of 1000000 even after an earlier
         // setCacheSize(0) disabled it.
         setCacheSize(1000000);
      }
   }
    
   static LexCache getCache() {
      return cache;
   }
    
   public void setCacheSize(int cs) {
      // A size of zero or below disables caching; a positive size replaces the cache with a new
      // empty one, dropping every cached entry.
      if (cs <= 0) {
         cache = null;
      }
      else {
         cache = new LexCache(cs);	
      }
   }
    
   public int getCacheSize() {
      if (cache != null) {
         return cache.getSize();
      }
	
      return 0;
   }
    
   public Reader getHTMLSource() {
      URL docBase = getDocumentBase();
      if (cache == null || docBase == null) {
         return super.getHTMLSource();
      }
      else {
         LexCacheCell cell = cache.getCell(docBase);
         if (cell == null) {
            return super.getHTMLSource();
         }
         else {
            // The cached cell is itself the Reader handed back.
            return cell;
         }
      }
   }
    
   public void gotoLocation(String uri, String targetFrame, String title) {
      saveToHistory();
      super.gotoLocation(uri, targetFrame, title);
   }
    
   public void setCurrentLocation(String uri) {
      // history is only kept when locChangeFlag is not set
      if (locChangeFlag) {
         // While locChangeFlag is set, neither the history nor the location is changed here.
         return;
      }
      saveToHistory();
      super.setCurrentLocation(uri);
   }
    
   private void saveToHistory() {
      // An empty document base string means no page has been shown, so there is nothing to save.
      if (mainFrameInfo.getDocumentBaseString().length() < 1) {
         return;
      }
      Queue restore = new Queue();
      mainFrameInfo.saveHistory(restore);
      backHistory.push(restore);
      if (!fwdHistory.empty()) {
         fwdHistory.removeAllElements();
      }
   }
    
   public Vector getBackHistory() {
      String lastURI = "";
      Vector vec = new Vector();
      // Walks the stack from bottom to top, taking the URL of the first FrameHistory in each
      // snapshot and dropping consecutive repeats: snapshots for a, a, b, a give a, b, a.
      for (int i = 0; i < backHistory.size(); i++) {
         Vector vector = (Vector) backHistory.elementAt(i);
         FrameHistory fh = (FrameHistory) vector.elementAt(0);
         if (!fh.url.equals(lastURI)) {
            lastURI = fh.url;
            vec.addElement(lastURI);
         }
      }
      return vec;
   }
    
   public Vector getForwardHistory() {
      String lastURI = "";
      Vector vec = new Vector();
      for (int i = 0; i < fwdHistory.size(); i ++) {
         Vector vector = (Vector) fwdHistory.elementAt(i);
         FrameHistory fh = (FrameHistory) vector.elementAt(0);
         if (!fh.url.equals(lastURI)) {
            lastURI = fh.url;
            vec.addElement(lastURI);
         }
      }
      return vec;
   }
    
   public void goBack() {
      // method of user interface
      if (backHistory.isEmpty()) {
         return;
      }
      Queue store = new Queue();
      mainFrameInfo.saveHistory(store);
      fwdHistory.push(store);
	
      Queue restore = (Queue) backHistory.pop();
      mainFrameInfo.restoreHistory(restore);
   }
    
   public void goForward() {
      // method of user interface
      if (fwdHistory.isEmpty()) {
         return;
      }
      Queue store = new Queue();
      mainFrameInfo.saveHistory(store);
      backHistory.push(store);

      Queue restore = (Queue) fwdHistory.pop();
      mainFrameInfo.restoreHistory(restore);
   }
    
   public void reload() {
      // Targets the top frame and drops the cache entry for the current location before reloading,
      // so the cache does not serve its old copy.
      setCurrentFrame("_top");
      String uri = getCurrentLocation();
      if (uri.length() < 1) {
         return;
      }
      if (cache != null) {
         cache.invalidate(uri);
      }
	
      super.reload();
   }
    
   public void clearCache() {
      // Setting the cache to its own size swaps in a new empty cache; a size of 0 leaves caching
      // off.
      int csize = getCacheSize();
      setCacheSize(csize);
      super.clearCache();
   }
}
