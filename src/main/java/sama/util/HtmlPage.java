package sama.util;

import java.awt.Color;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Stack;

/**
 * Generates HTML pages. Common formatting tags are provided for paragraphs, tables,
 * horizontal rules, breaks, etc.
 * <p>
 * <b>Note:</b> although URLs and file names are accepted as method parameters, images are not downloaded.
 * @see HtmlPage.Output
 */
final public class HtmlPage
{
   private Writer page;
   private boolean begun;
   private boolean closed;
   private int tableDepth;
   private int listDepth;
   private int tagCount;

   /** Tags on the stack are guaranteed to be well formed because the
       corresponding start tags must be added to the page before the end tag
       is added to the tagStack. **/
   private Stack tagStack;

   /**
    * Constructs a memory based page.
    */
   public HtmlPage()
   {
      // This is a memory page; toString returns the HTML written so far.
      this(new StringWriter());
   }

   /**
    * Constructs a page using the specified writer.
    */
   public HtmlPage(Writer pageWriter)
   {
      // The writer is used as given. This class writes to it and flushes it but never closes it.
      page = pageWriter;
      begun = false;
      // A new page starts closed, so every add and begin method except begin() does nothing until
      // begin() is called.
      closed = true;
      tableDepth = 0;
      listDepth = 0;
      tagCount = 0;
      tagStack = new Stack();
   }

   /**
    * Returns the current writer. This may be a file writer or a string writer.
    */
   public Writer getWriter()
   {
      return page;
   }

   /**
    * Begins the HTML page with the specified background resource and color.
    * All tags will be closed as the page is output.
    * @see #end
    */
   public void begin(String title, String background, String backgroundColor)
   {
      begun = true;
      closed = false;
		  // begin() does not check closed. Calling it on an open page writes a second HTML header
		  // and pushes a second page end tag.
		  pageWrite("\n<HTML version=\"3.2\">\n<HEAD>\n");
		  pageWrite("<TITLE>"); 
		  // The title is written as given, not filtered.
		  pageWrite(title);
		  pageWrite("</TITLE>\n");
		  pageWrite("</HEAD>\n<BODY");
      if(background != null)
         pageWrite(new StringBuffer(" background=").append(background).toString());
      if(backgroundColor != null)
         pageWrite(new StringBuffer(" bgcolor=").append(backgroundColor).toString());
		  pageWrite(">\n");
      // The closing BODY and HTML tags are the bottom entry on the stack. endTag and endTags stop
      // above it, so only end() writes it.
      tagStack.push("\n</BODY></HTML>\n");
      // tagCount equals the number of entries on tagStack. Every push and pop must change it in
      // step, or end() and endTag pop the wrong number of entries.
      tagCount++;
   }

   /**
    * Ends the HTML page. All open tags will be closed.
    */
   public void end()
   {
      // This pops every entry, including the page end tag. Setting closed afterwards makes all
      // later adds do nothing.
      while(tagCount > 0)
      {
         pageWrite((String)tagStack.pop());
         tagCount--;
      }
      tableDepth = 0;
      listDepth = 0;
      flush();
      // begun stays true. A later error() call begins a new page because the page is closed.
      closed = true;
   }

   /**
    * Flushes the page to the backing writer, then yields the current thread.
    */
   public void flush()
   {
      try
      {
         // An I/O error on flush is ignored, as write errors are in pageWrite.
         page.flush();
      }
      catch(IOException e)
      {
      }
      Thread.yield();
   }

   /**
    * Closes the page (or flushes it if already closed), and clears it if it is
    * memory based. The page will be ready to start again at this point.
    */
   public void clear()
   {
      // end() empties the tag stack, so a following begin() starts with only its own page end tag
      // on it.
      if(!closed)
         end();
      else
         flush();
      // Only a StringWriter can be emptied. Any other writer keeps what was already written to it.
      if(page instanceof StringWriter)
         ((StringWriter)page).getBuffer().setLength(0);
   }

   /**
    * Ends all the open tags except the last tag. The last tag is usually the
    * BODY tag.
    */
   public void endTags()
   {
      // Like endTag, this stops at the bottom entry so the page stays open for more content.
      while(tagCount > 1)
      {
         pageWrite((String)tagStack.pop());
         tagCount--;
      }
      tableDepth = 0;
      listDepth = 0;
      flush();
   }

