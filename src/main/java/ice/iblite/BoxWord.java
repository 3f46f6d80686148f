/*
 * Holds one word of text drawn in one of the document's fonts. layout measures the font metrics
 * once and sets the width, adding a space width when the word is spaced and not first on its line.
 * The word is painted either straight into a Graphics at 0,0 or through VisDocument.drawText at
 * its offset, both with the same selection colours, raise and under or over lines.
 */
package ice.iblite;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

final class BoxWord extends Box {
    
   private int    baseline;
   private int    raise;
   private int    textWidth;
   private int    spaceWidth;
   private int    font_idx;
   private String text;
   private boolean leadingSpace;
   private boolean	spaced = false;
   private boolean	underlined = false;
   private boolean	overlined = false;	    
    
   BoxWord(DocContainer doc, int font_idx, String text, boolean spaceOutside) {
      super(doc) ;
      this.text = text;
      this.font_idx = font_idx;
      spaced = spaceOutside;
      // A negative height marks the metrics as not yet measured; layout tests it.
      height = -1;
   }
    
   void setUnderlined() {
      underlined = true;
   }
	
   void setOverlined() {
      overlined = true;
   }

   void setRaise(int n) {
      // Each raise step is 8 pixels, so n = 1 gives 8 and n = -1 gives -8.
      raise = n * 8;
   }
    
   void setSelected(boolean flag) {
      // Repaints only when the selection state really changes.
      if (flag != selected) {
         super.setSelected(flag) ;
         doc.repaintBox(this );
      }
   }
    
   void paint(Graphics gr) {
      // A selected word is inverted: it is filled with the contrast foreground and its text drawn
      // in the contrast background.
      if (selected) {
         gr.setColor(doc.getContrastForeground());
         gr.fillRect(0 , 0, width, height);
         gr.setColor(doc.getContrastBackground());	
      }
      else {
         if (backColor != null) {
            gr.setColor(backColor);
            gr.fillRect(0 , 0, width, height);
         }
         gr.setColor(color);
      }
      gr.setFont(doc.getFont(font_idx));
      // layout adds raise into baseline and painting subtracts it again, so when the raise is set
      // before the first layout the glyphs sit on the unraised baseline while getHeight2 reports
      // the raised one.
      int baseY = baseline - raise;
      if (leadingSpace) {
         gr.drawString(new StringBuffer(" ").append(text).toString(), 0, baseY);
      }
      else {
         gr.drawString(text, 0, baseY);

      }
      if (underlined) {
         gr.drawLine(0, baseY+1, width, baseY+1);
      }
      if (overlined) {
         gr.drawLine(0, baseY - 4 , width, baseY - 4);
      }
   }
    
   void paint(Graphics gr, VisDocument disp) {
      Color color = this.color;
      Font font = doc.getFont(font_idx);
      if (selected) {
         gr.setColor(doc.getContrastForeground());
         gr.fillRect(ox , oy, width, height);
         color = doc.getContrastBackground();
      }
      if (leadingSpace) {
         disp.drawText(gr, new StringBuffer(" ").append(text).toString(),
                       font, color, ox, oy + baseline - raise , width, 
                       underlined, overlined, selected);
      }
      else {
         disp.drawText(gr, text, font, color, ox, oy + baseline - raise , width,
                       underlined, overlined, selected);
      }
   }
    
   int getHeight2() {
      return baseline;
   }

   void layout(int parentWidth, boolean isFirst) {
      // The first box of a line never gets a leading space, even when the word is spaced.
      leadingSpace = !isFirst && spaced;
      if (height < 0) {
         // the metrics are only measured once
         FontMetrics fm = doc.getFontMetrics(font_idx);
         height = fm.getHeight() + 2;
         // For example a font height of 15 with descent 3 and raise 8 gives height 17 and baseline
         // 20.
         baseline = (fm.getHeight() - fm.getDescent()) + raise;
         try {
            spaceWidth = fm.stringWidth(" ");
         }
         catch (Exception E) {
            System.err.println("Fixed: space width ex: "+E);
            spaceWidth = 10;
         }
         try {
            textWidth = fm.stringWidth(text);
         }
         catch (Exception E) {
            System.err.println("Fixed: text width ex: \""+text+"\" - "+E);
            text = "**";
            textWidth = 20;
         }
      }
      // For example text width 30 and space width 4 give a width of 34.
      if (leadingSpace) { 
         width = textWidth + spaceWidth; 
      }
      else {
         width = textWidth;
      }
   }
    
   /**
    * The leading space is part of the selected text, matching what paint draws.
    */
   String getSelectedText() {
      return leadingSpace ? new StringBuffer(" ").append(text).toString() : text;
   }
}
