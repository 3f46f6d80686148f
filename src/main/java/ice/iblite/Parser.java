/*
 * Turns an HTML or plain-text stream into layout boxes for a DocContainer, working on a background
 * thread of its own. parseFrom picks a character set, and startParsing gives the resulting reader
 * to the lexer and wakes the thread through lock. run then pulls one token at a time, sending tags
 * to handleTag and text to addText. handleTag keeps mode flags plus the current TextControl and
 * BlockControl, saving them on stacks at opening tags and restoring them at closing ones.
 * addLineBreak and changeListLevel put break boxes between blocks. stopParsing ends the current
 * pass, after which run marks the document ready; terminate ends the thread.
 */
package ice.iblite;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Stack;
import java.util.StringTokenizer;

/**
 * One instance serves one document: the constructor starts a thread that idles until startParsing
 * sets parsing, and each box it produces goes into the DocContainer passed in. Callers in the
 * package drive it through parseFrom, stopParsing and terminate; nearly all other state is read
 * and written by the parser thread inside handleTag and addText.
 */
final class Parser implements Runnable {

    /**
     * Monitor for the handoff between startParsing and run: run waits on it while parsing is
     * false, and startParsing notifies it once the reader is in place. The wait times out after
     * 100 ms, so a flag changed without a notify (stopParsing, terminate) is still noticed.
     */
    private Object lock = new Object();
    /**
     * True while tokens should be read; startParsing sets it only after the lexer has its reader,
     * and stopParsing, terminate or processToken at end of input clear it.
     */
    private boolean parsing = false;
    /**
     * Set once by terminate; it makes run close the lexer and leave its outer loop.
     */
    private boolean stopped = false;
    /**
     * Counts tokens since the last progress report; run reports and resets it after each 201
     * tokens.
     */
    private int yieldCount;
    /**
     * Carries the lexer's isTextToken flag from tag tokens to the next text token, so a word after
     * one or more such tags still gets breakBefore; each text token clears it.
     */
    private boolean pendingSpace = false;

    // These codes are used for look-ups of tags
    final static int TAG_AREA = 1000;
    final static int TAG_BASE = 1001;
    final static int TAG_BR = 1002;
    final static int TAG_DD = 1003;
    final static int TAG_DT = 1004;
    final static int TAG_FRAME = 1005;
    final static int TAG_HR = 1006;
    final static int TAG_INPUT = 1007;
    final static int TAG_IMG = 1008;
    final static int TAG_PARAM = 1009;
    /**
     * From A onward each start tag's code is followed by its closing tag's code, one higher, with
     * the Z prefix marking the closing form; AREA through PARAM above, and META below, have no
     * closing code.
     */
    final static int TAG_A = 1010;
    final static int TAG_ZA = 1011;
    final static int TAG_ADDRESS = 1012;
    final static int TAG_ZADDRESS = 1013;
    final static int TAG_APPLET = 1014;
    final static int TAG_ZAPPLET = 1015;
    final static int TAG_MAPAREA = 1016;
    final static int TAG_ZAREA = 1017;
    final static int TAG_B = 1018;
    final static int TAG_ZB = 1019;
    final static int TAG_BIG = 1020;
    final static int TAG_ZBIG = 1021;
    final static int TAG_BLOCKQUOTE = 1022;
    final static int TAG_ZBLOCKQUOTE = 1023;
    final static int TAG_BODY = 1024;
    final static int TAG_ZBODY = 1025;
    final static int TAG_CENTER = 1026;
    final static int TAG_ZCENTER = 1027;
    final static int TAG_CITE = 1028;
    final static int TAG_ZCITE = 1029;
    final static int TAG_CODE = 1030;
    final static int TAG_ZCODE = 1031;
    final static int TAG_DIR = 1032;
    final static int TAG_ZDIR = 1033;
    final static int TAG_DIV = 1034;
    final static int TAG_ZDIV = 1035;
    final static int TAG_DL = 1036;
    final static int TAG_ZDL = 1037;
    final static int TAG_EM = 1038;
    final static int TAG_ZEM = 1039;
    final static int TAG_FONT = 1040;
    final static int TAG_ZFONT = 1041;
    final static int TAG_FORM = 1042;
    final static int TAG_ZFORM = 1043;
    final static int TAG_FRAMESET = 1044;
    final static int TAG_ZFRAMESET = 1045;
    final static int TAG_H1 = 1046;
    final static int TAG_ZH1 = 1047;
    final static int TAG_H2 = 1048;
    final static int TAG_ZH2 = 1049;
    final static int TAG_H3 = 1050;
    final static int TAG_ZH3 = 1051;
    final static int TAG_H4 = 1052;
    final static int TAG_ZH4 = 1053;
    final static int TAG_H5 = 1054;
    final static int TAG_ZH5 = 1055;
    final static int TAG_H6 = 1056;
    final static int TAG_ZH6 = 1057;
    final static int TAG_I = 1058;
    final static int TAG_ZI = 1059;
    final static int TAG_KBD = 1060;
    final static int TAG_ZKBD = 1061;
    final static int TAG_LI = 1062;
    final static int TAG_ZLI = 1063;
    final static int TAG_MAP = 1064;
    final static int TAG_ZMAP = 1065;
    final static int TAG_MENU = 1066;
    final static int TAG_ZMENU = 1067;
    final static int TAG_OPTION = 1068;
    final static int TAG_ZOPTION = 1069;
    final static int TAG_OL = 1070;
    final static int TAG_ZOL = 1071;
    final static int TAG_P = 1072;
    final static int TAG_ZP = 1073;
    final static int TAG_PRE = 1074;
    final static int TAG_ZPRE = 1075;
    final static int TAG_S = 1076;
    final static int TAG_ZS = 1077;
    final static int TAG_SAMP = 1078;
    final static int TAG_ZSAMP = 1079;
    final static int TAG_SCRIPT = 1080;
    final static int TAG_ZSCRIPT = 1081;
    final static int TAG_SELECT = 1082;
    final static int TAG_ZSELECT = 1083;
    final static int TAG_SMALL = 1084;
    final static int TAG_ZSMALL = 1085;
    final static int TAG_STRIKE = 1086;
    final static int TAG_ZSTRIKE = 1087;
    final static int TAG_STRONG = 1088;
    final static int TAG_ZSTRONG = 1089;
    final static int TAG_STYLE = 1090;
    final static int TAG_ZSTYLE = 1091;
    final static int TAG_SUB = 1092;
    final static int TAG_ZSUB = 1093;
    final static int TAG_SUP = 1094;
    final static int TAG_ZSUP = 1095;
    final static int TAG_TABLE = 1096;
    final static int TAG_ZTABLE = 1097;
    final static int TAG_TEXTAREA = 1098;
    final static int TAG_ZTEXTAREA = 1099;
    final static int TAG_TD = 1100;
    final static int TAG_ZTD = 1101;
    final static int TAG_TITLE = 1102;
    final static int TAG_ZTITLE = 1103;
    final static int TAG_TR = 1104;
    final static int TAG_ZTR = 1105;
    final static int TAG_TH = 1106;
    final static int TAG_ZTH = 1107;
    final static int TAG_TT = 1108;
    final static int TAG_ZTT = 1109;
    final static int TAG_U = 1110;
    final static int TAG_ZU = 1111;
    final static int TAG_UL = 1112;
    final static int TAG_ZUL = 1113;
    final static int TAG_VAR = 1114;
    final static int TAG_ZVAR = 1115;
    final static int TAG_META = 1116;
    final static int TAG_NOBR = 1117;
    final static int TAG_ZNOBR = 1118;
    final static int TAG_CAPTION = 1119;
    final static int TAG_ZCAPTION = 1120;
    final static int TAG_MATH = 1121;
    final static int TAG_ZMATH = 1122;
    /**
     * Mapped from the name NULLTAG; no branch in handleTag matches 0, so such a tag falls to the
     * switch default and adds nothing.
     */
    final static int TAG_NULLTAG = 0;
    /**
     * Name-to-code table; closing tags are stored with a leading slash, so a lookup expects values
     * such as /B. AREA is listed twice, and the later TAG_MAPAREA entry is the one that ends up in
     * ht.
     */
    private static StringCode tagCodes[] = {
        new StringCode("AREA", TAG_AREA),
        new StringCode("BASE", TAG_BASE),
        new StringCode("BR", TAG_BR),
        new StringCode("DD", TAG_DD),
        new StringCode("DT", TAG_DT),
        new StringCode("FRAME", TAG_FRAME),
        new StringCode("HR", TAG_HR),
        new StringCode("INPUT", TAG_INPUT),
        new StringCode("IMG", TAG_IMG),
        new StringCode("PARAM", TAG_PARAM),
        new StringCode("A", TAG_A),
        new StringCode("/A", TAG_ZA),
        new StringCode("ADDRESS", TAG_ADDRESS),
        new StringCode("/ADDRESS", TAG_ZADDRESS),
        new StringCode("APPLET", TAG_APPLET),
        new StringCode("/APPLET", TAG_ZAPPLET),
        new StringCode("AREA", TAG_MAPAREA),
        new StringCode("/AREA", TAG_ZAREA),
        new StringCode("B", TAG_B),
        new StringCode("/B", TAG_ZB),
        new StringCode("BIG", TAG_BIG),
        new StringCode("/BIG", TAG_ZBIG),
        new StringCode("BLOCKQUOTE", TAG_BLOCKQUOTE),
        new StringCode("/BLOCKQUOTE", TAG_ZBLOCKQUOTE),
        new StringCode("BODY", TAG_BODY),
        new StringCode("/BODY", TAG_ZBODY),
        new StringCode("CAPTION", TAG_CAPTION),
        new StringCode("/CAPTION", TAG_ZCAPTION),
        new StringCode("CENTER", TAG_CENTER),
        new StringCode("/CENTER", TAG_ZCENTER),
        new StringCode("CITE", TAG_CITE),
        new StringCode("/CITE", TAG_ZCITE),
        new StringCode("CODE", TAG_CODE),
        new StringCode("/CODE", TAG_ZCODE),
        new StringCode("DIR", TAG_DIR),
        new StringCode("/DIR", TAG_ZDIR),
        new StringCode("DIV", TAG_DIV),
        new StringCode("/DIV", TAG_ZDIV),
        new StringCode("DL", TAG_DL),
        new StringCode("/DL", TAG_ZDL),
        new StringCode("EM", TAG_EM),
        new StringCode("/EM", TAG_ZEM),
        new StringCode("FONT", TAG_FONT),
        new StringCode("/FONT", TAG_ZFONT),
        new StringCode("FORM", TAG_FORM),
        new StringCode("/FORM", TAG_ZFORM),
        new StringCode("FRAMESET", TAG_FRAMESET),
        new StringCode("/FRAMESET", TAG_ZFRAMESET),
        new StringCode("H1", TAG_H1),
        new StringCode("/H1", TAG_ZH1),
        new StringCode("H2", TAG_H2),
        new StringCode("/H2", TAG_ZH2),
        new StringCode("H3", TAG_H3),
        new StringCode("/H3", TAG_ZH3),
        new StringCode("H4", TAG_H4),
        new StringCode("/H4", TAG_ZH4),
        new StringCode("H5", TAG_H5),
        new StringCode("/H5", TAG_ZH5),
        new StringCode("H6", TAG_H6),
        new StringCode("/H6", TAG_ZH6),
        new StringCode("I", TAG_I),
        new StringCode("/I", TAG_ZI),
        new StringCode("KBD", TAG_KBD),
        new StringCode("/KBD", TAG_ZKBD),
        new StringCode("LI", TAG_LI),
        new StringCode("/LI", TAG_ZLI),
        new StringCode("MAP", TAG_MAP),
        new StringCode("/MAP", TAG_ZMAP),
        new StringCode("MATH", TAG_MATH),
        new StringCode("/MATH", TAG_ZMATH),
        new StringCode("MENU", TAG_MENU),
        new StringCode("/MENU", TAG_ZMENU),
        new StringCode("META", TAG_META),
        new StringCode("NOBR", TAG_NOBR),
        new StringCode("/NOBR", TAG_ZNOBR),
        new StringCode("OPTION", TAG_OPTION),
        new StringCode("/OPTION", TAG_ZOPTION),
        new StringCode("OL", TAG_OL),
        new StringCode("/OL", TAG_ZOL),
        new StringCode("P", TAG_P),
        new StringCode("/P", TAG_ZP),
        new StringCode("PRE", TAG_PRE),
        new StringCode("/PRE", TAG_ZPRE),
        new StringCode("S", TAG_S),
        new StringCode("/S", TAG_ZS),
        new StringCode("SAMP", TAG_SAMP),
        new StringCode("/SAMP", TAG_ZSAMP),
        new StringCode("SCRIPT", TAG_SCRIPT),
        new StringCode("/SCRIPT", TAG_ZSCRIPT),
        new StringCode("SELECT", TAG_SELECT),
        new StringCode("/SELECT", TAG_ZSELECT),
        new StringCode("SMALL", TAG_SMALL),
        new StringCode("/SMALL", TAG_ZSMALL),
        new StringCode("STRIKE", TAG_STRIKE),
        new StringCode("/STRIKE", TAG_ZSTRIKE),
        new StringCode("STRONG", TAG_STRONG),
        new StringCode("/STRONG", TAG_ZSTRONG),
        new StringCode("STYLE", TAG_STYLE),
        new StringCode("/STYLE", TAG_ZSTYLE),
        new StringCode("SUB", TAG_SUB),
        new StringCode("/SUB", TAG_ZSUB),
        new StringCode("SUP", TAG_SUP),
        new StringCode("/SUP", TAG_ZSUP),
        new StringCode("TABLE", TAG_TABLE),
        new StringCode("/TABLE", TAG_ZTABLE),
        new StringCode("TEXTAREA", TAG_TEXTAREA),
        new StringCode("/TEXTAREA", TAG_ZTEXTAREA),
        new StringCode("TD", TAG_TD),
        new StringCode("/TD", TAG_ZTD),
        new StringCode("TITLE", TAG_TITLE),
        new StringCode("/TITLE", TAG_ZTITLE),
        new StringCode("TR", TAG_TR),
        new StringCode("/TR", TAG_ZTR),
        new StringCode("TH", TAG_TH),
        new StringCode("/TH", TAG_ZTH),
        new StringCode("TT", TAG_TT),
        new StringCode("/TT", TAG_ZTT),
        new StringCode("U", TAG_U),
        new StringCode("/U", TAG_ZU),
        new StringCode("UL", TAG_UL),
        new StringCode("/UL", TAG_ZUL),
        new StringCode("VAR", TAG_VAR),
        new StringCode("/VAR", TAG_ZVAR),
        new StringCode("NULLTAG", TAG_NULLTAG)
    };
    /**
     * Built once from tagCodes; handleTag looks up Tag.getValue() here, so a tag is recognised
     * only when its value equals one of the upper-case keys exactly.
     */
    private static Hashtable<String,Integer> ht = new Hashtable<String,Integer>();