   /**
    * Generates a simple HTML error page. All open tags will
    * be closed and the page will then be flushed. The result is that 
    * the page will show up.
    * @param msg a message to print on the page
    */
   public void error(String msg)
   {
      // A page is begun only if none is open, giving a white page titled Error.
      if(closed)
         begin("Error", null, "#FFFFFF");
      // This closes any open tables, lists and inline tags so the heading is written directly
      // inside the body.
      endTags();
      addHeading(msg, 1);
      end();
   }

   /**
    * Generates a simple HTML error page. All open tags will
    * be closed and the page will then be flushed. The result is that 
    * the page will show up.
    * @param msg a message to print on the page
    */
   public void error(String heading, String msg)
   {
      if(closed)
         begin("Error", null, "#FFFFFF");
      // This closes any open tables, lists and inline tags so the heading and message are written
      // directly inside the body.
      endTags();
      addHeading(heading, 1);
      // The message is added unfiltered, like add().
      add(msg);
      end();
   }

   /**
    * Adds the specified string to the page. If the string is null, it is ignored.
    * HTML is not filtered.
    */
   public void add(String str)
   {
      // Adds are ignored while the page is closed, whether before begin() or after end().
      if(closed)
         return;
      if(str == null)
         return;
      pageWrite(str);
   }

   /**
    * Adds the specified string to the page, filtered so that it will be 
    * displayed properly by a browser. Angle brackets, double quotes and
    * ampersands are replaced with HTML codes; tabs and newlines become spaces.
    * Characters outside printable ASCII are replaced with bullets (•).
    */
   public void addText(String str)
   {
      if(closed)
         return;
      if(str == null)
         return;
      pageWrite(filterText(str));
   }

   /**
    * Adds the specified string to the page, filtered so that it will be 
    * displayed properly by a browser but preserving all spaces and newlines.
    * Angle brackets, double quotes and ampersands are replaced with HTML codes,
    * spaces and tabs become non-breaking spaces. Newlines are 
    * <b>replaced</b> by break tags (<BR>). Characters outside printable ASCII
    * are replaced with bullets (•).
    */
   public void addFormattedText(String str)
   {
      if(closed)
         return;
      if(str == null)
         return;
      pageWrite(filterText(str, true));
   }

   /**
    * Adds the specified string to the page. A newline character is added immediately after the string.
    * If the string is null, nothing is added to the page. HTML is not filtered.
    */
   public void addLine(String str)
   {
      if(closed)
         return;
      if(str == null)
         return;
      pageWrite(str);
      pageWrite('\n');
   }

   /**
    * Adds the specified string to the page, filtered so that it will be 
    * displayed properly by a browser. Angle brackets, double quotes and
    * ampersands are replaced with HTML codes; tabs and newlines become spaces.
    * Characters outside printable ASCII are replaced with bullets (•).
    * A newline character is added immediately after the string.
    */
   public void addTextLine(String str)
   {
      if(closed)
         return;
      if(str == null)
         return;
      pageWrite(filterText(str));
      pageWrite('\n');
   }

   /**
    * Adds the specified heading to the page. A newline character is added immediately after the heading tag.
    * If the string is null, nothing is added to the page. HTML is not filtered.
    * @param str a string (possibly containing HTML requests) to print
    * @param level the heading level (1-6)
    */
   public void addHeading(String str, int level)
   {
      if(closed)
         return;
      if(str == null)
         return;
      // The level is written as given, with no range check.
      pageWrite(new StringBuffer("<H").append(level).append(">").append(str).append("</H").append(level).append(">\n").toString());
   }

   /**
    * Adds the specified string as a paragraph. If the string is null, only the paragraph tag is added.
    * HTML is not filtered.
    */
   public void addParagraph(String str)
   {
      if(closed)
         return;
      if(str != null)
         pageWrite(new StringBuffer("<P>").append(str).append("</P>\n").toString());
      // A bare paragraph tag is written in every case, after the paragraph or alone when the
      // string is null.
      pageWrite("<P>\n");
   }

   /**
    * Adds a simple horizontal rule to the page.
    */
   public void addRule()
   {
      if(closed)
         return;
      pageWrite("<HR>\n");
   }

