/*
 * Shows a multi-line text field inside a scroll pane as one form entry. The constructor clamps the
 * row and column counts, registers the scroll pane with the document and sizes the box to the text
 * area's preferred size. setText stores a trimmed default that reset puts back, and getValue gives
 * the form one value with its line breaks turned into carriage return plus newline pairs.
 */
package ice.iblite;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.RepaintManager;

class BoxTextArea extends Box implements FormEntry {
    
   private FormInfo form;
   private JScrollPane scrollPane; 
   private JTextArea textArea;
   private String name, defaultValue = "";
    
   BoxTextArea(DocContainer container, FormInfo form, String name,
               int rows, int cols) {
      super(container);
      this.form = form;
      this.name = name;
      // Rows below 1 become 1 and columns below 1 become 20, so the area is never sized from zero
      // or negative counts.
      if (rows < 1) {
         rows = 1;
      }
      if (cols < 1) {
         cols = 20;
      }
        
      textArea = new JTextArea(rows, cols);
      scrollPane = new JScrollPane (textArea);
      doc.addComponent(this, scrollPane);
      Dimension ds = textArea.getPreferredSize();
      resize(ds.width, ds.height);
      scrollPane.setSize(ds.width, ds.height);
      scrollPane.revalidate();
   }
    
   void setText(String text) {
      defaultValue = text.trim();
      textArea.setText(defaultValue);
   }
    
   int getHeight2() {
      return height - 4;
   }
    
   void paint(Graphics gr) {
      // The whole scroll pane is marked dirty before it is painted into the given Graphics.
      RepaintManager.currentManager(scrollPane).markCompletelyDirty(scrollPane);
      scrollPane.paint(gr);
   }
    
   //  FormEntry interface methods
    
   public int getNumValues() {
      return 1;
   }
    
   public String getName(int num) {
      return name;
   }
    
   public String getValue(int num) {
      // A first pass counts each '\n' not already followed by '\r', so the second pass knows the
      // new array size. For example "a\nb" gives count 1 and a result of 'a','\r','\n','b', four
      // chars long.
      char[] ch = textArea.getText().toCharArray();
      int count = 0;
      for (int i = 0; i < ch.length; i++) {
         if (ch[i] == '\n' &&
             !(i +1 < ch.length && ch[i + 1] == '\r')) {
            count++;
         }
      }
      // With no such newline the text is returned unchanged and no copy is made.
      if (count == 0) {
         return textArea.getText();
      }
      else {
         char[] ch2 = new char[ch.length + count];
         int i = 0;
         for (int j = 0; i < ch.length; i++) {
            if (ch[i] == '\n' && 
                !(i < ch.length -1 && ch[i + 1] == '\r')) {
               ch2[j++] = '\r';
            }
            ch2[j++] = ch[i];
         }
         return new String(ch2);
      }
   }
    
   public void reset() {
      textArea.setText(defaultValue);
   }
}
