package ice.iblite;

import java.net.URL;
import java.util.Vector;

// Block cache holding the characters read by the lexical analyzer
// for documents loaded over remote protocols.

class LexCache {

    /**
     * The size is cut down to whole blocks: 20000 gives 2 blocks of 8192. createCell needs at
     * least one block.
     */
    LexCache(int cacheSize)
    {
        this.size = cacheSize;
        blockCount = size / BLOCKSIZE;
        chars = new char[blockCount * BLOCKSIZE];
        nextBlocks = new int[blockCount];
        blockStates = new int[blockCount];
        for(int i = 0; i < blockCount; i ++) {
            nextBlocks[i] = -1;
            blockStates[i] = FREE;
        }
        cells = new Vector();
    }

    int getSize()
    {
	return size;
    }

    // Invalidates entry for given string representation of URL.
    // We cannot invalidate locked cells.
    synchronized void invalidate(String urlString)
    {
	// A malformed URL lands in the catch and invalidates nothing.
	try {
	    URL url = new URL(urlString);
	    String protocol = url.getProtocol();
	    // Only buffer remote protocols!
	    if(protocol.equals("file") || protocol.equals("jam"))
		return;
	    LexCacheCell cell;
	    for(int i = 0; i < cells.size(); i ++) {
		cell = (LexCacheCell)cells.elementAt(i);
		// A locked cell is never removed here.
		if(BrowserTools.sameURL(cell.url, url)
					&& cell.loaded == false) {
		    synchronized(this) {
		        // Remove from cells and free blocks
		        cells.removeElementAt(i);
			int b1 = cell.firstBlock;
			int b2;
			while(b1 >= 0) {
			    blockStates[b1] = FREE;
			    b2 = nextBlocks[b1];
			    nextBlocks[b1] = -1;
			    b1 = b2;
			}
		    }
		    break;
		}
	    }
	} catch(Exception e) { }
    }

    // Returns a cell for given URL, null if no unlocked cells match it.
    synchronized LexCacheCell getCell(URL url)
    {
	LexCacheCell cell;
	String protocol = url.getProtocol();
	// Only buffer remote protocols!
	if(protocol.equals("file") || protocol.equals("jam"))
	    return null;
	for(int i = 0; i < cells.size(); i ++) {
	    cell = (LexCacheCell)cells.elementAt(i);
	    // Cannot get locked cells!
	    if(BrowserTools.sameURL(url, cell.url) && !cell.loaded) {
		cell.prepareRead();
		return cell;
	    }
	}
	return null;
    }

    // Creates a free cell for given URL
    synchronized LexCacheCell createCell(URL url, String enc)
    {
	String protocol = url.getProtocol();
	// Only buffer remote protocols!
	if(protocol.equals("file") || protocol.equals("jam"))
	    return null;
	int bn = findFreeBlock();
	if(bn < 0)
	    return null;
	// Only FREE and non-FREE states are ever compared.
	blockStates[bn] = LAST;
	// Can create new cell!
	LexCacheCell cell = new LexCacheCell(this, url, enc, bn);
	cells.addElement(cell);
	// The new cell starts locked while it is written; finish unlocks it, and only then can
	// getCell, invalidate or eviction take it.
	cell.loaded = true;
	return cell;
    }

    // Finds a free block, invalidates used cell if necessary; -1 if every cell is locked.
    private synchronized int findFreeBlock()
    {
	// Next-fit search from the last position, wrapping once round to the start.
	int start = this.start;
	while(this.start < blockCount) {
	    if(blockStates[this.start] == FREE)
		return this.start;
	    this.start ++;
	}
	this.start = 0;
	while(this.start < start) {
	    if(blockStates[this.start] == FREE)
		return this.start;
	    this.start ++;
	}
	// Invalidate a cell!
	LexCacheCell cell = null;
	int i;
	// Evicts the first unlocked cell in list order, the earliest added, and frees its whole chain.
	for(i = 0; i < cells.size(); i ++) {
	    cell = (LexCacheCell)cells.elementAt(i);
	    if(!cell.loaded) {
		cells.removeElementAt(i);
		break;
	    }
	}
	// Every cell is locked: none can be freed.
	if(i == cells.size())
	    return -1;
	// If we're here we have a cell to invalidate!
	int b1 = cell.firstBlock;
	this.start = b1;
	int b2;
	while(b1 >= 0) {
	    blockStates[b1] = FREE;
	    b2 = nextBlocks[b1];
	    nextBlocks[b1] = -1;
	    b1 = b2;
	}
	return this.start;
    }

    // Extend blocks allocated to the cell
    synchronized int extendBlocks(int last)
    {
	int nb = findFreeBlock();
	if(nb < 0)
	    return nb;
	// Find the last block of the cell
	int endBlock = last;
	while(nextBlocks[endBlock] >= 0)
	    endBlock = nextBlocks[endBlock];
	nextBlocks[endBlock] = nb;
	blockStates[nb] = IN;
	return nb;
    }

    // Count how many blocks are allocated to the cell
    int countBlocks(int first)
    {
	int b = first;
	int c = 0;
	// A chain ends at -1; block indexes must stay inside the cache.
	while(b != -1) {
	    c ++;
	    b = nextBlocks[b];
	}
	return c;
    }

    private int blockCount;     // How many blocks of size BLOCKSIZE in the cache
    private int start;      // Intial cache search position

    char[] chars;       // Cache characters
    int nextBlocks[];   // Next block of each block, -1 if none
    int blockStates[];  // Block state
    private int size;       // Cache size

    private Vector cells;

    private final static int IN = 1;
    private final static int LAST = 2;
    private final static int FREE = 0;

    final static int BLOCKSIZE = 8192;    // Block size in characters
}