   /**
    * Adds a non breaking blank line to the page.
    */
   public void addBreak()
   {
      if(closed)
         return;
      pageWrite("&nbsp;<BR>\n");
   }

   /**
    * Adds a vertical space of the specified number of lines to the page.
    */
   public void addBreak(int count)
   {
      if(closed)
         return;
      // A count of zero or less writes nothing.
      for(int i = 0; i < count; i++)
         pageWrite("&nbsp;<BR>\n");
   }

   /**
    * Adds a start heading tag. No end of line character is added. The end
    * heading tag (</H?>) is put on a stack. Use {@link #endTag()} to close 
    * the heading.
    * @param level the heading level (1 to 6)
    */
   public void beginHeading(int level)
   {
      if(closed)
         return;
      pageWrite(new StringBuffer("<H").append(level).append(">").toString());
      tagStack.push(new StringBuffer("</H").append(level).append(">\n").toString());
      tagCount++;
   }

   /**
    * Adds a preformat tag. No end of line character is added. The end tag
    * (</PRE>) is put on a stack. Use {@link #endTag()} to close the preformat.
    */
   public void beginPreformatted()
   {
      if(closed)
         return;
      pageWrite("<PRE>");
      tagStack.push("</PRE>\n");
      tagCount++;
   }

   /**
    * Adds a start tag for changing the font size. No end of line character is added.
    * The end tag (</FONT>) is put on a stack. Use {@link #endTag()} to close 
    * the font tag.
    * @param relativeSize the size of the font relative to the browser's basefont size
    */
   public void beginFontChange(int relativeSize)
   {
      if(closed)
         return;
      // Positive sizes need an explicit plus to be relative: 2 gives "+2", -1 gives "-1" and 0
      // gives "0".
      String size = new StringBuffer(String.valueOf(relativeSize > 0 ? "+" : "")).append(relativeSize).toString();
      pageWrite(new StringBuffer("<FONT size=").append(size).append(">").toString());
      tagStack.push("</FONT>\n");
      tagCount++;
   }

   /**
    * Adds a start tag for changing the font face. No end of line character is added.
    * The end tag (</FONT>) is put on a stack. Use {@link #endTag()} to close 
    * the font tag.
    * @param typeFace the type face for the font
    */
   public void beginFontChange(String typeFace)
   {
      if(closed)
         return;
      pageWrite(new StringBuffer("<FONT face=").append(typeFace).append(">").toString());
      tagStack.push("</FONT>\n");
      tagCount++;
   }

   /**
    * Adds a start tag for changing the font color. No end of line character is added.
    * The end font tag (</FONT>) is put on a stack. Use {@link #endTag()} to close 
    * the font tag.
    */
   public void beginFontColor(Color color)
   {
      if(closed)
         return;
      pageWrite(new StringBuffer("<FONT color=").append(htmlColor(color)).append(">").toString());
      tagStack.push("</FONT>\n");
      tagCount++;
   }

   /**
    * Adds a start tag for changing the font color. No end of line character is added.
    * The end font tag (</FONT>) is put on a stack. Use {@link #endTag()} to close 
    * the font tag.
    */
   public void beginFontColor(int color)
   {
      if(closed)
         return;
      pageWrite(new StringBuffer("<FONT color=").append(htmlColor(color)).append(">").toString());
      tagStack.push("</FONT>\n");
      tagCount++;
   }

   /**
    * Adds a bold tag. No end of line character is added.
    * The end bold tag (</B>) is put on a stack. Use {@link #endTag()} to close 
    * the bold tag.
    */
   public void beginBoldText()
   {
      if(closed)
         return;
      pageWrite("<B>");
      tagStack.push("</B>");
      tagCount++;
   }

   /**
    * Adds an italic tag. No end of line character is added.
    * The end italic tag (</I>) is put on a stack. Use {@link #endTag()} to close 
    * the italic tag.
    */
   public void beginItalicText()
   {
      if(closed)
         return;
      pageWrite("<I>");
      tagStack.push("</I>");
      tagCount++;
   }

