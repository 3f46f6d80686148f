package ice.iblite;

import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;

/**
 * Splits an HTML character stream into text, tag and comment tokens, copying every consumed
 * character to an optional cache cell.
 */
final class Lex {

    Lex()
    {
        buffer = new char[BUFFSIZE];
    }

    /**
     * The buffer grows in BUFFSIZE steps: 1024, 2048, 3072 characters.
     */
    private void appendChar()
    {
        if(bufferLength >= buffer.length) {
            char nb[] = new char[buffer.length + BUFFSIZE];
            System.arraycopy(buffer, 0, nb, 0, buffer.length);
            buffer = nb;
        }
        buffer[bufferLength ++] = (char)current;
    }

    /**
     * The character being left is copied to the cache before the next is read, so the cell
     * receives the stream in order.
     */
    private void advance() throws IOException
    {
        if(cacheCell != null)
            cacheCell.write(current);
        current = reader.read();
        // Counts every consumed character since setReader, line breaks included.
        column ++;
    }

    /**
     * Reads the first character at once; a null encName leaves multiByte false.
     */
    void setReader(Reader reader, LexCacheCell cacheCell, String encName) throws IOException
    {
        this.reader = reader;
        this.cacheCell = cacheCell;
        try {
            current = reader.read();
        } catch(IOException e) {
            // sneakyThrow always throws; the throw here only ends the branch for the compiler.
            throw sneakyThrow(e);
        }
        column = 0; // column from 0
        multiByte = false;
        if(encName != null) {
            // Resolve Java encoding name
            if(encName.equals("Big5"))  // Chineese
                multiByte = true;
            else if(encName.equals("UTF8")) // Unicode
                multiByte = true;
            else if(encName.equals("SJIS")) // ShiftJIS
                multiByte = true;
            else if(encName.startsWith("EUC_")) // Extended Unnix CJK
                multiByte = true;
            else if(encName.startsWith("ISO2"))
                multiByte = true;
            else if(encName.startsWith("JIS"))
                multiByte = true;
        }
    }

    /** Sets the preformatted mode. */
    void setPreformatted(boolean pre)
    {
        preformatted = pre;
        // With reset set, the first line break after entering preformatted mode is consumed
        // without producing a token.
        reset = true;
    }

    boolean isPreformatted()
    {
        return preformatted;
    }

    /** Set to true to not parse tags */
    void setIgnoreTags(boolean tags)
    {
        ignoreTags = tags;
    }

    /** Enables/disables entities decoding. */
    void setEntitiesEnabled(boolean on)
    {
        entitiesEnabled = on;
    }

    int getColumn()
    {
        return column;
    }

    // Reads the next token into the token buffer and returns its
    // type: -1 if there are no more tokens in the html document,
    // 2 text, 3 tag and 4 comment.
    //
    // <CODE>getToken()</CODE> can be used to read the actual token.
    //
    // @return The token type.
    int nextToken()
    {
	// After close the reader is null, so every further call returns -1.
	if(reader == null)
	    return -1;
	if(current < 0) {
	    close();
	    return -1;
	}
	try {
	    textPending = false; // reset text indication
	    bufferLength = 0;
	    // Outside preformatted mode whitespace is discarded and only recorded in textPending; in
	    // it, the spaces were buffered and come back as their own text token.
	    if(skipWhitespace()) {
		if(preformatted) {
		    tokenType = 2;
		    return tokenType;
		}
		textPending = true;
	    }
	    if(preformatted) {
		// Read preformatted padding.
		// Does not remove space characters from the buffer!
		boolean skipNL = !reset;
		reset = false;
		// A CR LF or LF CR pair counts as one line break.
		if(current == '\r' || current == '\n') {
		    tokenType = 2;
		    int p = current;
		    advance();
		    if(p == '\n' && current == '\r' ||
			p == '\r' && current == '\n')
			advance();
		    // A swallowed line break falls through, so this call still returns the token after it.
		    if(skipNL) {
			buffer[0] = '\n';
			bufferLength = 1;
			return tokenType;
		    }
		}
		else if(current == '\t') {
		    // Translate to single space
		    tokenType = 2;
		    advance();
		    buffer[0] = ' ';
		    bufferLength = 1;
		    return tokenType;
		}
	    }
	    if(current == '<' && !ignoreTags) {
		advance();
		// "<" followed by a space is plain text, so "a < b" is not read as a tag; the space is
		// left for the next call.
		if(current == ' ') {
		    buffer[0] = '<';
		    bufferLength = 1;
		    tokenType = 2;
		}
		else {
		    // skipComment counts commentState up from here, so it has to start at 0.
		    commentState = 0;
		    skipComment();
		    // The buffer holds the tag text without "<" and ">"; for a comment only "!--" is kept.
		    if(commentState == 3)
			tokenType = 4;
		    else
			tokenType = 3;
		}
	    }
	    else if(current == '&' && !ignoreTags && entitiesEnabled) {
		// An unknown entity stays in the buffer as its raw text, such as "&foo;".
		readEntity();
		decodeLastEntity();
		tokenType = 2;
	    }
	    else {
		readText();
		tokenType = 2;
	    }
	} catch(IOException e) {
	    // close sets tokenType to -1, so a read error ends the token stream.
	    close();
	}
	return tokenType;
    }