    static {
        // Entries are inserted in array order and a repeated key replaces the earlier value, which
        // is why AREA resolves to TAG_MAPAREA and never to TAG_AREA.
        for (int i = 0; i < tagCodes.length; i++) {
            ht.put(tagCodes[i].value, tagCodes[i].code);
        }
    }
    
    private DocContainer doc;
    private FrameInfo frameInfo;
    private BrowserURLLoader bl;
    /**
     * Charset currently used to decode the stream, empty when the platform default is in use;
     * setEncoding offers it as the fallback when a META tag restarts decoding.
     */
    private String encoding = "";
    /**
     * Cache cell handed to the lexer; setEncoding resets it before reopening the stream for a
     * META-triggered restart.
     */
    private LexCacheCell cacheCell;
    /**
     * Total length given to startParsing and used as the denominator of progress reports; held at
     * -1 while a new reader is being set up.
     */
    private int expectedLength = -1;
    private Lex lexer;
    private Thread thread;
    /**
     * Frame name used when a link, form, applet or map area names none; starts as _self, and a
     * BASE TARGET replaces it for every later tag.
     */
    private String defaultTarget;
    /**
     * NAME values from A tags waiting for a box: the next word added by addText or the next IMG
     * takes one, so a name with no content after it stays queued.
     */
    private Queue anchors;
    /**
     * Non-null while text is collected instead of turned into words (title, MathML, option labels,
     * text area content); addText appends to it and handleTag appends unknown tags as <...>.
     */
    private String textBuffer;
    /**
     * Applet between APPLET and /APPLET; while it is non-null, handleTag returns right after the
     * applet branch, so of the following tags only PARAM and /APPLET have any effect.
     */
    private BoxApplet applet;
    /**
     * Select list whose options are still being read; it reaches the document only at /SELECT.
     */
    private BoxSelect select;
    /**
     * Text area still receiving content; its box is already in the document and gets the collected
     * text at /TEXTAREA.
     */
    private BoxTextArea textArea;
    private int appletCount;
    private boolean underlineLinks;
    /**
     * One ListInfo per nesting level; bc.row and bc.column index it and are kept at or below
     * length - 1.
     */
    private ListInfo listInfos[];
    private ImageMap imageMap;
    private FormInfo form;
    /**
     * Current inline style: a font code plus color, underline and struck flags. Inline style tags
     * push the old value on textControlStack and their closing tags pop it; an empty stack leaves
     * tc as it is, so extra closing tags change nothing.
     */
    private TextControl tc;
    private Stack<TextControl> textControlStack;
    /**
     * Current block state: wrap flag, alignment codes held in colSpan (current) and rowSpan (block
     * default), raise level in align, list depth in row and column, and the open link. Table
     * cells, rows and captions replace it, and TABLE saves the enclosing one on blockStack.
     */
    private BlockControl bc;
    private Stack<BlockControl> blockStack;
    /**
     * Font codes are built as (style + 4 * flag) * 7 + size, with size 0..6, style 0..3 (B and
     * STRONG set bit 1; I, EM, CITE, VAR and ADDRESS set bit 2) and flag 0 or 1 (set by TT, CODE,
     * SAMP, KBD, PRE and plain mode); 2 is size 2 with no style.
     */
    private int baseFont;  // base font size
    /**
     * Page background; images, rules, tables and MathML boxes get it as their color, and BODY
     * BGCOLOR replaces it.
     */
    private Color background;
    private Color textColor;
    private Color linkColor;
    private boolean inFrameset;
    private boolean inStyle;
    private boolean inScript;
    private boolean inMath;
    private boolean inTitle;
    /**
     * When false, text tokens are dropped; frameset, script, style, applet, and a select before
     * its first option clear it.
     */
    private boolean acceptText;
    /**
     * Once true, setEncoding does nothing, so the charset can no longer change; it is set when the
     * content type names a charset that works or as soon as a META content type is handled.
     */
    private boolean charsetLocked;

    /**
     * Sets defaults and starts the parser thread, which then waits for startParsing; each field
     * run reads is assigned before thread.start() at the end.
     */
    Parser(FrameInfo frameInfo, DocContainer doc) {
        this.frameInfo = frameInfo;
        this.doc = doc;
        lexer = new Lex();
        baseFont = 2;
        // Initialize lists
        listInfos = new ListInfo[100];
        // All 100 levels exist from the start, so list code can index any level up to 99.
        for (int i = 0; i < 100; i++) {
            listInfos[i] = new ListInfo();
        }
        // Set default colors
        background = Document.getDefaultBackground();
        // The document gets the default background at once; BODY BGCOLOR may replace it later.
        doc.setBackground(background);
        textColor = Color.black;
        linkColor = Color.blue;
        underlineLinks = true;
        // Targets
        defaultTarget = "_self";
        // Anchors
        anchors = new Queue();
        // Applets
        appletCount = 0;
        applet = null;
        // Select
        select = null;
        // Text area
        textArea = null;
        // Forms
        form = null;
        // Frames
        inFrameset = false;
        // Style
        inStyle = false;
        // Script
        inScript = false;
        // Math
        inMath = false;
        // Title
        inTitle = false;
        // Text
        acceptText = true;
        charsetLocked = false;
        // Info for arranging block elements
        bc = new BlockControl();
        // blockStack holds enclosing block state only while tables are open; the starting
        // TextControl is the base font in black with neither underline nor strike.
        blockStack = new Stack<BlockControl>();
        // Information about the text font
        tc = new TextControl(baseFont, textColor, false, false);
        textControlStack = new Stack<TextControl>();
        // Finally, create new parser thread and run it
        // The parsing itself will be done in the loop of its run() method
        thread = new Thread(this, "parser");
        // One step below normal priority, together with the yield after each token, keeps parsing
        // from taking the processor away from other threads.
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        thread.start();
    }