   /**
    * Adds an applet tag. No end of line character is added.
    * The end applet tag (</APPLET>) is put on a stack. Use {@link #endTag()} to close 
    * the applet tag. 
    */
   public void beginApplet(String codebase, String code, String align, int width, int height)  
   {
      if(closed)
         return;
      pageWrite(new StringBuffer("<APPLET align=").append(align).append(" codebase=").append(codebase).append(" code=").append(code).append(" height=").append(height).append(" width=").append(width).append(">\n").toString());
      tagStack.push("</APPLET>\n");
      tagCount++;
   }

   /**
    * Adds a parameter tag for an applet, followed by an end of line character.
    * No end tag is needed (or used). Use {@link #endTag()} to close 
    * the applet tag. 
    */
   public void addAppletParameter(String name, String value) 
   {
      if(closed)
         return;
      // PARAM has no end tag, so nothing is pushed and the applet end tag stays on top of the
      // stack.
      pageWrite(new StringBuffer("<PARAM name=").append(name).append(" value=").append(value).append(">\n").toString());
   }

   /**
    * Adds a table tag, followed by an end of line character.
    * The end table tag (</TABLE>) is put on a stack. Use {@link #endTable()} to close 
    * the table tag. 
    * @param background the background color for the table
    * @param align left, right or center
    * @param border the border width in pixels
    * @param height the height of the table as a percent or a number in pixels
    * @param width the width of the table as a percent or a number in pixels
    * @param cellspacing the width between cells in pixels (space between the table border and the cells)
    * @param cellpadding the padding added to each cell (space between the table and cell borders)
    * @param nowrap true to add the nowrap attribute
    */
   public void beginTable(String background, String align, int border, String height, String width, int cellspacing, int cellpadding, boolean nowrap)
   {
      if(closed)
         return;
		  pageWrite("<TABLE ");
      if(align != null)
      {
         pageWrite(" align=");
         pageWrite(align);
      }
		  // border, cellspacing and cellpadding are always written. The string attributes are
		  // written only when not null.
		  pageWrite(new StringBuffer(" border=").append(border).toString());
      if(background != null)
      {
         pageWrite(" bgcolor=");
         pageWrite(background);
      }
      if(height != null)
      {
         pageWrite(" height=");
         pageWrite(height);
      }
      if(width != null)
      {
         pageWrite(" width=");
         pageWrite(width);
      }
      pageWrite(new StringBuffer(" cellspacing=").append(cellspacing).toString());
      pageWrite(new StringBuffer(" cellpadding=").append(cellpadding).toString());
      if(nowrap)
         pageWrite(" nowrap");
      pageWrite(">\n");
      tagStack.push("</TABLE>\n");
      // tableDepth counts open tables only. Row and cell methods check it but do not check whether
      // a row is open.
      tableDepth++;
      tagCount++;
   }

   /**
    * Ends the current table by writing the most recent end tag on the tag stack.
    * If there is no currently open table, this method has no effect.
    */
   public void endTable()
   {
      if(closed)
         return;
      // This pops whatever end tag is on top. Rows and cells opened in this table must be closed
      // with endTag first; otherwise their end tag is written instead and tableDepth no longer
      // matches the stack.
      if(tableDepth > 0)
      {
         pageWrite((String)tagStack.pop());
         tableDepth--;
         tagCount--;
      }
   }

   /**
    * Adds a new table row tag (<tr>). The end row tag (</tr>) is put on a stack;
    * use {@link #endTag()} to close the row. If the current depth of the table stack
    * is zero, this method has no effect.
    */
   public void beginTableRow()
   {
      if(closed)
         return;
      if(tableDepth > 0)
      {
         // The row tag is written only inside an open table; outside one nothing is written or
         // pushed.
         pageWrite("<tr>");
         tagStack.push("</tr>\n");
         tagCount++;
      }
   }

   /**
    * Adds a new table row tag (<tr>). The end row tag (</tr>) is put on a stack;
    * use {@link #endTag()} to close the row. If the current depth of the table stack
    * is zero, this method has no effect.
    * @param options attributes written into the row tag, such as align, height or valign
    */
   public void beginTableRow(String options)
   {
      if(closed)
         return;
      if(tableDepth > 0)
      {
         pageWrite("<tr ");
         if(options != null)
            pageWrite(options);
         pageWrite(">");
         tagStack.push("</tr>\n");
         tagCount++;
      }
   }

