/*
 * Stacks named pages in a CardLayout above a button row holding Cancel, "<" and ">".
 * selectedPanelIndex mirrors the card that CardLayout shows. Every method that moves the index
 * also re-enables or disables the arrows, so they are greyed at either end. ActionHandler sends
 * button clicks to cancel, nextPanel and previousPanel.
 */
package sama.gui;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

public class WizardPanel extends LightweightPanel
{
    private LightweightPanel subPanel, buttonPanel;
    private CardLayout layout;
    private Vector panelNames = new Vector();
    private int selectedPanelIndex = 0;
    private Button cancelButton;
    private Button nextButton;
    private Button previousButton;
    private ActionHandler actionHandler = new ActionHandler();
    /**
     * Shared by the constraints of all three buttons.
     */
    private BetterInsets spaceInsets = new BetterInsets(8);

    public WizardPanel()
    {
        super(new BorderLayout());
        setFont(Awt.getDialogFont());
        setBackground(Shaded.getBackground());

        layout = new CardLayout();
        subPanel = new LightweightPanel(layout);

        buttonPanel = new LightweightPanel(new GridBagLayout());
        buttonPanel.setBackground(Shaded.getBackground());

        // actually pack things up together
        add(subPanel, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);

        // Row 0 holds a separator spanning 15 columns above the buttons in row 1.
        Component c = new PanelSeparator();
        GridBagger.simply.addFillTo(buttonPanel, 0, 0, 15, 1, c);
        GridBagger.setWeights(buttonPanel, 6.0D, 0.0D, c);

        cancelButton = addButton("Cancel", 0, 1, GridBagConstraints.WEST);

        // This weighted spacer in column 5 takes the spare width, pushing Cancel to the left and
        // the arrows in columns 11 and 13 to the right.
        c = GridBagger.newSpacer(1, 1);
        GridBagger.simply.addTo(buttonPanel, 5, 1, c);
        GridBagger.setWeights(buttonPanel, 5.0D, 0.0D, c);
    
        previousButton = addButton("<", 11, 1, GridBagConstraints.EAST);
        nextButton = addButton(">", 13, 1, GridBagConstraints.EAST);
    }

    public String getTitleAt(int i)
    {
        return (String) panelNames.elementAt(i);
    }

    public boolean isFirst()
    { return (selectedPanelIndex == 0); }
    /**
     * With no pages, size()-1 is -1, so an empty wizard counts as both first and last and both
     * arrows stay disabled.
     */
    public boolean isLast()
    { return (selectedPanelIndex >= panelNames.size() - 1); }

    /**
     * CardLayout shows the first page added, which matches the starting index 0. The ">" button
     * becomes enabled once a second page is added.
     */
    public synchronized void addPanel(Component panel, String name)
    {
        panelNames.addElement(name);
        subPanel.add(panel, name);
        nextButton.setEnabled(!isLast());
        previousButton.setEnabled(!isFirst());
    }

    public synchronized void cancel()
    {
        // cancel this window
        Window w = Awt.getParentWindow(this);
        // Disposes whichever enclosing window Awt.getParentWindow returns, and does nothing when
        // there is none.
        if(w != null)
            w.dispose();
    }

    /**
     * tab must lie between 0 and the page count minus one; the card is chosen by its stored name
     * rather than stepped to.
     */
    public synchronized void showPanel(int tab)
    {
        selectedPanelIndex = tab;
        nextButton.setEnabled(!isLast());
        previousButton.setEnabled(!isFirst());
        layout.show(subPanel, (String) panelNames.elementAt(tab));
        repaint();
    }

    public synchronized void nextPanel()
    {
        // CardLayout.next wraps from the last card to the first, so this guard keeps the shown
        // card and selectedPanelIndex in step; previousPanel guards the other end the same way.
        if(isLast())
            return;
        selectedPanelIndex++;
        nextButton.setEnabled(!isLast());
        previousButton.setEnabled(!isFirst());
        layout.next(subPanel);
    }

    public synchronized void previousPanel()
    {
        if(isFirst())
            return;
        selectedPanelIndex--;
        nextButton.setEnabled(!isLast());
        previousButton.setEnabled(!isFirst());
        layout.previous(subPanel);
    }

    // Test-N-Run!
    public static void main(String[] args)
    {
        // Opens a frame with three sample pages so the wizard can be tried by hand.
        Frame f = new Frame("Test");
        f.setBackground(Shaded.getBackground());
        WizardPanel tab = new WizardPanel();

        Panel p = new Panel(new FlowLayout());
        p.add(new Button("hello"));
        p.add(new Checkbox("hi"));
        p.add(new Checkbox("howdy"));
        p.add(new Checkbox("go away"));
        p.add(new Label("Oh dear"));
        tab.addPanel(p, "Greetings");

        p = new Panel(new FlowLayout());
        p.add(new Label("Is this any good ?"));
        p.add(new Checkbox("yes"));
        p.add(new Checkbox("no"));
        p.add(new Checkbox("don't know"));
        p.add(new Button("Cancel"));
        p.add(new Button("Give Up"));
        p.add(new Button("OK"));
        tab.addPanel(p, "Feedback");

        p = new Panel(new FlowLayout());
        p.add(new Checkbox("pizza"));
        p.add(new Checkbox("chips"));
        p.add(new Button("Cancel"));
        p.add(new Button("Order"));
        p.add(new Button("Free Coke"));
        tab.addPanel(p, "Checkout");

        f.add(tab, BorderLayout.CENTER);
        f.pack();
        f.setResizable(false);
        f.show();
    }

    /**
     * Places a button at grid cell (x, y) with the shared insets and wires it to actionHandler;
     * setting the constraints after add works because GridBagLayout reads them when it lays out
     * the panel.
     */
    private Button addButton(String label, int x, int y, int anchor)
    {
        GridBagLayout gbl = (GridBagLayout) buttonPanel.getLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        Button b = new Button(label);
        b.addActionListener(actionHandler);
        buttonPanel.add(b);
        gbc.anchor = anchor;
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.insets = spaceInsets;
        gbl.setConstraints(b, gbc);
        return b;
    }

    /**
     * As an inner class it can reach the button fields, and it matches the event source to a
     * button by identity.
     */
    private class ActionHandler implements ActionListener
    {
        public void actionPerformed(ActionEvent evt)
        {
            Object src = evt.getSource();
            if(src == cancelButton)
                cancel();
            else if(src == nextButton)
                nextPanel();
            else if(src == previousButton)
                previousPanel();
        }
    }
}
