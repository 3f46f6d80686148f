/*
 * Stacks panels in a CardLayout and paints a row of clickable tabs in a strip above them, one tab
 * per panel in the order the panels were added. addTab records each name in panelNames, which
 * serves as both the CardLayout key and the tab label. paint draws the tabs and caches their
 * widths in lastWidths, and the mouse handler reads that cache to turn a click into a tab index
 * for showTab, so clicks are ignored until the first paint.
 */
package sama.gui;

import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

public class TabbedPanel extends LightweightPanel {


  //------------------------------------------------------------------------------------------------------------------
  public TabbedPanel () {
    super (new CardLayout ());

    layout = (CardLayout) getLayout ();

    addMouseListener (new MouseHandler ());
    setFont (Awt.getDialogFont ());
    setBackground (Shaded.getBackground ());
  }

  
  public String getTitleAt (int i) {
    return (String) panelNames.elementAt (i);
  }

  /**
   * Layout managers use these insets, so cards are placed inside the border and below the tab
   * strip.
   */
  public Insets getInsets () {
    return panelInsets;
  }

  public Insets getTabInsets () {
    return tabInsets;
  }

  /**
   * Older AWT name for getInsets; paint casts its result to BetterInsets, which holds only while
   * it delegates here.
   */
  public Insets insets () {
    return getInsets ();
  }


  public synchronized void addTab (Component panel, String name) {
    panelNames.addElement (name);

    add (panel, name);

    panel.setBackground (Shaded.getBriteBackground ());
  }


  /**
   * Searches names in insertion order, so the first of duplicate names wins; an unknown name
   * changes nothing.
   */
  public synchronized void showTab (String name) {
    for (int i=0; i<panelNames.size (); i++)
      if (name.equals ((String) panelNames.elementAt (i))) {
        selectedTabIndex = i;
        layout.show (this, name);
        repaint ();
        return;
      }
  }


  /**
   * The index must lie between 0 and the tab count minus one, since it is passed to elementAt on
   * panelNames.
   */
  public synchronized void showTab (int tab) {
    selectedTabIndex = tab;
    layout.show (this, (String) panelNames.elementAt (tab));

    repaint ();
  }


  public void paint(Graphics g) {
    Dimension size = getSize ();

    drawTabs (g, size);

    // Clips to the area inside the insets so child components cannot paint over the tab strip
    // drawn just before.
    g.setClip (g.getClipBounds ().intersection (((BetterInsets) insets ()).shrinkRect (size)));

    super.paint (g);
  }


  public static void main(String[] args) {
    Frame f = new Frame("Test");
    f.setBackground (Shaded.getBackground ());
    TabbedPanel tab = new TabbedPanel();

    Panel p = new Panel(new FlowLayout());
    p.add(new Button("hello"));
    p.add(new Checkbox("hi"));
    p.add(new Checkbox("howdy"));
    p.add(new Checkbox("go away"));
    p.add(new Label("Oh dear"));
    tab.addTab(p, "Greetings");

    p = new Panel(new FlowLayout());
    p.add(new Label("Is this any good ?"));
    p.add(new Checkbox("yes"));
    p.add(new Checkbox("no"));
    p.add(new Checkbox("don't know"));
    p.add(new Button("Cancel"));
    p.add(new Button("Give Up"));
    p.add(new Button("OK"));
    tab.addTab(p, "Feedback");

    p = new Panel(new FlowLayout());
    p.add(new Checkbox("pizza"));
    p.add(new Checkbox("chips"));
    p.add(new Button("Cancel"));
    p.add(new Button("Order"));
    p.add(new Button("Free Coke"));
    tab.addTab(p, "Checkout");

    f.add(tab, "Center");
    f.pack();
    f.setResizable(false);
    f.show();
  }  


 
  //------------------------------------------------------------------------------------------------------------------
  private class MouseHandler extends MouseAdapter {
    MouseHandler () {
    }

    public void mouseClicked (MouseEvent evt) {
      int tab = findTab (evt);

      if (tab >= 0) showTab (tab); 
    }