   /**
    * Adds a table cell. If the cell string is null, an empty cell is added.
    * A new line is inserted after the cell tag for clarity. The cell string
    * may contain HTML formatting tags; it is not filtered. A table cell tag 
    * pair (<TD></TD>) will be added 
    * to the page. If the current depth of the table stack is zero, this method has no effect.
    */
   public void addTableCell(String str)
   {
      if(closed)
         return;
      if(tableDepth > 0)
      {
         if(str != null)
            pageWrite(new StringBuffer("<TD>").append(str).append("</TD>\n").toString());
         else
            pageWrite("<TD></TD>\n");
      }
   }

   /**
    * Adds a table heading cell. If the cell string is null, an empty cell is added.
    * A new line is inserted after the cell tag for clarity. The cell string
    * may contain HTML formatting tags; it is not filtered. A table cell tag 
    * pair (<TH></TH>) will be added 
    * to the page. If the current depth of the table stack is zero, this method has no effect.
    */
   public void addTableHeadingCell(String str)
   {
      if(closed)
         return;
      if(tableDepth > 0)
      {
         if(str != null)
            pageWrite(new StringBuffer("<TH>").append(str).append("</TH>\n").toString());
         else
            pageWrite("<TH></TH>\n");
      }
   }

   /**
    * Adds a table cell. If the cell string is null, an empty cell is added.
    * A new line is inserted after the cell tag for clarity. The cell string
    * may contain HTML formatting tags; it is not filtered. A table cell tag pair (<TD></TD>) will be added 
    * to the page. If the current depth of the table stack is zero, this method has no effect.
    * @param options attributes written into the cell tag, such as alignment, valignment or colspans
    */
   public void addTableCell(String str, String options)
   {
      if(closed)
         return;
      if(tableDepth > 0)
      {
         pageWrite("<TD");
         if(options != null)
            pageWrite(new StringBuffer(String.valueOf(' ')).append(options).toString());
         pageWrite(">");
         if(str != null)
            pageWrite(str);
         pageWrite("</TD>\n");
      }
   }

   /**
    * Adds a table heading cell. If the cell string is null, an empty cell is added.
    * A new line is inserted after the cell tag for clarity. The cell string
    * may contain HTML formatting tags; it is not filtered. A table heading cell  tag 
    * pair (<TH></TH>) will be added 
    * to the page. If the current depth of the table stack is zero, this method has no effect.
    * @param options attributes written into the cell tag, such as alignment, valignment or colspans
    */
   public void addTableHeadingCell(String str, String options)
   {
      if(closed)
         return;
      if(tableDepth > 0)
      {
         pageWrite("<TH");
         if(options != null)
            pageWrite(new StringBuffer(String.valueOf(' ')).append(options).toString());
         pageWrite(">");
         if(str != null)
            pageWrite(str);
         pageWrite("</TH>\n");
      }
   }

   /**
    * Adds a table cell tag without any formatting. The end cell tag is added to the tagStack. 
    * If the current depth of the table stack is zero, this method has no effect.
    */
   public void beginTableCell()
   {
      if(closed)
         return;
      if(tableDepth > 0)
      {
         // The plain cell start tag is lower case and pushes a matching lower case end tag.
         pageWrite("<td>");
         tagStack.push("</td>\n");
         tagCount++;
      }
   }

   /**
    * Adds a table cell tag with formatting. The end cell tag is added to the tagStack. 
    * A new line is inserted after the cell tag for clarity. If the current depth of the table stack 
    * is zero, this method has no effect.
    * @param options attributes written into the cell tag, such as align, height or valign
    */
   public void beginTableCell(String options)
   {
      if(closed)
         return;
      if(tableDepth > 0)
      {
         // A null options string gives a plain TD start tag, which still pushes its end tag.
         if(options == null)
            pageWrite("<TD>\n");
         else
            pageWrite(new StringBuffer("<TD ").append(options).append(">\n").toString());
         tagStack.push("</TD>\n");
         tagCount++;
      }
   }

