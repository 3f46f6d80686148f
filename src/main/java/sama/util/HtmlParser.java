/*
 * Splits a character stream into HTML-ish tokens: character entities up to ';', tags up to '>',
 * comments from "<!-- " to " -->", and plain words ending at whitespace. getNextTokenOrComment is
 * the core reader, and it sets the flags that the lastToken and isPreformattedText queries report.
 * getNextToken drops comment tokens. The extract methods all pull tokens from the same reader, so
 * each call consumes input that a later call will no longer see.
 */
package sama.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

public final class HtmlParser {
  /**
   * Set when a tag starting "<pre" is returned and cleared by one starting "</pre"; it persists
   * across calls and changes how whitespace is tokenized.
   */
  private boolean   isPreformatted ;
  private boolean   isTag ;
  private boolean   isCharEntity ;
  private Reader    in ;

  /**
   * read() returns -1 at end of stream, which cast to char equals this value, so comparing the
   * cast result against it detects the end.
   */
  private static final char   EOF = (char)-1 ;
  private static final int   DBG_LEVEL = 50 ;


  //----------------------------------------------------------
  // Public Methods
  //----------------------------------------------------------

  public HtmlParser(Reader in) {
    // copyToken needs mark/reset to push back one character, so a reader without mark support is
    // wrapped.
    if (!in.markSupported())
      in = new BufferedReader(in) ;
    this.in = in ;
    isTag = false ;
    isCharEntity = false ;
    isPreformatted = false ;
  }

  //----------------------------------------------------------

  // UTILS: these will be valid after calling getNextTokenOrComment() or getNextToken().
  public final boolean lastTokenIsTag() {
    return isTag ;
  }
  public final boolean lastTokenIsEntity() {
    return isCharEntity ;
  }
  public final boolean isPreformattedText() {
    return isPreformatted ;
  }

  /**
   * Returns the next token, skipping comments.
   */
  public final String getNextToken() {
    String token ;
    // Any token beginning "<!--" is discarded, both real comments and tags like "<!--x-->" where
    // no whitespace follows the dashes.
    do {
      token = getNextTokenOrComment() ;
      if (token == null)
        return null ;
    } while (matchToken("<!--", token)) ;
    return token ;
  }

  /**
   * Returns the next token or comment.
   *
   * @return null if finished
   *         otherwise the next token or comment
   */
  public final String getNextTokenOrComment() {
    StringBuffer token = new StringBuffer() ;
    char ch ;
    // Reset on every call so the flags describe only the token this call returns.
    isTag = false ;
    isCharEntity = false ;
    try {
      while ((ch = (char)in.read()) != EOF) {
        // When in preformatted text, do not skip whitespace.
        if (isPreformatted) {
          // Whitespace is kept and prefixed to the next token, so "  ab" in preformatted text
          // yields "  ab" rather than "ab".
          if (isWhitespace(ch)) {
            token.append(ch) ;
            continue ;
          }
        }
        // When in formatted text, skip whitespace.
        else if (isWhitespace(ch)) {
          // Trailing whitespace at end of input ends tokenizing with null.
          ch = skipWhitespace() ;
          if (ch == EOF)
            return null ;
        }
        // Character entity: ends on ';'
        if (ch == '&') {
          isCharEntity = true ;
          return copyTo (';', ch, token) ;
        }
        // Tag: ends on '>'
        if (ch == '<') {
          isTag = true ;
          String tag = copyTo ('>', ch, token) ;
          if (isPreformatted) {
            // matchToken is a case-insensitive prefix test, so "</PRE>" also leaves preformatted
            // mode.
            if (matchToken("</pre", tag))
              isPreformatted = false ;
            return tag ;
          }
          if (matchToken("<pre", tag))
            isPreformatted = true ;
          return tag ;
        }
        // Normal token: ends on followed whitespace
        return copyToken (ch, token) ;
      }
    } catch (IOException e) {
      Debug.printStackTrace(DBG_LEVEL, e);
    }
    // Reached both at end of stream and after a logged IOException; callers see null in either
    // case.
    return null ;
  }

