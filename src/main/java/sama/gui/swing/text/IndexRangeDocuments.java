package sama.gui.swing.text;

import java.awt.Container;
import java.awt.GridLayout;
import java.awt.Toolkit;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.PlainDocument;

import sama.util.Debug;

/**
This is used to set a range of values with two text field:  It prohibits strings
other than the correct range of values to be entered into the documents.
 The purpose of this is to allow the two fields to share information.  The most
important use of this would be with regard showing 
the number of database index's accessible.  The number accessible is in fact
the range of  
&lta href="#lowerBound"&lt;lowerIndex&gt&lt;/b&gt(upperBound
&lta href="#lowerIndex"&lt;indexCount&gt;&lt;/b&gt.

<a name="lowerIndex">lowerIndex</b> is the lower value of the index range.
</b><a name="lowerBound">lowerBound</b> is the constant lower limit value of the
lowerIndex.
<a name="upperBound">upperBound</b> is the constant upper limit for lowerIndex.
<a name="indexCount">indexCount</b> is a count of the number of indices accessible.
*/

public class IndexRangeDocuments {
  private LowerIndexDocument lowerIndexDocument;
  private IndexCountDocument indexCountDocument;
  /**
   * The validValue checks keep lowerIndex >= lowerBound and lowerIndex + indexCount - 1 <=
   * upperBound. With bounds 1..100 and lowerIndex 51, counts up to 50 pass.
   */
  protected int lowerBound;
  protected int upperBound;
  protected int lowerIndex;
  protected int indexCount;
  protected IntDocument upperBoundDocument;
  protected JCheckBoxMenuItem countCheckBoxMenuItem = new JCheckBoxMenuItem("",false); 

  /**
  For upperBound.
  @param lowerBound is the minimum lower index value.
  @param upperBound is the maximum index count value.
  */

public IndexRangeDocuments(int lowerBound, int upperBound) {
    // The three-argument constructor sets this document to the full count, and this line replaces
    // it with upperBound. The two agree for 1..100 (both 100) but differ for 0..99 (count 100,
    // upperBound 99).
    this(lowerBound, upperBound, 0);
    upperBoundDocument = new IntDocument(upperBound);
  }

/**
@param lowerBound is the minimum lower index value.
@param upperBound is the maximum index count value.
@param minCount is not used; the index count starts at the full range.
*/
 
public IndexRangeDocuments(int lowerBound, int upperBound, 
			   int minCount) {
    this.lowerBound = lowerBound;
    this.upperBound = upperBound;
    this.lowerIndex = lowerBound;
    // Starts with the whole range selected: 1..100 gives 100, and 0..99 also gives 100.
    this.indexCount = upperBound - lowerBound + 1 ;
    this.lowerIndexDocument = 
      new LowerIndexDocument(this.lowerIndex);
    this.indexCountDocument = 
      new IndexCountDocument(this.indexCount);
    this.upperBoundDocument = 
      new IntDocument(this.indexCount);
    //calculate the indexCount
    indexCountDocument.addDocumentListener(new DocumentListener(){
	public void changedUpdate(DocumentEvent e){ }
	public void insertUpdate(DocumentEvent e){  }
	public void removeUpdate(DocumentEvent e){
	  try {
	    // Inserts update indexCount inside IndexCountDocument.insertString, so only removals are
	    // re-read here. Empty or non-integer text keeps the previous value.
	    indexCount = Integer.parseInt(indexCountDocument.getText());
	
	  }catch(NumberFormatException e2){}
	}
      });
    
    //calculate the lowerIndex
    lowerIndexDocument.addDocumentListener(new DocumentListener(){
	public void changedUpdate(DocumentEvent e){ }
	public void insertUpdate(DocumentEvent e){}
	public void removeUpdate(DocumentEvent e){
	  try {
	    // Same rule as above, for lowerIndex.
	    lowerIndex = Integer.parseInt(lowerIndexDocument.getText());
	  }catch(NumberFormatException e2){}
	}
      });
  }// end of the init

/** Change the upper and lower bound values of this object.
    lowerIndex and indexCount should be the same,
    but upperBound will change.
*/
 public void setRange(int lowerBound, int upperBound) {
    this.lowerBound = lowerBound;
    this.upperBound = upperBound;
    this.lowerIndexDocument.setValue(this.lowerIndex);
    this.indexCountDocument.setValue(this.indexCount);
    this.upperBoundDocument.setText(Integer.toString(upperBound));
 }
  public int getLowerIndex() {return this.lowerIndex;}

  /**
   * Changes only the field; the document keeps its old text.
   */
  public void setLowerIndex(int i){this.lowerIndex = i;}

  public int getUpperBound() {return this.upperBound;}

  public int getLowerBound() {return this.lowerBound;}

  public int getIndexCount() {return this.indexCount;}
  
  public void setIndexCount(int i ) {this.indexCount = i;}
  public IndexDocument getLowerIndexDocument() {return lowerIndexDocument;}

  public IndexDocument getIndexCountDocument() {return indexCountDocument;}

  public IntDocument getUpperBoundDocument() {return upperBoundDocument;}
  /** this documents contain integers and does not allow anything else
    to be entered.
    */
  public abstract class IndexDocument extends PlainDocument {
    
    public IndexDocument(int intv) {
      setIntValue(intv);
    }
    