   /**
    * Adds a table heading cell tag with formatting. The end cell tag is added to the tagStack. 
    * A new line is inserted after the cell tag for clarity. If the current depth of the table stack 
    * is zero, this method has no effect.
    * @param background the background color for the cell
    * @param align left, right or center
    * @param height the height of the cell as a percent or a number in pixels
    * @param width the width of the cell as a percent or a number in pixels
    * @param colspan number of columns to span
    * @param rowspan number of rows to span
    * @param valign top, middle, bottom or baseline
    * @param nowrap true to ensure that text will not wrap
    */
   public void beginTableHeaderCell(String background, String align, String height, String width, int colspan, int rowspan, String valign, boolean nowrap)
   {
      if(closed)
         return;
      // tableCellOptions checks the table depth again, so calling it directly outside a table also
      // does nothing.
      if(tableDepth > 0)
         tableCellOptions("TH", background, align, height, width, colspan, rowspan, valign, nowrap);
   }

   /**
    * Adds a table cell tag with formatting. The end cell tag is added to the tagStack. 
    * A new line is inserted after the cell tag for clarity. If the current depth of the table stack 
    * is zero, this method has no effect.
    * @param background the background color for the cell
    * @param align left, right or center
    * @param height the height of the cell as a percent or a number in pixels
    * @param width the width of the cell as a percent or a number in pixels
    * @param colspan number of columns to span
    * @param rowspan number of rows to span
    * @param valign top, middle, bottom or baseline
    * @param nowrap true to ensure that text will not wrap
    */
   public void beginTableCell(String background, String align, String height, String width, int colspan, int rowspan, String valign, boolean nowrap)
   {
      if(closed)
         return;
      if(tableDepth > 0)
         tableCellOptions("TD", background, align, height, width, colspan, rowspan, valign, nowrap);
   }

   /**
    * Adds a list tag. No end of line character is added.
    * The end list tag (</UL>) is put on a stack. Use {@link #endList()} to close 
    * the list tag.
    */
   public void beginList()
   {
      if(closed)
         return;
      pageWrite("<UL>");
      // The list end tag has no trailing newline, unlike the table and cell end tags.
      tagStack.push("</UL>");
      listDepth++;
      tagCount++;
   }

   /**
    * Adds a list tag. No end of line character is added.
    * The end list tag (</OL>) is put on a stack. Use {@link #endList()} to close 
    * the list tag.
    */
   public void beginNumberedList()
   {
      if(closed)
         return;
      pageWrite("<OL>");
      tagStack.push("</OL>");
      listDepth++;
      tagCount++;
   }

   /**
    * Adds a list item tag and the obligitory string. A new line is inserted after the list item tag for clarity. 
    * HTML is not filtered. If the current depth of the list stack is zero, this method has no effect.
    * @param str a string (possibly containing HTML requests) to print
    */
   public void addListItem(String str)
   {
      if(closed)
         return;
      // Items are written only inside an open list. A null string is appended by StringBuffer as
      // the text null. LI gets no end tag, so nothing is pushed.
      if(listDepth > 0)
         pageWrite(new StringBuffer("<LI>").append(str).append("\n").toString());
   }

   /**
    * Ends the current list. If there is no currently open list, this method has no effect.
    */
   public void endList()
   {
      if(closed)
         return;
      // This pops whatever end tag is on top. Tags opened inside the list must be closed with
      // endTag first; otherwise their end tag is written and listDepth no longer matches the
      // stack.
      if(listDepth > 0)
      {
         pageWrite((String)tagStack.pop());
         listDepth--;
         tagCount--;
      }
   }

   /**
    * Ends the last tag; only useful when used with {@link #beginHeading}, {@link #beginPreformatted} or {@link #beginBoldText}.
    * Never ends the HTML page.
    */
   public void endTag()
   {
      if(closed)
         return;
      // Keeping the bottom entry, the page end tag pushed by begin(), means this never ends the
      // page.
      if(tagCount > 1)
      {
         pageWrite((String)tagStack.pop());
         tagCount--;
      }
   }

   /**
    * Ends multiple tags, only useful when used with {@link #beginHeading}, 
    * {@link #beginPreformatted}, {@link #beginBoldText} or {@link #beginItalicText}.
    * Never ends the HTML page.
    */
   public void endTag(int count)
   {
      if(closed)
         return;
      for(int i = 0; i < count; i++)
      {
         // The loop stops early once only the page end tag remains. A count of zero or less ends
         // nothing.
         if(tagCount > 1)
         {
            pageWrite((String)tagStack.pop());
            tagCount--;
         }
         else
            break;
      }
   }