    String getToken()
    {
	return new String(buffer, 0, bufferLength);
    }

    boolean isTextToken()
    {
	// True when whitespace was skipped before this token, or a lone wide character was read, and
	// only outside preformatted mode.
	if(textPending && !preformatted)
	    return true;
	return false;
    }

    // Closes this stream.
    void close()
    {
	try {
	    if(reader != null)
		reader.close();
	} catch(IOException e) { }
	reader = null;
	tokenType = -1;
        if(cacheCell != null)
           cacheCell.finish();
    }

    // Reads all whitespace characters and returns true if any were read
    private boolean skipWhitespace() throws IOException
    {
	int nWS = 0;
	if(preformatted) {
	    while(current >= 0 && current == ' ') {
		if(preformatted)
		    appendChar();
		advance();
		nWS ++;
	    }
	}
	else {
	    // Only space, LF, CR and tab count as whitespace here; other control characters end up in
	    // text.
	    while(current >= 0 && (current == ' ' || current == '\n'
		|| current == '\r' || current == '\t')) {
		advance();
		nWS ++;
	    }
	}
	if(nWS > 0)
	    return true;
	else
	    return false;
    }

    // Reads the tag text following '<' into the token buffer up to
    // '>'. If the tag starts with "!--" (commentState reaches 3), the
    // rest of the comment is skipped up to "-->".
    private void skipComment() throws IOException
    {
	// commentState reaches 3 only if the first three characters are "!", "-", "-" in that order;
	// otherwise the tag ends at ">" or end of input.
	int state = 0;
	while(current >= 0 && commentState < 3) {
	    if(current == '>') {
		advance();
		break;
	    }
	    if((state == 0 && current == '!') ||
			(state == 1 && current == '-') ||
			(state == 2 && current == '-'))
		commentState ++;
	    appendChar();
	    advance();
	    state ++;
	}
	if(commentState == 3) {
	    // read until -->
	    int s = 0;
	    int s1 = 0;
	    while(current >= 0) {
		// Both "-->" and "-!>" end a comment; s and s1 start at 0, so "<!-->" does not end at its
		// own ">".
		if(current == '>' && (s1 == '-' || s1 == '!') && s == '-') {
		    advance();
		    break;
		}
		s = s1;
		s1 = current;
		advance();
	    }
	}
	// Carriage returns right after a tag are dropped; a line feed is kept.
	while(current >= 0 && current == '\r')
	    advance();
    }

    // Reads the next text token into the token buffer. #current#
    // points to the character which ended the token.
    private void readText() throws IOException
    {
	if(multiByte) {
	    // Each character above 0x1000 is returned as a one-character token, with textPending set.
	    if(current > 0x1000) { // read any UNICODE character as letter
		appendChar();
		advance();
		textPending = true;
		return;
	    }
	    while(current >= 0) {
		// The terminator is not consumed, so the next call starts on it.
		if((current == ' ' && !preformatted) ||
		    (current == '<' || (current == '&' && entitiesEnabled)) &&
			!ignoreTags ||
					current == '\n' || current == '\r') {
		    return;
		}
		else if(current == '\t') {
		    return;
		}
		else if(current > 0x1000)
		    break;
		appendChar();
		advance();
	    }
	}
	else {
	    while(current >= 0) {
		if((current == ' ' && !preformatted) ||
		    (current == '<' || (current == '&' && entitiesEnabled)) &&
			!ignoreTags ||
		    current == '\n' || current == '\r') {
		    return;
		}
		if(current == '\t') {
		    return;
		}
		appendChar();
		advance();
	    }
	}
    }

