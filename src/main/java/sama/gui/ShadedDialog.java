package sama.gui;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import sama.util.Debug;

/**
 * ShadedDialog is a barebones dialog designed to work with the Shaded look.
 * <p>
 * To disable the default shaded border, use {@link #disableShadedBorder}.
 * <p>
 * A button panel is provided, with the protected method {@link #addButton}.
 */
public class ShadedDialog extends Dialog implements ActionListener
{
	/**
	 * Setting this to true makes the <code>show</code> method block until the dialog has been closed.
	 * @see #show
	 * @see #isPsuedoModal
	 */
	private boolean psuedoModal=false;

	/** The frame this dialog belongs to */
	protected Frame parent;

	protected LightweightPanel buttonPanel;

	private boolean disabledBorder=false;

	/** The dialog's insets are set to start this much from the true border of the dialog */
	private BetterInsets spaceInsets=new BetterInsets(13);

	/** complete internal <code>Insets</code> of a <code>ShadedDialog</code> */
	private BetterInsets insets=null;
	/**
	 * minimum size content insets.  This has the frame insets and the shaded border,
	 * but does not have the space insets added.
	 */
	private BetterInsets minInsets=null;

	/** When set, these are subtracted from the content insets. */
	private BetterInsets clipInsets=null;

	/** frame insets - does not have the shaded border added */
	private BetterInsets frameInsets=null;

	/** the last insets taken directly from the frame */
	private BetterInsets lastFrameInsets=null;

	/**
	 * Frame insets may need to be adjusted per platform specifics.  This stores that
	 * adjustment.  It is initialized from <code>Awt.dialogFixInsets()</code>
	 */
	private BetterInsets frameAdjustment=Awt.dialogFixInsets();

	private Object lock=new Object();

	private Object disposeLock=new Object();

	/** Set by dispose and cleared by show; guarded by disposeLock */
	private boolean disposed=false;

	public ShadedDialog(Frame f)
	{
		this(f,"",false);
	}

	public ShadedDialog(Frame f,boolean modal)
	{
		this(f,"",modal);
	}

	public ShadedDialog(Frame f,String title,boolean modal)
	{
		super(f,title,modal);
		parent=f;
		setFont(Awt.getDialogFont());
		setBackground(Shaded.getBackground());
	}

	/**
	 * A <b>psuedo-modal</b> dialog is not modal, but its <code>show</code> method waits
	 * for the dialog to be closed, and <code>waitForClose</code> waits for it to be disposed.
	 * 
	 * @return if true, this dialog is pseudo modal, if false it behaves like a normal <code>Dialog</code>.
	 */
	public boolean isPsuedoModal()
	{
		return psuedoModal;
	}

	public void setPsuedoModal(boolean psuedoModal)
	{
		this.psuedoModal=psuedoModal;
		// Pseudo-modal and modal exclude each other; setting either one clears the other.
		if(psuedoModal) {
			setModal(false);
		}
	}

	public void setModal(boolean modal)
	{
		super.setModal(modal);
		if(modal) {
			psuedoModal=false;
		}
	}

	public void disableShadedBorder()
	{
		disabledBorder=true;
		// Clearing the cached frame insets forces the next insets() call to rebuild without the
		// shaded border.
		lastFrameInsets=null;
		insets();
	}

	// override of Container methods
	public Insets getInsets()
	{
		return insets();
	}

	public Insets getMinimumInsets()
	{
		insets();
		return minInsets;
	}

	public Insets insets()
	{
		Insets newFrameInsets=super.insets();
		// Insets are rebuilt only when the frame's own insets differ from the last ones seen;
		// otherwise the cached value is returned. A change invalidates the dialog so the layout is
		// redone.
		if(lastFrameInsets!=null) {
			if(lastFrameInsets.equals(newFrameInsets)) {
				return insets;
			}
			invalidate();
		}
		else {
			lastFrameInsets=new BetterInsets(0);
		}

		lastFrameInsets.setValue(newFrameInsets);
		frameInsets=new BetterInsets(lastFrameInsets);
		if(frameAdjustment!=null) {
			frameInsets.add(frameAdjustment);
		}
		insets=new BetterInsets(frameInsets);
		minInsets=new BetterInsets(frameInsets);
		// Clip insets reduce only the layout insets, never minInsets.
		if(clipInsets!=null) {
			insets.subtract(clipInsets);
		}
		if(disabledBorder) {
			return insets;
		}
		// minInsets gets the shaded border but not the spacing; insets gets both. With the border
		// disabled, neither is added.
		insets.add(Shaded.frameInsets());
		minInsets.add(Shaded.frameInsets());
		insets.add(spaceInsets);
		return insets;
	}

	// override of Window methods
	public void reshape(int x,int y,int width,int height)
	{
		Dimension s=new Dimension(width,height);
		// The requested size is enlarged to the minimum size, e.g. 100x50 with a minimum of 200x80
		// becomes 200x80.
		checkSize(s);
		super.reshape(x,y,s.width,s.height);
	}

