/*
 * Builds Cut, Copy and Paste actions for an edit menu and enables them according to the component
 * that currently has focus. Each time the menu opens, and again before each action runs, the
 * Delegate's updateStatus refreshes its flags and returns the focus owner. The canCopy, canCut and
 * canPaste answers then decide whether an action is enabled, or whether it beeps instead of
 * running. BasicDelegate handles text components fully, JTable and ice.iblite Document components
 * for copying only, and returns false for any other component.
 */
package sama.gui.swing;

import ice.iblite.Document;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.text.JTextComponent;

/** This class manages clipboard support for an edit menu.
* Clipboard support uses simple strings. Components it does not
* know about are left to handle the clipboard themselves.
**/

public class ClipboardManager {
public ClipboardManager(JFrame w, JMenu editMenu){
	this(editMenu,new BasicDelegate(w));	
}
/**
 * Adds the actions in the order Cut, Copy, Paste. Refreshing on menuSelected means the enabled
 * states match the focus and clipboard at the moment the menu opens.
 */
public ClipboardManager(JMenu editMenu,Delegate delegate){
	if(delegate==null) throw new IllegalArgumentException("Clipboard Manager requires a Delegate class");
	this.delegate=delegate;
	editMenu.add(cutAction);
	editMenu.add(copyAction);
	editMenu.add(pasteAction);
	editMenu.addMenuListener(new MenuListener(){
		public void menuCanceled(MenuEvent e){}
		public void menuDeselected(MenuEvent e){}
		public void menuSelected(MenuEvent e){
			enableActions();	
		}
	});
}
/**
 * Status is checked again here because an action can also fire through its key binding, without
 * the menu opening. The delegate's boolean result is ignored.
 */
protected void handleCopyEvent(ActionEvent e){
	 Component c=delegate.updateStatus();
	 if(!delegate.canCopy()){
		Toolkit.getDefaultToolkit().beep();
		return;
	 }
	 delegate.handleCopyEvent(e,c);
}
protected void handleCutEvent(ActionEvent e){
	 Component c=delegate.updateStatus();
	 if(!delegate.canCut()){
		Toolkit.getDefaultToolkit().beep();
		return;
	 }
	 delegate.handleCutEvent(e,c);
}
protected void handlePasteEvent(ActionEvent e){
	 Component c=delegate.updateStatus();
	 if(!delegate.canPaste()){
		Toolkit.getDefaultToolkit().beep();
		return;
	 }
	 delegate.handlePasteEvent(e,c);
}
/**
 * updateStatus must run first, because the can methods only read flags that it sets.
 */
private void enableActions(){
	delegate.updateStatus();
	copyAction.setEnabled(delegate.canCopy());
	cutAction.setEnabled(delegate.canCut());
	pasteAction.setEnabled(delegate.canPaste());
}
private Delegate delegate;
final public Action copyAction=new AbstractAction("Copy"){
	public void actionPerformed(ActionEvent e){handleCopyEvent(e);}
};
final public Action cutAction=new AbstractAction("Cut"){
	public void actionPerformed(ActionEvent e){handleCutEvent(e);}
};
final public Action pasteAction=new AbstractAction("Paste"){
	public void actionPerformed(ActionEvent e){handlePasteEvent(e);}
};

/**
 * updateStatus must be called before the can methods. Its returned component is what the handle
 * methods act on.
 */
public static interface Delegate{
	Component updateStatus();
	boolean canCopy();
	boolean canCut();
	boolean canPaste();
	boolean handleCopyEvent(ActionEvent e,Component c);
	boolean handleCutEvent(ActionEvent e,Component c);
	boolean handlePasteEvent(ActionEvent e,Component c);
}
public  static class BasicDelegate implements Delegate{
	protected BasicDelegate(JFrame w){this.managedWindow=w;}
	public final boolean canCopy(){return canCopy;}
	/**
	 * Cutting needs both a selection and an editable component, and only text components set
	 * canEdit. Cut is therefore never enabled for tables or browser documents.
	 */
	public final boolean canCut(){if(canCopy&&canEdit) return true; else return false;}
	public final boolean canPaste(){if(canEdit&&haveTextOnClipboard) return true; else return false;}
	/**
	 * Returns false for components it does not recognise, leaving them to handle the clipboard
	 * themselves.
	 */
	public boolean handleCopyEvent(ActionEvent e,Component c){
		if (c instanceof JTextComponent) {
			JTextComponent jt=(JTextComponent) c;
			jt.copy();
		}else if(c instanceof JTable){
			JTable jt=(JTable)c;
			copyText(getJTableSelection(jt));
		}else if(c instanceof Document){
			Document ib=(Document)c;
			copyText(getIceBrowserSelection(ib));
		}else if(c.getClass().getName().equals("ice.iblite.DocumentFrame")){
			Document ib=getIceDocument(c);
			copyText(getIceBrowserSelection(ib));
		}else									// defer copy event to sub-components
			return false;
		return true;
	}
	public boolean handleCutEvent(ActionEvent e,Component c){
		if (c instanceof JTextComponent) {
			JTextComponent jt=(JTextComponent) c;
			jt.cut();
		}else									// defer cut event to sub-components
			return false;
		return true;
	}
	public boolean handlePasteEvent(ActionEvent e,Component c){
		if (c instanceof JTextComponent) {
			JTextComponent jt=(JTextComponent) c;
			jt.paste();
		}else									// defer paste event to sub-components
			return false;
		return true;
	}
	/**
	 * Order matters: resetStatus clears flags left from the previous focus owner, and
	 * testClipboard reads the canEdit value that updateStatus(c) has just set.
	 */
	public Component updateStatus(){
		resetStatus();
		Component c=SwingUtilities.findFocusOwner(managedWindow);
		updateStatus(c);
		testClipboard();
		return c;
	}
	protected void updateStatus(Component c){
		if(c==null) return;
		if (c instanceof JTextComponent) {
			JTextComponent jt=(JTextComponent) c;
			// A caret with no selection gives zero length, so copying is disabled.
			canCopy=jt.isEnabled()&&(jt.getSelectionEnd()-jt.getSelectionStart())>0;
			canEdit =jt.isEnabled()&&jt.isEditable();
		}else if(c instanceof JTable){
			JTable jt=(JTable)c;
			// The handler is reached only when canCopy is true, so this check ensures the
			// selection arrays used in getJTableSelection are not empty.
			canCopy=jt.isEnabled()&&jt.getSelectedColumnCount()>0&&jt.getSelectedRowCount()>0;
		}else if(c instanceof Document){
			Document ib=(Document)c;
			canCopy=(ib.getSelectedText(false)!=null);
		}else if(c.getClass().getName().equals("ice.iblite.DocumentFrame")) {
			Document ib=getIceDocument(c);
			String selection=getIceBrowserSelection(ib);
			canCopy=(selection!=null)&&selection.length()>0;
		}
	}
	protected void testClipboard(){
		// When nothing is editable, haveTextOnClipboard stays false from resetStatus, which keeps
		// paste disabled without querying the clipboard.
		if(!canEdit) return;
		Transferable t=clipboard.getContents(this);
		// only allows strings at the moment	
		haveTextOnClipboard=t!=null&&t.isDataFlavorSupported(DataFlavor.stringFlavor);
	}
	final protected void resetStatus(){
		haveTextOnClipboard=false;
		canEdit=false;
		canCopy=false;	
	}
	/**
	 * Null or empty text beeps and leaves the clipboard unchanged. The StringSelection acts as
	 * both the contents and the clipboard owner.
	 */
	protected void copyText(String str){
		if(str==null||str.length()==0){
			Toolkit.getDefaultToolkit().beep();
			return;
		}
		StringSelection ss = new StringSelection(str);
		clipboard.setContents(ss,ss);
	}
	protected String getJTableSelection(JTable jt){
		StringBuffer sb=new StringBuffer();
		int nCols=jt.getSelectedColumnCount();
		int nRows=jt.getSelectedRowCount();
		int[]rowsSelected=jt.getSelectedRows();
		int[]colsSelected=jt.getSelectedColumns();
		// Only rectangular, contiguous selections are copied. Rows 2,3,4 give 3 == 4-2+1 and pass.
		// Rows 2 and 4 have length 2 but span 3, so the method returns null and copyText beeps.
		if (nRows == rowsSelected[rowsSelected.length - 1] - rowsSelected[0] + 1 &&
			nRows == rowsSelected.length &&
			nCols == colsSelected[colsSelected.length - 1] - colsSelected[0] + 1 &&
			nCols == colsSelected.length) {
			// Produces tab-separated cells, with a newline after every row including the last.
			// Null cells become empty fields.
			for(int i=0;i<nRows;i++){
				for(int j=0;j<nCols;j++){
					Object obj=jt.getValueAt(rowsSelected[i],colsSelected[j]);
					if(obj!=null) sb.append(obj);
					if(j<nCols-1) sb.append('\t');
				}
				sb.append('\n');
			}
			return sb.toString();
		}else
			return null;
	}
	private String getIceBrowserSelection(Document ib){
		if(ib==null) return null;
		return ib.getSelectedText(false);
	}
	/**
	 * Stops at the first Window so the search does not leave the focused window, returning null if
	 * no Document is found.
	 */
	private Document getIceDocument(Component c){
		Component jc=c;
		while (jc != null) {
			if (jc instanceof Document)
				return (Document) jc;
			else if (jc instanceof Window)
				return null;
			jc = jc.getParent();
		}
		return null;
	}
	/**
	 * Fetched once when the delegate is created, then used for both testing and setting the
	 * clipboard.
	 */
	final protected Clipboard clipboard=Toolkit.getDefaultToolkit().getSystemClipboard();	
	protected boolean canCopy=false;
	protected boolean canEdit=false;
	protected boolean haveTextOnClipboard=false;
	protected Window managedWindow;
}

}