    // Reads the next entity token. #current# points to the '&' The
    // entity token is terminated by a ';' or a blank and stored in
    // the token buffer.
    private void readEntity() throws IOException
    {
	// Ends at ";", which is kept, or before a space, "<", CR, LF or tab; there is no length limit.
	while(current >= 0) {
	    if(current == ';') {
		appendChar();
		advance();
		return;
	    }
	    else if(current == ' ')
		return;
	    else if(current == '<')
		return;
	    else if(current == '\n' || current == '\r')
		return;
	    else if(current == '\t')
		return;
	    appendChar();
	    advance();
	}
    }

    void decodeLastEntity()
    {
        // A lone "&" is left as text.
        if(bufferLength < 2)    // no entity
            return;
        char c = decodeEntity(new String(buffer, 1, bufferLength - 1));
        // "*" marks an unknown entity, so an entity that decodes to "*" also stays as raw text.
        if(c != '*') {
            buffer[0] = c;
            bufferLength = 1;
        }
    }

    private final static char decodeEntity(String ent)
    {
	// The trailing ";" is optional.
	char r = '*';
	if(ent.endsWith(";"))
	    ent = ent.substring(0, ent.length() - 1);
	// Table lookups are case-sensitive, so "Auml" and "auml" differ, while the six names tested
	// below match in any case.
	Integer code = (Integer)entities.get(ent);
	if(ent.equalsIgnoreCase("LT"))
	    r = '<';
	else if(ent.equalsIgnoreCase("GT"))
	    r = '>';
	else if(ent.equalsIgnoreCase("AMP"))
	    r = '&';
	else if(ent.equalsIgnoreCase("QUOT"))
	    r = '\"';
	else if(ent.equalsIgnoreCase("COPY"))
	    r = (char)0xA9;
	else if(ent.equalsIgnoreCase("REG"))
	    r = (char)0xAE;
        // Numeric character reference
	else if(ent.length() >= 2 && ent.charAt(0) == '#')
            r = (char)Tag.parseDecimal(ent.substring(1));
	else if(code != null) {
	    // Table values are code points up to 8364, which fit in a char.
	    r = (char)code.intValue();
        }
	return r;
    }