	// Paint methods 
	public void repaint(long tm,int x,int y,int width,int height)
	{
		try {
			super.repaint(tm,x,y,width,height);
		}
		catch(Throwable e) {
			Debug.printStackTrace(e);
		}
	}

	public void update(Graphics g)
	{
		try {
			paint(g);
		}
		catch(Throwable e) {
			Debug.printStackTrace(e);
		}
	}

	public void paint(Graphics g)
	{
		insets();
		Dimension s=getSize();
		Rectangle clip=g.getClipBounds();
		if(clip==null) {
			clip=new Rectangle(s);
		}
		boolean clearBackground=false;
		// The background is cleared only when the clip covers the whole dialog, so partial
		// repaints keep their surroundings.
		if(clip.x<=0&&clip.y<=0&&s.width<=clip.width&&s.height<=clip.height) {
			clearBackground=true;
		}

		if(!disabledBorder) {
			Shaded.drawFrameInnerBorder(g,s,frameInsets);
			// The clip is narrowed to inside the border after drawing it, so the background fill
			// and children cannot paint over the border.
			g.setClip(clip.intersection(minInsets.shrinkRect(s)));
		}

		if(clearBackground) {
			g.setColor(getBackground());
			g.fillRect(0,0,s.width,s.height);
			g.setColor(getForeground());
			clearBackground=false;
		}

		try {
			Awt.paintLightweightChildren(this,g);
		}
		catch(Throwable e) {
			Debug.printStackTrace(e);
		}
	}

	// override of Dialog methods
	/**
	 * Shows the dialog. When pseudo-modal, blocks until the dialog has been closed.
	 */
	public void show()
	{
		synchronized(disposeLock) {
			disposed=false;
		}
		if(!psuedoModal) {
			super.show();
			return;
		}
		ShowOver showOver=new ShowOver();
		// The listener is added before showing, so a close that happens at once is still seen.
		addWindowListener(showOver);
		super.show();
		synchronized(lock) {
			// This loops until windowClosed has run, so a wakeup for any other reason keeps
			// waiting.
			while(!showOver.forReal) {
				try {
					lock.wait();
				}
				catch(InterruptedException e) {
				}
			}
		}
		removeWindowListener(showOver);
	}

	/**
	 * Call this to "modally" wait for this dialog to be disposed of.
	 */
	public void waitForClose()
	{
		// This returns at once unless the dialog is pseudo-modal.
		if(psuedoModal) {
			synchronized(disposeLock) {
				while(!disposed) {
					try {
						disposeLock.wait();
					}
					catch(InterruptedException e) {
						return;
					}
				}
			}
		}
	}

	public void dispose()
	{
		// The dialog is hidden before waiters in waitForClose are released.
		setVisible(false);
		if(psuedoModal) {
			synchronized(disposeLock) {
				disposed=true;
				disposeLock.notifyAll();
			}
		}
		super.dispose();
	}

	// utilities 
	public void centerDialog()
	{
		Awt.centerWindow(this,parent);
	}

	public void actionPerformed(ActionEvent evt)
	{
	}

	// adds the panel that addButton places its buttons on
	protected LightweightPanel addButtonPanel(String buttonPanelPosition)
	{
		// Only one button panel is allowed per dialog.
		if(buttonPanel!=null) {
			throw new IllegalArgumentException("Cannot add two button panels to a ShadedDialog");
		}
		buttonPanel=new LightweightPanel(new GridBagLayout());
		buttonPanel.setBackground(Shaded.getBackground());
		add(buttonPanel,buttonPanelPosition);
		return buttonPanel;
	}

	protected LightweightLabel addHeading(String heading)
	{
		LightweightLabel headingLabel=new LightweightLabel(heading);
		add(headingLabel,"North");
		return headingLabel;
	}

	protected Button addButton(String buttonLabel,int x,int y)
	{
		// addButtonPanel must be called first; buttonPanel is null until then.
		GridBagLayout gbl=(GridBagLayout)buttonPanel.getLayout();
		GridBagConstraints gbc=new GridBagConstraints();
		Button b=new Button(buttonLabel);
		b.addActionListener(this);
		buttonPanel.add(b);
		gbc.anchor=GridBagConstraints.CENTER;
		gbc.gridx=x;
		gbc.gridy=y;
		// Every button uses the same spaceInsets object as its grid padding.
		gbc.insets=spaceInsets;
		gbl.setConstraints(b,gbc);
		return b;
	}

	protected void finalize()
	{
		dispose();
	}

	private void checkSize(Dimension s)
	{
		Dimension m=getMinimumSize();
		s.width=Math.max(s.width,m.width);
		s.height=Math.max(s.height,m.height);
	}

	private class ShowOver extends WindowAdapter
	{
		boolean forReal=false;

		ShowOver()
		{
		};

		public void windowClosed(WindowEvent evt)
		{
			synchronized(lock) {
				forReal=true;
				lock.notify();
			}
		}
	}

}
