/*
 * Shows an AWT window listing every thread group and thread reachable from the root group, rebuilt
 * every five seconds by a background timer thread unless paused. updateList climbs to the root
 * group and clears the list, then addGroup recursively adds one row per group and per thread. Each
 * row's object is stored in threadsAndGroups at the same index, so a selected row can be mapped
 * back to its object. actionPerformed and updateList are both synchronized on the frame, so a
 * click is never handled while the array is half rebuilt.
 */
package sama.util.debug;

import java.awt.Button;
import java.awt.Frame;
import java.awt.List;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import sama.util.Debug;

public final class ThreadViewer extends Frame implements Runnable, ActionListener {
  private Thread timerThread;
  /**
   * Parallel to the list rows and holding at most 100 entries; rows past index 99 are shown but
   * have no stored object.
   */
  private Object[] threadsAndGroups;
  private int entryCount;
  private List threadList;
  private boolean pause = false;

  /*===========================================================================
   * Conditionally create a new instance of ThreadViewer (only if Debug is enabled)
   *=========================================================================*/

  /**
   * Conditionally create a new instance of ThreadViewer (only if Debug is enabled)
   */
  public static void create() {
    if (Debug.disabled()) return;
    new ThreadViewer();
  }

  /*===========================================================================
   * Create and initialize GUI.
   *=========================================================================*/

  private ThreadViewer() {
    super("Thread Viewer");
    this.threadsAndGroups = new Object[100];

    // Initialize GUI elements.
    this.threadList = new List();
    add(this.threadList,"Center");
    Button b = new Button("Pause");
    add(b,"South");
    b.addActionListener(this);
    this.threadList.addActionListener(this);

    // Show GUI.
    this.threadList.setFont(new java.awt.Font("SansSerif",java.awt.Font.PLAIN,10));
    setSize(300, 600);
    java.awt.Dimension mySize = getSize();
    java.awt.Dimension screenSize = getToolkit().getScreenSize();
    // Puts the window against the screen's right edge, 16 pixels down; on a 1920-pixel-wide screen
    // x is 1920 - 300 = 1620.
    setLocation(screenSize.width - mySize.width, 16);
    show();

    // Start timer thread.
    this.timerThread = new Thread(this,"ThreadViewerTimer");
    this.timerThread.start();
  }

  /*
   * Event handling
   */

  public synchronized void actionPerformed(ActionEvent evt) {
    String cmd = evt.getActionCommand();
    if (evt.getSource() == this.threadList) {
      int idx = this.threadList.getSelectedIndex();
      // Rows at index 100 or beyond map to null, so neither branch below runs for them.
      Object obj = idx < this.threadsAndGroups.length ? this.threadsAndGroups[idx] : null;
      try {
	if (obj instanceof Thread) {
	  Thread t = (Thread)obj;
	  t.interrupt();
	  // After the interrupt, a thread that is no longer alive gets a start attempt, and any
	  // exception from it is only logged.
	  if (!t.isAlive()) {
	    Debug.println("Start " + t);
	    try {
	      t.start();
	    } catch (Exception x) {
	      Debug.printStackTrace(x);
	    }
	  }
	  System.gc();
	} else if (obj instanceof ThreadGroup) {
	  ThreadGroup tg = (ThreadGroup)obj;
	  // Prints the group tree to standard output before the destroy attempt, whose exceptions are
	  // logged rather than propagated.
	  tg.list();
	  try {
	    tg.destroy();
	  } catch (Exception x) {
	    Debug.printStackTrace(x);
	  }
	}
      } catch (SecurityException x) {
	Debug.println("No permission to stop thread ");
      }
    } else if ("Pause".equals(cmd)) {
      this.pause = true;
      ((Button)evt.getSource()).setLabel("Resume");
    } else if ("Resume".equals(cmd)) {
      this.pause = false;
      ((Button)evt.getSource()).setLabel("Pause");
    }
  }

  /*
   * Timer Thread
   */

  public void run() {
    try {
      // Run at maximum priority.
      Thread.currentThread().setPriority(Thread.currentThread()
					 .getThreadGroup().getMaxPriority());
      // Update the Thread list repeatedly.
      while (this.timerThread == Thread.currentThread()) {
	if (!this.pause) updateList();
	// An interrupt only cuts the five-second wait short, and the loop goes on.
	try { Thread.sleep(5000); } catch (InterruptedException e) {}
      }
    } catch (Exception x) {
      Debug.printStackTrace(x);
    }
  }

  private synchronized void updateList() {
    // Find the top level ThreadGroup.
    ThreadGroup rootGrp = Thread.currentThread().getThreadGroup();
    while (rootGrp.getParent() != null) rootGrp = rootGrp.getParent();
    // Remove old entries.
    this.threadList.removeAll();
    // The list stays hidden while it is refilled and is shown again once every row has been added.
    this.threadList.setVisible(false);
    // Add new entries starting at top level ThreadGroup.
    this.entryCount = 0;
    addGroup(this.threadList, rootGrp, "");
    // Clear remaining entries.
    while (this.entryCount < 100) this.threadsAndGroups[this.entryCount++] = null;
    this.threadList.setVisible(true);
  }

  private void addGroup(List threadList, ThreadGroup group, String inset) {
    if (group == null) return;

    // Handle all Threads in this ThreadGroup.
    Thread[] threads = new Thread[group.activeCount()];
    // Passing false enumerates only this group's direct threads, because subgroups are handled by
    // the recursion below; count can be below the array length.
    int count = group.enumerate(threads, false);
    threadList.addItem(inset + "Gp" + group.getMaxPriority()
		       + "  " + (group.isDaemon() ? "d " : ". ")
		       + group.getName());
    // The group's slot comes before its threads' slots, matching row order; each nesting level
    // adds two spaces to the indent.
    if (this.entryCount < 100) this.threadsAndGroups[this.entryCount++] = group;
    inset += "  ";
    for (int i = 0; i < count; i++) {
      Thread t = threads[i];
      if (t != null) {
	if (this.entryCount < 100) this.threadsAndGroups[this.entryCount++] = t;
	threadList.addItem(inset + "- P" + t.getPriority() + "  ["
			   + frameCount(t)
			   + "]" + t.getName() + "  "
			   + (t.isDaemon() ? "Daemon" : "") + "  "
			   + (t.isInterrupted() ? "Interrupted" : "") + "  "
			   + (t.isAlive() ? "" : "NotAlive")
			   );
      }
    }

    // Handle all ThreadGroups in this ThreadGroup.
    ThreadGroup[] threadGroups = new ThreadGroup[group.activeGroupCount()];
    count = group.enumerate(threadGroups, false);
    for (int i = 0; i < count; i++) addGroup(threadList, threadGroups[i], inset);
  }

  private static String frameCount(Thread t) {
    try {
      return String.valueOf(t.countStackFrames());
    } catch (RuntimeException x) {
      // A RuntimeException from countStackFrames shows as a question mark instead of ending the
      // refresh.
      return "?";
    }
  }
}