    /**
     * Unlike decodeLastEntity, an unknown entity here becomes "*": "a&lt;b" gives "a<b" and
     * "x&foo;y" gives "x*y".
     */
    static String decodeEntities(String txt)
    {
	if(txt == null)
	    return txt;
	// Decodes entities embedded in plain text. Searches for A&B
	int p = txt.indexOf('&');
	if(p < 0)
	    return txt;
	// This quick exit looks at the first ";" anywhere; the loop searches again from each "&".
	int p1 = txt.indexOf(';');
	if(p1 < 0)
	    return txt;
	StringBuffer buf = new StringBuffer(1200);
	int lastPos = 0;
	do {
	    if(p < 0)
		break;
	    // Everything from "&" to the next ";" counts as the name, spaces included; an "&" with no
	    // later ";" is copied unchanged.
	    p1 = txt.indexOf(";", p);
	    if(p1 < 0)
		break;
	    buf.append(txt.substring(lastPos, p));
	    buf.append(decodeEntity(txt.substring(p + 1, p1)));
	    lastPos = p1 + 1;
	    p = txt.indexOf("&", lastPos);
	    if(p < 0)
		break;
	} while(true);
	if(lastPos < txt.length())
	    buf.append(txt.substring(lastPos));
	return new String(buf);
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private Reader reader;  // Lexical parser read characters from this stream.

    // Cache stream
    private LexCacheCell cacheCell;
    private int column;     // Current column

    private boolean preformatted = false;   // Preformatted section
    private boolean ignoreTags = false;
    private boolean entitiesEnabled = true; // If false entities parsing is not done
    private boolean multiByte = false;      // True if encoded with multibyte characters

    private char buffer[];  // Text token buffer
    private int bufferLength;   // Length of the token buffer
    private int current;    // Character that is read next from the stream.
    private int tokenType = -1;     // Type of the current token, -1 if no token has been created
    private boolean textPending = false;    // True if the token is a text token

    private int commentState;       // Number of "!--" characters matched at the start of a tag

    private boolean reset = false;

    /**
     * Named entities mapped to code points, shared by all instances and filled once below.
     */
    static Hashtable entities = new Hashtable();

    /** Lexical buffer initial length */
    static final int BUFFSIZE = 1024;

    static {
        // Latin 1 characters
        entities.put("nbsp", new Integer(160));
        entities.put("iexcl", new Integer(161));
        entities.put("cent", new Integer(162));
        entities.put("pound", new Integer(163));
        entities.put("curren", new Integer(164));
        entities.put("yen", new Integer(165));
        entities.put("brvbar", new Integer(166));
        entities.put("sect", new Integer(167));
        entities.put("uml", new Integer(168));
        entities.put("copy", new Integer(169));
        entities.put("ordf", new Integer(170));
        entities.put("laquo", new Integer(171));
        entities.put("not", new Integer(172));
        entities.put("shy", new Integer(173));
        entities.put("reg", new Integer(174));
        entities.put("macr", new Integer(175));
        entities.put("deg", new Integer(176));
        entities.put("plusmn", new Integer(177));
        entities.put("sup2", new Integer(178));
        entities.put("sup3", new Integer(179));
        entities.put("acute", new Integer(180));
        entities.put("micro", new Integer(181));
        entities.put("para", new Integer(182));
        entities.put("middot", new Integer(183));
        entities.put("cedil", new Integer(184));
        entities.put("sup1", new Integer(185));
        entities.put("ordm", new Integer(186));
        entities.put("raquo", new Integer(187));
        entities.put("frac14", new Integer(188));
        entities.put("frac12", new Integer(189));
        entities.put("frac34", new Integer(190));
        entities.put("iquest", new Integer(191));
        entities.put("Agrave", new Integer(192));
        entities.put("Aacute", new Integer(193));
        entities.put("Acirc", new Integer(194));
        entities.put("Atilde", new Integer(195));
        entities.put("Auml", new Integer(196));
        entities.put("Aring", new Integer(197));
        entities.put("AElig", new Integer(198));
        entities.put("Ccedil", new Integer(199));
        entities.put("Egrave", new Integer(200));
        entities.put("Eacute", new Integer(201));
        entities.put("Ecirc", new Integer(202));
        entities.put("Euml", new Integer(203));
        entities.put("Igrave", new Integer(204));
        entities.put("Iacute", new Integer(205));
        entities.put("Icirc", new Integer(206));
        entities.put("Iuml", new Integer(207));
        entities.put("ETH", new Integer(208));
        entities.put("Ntilde", new Integer(209));
        entities.put("Ograve", new Integer(210));
        entities.put("Oacute", new Integer(211));
        entities.put("Ocirc", new Integer(212));
        entities.put("Otilde", new Integer(213));
        entities.put("Ouml", new Integer(214));
        entities.put("times", new Integer(215));
        entities.put("Oslash", new Integer(216));
        entities.put("Ugrave", new Integer(217));
        entities.put("Uacute", new Integer(218));
        entities.put("Ucirc", new Integer(219));
        entities.put("Uuml", new Integer(220));
        entities.put("Yacute", new Integer(221));
        entities.put("THORN", new Integer(222));
        entities.put("szlig", new Integer(223));
        entities.put("agrave", new Integer(224));
        entities.put("aacute", new Integer(225));
        entities.put("acirc", new Integer(226));
        entities.put("atilde", new Integer(227));
        entities.put("auml", new Integer(228));
        entities.put("aring", new Integer(229));
        entities.put("aelig", new Integer(230));
        entities.put("ccedil", new Integer(231));
        entities.put("egrave", new Integer(232));
        entities.put("eacute", new Integer(233));
        entities.put("ecirc", new Integer(234));
        entities.put("euml", new Integer(235));
        entities.put("igrave", new Integer(236));
        entities.put("iacute", new Integer(237));
        entities.put("icirc", new Integer(238));
        entities.put("iuml", new Integer(239));
        entities.put("eth", new Integer(240));
        entities.put("ntilde", new Integer(241));
        entities.put("ograve", new Integer(242));
        entities.put("oacute", new Integer(243));
        entities.put("ocirc", new Integer(244));
        entities.put("otilde", new Integer(245));
        entities.put("ouml", new Integer(246));
        entities.put("divide", new Integer(247));
        entities.put("oslash", new Integer(248));
        entities.put("ugrave", new Integer(249));
        entities.put("uacute", new Integer(250));
        entities.put("ucirc", new Integer(251));
        entities.put("uuml", new Integer(252));
        entities.put("yacute", new Integer(253));
        entities.put("thorn", new Integer(254));
        entities.put("yuml", new Integer(255));

        // Special characters
        entities.put("ndash", new Integer(8211));
        entities.put("mdash", new Integer(8212));
        entities.put("euro", new Integer(8364));
    }
}