    /**
     * Switches between plain-text and HTML handling. Plain mode makes the lexer keep whitespace
     * and treat tags as text, and pushes the style with the font step TT uses; HTML mode turns
     * both off and pops a style when the stack has one.
     */
    private synchronized void setPlainMode(boolean set) {
        int sindex;

        if (set) {
            lexer.setPreformatted(true);
            lexer.setIgnoreTags(true);
            textControlStack.push(tc);
            // Keeps the style part and adds 4: code 9 (size 2, style 1) becomes (9 % 7) + 7 * (1 +
            // 4) = 37.
            sindex = (tc.getFont() / 7) % 4;
            sindex += 4;
            tc = new TextControl(tc,
                    (tc.getFont() % 7) + 7 * sindex);
        } else {
            lexer.setPreformatted(false);
            lexer.setIgnoreTags(false);
            if (!textControlStack.empty()) {
                tc = textControlStack.pop();
            }
        }
    }

    /**
     * Installs a reader in the lexer and turns parsing on; it shares the object's monitor with
     * setPlainMode. On failure parsing is left as it was and expectedLength stays -1, and the
     * finally block wakes run either way so it re-checks its flags.
     */
    synchronized void startParsing(Reader reader, String mime, LexCacheCell cacheCell, int length, String encoding) throws IOException {

        this.cacheCell = cacheCell;
        // expectedLength is -1 until setup succeeds. Parsing is switched on after the length is
        // stored.
        expectedLength = -1;
        try {
            // Set the reader and caches
            lexer.setReader(reader, cacheCell, encoding);
            // Set the mode (HTML or plain text) depending on MIME type
            if (mime != null && mime.toLowerCase().indexOf("html") < 0) {
                // Any MIME type without html in it, such as text/plain, is shown as plain text; a
                // null type counts as HTML.
                setPlainMode(true); // true means plain text
            } else {
                setPlainMode(false); // false means HTML
            }
            // Set only after setReader and setPlainMode have succeeded.
            expectedLength = length;
            parsing = true;
        } catch (IOException e) {
            // The exception is rebuilt from its message alone and handed to rethrow, which throws
            // that object as the IOException this method declares.
            IOException ioe;
            ioe = new IOException(e.getMessage());
            ioe.fillInStackTrace();
            throw rethrow(ioe);
        } finally {
            // Tell the parser that it can run
            synchronized (lock) {
                // Wakes run at once instead of after its 100 ms wait.
                lock.notifyAll();
            }
        }
    }

    /**
     * Entry point for a loaded URL: it records the loader and cache cell, then setEncoding picks a
     * charset and calls startParsing; nothing starts if bl is null or a charset is already locked.
     */
    void parseFrom(BrowserURLLoader bl, String mime, LexCacheCell cacheCell) throws IOException {
        this.bl = bl;
        this.cacheCell = cacheCell;

        setEncoding(mime, false);
    }
    
    /**
     * Chooses a charset, builds a reader over bl's stream and starts parsing with it. parseFrom
     * calls it with processMetaTag false; handleTag calls it with true for a META content type,
     * and then the stream is restarted from its beginning. Candidates are the charset parameter of
     * mime, then the current encoding (META) or the frame's encoding (first call); when neither
     * works, the platform default is used.
     */
    private void setEncoding(String mime, boolean processMetaTag) throws IOException {
        // Check that the charset has not been fixed already
        if (!charsetLocked && bl!=null) {
            Reader reader = null;
            if(processMetaTag) {
                // A META HTTP-EQUIV tag restarts reading from the beginning
                if(this.cacheCell != null) {
                    // The cache is cleared before the stream is reopened so both start over
                    // together.
                    this.cacheCell.reset();
                }
                bl.reopenStream();
            }
            // The semicolon becomes a space so Tag can read charset=... as an attribute, as in
            // text/html; charset=UTF-8.
            String [] charsets = {
                // The charset given with the content type comes first
                (new Tag(mime.replace(';', ' '))).getAttribute("charset"),
                // Fallback while the charset is still unknown
                (processMetaTag)?encoding:frameInfo.getEncoding()
            };
            // Locked before any attempt, so a later META content type is ignored even when this
            // one names no charset that works.
            if(processMetaTag) {
                charsetLocked = true;
            }

            InputStream in = bl.getInputStream();

            // Stops at the first candidate that yields a reader; null candidates and those under
            // two characters are skipped without touching the stream.
            for(int i=0; i<charsets.length && reader==null; i++) {
                if(charsets[i]!=null && charsets[i].length()>1) {
                    try {
                        // An unknown charset name makes the InputStreamReader constructor throw,
                        // which the catch below handles.
                        reader = new BufferedReader(new InputStreamReader(in, charsets[i]));
                        if(reader.markSupported()) {
                            // Reading one character makes decoding begin, and reset puts it back
                            // so the lexer still sees the first character.
                            reader.mark(1);
                            reader.read();
                            reader.reset();
                        } 
                        //If we are here then the charset is ok
                        encoding = charsets[i];
                        // On the first call only a charset taken from the content type locks; the
                        // fallback leaves room for a later META tag.
                        if(i==0) {
                            charsetLocked = true;
                        }
                    } catch (Exception ex) {
                        // A failed attempt may have consumed bytes, so the stream is reopened and
                        // the next candidate starts from the beginning.
                        reader = null;
                        bl.reopenStream();
                        in = bl.getInputStream();
                    }
                }
            }
            // No candidate worked: the platform default charset is used and the empty encoding
            // name records that.
            if(reader==null) {
                reader = new BufferedReader(new InputStreamReader(in));
                encoding = ""; /* Default */
            }
            // The content length from the loader's response becomes expectedLength for progress
            // reports.
            startParsing(reader, mime, cacheCell, bl.getResponse().getContentLength(), encoding);
        }
    }

    /**
     * Only clears the flag: processToken then returns false, and run ends the pass and marks the
     * document ready if it was reading tokens.
     */
    void stopParsing() {
        parsing = false;
    }

    /**
     * Ends the thread: run sees stopped after the current token or within one wait period, closes
     * the lexer and returns; progress is reset to -1, -1 at once.
     */
    void terminate() {
        stopped = true;
        parsing = false;
        frameInfo.setParsingProgress(-1, -1);
        thread = null;
    }

    /**
     * Thread body. Each pass waits for parsing, then handles tokens until processToken returns
     * false; a pass that ends without stopped marks the document ready, reports full progress and
     * loops back to wait for the next startParsing.
     */
    public void run() {
        while (!stopped) {
            synchronized (lock) {
                // The timed wait sits in a loop, so an early notify, a spurious wakeup or a flag
                // changed without notify all lead back to a check of both flags.
                while (!parsing && !stopped) {
                    try {
                        lock.wait(100);
                    } catch (InterruptedException e) {
                    }
                }
            }
            // processToken is called first, so stopped is checked after each token.
            while (processToken() && !stopped) {
                yieldCount++;
                if (yieldCount > 200) {
                    yieldCount = 0;
                    // Progress is the lexer's column against expectedLength.
                    frameInfo.setParsingProgress(lexer.getColumn(), expectedLength);
                }
                Thread.yield();
            }
            // Tell the document that we are done
            if (!stopped) {
                // Reached when input ended or stopParsing cleared parsing; passing the column
                // twice reports the work as complete.
                doc.setReady(true, true);
                frameInfo.setParsingProgress(lexer.getColumn(), lexer.getColumn());
            } else {
                // After terminate the lexer is closed and the outer loop ends.
                lexer.close();
            }
        }
    }