    protected abstract boolean validValue(String str);

    /**
     * Changes the text only. The insert skips validValue and updates neither field, and the
     * removal before it leaves the fields unchanged because the emptied text does not parse.
     */
    public void setValue(int v) {setIntValue(v);}
    
    private void setIntValue(int v) {
      try {
	remove(0, getLength());
	// Calls the base insert, so values set in code are never range-checked or refused.
	super.insertString(0, Integer.toString(v), null);
      } catch(BadLocationException e) {
	Debug.printStackTrace(e);
      }
    }

    /**
     * If the remaining text still parses, it is rewritten in plain form, so "05" becomes "5". That
     * rewrite removes everything, and the empty text stops any further recursion.
     */
    public void remove(int offs, int len) throws BadLocationException {  
      super.remove(offs, len);
      String s = getText();
      if (isAnInt(s)) setValue(Integer.parseInt(s));
    }

    protected String getText() {
      try {return super.getText(0, getLength());}
      catch (BadLocationException b) {
	Debug.printStackTrace(b);
	return null;
      }
    }

    public void insertString(int offset, String str, AttributeSet a)
      throws BadLocationException {
      // Checks the whole text as it would be after the insert; typing "0" after "5" tests "50".
      String newText = 
	new StringBuffer(getText()).insert(offset, str).toString();
      if (validValue(newText))
        super.insertString(offset, str, a);
      else
	Toolkit.getDefaultToolkit().beep();
    }
  }
  
  private class IndexCountDocument extends IndexDocument {
    public IndexCountDocument(int indexCount) {
      super(indexCount);
      
    }
    protected boolean validValue(String s) {
      if (!isAnInt(s)) return false;
      try {
	int v = Integer.parseInt(s);
	// A count passes if it is at least 1 and the last covered index, lowerIndex + v - 1,
	// does not pass upperBound.
	return v >= 1 && v + lowerIndex <= upperBound + 1;
      }
      catch (NumberFormatException e) {return false;}
    }
    public void insertString(int offset, String str, AttributeSet a)
      throws BadLocationException {
      String newText = 
	new StringBuffer(getText()).insert(offset, str).toString();
      if (validValue(newText)) {
        super.insertString(offset, str, a);
	try {
	  // After the insert, listeners get a changed event whose type and document are null, so they
	  // cannot read either from it.
	  indexCount =  Integer.parseInt(newText);
	  fireChangedUpdate(new DocumentEvent(){
	      public EventType getType(){return null;}
	      public int getOffset(){return 0;}
	      public int getLength(){return 0;}
	      public Document getDocument() {return null;}
	      public ElementChange getChange(Element e){return null;}
	    });
	}catch(NumberFormatException e){}
      }
      else
	Toolkit.getDefaultToolkit().beep();
    }

  }

  /** this document does not allow anything into it  other than integers.
    public constructor, passing in an indexValue.
    */
  
  private class LowerIndexDocument extends IndexDocument {
    
    public LowerIndexDocument( int lowerIndex) {
      super(lowerIndex);
      
    }

    protected boolean validValue(String s) {
      if (!isAnInt(s)) return false;
      try {
	int v = Integer.parseInt(s);
	// Mirrors the count rule: with a count of 100 over 1..100, lowerIndex is pinned to 1.
	return v >= lowerBound && v + indexCount <= upperBound + 1;
      }
      catch (NumberFormatException e) {return false;}
    }


    public void insertString(int offset, String str, AttributeSet a)
      throws BadLocationException {
      String newText = 
	new StringBuffer(getText()).insert(offset, str).toString();
      if (validValue(newText)) {
        super.insertString(offset, str, a);
	try {
	  lowerIndex= Integer.parseInt(newText);
	} catch(NumberFormatException e){}
          }
      else
	Toolkit.getDefaultToolkit().beep();
    }
  }
  /**
   * False for null, empty text, a sign alone, or digits beyond int range.
   */
  public static boolean isAnInt(String s) {
    try {   
      Integer.parseInt(s);
      return true;
    }
    catch (NumberFormatException e) { 
      return false;}
  }  

  
  public boolean getSelectAllState(){
    // Compares the count with the size of the whole range, for
    // example 100 of 1..100 or of 0..99.
    if (this.indexCount  == this.upperBound - this.lowerBound + 1) {
      return true;
    }
    else {
      return false;
    }
  }
  
  public JCheckBoxMenuItem getCountCheckBoxMenuItem(){
    return this.countCheckBoxMenuItem;
  }
  public static void main(String args[]) {
    JFrame jf = new JFrame("testing IndexRangeDocuments");
    Container c = jf.getContentPane();
    c.setLayout(new GridLayout(3,2));
    IndexRangeDocuments i = new IndexRangeDocuments(1,100);
      
    c.add(new JLabel("This is the lower Index"));
    c.add(new JTextField(i.getLowerIndexDocument(), null, 5));
    c.add(new JLabel("This is the index count"));
    c.add(new JTextField(i.getIndexCountDocument(), null, 5));
    JTextField tf = new JTextField(i.getUpperBoundDocument(), null, 6);
    c.add(new JLabel("This is the the maximum index count"));
    c.add(tf);
    tf.setText(i.getIndexCountDocument().getText());
    i.getIndexCountDocument().setValue(50);
    jf.pack();
    jf.setVisible(true);
    
  }
}