   public String toString()
   {
      // Reading the page ends it. Open tags are closed and the page is marked closed, so later
      // adds are ignored.
      if(!closed)
         end();
      // For a StringWriter this is the generated HTML. For any other writer it is whatever that
      // writer's toString returns.
      return(page.toString());
   }
   
   /**
    * Converts the specified color into a valid HTML color request (#RRGGBB format).
    */
   public static String htmlColor(Color color)
   {
      return htmlColor(color.getRGB());
   }

   /**
    * Converts the specified RGB color into a valid HTML color request (#RRGGBB format).
    */
   public static String htmlColor(int color)
   {
      StringBuffer sb = new StringBuffer(7);
      // The mask drops the alpha byte. Opaque blue from Color.getRGB, 0xFF0000FF, becomes "ff".
      String hex = Integer.toHexString(color & 0x00FFFFFF);
      sb.append('#');
      // toHexString gives no leading zeros, so the value is padded to six digits: "ff" becomes
      // "#0000ff". Hex digits are lower case.
      int z = 6 - hex.length();
      while(z-- > 0)
         sb.append('0');
      sb.append(hex);
      return sb.toString();
   }

   /**
    * Generates a Web reference (link) passed in as a parameter.
    */
   public static String href(String ref, String str)
   {
      return new StringBuffer("<A HREF=\"").append(ref).append("\">").append(str).append("</A>\n").toString();
   }

   /**
    * Generates an anchor as a reference to the parameter.
    */
   public static String anchor(String ref, String str)
   {
      return new StringBuffer("<A NAME=\"").append(ref).append("\">").append(str).append("</A>\n").toString();
   }

   /**
    * Generates an image location from the specified parameters.
    */
   public static String img(String src, int width, int height, int border)
   {
      return new StringBuffer("<IMG SRC=\"").append(src).append("\" WIDTH=").append(width).append(" HEIGHT=").append(height).append(" BORDER=").append(border).append(">\n").toString();
   }

   /**
    * Generates an image location from the specified parameters. This image doesn't specify a size.
    */
   public static String img(String src, int border)
   {
      return new StringBuffer("<IMG SRC=\"").append(src).append("\" BORDER=").append(border).append(">\n").toString();
   }

   /**
    * Filters the string such that all less than angle brackets are converted to &lt;,
    * all greater than symbols are converted to &gt;, double quotes to &quot; and
    * ampersands to &amp;. Characters outside printable ASCII are converted to the
    * bullet code (&#149;). Tabs, newlines and carriage returns are converted to spaces.
    * Null objects return an empty string.
    * @param asciiText any string
    */
   public static String filterText(String asciiText)
   {
      return filterText(asciiText, false);
   }

   /**
    * Filters the string such that all less than angle
    * brackets are converted to &lt;, all greater than symbols are converted to &gt;,
    * double quotes to &quot; and ampersands to &amp;.
    * Characters outside printable ASCII are converted to the bullet code (&#149;).
    * Null objects return an empty string.
    * If fixedText is true, spaces and tabs are converted to non-breaking spaces, and 
    * newlines and carriage returns become line breaking tags (&lt;BR&gt;\n); otherwise
    * tabs, newlines and carriage returns are converted to spaces.
    * @param asciiText any string
    * @param fixedText if true, spaces are preserved as non breaking spaces and newlines are preserved as line breaks tags
    */
   public static String filterText(String asciiText, boolean fixedText)
   {
      // A null input gives an empty result rather than an exception.
      if(asciiText == null)
         return "";
      int len = asciiText.length();
      // one pass builder
   	StringBuffer sb = new StringBuffer((int)(len * 1.5f));
      char ch;
      String entity = "";
      for(int i = 0; i < len; i++)
      {
         switch(ch = asciiText.charAt(i))
         {
            case '&': 
               entity = "amp"; 
               break;
            case '\"': 
               entity = "quot"; 
               break;
            case '<': 
               entity = "lt"; 
               break;
            case '>': 
               entity = "gt"; 
               break;
            case ' ': 
            case '\t': 
               if(fixedText)
               {
                  entity = "nbsp"; 
                  break;
               }
            // With fixedText false, a space or tab falls through to here and becomes a single
            // space. With fixedText true it has already left the switch carrying the nbsp entity.
            case '\r':
            case '\n': 
               if(fixedText)
               {
                  // Each of '\r' and '\n' yields its own break, so "a\r\nb" with fixedText becomes
                  // "a<BR>\n<BR>\nb".
                  sb.append("<BR>\n");
                  continue; // no entity follows the break tag
               }
               else
               {
                  sb.append(' ');
                  continue; // need this because of switch fall-through
               }
            default: 
               // Anything below 32 or above 127 becomes the bullet entity. A character of exactly
               // 127 is copied unchanged.
               if(ch < 32 || ch > 127)
                  entity = "#149"; // bullet 
               else
               {
                  sb.append(ch);
                  continue; // need this because of switch fall-through
               }
         }
         // Only escaped characters reach here. Plain characters, spaces and line breaks leave the
         // iteration early with continue.
         sb.append('&');
         sb.append(entity);
         sb.append(';');
      }
      return sb.toString();
   }