    /**
     * Reads one token and dispatches it. It returns false when parsing is off, or when the lexer
     * gives a negative type at end of input, which also clears parsing. Type 3 is a tag and type 2
     * is text; any other type is read and ignored.
     */
    private boolean processToken() {

        String tokenValue;
        int tokenType;


        if (!parsing) {
            return false;
        }
        // Get the next token
        tokenType = lexer.nextToken();
        if (tokenType < 0) {
            parsing = false;
            return false;
        }
        tokenValue = lexer.getToken();
        // Do the appropriate stuff
        switch (tokenType) {
            case 3: // tag
                // Only ORs the flag in, so once a tag sets pendingSpace it stays set through later
                // tags until a text token clears it.
                pendingSpace |= lexer.isTextToken();
                handleTag(new Tag(tokenValue));
                break;
            case 2: // text
                if (acceptText) {
                    addText(tokenValue);
                }
                // Cleared even when acceptText drops the text.
                pendingSpace = false;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Applies one tag to parser state and the document. After the lookup the tag passes mode
     * filters in a fixed order: META, title and frames; script; style; MathML; applet; form
     * controls. Inside a frameset, script, style, math, applet, select or text area it returns
     * before the switch, so formatting tags there change nothing. The switch handles the rest:
     * start tags save or change style and block state, closing tags restore it.
     */
    private void handleTag(Tag tag) {
        String txt, s, encoded, file, name, action, method, target, w, h;
        int k, j, l, m, n, tagCode;
        Color c;
        Box box;
        boolean ok;
        Integer code;

        txt = tag.getValue();
        // Lookup is exact; closing tags arrive with a leading slash, as the table keys show.
        code = ht.get(txt);
        if (code == null) {
            // Unknown tags are kept as text while text is being collected
            if (textBuffer != null) {
                // This is how element tags inside MathML reach the buffer BoxMath receives;
                // outside collection, unknown tags leave no trace.
                textBuffer += "<" + tag.toString() + ">";
            }
            return;
        }
        // We can now switch using these codes
        tagCode = code;

        // A content type given in a META tag may change the encoding
        if (tagCode == TAG_META) {
            // Only an HTTP-EQUIV of content-type counts; every other META tag is dropped here.
            String equiv = tag.getAttribute("HTTP-EQUIV");
            String cset = tag.getAttribute("CONTENT");
            if(equiv!=null && cset!=null && equiv.equalsIgnoreCase("content-type")) {
                try {
                    // May restart decoding from the start of the stream with the charset named in
                    // CONTENT, swapping the lexer's reader while this token is being handled; it
                    // does nothing once the charset is locked.
                    setEncoding(cset, true);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            return;
        }

        // For the document's title
        if (tagCode == TAG_TITLE) {
            // Text and unknown tags up to /TITLE go into textBuffer instead of the page.
            inTitle = true;
            textBuffer = "";
        } else if (tagCode == TAG_ZTITLE) {
            if (inTitle) {
                if (textBuffer != null) {
                    // The title is set only while collection is on; a stray /TITLE just clears
                    // inTitle.
                    frameInfo.setDocumentTitle(textBuffer);
                    textBuffer = null;
                }
            }
            inTitle = false;
        } // For frames
        else if (tagCode == TAG_FRAMESET && doc.getLastAddedBox() == null) {
            inFrameset = true;
            acceptText = false;
            w = tag.getAttribute("COLS");
            h = tag.getAttribute("ROWS");
            // A missing COLS or ROWS becomes one entry of value 100 with flag 1; with both missing
            // no frameset is pushed at all.
            if (w != null || h != null) {
                int cw[], ch[];
                int sw[], sh[];
                if (w != null) {
                    CoordsList cl = new CoordsList(w);
                    cw = cl.getValues();
                    sw = cl.getFlags();
                } else {
                    cw = new int[1];
                    sw = new int[1];
                    cw[0] = 100;
                    sw[0] = 1;
                }
                if (h != null) {
                    CoordsList cl = new CoordsList(h);
                    ch = cl.getValues();
                    sh = cl.getFlags();
                } else {
                    ch = new int[1];
                    sh = new int[1];
                    ch[0] = 100;
                    sh[0] = 1;
                }
                frameInfo.pushFrameset(cw, sw, ch, sh);
            }
        } else if (tagCode == TAG_ZFRAMESET && inFrameset) {
            // /FRAMESET and FRAME count only inside a frameset, and FRAME adds a frame only when
            // SRC is given.
            frameInfo.popFrameset();
        } else if (tagCode == TAG_FRAME && inFrameset) {
            file = tag.getAttribute("SRC");
            name = tag.getAttribute("NAME");
            k = tag.getIntAttribute("MARGINWIDTH");
            j = tag.getIntAttribute("MARGINHEIGHT");
            // Scrolling mode 0 is the default; SCROLLING YES gives 1 and NO gives 2, and any other
            // value keeps 0.
            n = 0;  // automatic scrolling
            w = tag.getAttribute("SCROLLING", true);
            if (w != null) {
                if (w.equals("YES")) {
                    n = 1;
                } else if (w.equals("NO")) {
                    n = 2;
                }
            }
            if (file != null) {
                frameInfo.addFrame(file, name, k, j, n);
            }
        }
        // In a frameset every other tag is ignored, so body markup after it has no effect.
        if (inFrameset) {
            return;
        }
        // For scripts
        if (tagCode == TAG_SCRIPT) {
            // Script content is dropped: text is refused and each tag up to /SCRIPT returns just
            // below.
            inScript = true;
            acceptText = false;
        } else if (tagCode == TAG_ZSCRIPT) {
            inScript = false;
            acceptText = true;
        }
        if (inScript) {
            return;
        }
        // For styles
        if (tagCode == TAG_STYLE) {
            // Style sheets are skipped the same way until /STYLE.
            inStyle = true;
            acceptText = false;
        } else if (tagCode == TAG_ZSTYLE) {
            inStyle = false;
            acceptText = true;
        }
        if (inStyle) {
            return;
        }
        // For MathML
        if (tagCode == TAG_MATH) {
            // MathML is kept as source: entities stay undecoded and unknown tags are appended, so
            // BoxMath gets the markup between MATH and /MATH.
            inMath = true;
            textBuffer = "";
            lexer.setEntitiesEnabled(false);
        } else if (tagCode == TAG_ZMATH) {
            if (inMath) {
                if (textBuffer != null) {
                    // Built only while collection is on; the box takes the current font code and
                    // gets no break before it when bc.wrap is set.
                    box = new BoxMath(doc, tc.getFont(), textBuffer);
                    box.setBreakBefore(!bc.wrap);
                    box.setColor(background);
                    doc.addBox(box);
                }
            }
            inMath = false;
            textBuffer = null;
            // Collection and entity decoding end together, even for a stray /MATH.
            lexer.setEntitiesEnabled(true);
        }
        if (inMath) {
            return;
        }
        // For applets
        if (tagCode == TAG_APPLET) {
            // CODEBASE and CODE go into the file and encoded locals; an applet is created only
            // when CODE is given.
            file = tag.getAttribute("CODEBASE");
            encoded = tag.getAttribute("CODE");
            w = tag.getAttribute("WIDTH");
            k = tag.getIntAttribute("WIDTH");
            // Width 0 means unspecified; a percent width is stored negated, so an int value of 50
            // with a % in the text gives -50. HEIGHT below follows the same rule.
            if (k <= 0 || w == null) {
                k = 0;
            } else if (w.indexOf("%") != -1) {
                k = -k;
            }
            h = tag.getAttribute("HEIGHT");
            j = tag.getIntAttribute("HEIGHT");
            if (j <= 0 || h == null) {
                j = 0;
            } else if (h.indexOf("%") != -1) {
                j = -j;
            }
            if (encoded != null) {
                // appletCount gives each applet on the page its own index, counted from 0.
                applet = BoxApplet.obtain(doc, frameInfo, encoded, file, k, j, appletCount);
                appletCount++;
                applet.setBreakBefore(!bc.wrap);
                doc.addBox(applet);
                // The WIDTH and HEIGHT parameters get the normalised values, so a percent width
                // reaches the applet as a negative number.
                applet.setParameter("WIDTH", Integer.toString(k));
                applet.setParameter("HEIGHT", Integer.toString(j));
                applet.setTarget(defaultTarget);
                // Spacing is applied only when positive.
                k = tag.getIntAttribute("HSPACE");
                if (k > 0) {
                    applet.setOffsetX(k);
                }
                k = tag.getIntAttribute("VSPACE");
                if (k > 0) {
                    applet.setOffsetY(k);
                }
                s = tag.getAttribute("ALIGN", true);
                if (s != null) {
                    if (s.equals("LEFT")) {
                        // ALIGN maps to attrib 1, 2 or 3 for LEFT, CENTER and RIGHT; any other
                        // value sets nothing.
                        applet.setAttrib(1);
                    } else if (s.equals("CENTER")) {
                        applet.setAttrib(2);
                    } else if (s.equals("RIGHT")) {
                        applet.setAttrib(3);
                    }
                }
                s = tag.getAttribute("ARCHIVE");
                if (s != null) {
                    // ARCHIVE may list several files separated by spaces or commas.
                    String[] archive = splitList(s);
                    applet.setArchives(archive);
                }
                // Now ignore text
                acceptText = false;
            }
        } else if (tagCode == TAG_PARAM && applet != null) {
            // PARAM needs both NAME and VALUE, and both have entities decoded.
            name = tag.getAttribute("NAME");
            s = tag.getAttribute("VALUE");
            if (name != null && s != null) {
                name = Lex.decodeEntities(name);
                s = Lex.decodeEntities(s);
                applet.setParameter(name, s);
            }
        } else if (tagCode == TAG_ZAPPLET && applet != null) {
            // Font and init come at /APPLET, after every PARAM value has been set.
            applet.setFont(tc.getFont());
            applet.init();
            applet = null;
            // Allow text now
            acceptText = true;
        }
        // While an applet is open every other tag is skipped, including markup written as its
        // fallback content.
        if (applet != null) {
            return;

        }// For the form
        if (tagCode == TAG_FORM) {
            // FORM replaces any open form; a missing ACTION submits to the document base and a
            // missing TARGET uses defaultTarget.
            action = tag.getAttribute("ACTION");
            method = tag.getAttribute("METHOD");
            target = tag.getAttribute("TARGET");
            if (target == null) {
                target = defaultTarget;
            }
            if (action == null) {
                action = doc.getDocumentBase().toString();
            }
            form = new FormInfo(frameInfo, action, method, target);
        } else if (tagCode == TAG_INPUT && form != null) {
            // Type defaults to TEXT, and any type not matched below also becomes a text input.
            file = tag.getAttribute("TYPE", true);
            if (file == null) {
                file = "TEXT";
            }
            name = tag.getAttribute("NAME");
            action = tag.getAttribute("VALUE");
            n = tag.getIntAttribute("SIZE");
            l = tag.getIntAttribute("MAXLENGTH");
            // CHECKED is a bare word, used only by checkboxes and radio buttons.
            ok = tag.hasWord("CHECKED");
            name = Lex.decodeEntities(name);
            action = Lex.decodeEntities(action);
            box = null;
            // SUBMIT and BUTTON get a default label when VALUE is missing, as RESET does further
            // down; IMAGE adds nothing without SRC.
            if (file.equals("PASSWORD")) {
                box = new BoxInputPassword(doc, form, name, action, n, l);
            } else if (file.equals("SUBMIT") || file.equals("BUTTON")) {
                if (action == null) {
                    action = "Submit Query";
                }
                box = new BoxInputSubmit(doc, form, name, action);
            } else if (file.equals("IMAGE")) {
                s = tag.getAttribute("SRC");
                if (s != null) {
                    k = tag.getIntAttribute("WIDTH");
                    j = tag.getIntAttribute("HEIGHT");
                    box = new BoxInputImage(doc, form, name, action, s, k, j);
                }
            } else if (file.equals("RESET")) {
                if (action == null) {
                    action = "Reset";
                }
                box = new BoxInputReset(doc, form, name, action);
            } else if (file.equals("CHECKBOX")) {
                box = new BoxInputCheckbox(doc, form, name, action, ok);
            } else if (file.equals("RADIO")) {
                box = new BoxInputRadio(doc, form, name, action, ok);
            } else if (file.equals("HIDDEN")) {
                // Hidden fields join the form's entries but add no box to the page.
                FormInputHidden fih = new FormInputHidden(form, name, action);
                form.addEntry(fih);
            } else {
                box = new BoxInputText(doc, form, name, action, n, l);
            }
            // Visible controls go into both the document and the form; the cast requires each box
            // built above to be a FormEntry.
            if (box != null) {
                box.setBreakBefore(!bc.wrap);
                doc.addBox(box);
                form.addEntry((FormEntry) box);
            }
        } else if (tagCode == TAG_SELECT && form != null) {
            // A select needs an open form; it joins the form now but enters the document at
            // /SELECT, and text is refused until the first OPTION turns label collection on.
            name = tag.getAttribute("NAME");
            n = tag.getIntAttribute("SIZE");
            ok = tag.hasWord("MULTIPLE");
            name = Lex.decodeEntities(name);
            select = new BoxSelect(doc, form, name, n, ok);
            select.setBreakBefore(!bc.wrap);
            form.addEntry(select);
            acceptText = false;
        } else if (tagCode == TAG_OPTION && select != null) {
            // First OPTION: text is turned on with an empty buffer. Each OPTION then closes the
            // previous label with endOption and begins a new one, so the first endOption call gets
            // an empty label.
            if (acceptText == false) {
                acceptText = true;
                textBuffer = "";
            }
            select.endOption(textBuffer);
            file = Lex.decodeEntities(tag.getAttribute("VALUE"));
            select.beginOption(file, tag.hasWord("SELECTED"));
            textBuffer = "";
        } else if (tagCode == TAG_ZOPTION && select != null) {
            // The option ends with the next option or the end of the select
        } else if (tagCode == TAG_ZSELECT && form != null && select != null) {
            // /OPTION is ignored, so /SELECT closes the last option before the list is laid out
            // and added.
            select.endOption(textBuffer);
            select.layoutComponent();
            doc.addBox(select);
            select = null;
            textBuffer = null;
            acceptText = true;
        } else if (tagCode == TAG_TEXTAREA && form != null) {
            name = tag.getAttribute("NAME");
            k = tag.getIntAttribute("COLS");
            j = tag.getIntAttribute("ROWS");
            // ROWS is passed before COLS; the box is added at once and its content collected until
            // /TEXTAREA.
            textArea = new BoxTextArea(doc, form, name, j, k);
            textArea.setBreakBefore(!bc.wrap);
            doc.addBox(textArea);
            form.addEntry(textArea);
            textBuffer = "";
            acceptText = true;
        } else if (tagCode == TAG_ZTEXTAREA && form != null) {
            if (textArea != null) {
                if (textBuffer != null) {
                    // Text is applied only while collection is still on.
                    textArea.setText(textBuffer);
                }
            }
            textArea = null;
            textBuffer = null;
        } else if (tagCode == TAG_ZFORM) {
            // /FORM drops any unfinished select or text area along with the form.
            form = null;
            select = null;
            textArea = null;
            textBuffer = null;
            acceptText = true;
        }
        // While a select or text area is open the formatting switch is skipped, and text keeps
        // collecting in textBuffer.
        if (select != null || textArea != null) {
            return;

        }
        // Inline style tags push tc before replacing it and their closing tags pop it; block tags
        // change bc and insert breaks instead.
        switch (tagCode) {
            case TAG_CITE:
            case TAG_EM:
            case TAG_I:
            case TAG_VAR:
            case TAG_ADDRESS:
                // Sets style bit 2 and keeps size and flag: base code 2 gives j = 2 | 0 = 2 and k
                // = 2 * 7 + 2 = 16.
                textControlStack.push(tc);
                k = tc.getFont();
                j = 2;
                if (j >= 0 && j < 4) {
                    j |= (k / 7 % 4);
                    j += 4 * (k / 28 % 2);
                    k = (j * 7) + (k % 7);
                }
                tc = new TextControl(tc, k);
                break;
            case TAG_ZEM:
            case TAG_ZVAR:
            case TAG_ZADDRESS:
            case TAG_ZI:
            case TAG_ZCITE:
                if (!textControlStack.empty()) {
                    tc = textControlStack.pop();
                }
                break;
            case TAG_ZNOBR:
                // /NOBR only clears the flag NOBR set; NOBR pushes nothing.
                bc.wrap = false;
                break;
            case TAG_BIG:
            case TAG_SMALL:
                // Moves the size by one within 0..6 and keeps style and flag: code 16 with BIG
                // gives (2 + 0) * 7 + 3 = 17.
                k = tc.getFont() % 7;
                if (txt.equals("SMALL") && k > 0) {
                    k--;
                } else if (txt.equals("BIG") && k < 6) {
                    k++;
                }
                textControlStack.push(tc);
                j = tc.getFont();
                if (k >= 0 && k < 7) {
                    j = ((j / 7 % 4) + 4 * (j / 28 % 2)) * 7 + k;
                }
                tc = new TextControl(tc, j);
                break;
            case TAG_ZSMALL:
            case TAG_ZBIG:
                if (!textControlStack.empty()) {
                    tc = textControlStack.pop();
                }
                break;
            case TAG_SUP:
            case TAG_SUB:
                // Both shrink the size by one, not below 0, and move bc.align up for SUP or down
                // for SUB; addText passes bc.align to setRaise, so SUP inside SUP raises by 2.
                k = tc.getFont() % 7;
                if (k > 0) {
                    k--;
                }
                textControlStack.push(tc);
                j = tc.getFont();
                if (k >= 0 && k < 7) {
                    j = ((j / 7 % 4) + 4 * (j / 28 % 2)) * 7 + k;
                }
                tc = new TextControl(tc, j);
                if (txt.equals("SUP")) {
                    bc.align++;
                } else {
                    bc.align--;
                }
                break;
            case TAG_ZSUP:
            case TAG_ZSUB:
                if (!textControlStack.empty()) {
                    tc = textControlStack.pop();
                }
                // The closing tag undoes the raise step chosen by its own name, so bc.align
                // returns to 0 only when closing tags match the opening ones.
                if (txt.equals("/SUP")) {
                    bc.align--;
                } else {
                    bc.align++;
                }
                break;
            case TAG_SAMP:
            case TAG_CODE:
            case TAG_KBD:
            case TAG_TT:
                textControlStack.push(tc);
                // Keeps size and style and adds 4 to the multiplier: code 16 becomes 2 + 7 * (4 +
                // 2) = 44, and a code that already has the flag maps to itself.
                tc = new TextControl(tc,
                        (tc.getFont() % 7) + 7 * (4 + (tc.getFont() / 7) % 4));
                break;
            case TAG_ZSAMP:
            case TAG_ZCODE:
            case TAG_ZKBD:
            case TAG_ZTT:
                if (!textControlStack.empty()) {
                    tc = textControlStack.pop();
                }
                break;
            case TAG_U:
                textControlStack.push(tc);
                // Underline is switched on by building a new TextControl from the current font,
                // color and struck state.
                tc = new TextControl(tc.getFont(), tc.getColor(),
                        true, tc.getStruck());
                break;
            case TAG_ZU:
                if (!textControlStack.empty()) {
                    tc = textControlStack.pop();
                }
                break;
            case TAG_B:
            case TAG_STRONG:
                textControlStack.push(tc);
                k = tc.getFont();
                // Sets style bit 1: base code 2 becomes 1 * 7 + 2 = 9, and code 16 (bit 2) becomes
                // (1 | 2) * 7 + 2 = 23.
                j = 1;
                if (j >= 0 && j < 4) {
                    j |= (k / 7 % 4);
                    j += 4 * (k / 28 % 2);
                    k = (j * 7) + (k % 7);
                }
                tc = new TextControl(tc, k);
                break;
            case TAG_ZB:
            case TAG_ZSTRONG:
                if (!textControlStack.empty()) {
                    tc = textControlStack.pop();
                }
                break;
            case TAG_H1:
            case TAG_H2:
            case TAG_H3:
            case TAG_H4:
            case TAG_H5:
            case TAG_H6:
                // The digit after H picks the size, H1 giving 6 and H6 giving 1: H2 on base code 2
                // gives size 5 and code 5, and the bit-1 step below makes it 12.
                k = txt.charAt(1);
                j = tc.getFont();
                k = 6 - (k - '1');
                if (k >= 0 && k < 7) {
                    j = ((j / 7 % 4) + 4 * (j / 28 % 2)) * 7 + k;
                }
                k = 1;
                if (k >= 0 && k < 4) {
                    k |= (j / 7 % 4);
                    k += 4 * (j / 28 % 2);
                    j = (k * 7) + (j % 7);
                }
                textControlStack.push(tc);
                tc = new TextControl(tc, j);
                // ALIGN sets the heading's alignment in bc.colSpan (CENTER 2, RIGHT 3, anything
                // else 1); without ALIGN the current value stays.
                w = tag.getAttribute("ALIGN", true);
                if (w != null) {
                    if (w.equals("CENTER")) {
                        bc.colSpan = 2;
                    } else if (w.equals("RIGHT")) {
                        bc.colSpan = 3;
                    } else {
                        bc.colSpan = 1;
                    }
                }
                // Headings open and close with a type 2 break carrying that alignment.
                addLineBreak(2, bc.colSpan);
                break;
            case TAG_ZH1:
            case TAG_ZH2:
            case TAG_ZH3:
            case TAG_ZH4:
            case TAG_ZH5:
            case TAG_ZH6:
                if (!textControlStack.empty()) {
                    tc = textControlStack.pop();
                }
                // The heading's alignment ends and the block default in bc.rowSpan takes over
                // again.
                bc.colSpan = bc.rowSpan;
                addLineBreak(2, bc.colSpan);
                break;
            case TAG_TD:
            case TAG_TH:
                // Cells count only inside a table; a TD outside one is ignored.
                if (doc.getTable() != null) {

                    BoxTable table = doc.getTable();
                    int cellWidth, cellHeight;
                    int cellAlign;
                    int colSpan, rowSpan;

                    // Start a new block
                    bc = new BlockControl();
                    // The fresh BlockControl above means no link, wrap or list depth carries into
                    // the cell; zero or missing sizes mean unspecified.
                    cellWidth = 0;
                    w = tag.getAttribute("WIDTH");
                    k = tag.getIntAttribute("WIDTH");
                    if (k <= 0 || w == null) {
                        k = 0;
                    } else {
                        if (w.indexOf("%") != -1) {
                            k = 0;  // percent widths are ignored
                        }
                    }
                    cellWidth = k;
                    cellHeight = 0;
                    h = tag.getAttribute("HEIGHT");
                    k = tag.getIntAttribute("HEIGHT");
                    if (k <= 0 || h == null) {
                        k = 0;
                    } else {
                        if (h.indexOf("%") != -1) {
                            k = 0;  // percent heights are ignored
                        }
                    }
                    cellHeight = k;
                    // COLSPAN and ROWSPAN below 1 count as 1.
                    k = tag.getIntAttribute("COLSPAN");
                    j = tag.getIntAttribute("ROWSPAN");
                    if (k < 1) {
                        k = 1;
                    }
                    if (j < 1) {
                        j = 1;
                    }
                    colSpan = k;
                    rowSpan = j;
                    table.addCell(colSpan, rowSpan, cellWidth, cellHeight);
                    // NOWRAP sets bc.wrap, which keeps breakBefore off the cell's boxes.
                    if (tag.hasWord("NOWRAP")) {
                        bc.wrap = true;
                    }
                    c = tag.parseColor("BGCOLOR");
                    if (c != null) {
                        table.setCellColor(c);
                    }
                    // If this is a heading (header) cell make it aligned to center by default
                    if (txt.equals("TH")) {
                        cellAlign = 2;
                    } else {
                        // TD takes the row's alignment and TH defaults to 2; an explicit ALIGN
                        // overrides both.
                        cellAlign = table.getRowAlign();
                    }
                    w = tag.getAttribute("ALIGN", true);
                    if (w != null) {
                        if (w.equals("CENTER")) {
                            cellAlign = 2;
                        } else if (w.equals("RIGHT")) {
                            cellAlign = 3;
                        } else if (w.equals("LEFT")) {
                            cellAlign = 1;
                        }
                    }
                    // VALIGN codes: TOP 0, BOTTOM 1, MIDDLE 2.
                    w = tag.getAttribute("VALIGN", true);
                    if (w != null) {
                        if (w.equals("TOP")) {
                            table.setVerticalAlign(0);
                        } else if (w.equals("MIDDLE")) {
                            table.setVerticalAlign(2);
                        } else if (w.equals("BOTTOM")) {
                            table.setVerticalAlign(1);
                        }
                    }
                    // The cell alignment becomes both the current and the default alignment, and a
                    // type 0 break starts the cell's content with it.
                    bc.colSpan = cellAlign;
                    bc.rowSpan = cellAlign;
                    addLineBreak(0, cellAlign);
                }
                break;
            case TAG_ZTD:
            case TAG_ZTR:
            case TAG_ZTH:
            case TAG_ZCAPTION:
                // Closing tags only reset block state; the table tracks cells through addCell and
                // startRow.
                bc = new BlockControl();
                break;
            case TAG_TR:
                if (doc.getTable() != null) {

                    // A TR outside a table is ignored; startRow runs first so color and alignment
                    // apply to the new row.
                    BoxTable table = doc.getTable();
                    // Start new row
                    table.startRow();
                    c = tag.parseColor("BGCOLOR");
                    if (c != null) {
                        table.setRowColor(c);
                    }
                    // Row ALIGN: LEFT 1, CENTER 2, RIGHT 3, which later cells read through
                    // getRowAlign.
                    w = tag.getAttribute("ALIGN", true);
                    if (w != null) {
                        if (w.equals("LEFT")) {
                            table.setRowAlign(1);
                        }
                        if (w.equals("CENTER")) {
                            table.setRowAlign(2);
                        } else if (w.equals("RIGHT")) {
                            table.setRowAlign(3);
                        }
                    }

                    // Row VALIGN uses the cell codes (TOP 0, BOTTOM 1, MIDDLE 2) through
                    // setCellAlign.
                    w = tag.getAttribute("VALIGN", true);
                    if (w != null) {
                        if (w.equals("TOP")) {
                            table.setCellAlign(0);
                        } else if (w.equals("MIDDLE")) {
                            table.setCellAlign(2);
                        } else if (w.equals("BOTTOM")) {
                            table.setCellAlign(1);
                        }
                    }
                    // Start a new block
                    bc = new BlockControl();
                }
                break;
            case TAG_CAPTION:
                if (doc.getTable() != null) {
                    BoxTable table = doc.getTable();
                    bc = new BlockControl();
                    k = 0;
                    w = tag.getAttribute("ALIGN", true);
                    // setTrailer gets 1 for ALIGN=BOTTOM, otherwise 0; caption text is centered
                    // with code 2.
                    if (w != null && w.equals("BOTTOM")) {
                        k = 1;
                    }
                    table.setTrailer(k);
                    bc.colSpan = 2;
                    bc.rowSpan = 2;
                    addLineBreak(0, bc.colSpan);
                }
                break;
            case TAG_IMG:
                // IMG without SRC adds nothing; width and height are passed as read, without the
                // zero and percent handling used for tables and applets.
                file = tag.getAttribute("SRC");
                if (file != null) {
                    k = tag.getIntAttribute("WIDTH");
                    j = tag.getIntAttribute("HEIGHT");
                    BoxImage bimg = new BoxImage(doc, file, k, j);
                    bimg.setBreakBefore(!bc.wrap);
                    bimg.setColor(background);
                    // With USEMAP the image uses a map and ignores an open link; otherwise an open
                    // link makes the image clickable and colored with linkColor, and ISMAP is
                    // recorded.
                    encoded = tag.getAttribute("USEMAP");
                    if (encoded != null) {
                        bimg.setUseMap(encoded);
                    } else {
                        if (bc.link != null) {
                            bimg.setLink(bc.link, bc.linkTargetFrame);
                            bimg.setColor(linkColor);
                        }
                        bimg.setIsMap(tag.hasWord("ISMAP"));
                    }
                    // A queued A NAME is attached to the image.
                    if (!anchors.isEmpty()) {
                        bimg.setAnchor((String) anchors.pop());
                    }
                    // LEFT and RIGHT set attrib 4 and 5; TOP or TEXTTOP set alignment 2, and
                    // MIDDLE or ABSMIDDLE set 1; other values change nothing.
                    s = tag.getAttribute("ALIGN", true);
                    if (s != null) {
                        if (s.equals("LEFT")) {
                            bimg.setAttrib(4);
                        } else if (s.equals("RIGHT")) {
                            bimg.setAttrib(5);
                        } else if (s.equals("TOP") || s.equals("TEXTTOP")) {
                            bimg.setAlignment(2);

                        } else if (s.equals("MIDDLE") || s.equals("ABSMIDDLE")) {
                            bimg.setAlignment(1);
                        }
                    }
                    k = tag.getIntAttribute("HSPACE");
                    if (k > 0) {
                        bimg.setOffsetX(k);
                    }
                    k = tag.getIntAttribute("VSPACE");
                    if (k > 0) {
                        bimg.setOffsetY(k);
                    }
                    doc.addBox(bimg);
                }
                break;
            case TAG_HR:
                k = 0;		// Default for width is unspecified
                ok = false;
                n = bc.colSpan;
                // Rule alignment: an explicit ALIGN gives 1, 2 or 3, otherwise the block default
                // bc.rowSpan.
                w = tag.getAttribute("ALIGN", true);
                if (w != null) {
                    if (w.equals("CENTER")) {
                        l = 2;
                    } else if (w.equals("RIGHT")) {
                        l = 3;
                    } else {
                        l = 1;
                    }
                } else {
                    l = bc.rowSpan;
                }
                // A percent WIDTH is negated, so 50 with a % gives -50; no WIDTH leaves 0.
                h = tag.getAttribute("WIDTH");
                if (h != null) {
                    k = tag.getIntAttribute("WIDTH");
                    if (h.indexOf("%") != -1) {
                        k = -k;
                    }
                }
                j = tag.getIntAttribute("SIZE");
                if (j <= 0) {
                    // if the size is not specified or its value is wrong
                    // set it to 3
                    j = 3;
                }
                if (tag.hasWord("NOSHADE")) {
                    ok = true;
                }
                // The rule takes the current font code and is followed by a type 1 break at the
                // block default alignment.
                box = new BoxHorRule(doc, k, j, ok, tc.getFont());
                box.setColor(background);
                box.setAttrib(l);
                doc.addBox(box);
                addLineBreak(1, bc.rowSpan);
                break;
            case TAG_BASE:
                s = tag.getAttribute("HREF");
                if (s != null) {
                    try {
                        // A malformed HREF is ignored and the old base stays.
                        frameInfo.setDocumentBaseString(s);
                    } catch (MalformedURLException e) {
                    }
                }
                // TARGET changes defaultTarget only for the tags that come after BASE.
                s = tag.getAttribute("TARGET");
                if (s != null) {
                    defaultTarget = s;
                }
                break;
            case TAG_DT:
                // DT returns to the list's own level and DD goes one level deeper; /DL later
                // resets to bc.row.
                changeListLevel(bc.row);
                break;
            case TAG_DD:
                changeListLevel(bc.row + 1);
                break;
            case TAG_DIR:
            case TAG_MENU:
            case TAG_OL:
            case TAG_UL:
                // A type 2 break when the current level's ListInfo type is below 0, otherwise type
                // 1.
                if (listInfos[bc.column].getType() < 0) {
                    addLineBreak(2, 0);
                } else {
                    addLineBreak(1, 0);
                }
                // Depth stops at 99, the last index of listInfos, so deeper nesting reuses that
                // level.
                if (bc.row < listInfos.length - 1) {
                    bc.row++;
                }
                changeListLevel(bc.row);
                j = 0;
                l = ListInfo.OL_NUM;		// This would be the default number type
                if (tagCode == TAG_OL) {
                    listInfos[bc.column].setType(ListInfo.ORDERED);  // numbers
                    s = tag.getAttribute("TYPE");
                    if (s != null) {
                        if (s.equals("A")) {
                            l = ListInfo.OL_A;
                        } else if (s.equals("a")) {
                            l = ListInfo.OL_a;
                        } else if (s.equals("I")) {
                            l = ListInfo.OL_I;
                        } else if (s.equals("i")) {
                            l = ListInfo.OL_i;
                        }
                    }
                    // START sets the counter only when positive.
                    k = tag.getIntAttribute("START");
                    if (k > 0) {
                        listInfos[bc.column].setCount(k);
                    }
                } else {
                    listInfos[bc.column].setType(ListInfo.UNORDERED);  // bullets
                    // The default bullet subtype follows depth as bc.column - 1, so depth 1 gives
                    // 0 and depth 2 gives 1, unless TYPE names DISC, CIRCLE or SQUARE.
                    l = bc.column - 1;
                    s = tag.getAttribute("TYPE", true);
                    if (s != null) {
                        if (s.equals("DISC")) {
                            l = ListInfo.UL_DISC;
                        } else if (s.equals("CIRCLE")) {
                            l = ListInfo.UL_CIRCLE;
                        } else if (s.equals("SQUARE")) {
                            l = ListInfo.UL_SQUARE;
                        }
                    }
                }
                listInfos[bc.column].setSubType(l);
                break;
            case TAG_ZDIR:
            case TAG_ZMENU:
            case TAG_ZOL:
            case TAG_ZUL:
                // Leaving a list steps depth down, not below 0, picks the break from the outer
                // level's type, and lets changeListLevel reset the levels left.
                bc.row--;
                if (bc.row < 0) {
                    bc.row = 0;
                }
                if (listInfos[bc.row].getType() < 0) {
                    addLineBreak(2, 0);
                } else {
                    addLineBreak(1, 0);
                }
                changeListLevel(bc.row);
                break;
            case TAG_LI:
                // LI reads the current level; TYPE may change the subtype for this and later
                // items, and on ordered lists a positive VALUE resets the counter.
                j = listInfos[bc.column].getType();
                if (j == ListInfo.UNORDERED) {
                    s = tag.getAttribute("TYPE", true);
                    if (s != null) {
                        k = -1;
                        if (s.equals("DISC")) {
                            k = ListInfo.UL_DISC;
                        } else if (s.equals("CIRCLE")) {
                            k = ListInfo.UL_CIRCLE;
                        } else if (s.equals("SQUARE")) {
                            k = ListInfo.UL_SQUARE;
                        }
                        if (k >= 0) {
                            listInfos[bc.column].setSubType(k);
                        }
                    }
                } else if (j == ListInfo.ORDERED) {
                    s = tag.getAttribute("TYPE", true);
                    if (s != null) {
                        k = -1;
                        if (s.equals("A")) {
                            k = ListInfo.OL_A;
                        } else if (s.equals("a")) {
                            k = ListInfo.OL_a;
                        } else if (s.equals("I")) {
                            k = ListInfo.OL_I;
                        } else if (s.equals("i")) {
                            k = ListInfo.OL_i;
                        } else if (s.equals("1")) {
                            k = ListInfo.OL_NUM;
                        }
                        if (k >= 0) {
                            listInfos[bc.column].setSubType(k);
                        }
                    }

                    k = tag.getIntAttribute("VALUE");
                    if (k > 0) {
                        listInfos[bc.column].setCount(k);
                    }
                }
                // The item box comes from the level's ListInfo with the current font code; an LI
                // at column 0 or below gets attrib 0.
                box = listInfos[bc.column].newBoxListItem(doc, tc.getFont());
                if (bc.column <= 0) {
                    box.setAttrib(0);
                }
                box.setColor(tc.getColor());
                doc.addBox(box);
                break;
            case TAG_P:
                // P with ALIGN sets this paragraph's alignment; without ALIGN it falls back to the
                // block default in bc.rowSpan.
                w = tag.getAttribute("ALIGN", true);
                if (w != null) {
                    if (w.equals("CENTER")) {
                        bc.colSpan = 2;
                    } else if (w.equals("RIGHT")) {
                        bc.colSpan = 3;
                    } else {
                        bc.colSpan = 1;
                    }
                } else {
                    bc.colSpan = bc.rowSpan;
                }
                addLineBreak(2, bc.colSpan);
                break;
            case TAG_ZP:
                // /P resets the current alignment to 1 and breaks at the block default.
                bc.colSpan = 1;
                addLineBreak(2, bc.rowSpan);
                break;
            case TAG_BR:
                // CLEAR codes passed as the break's alignment: LEFT 6, RIGHT 7, ALL or BOTH 8,
                // none 0.
                k = 0;
                w = tag.getAttribute("CLEAR", true);
                if (w != null) {
                    if (w.equals("ALL") || w.equals("BOTH")) {
                        k = 8;
                    } else if (w.equals("LEFT")) {
                        k = 6;
                    } else if (w.equals("RIGHT")) {
                        k = 7;

                    }
                }
                addLineBreak(1, k);
                break;
            case TAG_BLOCKQUOTE:
                // BLOCKQUOTE indents one level without setting a list type, with the same depth
                // cap and changeListLevel as lists.
                addLineBreak(2, 0);
                if (bc.row < listInfos.length - 1) {
                    bc.row++;
                }
                changeListLevel(bc.row);
                break;
            case TAG_ZBLOCKQUOTE:
                addLineBreak(2, 0);
                bc.row--;
                if (bc.row < 0) {
                    bc.row = 0;
                }
                changeListLevel(bc.row);
                break;
            case TAG_DIV:
                // DIV changes the block default in bc.rowSpan only when ALIGN is given; /DIV and
                // /CENTER set it back to 1.
                w = tag.getAttribute("ALIGN", true);
                if (w != null) {
                    if (w.equals("CENTER")) {
                        bc.rowSpan = 2;
                    } else if (w.equals("RIGHT")) {
                        bc.rowSpan = 3;
                    } else {
                        bc.rowSpan = 1;
                    }
                }
                addLineBreak(1, bc.rowSpan);
                break;
            case TAG_TABLE: {
                // First, finish work with preceding text
                addLineBreak(0, 0);
                // Now preserve the current block control and text control
                blockStack.push(bc);
                // The enclosing BlockControl, saved on blockStack, returns at /TABLE; the table
                // starts with fresh block state and a TextControl at the base font and textColor,
                // so open B, FONT or A styling does not reach the cells.
                bc = new BlockControl();
                textControlStack.push(tc);
                tc = new TextControl(baseFont, textColor, false, false);
                // Start creating table
                j = tag.getIntAttribute("BORDER");
                // A negative BORDER value becomes 0, or 1 when BORDER appears as a bare word.
                if (j < 0) {
                    j = 0;		// No border
                    if (tag.hasWord("BORDER")) {
                        j = 1;	// Pixel border
                    }
                }
                // Same width rule as applets: 0 when unspecified, negated for a percent, so 80
                // with a % gives -80.
                w = tag.getAttribute("WIDTH");
                k = tag.getIntAttribute("WIDTH");
                if (k <= 0 || w == null) {
                    k = 0;		// The width of the table will be based on its contents
                } else {    // The width is given
                    if (w.indexOf("%") != -1) {
                        k = -k;	// Percents
                    }
                }
                c = tag.parseColor("BGCOLOR");  // Background can be null
                BoxTable table = new BoxTable(doc, k, j, c);
                table.setColor(background);
                // Spacing and padding are set only for values of 0 or more.
                j = tag.getIntAttribute("CELLSPACING");
                if (j >= 0) {
                    table.setSpacing(j);
                }
                j = tag.getIntAttribute("CELLPADDING");
                if (j >= 0) {
                    table.setPadding(j);
                }
                // ALIGN LEFT or RIGHT gives attrib 4 or 5, the same codes IMG uses.
                w = tag.getAttribute("ALIGN", true);
                if (w != null) {
                    if (w.equals("LEFT")) {
                        table.setAttrib(4);
                    } else if (w.equals("RIGHT")) {
                        table.setAttrib(5);
                    }
                }
                // Registering the table lets TR, TD, TH and CAPTION act on it.
                doc.setTable(table);
                break;
            }
            case TAG_ZTABLE: {
                // First, restore previous block control and text control
                if (!blockStack.empty()) {
                    // State is restored before the table box is added, so the trailing break uses
                    // the outer font code.
                    bc = blockStack.pop();
                }
                if (!textControlStack.empty()) {
                    tc = textControlStack.pop();

                }
                // Now create table
                BoxTable table = doc.getTable();
                // allocateGrid runs before the table is added; /TABLE with no open table only
                // clears it and adds no box.
                if (table != null) {
                    table.allocateGrid();
                }
                doc.setTable(null);
                if (table != null) {
                    // Table is ok, add it to the document
                    doc.addBox(table);
                    // And finish work with it
                    addLineBreak(0, 0);
                }
                break;
            }
            case TAG_A:
                // An A while a link is open first pops that link's style, so unclosed anchors do
                // not pile up on the stack.
                if (bc.link != null && !textControlStack.empty()) {
                    tc = textControlStack.pop();
                }
                // Pushed even for an anchor with only NAME, so /A always has a matching entry to
                // pop.
                textControlStack.push(tc);
                if (tag.hasWord("HREF")) {
                    bc.link = tag.getAttribute("HREF");
                    bc.linkTargetFrame = tag.getAttribute("TARGET");
                    if (bc.linkTargetFrame == null) {
                        bc.linkTargetFrame = defaultTarget;
                    }
                    // Link text gets linkColor and the underlineLinks setting while keeping font
                    // and struck state.
                    tc = new TextControl(tc.getFont(), linkColor,
                            underlineLinks, tc.getStruck());
                }
                // NAME is queued for the next word or image; see anchors.
                if (tag.hasWord("NAME")) {
                    anchors.push(tag.getAttribute("NAME"));
                }
                break;
            case TAG_ZA:
                // /A ends the link whether or not one was open.
                bc.link = null;
                bc.linkTargetFrame = null;
                if (!textControlStack.empty()) {
                    tc = textControlStack.pop();
                }
                break;
            case TAG_BODY:
                // Get the background color
                c = tag.parseColor("BGCOLOR");
                // BGCOLOR updates both the document and background, so later images, rules and
                // tables use it.
                if (c != null) {
                    doc.setBackground(c);
                    background = c;
                }
                c = tag.parseColor("LINK");
                if (c != null) {
                    linkColor = c;
                }
                // TEXT sets textColor for later tables and replaces tc without a push, keeping
                // font, underline and struck state.
                c = tag.parseColor("TEXT");
                if (c != null) {
                    textColor = c;
                    tc = new TextControl(tc.getFont(),
                            textColor, tc.getUnderlined(),
                            tc.getStruck());
                }
                // Get the background image
                file = tag.getAttribute("BACKGROUND");
                // BACKGROUND names an image the document loads.
                if (file != null) {
                    doc.loadImage(file);
                }
                break;
            case TAG_S:
            case TAG_STRIKE:
                textControlStack.push(tc);
                tc = new TextControl(tc.getFont(),
                        tc.getColor(), tc.getUnderlined(), true);
                break;
            case TAG_ZS:
            case TAG_ZSTRIKE:
                if (!textControlStack.empty()) {
                    tc = textControlStack.pop();

                }
                break;
            case TAG_PRE:
                addLineBreak(2, 0);
                // PRE adds a type 2 break, turns breakBefore off, has the lexer keep whitespace
                // and applies the TT font step; /PRE reverses each.
                bc.wrap = true;
                lexer.setPreformatted(true);
                textControlStack.push(tc);
                tc = new TextControl(tc,
                        (tc.getFont() % 7) + 7 * (4 + (tc.getFont() / 7) % 4));
                break;
            case TAG_ZPRE:
                lexer.setPreformatted(false);
                if (!textControlStack.empty()) {
                    tc = textControlStack.pop();
                }
                bc.wrap = false;
                addLineBreak(2, 0);
                break;
            case TAG_NOBR:
                bc.wrap = true;
                break;
            case TAG_FONT:
                // COLOR may be null, in which case only the size changes.
                c = tag.parseColor("COLOR");
                j = tc.getFont();
                h = tag.getAttribute("SIZE", true);
                // SIZE: +n or -n shift the current size by one digit, 1 to 7 set it to 0..6, and
                // the result is clamped to 0..6. From size 2, +2 gives 4, -5 gives 0 and 5 gives
                // 4; only one character after the sign is read, so +10 counts as +1.
                if (h != null && h.length() > 0) {
                    k = j % 7;
                    l = h.charAt(0);
                    if (l == '+' && h.length() > 1) {
                        k += (h.charAt(1) - '0');
                    } else if (l == '-' && h.length() > 1) {
                        k -= (h.charAt(1) - '0');
                    } else if (l >= '1' && l <= '7') {
                        k = l - '1';
                    }
                    if (k > 6) {
                        k = 6;
                    }
                    if (k < 0) {
                        k = 0;
                    }
                    l = k;
                    if (l >= 0 && l < 7) {
                        // Style and flag parts are kept while the size is replaced.
                        k = (j / 7 % 4) + 4 * (j / 28 % 2);
                        j = k * 7 + l;
                    }
                }
                // Pushed before the change, so /FONT restores size and color together.
                textControlStack.push(tc);
                if (c != null) {
                    tc = new TextControl(j, c,
                            tc.getUnderlined(), tc.getStruck());
                } else {
                    tc = new TextControl(tc, j);
                }
                break;
            case TAG_ZFONT:
                if (!textControlStack.empty()) {
                    tc = textControlStack.pop();
                }
                break;
            case TAG_CENTER:
                // CENTER changes only the block default alignment and breaks; it pushes nothing,
                // so CENTER and DIV share one value.
                bc.rowSpan = 2;
                addLineBreak(1, bc.rowSpan);
                break;
            case TAG_ZDIV:
                bc.rowSpan = 1;
                addLineBreak(1, bc.rowSpan);
                break;
            case TAG_ZCENTER:
                bc.rowSpan = 1;
                addLineBreak(1, bc.rowSpan);
                break;
            case TAG_DL:
                // DL breaks without changing depth; /DL returns to bc.row to undo a DD step.
                addLineBreak(2, 0);
                break;
            case TAG_ZDL:
                addLineBreak(2, 0);
                changeListLevel(bc.row);
                break;
            case TAG_MAP:
                // MAP without NAME leaves imageMap as it was, so AREA tags go to any map still
                // open.
                name = tag.getAttribute("NAME");
                if (name != null) {
                    imageMap = doc.createImageMap(name);
                }
                break;
            case TAG_ZMAP:
                imageMap = null;
                break;
            case TAG_MAPAREA:
                // AREA needs an open map and COORDS; SHAPE defaults to RECT and TARGET to
                // defaultTarget, and shape names are compared ignoring case.
                if (imageMap != null) {
                    s = tag.getAttribute("SHAPE");
                    if (s == null) {
                        s = "RECT";
                    }
                    String href = tag.getAttribute("HREF");
                    String areaTarget = tag.getAttribute("TARGET");
                    if (areaTarget == null) {
                        areaTarget = defaultTarget;
                    }
                    String coords = tag.getAttribute("COORDS");
                    if (coords != null) {
                        if (s.equalsIgnoreCase("RECT")
                                || s.equalsIgnoreCase("DEFAULT")) {
                            CoordsList coordsList = new CoordsList(coords);
                            // RECT and DEFAULT need at least four values and CIRCLE at least
                            // three; a value whose flag is 1 is passed negated.
                            if (coordsList.size() >= 4) {
                                k = coordsList.getValue(0);
                                if (coordsList.getFlag(0) == 1) {
                                    k = -k;
                                }
                                l = coordsList.getValue(1);
                                if (coordsList.getFlag(1) == 1) {
                                    l = -l;
                                }
                                m = coordsList.getValue(2);
                                if (coordsList.getFlag(2) == 1) {
                                    m = -m;
                                }
                                n = coordsList.getValue(3);
                                if (coordsList.getFlag(3) == 1) {
                                    n = -n;
                                }
                                imageMap.addRect(k, l, m, n, href, areaTarget);
                            }
                        } else if (s.equalsIgnoreCase("CIRCLE")) {
                            CoordsList coordsList = new CoordsList(coords);
                            if (coordsList.size() >= 3) {
                                k = coordsList.getValue(0);
                                if (coordsList.getFlag(0) == 1) {
                                    k = -k;
                                }
                                l = coordsList.getValue(1);
                                if (coordsList.getFlag(1) == 1) {
                                    l = -l;
                                }
                                m = coordsList.getValue(2);
                                if (coordsList.getFlag(2) == 1) {
                                    m = -m;
                                }
                                imageMap.addCircle(k, l, m, href, areaTarget);
                            }
                        } else if (s.equalsIgnoreCase("POLY")) {
                            CoordsList cl = new CoordsList(coords);
                            imageMap.startPolygon(href, areaTarget);
                            // POLY takes values in pairs as vertices; an odd last value is
                            // dropped, flags are not applied, and the polygon is started and ended
                            // even when it has no vertices.
                            for (int i1 = 0; i1 < cl.size() - 1; i1 += 2) {
                                k = cl.getValue(i1);
                                l = cl.getValue(i1 + 1);
                                imageMap.addPolygonVertex(k, l);
                            }
                            imageMap.endPolygon();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Adds a line break box of the given type and alignment, adjusting the
     * type when the last added box is already a line break.
     */
    private void addLineBreak(int type, int align) {
        Box box, lastBox;

        // First, get the last added block to check some conditions
        lastBox = doc.getLastAddedBox();
        // Check if there is a line break
        if (lastBox != null && type != 0) {
            // Type 0 goes in as asked. Otherwise, after a break of type 2 or more a request for 2
            // becomes 1, and after a type 1 break a request for 1 becomes 2: two BR tags in a row
            // give types 1 then 2, and P after P gives 2 then 1.
            if (lastBox != null && (lastBox instanceof BoxLineBreak)) {
                BoxLineBreak blb = (BoxLineBreak) lastBox;
                if (blb.getBreakType() >= 2) {
                    if (type == 2) {
                        type = 1;
                    }
                } else if (blb.getBreakType() == 1) {
                    if (type == 1) {
                        type = 2;
                    }
                }
            }
        }
        // A break box is always added, with the current font code and the given alignment or clear
        // code as its attrib.
        box = new BoxLineBreak(doc, type, tc.getFont());
        box.setAttrib(align);
        doc.addBox(box);
    }

    /**
     * Moves list indentation from bc.column to row with one break per level crossed: alignment 9
     * for each level entered, 10 for each level left, or a single 0-aligned break when the level
     * stays. The breaks are type 3 when the last box is already a break of type 1 or more, else
     * type 0.
     */
    private void changeListLevel(int row) {
        int breakType;
        int difference;

        breakType = 0;
        // Check if the last added box is a line break box and if yes,
        // use a stronger break type.
        Box lastBox = doc.getLastAddedBox();
        if (lastBox != null && (lastBox instanceof BoxLineBreak)) {
            BoxLineBreak blb = (BoxLineBreak) lastBox;
            if (blb.getBreakType() >= 1) {
                breakType = 3;
            }

        }
        // Capped at 99 so row always indexes listInfos.
        if (row > listInfos.length - 1) {
            row = listInfos.length - 1;
        }
        difference = row - bc.column;
        if (difference > 0) {
            while (difference > 0) {
                difference--;
                addLineBreak(breakType, 9);
            }

        } else if (difference < 0) {
            while (difference < 0) {
                difference++;
                // Levels row + 1 through bc.column are reset with init, so going from 3 to 1
                // resets levels 2 and 3 and a later list there starts fresh.
                listInfos[bc.column + difference].init();
                addLineBreak(breakType, 10);
            }

        } else {
            addLineBreak(breakType, 0);
        }
        // bc.column records the level now in effect; LI and the list tags read listInfos at this
        // index.
        bc.column = row;
    }

    /**
     * Converts <code>text</code> to a <code>BoxWord</code> or adds 
     * it to the current text buffer, depending on whether the current text
     * buffer is null or not. Adds it to the list of boxes of the document.
     */
    private void addText(String text) {

        BoxWord box;
        boolean breakBefore;

        // Null and empty text add nothing.
        if (text == null) {
            return;
        }
        if (text.length() < 1) {
            return;
        }
        if (textBuffer != null) {
            // While collecting, parts are joined with one space when the buffer is not empty and
            // the lexer flags the token, otherwise glued; parts A and B become A B or AB.
            if (textBuffer.length() >= 1 && lexer.isTextToken()) {
                textBuffer += " " + text;
            } else {
                textBuffer += text;
            }
            return;
        }
        // If we are in preformatted mode, check for line breaks
        if (lexer.isPreformatted() && text.equals("\n")) {
            // In preformatted mode a lone newline token becomes a type 1 break instead of a word.
            addLineBreak(1, 0);
            return;
        }
        // This is not a line break, so create BoxWord
        breakBefore = false;
        // A word may break before it when the lexer flags it, when it follows a line break box, or
        // when a flagged tag came between; bc.wrap then cancels the break on the box's field.
        if (lexer.isTextToken() || ((doc.getLastAddedBox() instanceof BoxLineBreak) || pendingSpace)) {
            breakBefore = true;
        }
        box = new BoxWord(doc, tc.getFont(), text, breakBefore);
        box.breakBefore = breakBefore && !bc.wrap;
        // bc.align is the SUP and SUB level, 0 for normal text.
        box.setRaise(bc.align);
        // Adjust underlining/overlining
        if (tc.getUnderlined()) {
            box.setUnderlined();
        }
        // Struck text is marked with setOverlined.
        if (tc.getStruck()) {
            box.setOverlined();
        }
        // Adjust links
        if (bc.link != null) {
            // Words inside an open A carry its link and target.
            box.link = bc.link;
            box.linkTargetFrame = bc.linkTargetFrame;
        }
        box.color = tc.getColor();
        // Adjust anchor info
        if (!anchors.isEmpty()) {
            // Only the first word after an A NAME gets the anchor.
            box.anchor = (String) anchors.pop();
        }
        // Add the box to the document
        doc.addBox(box);
    }

    /**
     * From the tokens (as delimiters we use spaces, tabs, newline and comas)
     * in the <code>list</code> string makes an array of strings.
     * 
     * @param   list string that represents the list
     * @return  array of strings with values in the list.
     * */
    private String[] splitList(String list) {
        int i;
        StringTokenizer st;

        // Splits on spaces, tabs, line ends and commas, so a.jar, b.jar gives two entries; runs of
        // separators produce no empty entries and a blank list gives an empty array.
        st = new StringTokenizer(list, " \t\n\r,");
        // countTokens sizes the array before any token is taken.
        String[] array = new String[st.countTokens()];
        try {
            i = 0;
            while (st.hasMoreElements()) {
                array[i] = st.nextToken();
                i++;
            }

        } catch (NoSuchElementException e) {
        }
        return array;
    }

    /** Throws a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Generics erase T, so the cast does nothing at run time and the given Throwable is thrown
        // as it is; the RuntimeException return type only lets callers write throw rethrow(...) so
        // the compiler sees the path end.
        throw (T) thrown;
    }
}