  /**
   * Extract only the body of the document.
   */
  public final String extractBody() {
    StringBuffer sb = new StringBuffer() ;
    // When the first token is a document-level tag, tokens are skipped through the "<BODY" tag.
    // Otherwise the whole input is treated as body. Tokens are joined with single spaces until
    // "</BODY", "</HTML" or end. Null means empty input or no body tag was found.
    String token = getNextToken() ;
    if (token == null)
      return null ;
    // Version 1: standard HTML.
    if (matchToken("<HTML", token) ||
        matchToken("<BODY", token) ||
        matchToken("<HEAD", token) || matchToken("</HEAD", token) ||
        matchToken("<!DOCTYPE", token)) {
      while (token != null && !matchToken("<BODY", token))
        token = getNextToken() ;
      if (token == null)
        return null ;
      token = getNextToken() ;
    }
    // Version 2: a body without the surrounding document tags.
    while (token != null &&
           !matchToken("</BODY", token) &&
           !matchToken("</HTML", token)) {
      sb.append(token) ;
      sb.append(' ') ;
      token = getNextToken() ;
    }
    return sb.toString() ;
  }

  /**
   * Extract only the head of the document.
   */
  public final String extractHead() {
    StringBuffer sb = new StringBuffer() ;
    String token = getNextToken() ;
    if (token == null)
      return null ;
    // Returns null if no "<HEAD" tag occurs. Collection starts after that tag and stops at any of
    // the four closing or body tags below.
    while (token != null && !matchToken("<HEAD", token))
      token = getNextToken() ;
    if (token == null)
      return null ;
    token = getNextToken() ;
    while (token != null &&
           !matchToken("<BODY", token) &&
           !matchToken("</BODY", token) &&
           !matchToken("</HEAD", token) &&
           !matchToken("</HTML", token)) {
      sb.append(token) ;
      sb.append(' ') ;
      token = getNextToken() ;
    }
    return sb.toString() ;
  }

  /**
   * Extract embedded URLs (only for HTML documents).
   */
  public final String[] extractHref() {
    ArrayBuilder    urls = new ArrayBuilder (String.class) ;
    String token = getNextToken() ;
    char ch ;
    if (token == null)
      return null ;
    while (token != null) {
      // copyTo collapses whitespace inside tags to one space, so "<a   href=" also matches, but
      // "<a class=x href=" does not.
      while (token != null && !matchToken("<a href=", token))
        token = getNextToken() ;
      if (token != null) {
        // "<a href=" is 8 characters, so index 8 holds the opening quote, if any. For
        // <a href="x.html"> the URL is substring(9, 15), "x.html".
        int start = 8 ;
        // Without a quote the scan stops at '>', so <a href=x.html> gives substring(8, 14),
        // "x.html".
        ch = (start < token.length()) ? token.charAt(start) : '>' ;
        if (ch == '\"')
          start++ ;
        int end = start ;
        while ((end < token.length()) &&
               ((ch = token.charAt (end)) != '\"') &&
               (ch != '>')) {
          end++ ;
        }
        urls.add(token.substring (start, end)) ;
        token = getNextToken() ;
      }
    }
    return (String[])urls.getArray() ;
  }

  //----------------------------------------------------------
  // Utilities
  //----------------------------------------------------------

  /**
   * @return true if the first characters in s1 match those in s2 (ignoring case).
   */
  public static boolean matchToken(final String s1, final String s2) {
    // Case-insensitive prefix test of s1 against s2. It is false when s2 is shorter than s1, e.g.
    // matchToken("<pre", "<PRE>") is true and matchToken("<pre", "<p") is false.
    return s1.regionMatches(true, 0, s2, 0, s1.length()) ;
  }

  //----------------------------------------------------------
  // Private Methods
  //----------------------------------------------------------

