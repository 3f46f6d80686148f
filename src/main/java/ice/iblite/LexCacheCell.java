package ice.iblite;

import java.io.IOException;
import java.io.Reader;
import java.net.URL;

/**
 * A Reader over one cell's chain of cache blocks, filled by Lex through write and read back after
 * getCell.
 */
class LexCacheCell extends Reader {

    LexCacheCell(LexCache cache, URL url, String encName, int firstBlock)
    {
	this.cache = cache;
	this.url = url;
        // The key is the encoding name given at creation.
        this.key = encName;
	this.firstBlock = firstBlock;
	blockChars = cache.chars;
	reset();
    }

    void write(int c)
    {
	if(writePos >= writeEnd) {
	    // Positions index the shared cache array: block 3 covers 24576 to 32767.
	    int nb = cache.extendBlocks(firstBlock);
	    // No room: the cell can no longer be found and rewrites its first block until freed.
	    if(nb < 0) {
		url = null;
		nb = firstBlock;
	    }
	    writePos = nb * LexCache.BLOCKSIZE;
	    writeEnd = writePos + LexCache.BLOCKSIZE;
	}
	blockChars[writePos ++] = (char)c;
    }

    public void reset()
    {
	loaded = false;
	size = 0;
	// Writing restarts at the first block; blocks already chained stay linked to the cell.
	writePos = firstBlock * LexCache.BLOCKSIZE;
	writeEnd = writePos + LexCache.BLOCKSIZE;
    }

    // Changes the cell state to ready to read
    void finish()
    {
	size = cache.countBlocks(firstBlock);
	// Full blocks minus the unused tail: two blocks with 100 characters in the second give 16384 -
	// 8092 = 8292.
	size = size * LexCache.BLOCKSIZE - writeEnd + writePos;
	loaded = false;
    }

    void prepareRead()
    {
	readBlock = firstBlock;
	readPos = readBlock * LexCache.BLOCKSIZE;
	readEnd = readPos + LexCache.BLOCKSIZE;
	remaining = size;
	// Reading locks the cell until end of data or close.
	loaded = true;
    }

    String getKey() {
        return key;
    }

    int getLength()
    {
	return size;
    }

    // Reads the next character from the cell.
    public int read() throws IOException
    {
	if(remaining <= 0) {
	    loaded = false;
	    return -1;
	}
	if(readPos >= readEnd) {
	    // Follows the chain to the next block once the current one is used up.
	    readBlock = cache.nextBlocks[readBlock];
	    readPos = readBlock * LexCache.BLOCKSIZE;
	    readEnd = readPos + LexCache.BLOCKSIZE;
	}
	int c = blockChars[readPos ++];
	remaining --;
	return c;
    }

    // Reads characters from the cell.
    public int read(char cbuf[], int off, int len) throws IOException
    {
	int count = 0;
	int c;
	while(len > 0) {	// Not optimal, but correct
	    if((c = read()) < 0)
		break;
	    cbuf[off + count] = (char)c;
	    len --; count ++;
	}
	// -1 means no character could be read.
	if(count == 0)
	    count = -1;
	return count;
    }

    // Releases the lock on the cell
    public void close()
    {
	loaded = false;
    }

    URL url;
    int firstBlock;     // The first block number in the cache
    int size;           // Size of the cell
    boolean loaded;     // Locked while being written or read

    private int writePos;       // used in writing
    private int writeEnd;       // used in writing
    private char[] blockChars;  // cache characters
    private int remaining;      // used in reading

    private LexCache cache;
    private String key;

    private int readPos;
    private int readEnd;
    private int readBlock;
}