   /**
    * Adds a table cell start tag of the given kind with the specified attributes. The end
    * cell tag is added to the tagStack. A new line is inserted after the cell tag.
    * If the current depth of the table stack is zero, this method has no effect.
    * @param cellTag the cell tag name (TD or TH)
    * @param background the background color for the cell
    * @param align left, right or center
    * @param height the height of the cell as a percent or a number in pixels
    * @param width the width of the cell as a percent or a number in pixels
    * @param colspan number of columns to span
    * @param rowspan number of rows to span
    * @param valign top, middle, bottom or baseline
    * @param nowrap true to ensure that text will not wrap
    */
   private void tableCellOptions(String cellTag, String background, String align, String height, String width, int colspan, int rowspan, String valign, boolean nowrap)
   {
      if(closed)
         return;
      if(tableDepth > 0)
      {
         pageWrite(new StringBuffer("<").append(cellTag).toString());
         if(align != null)
         {
            pageWrite(" align=");
            pageWrite(align);
         }
         if(background != null)
         {
            pageWrite(" bgcolor=");
            pageWrite(background);
         }
         if(height != null)
         {
            pageWrite(" height=");
            pageWrite(height);
         }
         if(width != null)
         {
            pageWrite(" width=");
            pageWrite(width);
         }
         if(valign != null)
         {
            pageWrite(" valign=");
            pageWrite(valign);
         }
         // colspan and rowspan are written only when positive, so 0 leaves the attribute out.
         if(colspan > 0)
         {
            pageWrite(" colspan=");
            pageWrite(Integer.toString(colspan));
         }
         if(rowspan > 0)
         {
            pageWrite(" rowspan=");
            pageWrite(Integer.toString(rowspan));
         }
         if(nowrap)
            pageWrite(" nowrap");
         pageWrite(">\n");
         // The end tag uses the same name as the start tag, TH or TD, so endTag closes the right
         // kind of cell.
         tagStack.push(new StringBuffer("</").append(cellTag).append(">\n").toString());
         tagCount++;
      }
   }

   /**
    * Writes the specified string to the backing writer. Null strings are ignored.
    * An I/O error is not reported; it leaves the page marked as open.
    */
   private void pageWrite(String s)
   {
      if(s == null)
         return;
      try
      {
         page.write(s);
      }
      catch(IOException e)
      {
         closed = false;
      }
   }

   /**
    * Writes the specified character to the backing writer.
    * An I/O error is not reported; it leaves the page marked as open.
    */
   private void pageWrite(char ch)
   {
      try
      {
         char[] singleChar = {ch};
         page.write(singleChar, 0, 1);
      }
      catch(IOException e)
      {
         closed = false;
      }
   }

   /**
    * This interface specifies that a class will add itself to an HtmlPage when asked.
    * Typically, the toHtml method should form links to URLs...
    * @see sama.util.HtmlPage
    */
   public interface Output
   {
      /** Adds itself its to the HtmlPage. It should include anchored references to other pages. **/
      public void toHtml(HtmlPage page);
   }
}
