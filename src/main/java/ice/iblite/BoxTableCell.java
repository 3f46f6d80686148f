package ice.iblite;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;

// Holds the boxes of a single html table cell. The cell keeps its own
// VisDocument to lay out, paint and forward mouse events to its content,
// and shifts its boxes by the offset at which the table places the cell.

class BoxTableCell {
    
   private Box head;
   private Box tail;
   private int boxCount;
   private VisDocument visDoc = new VisDocument();
   private int width, height;
   int        contentWidth;
   int        contentHeight;
   private int offsetX, offsetY;
    
   void activeShow() {
      for (Box box = head; box != null; box = box.getNext() ) {
         if (box instanceof ActiveBox) {
            ((ActiveBox)box).activeShow() ;
         }
      }
   }
    
   void activeHide() {
      for (Box box = head; box != null; box = box.getNext() ) {
         if (box instanceof ActiveBox) {
            ((ActiveBox)box).activeHide() ;
         }
      }
   }
    
   void activeInterrupt() {
      for (Box box = head; box != null; box = box.getNext() ) {
         if (box instanceof ActiveBox) {
            ((ActiveBox)box).activeInterrupt() ;
         }
      }
   }
    
   void updateSize() {
      Dimension ct = visDoc.computePreferredSize(head);   
      contentWidth = ct.width;
      contentHeight = ct.height;
   }
    
   void layout(int w, int h) {
      // the boxes are laid out at offset 0,0; the table moves them
      // to the cell's position later through setOffset
      setOffset(0, 0);
      visDoc.doLayout(head, boxCount, w, h);  
      width = visDoc.getSize().width;
      height = visDoc.getSize().height;
   }
    
   Dimension size() {
      return new Dimension(width, height);
   }
    
   void append(Box box) {
      if (head == null) {
         tail = box;
         head = box;
      }
      else {
         tail.setNext(box);
         tail = box;
      }
      boxCount++;
   }
    
   void setOffset(int x, int y) {
      // move every box from the previous offset to the new one
      for (Box box = head; box != null; box = box.getNext()) {
         Point pt = box.getOffset();
         box.setOffset(pt.x - offsetX + x, pt.y - offsetY + y);
      }
      offsetX = x;
      offsetY = y;
   }
    
   void paint(Graphics gr) {
      visDoc.paint(gr, offsetX, offsetY);
   }

   Box mouseClicked(int x, int y) {
      return visDoc.mouseClicked(x + offsetX, y + offsetY, offsetY);            
   }
    
   Box mouseMoved(int x, int y) {
      return visDoc.mouseMoved(x + offsetX, y + offsetY, offsetY);            
   }
    
   void mouseDragged(int x, int y) {
      visDoc.mouseDragged(x + offsetX, y + offsetY, offsetY);            
   }
       
   void setFocus(boolean foward) {
      if (foward) {
         visDoc.startSelection(head); 
      }
      else {
         visDoc.startSelection(tail); 
      }
   }
    
   void setSelected(boolean flag) {
      for (Box box = head; box != null; box = box.getNext() ) {
         box.setSelected(flag) ;
      }
   }
    
   Box findBox(String name) {
      // returns the box to which this table cell should link
      Box entry = null;
      for (Box box = head; box != null && entry == null; box = box.getNext() ) {
         entry = box.findAnchor(name);
      }
      return entry;
   }
    
   Box getFirstBox() {
      return head;
   }

   boolean isSingle() {
      if (head != tail) return false;
      return true;
   }
}