    public int findTab (MouseEvent evt) {
      // Only clicks with y from tabSpace to panelBorderInsets.top, 10 to 30, fall on the tab
      // strip.
      if (evt.getY () < tabSpace) return -1;
      if (evt.getY () > panelBorderInsets.top) return -1;

      if (lastWidths == null) return -1;

      int N = lastWidths.length;
      int Xo = tabLeftOffset;
      
      // Tab edges accumulate from tabLeftOffset; with widths 80 and 70, x=100 passes edges 6 and
      // 86 and stops at 156, returning 1, while x below 6 or at 156 and beyond gives -1.
      for (int i=0; i<=N; i++) {
        if (evt.getX () < Xo) {
          return i-1;
        }
        if (i < N) {
          Xo += lastWidths [i];
        }
      }

      return -1;
    }


  }


  private int [] getTabWidths (FontMetrics metrics) {
    int N = panelNames.size ();
    int [] widths = new int [N];

    int o = 0;
    for (int i=0; i<N; i++) {
      o = calculateTabWidth (i, metrics);
      widths [i] = o;
    }

    return widths;
  }


  private int calculateTabWidth (int tabIndex, FontMetrics metrics) {
    String title = getTitleAt (tabIndex);

    Insets tabInsets = getTabInsets ();
    // Width is the 11-pixel tab inset on each side plus the title's text width, so each tab is 22
    // pixels wider than its text.
    int width = tabInsets.left + tabInsets.right;
    width += metrics.stringWidth (title);

    return width;
  }


  private void drawTabs (Graphics g, Dimension size) {
    FontMetrics fm;

    Font f = getFont ();
    g.setFont (f);
    // Without a font no metrics can be taken, so nothing is drawn and lastWidths keeps its earlier
    // value.
    if (f == null) return;

    g.setColor (Shaded.getBackground ());
    g.fillRect (0, 0, size.width, panelBorderInsets.top);

    Shaded.drawPanelUpBorder (g, size, panelBorderInsets);

    fm = g.getFontMetrics (f);
    int [] widths = getTabWidths (fm);
    int  N = widths.length;

    // Now draw the tabs
    int baseline = tabSpace + tabInsets.top + fm.getAscent () + fm.getLeading ();

    int Xo = tabLeftOffset;
    int dX = tabInsets.left;
    for (int i=0; i<N; i++) {
      drawTab (g, i==selectedTabIndex, widths [i], Xo, dX, baseline, (String) panelNames.elementAt (i));
      Xo += widths [i];
    }

    // Cached so that click hit-testing uses the same widths that were last painted.
    lastWidths = widths;
  }


  private void drawTab (Graphics g, boolean selected, int w, int Xo, int dX, int baseline, String title) {
    int Yo = panelBorderInsets.top;
    int h = Yo-tabSpace;

    Shaded.drawTab (g, selected, Xo, Yo, w, h, dX);

    if (isEnabled ()) g.setColor (Shaded.getTextColor ());
    else g.setColor (Shaded.getDisabledTextColor ());

    g.drawString (title, Xo + dX, baseline);
  }


  //----------------------------------------------------------------------------------------------------------------
  private CardLayout layout;
  private Vector panelNames = new Vector ();

  private final int tabSpace = 10;                                   // Verticle space for the tabs
  private final int tabLeftOffset = 6;                               // Horizontal indent of first tab
  /**
   * Read only when panelBorderInsets is built, so changing it later does not move the strip.
   */
  private int tabHeight = 20;

  private final int panelBorderWidth = 3;
  private BetterInsets panelBorderInsets = new BetterInsets (tabSpace + tabHeight, 0, 0, 0);
  private final BetterInsets tabInsets = new BetterInsets (panelBorderWidth, 11, panelBorderWidth, 11);
  /**
   * Adds panelBorderInsets to a border built from panelBorderWidth, so the insets include the tab
   * strip.
   */
  private BetterInsets panelInsets = new BetterInsets (panelBorderWidth).add (panelBorderInsets);

  private int [] lastWidths = null;

  /**
   * Starts at 0, so the first tab added is drawn selected, matching CardLayout showing its first
   * card.
   */
  private int selectedTabIndex = 0;

}
