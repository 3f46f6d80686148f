package sama.util;

import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * This class filters out HTML links from an HTML document.<br>
 * As soon as a link tag is found (<a href), all tags up to the closing
 * tag (</a>) are dropped while the link text is kept; image tags are dropped too.<br>
 * Note also that the filter tries to emulate the original text layout
 * by inserting newlines after each written tag.
 */
public final class HtmlLinkFilter extends FilterWriter
{
    /**
     * Everything written is held here until close; nothing reaches the wrapped writer before then,
     * so flush has nothing to pass on.
     */
    private CharArrayWriter buffer = new CharArrayWriter();

    private static final int DBG_LEVEL = 50;
    
    public HtmlLinkFilter( Writer out ) {
        super(out);
    }

    public void write( int c )
    throws IOException {
        buffer.write(c);
    }

    public void write( char[] cbuf, int off, int len )
    throws IOException {
        buffer.write(cbuf, off, len);
    }

    public void write( String str, int off, int len )
    throws IOException {
        buffer.write(str, off, len);
    }

    public void close()
    throws IOException
    {
        buffer.flush();
        CharArrayReader reader = new CharArrayReader(buffer.toCharArray());
        HtmlParser parser = new HtmlParser(reader);
        try {
            String token;
            
            while ( (token = parser.getNextToken()) != null ) {
                if ( parser.lastTokenIsTag() ) {
                    if ( HtmlParser.matchToken("<a href", token) ) {
                        // A dropped tag is replaced by a space outside preformatted text, so the
                        // words on either side stay apart.
                        skipToken(parser);
                        // Inside a link only text is kept and every tag is dropped; the first tag
                        // matching "</a" ends the link and is dropped too. Without one, the rest
                        // of the document keeps text only.
                        while ( (token = parser.getNextToken()) != null ) {
                            if ( parser.lastTokenIsTag() ) {
                                if ( HtmlParser.matchToken("</a", token) ) {
                                    break;
                                }
                            } else {
                                writeToken(parser, token);
                            }
                        }
                    }
                    else if ( HtmlParser.matchToken("<img", token) ) {
                        skipToken(parser);
                    }
                    else {
                        writeToken(parser, token);
                    }
                } else {
                    writeToken(parser, token);
                }
            }
        }
        catch( IOException e ) {
            // An IOException is passed on; the closes below still run.
            throw e;
        }
        catch ( Throwable t ) {
            // Any other failure is logged at DBG_LEVEL and swallowed; output stops where parsing
            // stopped and the writer is still closed.
            Debug.printStackTrace( DBG_LEVEL, t );
        }
        finally {
            reader.close();
            buffer.close();
            super.close();
        }
    }
    
    private void writeToken(HtmlParser parser, String token)
    throws IOException
    {
        out.write(token);
        // A newline after each written tag outside preformatted text approximates the original
        // layout.
        if ( parser.lastTokenIsTag() && !parser.isPreformattedText() ) out.write('\n');
    }

    private void skipToken(HtmlParser parser)
    throws IOException
    {
        if ( parser.lastTokenIsTag() && !parser.isPreformattedText() ) out.write(' ');
    }
}