  private final String copyTo(final char endChar,
                             final char startChar, final StringBuffer token) {
    // Reads after startChar until endChar appears outside a quoted "..." region and outside
    // comment mode, or until end of stream; an entity such as "&amp;" is returned whole.
    boolean    isQuoted = false ;
    boolean    isComment = false ;
    char       ch, ws ;
    token.append(startChar) ;
    try {
      ch = (char)in.read() ;
      if (isTag) {
        // A tag starting with "<!--" followed by whitespace is a comment.
        if (ch == '!') {
          if ((ch = (char)in.read()) == '-')
            if ((ch = (char)in.read()) == '-')
              if (isWhitespace (ch = (char)in.read())) {
                isTag = false ;
                isComment = true ;
                token.append("!-- ") ;
                ch = (char)in.read() ;
              } else
                token.append("!--") ;
            else
              token.append("!-") ;
          else
            token.append("!") ;
        }
        // Whitespace right after '<' is dropped, so "< b>" becomes "<b>".
        if (isWhitespace(ch))
          ch = skipWhitespace() ;
      }
      while (ch != EOF) {
        if (isTag) {
          if (isQuoted) {
            if (ch == '"')
              isQuoted = false ;
          } else {
            if (isWhitespace (ch)) {
              // Each unquoted whitespace run inside a tag collapses to one space; quoted text
              // keeps its whitespace untouched.
              token.append(' ') ;
              ch = skipWhitespace() ;
              if (ch == EOF)
                break ;
            }
            if (ch == '"')
              isQuoted = true ;
          }
        } else if (isComment) {
          // A partial " -" or " --" is re-appended with a plain space. The character that broke
          // the match is appended as ordinary text, or starts a new match if it is whitespace.
          while (isWhitespace (ch)) {
            ws = ch ;
            if ((ch = (char)in.read()) == '-') {
              if ((ch = (char)in.read()) == '-') {
                if ((ch = (char)in.read()) == '>') {
                  isComment = false  ;
                  token.append(" -->") ;
                  return token.toString() ;
                } else
                  token.append(" --") ;
              } else
                token.append(" -") ;
            } else
              token.append(ws) ;
          }
          if (ch == EOF)
            break ;
        }
        token.append(ch) ;
        if (!isQuoted  && !isComment && (ch == endChar))
          break ;
        ch = (char)in.read();
      }
    } catch (IOException e) {
      Debug.printStackTrace(DBG_LEVEL, e) ;
    }
    return token.toString() ;
  }

  /**
   * Marks before each read so that an '&' or '<' can be pushed back to start the next token.
   * Whitespace or '>' is appended and ends the word, so "ab cd" yields "ab " then "cd", and
   * "ab<b>" yields "ab" then "<b>".
   */
  private final String copyToken(final char startChar, final StringBuffer token) {
    char ch ;
    try {
      token.append(startChar) ;
      in.mark(1) ;
      while ((ch = (char)in.read()) != EOF) {
        if (isNewToken(ch)) {
          in.reset() ;
          return token.toString() ;
        }
        token.append(ch) ;
        if (isWhitespace(ch) || (ch == '>'))
          break ;
        in.mark(1) ;
      }
    } catch (IOException e) {
      Debug.printStackTrace(DBG_LEVEL, e) ;
    }
    return token.toString() ;
  }

  //----------------------------------------------------------

  private final char skipWhitespace() throws IOException {
    char ch = EOF ;
    while ((ch = (char)in.read()) != EOF) {
      if (!isWhitespace(ch))
      break ;
    }
    return ch ;
  }

  private static boolean isWhitespace(final char ch) {
    switch (ch) {
    // The NUL character counts as whitespace, so it separates tokens and is skipped outside
    // preformatted text.
    case 0:
    case ' ':
    case '\r':
    case '\n':
    case '\t':
      return true ;
    default:
      return false ;
    }
  }

  private static boolean isNewToken(final char ch) {
    switch (ch) {
    case '&':
    case '<':
      return true ;
    default:
      return false ;
    }
  }

}
